/*
 * Shows contacts as checkboxes and records each toggle in a map keyed by the contact;
 * getMarkedContacts builds the selection from that map. The map lives only as long as the adapter,
 * so a new adapter starts with nothing checked.
 */
package com.bridenix.ui.conference.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bridenix.R;
import com.bridenix.database.contacts.ContactStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfContactAdapter extends RecyclerView.Adapter<ConfContactAdapter.ContactParticipantViewHolder> {

    private Context context;

    private List<ContactStruct> contactsList;
    //Contacts picked through their check box
    private Map<ContactStruct, Boolean> checkedContacts;

    public ConfContactAdapter(Context context, List<ContactStruct> contactsList) {
        this.checkedContacts = new HashMap<>();
        this.context = context;
        this.contactsList = contactsList;
    }

    @NonNull
    @Override
    public ContactParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.shellsafe_conf_contact_layout, parent, false);
        return new ContactParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactParticipantViewHolder holder, int position) {
        ContactStruct contact = contactsList.get(position);

        // Contacts that were never toggled have no entry and count as unchecked; the containsKey
        // test keeps a missing value from being unboxed as null.
        boolean isChecked = checkedContacts.containsKey(contact) && checkedContacts.get(contact);
        // The saved state is applied before the new listener is attached.
        holder.updateView(contact, isChecked);

        // The contact is looked up by the holder's current adapter position when the box changes
        // instead of being captured at bind time, so a recycled holder records the change against
        // the contact it now shows.
        holder.contactNameCheckBox.setOnCheckedChangeListener((buttonView, checked) -> {
            checkedContacts.put(contactsList.get(holder.getAdapterPosition()), checked);
        });
    }

    @Override
    public int getItemCount() {
        return contactsList.size();
    }

    public List<ContactStruct> getMarkedContacts() {
        List<ContactStruct> markedList = new ArrayList<>();
        // Entries set to false stay in the map and are skipped here. The result follows HashMap
        // iteration order, not list order, and is empty when nothing is checked.
        for (Map.Entry<ContactStruct, Boolean> entry : checkedContacts.entrySet()) {
            if (entry.getValue())
                markedList.add(entry.getKey());
        }
        return markedList;
    }

    static class ContactParticipantViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private CheckBox contactNameCheckBox;

        public ContactParticipantViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            contactNameCheckBox = itemView.findViewById(R.id.contact_name_check_box);
        }

        public void updateView(ContactStruct contact, boolean isChecked) {
            contactNameCheckBox.setText(contact.getName());
            contactNameCheckBox.setChecked(isChecked);
        }
    }


}
