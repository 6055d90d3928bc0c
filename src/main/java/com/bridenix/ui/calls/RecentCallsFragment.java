/*
 * Shows the call log as a sectioned list that a cursor loader fills asynchronously. On resume it
 * registers for service connection changes, clears missed-call notifications and attaches the
 * adapter. It starts the loader the first time and restarts it on every later resume. Each loaded
 * cursor is handed to the adapter and switches an empty-list message on or off. Tapping a row
 * opens the contact's info screen through the parent fragment, or an error dialog when no visible
 * contact is bound.
 */
package com.bridenix.ui.calls;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bridenix.R;
import com.bridenix.api.SipManager;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.service.SipNotifications;
import com.bridenix.serviceProvider.IServiceConnectivityChangedListener;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.buddylist.BuddyInfo;
import com.bridenix.utils.Log;

/**
 * Fragment for call logs
 */
public class RecentCallsFragment extends ListFragment implements 
		LoaderManager.LoaderCallbacks<Cursor>, IServiceConnectivityChangedListener, IOnCallListener {

	
	private Cursor mCursor;
	private RecentCallsAdapter mAdapter;
	/**
	 * Set after the first initLoader so that later resumes restart the query instead.
	 */
	boolean alreadyLoaded = false;
	private TextView noCallsText = null;

	@Override
	public void onResume() {
		super.onResume();
		
		ServiceProvider.addServiceConnectionListener(this);
		// Reset missed calls
		SipNotifications notificationManager = new SipNotifications(getActivity(), ServiceProvider.getDatabaseProvider(), false);
		notificationManager.cancelMissedCalls();
		// Attach call log adapter
		attachAdapter();
		
		LoaderManager loader = getLoaderManager();
		if(!alreadyLoaded) {
			loader.initLoader(0, null, this);
			alreadyLoaded = true;
		}else {
			fetchCalls();
		}
	}

	@Override
	public void onPause() {
		ServiceProvider.removeServiceConnectionListener(this);

		super.onPause();
	}

	private void attachAdapter() {
		// Attach adapter
		if (this.getListAdapter() == null) {
			// Adapter was not initialized

			if (mAdapter == null) {
				// Was not initialised in current context
				Log.d(getClass().getName(), "Attach call log adapter now");

				// mCursor may still be null on the first attach; the adapter then reads the column
				// positions once the loader delivers a cursor.
				mAdapter = new RecentCallsAdapter(getActivity(),
						R.layout.shellsafe_recent_calls_list_item, mCursor, this);
			}
			setListAdapter(mAdapter);
		}
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.shellsafe_recent_calls, container, false);
		noCallsText = (TextView) v.findViewById(R.id.callsEmptyListTextView);
		noCallsText.setVisibility(View.GONE);
		return v;
	}	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public void fetchCalls() {
		attachAdapter();
		// Launch query only if fragment already created
		if(isResumed()) {
			// Skipped when the fragment is not resumed, since onResume then runs the query itself.
			LoaderManager loader = getLoaderManager();
			loader.restartLoader(0, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				
		// The projection must include the number, date, duration and type columns that the adapter
		// looks up by name; newest-first order keeps the calls of one day next to each other for
		// the day sections.
		return new CursorLoader(getActivity(),
				SipManager.CALLLOG_URI, new String[] {
				"_id", "name",
				"numberlabel", "numbertype",
				"duration", "date",
				"new", "number",
				"type", "account_id",
		}, null, null, "date DESC");
	}

	public void changeCursor(Cursor cursor) {
		mCursor = cursor;
		// mAdapter is set by attachAdapter in onResume, which runs before the loader is started
		// and can deliver a cursor.
		mAdapter.changeCursor(cursor);
		mAdapter.notifyDataSetChanged();	
				
		// A null cursor, as sent by onLoaderReset, also shows the empty message.
		if(cursor == null || cursor.getCount()==0) {
			noCallsText.setVisibility(View.VISIBLE);
			noCallsText.setText(getString(R.string.calls_empty_list_no_calls));
		}
		else {
			noCallsText.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.d(getClass().getName(), "onLoadFinished: Method was invoked!");
		changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(getClass().getName(), "onLoaderReset: Method was invoked!");
		changeCursor(null);
	}

	@Override
	public void onServiceConnectionChanged(boolean isConnected) {
	}

	@Override
	public void onCallAction(ContactStruct struct) {
		// A null contact (a row bound without a lookup) or a hidden one shows the hidden-contact
		// error dialog instead.
		if(struct != null && !struct.isHidden()) {
			Bundle argsBundle = new Bundle();
			// The parent fragment must be a FragmentNavigationController, otherwise the cast
			// fails.
			argsBundle.putSerializable("BUDDY_BUNDLE_KEY", struct);
			((FragmentNavigationController) getParentFragment())
				.replaceContent(BuddyInfo.class, argsBundle);
		}else
			AlertDialogFactory.showErrorDialog(getActivity(), getString(R.string.CONTACT_HIDDEN),
					getString(R.string.CONTACT_HIDDEN_MESSAGE), null);
	}
}
