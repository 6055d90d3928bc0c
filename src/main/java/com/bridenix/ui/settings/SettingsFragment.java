/*
 * Drives the settings screen: it inflates the layout, binds each switch, dropdown and button to
 * values read from and written through SettingsManager, and redraws everything in updateUI.
 * Listeners for settings, account connectivity, service connection and license changes are added
 * in onResume and removed in onPause, and each of them leads back to updateUI or updateLicenseUI.
 * Most setting changes require a logged SSession; without one, the switch is put back to its
 * stored value and a PIN prompt opens. Sign-in and sign-out show a spinner that the next account
 * status change clears, or a 25-second timer clears by calling autoKill on the service.
 */
package com.bridenix.ui.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.bridenix.R;
import com.bridenix.api.ISipService;
import com.bridenix.api.SipManager;
import com.bridenix.connectivitymanager.AccountConnectivity;
import com.bridenix.connectivitymanager.AccountConnectivityNotifier;
import com.bridenix.connectivitymanager.IAccountConnectivity;
import com.bridenix.httprequest.RenewLicenseListener;
import com.bridenix.httprequest.RenewLicenseResponse;
import com.bridenix.service.firebase.util.FirebaseUtil;
import com.bridenix.serviceProvider.IServiceConnectivityChangedListener;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.ISettingsManagerListener;
import com.bridenix.settings.SettingsManager;
import com.bridenix.settings.SettingsManagerAllSettingsSet;
import com.bridenix.slicense.ISLicenseListener;
import com.bridenix.slicense.SLicenseManager;
import com.bridenix.ssession.ISSession;
import com.bridenix.ssession.SSession;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.about.WebViewer;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.alertdialog.ConfirmationDialogListener;
import com.bridenix.ui.alertdialog.InputDialogListener;
import com.bridenix.ui.fileEncryption.FileEncryptionSettingsFragment;
import com.bridenix.ui.filebrowser.FileBrowser;
import com.bridenix.ui.filebrowser.FileBrowserManager;
import com.bridenix.ui.filebrowser.IFileBrowserListener;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.home.ShellsafeTabBar;
import com.bridenix.ui.utils.wizard.WizardFactory;
import com.bridenix.utils.IO;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;
import com.bridenix.utils.Validator;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsFragment extends Fragment implements ISettingsManagerListener, CompoundButton.OnCheckedChangeListener, IAccountConnectivity, IFileBrowserListener, ISettingsChanged, IServiceConnectivityChangedListener, RenewLicenseListener, ISLicenseListener
{
    /**
     * Static handle to the live fragment. onCreate sets it and onDestroy clears it, so code
     * elsewhere can reach the current instance and sees null when none exists.
     */
    public static SettingsFragment          thisFragment                                        = null;

    /**
     * 25000 ms, which is 25 seconds. After this delay a pending sign-in or sign-out stops its
     * spinner and the service's autoKill is called.
     */
    private static final long               CONNECTIVITY_TIMEOUT_MILISECONDS                    = 25000L;

    private Button                          signInButton                                        = null;
    private Button                          signOutButton                                       = null;

    private TextView                        userName                                            = null;
    private TextView                        serialId                                            = null;
    private Switch                          encryptionSwitch                                    = null;
    private View                            encryptionStatusContainer                           = null;
    private Switch                          callsHistorySwitch                                  = null;
    private Switch                          messagesPinSwitch                                   = null;
    private Switch                          notificationsCallsSwitch                            = null;
    private Switch                          notificationsMessagesSwitch                         = null;
    private TextView                        encryptionType                                      = null;
    private TextView                        messageLifetime                                     = null;
    private Button                          browseCertificateButton                             = null;
    private LinearLayout                    encryptionTypeCell                                  = null;
    private LinearLayout                    encryptionCertificateCell                           = null;
    private Switch                          voiceRecordingSwitch                                = null;
    private TextView                        serverAddress                                       = null;
    private Switch                          settingsPinSwitch                                   = null;
    private Switch                          loggingSwitch                                       = null;
    private Switch                          cachePinSwitch                                      = null;
    private Switch                          autoResendMessages                                  = null;
    private View                            encryptionTypeContainer                             = null;
    private TextView                        serialIdTitle                                       = null;
    private Button                          backupData                                          = null;
    private Button                          restoreData                                         = null;
    private Button                  termsAndConditions                                          = null;
    private Button                          fileEncryptionButton                                = null;
    private ProgressBar                     connectivityProgressBar                             = null;

    /**
     * Holds at most one pending timeout. startConnectivityLoading cancels any earlier timer before
     * creating a new one, and stopConnectivityLoading cancels it and sets this back to null.
     */
    private Timer                           connectivityTimer                                   = null;

    /**
     * The license cell starts hidden in onCreateView, and only updateLicenseUI makes it visible.
     * Its text views are relabelled in onCreateView to show the city stored in the ContactInfo
     * preferences.
     */
    private View                     licenseCell                                                = null;
    private TextView                 licenseDaysText                                            = null;
    private TextView                 licenseTitleText                                           = null;
    private Button                   licenseRenewButton                                         = null;

    /**
     * Broadcast receiver created in registerCallback. It is null whenever nothing is registered,
     * which lets unregisterCallback skip the unregister call.
     */
    private SettingsListener                settingsListener                                    = null;

    //FOR CONFERENCE
    private SharedPreferences sharedPreferences;
    /**
     * Its checked state mirrors the "isConferenceEnabled" flag in the "com.bridenix" preferences.
     * onConferenceOptionsChanged keeps that flag and the conference tab in step with it.
     */
    public Switch toggleConference;

    /**
     * Creates the receiver for the "SETTINGS.LISTENER.IDENTIFIER.BR" action and registers it
     * through the Receivers helper. Each call must be paired with unregisterCallback, or the
     * activity keeps a reference to this fragment.
     */
    private void registerCallback() {
        settingsListener = new SettingsListener(this);

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("SETTINGS.LISTENER.IDENTIFIER.BR");

        Receivers.registerNotExported(getActivity(), settingsListener, iFilter);
    }

    /**
     * The null check stops a second call, or a call with no registration, from handing the
     * platform a receiver it does not know. Clearing the field afterwards makes repeated calls
     * harmless.
     */
    private void unregisterCallback() {
        if(settingsListener != null) {
            getActivity().unregisterReceiver(settingsListener);
        }

        settingsListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static handle is set before the receiver is registered, so anything the receiver
        // triggers can already find this instance.
        thisFragment = this;

        registerCallback();
    }

    @Override
    public void onDestroy() {
        // The static handle is cleared first, so nothing reaches this instance while it is being
        // torn down.
        thisFragment = null;

        unregisterCallback();

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field that updateUI reads is assigned in this method. updateUI returns early
        // until signInButton and signOutButton exist, so a settings callback that arrives before
        // the view is created does nothing.
        View rootView = inflater.inflate(R.layout.shellsafe_settings, container, false);

        connectivityProgressBar = (ProgressBar)rootView.findViewById(R.id.connectivityProgressBar);


        signInButton = (Button)rootView.findViewById(R.id.settingsButtonSignIn);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSignInAction();
            }
        });

        //FOR CONFERENCE

        toggleConference = (Switch)rootView.findViewById(R.id.toggleConference);
        // The listener is attached before setChecked runs below. If the stored value differs from
        // the switch's current state, onConferenceOptionsChanged runs at once and writes the same
        // value back, including the conference tab visibility.
        toggleConference.setOnCheckedChangeListener(this);

        // The conference flag counts as enabled when the key has never been written.
        SharedPreferences settings = getActivity().getSharedPreferences("com.bridenix",
                Context.MODE_PRIVATE);

        // The ContactInfo preferences supply the organization and city strings shown further down.
        // A missing key shows "N/A".
        sharedPreferences = getActivity().getSharedPreferences("ContactInfo", Context.MODE_PRIVATE);

        boolean isConfEnabled = settings.getBoolean("isConferenceEnabled", true);
        toggleConference.setChecked(isConfEnabled);


        signOutButton = (Button)rootView.findViewById(R.id.settingsButtonSignOut);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSignOutAction();

                // The active call is stopped even when onSignOutAction returned early, for example
                // because no network was found. Only RemoteException is caught here.
                try {
                    ISipService service = ServiceProvider.getService();

                    if (service.isCallInProgress()) {
                        ServiceProvider.getService().forceCallStop();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        userName = (TextView)rootView.findViewById(R.id.settingsUserNameTextView);
        userName.setText("");


        serialId = (TextView)rootView.findViewById(R.id.settingsUserSerialIdTextView);

        String organization = sharedPreferences.getString("organization", "N/A");
        // The serial-id view is reused to show the organization, and its title is relabelled on
        // the next lines to match.
        serialId.setText(organization);

        serialIdTitle = (TextView)rootView.findViewById(R.id.TextView11);
        serialIdTitle.setText(getActivity().getString(R.string.organization_key));

        encryptionSwitch = (Switch)rootView.findViewById(R.id.settingsEncryptionSwitch);
        encryptionSwitch.setOnCheckedChangeListener(this);

        encryptionStatusContainer = rootView.findViewById(R.id.settingsEncryptionStatusCell);

        callsHistorySwitch = (Switch)rootView.findViewById(R.id.settingsCallsHistorySwitch);
        callsHistorySwitch.setOnCheckedChangeListener(this);

        messagesPinSwitch = (Switch)rootView.findViewById(R.id.settingsMessagesPinSwitch);
        messagesPinSwitch.setOnCheckedChangeListener(this);

        notificationsCallsSwitch = (Switch)rootView.findViewById(R.id.settingsNotificationsCallsSwitch);
        notificationsCallsSwitch.setOnCheckedChangeListener(this);

        notificationsMessagesSwitch = (Switch)rootView.findViewById(R.id.settingsNotificationsMessagesSwitch);
        notificationsMessagesSwitch.setOnCheckedChangeListener(this);

        encryptionType = (TextView)rootView.findViewById(R.id.settingsEncryptionTypeEditText);

        encryptionTypeContainer = rootView.findViewById(R.id.settingsEncryptionTypeContainer);

        final ImageView imgEncr = (ImageView) rootView.findViewById(R.id.settingsEncryptionTypeDropdownImage);

        // The encryption-type dropdown lists SettingsManager.encryptionsTypes and is anchored to
        // the type container, so it opens under that row.
        final ListPopupWindow encrPopup = new ListPopupWindow(getActivity());
        SettingsListAdapter encAdapter =  new SettingsListAdapter(getActivity(), SettingsManager.encryptionsTypes);

        encrPopup.setAdapter(encAdapter);
        encrPopup.setAnchorView(encryptionTypeContainer);
        encrPopup.setModal(true);
        encrPopup.setVerticalOffset(0);
        encrPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        encrPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                imgEncr.setImageResource(R.drawable.shellsafe_dropdown_button_closed);

                // The position indexes the same list the adapter shows. For example, position 0
                // selects the first entry of encryptionsTypes.
                String currentEncrType = SettingsManager.encryptionsTypes.get(position);

                Intent encryptionTypeIntent = new Intent();
                encryptionTypeIntent.putExtra("SETTINGS.ENCRYPTION.TYPE.VALUE", SettingsManager.encryptionsTypes.get(position));
                encryptionTypeIntent.setAction("SETTINGS.ENCRYPTION.TYPE.TYPE");
                encryptionTypeIntent.setPackage(getActivity().getPackageName());

                // The comparison ignores case. A hard type is broadcast at once inside this app's
                // package. Any other type first needs a certificate file, so the file browser
                // opens, and onFilePathSelected later broadcasts "SOFT" together with the file
                // bytes.
                if (currentEncrType.equalsIgnoreCase("HARD")) {
                    getActivity().sendBroadcast(encryptionTypeIntent);
                }
                else {
                    openFileBrowser();
                }
                // The popup is dismissed on both branches, and its dismiss listener resets the
                // arrow icon as well.
                encrPopup.dismiss();
            }
        });
        encrPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                imgEncr.setImageResource(R.drawable.shellsafe_dropdown_button_closed);
            }
        });

        encryptionTypeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean shouldContinue = true;

                // A call in progress blocks any change of encryption type. If the service query
                // throws, the exception is swallowed and shouldContinue stays true, so the popup
                // still opens.
                try
                {
                    ISipService service = ServiceProvider.getService();

                    if (service.isCallInProgress())
                    {
                        AlertDialogFactory.showErrorDialog(getActivity(), getResources().getString(R.string.ENCRYPTION_CHANGE_CALL_IN_PROGRESS_TITLE), getResources().getString(R.string.ENCRYPTION_CHANGE_CALL_IN_PROGRESS_MESSAGE), null);
                        shouldContinue = false;
                    }
                }
                catch (Exception ex)
                {
                }

                if (shouldContinue) {
                    // The arrow shows the open state for as long as the popup is visible. Both the
                    // item click and the dismiss listener switch it back to closed.
                    imgEncr.setImageResource(R.drawable.shellsafe_dropdown_button);
                    encrPopup.show();
                }
            }
        });

        messageLifetime = (TextView)rootView.findViewById(R.id.settingsMessageLifetimeEditText);

        final View messageLifetimeContainer = rootView.findViewById(R.id.settingsMessageLifetimeContainer);

        final ImageView imgMess = (ImageView) rootView.findViewById(R.id.settingsMessageLifetimeDropdownImage);

        final ListPopupWindow messPopup = new ListPopupWindow(getActivity());
        SettingsListAdapter messAdapter =  new SettingsListAdapter(getActivity(), SettingsManager.messageLifetimeTypes);

        messPopup.setAdapter(messAdapter);
        messPopup.setAnchorView(messageLifetimeContainer);
        messPopup.setModal(true);
        messPopup.setVerticalOffset(0);
        messPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        messPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Changing the message lifetime needs a logged session. With no SSession instance,
                // or one that is not logged in, the chosen item is dropped and a PIN prompt opens,
                // so the user has to pick again after authenticating. If isSessionLogged throws,
                // the prompt path is taken.
                boolean shouldContinue = true;

                SSession sSession = SSession.getInstance(null);

                if(sSession != null){
                    try
                    {
                        if(sSession.isSessionLogged()){
                            shouldContinue = false;
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if(shouldContinue){
                    SSession.askForPinForAuthentication(getActivity(), null);
                }
                else{
                    imgMess.setImageResource(R.drawable.shellsafe_dropdown_button_closed);

                    // The label is set straight away and the value is stored. updateUI later
                    // rereads it from settings.messagesLifeTime.
                    messageLifetime.setText(SettingsManager.messageLifetimeTypes.get(position));
                    SettingsManager.setMessageLifetime(SettingsManager.messageLifetimeTypes.get(position), getActivity());
                }

                messPopup.dismiss();
            }
        });
        messPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                imgMess.setImageResource(R.drawable.shellsafe_dropdown_button_closed);
            }
        });

            messageLifetimeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // Before opening the dropdown, the screen is scrolled so there is room below the
                // row. The target is the row's bottom edge plus 340 pixels. For example, a row at
                // y=500 with height 60 gives 900: a scrollY of 400 jumps to 900, while a scrollY
                // of 1000 is left alone, because this code only scrolls down.
                imgMess.setImageResource(R.drawable.shellsafe_dropdown_button);

                ScrollView mainScrollView = (ScrollView)getView().findViewById(R.id.settingsScrollView);

                int y = (int) (messageLifetimeContainer.getY() + messageLifetimeContainer.getHeight() + 340.0F);

                if (mainScrollView.getScrollY() < y)
                {
                    mainScrollView.scrollTo(mainScrollView.getScrollX(), y);
                }

                messPopup.show();
                }
            });

        encryptionTypeCell = (LinearLayout)rootView.findViewById(R.id.settingsEncryptionTypeCell);

        encryptionCertificateCell = (LinearLayout)rootView.findViewById(R.id.settingsEncryptionCertificateCell);

        browseCertificateButton = (Button)rootView.findViewById(R.id.settingsBrowseCertificateButton);

        // The certificate cell is hidden at creation, and both branches of updateUI also set it to
        // GONE.
        encryptionCertificateCell.setVisibility(View.GONE);

        browseCertificateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // This uses the same call-in-progress guard as the encryption-type row. A failed
                // service query lets the file browser open.
                boolean shouldContinue = true;

                try
                {
                    ISipService service = ServiceProvider.getService();

                    if (service.isCallInProgress())
                    {
                        AlertDialogFactory.showErrorDialog(getActivity(), getResources().getString(R.string.ENCRYPTION_CHANGE_CALL_IN_PROGRESS_TITLE), getResources().getString(R.string.ENCRYPTION_CHANGE_CALL_IN_PROGRESS_MESSAGE), null);
                        shouldContinue = false;
                    }
                }
                catch (Exception ex)
                {
                }

                if (shouldContinue)
                    openFileBrowser();
            }
        });

        voiceRecordingSwitch = (Switch)rootView.findViewById(R.id.settingsVoiceRecordingSwitch);
        voiceRecordingSwitch.setOnCheckedChangeListener(this);

        serverAddress = (TextView)rootView.findViewById(R.id.settingsSipServerAddressEditText);
        serverAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onServerAddressEdit();
            }
        });

        settingsPinSwitch = (Switch)rootView.findViewById(R.id.settingsSettingsPinSwitch);
        settingsPinSwitch.setOnCheckedChangeListener(this);

        loggingSwitch = (Switch)rootView.findViewById(R.id.settingsLoggingSwitch);
        loggingSwitch.setOnCheckedChangeListener(this);

        cachePinSwitch = (Switch)rootView.findViewById(R.id.settingsCacheLoginPinSwitch);
        cachePinSwitch.setOnCheckedChangeListener(this);

        autoResendMessages = (Switch)rootView.findViewById(R.id.settingsMessagesResendSwitch);
        autoResendMessages.setOnCheckedChangeListener(this);

        backupData = (Button)rootView.findViewById(R.id.settingsBackupDataButton);
        backupData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackupRestoreDataAction(WizardFactory.WizardType.WIZARD_BACKUP);
            }
        });

        restoreData = (Button)rootView.findViewById(R.id.settingsRestoreDataButton);
        restoreData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackupRestoreDataAction(WizardFactory.WizardType.WIZARD_RESTORE);
            }
        });

        termsAndConditions = (Button)rootView.findViewById(R.id.settingsTermsAndConditionsButton);
        termsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onTermsAndConditionsAction();
            }
        });

        // If the package lookup fails, the exception is ignored and the version view keeps its
        // layout text.
        TextView versionName = (TextView)rootView.findViewById(R.id.version_name_textview);
        PackageInfo pInfo = null;
        try
        {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionName.setText(pInfo.versionName);
        }
        catch (Exception ex)
        {

        }


        rootView.findViewById(R.id.reset_data_section_layout).setVisibility(View.VISIBLE);
        // if this button is pressed it will make sure the application data is cleared
        rootView.findViewById(R.id.reset_data_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogFactory.showConfirmationDialog(getContext(), getString(R.string.delete_data_title), getString(R.string.delete_data_message), new ConfirmationDialogListener() {
                    @Override
                    public void OnConfirmationDialogActionPositive() {
                        try {
                            // check if the Android OS supports the new API #19
                            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                                ActivityManager lActivityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                                lActivityManager.clearApplicationUserData();
                            }
                            else {
                                String packageName = getContext().getPackageName();
                                Runtime runtime = Runtime.getRuntime();
                                runtime.exec("pm clear " + packageName);
                            }
                        }
                        catch (Exception ex) {
                        }
                    }
                    @Override
                    public void OnConfirmationDialogActionCancel() {

                    }
                });
            }
        });
        // The developer and sync-data sections are always hidden on this screen.
        rootView.findViewById(R.id.shellsafe_developer_data_section).setVisibility(View.GONE);
        // Sync Data
        rootView.findViewById(R.id.layout_sync_data).setVisibility(View.GONE);

        // The file-encryption row is always shown. Its button leads to
        // onConfigurFileEncryptionAction, which checks for a PIN session.
        rootView.findViewById(R.id.settingsEncryptionFileCell).setVisibility(View.VISIBLE);
        fileEncryptionButton = (Button)rootView.findViewById(R.id.settingsConfigureFileEncryptionButton);
        fileEncryptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onConfigurFileEncryptionAction();
            }
        });

        // license renew
        licenseCell = rootView.findViewById(R.id.settingsLicenseCell);
        licenseCell.setVisibility(View.GONE);

        licenseDaysText = (TextView)rootView.findViewById(R.id.settingsLicenseDaysTextView);
        // The license days view is reused to show the stored city, with "N/A" when the key is
        // absent, and the title below is relabelled to match.
        String city = sharedPreferences.getString("city", "N/A");
        licenseDaysText.setText(city);

        licenseTitleText = (TextView)rootView.findViewById(R.id.settingsLicenseTitleTextView);
        licenseTitleText.setText(getActivity().getString(R.string.CITY));

        licenseRenewButton = (Button)rootView.findViewById(R.id.settingsLicenseRenewButton);
        // The renew button is hidden here, and updateLicenseUI sets it to GONE again on every
        // call.
        licenseRenewButton.setVisibility(View.GONE);
        licenseRenewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRenewLicenseAction();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Each add below has a matching remove in onPause, so listener callbacks reach this
        // fragment only while it is resumed. updateUI then catches up on any changes made while it
        // was paused.
        super.onResume();

        ServiceProvider.getService();

        SettingsManager.addListener(this);
        AccountConnectivity.getInstance(getActivity()).addListener(this);
        ServiceProvider.addServiceConnectionListener(this);
        SLicenseManager.getInstance(getActivity()).addLicenseListener(this);

        updateUI();
    }

    @Override
    public void onPause() {

        // The listeners are removed before stopConnectivityLoading, so no account callback can
        // restart the spinner afterwards. Stopping the loading also cancels the timeout, so it
        // cannot fire after the fragment is paused.
        SLicenseManager.getInstance(getActivity()).removeLicenseListener(this);
        SettingsManager.removeListener(this);
        AccountConnectivity.getInstance(getActivity()).removeListener(this);
        ServiceProvider.removeServiceConnectionListener(this);

        stopConnectivityLoading();

        super.onPause();
    }

    /**
     * Redraws the screen from one SettingsManagerAllSettingsSet snapshot. Several switches have
     * this fragment as their change listener, so each setChecked that flips one runs its handler
     * with the stored value. Those handlers compare against SettingsManager first, so an equal
     * value never opens a PIN prompt.
     */
    public void updateUI() {
        if (signInButton == null)
            return;

        if (signOutButton == null)
            return;

        SettingsManagerAllSettingsSet settings = SettingsManager.getAllSettingsInstance(getActivity());

        if (settings == null)
            return;

        ISipService service = ServiceProvider.getService();


        try {
            // online state 0 means the account is online
            if (service.getUserAccountService().getOnlineState() != AccountConnectivityNotifier.ONLINE || !(SSession.getInstance(getActivity())).isSessionLogged()) {
                signInButton.setVisibility(View.VISIBLE);
                signOutButton.setVisibility(View.GONE);
            }
            else {
                signInButton.setVisibility(View.GONE);
                signOutButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            signInButton.setVisibility(View.VISIBLE);
            signOutButton.setVisibility(View.GONE);


        }

        try {
            // The user name comes from the CN of the logged certificate and is decoded with the
            // platform default charset. If any step throws, for example because there is no
            // certificate, the catch block falls back to the stored name.
            byte[] certificate = service.getUserAccountService().getLoggedCertificate();
            Log.e("CERTIFICATE_DATA_LOG_SETTINGS_FRAGMENT", "######### certificate " + certificate);

            byte[] cnArray = service.getUserAccountService().getCNFromCertificate(certificate);
            String userNameString = new String(cnArray);

            userName.setText(userNameString);

            byte[] serialArray = service.getUserAccountService().getSerialFromDN(certificate);

            String serialIdString = new String(serialArray);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // An empty stored name, compared ignoring case, is treated the same as null and shows
            // "N/A".
            if (settings.userName != null && !settings.userName.equalsIgnoreCase("")) {
                userName.setText(settings.userName);
            }
            else {
                userName.setText("N/A");
            }

            if (settings.userSerial != null && !settings.userSerial.equalsIgnoreCase("")) {
            }

        }

        // The encryption status row is always hidden. The switch is still set so that later user
        // toggles are compared against the right state.
        encryptionSwitch.setChecked(settings.encryptionStatus);
        encryptionStatusContainer.setVisibility(View.GONE);
        callsHistorySwitch.setChecked(settings.callsHistory);
        messagesPinSwitch.setChecked(settings.messagesPin);
        notificationsCallsSwitch.setChecked(settings.notificationsCalls);
        notificationsMessagesSwitch.setChecked(settings.notificationsMessages);
        messageLifetime.setText(settings.messagesLifeTime);

        // Both branches hide the type cell. Only when encryption is on is the type label refreshed
        // from the stored type.
        if (settings.encryptionStatus)
        {
            encryptionType.setText(settings.encryptionType);
            encryptionTypeCell.setVisibility(View.GONE);
        }
        else
        {
            encryptionTypeCell.setVisibility(View.GONE);
            encryptionCertificateCell.setVisibility(View.GONE);
        }


        voiceRecordingSwitch.setChecked(settings.voiceRecording);
        serverAddress.setText(settings.serverAddress);

        settingsPinSwitch.setChecked(settings.settingsPin);

        loggingSwitch.setChecked(settings.loggingEnabled);
        cachePinSwitch.setChecked(settings.isCachePinEnabled);
        autoResendMessages.setChecked(settings.autoResendMessagesEnabled);

        // license renew
        updateLicenseUI(SLicenseManager.getInstance(getActivity()).getLicenseDays());
    }

    /**
     * A null licenseDays hides the whole cell. Otherwise the cell is shown, and a text is chosen
     * from loginDays: above 1, such as 3, it is "3 " followed by the plural string; exactly 1 uses
     * the single-day string; 0 uses the last-day string; and any negative count uses the expired
     * string.
     */
    private void updateLicenseUI(SLicenseManager.SLicenseDays licenseDays) {
        if (licenseDays == null)
        {
            licenseCell.setVisibility(View.GONE);
        }
        else
        {
            licenseCell.setVisibility(View.VISIBLE);

            String daysText = "";

            if (licenseDays.loginDays > 1)
            {
                daysText = licenseDays.loginDays + " " + getString(R.string.licenseSettingsMultipleDaysLeft);
            }
            else if (licenseDays.loginDays == 1)
            {
                daysText = licenseDays.loginDays + " " + getString(R.string.licenseSettingsOneDayLeft);
            }
            else if (licenseDays.loginDays == 0)
            {
                daysText = getString(R.string.licenseSettingsLastDay);
            }
            else
            {
                daysText = getString(R.string.licenseSettingsExpired);
            }

            licenseRenewButton.setVisibility(View.GONE);
        }
    }

    /**
     * The switch is matched by object identity. This runs for user taps and for programmatic
     * setChecked calls, and a view that matches none of the branches is ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == encryptionSwitch)
        {
            onEncryptionChanged(isChecked);
        }
        else if (buttonView == callsHistorySwitch)
        {
            onCallsHistoryChanged(isChecked);
        }
        else if (buttonView == messagesPinSwitch)
        {
            onMessagesPinChanged(isChecked);
        }
        else if (buttonView == notificationsCallsSwitch)
        {
            onNotificationsCallsChanged(isChecked);
        }
        else if (buttonView == notificationsMessagesSwitch)
        {
            onNotificationsMessagesChanged(isChecked);
        }
        else if (buttonView == voiceRecordingSwitch)
        {
            onVoiceRecordingChanged(isChecked);
        }
        else if (buttonView == settingsPinSwitch)
        {
            onSettingsPinChanged(isChecked);
        }
        else if (buttonView == loggingSwitch)
        {
            onLoggingChanged(isChecked);
        }
        else if (buttonView == cachePinSwitch)
        {
            onCachePinChanged(isChecked);
        }
        else if (buttonView == autoResendMessages)
        {
            onAutoResendMessagesChanged(isChecked);
        }
        else if(buttonView == toggleConference) {
            onConferenceOptionsChanged(isChecked);
        }
    }

    /**
     * The flag is written with apply, so it is stored asynchronously. The conference tab is then
     * shown or hidden through the home activity's static handle, which must not be null at this
     * point, and finally SettingsManager is informed.
     */
    private void onConferenceOptionsChanged(boolean isConfEnabled) {
        SharedPreferences settings = getActivity().getSharedPreferences("com.bridenix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("isConferenceEnabled", isConfEnabled);
        editor.apply();

        View conferenceParent = ShellsafeHomeActivity.thisActivity.mTabBar.getTab(ShellsafeTabBar.TABS.CONFERENCE);
        conferenceParent.setVisibility(isConfEnabled ? View.VISIBLE : View.GONE);

        SettingsManager.setConferenceEnabled(isConfEnabled, getActivity());
    }

    private void onEncryptionChanged(boolean isChecked) {
        // When the new value already matches the stored one, the switch is reset to that value and
        // nothing else happens. This is the exit taken when updateUI or a revert sets the switch.
        boolean wantToChange = isChecked != SettingsManager.getEncryptionStatus(getActivity());
        if (wantToChange == false)
        {
            encryptionSwitch.setChecked(SettingsManager.getEncryptionStatus(getActivity()));
            return;
        }

        try {
            ISipService service = ServiceProvider.getService();

            if (service.isCallInProgress())
            {
                AlertDialogFactory.showErrorDialog(getActivity(), getResources().getString(R.string.ENCRYPTION_CHANGE_CALL_IN_PROGRESS_TITLE), getResources().getString(R.string.ENCRYPTION_CHANGE_CALL_IN_PROGRESS_MESSAGE), null);
                // Reverting the switch runs this method again with the stored value, and that
                // second run leaves through the unchanged check at the top.
                encryptionSwitch.setChecked(!isChecked);
                return;
            }

            // The service takes 0 when encryption is turned on and 1 when it is turned off. It is
            // updated before the stored flag, so if the service call throws, the stored value
            // stays as it was and the switch is reset to it.
            service.setEncryption(isChecked ? 0 : 1);

            SettingsManager.setEncryptionStatus(isChecked, getActivity());
        } catch (Exception e) {
            AlertDialogFactory.showErrorDialog(getActivity(), getResources().getString(R.string.SERVICE_ERROR_TITLE), getResources().getString(R.string.SERVICE_ERROR_MESSAGE), null);
            encryptionSwitch.setChecked(SettingsManager.getEncryptionStatus(getActivity()));
        }
    }

    /**
     * A request that matches the stored state is ignored. Turning history off first asks for
     * confirmation. On confirm, every call-log row is deleted (a null selection matches all rows),
     * the flag is stored and the Calls tab is hidden. Turning it on stores the flag and shows the
     * tab with no dialog.
     */
    private void modifyCallHistory(final boolean isChecked) {
        if(SettingsManager.isCallsHistoryEnable(getActivity()) == isChecked) {
            return;
        }


        ConfirmationDialogListener dialogListener = new ConfirmationDialogListener() {
            @Override
            public void OnConfirmationDialogActionPositive() {
                getActivity().getContentResolver().delete(SipManager.CALLLOG_URI, null, null);
                SettingsManager.setCallsHistoryEnable(isChecked, getActivity());

                View callParent = ShellsafeHomeActivity.thisActivity.mTabBar.getTab(ShellsafeTabBar.TABS.CALLS);
                callParent.setVisibility(View.GONE);
            }

            @Override
            public void OnConfirmationDialogActionCancel() {
                // Cancelling re-checks the switch. That runs onCallsHistoryChanged with true,
                // which equals the stored value, so modifyCallHistory returns without acting.
                callsHistorySwitch.setChecked(true);
            }
        };

        if (isChecked == false)
        {
            AlertDialogFactory.showConfirmationDialog(getActivity(),
                    getResources().getString(R.string.DELETE_CALL_HISTORY_TITLE),
                    getResources().getString(R.string.DELETE_CALL_HISTORY_MESSAGE), dialogListener);
        }
        else
        {
            SettingsManager.setCallsHistoryEnable(isChecked, getActivity());

            View callParent = ShellsafeHomeActivity.thisActivity.mTabBar.getTab(ShellsafeTabBar.TABS.CALLS);
            callParent.setVisibility(View.VISIBLE);
        }


    }

    /**
     * This guard appears in most handlers below. A prompt is needed only when the value differs
     * from storage and no logged session exists. For example, with history stored as on and no
     * session, unchecking puts the switch back on and asks for the PIN. With a logged session, it
     * goes on to the delete confirmation.
     */
    private void onCallsHistoryChanged(final boolean isChecked) {

        boolean wantToChange = isChecked != SettingsManager.isCallsHistoryEnable(getActivity());
        boolean shouldContinue = wantToChange;

        SSession sSession = SSession.getInstance(null);

        if(sSession != null){
            try
            {
                if(sSession.isSessionLogged()){
                    shouldContinue = false;
                }
            }
            catch (Exception ex)
            {
            }
        }

        if(shouldContinue){
            // The switch is reverted before the prompt opens. That revert re-enters this handler
            // with an unchanged value, which passes straight through to modifyCallHistory, and
            // that returns at its own equality check.
            callsHistorySwitch.setChecked(SettingsManager.isCallsHistoryEnable(getActivity()));
            SSession.askForPinForAuthentication(getActivity(), null);
        }
        else{
            modifyCallHistory(isChecked);
        }
    }

    private void onMessagesPinChanged(boolean isChecked) {
        boolean wantToChange = isChecked != SettingsManager.isMessagesPinEnable(getActivity());
        boolean shouldContinue = wantToChange;

        SSession sSession = SSession.getInstance(null);

        if(sSession != null){
            try
            {
                if(sSession.isSessionLogged()){
                    shouldContinue = false;
                }
            }
            catch (Exception ex)
            {
            }
        }

        if(shouldContinue){
            messagesPinSwitch.setChecked(SettingsManager.isMessagesPinEnable(getActivity()));
            SSession.askForPinForAuthentication(getActivity(), null);
        }
        else{
            // Turning the messages PIN on also turns the settings PIN on. onSettingsPinChanged
            // enforces the reverse, refusing to turn the settings PIN off while the messages PIN
            // is on.
            SettingsManager.setMessagesPinEnable(isChecked, getActivity());

            if(isChecked){
                SettingsManager.setSettingsPinEnable(isChecked, getActivity());
            }
        }
    }

    private void onNotificationsCallsChanged(boolean isChecked) {
        // Once this early return has passed, wantToChange is always true, so only the session
        // state decides whether the PIN prompt opens.
        if (SettingsManager.isNotificationsCallsEnable(getActivity()) == isChecked)
            return;

        boolean wantToChange = isChecked != SettingsManager.isNotificationsCallsEnable(getActivity());
        boolean shouldContinue = wantToChange;

        SSession sSession = SSession.getInstance(null);

        if(sSession != null){
            try
            {
                if(sSession.isSessionLogged()){
                    shouldContinue = false;
                }
            }
            catch (Exception ex)
            {
            }
        }

        if(shouldContinue){
            notificationsCallsSwitch.setChecked(SettingsManager.isNotificationsCallsEnable(getActivity()));
            SSession.askForPinForAuthentication(getActivity(), null);
        }
        else{
            SettingsManager.setNotificationsCallsEnable(isChecked, getActivity());
        }
    }

    private void onNotificationsMessagesChanged(boolean isChecked) {
        // As with call notifications, an unchanged value returns here, and only the session check
        // decides between asking for the PIN and storing the value.
        if (SettingsManager.isNotificationsMessagesEnable(getActivity()) == isChecked)
            return;

        boolean wantToChange = isChecked != SettingsManager.isNotificationsMessagesEnable(getActivity());
        boolean shouldContinue = wantToChange;

        SSession sSession = SSession.getInstance(null);

        if(sSession != null){
            try
            {
                if(sSession.isSessionLogged()){
                    shouldContinue = false;
                }
            }
            catch (Exception ex)
            {
            }
        }

        if(shouldContinue){
            notificationsMessagesSwitch.setChecked(SettingsManager.isNotificationsMessagesEnable(getActivity()));
            SSession.askForPinForAuthentication(getActivity(), null);
        }
        else{
            SettingsManager.setNotificationsMessagesEnable(isChecked, getActivity());
        }
    }

    /**
     * Uses the same PIN guard as the other switches. The voice-recording flag is stored only when
     * a logged session exists.
     */
    private void onVoiceRecordingChanged(boolean isChecked) {
        boolean wantToChange = isChecked != SettingsManager.getVoiceRecording(getActivity());
        boolean shouldContinue = wantToChange;

        SSession sSession = SSession.getInstance(null);

        if(sSession != null){
            try
            {
                if(sSession.isSessionLogged()){
                    shouldContinue = false;
                }
            }
            catch (Exception ex)
            {
            }
        }

        if(shouldContinue){
            voiceRecordingSwitch.setChecked(SettingsManager.getVoiceRecording(getActivity()));
            SSession.askForPinForAuthentication(getActivity(), null);
        }
        else{
            SettingsManager.setVoiceRecording(isChecked, getActivity());
        }
    }

    private void onSettingsPinChanged(boolean isChecked) {
        boolean shouldContinue = false;

        boolean wantToChange = isChecked != SettingsManager.isSettingsPinEnable(getActivity());
        shouldContinue  = wantToChange;

        SSession sSession = SSession.getInstance(null);

        if(sSession != null){
            try
            {
                if(sSession.isSessionLogged()){
                    shouldContinue = false;
                }
            }
            catch (Exception ex)
            {
            }
        }
        if(shouldContinue){
            settingsPinSwitch.setChecked(SettingsManager.isSettingsPinEnable(getActivity()));
            SSession.askForPinForAuthentication(getActivity(), null);
        }
        else{
            // Turning the settings PIN on is always stored. Turning it off is refused while the
            // messages PIN is on: the switch is forced back on, the screen is redrawn and an error
            // dialog explains why.
            if (isChecked)
            {
                SettingsManager.setSettingsPinEnable(isChecked, getActivity());
            }
            else
            {
                if(SettingsManager.isMessagesPinEnable(getActivity())){
                    // Setting the switch back on runs this handler again through onCheckedChanged
                    // before the error dialog appears.
                    settingsPinSwitch.setChecked(true);

                    updateUI();

                    AlertDialogFactory.showErrorDialog(getActivity(), getResources().getString(R.string.SETTINGS_PIN_CANNOT_BE_DISABLE_WHILE_MESSAGES_PIN_ON_TITLE), getResources().getString(R.string.SETTINGS_PIN_CANNOT_BE_DISABLE_WHILE_MESSAGES_PIN_ON_MESSAGE), null);
                }
                else{
                    SettingsManager.setSettingsPinEnable(isChecked, getActivity());
                }
            }
        }
    }

    /**
     * Logging, cached PIN and auto-resend change without any PIN check. An unchanged value is
     * ignored.
     */
    private void onLoggingChanged(boolean isChecked) {
        if (SettingsManager.isLoggingEnable(getActivity()) == isChecked)
            return;

        SettingsManager.setLoggingEnable(isChecked, getActivity());
    }

    private void onCachePinChanged(boolean isChecked) {
        if (SettingsManager.isCachePinEnabled(getActivity()) == isChecked)
            return;

        SettingsManager.setCachePinEnable(isChecked, getActivity());

        // Turning the cache off also stores null under CACHE_PIN_KEY, so no PIN remains cached.
        if (isChecked == false)
        {
            SettingsManager.cachePassword(getActivity(), SettingsManager.CACHE_PIN_KEY, null);
        }
    }

    private void onAutoResendMessagesChanged(boolean isChecked) {
        if (SettingsManager.isAutoResendMessagesEnable(getActivity()) == isChecked)
            return;

        SettingsManager.setAutoResendMessagesEnable(isChecked, getActivity());
    }


    /**
     * A confirmation warns that backup and restore require signing out. On confirm, the stored
     * profile is signed out and SIP is stopped (any failure is only logged) before the PIN prompt
     * that leads to the wizard. Cancelling does nothing.
     */
    private void onBackupRestoreDataAction(final WizardFactory.WizardType type) {
        ConfirmationDialogListener pinListener = new ConfirmationDialogListener() {
            @Override
            public void OnConfirmationDialogActionPositive() {
                String signInProfile = SettingsManager.getUserUri(getActivity());

                AccountConnectivity.getInstance(getActivity()).signOutProfileWithUri(signInProfile, true);
                try {
                    ServiceProvider.getService().sipStop();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                startBackupRestoreProcess(type);
            }

            @Override
            public void OnConfirmationDialogActionCancel() {

            }
        };

        AlertDialogFactory.showConfirmationDialog(getActivity(), getActivity().getString(R.string.askForPinTitle), getActivity().getString(R.string.wizardBackupRestoreProcessSignOutMessage), pinListener);
    }

    /**
     * The PIN prompt uses the stored certificate bytes and encryption type. Its result is posted
     * to the UI thread because it closes and opens dialogs. A status of 0 opens the wizard of the
     * given type, any other status shows the PIN error, and a cancelled login does nothing.
     */
    private void startBackupRestoreProcess(final WizardFactory.WizardType type) {
        ISSession backupRestoreListener = new ISSession() {
            @Override
            public void LoginDone(final byte[] certificateData, final String connectionName, final int loginStatus) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialogFactory.dismissProgressDialog();

                        if (loginStatus == 0)
                        {
                            WizardFactory.showWizard(type);
                        }
                        else
                        {
                            AlertDialogFactory.showErrorDialog(getActivity(), getResources().getString(R.string.pinErrorTitle), getResources().getString(R.string.pinErrorMessage), null);
                        }
                    }
                });
            }

            @Override
            public void LoginCanceled() {

            }
        };

        byte[] fileData = SettingsManager.getEncryptionCertificateFileData(getActivity());
        String encryptionType = SettingsManager.getEncryptionType(getActivity());

        SSession.askForPin(getActivity(), backupRestoreListener, fileData, encryptionType, false);
    }

    /**
     * The terms page is a packaged asset shown in WebViewer. The parent fragment must be a
     * FragmentNavigationController, otherwise the cast throws.
     */
    private void onTermsAndConditionsAction() {
        Bundle webBundle = new Bundle();

        webBundle.putString(WebViewer.WEB_VIEWER_TITLE_PARAM, "Terms and Conditions");
        webBundle.putString(WebViewer.WEB_VIEWER_FILE_PARAM, "file:///android_asset/termsAndConditions.htm");

        ((FragmentNavigationController)getParentFragment()).replaceContent(WebViewer.class, webBundle);
    }

    /**
     * Uses the same session check as the switches. The file-encryption settings screen opens only
     * with a logged session; otherwise a PIN prompt opens and the user has to tap again.
     */
    private void onConfigurFileEncryptionAction() {
        boolean shouldContinue = true;

        SSession sSession = SSession.getInstance(null);

        if(sSession != null){
            try
            {
                if(sSession.isSessionLogged()){
                    shouldContinue = false;
                }
            }
            catch (Exception ex)
            {
            }
        }

        if(shouldContinue){
            SSession.askForPinForAuthentication(getActivity(), null);
        }
        else{
            ((FragmentNavigationController)getParentFragment()).replaceContent(FileEncryptionSettingsFragment.class, null);
        }
    }

    private void onRenewLicenseAction() {
        // Only a non-empty code starts a renewal. The progress dialog it shows is closed in
        // onRenewLicenseChecked. A null or empty code shows the remote error text right away.
        InputDialogListener inputDialogListener = new InputDialogListener() {
            @Override
            public void OnInputDialogActionPositive(String s) {
                if (s != null && s.length() != 0) {
                    SLicenseManager.getInstance(getActivity()).renewLicense(SettingsFragment.this,s);
                    AlertDialogFactory.showProgressDialog(getActivity(), getString(R.string.licenseRenewLoadingTitle), getString(R.string.licenseRenewLoadingMessage));
                }
                else {
                    AlertDialogFactory.showErrorDialog(getActivity(), getString(R.string.licenseRenewRemoteErrorTitle), getString(R.string.licenseRenewRemoteErrorMessage), null);
                }
            }

            @Override
            public void OnInputDialogActionCancel() {

            }
        };

        AlertDialogFactory.showInputDialog(getActivity(), getString(R.string.licenseRenewInputAlertTitle), getString(R.string.licenseRenewInputAlertMessage), "", inputDialogListener);
    }

    /**
     * The result is posted to the UI thread. OK shows a success message; SERVER_ERROR and
     * INVALID_LICENSE share the remote-error text; any other status falls to the local-error text.
     */
    @Override
    public void onRenewLicenseChecked(final RenewLicenseResponse response)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialogFactory.dismissProgressDialog();

                boolean isError = true;
                String title = "";
                String message = "";

                switch (response.getStatus()) {
                    case OK:
                    {
                        isError = false;
                        title = getString(R.string.licenseRenewSuccesTitle);
                        message = getString(R.string.licenseRenewSuccesMessage);
                    }
                    break;
                    case SERVER_ERROR:
                    case INVALID_LICENSE:
                    {
                        isError = true;
                        title = getString(R.string.licenseRenewRemoteErrorTitle);
                        message = getString(R.string.licenseRenewRemoteErrorMessage);
                    }
                    break;
                    default:
                    {
                        isError = true;
                        title = getString(R.string.licenseRenewLocalErrorTitle);
                        message = getString(R.string.licenseRenewLocalErrorMessage);
                    }
                    break;
                }

                if (isError) {
                    AlertDialogFactory.showErrorDialog(getActivity(), title, message, null);
                }
                else {
                    AlertDialogFactory.showMessageDialog(getActivity(), title, message, null);
                }
            }
        });
    }

    /**
     * This fragment is registered as the singleton browser's listener before navigating there. The
     * chosen file then comes back through onFilePathValidate and onFilePathSelected.
     */
    private void openFileBrowser()
    {
        FileBrowserManager.getInstance().setFileBrowserListener(this);

        ((FragmentNavigationController)getParentFragment()).replaceContent(FileBrowser.class, null);
    }

    /**
     * The network check comes first. If the service call itself throws, the message switches to
     * the timeout wording. After that, the Firebase token request runs asynchronously and on its
     * own, without affecting the sign-in result. Finally, a session that is not logged asks for
     * the PIN, while a logged one signs in the stored profile straight away.
     */
    public void onSignInAction()
    {
        String ErrorMessageTitle = getResources().getString(R.string.NO_NETWORK_CONNECTIVITY_TITLE);
        String ErrorMessageMessage = getResources().getString(R.string.NO_NETWORK_CONNECTIVITY_MESSAGE);
        boolean networkConnected = false;

        try
        {
            ISipService service = ServiceProvider.getService();

            networkConnected = service.isNetworkConnected();

            Log.e(getClass().getName(), "onSignInAction: NetworkConnected:" + networkConnected);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            networkConnected = false;
            ErrorMessageTitle = getResources().getString(R.string.TIMEOUT_NETWORK_CONNECTIVITY_TITLE);
            ErrorMessageMessage = getResources().getString(R.string.TIMEOUT_NETWORK_CONNECTIVITY_MESSAGE);

            Log.e(getClass().getName(), "onSignInAction Exception: " + ex.getMessage());
        }

        if (!networkConnected)
        {
            AlertDialogFactory.showErrorDialog(getActivity(), ErrorMessageTitle, ErrorMessageMessage, null);
            return;
        }

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    // The token is sent only when the task succeeded and returned a result.
                    // Failures are silently dropped.
                    if (task.isSuccessful() && task.getResult() != null) {
                            String newToken = task.getResult().getToken();
                        FirebaseUtil.sendRegistrationToServer(newToken);
                    }
                });

        try
        {
            if (!(SSession.getInstance(getActivity())).isSessionLogged())
            {
                ISSession loginListener = new ISSession()
                {
                    @Override
                    public void LoginDone(final byte[] data, final String message, final int status)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AlertDialogFactory.dismissProgressDialog();

                                // A status of 0 means the PIN was accepted. Only then does the
                                // spinner and the 25-second timeout start, and
                                // accountStatusChanged is expected to end them.
                                if (status == 0)
                                {
                                    startConnectivityLoading();
                                }
                                else
                                {
                                    AlertDialogFactory.showErrorDialog(getActivity(), getResources().getString(R.string.pinErrorTitle), getResources().getString(R.string.pinErrorMessage), null);
                                }
                            }
                        });
                    }

                    @Override
                    public void LoginCanceled()
                    {

                    }
                };

                byte[] fileData = SettingsManager.getEncryptionCertificateFileData(getActivity());
                String encryptionType = SettingsManager.getEncryptionType(getActivity());

                // The final argument is true here, where backup and restore pass false.
                SSession.askForPin(getActivity(), loginListener, fileData, encryptionType, true);
            }
            else
            {
                String signInProfile = SettingsManager.getUserUri(getActivity());
                // With no stored profile URI, nothing happens: no spinner and no sign-in request.
                if (signInProfile != null)
                {
                    startConnectivityLoading();
                    Log.d(getClass().getName(), "onSignInAction: Perform Sign In");
                    AccountConnectivity.getInstance(getActivity()).signInProfileWithUri(signInProfile);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Follows the same network check as sign-in. With a network and a stored profile URI, the
     * spinner and timeout start, and the profile is signed out with true as the second argument,
     * the same value used before backup and restore.
     */
    public void onSignOutAction()
    {
        String ErrorMessageTitle = getResources().getString(R.string.NO_NETWORK_CONNECTIVITY_TITLE);
        String ErrorMessageMessage = getResources().getString(R.string.NO_NETWORK_CONNECTIVITY_MESSAGE);
        boolean networkConnected = false;

        try
        {
            ISipService service = ServiceProvider.getService();

            networkConnected = service.isNetworkConnected();
            Log.e("SERVICE_PROVIDER", "NET CON:" + networkConnected);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            networkConnected = false;
            ErrorMessageTitle = getResources().getString(R.string.TIMEOUT_NETWORK_CONNECTIVITY_TITLE);
            ErrorMessageMessage = getResources().getString(R.string.TIMEOUT_NETWORK_CONNECTIVITY_MESSAGE);

            Log.e("SERVICE_PROVIDER", "SIGN OUT EX:" + ex.getMessage());
        }

        if (!networkConnected)
        {
            AlertDialogFactory.showErrorDialog(getActivity(), ErrorMessageTitle, ErrorMessageMessage, null);
            return;
        }

        String signInProfile = SettingsManager.getUserUri(getActivity());

        if (signInProfile != null)
        {
            startConnectivityLoading();
            AccountConnectivity.getInstance(getActivity()).signOutProfileWithUri(signInProfile, true);
        }
    }

    /**
     * Shows the spinner and disables both account buttons so a second request cannot start. Any
     * earlier timer is cancelled first, so only one timeout is ever pending.
     */
    private void startConnectivityLoading()
    {
        connectivityProgressBar.setVisibility(View.VISIBLE);
        signInButton.setEnabled(false);
        signOutButton.setEnabled(false);

        if (connectivityTimer != null)
        {
            connectivityTimer.cancel();
            connectivityTimer.purge();
            connectivityTimer = null;
        }

        connectivityTimer = new Timer();
        TimerTask connectivityTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The task runs on the Timer's own thread. It gives up if the fragment has no
                // activity or the activity is finishing, and otherwise posts its work to the UI
                // thread.
                if (getActivity() == null || getActivity().isFinishing())
                {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On timeout the buttons are re-enabled before autoKill runs. Any
                        // exception from the service is ignored.
                        stopConnectivityLoading();

                        ISipService service = ServiceProvider.getService();

                        try
                        {
                            Log.e(getClass().getName(), "Sign in too slow - autoKill");
                            service.autoKill();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                });

            }
        };
        connectivityTimer.schedule(connectivityTimerTask, CONNECTIVITY_TIMEOUT_MILISECONDS);
    }

    /**
     * Called when an account status changes, when the fragment pauses and when the timer fires.
     * cancel stops the pending task, and purge drops cancelled tasks from the timer's queue.
     */
    private void stopConnectivityLoading()
    {

        connectivityProgressBar.setVisibility(View.GONE);
        signInButton.setEnabled(true);
        signOutButton.setEnabled(true);

        if (connectivityTimer != null)
        {
            connectivityTimer.cancel();
            connectivityTimer.purge();
            connectivityTimer = null;
        }
    }

    /**
     * The input dialog is pre-filled with the current address. An empty entry shows an error. An
     * entry equal to the current text, ignoring case, is dropped. Any other value is stored only
     * after a second confirmation.
     */
    private void onServerAddressEdit() {
        InputDialogListener inputDialogListener = new InputDialogListener() {
            @Override
            public void OnInputDialogActionPositive(final String address) {
                if (address != null && !address.equals("")) {
                    if(address.equalsIgnoreCase(serverAddress.getText().toString())) {
                        return;
                    }

                    ConfirmationDialogListener confirmationDialogListener = new ConfirmationDialogListener() {
                        @Override
                        public void OnConfirmationDialogActionPositive() {
                            SettingsManager.setServerAddress(address, getActivity());
                        }

                        @Override
                        public void OnConfirmationDialogActionCancel() {

                        }
                    };

                    AlertDialogFactory.showConfirmationDialog(getActivity(), getResources().getString(R.string.confirmationServerAddressTitle), getResources().getString(R.string.confirmationServerAddressMessage), confirmationDialogListener);
                }
                else {
                    AlertDialogFactory.showErrorDialog(getActivity(), getResources().getString(R.string.invalidServerAddressTitle), getResources().getString(R.string.invalidServerAddressMessage), null);
                }
            }

            @Override
            public void OnInputDialogActionCancel() {

            }
        };


        AlertDialogFactory.showInputDialog(getActivity(), getResources().getString(R.string.inputServerAddressTitle), getResources().getString(R.string.inputServerAddressMessage), serverAddress.getText().toString(), inputDialogListener);
    }

    /**
     * Every settings change triggers a full redraw through updateUI.
     */
    @Override
    public void onSettingsChanged() {
        updateUI();
    }

    @Override
    public String getDefaultPath() {
        return null;
    }

    @Override
    public IFileBrowserListener.FILE_BROWSER_TYPE getFileBrowserType() {
        return IFileBrowserListener.FILE_BROWSER_TYPE.FILE_BROWSER_TYPE_FILE;
    }

    /**
     * Only paths that pass the PKCS12 extension check are accepted.
     */
    @Override
    public Boolean onFilePathValidate(String filePath, String fileLabel) {
        return Validator.validatePKCS12Extension(filePath);
    }

    /**
     * A read error leaves fileData null, which is handled the same as an empty file. A non-empty
     * file is broadcast with the type "SOFT", and setPackage limits delivery to this app's
     * package.
     */
    @Override
    public void onFilePathSelected(String filePath, String fileLabel) {
        byte[] fileData = null;

        try
        {
            fileData = IO.readFromFile(filePath);
        }
        catch (Exception ex)
        {}

        if (fileData == null || fileData.length == 0) {
            AlertDialogFactory.showErrorDialog(getActivity(), getString(R.string.INVALID_PKCS12_TITLE), getString(R.string.INVALID_PKCS12_MESSAGE), null);
        }
        else {
            Intent certificateFileDataIntent = new Intent();
            certificateFileDataIntent.putExtra("SETTINGS.CERTIFICATE.FILE.DATA.VALUE", fileData);
            certificateFileDataIntent.putExtra("SETTINGS.ENCRYPTION.TYPE.VALUE", "SOFT");

            certificateFileDataIntent.setAction("SETTINGS.ENCRYPTION.CERTIFICATE.FILE.DATA.TYPE");
            certificateFileDataIntent.setPackage(getActivity().getPackageName());

            getActivity().sendBroadcast(certificateFileDataIntent);
        }
    }

    /**
     * A status change for any account ends the loading state and redraws the screen.
     */
    @Override
    public void accountStatusChanged(String accountUri, final int connectionStatus) {
        stopConnectivityLoading();

        updateUI();
    }

    @Override
    public void onFileSelected(byte[] fileData) {
        String encryptionType = SettingsManager.getEncryptionType(getActivity());
        // File data is stored only when the current type is "SOFT", compared ignoring case. For
        // any other type the data is ignored, and the screen is redrawn in every case.
        boolean useSoftwareEncryption = encryptionType.equalsIgnoreCase("SOFT");

        if (useSoftwareEncryption) {
            if (fileData == null || fileData.length == 0) {
                AlertDialogFactory.showErrorDialog(getActivity(), getString(R.string.INVALID_PKCS12_TITLE), getString(R.string.INVALID_PKCS12_MESSAGE), null);
            }
            else{
                SettingsManager.setEncryptionCertificateFileData(fileData, getActivity());
            }
        }

        updateUI();
    }

    @Override
    public void onEncryptionSelected(String selectedEncryption) {
        // A null or empty selection is ignored, which leaves the stored type unchanged.
        if (selectedEncryption == null || selectedEncryption.equalsIgnoreCase("") == true)
            return;

        SettingsManager.setEncryptionType(selectedEncryption, getActivity());

        encryptionType.setText(selectedEncryption);

        updateUI();
    }

    @Override
    public void onServiceConnectionChanged(boolean connected) {
        // A disconnect changes nothing on screen. Only a reconnect triggers a redraw.
        if (connected)
        {
            updateUI();
        }
    }

    @Override
    public void onLicenseUpdated(final SLicenseManager.SLicenseDays licenseDays) {
        // The update is posted to the UI thread because updateLicenseUI changes views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLicenseUI(licenseDays);
            }
        });
    }

}
