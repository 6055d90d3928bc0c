/*
 * Base for the database readers: the constructor stores the provider, then runs the subclass's
 * reader, which fills messages.
 */
package com.bridenix.autoresend;

import com.bridenix.database.DatabaseProvider;
import com.bridenix.utils.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Subclasses read the database and fill
 * a queue of unsent messages.
 */
public abstract class DatabaseSelector {

    protected DatabaseProvider mDatabaseProvider = null;
    protected List<ARMStruct> messages;

    public DatabaseSelector(DatabaseProvider provider) {
        mDatabaseProvider = provider;
        // The provider must be assigned first, because each override reads mDatabaseProvider.
        getMessagesFromDatabase();
    }

    public abstract void getMessagesFromDatabase();
    public Queue<ARMStruct> getDBMessages() {
        Log.e(getClass().getName(),": getDBMessages: Method was invoked!");
        if(messages == null) {
            return null;
        } else {
            // Callers get a copy, so draining it leaves the stored list untouched.
            return new LinkedList<ARMStruct>(messages);
        }

    }
}
