package com.bridenix.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bridenix.R;
import com.bridenix.serviceProvider.IServiceConnectivityChangedListener;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.createcertificate.CreateCertificateFragment;
import com.bridenix.ui.createcertificate.EmailValidationFragment;
import com.bridenix.ui.intro.IntroFragment;
import com.bridenix.ui.settings.SettingsListener;
import com.bridenix.ui.statusbar.StatusBar;
import com.bridenix.utils.Receivers;

/**
 * The main screen: the status bar, the tab content (R.id.realtabcontent) and the tab bar. While the
 * user has no certificate, the enrolment screens (intro, e-mail activation, certificate creation)
 * cover it; when the last of them is removed the tabs show.
 */
public class ShellsafeHomeActivity extends AppCompatActivity implements IServiceConnectivityChangedListener {

    public static ShellsafeHomeActivity thisActivity = null;

    public ShellsafeTabBar mTabBar = null;

    private static final String TAG_INTRO = "intro";
    private static final String TAG_EMAIL_ACTIVATION = "email_activation";
    private static final String TAG_CREATE_CERTIFICATE = "create_certificate";

    private View activationContent;
    private View tabBarView;

    /**
     * Relays a chosen encryption type or certificate file to the screens' SettingsListener.
     * Broadcasts without a value (SettingsManager sends the type action on every commit) are no
     * choice and are dropped.
     */
    private final BroadcastReceiver settingsRelay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.hasExtra(SettingsManager.ENCRYPTION_TYPE_VALUE)) {
                return;
            }
            Intent relay = new Intent(SettingsListener.SETTINGS_LISTENER_BR);
            relay.setPackage(getPackageName());
            relay.putExtra(SettingsListener.SETTINGS_LISTENER_ENCRYPTION_TYPE, intent.getStringExtra(SettingsManager.ENCRYPTION_TYPE_VALUE));
            relay.putExtra(SettingsListener.SETTINGS_LISTENER_CERT_FILE_DATA, intent.getByteArrayExtra(SettingsManager.CERTIFICATE_FILE_DATA_VALUE));
            sendBroadcast(relay);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;

        setContentView(R.layout.shellsafe_home);
        activationContent = findViewById(R.id.activation_content);
        tabBarView = findViewById(R.id.tab_bar);
        mTabBar = new ShellsafeTabBar(this, (ViewGroup) tabBarView);

        IntentFilter filter = new IntentFilter();
        filter.addAction(SettingsManager.SETTINGS_ENCRYPTION_TYPE_TYPE);
        filter.addAction(SettingsManager.SETTINGS_ENCRYPTION_CERTIFICATE_FILE_DATA_TYPE);
        Receivers.registerNotExported(this, settingsRelay, filter);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.statusbar_content, StatusBar.class, null)
                    .commitNow();
            if (hasCertificate()) {
                showTabs();
            } else {
                showIntro();
            }
        } else {
            updateActivationState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTabBar.updateMessagesBadge();
        ServiceProvider.addServiceConnectionListener(this);
    }

    @Override
    protected void onPause() {
        ServiceProvider.removeServiceConnectionListener(this);
        super.onPause();
    }

    /**
     * The unread count is read from the service's database once it is there.
     */
    @Override
    public void onServiceConnectionChanged(boolean isConnected) {
        mTabBar.updateMessagesBadge();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(settingsRelay);
        if (thisActivity == this) {
            thisActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentNavigationController navigation = FragmentNavigationController.currentNavigationController;
        if (navigation != null && navigation.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * A certificate file is stored, or the certificate is on a smart card.
     */
    private boolean hasCertificate() {
        byte[] certificate = SettingsManager.getEncryptionCertificateFileData(this);
        return (certificate != null && certificate.length > 0)
                || SettingsManager.ENCRYPTION_HARD.equalsIgnoreCase(SettingsManager.getEncryptionType(this));
    }

    private void showIntro() {
        Bundle args = new Bundle();
        args.putSerializable(FragmentNavigationController.ARG_CONTENT_FRAGMENT, IntroFragment.class);
        addActivationScreen(FragmentNavigationController.class, args, TAG_INTRO);
    }

    private void showTabs() {
        activationContent.setVisibility(View.GONE);
        tabBarView.setVisibility(View.VISIBLE);
        if (getSupportFragmentManager().findFragmentById(R.id.realtabcontent) == null) {
            mTabBar.selectTab(ShellsafeTabBar.TABS.MESSAGES);
        }
    }

    public void showEmailActivationFragment() {
        addActivationScreen(EmailValidationFragment.class, null, TAG_EMAIL_ACTIVATION);
    }

    /**
     * @param bundle "serial", "license", "secret", "emailActivation" and optionally "mail"
     */
    public void showCreateCertificateFragment(Bundle bundle) {
        addActivationScreen(CreateCertificateFragment.class, bundle, TAG_CREATE_CERTIFICATE);
    }

    public void removeIntroFragment() {
        removeActivationScreen(TAG_INTRO);
    }

    public void removeEmailActivationFragment() {
        removeActivationScreen(TAG_EMAIL_ACTIVATION);
    }

    public void removeCreateCertificateFragment() {
        removeActivationScreen(TAG_CREATE_CERTIFICATE);
    }

    /**
     * Enrolment screens stack in R.id.activation_content over the home screen; the latest is on top.
     */
    private void addActivationScreen(Class<? extends Fragment> screen, Bundle args, String tag) {
        activationContent.setVisibility(View.VISIBLE);
        tabBarView.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activation_content, screen, args, tag)
                .commitNowAllowingStateLoss();
    }

    private void removeActivationScreen(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            // Not committed now: a screen that removes itself must not be paused inside its own call.
            fm.beginTransaction().remove(fragment).runOnCommit(this::updateActivationState).commitAllowingStateLoss();
        } else {
            updateActivationState();
        }
    }

    /**
     * The tabs show once no enrolment screen is left.
     */
    private void updateActivationState() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_INTRO) == null
                && fm.findFragmentByTag(TAG_EMAIL_ACTIVATION) == null
                && fm.findFragmentByTag(TAG_CREATE_CERTIFICATE) == null) {
            showTabs();
        } else {
            activationContent.setVisibility(View.VISIBLE);
            tabBarView.setVisibility(View.GONE);
        }
    }
}
