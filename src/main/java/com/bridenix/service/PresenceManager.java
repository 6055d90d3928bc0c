package com.bridenix.service;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.bridenix.api.SipManager;
import com.bridenix.api.SipProfile;
import com.bridenix.autoresend.AutoResendMessageEngine;
import com.bridenix.buddies.BuddyListBR;
import com.bridenix.httprequest.GetContactsLastSeen;
import com.bridenix.sip.utils.AccountListUtils;
import com.bridenix.utils.DateUtil;
import com.bridenix.utils.Log;
import com.bridenix.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps track of buddy presence and notifies other components of changes.
 */
public class PresenceManager {

	// Local variable
	private SipService service;
	private Handler mHandler = new Handler();
	private ArrayList<SipProfile> addedAccounts = new ArrayList<SipProfile>();
	private HashMap<String, PresenceStruct> accountsPresence = new HashMap<String, PresenceStruct>();

	/**
	 * Internal observer of account status changes.
	 */
	private AccountStatusContentObserver statusObserver = null;

	// Account db projection to retrieve only useful fields
	private final static String[] ACC_PROJECTION = new String[] {
			"id", "display_name", "wizard" };

	/**
	 * Start observing account status changes.
	 * 
	 * @param s
	 *            the service to use as context
	 */
	public synchronized void startMonitoring(SipService s) {
		service = s;

		// Setup and register content observer
		if (statusObserver == null) {
			// Created here so it binds to the Looper of the thread that starts monitoring;
			// observer callbacks are delivered on that thread.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {

				}
			};
			statusObserver = new AccountStatusContentObserver(mHandler);

			// With notifyForDescendants set to true, changes to any URI under ACCOUNT_STATUS_URI
			// also trigger the observer.
			service.getContentResolver().registerContentObserver(
					SipProfile.ACCOUNT_STATUS_URI, true, statusObserver);
		}

	}

	/**
	 * Must be called on destroy
	 */
	public synchronized void stopMonitoring() {

		// Unregister content observer
		if (statusObserver != null) {
			service.getContentResolver().unregisterContentObserver(
					statusObserver);
			// Clearing the field lets a later startMonitoring register a new observer.
			statusObserver = null;
		}
		// The stopped stack dropped the accounts; the next start adds them and their buddies again.
		addedAccounts.clear();
	}

	/**
	 * Clear presence of all buddies and broadcast them as offline.
	 */
	public synchronized void resetBuddiesStatus() {
		Log.d(this.getClass().getName(), "Reset buddies status");

		// After this, isUserOnline reports every buddy offline, and the next changeBuddyState for
		// each buddy is accepted without a timestamp check.
		accountsPresence.clear();
		// Propage the informational state change
		Intent intent = new Intent();
		intent.setAction(BuddyListBR.BUDDY_LIST_BR_IDENTIFIER);

		// The marker URI stands for all buddies at once; extras are sent as byte arrays, as in
		// notifyPresence, so receivers read one format.
		intent.putExtra(BuddyListBR.BUDDY_LIST_BUDDY_URI,
				"COM.BRIDENIX.BUDDIES.ALL.STATE.CHANGED".getBytes());
		intent.putExtra(BuddyListBR.BUDDY_LIST_BUDDY_STATE, "OFFLINE"
				.getBytes());
		// service is null until startMonitoring runs, and then nothing is broadcast.
		if (service != null) {
			service.sendBroadcast(intent);
		}

	}

	/**
	 * Sort the active accounts into ones to add and ones to remove.
	 */
	private synchronized void updateRegistrations() {

		if (service == null) {
			return;
		}

		// get all enabled accounts
		Cursor c = service.getContentResolver().query(SipProfile.ACCOUNT_URI,
				ACC_PROJECTION, "active=?",
				new String[] { "1" }, null);

		List<SipProfile> toAddAccounts = new ArrayList<SipProfile>();
		List<SipProfile> toRemoveAccounts = new ArrayList<SipProfile>();

		// Ids of the accounts currently added
		ArrayList<Long> addedAccountsId = new ArrayList<Long>();

		for (SipProfile acc : addedAccounts) {
			addedAccountsId.add(acc.id);
		}

		// The cursor is closed on every path, including an empty result.
		if (c != null && c.getCount() > 0) {
			try {
				if (c.moveToFirst()) {
					do {
						SipProfile account = new SipProfile(c);

						// Only accounts that are available for calls are added; an unavailable
						// account is queued for removal only if it was already added.
						if (AccountListUtils.getAccountDisplay(service,
								account.id).availableForCalls) {

							if (!addedAccountsId.contains(account.id)) {
								toAddAccounts.add(account);
							}
						} else {
							if (addedAccountsId.contains(account.id)) {
								toRemoveAccounts.add(account);
							}
						}
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				Log.e(this.getClass().getName(),
						"Error on looping over sip profiles", e);
			} finally {
				c.close();
			}
		} else {
			// Nothing to do with accounts
			if (c != null) {
				c.close();
			}
		}

		// Buddies are followed while an account is registered: subscribed when one comes up,
		// dropped and shown offline when the last one goes.
		try {
			if (!toAddAccounts.isEmpty()) {
				addedAccounts.addAll(toAddAccounts);
				service.getPresenceService().addBuddiesForPresenceStatus();
				new GetContactsLastSeen(service).getRemoteContactsLastSeen();
			}
			if (!toRemoveAccounts.isEmpty()) {
				for (SipProfile acc : toRemoveAccounts) {
					for (int i = addedAccounts.size() - 1; i >= 0; i--) {
						if (addedAccounts.get(i).id == acc.id) {
							addedAccounts.remove(i);
						}
					}
				}
				if (addedAccounts.isEmpty()) {
					service.getPresenceService().removeBuddiesForPresenceStatus(true);
					resetBuddiesStatus();
				}
			}
		} catch (RemoteException e) {
			Log.e(this.getClass().getName(), "updateRegistrations: presence subscription failed", e);
		}
	}

	/**
	 * Class used to observe changes on account status.
	 */
	class AccountStatusContentObserver extends ContentObserver {

		public AccountStatusContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Runs on the observer's handler thread; updateRegistrations is synchronized on the
			// manager.
			updateRegistrations();
		}
	}

	/**
	 * Notify presence change to other components
	 * 
	 * @param buddyUri
	 *            , buddy URI
	 * @param statusText
	 *            , buddy status
	 */
	private void notifyPresence(final String buddyUri, final String statusText) {
		// Propage the informational state change
		Intent intent = new Intent();
		intent.setAction(BuddyListBR.BUDDY_LIST_BR_IDENTIFIER);

		intent.putExtra(BuddyListBR.BUDDY_LIST_BUDDY_URI, buddyUri.getBytes());
		intent.putExtra(BuddyListBR.BUDDY_LIST_BUDDY_STATE,
				statusText.getBytes());
		service.sendBroadcast(intent);

		// The buddy-presence update for the auto-resend engine runs on the service executor, after
		// the broadcast has been sent.
		service.getExecutor().post(
				new SipService.SipRunnable("notifyPresence") {

					@Override
					protected void doRun() throws SipService.SameThreadException {
                        AutoResendMessageEngine.getInstance().updateBuddyPresence(service, buddyUri, statusText);
					}
				});

	}

	/**
	 * change and notify account presence
	 * 
	 * @param buddyUri
	 *            , buddy URI
	 * @param statusText
	 *            , buddy status
	 * @param lastOnlineTimestamp
	 */
	public synchronized void changeBuddyState(String buddyUri,
			String statusText, long lastOnlineTimestamp) {
		Log.d(this.getClass().getName(), "changeBuddyState: uri="
				+ buddyUri + "; status=" + statusText + "; ts="
				+ lastOnlineTimestamp);

		// An empty URI or status changes nothing and sends no broadcast.
		if (StringUtil.areEmpty(buddyUri, statusText)) {
			return;
		}

		boolean isOnline = statusText
				.equalsIgnoreCase(SipManager.PresenceStatus.ONLINE.name());

		PresenceStruct presenceStruct = accountsPresence.get(buddyUri);

		Log.d(this.getClass().getName(),
				"changeBuddyState: existing presence=" + presenceStruct);

		// The first report for a buddy is always accepted, whatever its timestamp.
		if (presenceStruct == null) {
			presenceStruct = new PresenceStruct(isOnline, lastOnlineTimestamp);
			accountsPresence.put(buddyUri, presenceStruct);
		} else {
			long currentLastSeenTimestamp = presenceStruct
					.getLastSeenTimestamp();
			// -1 means an unknown time, so ordering is checked only when both are known. Stored
			// 2000 with incoming 1500 is rejected; incoming 2000 is accepted.
			if (currentLastSeenTimestamp != -1 && lastOnlineTimestamp != -1) {
				if (currentLastSeenTimestamp > lastOnlineTimestamp) {
					// Don't update user presence
					Log.d(this.getClass().getName(),
							"changeBuddyState: Bad timestamp ==> Rejected");

					return;
				}
			}
		}

		// Save timestamp of last online to DB
		try {
			// Runs before setOnline, so isOnline still gives the previous state. Only an
			// online-to-offline change writes, and it writes the local clock, not
			// lastOnlineTimestamp. A struct just built from this report never matches.
			if (!isOnline && presenceStruct.isOnline()) {
				// Get the local time stamp
				long localTimestamp = new Date().getTime();
				Log.d(this.getClass().getName(),
						"changeBuddyState: Update in db with the local ts: "
								+ localTimestamp);

				service.getDatabaseProvider().getContactsDBHelper()
						.saveOnlineTimestamp(buddyUri, localTimestamp);
			}
		} catch (Exception e) {
			// A failed database write is only logged; the state update and broadcast still happen.
			Log.e(this.getClass().getName(),
					"changeBuddyState: Update timestamp in DB failed", e);
		}

		// Update user presence
		presenceStruct.setOnline(isOnline);

		// Offline reports leave the stored timestamp alone, so later reports are still compared
		// against the last online time.
		if (isOnline && lastOnlineTimestamp != -1) {
			presenceStruct.setLastSeenTimestamp(lastOnlineTimestamp);
		}

		notifyPresence(buddyUri, statusText);
	}

	/**
	 * check if user is online.
	 * 
	 * @param buddyUri
	 *            , buddy URI
	 * @return, true if online
	 */
	public synchronized boolean isUserOnline(String buddyUri) {
		// A buddy with no recorded presence counts as offline.
		PresenceStruct presenceObject = accountsPresence.get(buddyUri);
		if (presenceObject != null && presenceObject.isOnline()) {
			return true;
		}
		return false;
	}

	/**
	 * @param userUri
	 * @return lastSeen
	 */
	public synchronized String getLastSeen(String userUri) {
		String lastSeen = null;
		try {
			// Read from the database, not the in-memory map, so it survives resetBuddiesStatus.
			// Returns null if the lookup fails.
			long lastSeenTimestamp = service.getDatabaseProvider().getContactsDBHelper()
					.getLastOnlineTimeStamp(userUri);

			lastSeen = DateUtil
					.getTimeAgo(service.getApplicationContext(), lastSeenTimestamp);

		} catch (Exception e) {
			Log.e(this.getClass().getName(), "getLastSeen from DB failed", e);
		}
		return lastSeen;
	}
}
