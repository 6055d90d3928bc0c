/*
 * Screen for one conference room. onViewCreated reads the room from the arguments, wires the add
 * button and subscribes to four view-model streams tied to the view's lifecycle; each onResume
 * shows the spinner and reloads the participants. A new participant list rebuilds the adapter and
 * triggers a status request, whose online list marks the rows. Operation steps drive follow-up
 * calls, and exceptions end the spinner with an error dialog. The spinner stays up from a user
 * action until a list, a reinvite confirmation or an error arrives.
 */
package com.bridenix.ui.conference.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.bridenix.ui.alertdialog.ConfirmationDialogListener;
import com.bridenix.ui.conference.model.ConferenceData;
import com.bridenix.ui.conference.model.ConferenceExceptions;
import com.bridenix.ui.conference.model.ConferenceStep;
import com.bridenix.ui.conference.view.adapter.ConfParticipantsAdapter;
import com.bridenix.ui.conference.view.iView.ConfParticipantActionListener;
import com.bridenix.ui.conference.viewmodel.ConferenceDetailsViewModel;

import java.util.Collections;
import java.util.List;

/**
 * One conference room (argument "arg_conf_details"): its participants, marked when the server
 * reports them online. A participant can be invited again or removed (on the server first, then
 * locally); the button adds participants. Opening the room counts as its last access.
 */
public class ConfDetailsFragment extends Fragment implements ConfParticipantActionListener {

    private ProgressBar progressBar;
    private RecyclerView participantsRecyclerView;
    private ConfParticipantsAdapter adapter;

    private ConferenceDetailsViewModel viewModel;
    /**
     * The room shown, taken from the arguments and passed on unchanged to the adapter and the
     * add-participants screen.
     */
    private ConferenceData conferenceData;
    /** LiveData hands the last exception to every new view again; it is shown once. */
    private ConferenceExceptions.GenericConfException shownException;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conf_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must hold a ConferenceData under this key; without arguments or without
        // the key, the calls below fail.
        conferenceData = (ConferenceData) getArguments().getSerializable("arg_conf_details");

        ((TextView) view.findViewById(R.id.conf_details_label_text_view)).setText(conferenceData.getLabel());
        progressBar = view.findViewById(R.id.conf_details_progress_bar);
        participantsRecyclerView = view.findViewById(R.id.conf_participants_recycler_view);
        participantsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        view.findViewById(R.id.conf_add_participants_button).setOnClickListener(v -> {
            Bundle args = new Bundle();
            // Hands the same room, under the same key, to CreateConfFragment.
            args.putSerializable("arg_conf_details", conferenceData);
            FragmentNavigationController.currentNavigationController.replaceContent(CreateConfFragment.class, args);
        });

        // The view model is scoped to this fragment, so it outlives view recreation, while the
        // observers below are bound to each new view.
        viewModel = ViewModelProviders.of(this).get(ConferenceDetailsViewModel.class);
        viewModel.getParticipantsLiveData().observe(getViewLifecycleOwner(), this::updateParticipantsList);
        viewModel.getOnlineParticipantsLiveData().observe(getViewLifecycleOwner(), online -> {
            // A status can be posted before the first list has built an adapter; it is then
            // dropped until the next request, which every new list makes.
            if (adapter != null) {
                adapter.updateParticipantStatus(online);
            }
        });
        viewModel.getConferenceOperationLiveData().observe(getViewLifecycleOwner(), this::onConferenceStepHandler);
        viewModel.getExceptionLiveData().observe(getViewLifecycleOwner(), this::onExceptionHandler);
        // Recorded once per view creation, not on every resume.
        viewModel.updateLastConferenceAccess(conferenceData);
    }

    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        // Reloads on every resume, not only the first.
        viewModel.fetchParticipantContacts(conferenceData.getId());
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.resetState();
    }

    /** A new list of participants; their status is asked for again. */
    private void updateParticipantsList(List<ContactStruct> participants) {
        progressBar.setVisibility(View.GONE);
        // A fresh adapter per list, so rows from the previous list and their online marks are
        // discarded; the status request after it refills the marks.
        adapter = new ConfParticipantsAdapter(getActivity(), this, conferenceData, participants);
        participantsRecyclerView.setAdapter(adapter);
        viewModel.getParticipantsStatus(conferenceData);
    }

    @Override
    public void reinviteParticipant(ConferenceData conference, ContactStruct contact) {
        progressBar.setVisibility(View.VISIBLE);
        // The spinner shown here is hidden by the REMOTE ADD_PARTICIPANTS step or by an error.
        viewModel.addParticipantsRemote(conference, Collections.singletonList(contact));
    }

    @Override
    public void removeParticipant(ConferenceData conference, ContactStruct contact) {
        // Nothing is sent unless the user confirms; cancelling leaves the spinner and the list
        // untouched.
        AlertDialogFactory.showConfirmationDialog(getActivity(), getString(R.string.conf_remove_title),
                getString(R.string.conf_remove_message, contact.getName()), new ConfirmationDialogListener() {
                    @Override
                    public void OnConfirmationDialogActionPositive() {
                        progressBar.setVisibility(View.VISIBLE);
                        viewModel.deleteParticipantRemote(conference, contact);
                    }

                    @Override
                    public void OnConfirmationDialogActionCancel() {
                    }
                });
    }

    /**
     * Inviting again only asks the server (the participant is stored already); removing is done
     * on the server, then locally, then the list is read again.
     */
    private void onConferenceStepHandler(ConferenceStep step) {
        switch (step.getOperation()) {
            case ADD_PARTICIPANTS:
                // LOCAL add steps are ignored on this screen.
                if (step.getType() == ConferenceStep.OperationType.REMOTE) {
                    progressBar.setVisibility(View.GONE);
                    Snackbar.make(requireView(), R.string.conf_reinvite_sent, Snackbar.LENGTH_LONG).show();
                }
                break;
            case DELETE_PARTICIPANT:
                if (step.getType() == ConferenceStep.OperationType.REMOTE) {
                    // Uses the step's first participant for the local delete; the list reload on
                    // the following LOCAL step is what hides the spinner.
                    viewModel.deleteParticipantLocal(step.getConferenceInfo(), step.getParticipants().get(0));
                } else if (step.getType() == ConferenceStep.OperationType.LOCAL) {
                    viewModel.fetchParticipantContacts(conferenceData.getId());
                }
                break;
            default:
                break;
        }
    }

    private void onExceptionHandler(ConferenceExceptions.GenericConfException exception) {
        // Compared by identity: the same object handed again to a new view is skipped, while a new
        // failure with equal content still shows.
        if (exception == shownException) {
            return;
        }
        shownException = exception;
        // Ends the spinner of whatever action failed, before the dialog appears.
        progressBar.setVisibility(View.GONE);
        exception.displayDialog(getActivity());
    }
}
