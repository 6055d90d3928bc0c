/*
 * Lists conference rooms, each row showing the label, how long ago the room was last accessed, and
 * how many participants it has. The count is read from the conference-contact database helper on
 * every bind. A tap opens ConfDetailsFragment with the conference in its arguments.
 */
package com.bridenix.ui.conference.view.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bridenix.R;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.conference.model.ConferenceData;
import com.bridenix.ui.conference.view.ConfDetailsFragment;
import com.bridenix.utils.DateUtil;

import java.util.List;

public class ConferenceRoomsAdapter extends RecyclerView.Adapter<ConferenceRoomsAdapter.ConferenceRoomViewHolder> {

    private Context context;
    private List<ConferenceData> conferenceList;

    public ConferenceRoomsAdapter(Context context, List<ConferenceData> conferenceList) {
        this.context = context;
        this.conferenceList = conferenceList;
    }

    public Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public ConferenceRoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.shellsafe_conference_room_layout, parent, false);
        return new ConferenceRoomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConferenceRoomViewHolder holder, int position) {
        ConferenceData conference =  conferenceList.get(position);
        List<ContactStruct> participants;

        try {
            // This runs each time a row is bound, including when rows are recycled while
            // scrolling, so the count shows the database at that moment.
            participants = ServiceProvider.getDatabaseProvider().getConferenceContactDBHelper().getContacts(conference.getId());
        }
        catch (Exception e) {
            // Any failure in the lookup is treated like a missing list, so the row shows 0
            // participants and the list keeps working.
            participants = null;
        }
        holder.updateView(conference, participants != null ? participants.size() : 0);
        holder.setListeners(conference);
    }

    @Override
    public int getItemCount() {
        return conferenceList.size();
    }

    static class ConferenceRoomViewHolder extends RecyclerView.ViewHolder {
        private View view;

        private TextView confLabelTextView;
        private TextView confParticipantsTextView;
        private TextView lastAccessedTextView;

        public ConferenceRoomViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;

            confLabelTextView = itemView.findViewById(R.id.conference_label_text_view);
            confParticipantsTextView = itemView.findViewById(R.id.participants_number_text_view);
            lastAccessedTextView =  itemView.findViewById(R.id.last_accessed_text_view);
        }

        public void updateView(ConferenceData conference, int numberParticipants) {
            confLabelTextView.setText(conference.getLabel());
            long date = conference.getLastAccessed();
            // A value of -1 hides this line, and GONE frees its space. VISIBLE is set again in the
            // other branch because a recycled row may still carry the hidden state.
            if (date != -1) {
                lastAccessedTextView.setVisibility(View.VISIBLE);
                // The result is the LAST_ACCESS_CONF string, a space, and DateUtil's relative-time
                // text for the timestamp.
                lastAccessedTextView.setText(String.format("%s %s",
                        view.getContext().getString(R.string.LAST_ACCESS_CONF),
                        DateUtil.getTimeAgo(view.getContext(), date)));
            }
            else {
                lastAccessedTextView.setVisibility(View.GONE);
            }
            // numberParticipants is 0 when the lookup failed or returned null.
            confParticipantsTextView.setText(String.format("%d participants", numberParticipants));
        }

        public void setListeners(ConferenceData conference) {
            // Listeners are set again on each bind so they capture the conference of the row's
            // current position.
            view.setOnClickListener(v -> {
                goToConference(conference);
            });

            view.setOnLongClickListener(v -> {
                return deleteConference(conference);
            });
        }

        private void goToConference(ConferenceData conferenceInfo) {
            Bundle b = new Bundle();
            // CreateConfFragment reads its conference from this same key.
            b.putSerializable("arg_conf_details", conferenceInfo);
            // This goes through the static currentNavigationController, which must be set before a
            // row is tapped.
            FragmentNavigationController.currentNavigationController.replaceContent(ConfDetailsFragment.class, b);
        }

        private boolean deleteConference(ConferenceData conference) {
            return false;

        }

    }
}
