package com.bridenix.voicesecurity;

/**
 * Called by the engine (CallTimeoutJNI) when it has to end a call. The engine looks the method
 * up by the name "callTimeout" and the descriptor "(I)I", so neither may change.
 */
public interface ICallTimeout {
    int callTimeout(int accountId);
}
