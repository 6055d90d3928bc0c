/*
 * Lets the user edit the subject and body used for file-encryption emails and stores them through
 * SettingsManager. onCreateView reads both stored values, turns null into an empty string, fills
 * the two fields and wires the save button. onSaveAction hides the keyboard and writes back only
 * the fields whose text differs from the values read at creation. It then pops the navigation back
 * stack to leave the screen.
 */
package com.bridenix.ui.fileEncryption;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.utils.Log;

public class FileEncryptionEmailConfigFragment extends Fragment {

    private EditText                subject = null;
    private EditText                body = null;

    /**
     * Values as loaded in onCreateView, never null afterwards; onSaveAction compares the edited
     * text against them so that unchanged fields are not written.
     */
    String                       currentSubject = null;
    String                       currentBody = null;

    public FileEncryptionEmailConfigFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.shellsafe_settings_file_email_config, container, false);

        // A stored null becomes "" so an untouched empty field compares equal on save. For
        // example, stored null gives "", the user leaves the field empty, "".equals("") is true,
        // and nothing is written.
        currentSubject = SettingsManager.getFileEncryptionEmailSubject(getActivity());
        if (currentSubject == null)
            currentSubject = "";
        currentBody = SettingsManager.getFileEncryptionEmailBody(getActivity());
        if (currentBody == null)
            currentBody = "";

        // Details
        subject = (EditText) rootView.findViewById(R.id.fileEncryptionEmailSubjectEditText);
        subject.setText(currentSubject);
        body = (EditText) rootView.findViewById(R.id.fileEncryptionEmailBodyEditText);
        body.setText(currentBody);

        // Buttons
        rootView.findViewById(R.id.fileEncryptionEmailSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveAction();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void onSaveAction() {
        // The keyboard is dismissed using this fragment's window token before the screen is
        // popped.
        InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // Each field is compared on its own, so editing only the body writes only the body.
        if (!subject.getText().toString().equals(currentSubject)) {
            SettingsManager.setFileEncryptionEmailSubject(subject.getText().toString(), getActivity());
        }
        if (!body.getText().toString().equals(currentBody)) {
            SettingsManager.setFileEncryptionEmailBody(body.getText().toString(), getActivity());
        }

        goBack();
    }

    private void goBack() {
        // Any exception from popping the stack, including a null currentNavigationController, is
        // logged with its message and not rethrown, so the user stays on this screen.
        try {
            FragmentNavigationController.currentNavigationController.popBackStack();
        }
        catch(Exception ex) {
            Log.e(getClass().getName(), ex.getMessage());
        }
    }

}
