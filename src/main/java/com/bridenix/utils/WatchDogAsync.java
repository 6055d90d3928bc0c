package com.bridenix.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/** Holds the timers of an asynchronous watch-dog so they can all be cancelled at once. */
public class WatchDogAsync {

	private final List<Timer> timers = new ArrayList<Timer>();

	public WatchDogAsync() {
	}

	public synchronized void destroyAllTimers() {
		for (Timer timer : timers) {
			timer.cancel();
			timer.purge();
		}
		timers.clear();
	}
}
