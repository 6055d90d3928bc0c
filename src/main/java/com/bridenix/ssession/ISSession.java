/*
 * Callbacks for a login that either finishes with certificate bytes, a type and a status, or is
 * cancelled.
 */
package com.bridenix.ssession;

public interface ISSession {

    void LoginDone(byte[] certificateData, String encryptionType, int status);

    void LoginCanceled();

}
