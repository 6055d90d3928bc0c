/*
 * Robolectric tests take a new user from the intro button through the payment-code screen to
 * certificate creation in the home activity's activation_content container. Setup logs out the
 * native session, starts SipService with the start intent Robolectric has recorded, builds the
 * activity and sets PaymentSwitch to paid; teardown clears the switch. The tests type into forms
 * only through the type helper, which asserts that a field is shown and enabled. They identify
 * dialogs by their title text and check the create screen's arguments, the saved file, the stored
 * settings and the login. With ConscryptMode OFF, Robolectric does not install Conscrypt as the
 * security provider.
 */
package com.bridenix.ui.createcertificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import androidx.fragment.app.FragmentManager;

import com.bridenix.R;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ssession.SSessionJNI;
import com.bridenix.stubs.server.PaymentSwitch;
import com.bridenix.stubs.server.VoiceServer;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.home.ShellsafeHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Enrolment as a new user goes through it, from the intro's button and a payment code that the
 * test makes paid on the server stand-in, with the service running.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EnrolmentTest {

    /**
     * This address is entered on the payment screen and must appear both in the waiting message
     * and in the create screen's arguments.
     */
    private static final String MAIL = "alice@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so that tests can pause, stop, save and destroy the activity. home is
     * reassigned when a new activity is built.
     */
    private ActivityController<ShellsafeHomeActivity> screen;
    private ShellsafeHomeActivity home;

    @BeforeClass
    public static void startServer() {
        VoiceServer.start();
    }

    @Before
    public void newUser() {
        SettingsManager.syncSettings(app);
        // Logging out first means each test begins with no native session.
        SSessionJNI.Logout();
        // The service is built from the next start intent the application has recorded, created,
        // and then started with flags 0 and start id 1.
        Robolectric.buildService(SipService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        screen = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup();
        home = screen.get();
        idle();
        // The switch makes code checks succeed in every test. unpaid() turns it off again so that
        // it does not stay on after the class.
        PaymentSwitch.setPaid(true);
    }

    @After
    public void unpaid() {
        PaymentSwitch.setPaid(false);
    }

    @Test
    public void emailActivationPollsThenOpensCertificateCreation() throws Exception {
        // The waiting screen may give way to certificate creation within one turn of the looper.
        List<String> waiting = new ArrayList<>();
        // The callback is not recursive (false), so it sees only fragments of the activity's own
        // manager. It records the message each time the e-mail waiting screen's view is created,
        // and exactly one creation is expected.
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof EmailValidationFragment) {
                    waiting.add(((TextView) v.findViewById(R.id.emailValidationMessageTextView)).getText().toString());
                }
            }
        }, false);
        // The code is typed as "E-Code-1234", but the create screen's license argument must be
        // "e-code-1234", so the code reaches it in lower case.
        sendPaymentCode("E-Code-1234", MAIL);
        waitFor(() -> shown() instanceof CreateCertificateFragment);
        assertEquals(1, waiting.size());
        assertTrue(waiting.get(0).contains(MAIL));
        Fragment create = shown();
        Bundle args = create.requireArguments();
        assertNotNull(args.getString("serial"));
        assertEquals("e-code-1234", args.getString("license"));
        assertNotNull(args.getString("secret"));
        assertEquals(MAIL, args.getString("mail"));
        assertTrue(args.getBoolean("emailActivation"));
        // The welcome text must be the variant for e-mail activation.
        assertEquals(app.getString(R.string.CERTIFICATE_CREATE_WELCOME_MESAGE_EMAIL), text(create, R.id.createCertWelcomeMessageText));
    }

    @Test
    public void certificateIsCreatedSavedAndLoggedInWhileDifferingPinsAreRefused() throws Exception {
        // With a null e-mail, the e-mail field is never typed into.
        sendPaymentCode("CODE-1234", null);
        waitFor(() -> shown() instanceof CreateCertificateFragment);
        Fragment create = shown();
        // The serial is kept here so that it can later be compared with the serial stored in
        // settings.
        String serial = create.requireArguments().getString("serial");

        // The two PINs, 1234 and 1243, differ, so an error dialog with the invalid-PIN-check title
        // must appear. Its OK button closes it.
        fill(create, "Alice", "Example", "1234", "1243");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.CERTIFICATE_CREATE_INVALID_PIN_CHECK_TITLE), dialogTitle(error));
        error.findViewById(R.id.alertDialogOkButton).performClick();

        fill(create, "Alice", "Example", "1234", "1234");
        // With matching PINs, the loading container is visible right after the tap.
        assertEquals(View.VISIBLE, create.requireView().findViewById(R.id.createCertLoadingContainer).getVisibility());
        String fileNameTitle = app.getString(R.string.CERTIFICATE_FILE_NAME_TITLE);
        // The identity check keeps the earlier PIN error from counting. The wait ends only on a
        // newer dialog whose title asks for the file name.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != error
                && fileNameTitle.equals(dialogTitle(ShadowAlertDialog.getLatestAlertDialog())));
        AlertDialog fileName = ShadowAlertDialog.getLatestAlertDialog();
        // The proposed file name is certificate.p12, and OK saves the file under that name.
        assertEquals("certificate.p12", ((EditText) fileName.findViewById(R.id.alertDialogInputEditText)).getText().toString());
        fileName.findViewById(R.id.alertDialogOkButton).performClick();
        idle();

        // The saved file must exist and hold the same bytes as the certificate data in settings.
        // The user secret in settings must equal the screen's secret argument.
        File saved = new File(Environment.getExternalStorageDirectory(), "certificate.p12");
        assertTrue(saved.isFile());
        assertArrayEquals(Files.readAllBytes(saved.toPath()), SettingsManager.getEncryptionCertificateFileData(app));
        assertEquals(create.requireArguments().getString("secret"), SettingsManager.getUserSecret(app));
        // The login follows the save asynchronously, so the test waits until settings hold the
        // serial before checking the session and the tab bar.
        waitFor(() -> serial.equals(SettingsManager.getUserSerial(app)));
        assertEquals(1, SSessionJNI.isSessionLogged());
        assertEquals(serial, SettingsManager.getUserSerial(app));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tab_bar).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.activation_content).getVisibility());

        // The screen's delayed resume check, due after it has gone, leaves the enrolment as it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertArrayEquals(Files.readAllBytes(saved.toPath()), SettingsManager.getEncryptionCertificateFileData(app));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == fileName);
    }

    @Test
    public void requestMadeWhileTheScreenTurnsIsSentByTheNewScreen() throws Exception {
        sendPaymentCode("CODE-1234", null);
        waitFor(() -> shown() instanceof CreateCertificateFragment);
        Fragment create = shown();
        fill(create, "Alice", "Example", "1234", "1234");
        // Paused while the request is made (it is kept for the resume), then made anew from its state.
        screen.pause();
        // Each poll saves the fragment's state into a fresh Bundle. The wait ends once that state
        // holds a "request" byte array.
        waitFor(() -> {
            Bundle state = new Bundle();
            create.onSaveInstanceState(state);
            return state.getByteArray("request") != null;
        });
        Bundle saved = new Bundle();
        // The old activity is stopped, its state is saved and it is destroyed. A new activity is
        // then set up from that state, and home points to it so that shown() reads the new screen.
        screen.stop().saveInstanceState(saved).destroy();
        home = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup(saved).get();

        String fileNameTitle = app.getString(R.string.CERTIFICATE_FILE_NAME_TITLE);
        waitFor(() -> fileNameTitle.equals(dialogTitle(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals(fileNameTitle, dialogTitle(ShadowAlertDialog.getLatestAlertDialog()));
        // The rebuilt screen must show its loading container while the file-name dialog is up.
        assertEquals(View.VISIBLE, shown().requireView().findViewById(R.id.createCertLoadingContainer).getVisibility());
    }

    @Test
    public void decliningToSaveTheCertificateLeavesTheFileThereAlone() throws Exception {
        File there = new File(Environment.getExternalStorageDirectory(), "certificate.p12");
        // A three-byte file already sits at the default name before enrolment begins.
        Files.write(there.toPath(), new byte[] {1, 2, 3});
        sendPaymentCode("CODE-1234", null);
        waitFor(() -> shown() instanceof CreateCertificateFragment);
        fill(shown(), "Alice", "Example", "1234", "1234");
        String fileNameTitle = app.getString(R.string.CERTIFICATE_FILE_NAME_TITLE);
        waitFor(() -> fileNameTitle.equals(dialogTitle(ShadowAlertDialog.getLatestAlertDialog())));
        // Cancel on the file-name dialog must lead to a dialog with the save-cancel title, which
        // is then confirmed with OK.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertDialogCancelButton).performClick();
        idle();
        assertEquals(app.getString(R.string.CERTIFICATE_FILE_SAVE_CANCEL_TITLE), dialogTitle(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertDialogOkButton).performClick();
        idle();

        assertEquals(View.VISIBLE, home.findViewById(R.id.tab_bar).getVisibility());
        // Settings hold certificate data longer than the three bytes on disk, so the data was not
        // read from that file. The file itself stays {1, 2, 3}.
        assertTrue(SettingsManager.getEncryptionCertificateFileData(app).length > 3);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(there.toPath()));
        waitFor(() -> SSessionJNI.isSessionLogged() == 1);
        assertEquals(1, SSessionJNI.isSessionLogged());
    }

    private Fragment shown() {
        // The create screen sits directly in activation_content. Earlier screens sit inside a
        // navigation controller there, so sendPaymentCode casts the result.
        return home.getSupportFragmentManager().findFragmentById(R.id.activation_content);
    }

    /** Intro, Get started, then the code (and e-mail) sent from the payment-code screen. */
    private void sendPaymentCode(String code, String email) {
        home.findViewById(R.id.introStartButton).performClick();
        idle();
        // After the intro button, activation_content holds a navigation controller whose
        // fragment_content child is the payment screen.
        View payment = ((FragmentNavigationController) shown()).getChildFragmentManager().findFragmentById(R.id.fragment_content).requireView();
        type(payment, R.id.checkPaymentSerialEditText, code);
        if (email != null) {
            type(payment, R.id.checkPaymentEmailEditText, email);
        }
        payment.findViewById(R.id.checkPaymentSerialSendButton).performClick();
        idle();
    }

    private void fill(Fragment create, String firstName, String lastName, String pin, String repeat) {
        View view = create.requireView();
        type(view, R.id.createCertFirstName, firstName);
        type(view, R.id.createCertLastName, lastName);
        type(view, R.id.createCertPin, pin);
        type(view, R.id.createCertCheckPin, repeat);
        // The four fields are typed, then the create button is tapped and the looper idled.
        view.findViewById(R.id.createCertButton).performClick();
        idle();
    }

    /** A field the user can type into only while it is shown and enabled. */
    private static void type(View screen, int id, String text) {
        EditText field = screen.findViewById(id);
        // A hidden or disabled field fails the test here instead of being silently written to.
        assertTrue(field.isShown() && field.isEnabled());
        field.setText(text);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private static String dialogTitle(AlertDialog dialog) {
        // The progress dialog, also an AlertDialog, has no title view of ours.
        TextView title = dialog == null ? null : dialog.findViewById(R.id.alertDialogTitleTextView);
        return title == null ? null : title.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polling lasts at most 20 s of wall-clock time. On a timeout the method returns without
        // failing, so the assertion that follows does the failing.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }
}
