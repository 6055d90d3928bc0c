package com.bridenix.ui.statusbar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.connectivitymanager.AccountConnectivity;
import com.bridenix.connectivitymanager.AccountConnectivityNotifier;
import com.bridenix.connectivitymanager.IAccountConnectivity;
import com.bridenix.service.SipService;
import com.bridenix.service.firebase.util.FirebaseUtil;
import com.bridenix.serviceProvider.IServiceConnectivityChangedListener;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.ISettingsManagerListener;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ssession.ISSession;
import com.bridenix.ssession.SSession;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.incall.InCallActivity;
import com.bridenix.ui.settings.SettingsFragment;
import com.bridenix.utils.Log;

/**
 * Status bar
 */
public class StatusBar extends Fragment implements IServiceConnectivityChangedListener, ISettingsManagerListener,
        IAccountConnectivity {

    //View
    private TextView userStatus = null;
    private TextView encrypted = null;
    private ImageView logo = null;
    private ImageButton settingsTabButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shellsafe_statusbar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.userStatus = (TextView) view.findViewById(R.id.statusBarUserStatusTextView);
        this.encrypted = (TextView) view.findViewById(R.id.statusBarEncryptedTextView);
        this.logo = (ImageView) view.findViewById(R.id.statusBarLogoImageView);
        // These views are set here and used by updateUI, which first runs in onResume after this.
        this.settingsTabButton = (ImageButton) view.findViewById(R.id.settings_tab_image_btn);

        //Setup the settings button
        settingsTabButton.setOnClickListener(v-> onSettingsPressed());

    }

    /**
     * Open the settings page
     */
    private void onSettingsPressed(){
        // If the PIN feature is enabled and the PIN remains unproven, prompt the user for a PIN.
        if(SettingsManager.isSettingsPinEnable(getActivity())
                && !SettingsManager.isSettingsPinVerified()){
            // Handles the PIN prompt result: error 0 unlocks settings for later presses, and any
            // other value keeps them locked.
            ISSession callback = new ISSession() {
                @Override
                public void LoginDone(byte[] certificateMemory, String type, int error) {
                    // Dialog dismissal and navigation are posted to the UI thread. A status bar gone
                    // meanwhile (its activity turned or left) drops the result.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        AlertDialogFactory.dismissProgressDialog();
                        if(!isAdded()){
                            return;
                        }
                        if(error == 0){
                            //Pin verified correctly
                            //Enable pin is verified
                            SettingsManager.setSettingsPinVerified(true);

                            //Go to the settings page
                            goToSettings();

                            FirebaseUtil.wakeup(getActivity());

                        }else{
                            //Pin not verified correctly
                            //We lock the settings page
                            SettingsManager.setSettingsPinVerified(false);

                            //We cannot go to the settings page and we must
                            //show a message informing as it
                            AlertDialogFactory.showErrorDialog(getActivity(),
                                    getResources().getString(R.string.pinErrorTitle),
                                    getResources().getString(R.string.pinErrorMessage),
                                    null);
                        }
                    });
                }

                // The verified flag is left as it was, so the next press prompts again.
                @Override
                public void LoginCanceled() {
                    //Do nothing on login canceled
                    //User must press settings again to get login form again
                }
            };
            if(!SettingsManager.isSettingsPinVerified()){
                // Request for the certificate
                byte[] encryptionCertificateMemory = SettingsManager.getEncryptionCertificateFileData(getActivity());
                // Request for the certificate type
                String encryptionCertificateType = SettingsManager.getEncryptionType(getActivity());
                // The stored certificate data and type go to the PIN check, and the result comes
                // back through LoginDone.
                SSession.askForPin(getActivity(), callback, encryptionCertificateMemory, encryptionCertificateType, false);
            }
        }else{
            // No PIN is required, or it is already verified, so settings open directly.
            goToSettings();
        }
    }

    /**
     * Go to the settings page controlled
     */
    private void goToSettings() {

        // Any failure while building or committing the navigation is logged and the current screen
        // stays.
        try{
            //Unselect the last selected tab
            ShellsafeHomeActivity.thisActivity.mTabBar.unSelectLastTab();

            //Build the navigation
            Fragment navigationFragment = new FragmentNavigationController();
            Bundle bundle = new Bundle();
            // The title and the content fragment class travel to the navigation controller as
            // arguments.
            bundle.putString("key", getString(R.string.tabTitleSettings));
            bundle.putSerializable("param_content_fragment",SettingsFragment.class);
            // Committing with state loss lets navigation still run when the PIN result arrives
            // after state was saved; the change may then be lost if the activity is recreated.
            navigationFragment.setArguments(bundle);

            ((AppCompatActivity)getContext()).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.realtabcontent, navigationFragment)
                    .commitAllowingStateLoss();
        }catch (Exception e){
            Log.e(getClass().getName(), "goToSettings Exception", e);
        }
    }

    @Override
    public void onResume(){
        // The UI is refreshed before listeners are added, so the first paint does not depend on a
        // callback.
        super.onResume();

        // Update the GUI fields
        updateUI();

        // Register the callbacks
        registerCallback();
    }

    /**
     * Listeners are removed here to match onResume, so updates reach only a resumed fragment with
     * live views.
     */
    @Override
    public void onPause() {
        // Unregister the callbacks
        unregisterCallback();

        super.onPause();
    }

    /**
     * Update the UI
     */
    private void updateUI(){

        boolean isSessionLogged = false;

        // If the session cannot be read, the user counts as not logged in.
        try {
            isSessionLogged = SSession.getInstance(getActivity()).isSessionLogged();
        } catch (Exception e) {
            //Do nothing
        }

        boolean isInCall = false;
        // Exact class match: only InCallActivity itself counts as in call, not a subclass.
        if(getActivity() != null && getActivity().getClass().equals(InCallActivity.class)){
            isInCall = true;
        }

        //Hide settings button while in call
        settingsTabButton.setVisibility(isInCall ? View.GONE : View.VISIBLE);
        ((View) settingsTabButton.getParent()).setVisibility(settingsTabButton.getVisibility());

        // Online state 0 means online; any other value is treated as offline
        int onlineState = AccountConnectivityNotifier.OFFLINE;

        try{
            // In call the state is read from SipService directly, otherwise through
            // ServiceProvider; a missing service or any exception leaves 1, which means offline.
            onlineState = isInCall? SipService.getInstance().getUserAccountService().getOnlineState() : ServiceProvider.getService().getUserAccountService().getOnlineState();
        }catch (Exception e){
            //Do nothing
        }

        boolean userOnline = (onlineState != AccountConnectivityNotifier.ONLINE) ? false : true;

        // User
        if (userOnline && (isSessionLogged || isInCall)) {
            // Online is shown only for state 0 plus a logged session, or state 0 during a call,
            // where no session is needed.
            this.userStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shellsafe_user_online_green, 0, 0, 0);
            this.userStatus.setText("ONLINE");
        } else {
            this.userStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shellsafe_user_offline, 0, 0, 0);
            this.userStatus.setText("OFFLINE");
        }

        // Encrypted
        boolean encryptedStatus = SettingsManager.getEncryptionStatus(getActivity());

        if (encryptedStatus) {
            this.encrypted.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shellsafe_encrypted_icon_header, 0, 0, 0);
        } else {
            this.encrypted.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shellsafe_encrypted_not_icon_header, 0, 0, 0);
        }

        // Logo

        this.logo.setImageResource(R.drawable.shellsafe_hw_statusbar_logo);

    }

    /**
     * Register the callbacks
     */
    private void registerCallback() {
        // Each add here has a matching remove in unregisterCallback, so keep the two in step.
        SettingsManager.addListener(this);
        ServiceProvider.addServiceConnectionListener(this);
        AccountConnectivity.getInstance(getActivity()).addListener(this);
    }

    /**
     * Unregister the callbacks
     */
    private void unregisterCallback() {
        SettingsManager.removeListener(this);
        ServiceProvider.removeServiceConnectionListener(this);
        AccountConnectivity.getInstance(getActivity()).removeListener(this);
    }

    /**
     * Implementation of IServiceConnectivityChangedListener
     * @param isConnected is true when connected
     */
    @Override
    public void onServiceConnectionChanged(boolean isConnected) {
        Log.d(StatusBar.class.getName(),"onServiceConnectionChanged: connected=" + isConnected);
        updateUI();
    }

    /**
     * On settings changed callback
     */
    @Override
    public void onSettingsChanged() {
        Log.d(StatusBar.class.getName(),"onSettingsChanged");
        updateUI();
    }

    @Override
    public void accountStatusChanged(String accountName, int status) {
        Log.d(StatusBar.class.getName(),"accountStatusChanged: uri=" + accountName + "; state=" + status);
        // The account name and status are only logged; updateUI recomputes everything from current
        // state.
        updateUI();
    }
}
