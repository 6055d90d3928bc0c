/*
 * Builds settings list rows, each inflated from the settings list item layout and showing one
 * string from the given list. The base ArrayAdapter receives the same list, so the positions it
 * reports index this list directly.
 */
package com.bridenix.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bridenix.R;

import java.util.List;

public class SettingsListAdapter extends ArrayAdapter<String> {

    private Context context;
    private List<String> values;

    public SettingsListAdapter(Context context, List<String> values){
        super(context, R.layout.shellsafe_settings_list_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing false for attachToRoot lets parent supply layout params without attaching the
        // row, since the list view adds the returned row itself.
        View rowView = inflater.inflate(R.layout.shellsafe_settings_list_item, parent, false);

        TextView itemName = (TextView) rowView.findViewById(R.id.settingsPopUpItemText);
        itemName.setText(values.get(position));

        return rowView;
    }
}
