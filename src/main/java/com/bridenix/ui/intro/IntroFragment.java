package com.bridenix.ui.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.ui.createcertificate.CheckPaymentFragment;

/**
 * First-run screen of a user without a certificate. Its button leads to the enrolment screen
 * (payment code, QR scan or restore), which replaces it in the navigation's content; back from
 * there puts this screen back.
 */
public class IntroFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shellsafe_intro, container, false);
        View startButton = view.findViewById(R.id.introStartButton);
        startButton.setOnClickListener(v -> onStartAction(CheckPaymentFragment.class));
        return view;
    }

    private void onStartAction(Class<? extends Fragment> enrolment) {
        getParentFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, enrolment, null)
                .addToBackStack(null)
                .commit();
    }
}
