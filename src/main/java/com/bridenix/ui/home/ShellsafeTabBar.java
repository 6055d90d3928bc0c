/*
 * Builds one tab view per TABS constant into the given bar, in declaration order, and keeps them
 * in an EnumMap that selection, visibility and the badge go through. Each constant carries a title
 * and the Fragment class of its root screen; selecting passes that class to a new
 * FragmentNavigationController. lastTab tracks the one tab marked selected. The Messages tab
 * carries a badge whose number is summed from the service database's message summaries.
 */
package com.bridenix.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.message.MessagesSummaryStruct;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.calls.RecentCallsFragment;
import com.bridenix.ui.conference.view.ConferenceRoomsFragment;
import com.bridenix.ui.fileEncryption.FilesBuddyListFragment;
import com.bridenix.ui.messages.view.MessagesFragment;

import java.util.EnumMap;

/**
 * The home screen's tab strip. Selecting a tab puts a new FragmentNavigationController with the
 * tab's root screen into R.id.realtabcontent. Callers show or hide tabs through getTab.
 */
public class ShellsafeTabBar {

    public enum TABS {
        MESSAGES(R.string.tabTitleMessages, MessagesFragment.class),
        CALLS(R.string.tabTitleCalls, RecentCallsFragment.class),
        CONFERENCE(R.string.tabTitleConference, ConferenceRoomsFragment.class),
        FILES(R.string.tabTitleFiles, FilesBuddyListFragment.class);

        /**
         * String resource id of the tab's label, also passed on as the navigation title.
         */
        final int title;
        /**
         * Passed as ARG_CONTENT_FRAGMENT; the navigation controller creates the screen from this
         * class.
         */
        final Class<? extends Fragment> rootScreen;

        TABS(int title, Class<? extends Fragment> rootScreen) {
            this.title = title;
            this.rootScreen = rootScreen;
        }
    }

    private final AppCompatActivity activity;
    private final EnumMap<TABS, View> tabs = new EnumMap<>(TABS.class);
    /**
     * Null when no tab is marked, as before the first selection or after unSelectLastTab.
     */
    private TABS lastTab = null;

    public ShellsafeTabBar(AppCompatActivity activity, ViewGroup bar) {
        this.activity = activity;

        LayoutInflater inflater = LayoutInflater.from(activity);
        for (TABS tab : TABS.values()) {
            // Inflated without attaching, then added explicitly, so the view gets the bar's layout
            // params and is added once.
            View tabView = inflater.inflate(R.layout.shellsafe_tab_item, bar, false);
            ((TextView) tabView.findViewById(R.id.tabTitleTextView)).setText(tab.title);
            tabView.setOnClickListener(v -> selectTab(tab));
            tabs.put(tab, tabView);
            bar.addView(tabView);
        }

        // Tabs follow the settings: call history, conference and file encryption.
        getTab(TABS.CALLS).setVisibility(SettingsManager.isCallsHistoryEnable(activity) ? View.VISIBLE : View.GONE);
        // Read from the private "com.bridenix" preferences with a default of true, so a missing
        // value shows the tab; the Messages tab is never hidden here.
        boolean isConfEnabled = activity.getSharedPreferences("com.bridenix", Context.MODE_PRIVATE)
                .getBoolean("isConferenceEnabled", true);
        getTab(TABS.CONFERENCE).setVisibility(isConfEnabled ? View.VISIBLE : View.GONE);
        getTab(TABS.FILES).setVisibility(SettingsManager.isFileEncryptionEnable(activity) ? View.VISIBLE : View.GONE);
    }

    public View getTab(TABS tab) {
        return tabs.get(tab);
    }

    /**
     * Shows the tab's root screen in a new navigation and marks the tab selected.
     */
    public void selectTab(TABS tab) {
        // The old mark is cleared before the new one is set; selecting the same tab again rebuilds
        // its navigation from the root screen.
        unSelectLastTab();
        lastTab = tab;
        tabs.get(tab).setSelected(true);
        tabs.get(tab).setBackgroundResource(R.drawable.shellsafe_tab_selected);

        Bundle args = new Bundle();
        args.putString(FragmentNavigationController.ARG_TITLE, activity.getString(tab.title));
        args.putSerializable(FragmentNavigationController.ARG_CONTENT_FRAGMENT, tab.rootScreen);
        // A new controller is made on each selection, so a tab's back stack starts over when it is
        // selected again.
        FragmentNavigationController navigation = new FragmentNavigationController();
        navigation.setArguments(args);

        // replace removes the previous tab's navigation; commitAllowingStateLoss lets this run
        // even after state is saved, though such a change may not survive a restore.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.realtabcontent, navigation)
                .commitAllowingStateLoss();
    }

    /**
     * Clears the selection mark, e.g. when settings take the tab content.
     */
    public void unSelectLastTab() {
        if (lastTab != null) {
            tabs.get(lastTab).setSelected(false);
            tabs.get(lastTab).setBackgroundResource(R.drawable.shellsafe_tab_unselected);
            lastTab = null;
        }
    }

    /**
     * Shows the number of unread messages on the Messages tab (hidden when there are none).
     */
    public void updateMessagesBadge() {
        int unread = 0;
        DatabaseProvider databaseProvider = ServiceProvider.getDatabaseProvider();
        // Without a database provider the count stays 0 and the badge is hidden.
        if (databaseProvider != null) {
            for (MessagesSummaryStruct summary : databaseProvider.getMessagesSummaryDBHelper().selectSummarizedMessages()) {
                // Example: summaries with 2, 0 and 3 unread give a badge of "5".
                unread += summary.getUnreadMessagesCount();
            }
        }

        TextView badge = (TextView) tabs.get(TABS.MESSAGES).findViewById(R.id.tabBadgeTextView);
        badge.setText(String.valueOf(unread));
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }
}
