/*
 * Drives the home activity under Robolectric and checks what a user sees on it: the intro for a
 * user with no certificate, tabs set by the stored settings, screens pushed and popped in the
 * navigation controller, the relay of settings broadcasts, the status bar's way into settings and
 * terms, and a PIN check that ends after the screen is gone. Each test reloads settings in
 * freshSettings and writes what it needs through SettingsManager. It then builds the activity with
 * start() and reads the displayed screen through shownIn. Every UI action is followed by idling
 * the main looper, so posted fragment transactions and callbacks have run before the assertions.
 */
package com.bridenix.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.about.WebViewer;
import com.bridenix.ui.intro.IntroFragment;
import com.bridenix.ui.settings.ISettingsChanged;
import com.bridenix.ui.settings.SettingsListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The Robolectric application of the current test; SettingsManager reads and writes its
     * storage.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() {
        // The settings cache is static; load it from this test's empty database.
        SettingsManager.syncSettings(app);
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The looper idle then
     * runs work the activity posted, such as fragment transactions, so callers see a settled
     * screen.
     */
    private static ShellsafeHomeActivity start() {
        ShellsafeHomeActivity activity = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Each container holds a FragmentNavigationController, and the screen on show is the fragment
     * in that controller's own fragment_content. The cast throws ClassCastException, and the
     * lookup fails with a null pointer, if the container holds anything else or nothing.
     */
    private static Fragment shownIn(ShellsafeHomeActivity activity, int containerId) {
        FragmentNavigationController navigation = (FragmentNavigationController)
                activity.getSupportFragmentManager().findFragmentById(containerId);
        return navigation.getChildFragmentManager().findFragmentById(R.id.fragment_content);
    }

    @Test
    public void newUserSeesTheIntro() {
        ShellsafeHomeActivity activity = start();

        // With no certificate stored, the activation container is expected on screen and the tab
        // bar hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activation_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_bar).getVisibility());
        assertTrue(shownIn(activity, R.id.activation_content) instanceof IntroFragment);

        // Enrolment done: the intro goes and the tabs show.
        activity.removeIntroFragment();
        // removeIntroFragment changes the views through posted work, so the looper must idle
        // before the visibility checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.activation_content).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());
    }

    @Test
    public void userWithCertificateSeesTheTabsAsTheSettingsSay() {
        // Storing certificate data before start() makes the activity skip the intro, as the GONE
        // activation container below shows.
        SettingsManager.setEncryptionCertificateFileData(new byte[] {1, 2, 3}, app);
        // Calls history turned on is what makes the CALLS tab visible below, while FILES stays
        // hidden.
        SettingsManager.setCallsHistoryEnable(true, app);

        ShellsafeHomeActivity activity = start();

        assertEquals(View.GONE, activity.findViewById(R.id.activation_content).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());
        ShellsafeTabBar tabs = activity.mTabBar;
        assertEquals(View.VISIBLE, tabs.getTab(ShellsafeTabBar.TABS.MESSAGES).getVisibility());
        assertEquals(View.VISIBLE, tabs.getTab(ShellsafeTabBar.TABS.CALLS).getVisibility());
        assertEquals(View.VISIBLE, tabs.getTab(ShellsafeTabBar.TABS.CONFERENCE).getVisibility());
        assertEquals(View.GONE, tabs.getTab(ShellsafeTabBar.TABS.FILES).getVisibility());
        // Messages is the tab selected at start, and the activity title follows it.
        assertTrue(tabs.getTab(ShellsafeTabBar.TABS.MESSAGES).isSelected());
        assertEquals("Messages", activity.getTitle().toString());
    }

    @Test
    public void navigationPushesAScreenAndBackReturns() throws Exception {
        SettingsManager.setEncryptionCertificateFileData(new byte[] {1, 2, 3}, app);
        ShellsafeHomeActivity activity = start();
        Fragment root = shownIn(activity, R.id.realtabcontent);

        android.os.Bundle args = new android.os.Bundle();
        args.putString(WebViewer.WEB_VIEWER_TITLE_PARAM, "Terms and Conditions");
        args.putString(WebViewer.WEB_VIEWER_FILE_PARAM, "file:///android_asset/termsAndConditions.htm");
        // The static currentNavigationController is the controller of the tab on show, so the
        // WebViewer is pushed over the root screen read just before.
        FragmentNavigationController.currentNavigationController.replaceContent(WebViewer.class, args);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = shownIn(activity, R.id.realtabcontent);
        assertTrue(shown instanceof WebViewer);
        assertEquals("Terms and Conditions", ((TextView) shown.requireView().findViewById(R.id.webViewerTitleTextView)).getText().toString());
        // Checks that the asset the viewer is given exists; open throws IOException if it is
        // missing.
        assertNotNull(app.getAssets().open("termsAndConditions.htm"));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Fragment.equals is identity, so back must restore the very root instance, not a new one
        // of the same class.
        assertEquals(root, shownIn(activity, R.id.realtabcontent));
    }

    @Test
    public void chosenCertificateIsRelayedToTheScreensAndBareTypeChangesAreNot() {
        ShellsafeHomeActivity activity = start();
        List<String> got = new ArrayList<>();
        // Records each callback as text, in order: a file as its byte count and a type as its
        // name, so the final list shows both which callbacks fired and their order.
        activity.registerReceiver(new SettingsListener(new ISettingsChanged() {
            @Override public void onFileSelected(byte[] data) { got.add(data == null ? "no file" : data.length + " bytes"); }
            @Override public void onEncryptionSelected(String type) { got.add(type); }
        }), new IntentFilter(SettingsListener.SETTINGS_LISTENER_BR));

        // What SettingsManager sends on every encryption type commit: no value, no choice.
        activity.sendBroadcast(new Intent(SettingsManager.SETTINGS_ENCRYPTION_TYPE_TYPE).setPackage(activity.getPackageName()));
        // What the certificate browser sends.
        activity.sendBroadcast(new Intent(SettingsManager.SETTINGS_ENCRYPTION_CERTIFICATE_FILE_DATA_TYPE)
                .setPackage(activity.getPackageName())
                .putExtra(SettingsManager.CERTIFICATE_FILE_DATA_VALUE, new byte[] {1, 2, 3})
                .putExtra(SettingsManager.ENCRYPTION_TYPE_VALUE, SettingsManager.ENCRYPTION_SOFT));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the certificate broadcast should produce callbacks: the file first ("3 bytes" from
        // the three-byte array), then the type. The bare type broadcast adds nothing.
        assertEquals(Arrays.asList("3 bytes", "SOFT"), got);
    }

    @Test
    public void statusBarShowsAndOpensSettingsThenTermsAndBack() {
        SettingsManager.setEncryptionCertificateFileData(new byte[] {1, 2, 3}, app);
        ShellsafeHomeActivity activity = start();

        assertTrue(activity.findViewById(R.id.statusBarUserStatusTextView).isShown());

        // The settings button is expected to swap the tab's content for the settings screen and
        // deselect the Messages tab.
        activity.findViewById(R.id.settings_tab_image_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Compared by class name because the class is not imported here.
        assertEquals("com.bridenix.ui.settings.SettingsFragment", shownIn(activity, R.id.realtabcontent).getClass().getName());
        assertTrue(!activity.mTabBar.getTab(ShellsafeTabBar.TABS.MESSAGES).isSelected());

        activity.findViewById(R.id.settingsTermsAndConditionsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment terms = shownIn(activity, R.id.realtabcontent);
        assertTrue(terms instanceof WebViewer);
        WebView web = terms.requireView().findViewById(R.id.webViewerWebView);
        // The shadow WebView records the URL it was last asked to load, so this checks what the
        // terms button passed to the viewer.
        assertEquals("file:///android_asset/termsAndConditions.htm", shadowOf(web).getLastLoadedUrl());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the terms screen returns to settings, not to the tab's root.
        assertEquals("com.bridenix.ui.settings.SettingsFragment", shownIn(activity, R.id.realtabcontent).getClass().getName());
    }

    @Test
    public void settingsPinCheckedAfterTheScreenIsLeftOnlyTakesItsProgressDown() throws Exception {
        SettingsManager.setEncryptionCertificateFileData(new byte[] {1, 2, 3}, app);
        // With the settings PIN on and not yet verified, opening settings shows a PIN dialog
        // instead of the settings screen.
        SettingsManager.setSettingsPinEnable(true, app);
        SettingsManager.setSettingsPinVerified(false);
        ActivityController<ShellsafeHomeActivity> screen = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.settings_tab_image_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pin.findViewById(R.id.alertDialogPasswordEditText)).setText("1234");
        pin.findViewById(R.id.alertDialogOkButton).performClick();
        // After OK, the latest dialog is the one shown while the PIN is checked; the test keeps it
        // to watch it close.
        AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();

        // Leaves the activity entirely while the check is still running, so its result arrives
        // after destroy.
        screen.pause().stop().destroy();
        long end = System.currentTimeMillis() + 20000;
        // The check finishes off the main thread. The loop idles the looper and sleeps for up to
        // 20 seconds until the dialog closes.
        while (checking.isShowing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(checking.isShowing());
        // The latest dialog is still the checking one, so the late result opened no new dialog; it
        // only closed the progress.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == checking);
    }
}
