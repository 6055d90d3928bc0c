/*
 * Robolectric tests exercise the payment-code screen, which each test reaches by tapping the intro
 * button after SipService and the home activity are set up. The tests cover the check messages for
 * an empty code, a bad e-mail and an unpaid code. For QR scanning they pull the scanner's barcode
 * processor out by reflection and call it from a separate thread, both while the app is in front
 * and while it is stopped. Other tests cover back navigation, including back during a pending
 * check. shown() reads the child of the navigation controller in activation_content, and
 * dialogMessage reads the message of the latest showing AlertDialog.
 */
package com.bridenix.ui.createcertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bridenix.R;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.stubs.server.VoiceServer;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.intro.IntroFragment;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The payment-code screen, reached from the intro as a new user does, with the service and the
 * server stand-in (which finds every code unpaid) running.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PaymentCodeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller lets a test pause, stop, restart and resume the activity.
     */
    private ActivityController<ShellsafeHomeActivity> screen;
    private ShellsafeHomeActivity home;

    @BeforeClass
    public static void startServer() {
        VoiceServer.start();
    }

    @Before
    public void newUserOnThePaymentScreen() {
        SettingsManager.syncSettings(app);
        Robolectric.buildService(SipService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        screen = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup();
        home = screen.get();
        idle();
        // Every test starts on the payment screen reached from the intro.
        home.findViewById(R.id.introStartButton).performClick();
        idle();
    }

    @Test
    public void unpaidCodeShowsTheInvalidCodeErrorAndAnEmptyCodeItsOwnWithoutARequest() throws Exception {
        Fragment payment = shown();
        // With an empty code, the no-serial message is already showing after a single idle, with
        // no wait for a reply.
        send(payment, "", "");
        assertEquals(app.getString(R.string.certificateCreatePaymentCheckNoSerialMessage), dialogMessage());

        send(payment, "CODE-1234", "");
        // A plain code keeps the e-mail container gone, and the unpaid message only comes with the
        // server's reply.
        assertEquals(View.GONE, payment.requireView().findViewById(R.id.checkPaymentEmailContainer).getVisibility());
        String unpaid = app.getString(R.string.certificateCreatePaymentCheckInvalidSerialMessage);
        waitFor(() -> unpaid.equals(dialogMessage()));
        assertEquals(unpaid, dialogMessage());

        // A code activated by e-mail asks for the address first.
        send(payment, "E-CODE-1234", "alice@");
        assertEquals(View.VISIBLE, payment.requireView().findViewById(R.id.checkPaymentEmailContainer).getVisibility());
        // "alice@" is refused on the spot with the invalid-e-mail message.
        assertEquals(app.getString(R.string.CERTIFICATE_CREATE_INVALID_EMAIL_MESSAGE), dialogMessage());
        send(payment, "E-CODE-1234", "alice@example.com");
        waitFor(() -> unpaid.equals(dialogMessage()));
        assertEquals(unpaid, dialogMessage());
        // After an unpaid reply, the payment screen is still the one shown.
        assertTrue(shown() == payment);
    }

    @Test
    public void scannedActivationCodeLandsInTheCodeFieldWithTheEmailField() throws Exception {
        shown().requireView().findViewById(R.id.scan_qrcode_button).performClick();
        idle();
        Fragment scanner = shown();
        // The scan button replaces the payment screen with the scanner.
        assertTrue(scanner instanceof ScanQrCodeFragment);

        // The camera's detector hands its processor what it found, on the camera's thread.
        Barcode qr = new Barcode();
        qr.displayValue = "http://E-QR-CODE-42";
        SparseArray<Barcode> found = new SparseArray<>();
        found.put(0, qr);
        Detector.Processor<Barcode> processor = processorOf(scanner);
        Thread camera = new Thread(() -> processor.receiveDetections(new Detector.Detections<>(found, new Frame.Metadata(), true)));
        camera.start();
        // Joining the thread before idling ensures that whatever the processor posted to the main
        // looper has been queued.
        camera.join();
        idle();

        Fragment payment = shown();
        assertTrue(payment instanceof CheckPaymentFragment);
        assertEquals("E-QR-CODE-42", ((EditText) payment.requireView().findViewById(R.id.checkPaymentSerialEditText)).getText().toString());
        assertEquals(View.VISIBLE, payment.requireView().findViewById(R.id.checkPaymentEmailContainer).getVisibility());
    }

    @Test
    public void codeSeenInTwoFramesWhileTheAppIsLeftOpensThePaymentScreenOnceOnReturn() throws Exception {
        shown().requireView().findViewById(R.id.scan_qrcode_button).performClick();
        idle();
        // The processor is taken while the scanner is shown, before the activity stops.
        Detector.Processor<Barcode> processor = processorOf(shown());
        List<Fragment> opened = new ArrayList<>();
        // The callback is recursive (true), so creations in the navigation controller's child
        // manager are counted too.
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle state) {
                if (f instanceof CheckPaymentFragment) {
                    opened.add(f);
                }
            }
        }, true);

        // The app is left, and the camera's last two frames both hold the code.
        screen.pause().stop();
        Barcode qr = new Barcode();
        qr.displayValue = "CODE-42";
        SparseArray<Barcode> found = new SparseArray<>();
        found.put(0, qr);
        Thread camera = new Thread(() -> {
            for (int frame = 0; frame < 2; frame++) {
                processor.receiveDetections(new Detector.Detections<>(found, new Frame.Metadata(), true));
            }
        });
        camera.start();
        camera.join();
        // Only after restart and resume is the looper idled. Exactly one payment screen must have
        // been created for the two frames, and it must be the one shown.
        screen.restart().resume();
        idle();

        assertEquals(1, opened.size());
        assertTrue(shown() == opened.get(0));
        assertEquals("CODE-42", ((EditText) shown().requireView().findViewById(R.id.checkPaymentSerialEditText)).getText().toString());
    }

    @Test
    public void backShowsTheIntroAgain() {
        home.onBackPressed();
        idle();
        // Back from the payment screen returns to the intro and does not finish the activity.
        assertFalse(home.isFinishing());
        assertTrue(shown() instanceof IntroFragment);
    }

    @Test
    public void backWhileTheCodeIsCheckedDropsTheReply() throws Exception {
        View payment = shown().requireView();
        ((EditText) payment.findViewById(R.id.checkPaymentSerialEditText)).setText("CODE-1234");
        payment.findViewById(R.id.checkPaymentSerialSendButton).performClick();
        // No idle runs after the tap, so the latest dialog is the progress dialog of the pending
        // check.
        AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(checking.isShowing());
        // Back at once, before the reply comes.
        home.onBackPressed();
        waitFor(() -> !checking.isShowing());
        assertFalse(checking.isShowing());
        assertTrue(shown() instanceof IntroFragment);
        // The progress dialog is dismissed, the intro shows, and no newer dialog has appeared, so
        // the reply's message was never shown.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == checking);
    }

    private Fragment shown() {
        // The cast fails if activation_content does not hold a navigation controller.
        FragmentNavigationController navigation = (FragmentNavigationController)
                home.getSupportFragmentManager().findFragmentById(R.id.activation_content);
        return navigation.getChildFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /**
     * Unlike EnrolmentTest's type, this writes both fields even when the e-mail container is gone.
     */
    private static void send(Fragment payment, String code, String email) {
        View view = payment.requireView();
        ((EditText) view.findViewById(R.id.checkPaymentSerialEditText)).setText(code);
        ((EditText) view.findViewById(R.id.checkPaymentEmailEditText)).setText(email);
        view.findViewById(R.id.checkPaymentSerialSendButton).performClick();
        idle();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null result means there is no dialog, the latest dialog is not showing, or it has no
        // message view.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.alertDialogMessageTextView);
        return message == null ? null : message.getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Detector.Processor<Barcode> processorOf(Fragment scanner) throws Exception {
        // The private barcodeDetector field of the scanner is read first.
        Field detectorField = ScanQrCodeFragment.class.getDeclaredField("barcodeDetector");
        detectorField.setAccessible(true);
        Object detector = detectorField.get(scanner);
        // The first field that Detector declares with the exact type Detector.Processor is
        // returned. If there is no such field, an AssertionError is thrown.
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                return (Detector.Processor<Barcode>) field.get(detector);
            }
        }
        throw new AssertionError("no processor set");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // As in EnrolmentTest, the wait gives up silently after 20 s, and the caller's next
        // assertion decides the outcome.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }
}
