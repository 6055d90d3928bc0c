/*
 * Lists a conference's participants, each with an online marker and an options menu. Online state
 * is a list of serial ids supplied through updateParticipantStatus; each bind derives the
 * participant's id from its URI and looks it up in that list. The menu's reinvite and remove
 * entries hand the participant and the adapter's ConferenceData to the
 * ConfParticipantActionListener, which carries out the action.
 */
package com.bridenix.ui.conference.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bridenix.R;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.ui.conference.model.ConferenceData;
import com.bridenix.ui.conference.view.iView.ConfParticipantActionListener;
import com.bridenix.utils.Sanitizer;

import java.util.ArrayList;
import java.util.List;

public class ConfParticipantsAdapter extends RecyclerView.Adapter<ConfParticipantsAdapter.ConfParticipantViewHolder> {

    private Context context;
    private ConfParticipantActionListener listener;

    private ConferenceData conferenceInfo;
    private List<ContactStruct> participantList;
    /**
     * Holds the serial ids of participants that are online. It starts empty, so every marker stays
     * hidden until the first status update.
     */
    private List<String> onlineParticipants;


    public ConfParticipantsAdapter(Context context, ConfParticipantActionListener listener,
                                   ConferenceData conferenceInfo,
                                   List<ContactStruct> participantList) {
        this.context = context;
        this.listener = listener;
        this.conferenceInfo = conferenceInfo;
        this.participantList = participantList;
        this.onlineParticipants = new ArrayList<>();
    }

    @NonNull
    @Override
    public ConfParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.shellsafe_conf_participant_layout, parent, false);
        return new ConfParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConfParticipantViewHolder holder, int position) {
        ContactStruct participant =  participantList.get(position);
        // A participant counts as online only on exact string equality between the id Sanitizer
        // extracts from its URI and an entry in onlineParticipants.
        boolean isOnline = onlineParticipants.contains(Sanitizer.getSerialIdFromUri(participant.getUri()));
        holder.updateView(participant, conferenceInfo, isOnline);
    }

    @Override
    public int getItemCount() {
        return participantList.size();
    }

    public void updateParticipantStatus(List<String> participantStatus) {
        // The list is replaced, not merged, and the caller's list object is not kept, so later
        // changes to it don't show until the next call. A null argument makes addAll throw.
        onlineParticipants.clear();
        onlineParticipants.addAll(participantStatus);
        // Every row is rebound because the status of any participant may have changed.
        notifyDataSetChanged();
    }

    /**
     * The class is not static, so its menu callbacks can reach the adapter's listener.
     */
    class ConfParticipantViewHolder extends RecyclerView.ViewHolder {
        private View view;

        private TextView participantNameTextView;
        private TextView participantOptionsTextView;
        private ImageView participantStatusImageView;

        public ConfParticipantViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;

            participantNameTextView = itemView.findViewById(R.id.participant_name_text_view);
            participantOptionsTextView = itemView.findViewById(R.id.participant_options_text_view);
            participantStatusImageView = itemView.findViewById(R.id.participant_status_image_view);
        }

        public void updateView(ContactStruct participant, ConferenceData conferenceInfo, boolean isOnline) {

            participantNameTextView.setText(participant.getName());
            // INVISIBLE keeps the icon's space, so names line up whether or not a participant is
            // online.
            participantStatusImageView.setVisibility(isOnline ? View.VISIBLE : View.INVISIBLE);

            // Each bind replaces the previous click listener, so the menu of a recycled row acts
            // on the participant it now shows.
            participantOptionsTextView.setOnClickListener( v -> {

                // The wrapper applies the PopupMenu style to this menu only and leaves the row's
                // own context unchanged.
                ContextThemeWrapper ctw = new ContextThemeWrapper(view.getContext(), R.style.PopupMenu);
                PopupMenu popup = new PopupMenu(ctw, v);
                popup.inflate(R.menu.shellsafe_conf_participant_menu);
                popup.setOnMenuItemClickListener( item -> {
                    switch (item.getItemId()) {
                        case R.id.reinvite_participant_button:
                            listener.reinviteParticipant(conferenceInfo, participant);
                            // Returning true marks the item as handled; any other item id falls
                            // through to false.
                            return true;
                        case R.id.remove_participant_button:
                            listener.removeParticipant(conferenceInfo, participant);
                            return true;
                    }
                    return false;
                });

                popup.show();
            });
        }




    }
}
