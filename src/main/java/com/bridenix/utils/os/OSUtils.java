package com.bridenix.utils.os;

import com.bridenix.utils.Log;

public final class OSUtils {

	private OSUtils() {
	}

	/** Logs the current thread's stack; frames of the given package are marked with "*". */
	public static void printStackTrace(String tag, String packageName) {
		Thread thread = Thread.currentThread();
		StringBuilder sb = new StringBuilder("Stack of thread ").append(thread.getName()).append(':');
		StackTraceElement[] stack = thread.getStackTrace();
		// Frame 0 is getStackTrace, frame 1 this method.
		for (int i = 2; i < stack.length; i++) {
			boolean own = packageName != null && stack[i].getClassName().startsWith(packageName);
			sb.append('\n').append(own ? " * " : "   ").append(stack[i]);
		}
		Log.d(tag, sb.toString());
	}
}
