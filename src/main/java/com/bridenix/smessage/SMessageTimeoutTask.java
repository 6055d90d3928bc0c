/*
 * Runs when a sent message gets no result in time. It writes the timeout status to the message's
 * database row, broadcasts that status with the message uid, then asks the service's supervisor
 * thread to schedule a service check. An enabled flag, cleared by invalidate, stops a late run
 * from overwriting a real result.
 */
package com.bridenix.smessage;

import android.content.Intent;

import com.bridenix.service.SipService;
import com.bridenix.utils.Log;

import java.util.TimerTask;

public class SMessageTimeoutTask extends TimerTask {

	private SipService mService = null;
	private int messageID = -1;
	
	/**
	 * This is the status that is both stored and broadcast when the timeout fires.
	 */
	private static final int TIMEOUT_SIP_CODE = 404;
	
	public SMessageTimeoutTask(SipService mService, int messageID){
		Log.d(SMessageTimeoutTask.class.getName(), "TimeoutTask created");
		this.mService=mService;
		this.messageID=messageID;
		enableTimeoutTask();
	}
	
    /**
     * Set in the constructor and cleared only by invalidate. It is read and written under the
     * task's lock.
     */
    private boolean enabled;
	
    private void enableTimeoutTask() {
        enabled = true;
    }
    
	public synchronized void run() {
		if(mService == null) return;
		if(messageID < 0) return;
		// Skips the run if invalidate() came first; run and invalidate share the task's lock, so a
		// result that invalidates during a run waits for it and its status is written last.
		if(!enabled) return;
        mService.getDatabaseProvider().getMessagesDBHelper().updateMessageDeliveryStatus(TIMEOUT_SIP_CODE, messageID);		
		Log.d(SMessageTimeoutTask.class.getName(), "SMessageTimeoutTask run broadcast with : MsgId " + messageID + "; status = " + TIMEOUT_SIP_CODE);
        Intent intent = new Intent();
        intent.setAction("SMESSAGE.DELIVERY_STATUS_CALLBACK");
        intent.putExtra("SMESSAGE.SIP_RETURN_CODE", TIMEOUT_SIP_CODE);
        intent.putExtra("SMESSAGE.MESSAGE_UID", messageID);
        mService.sendBroadcast(intent);
        // The exception is caught so a failure here does not escape onto the Timer thread after
        // the status has already been stored and broadcast.
        try {
			mService.mSupervisorThread.scheduleServiceVerification();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    public synchronized void invalidate() {
    	Log.d(SMessageTimeoutTask.class.getName(), "Timeout is now DISABLED");
        enabled = false;
        // Cancelling here also keeps a task that has not started yet from ever being run.
        this.cancel();
    }
    
}
