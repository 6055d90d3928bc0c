/*
 * Shows which contacts files will be encrypted for and which files were encrypted so far, and
 * encrypts each file the browser returns. The add button registers this fragment with
 * FileBrowserManager and swaps FileBrowser into the parent navigation. The browser then calls back
 * onFilePathValidate and onFilePathSelected. A selected file is read whole, encrypted with every
 * receiver's certificate from SFileEncryption, and written under its name plus ".p7m". Its name is
 * then added to the static list that the ListView shows.
 */
package com.bridenix.ui.fileEncryption;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.sFileEncryption.SFileEncryption;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.filebrowser.FileBrowser;
import com.bridenix.ui.filebrowser.FileBrowserManager;
import com.bridenix.ui.filebrowser.IFileBrowserListener;
import com.bridenix.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Second step of the Files tab: files picked with the file browser are encrypted (".p7m") for the
 * contacts chosen on FilesBuddyListFragment into the folder of the file encryption settings, and
 * listed.
 */
public class FilesSelectionListFragment extends Fragment implements IFileBrowserListener {

    /** Names of the encrypted files made here; kept while the user goes to the browser and back. */
    private static final List<String> encryptedFiles = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shellsafe_files_selection, container, false);

        List<String> names = new ArrayList<>();
        // Receivers come from the SFileEncryption instance, and their names are joined with ", ",
        // so receivers A and B show as "A, B".
        for (ContactStruct contact : SFileEncryption.getInstance(getActivity()).getReceiversList()) {
            names.add(contact.getName());
        }
        ((TextView) rootView.findViewById(R.id.filesSelectionReceiversTextView))
                .setText(getString(R.string.filesSelectionReceivers, String.join(", ", names)));
        ((ListView) rootView.findViewById(R.id.filesSelectionListView))
                .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, encryptedFiles));

        // The adapter wraps the static list itself, so names added while this view was away are
        // present when it is recreated.
        rootView.findViewById(R.id.filesSelectionAddButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This must be set before the browser is created, because FileBrowser reads the
                // listener in its onCreateView.
                FileBrowserManager.getInstance().setFileBrowserListener(FilesSelectionListFragment.this);
                ((FragmentNavigationController) getParentFragment()).replaceContent(FileBrowser.class, null);
            }
        });
        return rootView;
    }

    @Override
    public FILE_BROWSER_TYPE getFileBrowserType() {
        // FILE mode: the browser lists files and a tapped file is the choice.
        return FILE_BROWSER_TYPE.FILE_BROWSER_TYPE_FILE;
    }

    @Override
    public String getDefaultPath() {
        // Null makes the browser start at the external storage root.
        return null;
    }

    @Override
    public Boolean onFilePathValidate(String absolutePath, String name) {
        // Only regular files pass; any other path keeps the browser open and shows its
        // invalid-selection dialog.
        return new File(absolutePath).isFile();
    }

    @Override
    public void onFilePathSelected(String absolutePath, String name) {
        SFileEncryption fileEnc = SFileEncryption.getInstance(getActivity());
        List<byte[]> certificates = new ArrayList<>();
        // One certificate per receiver, in list order; an empty receiver list gives an empty
        // array.
        for (ContactStruct contact : fileEnc.getReceiversList()) {
            certificates.add(contact.getCertificate());
        }
        try {
            byte[] cms = fileEnc.encrypt(Files.readAllBytes(new File(absolutePath).toPath()),
                    certificates.toArray(new byte[0][]));
            if (cms != null) {
                // Example: "report.pdf" becomes "report.pdf.p7m" in the file encryption folder;
                // FileOutputStream overwrites an existing file of that name.
                File encrypted = new File(SettingsManager.getFileEncryptionFolder(getActivity()), name + ".p7m");
                try (FileOutputStream out = new FileOutputStream(encrypted)) {
                    out.write(cms);
                }
                encryptedFiles.add(encrypted.getName());
                // This return skips the error dialog and is reached only after the write
                // completed.
                return;
            }
        } catch (Exception e) {
            // Any read, encrypt or write failure is logged and ends in the same error dialog as a
            // null encryption result.
            Log.e(getClass().getName(), "onFilePathSelected: " + absolutePath, e);
        }
        AlertDialogFactory.showErrorDialog(getActivity(), getString(R.string.filesSelectionAdd),
                getString(R.string.filesSelectionFailed), null);
    }
}
