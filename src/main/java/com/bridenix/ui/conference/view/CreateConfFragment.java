/*
 * Lets the user pick contacts and either create a new conference with them or add them to the
 * conference passed in the fragment arguments. Contacts arrive through the ViewModel's LiveData
 * and are shown in a fresh ConfContactAdapter. The add button checks the selection and the name,
 * then starts a chain of steps: each result that getConferenceOperationLiveData reports triggers
 * the next ViewModel call. A new conference goes through remote create and then local create. It
 * then re-enters addParticipants with the stored ConferenceData, so it follows the same remote-add
 * and local-add path as an existing conference before the rooms list is shown.
 */
package com.bridenix.ui.conference.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.bridenix.R;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.alertdialog.MessageDialogListener;
import com.bridenix.ui.conference.model.ConferenceData;
import com.bridenix.ui.conference.model.ConferenceExceptions;
import com.bridenix.ui.conference.model.ConferenceStep;
import com.bridenix.ui.conference.view.adapter.ConfContactAdapter;
import com.bridenix.ui.conference.viewmodel.CreateConferenceViewModel;
import com.bridenix.utils.Sanitizer;
import com.bridenix.utils.StringUtil;

import java.util.List;

public class CreateConfFragment extends Fragment {

    private ProgressBar progressBar;

    private RecyclerView contactsRecyclerView;
    private EditText conferenceNameEditText;
    private Button addParticipantsButton;

    private ConfContactAdapter adapter;
    private CreateConferenceViewModel viewModel;
    //Exists if we want to add participants to an existing conference
    private ConferenceData conferenceData;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_conf, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // ConferenceRoomsAdapter writes the conference under this same key when it opens one;
            // if the arguments or the key are missing, conferenceData stays null and the screen
            // works in create mode.
            conferenceData = (ConferenceData) getArguments().getSerializable("arg_conf_details");
        }
        // Views are bound before the observers are registered, because observer callbacks such as
        // updateContactsList use progressBar and addParticipantsButton.
        config(view);
        viewModel = ViewModelProviders.of(this).get(CreateConferenceViewModel.class);
        observeViewModel();
    }

    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        // Contacts are fetched again on every resume; -1 is sent when there is no conference to
        // take an id from.
        viewModel.fetchContacts(conferenceData != null ? conferenceData.getId() : -1L);
    }

    private void config(View view) {
        progressBar =  view.findViewById(R.id.progress_bar);

        conferenceNameEditText = view.findViewById(R.id.conference_name_edit_text);
        // In add mode the label is shown upper-cased and the field is locked, so addParticipants
        // reads that label back as a name that passes its empty check.
        conferenceNameEditText.setText(conferenceData != null ?
                conferenceData.getLabel().toUpperCase() : "");
        conferenceNameEditText.setEnabled(conferenceData == null);
        if (conferenceNameEditText.isEnabled()) {
            conferenceNameEditText.requestFocus();
        }

        contactsRecyclerView = view.findViewById(R.id.contacts_participants_recycler_view);
        contactsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        addParticipantsButton = view.findViewById(R.id.add_participants_button);
        addParticipantsButton.setOnClickListener(v -> addParticipants());

    }

    private void observeViewModel() {
        // Observe the LiveData in the ViewModel
        viewModel.getContactsLiveData().observe(getViewLifecycleOwner(), this::updateContactsList);
        // Because these observers are tied to the view lifecycle, LiveData drops them when the
        // view is destroyed, and a re-created view registers new ones without duplicates.
        viewModel.getConferenceOperationLiveData().observe(getViewLifecycleOwner(), this::onConferenceStepHandler);
        viewModel.getExceptionLiveData().observe(getViewLifecycleOwner(), this::onExceptionHandler);
    }

    private void updateContactsList(List<ContactStruct> contacts)  {
        progressBar.setVisibility(View.GONE);
        // Set up the adapter and populate the RecyclerView list data
        adapter = new ConfContactAdapter(getActivity(), contacts);
        contactsRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With no contacts there is nothing to add, so the dialog's positive action leaves the
        // screen and the button is hidden.
        if (Sanitizer.isListNullOrEmpty(contacts)) {
            AlertDialogFactory.showMessageDialog(getActivity(),
                    getString(R.string.CONFERENCE_ADD_PARTICIPANT_ERROR_MESSAGE),
                    getString(R.string.NO_CONTACTS_FOR_CONF), new MessageDialogListener() {
                        @Override
                        public void OnMessageDialogActionPositive() {
                            getActivity().onBackPressed();
                        }

                        @Override
                        public void OnMessageDialogActionCancel() {

                        }
                    });
            addParticipantsButton.setVisibility(View.GONE);
        }
        else {
            addParticipantsButton.setVisibility(View.VISIBLE);
        }
    }

    private void onExceptionHandler(ConferenceExceptions.GenericConfException exception) {
        progressBar.setVisibility(View.GONE);
        // This undoes the lock set in addParticipants so the user can try again after the error
        // dialog.
        addParticipantsButton.setEnabled(true);
        exception.displayDialog(getActivity());
    }

    private void addParticipants() {
        // Before the first contacts arrive, adapter is null, and the check below treats that as an
        // empty selection.
        List<ContactStruct> participants = adapter != null ? adapter.getMarkedContacts() : null;
        String conferenceName = conferenceNameEditText.getText().toString();
        boolean isConferenceExisting = conferenceData != null;
        // An empty selection, an empty name or a name Sanitizer rejects all show the same snackbar
        // and start no call.
        if (Sanitizer.isListNullOrEmpty(participants)
                || StringUtil.isEmpty(conferenceName)
                || !Sanitizer.isValidString(conferenceName)) {
            Snackbar.make(getView(), R.string.create_empty_conf_err, Snackbar.LENGTH_LONG).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The button stays disabled through the whole step chain until the final local add or an
        // error enables it again.
        addParticipantsButton.setEnabled(false);
        if (isConferenceExisting) {
            viewModel.addParticipantsRemote(conferenceData, participants);
        }
        else {
            // Only the name is sent here; the participants are read from the adapter again when
            // the LOCAL create step calls addParticipants.
            viewModel.createConferenceRemote(conferenceName);
        }
    }

    private void onConferenceStepHandler(ConferenceStep conferenceStep) {
        // The spinner is hidden for every step and then shown again by the handlers whose step
        // starts another call.
        progressBar.setVisibility(View.GONE);
        // Operations other than these two cases are ignored.
        switch (conferenceStep.getOperation()) {
            case CREATE_CONFERENCE:
                onConferenceCreation(conferenceStep.getType(), conferenceStep.getConferenceInfo());
                break;
            case ADD_PARTICIPANTS:
                onParticipantAdded(conferenceStep.getType(), conferenceStep.getParticipants());
                break;
        }
    }

    private void onConferenceCreation(ConferenceStep.OperationType type, ConferenceData conferenceInfo) {
        switch (type) {
            case REMOTE:
                progressBar.setVisibility(View.VISIBLE);
                // The remote result supplies the label and number that the local record is created
                // from.
                viewModel.createConferenceLocal(conferenceInfo.getLabel(), conferenceInfo.getNumber());
                break;
            case LOCAL:
                progressBar.setVisibility(View.VISIBLE);
                // Storing the new conference switches addParticipants into its existing-conference
                // branch, so the nested call sends the still-checked contacts to that conference.
                conferenceData = conferenceInfo;
                addParticipants();
                break;
        }
    }

    private void onParticipantAdded(ConferenceStep.OperationType type, List<ContactStruct> participants) {
        switch (type) {
            case REMOTE:
                progressBar.setVisibility(View.VISIBLE);
                // The participants carried by the step are stored locally against conferenceData,
                // which is set in both modes by this point.
                viewModel.addParticipantsLocal(conferenceData, participants);
                break;
            case LOCAL:
                addParticipantsButton.setEnabled(true);
                // The chain ends here by replacing the content with the rooms list, passing no
                // arguments.
                FragmentNavigationController.currentNavigationController.replaceContent(ConferenceRoomsFragment.class, null);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // resetState runs on every stop, and onResume fetches the contacts again when the screen
        // comes back.
        viewModel.resetState();
    }
}
