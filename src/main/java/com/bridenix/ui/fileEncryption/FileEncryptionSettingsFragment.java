/*
 * Settings screen for file encryption: a master switch that shows or hides the configuration
 * block, a "for me" switch, the folder used for decrypted files, a lifetime dropdown, and buttons
 * for email configuration and cache clearing. onResume calls updateUI, which copies
 * SettingsManager's combined settings into the views. A change is written back only when SSession
 * reports a logged-in session; otherwise the view is reverted and a PIN prompt is shown. Folder
 * choice works by registering this fragment as the FileBrowserManager listener before navigating
 * to FileBrowser. The listener methods at the end supply folder mode and default path and handle
 * the chosen path.
 */
package com.bridenix.ui.fileEncryption;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.sFileEncryption.SFileEncryption;
import com.bridenix.settings.SettingsManager;
import com.bridenix.settings.SettingsManagerAllSettingsSet;
import com.bridenix.ssession.SSession;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.alertdialog.ConfirmationDialogListener;
import com.bridenix.ui.filebrowser.FileBrowser;
import com.bridenix.ui.filebrowser.FileBrowserManager;
import com.bridenix.ui.filebrowser.IFileBrowserListener;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.home.ShellsafeTabBar;
import com.bridenix.ui.settings.SettingsListAdapter;
import com.bridenix.utils.IO;

import java.io.File;

public class FileEncryptionSettingsFragment extends Fragment
        implements CompoundButton.OnCheckedChangeListener, IFileBrowserListener {

    private Switch encSwitch = null;
    private View configView = null;
    private Switch forMe = null;
    private TextView decryptedPath = null;
    private TextView decryptedLifetime = null;

    public FileEncryptionSettingsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.shellsafe_settings_file_encryption, container, false);

        // Switch
        encSwitch = (Switch)rootView.findViewById(R.id.settingsFileEncryptionSwitch);
        // Both switches share this fragment as their listener, and onCheckedChanged tells them
        // apart by identity. setChecked calls from updateUI also reach these handlers, but the
        // handlers return early when the new state equals the stored setting, so a UI refresh
        // neither writes nor prompts.
        encSwitch.setOnCheckedChangeListener(this);

        // Hide config layout
        configView = rootView.findViewById(R.id.settingsFileEncryptionConfigLayout);

        // Self switch
        forMe = (Switch) rootView.findViewById(R.id.settingsFileEncryptionForMeSwitch);
        forMe.setOnCheckedChangeListener(this);

        // Decrypted path
        decryptedPath = (TextView)rootView.findViewById(R.id.settingsFileEncryptionDirectoryTextView);
        rootView.findViewById(R.id.settingsFileEncryptionDirectoryCell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDirectoryAction();
            }
        });

        // Lifetime value
        decryptedLifetime = (TextView)rootView.findViewById(R.id.settingsFileEncryptionLifetimeTextView);

        // Add lifetime dropdown
        final View decr = rootView.findViewById(R.id.settingsFileEncryptionLifetimeContainer);
        final ImageView imgDecr = (ImageView)rootView.findViewById(R.id.settingsFileEncryptionLifetimeDropdownImage);
        // The popup is anchored to the lifetime container and filled from
        // decryptedFileLifetimeTypes, so a clicked position indexes straight into that same list.
        final ListPopupWindow decrPopup = new ListPopupWindow(getActivity());
        SettingsListAdapter adapterDecr = new SettingsListAdapter(getActivity(), SettingsManager.decryptedFileLifetimeTypes);
        decrPopup.setAdapter(adapterDecr);
        decrPopup.setAnchorView(decr);
        decrPopup.setModal(true);
        decrPopup.setVerticalOffset(0);
        // An opaque white background is set explicitly for the popup.
        decrPopup.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        decrPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Check current status
                boolean isLockedSession = true;
                SSession sessionInstance = SSession.getInstance(null);
                if (sessionInstance != null) {
                    try {
                        isLockedSession = !sessionInstance.isSessionLogged();
                    }
                    catch(Exception ex) {}
                }
                // When unlocked, the chosen label is shown, persisted and the popup closed. When
                // locked, the popup closes without saving, the displayed lifetime stays as it was,
                // and a PIN prompt is shown instead.
                if (!isLockedSession) {
                    imgDecr.setImageResource(R.drawable.shellsafe_dropdown_button_closed);
                    decryptedLifetime.setText(SettingsManager.decryptedFileLifetimeTypes.get(position));
                    SettingsManager.setFileEncryptionLifetime(SettingsManager.decryptedFileLifetimeTypes.get(position), getActivity());
                    decrPopup.dismiss();
                } else {
                    // Ask PIN
                    SSession.askForPinForAuthentication(getActivity(), null);
                    decrPopup.dismiss();
                }
            }
        });
        // Modal popups close on any outside touch, so the arrow icon is reset here for every
        // dismissal, not only after a selection.
        decrPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                imgDecr.setImageResource(R.drawable.shellsafe_dropdown_button_closed);
            }
        });
        decr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The open-state arrow is shown while the popup is visible; onDismiss switches it
                // back.
                imgDecr.setImageResource(R.drawable.shellsafe_dropdown_button);
                decrPopup.show();
            }

        });

        // Set buttons action
        Button email = (Button)rootView.findViewById(R.id.settingsFileEncryptionEmailEditButton);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmailAction();
            }
        });
        Button cache = (Button)rootView.findViewById(R.id.settingsFileEncryptionCacheButton);
        cache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearCacheAction();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    private void updateUI() {
        SettingsManagerAllSettingsSet settings = SettingsManager.getAllSettingsInstance(getActivity());
        // Without a settings object the views keep whatever they show, including the layout
        // defaults on the first resume.
        if (settings == null)
            return;

        // Encryption enable
        encSwitch.setChecked(settings.isFileEncryptionEnabled);
        // The configuration block is only visible while encryption is enabled, and it is hidden
        // again whenever updateUI sees it disabled.
        configView.setVisibility((settings.isFileEncryptionEnabled)?View.VISIBLE:View.GONE);

        // For me
        forMe.setChecked(settings.isFileEncryptionForMeEnabled);

        // Decrypted path
        decryptedPath.setText(settings.fileEncryptionFolder);

        // Decrypted files lifetime
        decryptedLifetime.setText(settings.fileEncryptionLifetime);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == encSwitch) {
            onEncryptionSwitch(isChecked);
        }
        else if (buttonView == forMe) {
            onEncryptionForMeSwitch(isChecked);
        }
    }

    /**
     * When locked, the switch is reset to the stored value. That setChecked re-enters this method
     * with isOn equal to the stored value, hits the early return, and so does not raise a second
     * PIN prompt.
     */
    private void onEncryptionForMeSwitch(boolean isOn) {

        // If it's the current status, skip
        if (SettingsManager.isFileEncryptionForMeEnable(getActivity()) == isOn)
            return;

        // Check current status
        boolean isLockedSession = true;
        SSession sessionInstance = SSession.getInstance(null);
        if (sessionInstance == null) {
            isLockedSession = true;
        }
        else {
            try {
                isLockedSession = !sessionInstance.isSessionLogged();
            }
            catch(Exception ex) {}
        }
        if (!isLockedSession) {
            // Change status
            SettingsManager.setFileEncryptionForMeEnable(isOn, getActivity());
        }
        else {
            // Set current result
            forMe.setChecked(SettingsManager.isFileEncryptionForMeEnable(getActivity()));
            // Ask pin
            SSession.askForPinForAuthentication(getActivity(), null);
        }
    }

    /**
     * Same lock handling as the "for me" switch, but updateUI and the tab update run in both
     * branches. For example, turning the switch on while locked reverts it, leaves the setting
     * false, keeps the configuration block hidden and the Files tab gone.
     */
    private void onEncryptionSwitch(boolean isOn) {

        // If it's the current status, skip
        if (SettingsManager.isFileEncryptionEnable(getActivity()) == isOn)
            return;

        // Check current status
        boolean isLockedSession = true;
        SSession sessionInstance = SSession.getInstance(null);
        if (sessionInstance == null) {
            isLockedSession = true;
        }
        else {
            try {
                isLockedSession = !sessionInstance.isSessionLogged();
            }
            catch(Exception ex) {}
        }
        if (!isLockedSession) {
            // Change status
            SettingsManager.setFileEncryptionEnabled(isOn, getActivity());
        }
        else {
            // Set current result
            encSwitch.setChecked(SettingsManager.isFileEncryptionEnable(getActivity()));
            // Ask pin
            SSession.askForPinForAuthentication(getActivity(), null);
        }

        // Update UI
        updateUI();

        // Show or hide files tab
        ShellsafeHomeActivity.thisActivity.mTabBar.getTab(ShellsafeTabBar.TABS.FILES)
                .setVisibility((!SettingsManager.isFileEncryptionEnable(getActivity())) ? View.GONE : View.VISIBLE);
    }

    private void onDirectoryAction() {
        // The listener is registered before navigating, so the browser opened next has this
        // fragment to report the chosen folder to.
        FileBrowserManager.getInstance().setFileBrowserListener(this);
        ((FragmentNavigationController)getParentFragment()).replaceContent(FileBrowser.class, null);
    }

    private void onEmailAction() {
        ((FragmentNavigationController)getParentFragment()).replaceContent(FileEncryptionEmailConfigFragment.class, null);
    }

    private void onClearCacheAction() {

        // Clearing requires a non-empty configured folder. The folder actually emptied is the one
        // SFileEncryption reports as its encrypted-files folder, and only after the user confirms.
        String path = SettingsManager.getFileEncryptionFolder(getActivity());
        if ((path != null) && (!path.equalsIgnoreCase(""))) {
            ConfirmationDialogListener listener = new ConfirmationDialogListener() {
                @Override
                public void OnConfirmationDialogActionPositive() {
                    SFileEncryption fileEnc = SFileEncryption.getInstance(getActivity());
                    String foldername = fileEnc.getEncryptedFilesFolder();
                    File encDir = new File(foldername);
                    IO.DeleteFolderContent(encDir);
                }
                @Override
                public void OnConfirmationDialogActionCancel() {}
            };
            AlertDialogFactory.showConfirmationDialog(getActivity(), getString(R.string.filesEncryptionSettingsCacheAlertTitle),
                    getString(R.string.filesEncryptionSettingsCacheAlertMessage), listener);
        }
        else {
            AlertDialogFactory.showErrorDialog(getActivity(),
                    getString(R.string.filesNoFolderSelectedTitle),
                    getString(R.string.filesNoFolderSelectedMessage),
                    null);
        }
    }

    // File Browser listener delegates
    @Override
    public FILE_BROWSER_TYPE getFileBrowserType() {
        // The browser is asked to pick folders, not files.
        return FILE_BROWSER_TYPE.FILE_BROWSER_TYPE_FOLDER;
    }
    @Override
    public Boolean onFilePathValidate(String path, String file) {
        // Every path is accepted without checks.
        return true;
    }
    /**
     * The file argument is ignored. The chosen folder is saved and shown only if the user
     * confirms; cancelling leaves the previous folder.
     */
    @Override
    public void onFilePathSelected(final String path, String file) {
        ConfirmationDialogListener listener = new ConfirmationDialogListener() {
            @Override
            public void OnConfirmationDialogActionPositive() {
                SettingsManager.setFileEncryptionFolder(path, getActivity());
                // Set path
                decryptedPath.setText(path);
            }
            @Override
            public void OnConfirmationDialogActionCancel() {}
        };
        String title = getString(R.string.fileBrowserSelectFolderConfirmationTitle);
        // The placeholder text defined by fileBrowserSelectFolderConfirmationParam is replaced
        // with "p7m" in the confirmation message.
        String message = getString(R.string.fileBrowserSelectFolderConfirmationMessage).replace(getString(R.string.fileBrowserSelectFolderConfirmationParam), "p7m");
        AlertDialogFactory.showConfirmationDialog(getActivity(), title, message, listener);
    }
    @Override
    public String getDefaultPath() {
        // The browser starts from the currently configured folder, which may be null or empty when
        // none has been chosen.
        return SettingsManager.getFileEncryptionFolder(getActivity());
    }

}
