/*
 * Lists the user's conference rooms and runs deletion as a chain of ViewModel steps. Three
 * LiveData streams from ConferenceRoomsViewModel are observed: a new room list replaces the
 * adapter, each DELETE_CONFERENCE step starts the next stage, and an exception shows its dialog
 * once and then refetches. A left swipe asks for confirmation before the remote delete, and
 * cancelling redraws the row. The list is fetched again on every resume, and the ViewModel's state
 * is reset on every stop.
 */
package com.bridenix.ui.conference.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridenix.R;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.alertdialog.ConfirmationDialogListener;
import com.bridenix.ui.conference.model.ConferenceData;
import com.bridenix.ui.conference.model.ConferenceExceptions;
import com.bridenix.ui.conference.model.ConferenceStep;
import com.bridenix.ui.conference.view.adapter.ConferenceRoomsAdapter;
import com.bridenix.ui.conference.view.adapter.SwipeToDeleteCallback;
import com.bridenix.ui.conference.viewmodel.ConferenceRoomsViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the CONFERENCE tab: the user's conference rooms. A tap opens a room, the button creates
 * one, and a swipe to the left deletes one, on the server first and then locally.
 */
public class ConferenceRoomsFragment extends Fragment {

    private static final int DELETE_SWIPE_COLOR = 0xFFC62828;

    private ProgressBar progressBar;
    private View emptyView;
    private RecyclerView roomsRecyclerView;
    /** What a swipe on a row does. */
    SwipeToDeleteCallback deleteOnSwipe;

    private ConferenceRoomsViewModel viewModel;
    /**
     * The same list object that updateRoomsList hands to the adapter, so a swiped row's adapter
     * position indexes the room that row shows.
     */
    private List<ConferenceData> rooms = new ArrayList<>();
    /** LiveData hands the last exception to every new view again; it is shown once. */
    private ConferenceExceptions.GenericConfException shownException;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conference_rooms, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.conference_rooms_progress_bar);
        emptyView = view.findViewById(R.id.conference_rooms_empty_text_view);
        roomsRecyclerView = view.findViewById(R.id.conference_rooms_recycler_view);
        roomsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The callback is kept in a field as well as attached, so the swipe handling lives as long
        // as this view.
        deleteOnSwipe = deleteOnSwipe();
        new ItemTouchHelper(deleteOnSwipe).attachToRecyclerView(roomsRecyclerView);

        view.findViewById(R.id.create_conference_button).setOnClickListener(v ->
                FragmentNavigationController.currentNavigationController.replaceContent(CreateConfFragment.class, null));

        viewModel = ViewModelProviders.of(this).get(ConferenceRoomsViewModel.class);
        // Bound to the view's lifecycle rather than the fragment's, so a recreated view does not
        // stack a second set of observers on these LiveData.
        viewModel.getConferencesRoomsLiveData().observe(getViewLifecycleOwner(), this::updateRoomsList);
        viewModel.getConferenceOperationLiveData().observe(getViewLifecycleOwner(), this::onConferenceStepHandler);
        viewModel.getExceptionLiveData().observe(getViewLifecycleOwner(), this::onExceptionHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rooms made on CreateConfFragment show up when the user comes back, because the list is
        // refetched on each resume.
        viewModel.fetchConferenceRooms();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Whatever state the ViewModel holds is cleared on stop; the next onResume fetches the
        // list again.
        viewModel.resetState();
    }

    private SwipeToDeleteCallback deleteOnSwipe() {
        // Built with 0 and ItemTouchHelper.LEFT so that left swipes are asked for; the right-swipe
        // hook stays empty.
        return new SwipeToDeleteCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public void onLeftSwipeAction(@NonNull RecyclerView.ViewHolder viewHolder) {
                confirmDelete(viewHolder.getAdapterPosition());
            }

            @Override
            public void onRightSwipeAction(@NonNull RecyclerView.ViewHolder viewHolder) {
            }
        }.setContext(requireContext())
                .setDataForLeftSwipe(R.drawable.shellsafe_conf_delete_icon, DELETE_SWIPE_COLOR,
                        getString(R.string.conf_delete_swipe));
    }

    private void confirmDelete(int position) {
        // The room is captured now, so the dialog's positive action deletes the room that was
        // swiped even if the list is replaced while the dialog is open.
        ConferenceData conference = rooms.get(position);
        AlertDialogFactory.showConfirmationDialog(getActivity(), getString(R.string.conf_delete_title),
                getString(R.string.conf_delete_message, conference.getLabel()), new ConfirmationDialogListener() {
                    @Override
                    public void OnConfirmationDialogActionPositive() {
                        // The progress bar stays until a LOCAL step or an exception hides it.
                        progressBar.setVisibility(View.VISIBLE);
                        viewModel.deleteConferenceRemote(conference);
                    }

                    @Override
                    public void OnConfirmationDialogActionCancel() {
                        // The swiped row comes back.
                        roomsRecyclerView.getAdapter().notifyItemChanged(position);
                    }
                });
    }

    private void updateRoomsList(List<ConferenceData> conferences) {
        rooms = conferences;
        // A fresh adapter is built on each update instead of changing the old one, so a later
        // notifyItemChanged on cancel reaches the current adapter.
        roomsRecyclerView.setAdapter(new ConferenceRoomsAdapter(getActivity(), conferences));
        emptyView.setVisibility(conferences.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Deleting: the server's room first, then the local one, then the list again. */
    private void onConferenceStepHandler(ConferenceStep step) {
        // Other operations reported on the same LiveData are ignored here.
        if (step.getOperation() != ConferenceStep.ConferenceOperation.DELETE_CONFERENCE) {
            return;
        }
        if (step.getType() == ConferenceStep.OperationType.REMOTE) {
            // Example: room A is swiped and confirmed, so deleteConferenceRemote(A) runs; the
            // REMOTE step carries A and calls deleteConferenceLocal; the LOCAL step then hides the
            // progress bar and fetches a list without A.
            viewModel.deleteConferenceLocal(step.getConferenceInfo());
        } else if (step.getType() == ConferenceStep.OperationType.LOCAL) {
            progressBar.setVisibility(View.GONE);
            viewModel.fetchConferenceRooms();
        }
    }

    private void onExceptionHandler(ConferenceExceptions.GenericConfException exception) {
        // The check compares identity, so the same exception object delivered again to a new view
        // is skipped, while a new exception with equal content is still shown.
        if (exception == shownException) {
            return;
        }
        shownException = exception;
        progressBar.setVisibility(View.GONE);
        exception.displayDialog(getActivity());
        // A room swiped away but not deleted comes back.
        viewModel.fetchConferenceRooms();
    }
}
