/*
 * Stand-in for the maker's native SIP engine (libt4m, its pjsip binding) (see README, "What
 * stubs/ stands in for"): call diagnostics.
 */
package com.bridenix.pjsip;

import com.bridenix.service.SipService;

public final class PjSipCalls {

    private PjSipCalls() {
    }

    /** A readable dump of the call's state (shown by the call-info dialog). */
    public static String dumpCallInfo(int callId) {
        T4MSipService engine = SipService.pjService;
        return engine == null ? "" : engine.dumpCall(callId);
    }
}
