/*
 * Drives the settings screen and status bar of the home activity against the VoiceServer started
 * once for the class. Before each test, startAppWithCertificate reloads settings, clears the
 * static AccountConnectivity instance, stores a generated certificate, serial, secret and URI, and
 * starts SipService. It then logs out so the test begins signed out, and opens the settings tab.
 * Tests then click views by id, answer the app's dialogs through the latest AlertDialog, and poll
 * with waitFor where results come back from other threads. The stored settings are checked only
 * after syncSettings reloads them.
 */
package com.bridenix.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bridenix.R;
import com.bridenix.connectivitymanager.AccountConnectivity;
import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.httprequest.RenewLicenseResponse;
import com.bridenix.service.SipService;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;
import com.bridenix.slicense.SLicenseManager;
import com.bridenix.ssession.SSession;
import com.bridenix.service.TestCertificate;
import com.bridenix.stubs.server.VoiceServer;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.utils.Sanitizer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The settings screen and the status bar, driven as the user does: sign in with the PIN, sign out,
 * and change settings that stay stored. Conscrypt is off, as in LicenceAndPaymentCheckTest: the
 * JDK's TLS (the server stand-in's and the app's) fails with it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsScreenTest {

    /**
     * The PIN that protects the generated certificate; "1111" in the sign-in test is the wrong
     * one.
     */
    private static final String PIN = "2468";
    private static final String SERIAL = "0A1B2C3D";

    private final Context app = RuntimeEnvironment.getApplication();
    private ShellsafeHomeActivity activity;

    /**
     * Runs once for the whole class, before any test's setup.
     */
    @BeforeClass
    public static void startServer() {
        VoiceServer.start();
    }

    @Before
    public void startAppWithCertificate() throws Exception {
        SettingsManager.syncSettings(app);
        // Each test has its own Application, as a new process would: forget the account watcher
        // an earlier test's Application made.
        Field connectivity = AccountConnectivity.class.getDeclaredField("instance");
        connectivity.setAccessible(true);
        connectivity.set(null, null);
        SettingsManager.setEncryptionCertificateFileData(TestCertificate.pkcs12("Test User", SERIAL, PIN), app);
        SettingsManager.setUserSerial(SERIAL, app);
        SettingsManager.setUserSecret("s3cret", app);
        // The user URI is derived from the same serial the certificate carries.
        SettingsManager.setUserUri(Sanitizer.getUriFromSerial(SERIAL, app), app);
        Robolectric.buildService(SipService.class).create().startCommand(0, 1);
        // Logs out right after the service starts, so every test begins with the status bar at
        // OFFLINE.
        ServiceProvider.getService().getUserAccountService().Logout();

        activity = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup().get();
        idle();
        // Every test starts on the settings screen.
        click(R.id.settings_tab_image_btn);
    }

    @Test
    public void signInWithPinThenSignOut() throws Exception {
        assertEquals("OFFLINE", text(R.id.statusBarUserStatusTextView));

        click(R.id.settingsButtonSignIn);
        enterPin("1111");
        // A wrong PIN is expected to end in the PIN error dialog with the user still offline.
        waitFor(() -> dialogTitle().equals(app.getString(R.string.pinErrorTitle)));
        assertEquals("OFFLINE", text(R.id.statusBarUserStatusTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsButtonSignIn).getVisibility());
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.alertDialogOkButton);

        // The right PIN, remembered (the box is ticked at first): the service can open the session
        // again by itself.
        click(R.id.settingsButtonSignIn);
        enterPin(PIN);
        waitFor(() -> "ONLINE".equals(text(R.id.statusBarUserStatusTextView)));
        ServiceProvider.getService().getUserAccountService().Logout();
        // The service session stays logged in after Logout, which is what remembering the PIN
        // allows.
        assertTrue(SSession.getInstance(app).isSessionLogged());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsButtonSignOut).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settingsButtonSignIn).getVisibility());

        click(R.id.settingsButtonSignOut);
        waitFor(() -> "OFFLINE".equals(text(R.id.statusBarUserStatusTextView)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsButtonSignIn).getVisibility());
    }

    @Test
    public void settingsChangedOnTheScreenStayStored() throws Exception {
        // Signs in through the service first. Without this,
        // lockedSettingAsksForPinAndLicenceIsRefused shows the calls switch asking for a PIN
        // instead of changing.
        ServiceProvider.getService().getUserAccountService().Login("SOFT".getBytes(), PIN.getBytes(),
                SettingsManager.getEncryptionCertificateFileData(app));

        click(R.id.settingsMessageLifetimeContainer);
        // Item 2 of the lifetime list is the 5-minute choice, as the assertion on
        // MESSAGE_LIFE_5MIN later shows.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(2);
        // Each of these switches is clicked once; the reloaded values below show notifications and
        // resend off and the settings PIN on.
        click(R.id.settingsNotificationsCallsSwitch);
        click(R.id.settingsNotificationsMessagesSwitch);
        click(R.id.settingsMessagesResendSwitch);
        click(R.id.settingsSettingsPinSwitch);

        click(R.id.settingsCallsHistorySwitch);
        assertTrue(SettingsManager.isCallsHistoryEnable(app));
        // Turning calls history off is not applied at once: it asks for confirmation, and the OK
        // press completes it.
        click(R.id.settingsCallsHistorySwitch);
        assertEquals(app.getString(R.string.DELETE_CALL_HISTORY_TITLE), dialogTitle());
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.alertDialogOkButton);

        click(R.id.settingsSipServerAddressEditText);
        // An empty address is rejected with its own dialog before a valid one is accepted.
        typeAndOk("");
        assertEquals(app.getString(R.string.invalidServerAddressTitle), dialogTitle());
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.alertDialogOkButton);
        click(R.id.settingsSipServerAddressEditText);
        typeAndOk("sip.example.org");
        assertEquals(app.getString(R.string.confirmationServerAddressTitle), dialogTitle());
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.alertDialogOkButton);

        // Reloads the static settings cache from storage, so the checks below read what was
        // written, not what is cached.
        SettingsManager.syncSettings(app);
        assertEquals(SettingsManager.MESSAGE_LIFE_5MIN, SettingsManager.getMessageLifetime(app));
        assertFalse(SettingsManager.isNotificationsCallsEnable(app));
        assertFalse(SettingsManager.isNotificationsMessagesEnable(app));
        assertFalse(SettingsManager.isAutoResendMessagesEnable(app));
        assertTrue(SettingsManager.isSettingsPinEnable(app));
        assertFalse(SettingsManager.isCallsHistoryEnable(app));
        assertEquals("sip.example.org", SettingsManager.getServerAddress(app));
        assertEquals(View.GONE, activity.mTabBar.getTab(com.bridenix.ui.home.ShellsafeTabBar.TABS.CALLS).getVisibility());

        click(R.id.reset_data_button);
        assertEquals(app.getString(R.string.delete_data_title), dialogTitle());
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.alertDialogOkButton);
        // The reset confirmed, the app is expected to have asked ActivityManager to clear its user
        // data.
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    @Test
    public void lockedSettingAsksForPinAndLicenceIsRefused() {
        click(R.id.settingsNotificationsCallsSwitch);
        assertEquals(app.getString(R.string.askForPinTitle), dialogTitle());
        // The PIN dialog appears in place of the change, so the switch's setting keeps its
        // previous value.
        assertTrue(SettingsManager.isNotificationsCallsEnable(app));
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        // The server refuses the licence: no days, and the licence cell stays hidden.
        SLicenseManager.SLicenseDays[] told = {new SLicenseManager.SLicenseDays()};
        SLicenseManager.getInstance(app).addLicenseListener(days -> told[0] = days);
        // A refused licence reaches listeners as null days.
        waitFor(() -> told[0] == null);
        assertNull(SLicenseManager.getInstance(app).getLicenseDays());
        assertEquals(View.GONE, activity.findViewById(R.id.settingsLicenseCell).getVisibility());

        RenewLicenseResponse[] renewal = new RenewLicenseResponse[1];
        // Renewal with the code is expected to come back as INVALID_LICENSE.
        SLicenseManager.getInstance(app).renewLicense(response -> renewal[0] = response, "RENEW-CODE");
        waitFor(() -> renewal[0] != null);
        assertEquals(HTTP_REQUEST_STATUS.INVALID_LICENSE, renewal[0].getStatus());
    }

    /**
     * Checks that the latest dialog is the PIN prompt before typing into it, so a different dialog
     * fails here rather than later.
     */
    private void enterPin(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.askForPinTitle), dialogTitle());
        ((EditText) dialog.findViewById(R.id.alertDialogPasswordEditText)).setText(pin);
        click(dialog, R.id.alertDialogOkButton);
    }

    private void typeAndOk(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.alertDialogInputEditText)).setText(text);
        click(dialog, R.id.alertDialogOkButton);
    }

    private static String dialogTitle() {
        // The progress dialog, also an AlertDialog, has no title view of ours.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = dialog == null ? null : dialog.findViewById(R.id.alertDialogTitleTextView);
        // Gives "" when there is no dialog, no title view of ours, or the dialog is closed, so
        // polling on a title never throws.
        return title == null || !dialog.isShowing() ? "" : title.getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void click(AlertDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 20 seconds and fails with "timed out" if the condition is still
     * false. An interrupt ends the wait early without that check.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
