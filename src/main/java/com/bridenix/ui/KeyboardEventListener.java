package com.bridenix.ui;

/**
 * Told by a KeyboardEventListenerLayout when the soft keyboard appears or goes away.
 */
public interface KeyboardEventListener {

    void OnKeyboardShow();

    void OnKeyboardHide();
}
