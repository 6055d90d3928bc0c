package com.bridenix.stubs.server;

import java.lang.reflect.Field;

/** The one way to make payment codes paid on the server stand-in: lies among the tests alone. */
public final class PaymentSwitch {

	private PaymentSwitch() {
	}

	/** Every code checked from now on is paid (true) or unpaid again (false). */
	public static void setPaid(boolean paid) {
		try {
			// The running server's copy of the class (see VoiceServer.outerCopy).
			Field field = VoiceServer.outerCopy(Licensing.class).getDeclaredField("paid");
			field.setAccessible(true);
			field.setBoolean(null, paid);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
