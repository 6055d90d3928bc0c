/*
 * Shows contacts as checkboxes labelled with each contact's upper-cased name, for choosing
 * recipients. Selection state is not stored here: getView reads it from the delegate and
 * onCheckedChanged reports toggles back to it. Each checkbox carries its contact as a tag, so a
 * toggle can be mapped to its contact even on recycled rows.
 */
package com.bridenix.ui.fileEncryption;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bridenix.R;
import com.bridenix.database.contacts.ContactStruct;

import java.util.List;

public class FilesBuddyListAdapter extends ArrayAdapter<ContactStruct> implements CompoundButton.OnCheckedChangeListener {

    public interface FilesBuddyListAdapterDelegate {
        void OnBuddySelectAction(ContactStruct buddy, Boolean selected);
        Boolean isBuddySelected(ContactStruct contact);
    }

    private FilesBuddyListAdapterDelegate   delegate = null;

    private List<ContactStruct>             buddies = null;

    private Context                         context;

    public FilesBuddyListAdapter(Context context, List<ContactStruct> buddies, FilesBuddyListAdapterDelegate delegate) {
        super(context, R.layout.shellsafe_contact_list_item, buddies);
        this.context = context;
        this.buddies = buddies;
        this.delegate = delegate;
    }

    @Override
    public int getCount() {
        // The count comes from the list reference kept here, so rows match the list passed to the
        // constructor.
        return buddies.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.shellsafe_files_contact_list_item, parent, false);

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.filesContactCheckBox);
        ContactStruct contact = buddies.get(position);
        checkBox.setText(contact.getName().toUpperCase());
        // The tag is set before setChecked. On a recycled row the listener from the earlier bind
        // is still attached, so setChecked may fire onCheckedChanged; it then reports the new
        // contact with the delegate's own current state, which leaves the selection unchanged.
        checkBox.setTag(contact);
        if (delegate != null) {
            checkBox.setChecked(delegate.isBuddySelected(contact));
        }
        checkBox.setOnCheckedChangeListener(this);
        convertView.setTag(contact);

        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Without a delegate, toggles are not recorded anywhere.
        if (delegate == null)
            return;

        ContactStruct contact = null;
        try {
            // A tag that is not a ContactStruct makes the cast throw; that is swallowed and the
            // toggle is ignored.
            contact = (ContactStruct)buttonView.getTag();
        }
        catch(Exception ex) {}

        if (contact != null) {
            delegate.OnBuddySelectAction(contact, Boolean.valueOf(isChecked));
        }
    }

}
