package com.bridenix.service.receiver;

import android.content.Context;
import android.content.Intent;

import com.bridenix.service.SipService;

/**
 * DynamicReceiver4 for API 5 and later, where the sticky connectivity broadcast delivered at
 * registration can be told apart and is not taken for a change.
 */
public class DynamicReceiver5 extends DynamicReceiver4 {

    public DynamicReceiver5(SipService aService) {
        super(aService);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        super.onReceive(context, intent);
    }
}
