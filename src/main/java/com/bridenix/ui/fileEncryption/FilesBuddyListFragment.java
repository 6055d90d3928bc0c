/*
 * Contact picker for choosing file-encryption recipients. fullBuddyList is loaded from the
 * contacts database, and currentBuddyList is the subset whose names contain the search text,
 * ignoring case; each filter pass installs a new adapter. Selection is kept as a set of contact
 * URIs fed through the adapter delegate methods, so it survives filtering and refreshes. Continue
 * checks that a folder and at least one contact are set, hands the selected contacts to
 * SFileEncryption and navigates to FilesSelectionListFragment. While resumed, the fragment is
 * registered with SInvitation, and every invitation callback reloads the list.
 */
package com.bridenix.ui.fileEncryption;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.bridenix.R;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.sFileEncryption.SFileEncryption;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;
import com.bridenix.sinvitation.ISInvitationDeleteReceivedListener;
import com.bridenix.sinvitation.ISInvitationReceivedListener;
import com.bridenix.sinvitation.ISInvitationSentListener;
import com.bridenix.sinvitation.SInvitation;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.utils.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilesBuddyListFragment extends ListFragment
        implements FilesBuddyListAdapter.FilesBuddyListAdapterDelegate,
        ISInvitationReceivedListener,
        ISInvitationSentListener,
        ISInvitationDeleteReceivedListener {

    private EditText                searchText = null;
    private TextView                noContactsText = null;

    private List<ContactStruct>     fullBuddyList = null;
    private List<ContactStruct>     currentBuddyList = null;
    /**
     * Selected contacts keyed by getUri; created on the first selection, and null means nothing is
     * selected.
     */
    private Set<String>             selectedUsers = null;

    public FilesBuddyListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(getClass().getName(), "ShellsafeHomeActivity: - BuddyList CreateView");

        View rootView = inflater.inflate(R.layout.shellsafe_files, container, false);

        // Search text
        searchText = (EditText)rootView.findViewById(R.id.filesSearchEditText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change refilters, using the field's current text.
                filterListByCharSequence(searchText.getText().toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Empty list text;
        noContactsText = (TextView)rootView.findViewById(R.id.filesEmptyListTextView);

        // Clear selection
        Button clearSelection = (Button)rootView.findViewById(R.id.filesButtonClearSelection);
        clearSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {onClearAllAction();}
        });

        // Continue selection
        Button continueSelection = (Button)rootView.findViewById(R.id.filesButtonContinue);
        continueSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {onContinueAction();}
        });

        refreshList();

        return rootView;
    }

    private void filterListByCharSequence(String sequence) {

        // A fresh list is built on each call. For example, the search "an" becomes "AN", which
        // matches "Anna" and "Dan" but not "John".
        currentBuddyList = new ArrayList<ContactStruct>();

        if ((sequence != null) && (sequence.length() > 0)) {
            if (fullBuddyList != null) {
                for (ContactStruct contact : fullBuddyList) {
                    if (contact.getName().toUpperCase().contains(sequence.toUpperCase()))
                        currentBuddyList.add(contact);
                }
            }
        }
        else {
            if (fullBuddyList != null) {
                currentBuddyList.addAll(fullBuddyList);
            }
        }
        // A new adapter rebuilds all rows. It reads checkmarks from selectedUsers, so contacts
        // selected before filtering still show as checked.
        setListAdapter(new FilesBuddyListAdapter(getActivity(), currentBuddyList, this));
    }

    private void onClearAllAction() {
        if (selectedUsers != null)
            selectedUsers.clear();
        // Clearing the search means refreshList reloads the full, unfiltered list, now with every
        // checkbox cleared.
        searchText.setText("");
        refreshList();
    }

    private void onContinueAction() {

        // The folder check comes first, so with no folder and no contacts only the folder error is
        // shown.
        if ((SettingsManager.getFileEncryptionFolder(getActivity()) == null) || (SettingsManager.getFileEncryptionFolder(getActivity()).equalsIgnoreCase(""))) {
            AlertDialogFactory.showErrorDialog(getActivity(),
                    getString(R.string.filesNoFolderSelectedTitle),
                    getString(R.string.filesNoFolderSelectedMessage),
                    null);
            return;
        }

        if ((selectedUsers == null) || (selectedUsers.size() <= 0)) {
            AlertDialogFactory.showErrorDialog(getActivity(),
                    getString(R.string.filesNoContactsSelectedTitle),
                    getString(R.string.filesNoContactsSelectedMessage),
                    null);
            return;
        }

        // Create contact list
        ArrayList<ContactStruct> contacts = new ArrayList<ContactStruct>();
        // The full list is scanned, not the filtered one, so selected contacts hidden by the
        // current search are still included; order follows fullBuddyList.
        for (ContactStruct contact : fullBuddyList) {
            if (isBuddySelected(contact))
                contacts.add(contact);
        }

        // Set contacts list
        SFileEncryption fileEnc = SFileEncryption.getInstance(getActivity());
        // The receivers are set before navigating, so they are in place when the next screen
        // opens.
        fileEnc.setReceiversList(contacts);

        // Load files selection list
        ((FragmentNavigationController)getParentFragment()).replaceContent(FilesSelectionListFragment.class, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Add client delegates
        SInvitation sinvitationInstance = SInvitation.getInstance(getActivity());
        sinvitationInstance.addInvitationReceivedListener(this);
        sinvitationInstance.addInvitationSentListener(this);
        sinvitationInstance.addInvitationDeleteReceivedListener(this);

        // Returning to the screen clears the search, and the text watcher then shows the full list
        // again.
        if (searchText.getText().toString().length() > 0) {
            searchText.setText("");
        }
    }

    @Override
    public void onPause() {

        // Remove client delegates
        SInvitation sinvitationInstance = SInvitation.getInstance(getActivity());
        sinvitationInstance.removeInvitationReceivedListener(this);
        sinvitationInstance.removeInvitationSentListener(this);
        sinvitationInstance.removeInvitationDeleteReceivedListener(this);

        super.onPause();
    }

    @Override
    public void OnBuddySelectAction(ContactStruct buddy, Boolean selected) {

        if (selectedUsers == null)
            selectedUsers = new HashSet<String>();

        // A URI already in the set is not added twice, and removing one that is absent does
        // nothing.
        if (selected)
            selectedUsers.add(buddy.getUri());

        if (!selected)
            selectedUsers.remove(buddy.getUri());
    }

    @Override
    public Boolean isBuddySelected(ContactStruct contact) {

        if (selectedUsers == null)
            return false;

        return selectedUsers.contains(contact.getUri());
    }

    public void refreshList() {

        // Without a database provider the lists stay as they were.
        if (ServiceProvider.getDatabaseProvider() == null)
            return;

        fullBuddyList = ServiceProvider.getDatabaseProvider().getContactsDBHelper().getBuddyList();
        filterListByCharSequence(searchText.getText().toString());

        // The empty-list text depends on the full list, not the filtered one, so a search with no
        // matches does not show it.
        if ((fullBuddyList != null) && (fullBuddyList.size() != 0))
            noContactsText.setVisibility(View.GONE);
        else
            noContactsText.setVisibility(View.VISIBLE);

    }

    /**
     * Each invitation event reloads contacts from the database, keeping the current search and
     * selection.
     */
    @Override
    public void invitationSent(int invitationId, int status) {
        refreshList();
    }

    @Override
    public void invitationSentResponseReceived(byte[] senderId, String invitationId, byte[] secret, int status) {
        refreshList();
    }

    @Override
    public void invitationReceived(int invitationId) {
        refreshList();
    }

    @Override
    public void invitationReceivedResponseSent(int invitationId, int status) {
        refreshList();
    }

    @Override
    public void invitationDeleteReceived(String senderId) {
        refreshList();
    }

}
