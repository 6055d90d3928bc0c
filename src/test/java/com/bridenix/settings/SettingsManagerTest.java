/*
 * Checks that values written through SettingsManager read back unchanged after syncSettings loads
 * them again, and that each write sends a broadcast under its own action. The test syncs once,
 * checks that conference starts enabled, then changes five settings of different kinds: two
 * booleans, a string, a lifetime constant and a byte array. It syncs again and reads each setting
 * back. Finally it scans the broadcasts Robolectric recorded for the application.
 */
package com.bridenix.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

	@Test
	public void settingsSurviveReloadFromDatabase() {
		Application app = RuntimeEnvironment.getApplication();
		SettingsManager.syncSettings(app);
		assertTrue(SettingsManager.isConferenceEnable(app));

		SettingsManager.setConferenceEnabled(false, app);
		SettingsManager.setUserUri("sip:me@x", app);
		SettingsManager.setMessageLifetime(SettingsManager.MESSAGE_LIFE_12H, app);
		SettingsManager.setCachePinIV(new byte[] { 7, 8, 9 }, app);
		SettingsManager.setLoggingEnable(false, app);

		SettingsManager.syncSettings(app);

		assertFalse(SettingsManager.isConferenceEnable(app));
		assertEquals("sip:me@x", SettingsManager.getUserUri(app));
		assertEquals(SettingsManager.MESSAGE_LIFE_12H, SettingsManager.getMessageLifetime(app));
		assertArrayEquals(new byte[] { 7, 8, 9 }, SettingsManager.getCachePinIV(app));
		assertFalse(SettingsManager.isLoggingEnable(app));

		// each change is announced under its own action; the IV no longer poses as a user-uri change
		int uriNotices = 0;
		boolean ivNotice = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			uriNotices += SettingsManager.SETTINGS_USER_URI_TYPE.equals(i.getAction()) ? 1 : 0;
			ivNotice |= SettingsManager.SETTINGS_CACHE_PIN_IV_TYPE.equals(i.getAction());
		}
		// Exactly one user-URI broadcast, matching the single setUserUri call.
		assertEquals(1, uriNotices);
		assertTrue(ivNotice);
	}
}
