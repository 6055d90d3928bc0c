package com.bridenix.service;

/**
 * Outgoing call hand-over state: the number the next outgoing call is not to be taken over for
 * (set through ISipService.ignoreNextOutgoingCallFor).
 */
public class OutgoingCall {

    public static String ignoreNext = "";
}
