package com.bridenix.ui.incall;

import com.bridenix.api.SipCallSession;

/**
 * Actions on the current call: 1 hang up, 5 mute on, 6 mute off, 9 speaker on, 10 speaker off.
 */
public interface IOnCallActionTrigger {

    void onTrigger(int whichAction, SipCallSession call);
}
