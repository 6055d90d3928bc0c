package com.bridenix.smessage;

/**
 * Told by SMessagesLifetimeUpdatedBR how many messages the lifetime check has just deleted.
 */
public interface ISMessageLifetimeUpdatedListener {

    void OnMessagesLifetimeUpdated(int numberDeleted);
}
