package com.bridenix.ui.createcertificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.slicense.SEmailValidationManager;
import com.bridenix.ssession.SSessionJNI;
import com.bridenix.stubs.server.VoiceServer;
import com.bridenix.ui.home.ShellsafeHomeActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Enrolment behind the payment check (which the server stand-in never passes): the screens are
 * opened the way CheckPaymentFragment hands on, with the service and the server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EnrolmentTest {

    private static final String SERIAL = "0A1B2C3D";
    private static final String SECRET = "5EC12E7";
    private static final String LICENSE = "e-code-1234";
    private static final String MAIL = "alice@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private ShellsafeHomeActivity home;

    @BeforeClass
    public static void startServer() {
        VoiceServer.start();
    }

    @Before
    public void newUser() {
        SettingsManager.syncSettings(app);
        SSessionJNI.Logout();
        Robolectric.buildService(SipService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        home = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup().get();
        idle();
    }

    @Test
    public void emailActivationPollsThenOpensCertificateCreation() throws Exception {
        SEmailValidationManager activation = SEmailValidationManager.getInstance(app);
        assertTrue(activation.codeNeedsActivation(LICENSE));
        assertTrue(activation.saveEmailActivationData(SERIAL, MAIL, SECRET, LICENSE, false));

        home.showEmailActivationFragment();
        Fragment waiting = shown();
        assertTrue(waiting instanceof EmailValidationFragment);
        assertTrue(text(waiting, R.id.emailValidationMessageTextView).contains(MAIL));

        waitFor(() -> shown() instanceof CreateCertificateFragment);
        Fragment create = shown();
        Bundle args = create.requireArguments();
        assertEquals(SERIAL, args.getString("serial"));
        assertEquals(LICENSE, args.getString("license"));
        assertEquals(SECRET, args.getString("secret"));
        assertEquals(MAIL, args.getString("mail"));
        assertTrue(args.getBoolean("emailActivation"));
        assertEquals(app.getString(R.string.CERTIFICATE_CREATE_WELCOME_MESAGE_EMAIL), text(create, R.id.createCertWelcomeMessageText));
    }

    @Test
    public void certificateIsCreatedSavedAndLoggedInWhileDifferingPinsAreRefused() throws Exception {
        Bundle args = new Bundle();
        args.putString("serial", SERIAL);
        args.putString("license", LICENSE);
        args.putString("secret", SECRET);
        args.putBoolean("emailActivation", false);
        home.showCreateCertificateFragment(args);
        Fragment create = shown();

        fill(create, "Alice", "Example", "1234", "1243");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.CERTIFICATE_CREATE_INVALID_PIN_CHECK_TITLE), dialogTitle(error));
        error.findViewById(R.id.alertDialogOkButton).performClick();

        fill(create, "Alice", "Example", "1234", "1234");
        assertEquals(View.VISIBLE, create.requireView().findViewById(R.id.createCertLoadingContainer).getVisibility());
        String fileNameTitle = app.getString(R.string.CERTIFICATE_FILE_NAME_TITLE);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != error
                && fileNameTitle.equals(dialogTitle(ShadowAlertDialog.getLatestAlertDialog())));
        AlertDialog fileName = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("certificate.p12", ((EditText) fileName.findViewById(R.id.alertDialogInputEditText)).getText().toString());
        fileName.findViewById(R.id.alertDialogOkButton).performClick();
        idle();

        File saved = new File(Environment.getExternalStorageDirectory(), "certificate.p12");
        assertTrue(saved.isFile());
        assertArrayEquals(Files.readAllBytes(saved.toPath()), SettingsManager.getEncryptionCertificateFileData(app));
        assertEquals(SECRET, SettingsManager.getUserSecret(app));
        waitFor(() -> SERIAL.equals(SettingsManager.getUserSerial(app)));
        assertEquals(1, SSessionJNI.isSessionLogged());
        assertEquals(SERIAL, SettingsManager.getUserSerial(app));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tab_bar).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.activation_content).getVisibility());

        // The screen's delayed resume check, due after it has gone, leaves the enrolment as it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertArrayEquals(Files.readAllBytes(saved.toPath()), SettingsManager.getEncryptionCertificateFileData(app));
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.activation_content);
    }

    private void fill(Fragment create, String firstName, String lastName, String pin, String repeat) {
        View view = create.requireView();
        ((EditText) view.findViewById(R.id.createCertFirstName)).setText(firstName);
        ((EditText) view.findViewById(R.id.createCertLastName)).setText(lastName);
        ((EditText) view.findViewById(R.id.createCertPin)).setText(pin);
        ((EditText) view.findViewById(R.id.createCertCheckPin)).setText(repeat);
        view.findViewById(R.id.createCertButton).performClick();
        idle();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private static String dialogTitle(AlertDialog dialog) {
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.alertDialogTitleTextView)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }
}
