/*
 * Timer task that, when it fires while an InCallActivity instance exists, shows an error dialog on
 * that activity's UI thread using the key exchange error title and message. Both dialog actions,
 * positive and cancel, lead to finishCall, which asks the SipService binder to force stop the
 * call. The call is not stopped until the user answers the dialog.
 */
package com.bridenix.ui.incall;

import com.bridenix.R;
import com.bridenix.api.ISipService;
import com.bridenix.api.SipCallSession;
import com.bridenix.service.SipService;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.alertdialog.ErrorDialogListener;
import com.bridenix.utils.Log;

import java.util.TimerTask;

// reports a failed key exchange, then force stops the call.
public class WatchDogTimerTaskKeyExchange extends TimerTask {

    private SipCallSession callInfo = null;

    public WatchDogTimerTaskKeyExchange(SipCallSession callInfo) {
        this.callInfo = callInfo;
    }

    public void run() {
        if (InCallActivity.thisInstance != null) {
            InCallActivity.thisInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialogFactory.showErrorDialog(InCallActivity.thisInstance, InCallActivity.thisInstance.getResources().getString(R.string.keyExchangeErrorTitle),
                            InCallActivity.thisInstance.getResources().getString(R.string.keyExchangeErrorMessage),
                            new ErrorDialogListener() {

                                @Override
                                public void OnErrorDialogActionPositive() {
                                    finishCall();
                                }

                                @Override
                                public void OnErrorDialogActionCancel() {
                                    finishCall();
                                }
                            });

                }
            });
        }
    }

    /**
     * Gets the binder from the SipService singleton and skips the stop if it is null. Exceptions
     * from forceCallStop are printed, while any exception from getting the service is caught and
     * dropped, so the dialog closes either way.
     */
    private void finishCall() {
        Log.e("CALL_LOG", "key xchange failed - notify service to force stop call");
        try {
            SipService sipService = SipService.getInstance();
            ISipService service = sipService.binder;
            if (service != null) {
                try {
                    service.forceCallStop();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        } catch (Exception ce) {
        }
    }
}
