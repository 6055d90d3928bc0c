/*
 * Callback a receiver uses to make message lifetime monitoring re-read its setting.
 */
package com.bridenix.service.impl.messages.lifetime;

public interface IMessageLifetimeChangedListener
{
	void updateLifetimeMonitoringState();
}
