/*
 * Drives the PIN dialog shown by SSession under Robolectric, using a PKCS#12 made for the test
 * with PIN 1357. Setup stores that certificate in settings, creates SipService and logs the
 * account out so no session is open. Three rounds then run on one activity. First, a wrong PIN
 * with no listener must show the error title and leave the session closed. Second, cancelling the
 * dialog must reach LoginCanceled. Third, the right PIN with remember checked must report status 0
 * with the same certificate and type, cache a password, and keep a session open through another
 * logout.
 */
package com.bridenix.ssession;

import com.bridenix.service.TestCertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bridenix.R;
import com.bridenix.api.ISipUserAccountService;
import com.bridenix.service.SipService;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The PIN dialog, the login behind it and the PIN cache the service logs in with by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class SSessionTest {

    private static final String PIN = "1357";

    @Test
    public void pinDialogLogsInRemembersThePinAndReportsAWrongOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SettingsManager.syncSettings(app);
        byte[] p12 = TestCertificate.pkcs12("Test User", "0F0E0D0C", PIN);
        SettingsManager.setEncryptionCertificateFileData(p12, app);
        Robolectric.buildService(SipService.class).create();
        ISipUserAccountService account = ServiceProvider.getService().getUserAccountService();
        // Starting from a closed session gives the wrong-PIN round's isSessionLogged check
        // meaning.
        account.Logout();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Without a listener, a wrong PIN is shown here.
        SSession.askForPinForAuthentication(activity, null);
        answer("0000", false);
        // title() gives "" while the progress dialog or no dialog is up. The wait therefore ends
        // only once the error dialog with our title view is showing.
        waitFor(() -> title().equals(activity.getString(R.string.pinErrorTitle)));
        assertFalse(SSession.getInstance(null).isSessionLogged());

        // Cancelled: the listener hears it.
        final Object[] result = new Object[3];
        ISSession listener = new ISSession() {
            @Override
            public void LoginDone(byte[] certificateData, String encryptionType, int status) {
                result[0] = certificateData;
                result[1] = encryptionType;
                result[2] = status;
            }

            @Override
            public void LoginCanceled() {
                result[2] = "canceled";
            }
        };
        SSession.askForPin(activity, listener, p12, "SOFT", false);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling the main looper runs the cancel callbacks posted to it before result[2] is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("canceled", result[2]);

        // The right PIN, remembered: the listener gets the certificate, type and status 0, and
        // the service opens the session again with the cached PIN after a logout.
        result[2] = null;
        // result[2] was reset just before this, so the wait below ends on this round's answer
        // rather than the earlier cancel.
        SSession.askForPin(activity, listener, p12, "SOFT", false);
        answer(PIN, true);
        waitFor(() -> result[2] != null);
        assertEquals(0, result[2]);
        // assertEquals on two arrays compares references. This checks that the listener received
        // the very array passed to askForPin.
        assertEquals(p12, result[0]);
        assertEquals("SOFT", result[1]);
        assertNotNull(SettingsManager.getCachedPassword(app));
        account.Logout();
        assertTrue(SSession.getInstance(null).isSessionLogged());
    }

    /**
     * Fills the PIN field and cache checkbox of the latest dialog, then clicks OK. It assumes that
     * dialog is the one askForPin has just opened.
     */
    private static void answer(String pin, boolean remember) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.alertDialogPasswordEditText)).setText(pin);
        ((CheckBox) dialog.findViewById(R.id.alertDialogPasswordCacheCheckBox)).setChecked(remember);
        dialog.findViewById(R.id.alertDialogOkButton).performClick();
    }

    private static String title() {
        // The progress dialog, also an AlertDialog, has no title view of ours.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = dialog.findViewById(R.id.alertDialogTitleTextView);
        // Returns "" when the latest dialog is closed or has no title view, so callers can compare
        // without null checks.
        return dialog.isShowing() && title != null ? title.getText().toString() : "";
    }

    /**
     * Polls for up to 20000 ms, sleeping 20 ms between passes. Each pass idles the main looper so
     * posted dialog and listener work runs. It checks once more after the loop and fails with
     * "timed out" if the condition still does not hold.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
