/*
 * Mutable record of one buddy's presence, holding an online flag and a last-seen timestamp.
 */
package com.bridenix.service;

public class PresenceStruct {
	private boolean online = false;
	/**
	 * -1 means no known timestamp, and changeBuddyState skips its stale-update check when either
	 * timestamp is -1.
	 */
	private long lastSeenOnline = -1;

	public PresenceStruct(boolean isOnline, long lastSeenOnline) {
		this.online = isOnline;
		this.lastSeenOnline = lastSeenOnline;
	}

	public PresenceStruct() {

	}

	public boolean isOnline() {
		return online;
	}

	public long getLastSeenTimestamp() {
		return lastSeenOnline;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setLastSeenTimestamp(long lastSeenOnline) {
		this.lastSeenOnline = lastSeenOnline;
	}

	@Override
	public String toString() {
		return "{online=" + online + ", lastSeenOnline=" + lastSeenOnline
				+ "}";
	}
}
