package com.bridenix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bridenix.R;

/**
 * A navigation stack of screens inside one tab (or the enrolment screens). Its root screen, given
 * by the argument "param_content_fragment", and every screen pushed with replaceContent are child
 * fragments in R.id.fragment_content; the argument "key" is the title shown while it is visible.
 */
public class FragmentNavigationController extends Fragment {

    public static final String ARG_TITLE = "key";
    public static final String ARG_CONTENT_FRAGMENT = "param_content_fragment";

    /** The navigation controller on screen now. */
    public static FragmentNavigationController currentNavigationController = null;

    public FragmentNavigationController() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated controller gets its children back from the fragment manager's saved state.
        if (savedInstanceState != null || getArguments() == null) {
            return;
        }

        // No root class leaves the stack empty (a tab whose screen is not in the app).
        Class<? extends Fragment> root = (Class<? extends Fragment>) getArguments().getSerializable(ARG_CONTENT_FRAGMENT);
        if (root != null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, root, null)
                    .commit();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_controller, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        currentNavigationController = this;

        String title = getArguments() != null ? getArguments().getString(ARG_TITLE) : null;
        if (title != null) {
            requireActivity().setTitle(title);
        }
    }

    @Override
    public void onDestroy() {
        if (currentNavigationController == this) {
            currentNavigationController = null;
        }
        super.onDestroy();
    }

    /**
     * Pushes a screen of the given class, with the given arguments (may be null); back returns to
     * the screen shown before.
     */
    public void replaceContent(Class<? extends Fragment> fragmentClass, Bundle args) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, fragmentClass, args)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Goes back to the previous screen of this stack.
     */
    public void popBackStack() {
        getChildFragmentManager().popBackStack();
    }

    /**
     * Goes back one screen if this stack has one to go back to.
     * @return true if a screen was popped
     */
    public boolean onBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        fm.popBackStack();
        return true;
    }
}
