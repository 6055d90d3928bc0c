/*
 * A Timer that holds a single timeout task. Cancelling it invalidates that task before stopping
 * the timer thread.
 */
package com.bridenix.smessage;

import com.bridenix.database.message.MessageStruct;

import java.util.Timer;

public class SMessageTimeoutTimer extends Timer {

	private SMessageTimeoutTask timeoutTask = null;
	
	public void scheduleTimeoutTask(SMessageTimeoutTask mTimeoutTask) {
		if(mTimeoutTask == null) return;		
		timeoutTask = mTimeoutTask;
		// Schedule timer with 40 secs
        schedule(timeoutTask, MessageStruct.MESSAGE_SENDING_TIMEOUT_MS);
	}
	
	public void invalidateTimeoutTask() {
		cancel();
	}
	
	/**
	 * Invalidating first means a run blocked on the task lock sees the flag cleared. Nulling the
	 * field makes a repeated cancel only stop the timer.
	 */
	@Override
	public void cancel() {
		if(timeoutTask != null) {
			timeoutTask.invalidate();
			timeoutTask = null;
		}
		super.cancel();
	}
	
}
