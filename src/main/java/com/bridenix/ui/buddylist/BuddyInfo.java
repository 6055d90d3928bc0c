/*
 * Shows one contact's detail screen, with the name, presence, directory details and that contact's
 * call history, plus buttons to message or call. The contact arrives as a serialized ContactStruct
 * in the fragment arguments and is read in onViewCreated. If its directory fields are missing, a
 * ZTA search is started, and retrieveBuddyInfo stores the result and redraws. Call history comes
 * from a cursor loader filtered by the contact's URI and is handed to a list adapter. A call first
 * tries to wake the contact through KeepAliveStatus; while that is pending, a progress dialog and
 * a 15-second timeout run until a presence callback reports the contact online, and the launchCall
 * flag ties these callbacks together.
 */
package com.bridenix.ui.buddylist;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bridenix.R;
import com.bridenix.api.SipManager;
import com.bridenix.buddies.BuddyPresenceEngine;
import com.bridenix.buddies.IBuddyStateChangedListener;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.DiallerService;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.broadcastReceivers.ContactVisibilityBR;
import com.bridenix.ui.calls.RecentCallsAdapter;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.home.ShellsafeTabBar;
import com.bridenix.ui.messages.view.MessagesFragment;
import com.bridenix.ui.presence.ContactPresenceViewHandler;
import com.bridenix.ui.utils.IKeepAliveStatusCallback;
import com.bridenix.ui.utils.KeepAliveStatus;
import com.bridenix.ui.utils.NetworkUtils;
import com.bridenix.ui.zta.buddy.details.ZTABuddyDetails;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import org.json.JSONObject;

public class BuddyInfo extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, IBuddyStateChangedListener, IKeepAliveStatusCallback, ZTABuddyDetails.IZtaListener {

	private Button performCallButton;
	private Button sendMessageButton;
	private TextView contactNameTextView;
	
	/**
	 * Contact shown here; set in onViewCreated and later filled in place by retrieveBuddyInfo
	 * before being written back to the database.
	 */
	private ContactStruct buddyInfo;
	/**
	 * True while a wake-up is pending; buddyStateChanged places the call only while it is set, and
	 * OnCall ignores further clicks while it is set.
	 */
	private boolean launchCall;
	private Handler keepAliveTimeOutHandler;
	private Runnable keepAliveTimeOutAction;
	private View rootView;
	public static final String BUDDY_BUNDLE_KEY = "BUDDY_BUNDLE_KEY";
	private RecentCallsAdapter mAdapter;
	/**
	 * Last cursor from the loader, kept so that an adapter created again in attachAdapter starts
	 * with the current call list.
	 */
	private Cursor mCursor;
	private ContactVisibilityBR contactVisibilityBR;
	/**
	 * Makes initLoader run only on the first onResume of this fragment instance.
	 */
	private boolean alreadyLoaded = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bound to the main looper so the timeout runs on the UI thread, where the dialogs are
		// shown.
		keepAliveTimeOutHandler = new Handler(Looper.getMainLooper());
		keepAliveTimeOutAction = new Runnable() {
			@Override
			public void run() {
				stopKeepAliveLoading(true);				
			}
		};
		// Leave this screen when the contact was hidden or deleted
		contactVisibilityBR = new ContactVisibilityBR(getActivity()) {
			
			@Override
			public void updateContactsVisibility() {
				try {
					// Runs only while registered (from onResume to onPause), by which time
					// onViewCreated has set buddyInfo.
					ContactStruct currentBuddy = ServiceProvider.getDatabaseProvider().getContactsDBHelper().getContactWithUri(buddyInfo.getUri());
					if (currentBuddy == null || currentBuddy.isHidden()) {
						getFragmentManager().popBackStack();
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), "updateContactsVisibility Exception: " + e.getMessage());
				}
				
			}
		};
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden on this screen.
		getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ServiceProvider.getService();
		// Must come before initLoader, because onLoadFinished calls changeCursor, which uses
		// mAdapter without a null check.
		attachAdapter();
		if (!alreadyLoaded) {
			getLoaderManager().initLoader(0, null, this);
			alreadyLoaded = true;
		}
		
		// Presence and visibility listeners are active only between onResume and onPause, matching
		// the removals there.
		BuddyPresenceEngine.getInstance(getActivity()).addBuddyStateChangedListener(this);
		contactVisibilityBR.registerBR();

		// Leave if the contact was removed or hidden meanwhile
		try {
			// Repeats the visibility check because the receiver is unregistered while paused, so a
			// hide or delete in that time would otherwise be missed; errors are ignored.
			ContactStruct currentBuddy = ServiceProvider.getDatabaseProvider().getContactsDBHelper().getContactWithUri(buddyInfo.getUri());
			if(currentBuddy == null || currentBuddy.isHidden()) {
					getFragmentManager().popBackStack();
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void onPause() {
		BuddyPresenceEngine.getInstance(getActivity()).removeBuddyStateChangedListener(this);
		contactVisibilityBR.unregisterBR();
		
		super.onPause();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		rootView = inflater.inflate(R.layout.shellsafe_contact_info, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The arguments must hold a ContactStruct under BUDDY_BUNDLE_KEY; the loader query and the
		// visibility checks all depend on this value.
		buddyInfo = (ContactStruct) getArguments().getSerializable(BUDDY_BUNDLE_KEY);
		
		contactNameTextView = (TextView) rootView.findViewById(R.id.contact_uri_text_view);
		sendMessageButton = (Button) rootView.findViewById(R.id.send_message_button);
		performCallButton = (Button) rootView.findViewById(R.id.perform_call_button);

		contactNameTextView.setTextSize(20);
		contactNameTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		contactNameTextView.setText(buddyInfo.getName());
			
			
		sendMessageButton.setOnClickListener(sendMessageListener);
		performCallButton.setOnClickListener(performCallListener);
		
		ContactPresenceViewHandler.updateContactPresence(getActivity(), rootView, buddyInfo.getUri());
	
		// Display retrieved details from ZTA
		try {
			// If any one of the five fields fails Sanitizer.areAvailable, the thrown exception
			// sends control to the catch block, which starts a new directory search instead of
			// showing partial details.
			if(buddyInfo == null || !Sanitizer.areAvailable(buddyInfo.getContactCity(), buddyInfo.getContactOrganization(), buddyInfo.getContactOrganizationUnit(), buddyInfo.getMail(), buddyInfo.getTitle())) {
				throw new Exception("Contact details not available");
			} else {
				displayContactDetails(buddyInfo);
			}
		} catch(Exception e) {
			Log.e(getClass().getName(), "Display contact details Exception", e);
			// Redo ZTA search, as we don't have the details
			new ZTABuddyDetails(this).searchContact(Sanitizer.getSerialIdFromUri(buddyInfo.getUri()));
		}
	}

	@Override
	public void onDestroyView() {
		// Force dismiss progress dialog
		AlertDialogFactory.dismissProgressDialog();
		super.onDestroyView();
	}
	
	private void attachAdapter() {
		// The adapter is attached only when the list has none, and an existing adapter is reused
		// rather than rebuilt on later resumes.
		if(getListAdapter() == null) {
			if (mAdapter == null) {
				Log.d(getClass().getName(), "Attach call log adapter now");
				mAdapter = new RecentCallsAdapter(getActivity(), R.layout.shellsafe_contact_calls_list_item, mCursor, null);
			}
			setListAdapter(mAdapter);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects call log rows whose number equals the contact URI, passed as a bound argument,
		// newest first.
		return new CursorLoader(getActivity(), SipManager.CALLLOG_URI,
				new String[] {
                    "_id",
                    "name",
                    "numberlabel",
                    "numbertype",
                    "duration",
                    "date",
                    "new",
                    "number",
                    "type",
                    "account_id"
            },
            "number = ?",
            new String[] { buddyInfo.getUri() },
            "date DESC");
	}

	public void changeCursor(Cursor cursor) {
		mCursor = cursor;
		mAdapter.changeCursor(cursor);
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		changeCursor(cursor);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// On reset the adapter is given null so it drops the cursor the loader is releasing.
		changeCursor(null);
	}
	
	@Override
	public void buddyStateChanged(String uri, boolean online) {
		// The broadcast-all marker matches every contact; otherwise the URI is sanitized and
		// compared without regard to case.
		if(uri.equalsIgnoreCase("COM.BRIDENIX.BUDDIES.ALL.STATE.CHANGED") || 
		   buddyInfo.getUri().equalsIgnoreCase(Sanitizer.sanitizeUri(uri))) {
			// A call is placed only when a wake-up is pending and the contact is now online; the
			// timeout is cancelled without an error dialog first. The presence view is updated in
			// every matching case.
			if(online && launchCall) {
				Log.d(getClass().getName(), "buddyStateChanged: Place call");
				stopKeepAliveLoading(false);
				placeCall(buddyInfo.getUri());
			}
			ContactPresenceViewHandler.updateContactPresence(getActivity(), rootView, buddyInfo.getUri(), online);
		}
	}
	
	@Override
	public void onKeepAliveStatus(boolean pending, String uri) {
		// Not pending means the contact can be called at once; pending starts the progress dialog
		// and waits for buddyStateChanged or the 15-second timeout.
		if(!pending) {
			launchCall = false;
			placeCall(uri);
		} else {
			startKeepAliveLoading();
		}
	}
	
	@Override
	public void retrieveBuddyInfo(JSONObject json) {
		Log.d(getClass().getName(), "retrieveBuddyInfo: json=" + json);
		try {
			// Each field is copied into buddyInfo, persisted with updateBuddy, then shown; any
			// exception is logged and leaves the view unchanged.
			String city = Sanitizer.getStringFromJson("locality", json);
			String organization = Sanitizer.getStringFromJson("organization", json);
			String organizationUnit = Sanitizer.getStringFromJson("organization_unit", json);
			String title = Sanitizer.getStringFromJson("title", json);
			String mail = Sanitizer.getStringFromJson("mail", json);
			buddyInfo.setContactCity(city);
			buddyInfo.setContactOrganization(organization);
			buddyInfo.setContactOrganizationUnit(organizationUnit);
			buddyInfo.setTitle(title);
			buddyInfo.setMail(mail);
			int status = ServiceProvider.getDatabaseProvider().getContactsDBHelper().updateBuddy(buddyInfo);
			Log.d(getClass().getName(), "retrieveBuddyInfo: Update local db ==> Status=" + status);
			displayContactDetails(buddyInfo);
		} catch (Exception e) {
			Log.e(getClass().getName(), "retrieveBuddyInfo Exception", e);
		}
	}
	
	private void displayContactDetails(ContactStruct contact) {
		// Views are looked up from rootView on each call, so this needs the view to have been
		// created.
		TextView localityTextView = (TextView) rootView.findViewById(R.id.locality_text_view);
		localityTextView.setText(contact.getContactCity());
		TextView organizationTextView = (TextView) rootView.findViewById(R.id.organization_text_view);
		organizationTextView.setText(contact.getContactOrganization());
		TextView organizationUnitTextView = (TextView) rootView.findViewById(R.id.organization_unit_text_view);
		organizationUnitTextView.setText(contact.getContactOrganizationUnit());
		TextView emailTextView = (TextView) rootView.findViewById(R.id.email_text_view);
		emailTextView.setText(contact.getMail());
		TextView titleTextView = (TextView) rootView.findViewById(R.id.title_text_view);
		titleTextView.setText(contact.getTitle());
	}
	
	private void OnSendMessage() {
		// The summarized conversation is handed over through a static field of MessagesFragment
		// before the home tab bar switches to the messages tab.
		MessagesFragment.conversationFromAgendaHotKey = ServiceProvider.getDatabaseProvider().getMessagesSummaryDBHelper().selectSummarizedMessagesForContactId(buddyInfo.getId());
		ShellsafeHomeActivity.thisActivity.mTabBar.selectTab(ShellsafeTabBar.TABS.MESSAGES);
	}
	
	private void placeCall(String uri) {
		Log.d(getClass().getName(), "placeCall: uri=" + uri);
		DiallerService dialService = DiallerService.getInstance(getActivity());
		try {
			// Dialling failures are only printed, not shown to the user.
			dialService.placeCallFromBuddyList(uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private View.OnClickListener performCallListener = new View.OnClickListener() {
		public void onClick(View v) {
			OnCall();
			// Disabling the button for 3000 ms stops rapid taps from starting several wake-ups;
			// the new Handler uses the looper of the click thread, which is the UI thread.
			performCallButton.setEnabled(false);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					performCallButton.setEnabled(true);
				}

			}, 3000);
		}
	};
	
	private View.OnClickListener sendMessageListener = new View.OnClickListener() {
		public void onClick(View v) {
			OnSendMessage();
		}
	};

	// Wakes up the contact before placing the call
	private void OnCall() {
		// Abort call if no network connectivity
		if(!NetworkUtils.isNetworkAvailable(getActivity())) {
			// Clears any pending state so that a later tap can try again once the network is back.
			launchCall = false;
			AlertDialogFactory.showErrorDialog(getActivity(), getString(R.string.NO_NETWORK_CONNECTIVITY_TITLE), getString(R.string.NO_NETWORK_CONNECTIVITY_MESSAGE), null);
		} else if(launchCall) { // Call placed previously
			// A wake-up is already in progress, so a repeated tap does nothing.
			return;
		} else {
			// KeepAliveStatus reports back through onKeepAliveStatus with the pending flag and the
			// URI to call.
			KeepAliveStatus keepAlive = new KeepAliveStatus(BuddyInfo.this, buddyInfo.getUri());
			keepAlive.wakeUpContact();
		}
	}
	
	private void startKeepAliveLoading() {
		// The flag is set before the isAdded check, so a detached fragment still places the call
		// when presence reports the contact online.
		launchCall = true;
		if(!isAdded()) { // Avoid progress dialog is not associated with a context ==> Couldn't find window
			return;
		}
		AlertDialogFactory.showProgressDialog(getActivity(), getString(R.string.PLEASE_WAIT), getString(R.string.KEEP_ALIVE_MESSAGE));
		// After 15000 ms without an online event, keepAliveTimeOutAction calls
		// stopKeepAliveLoading(true) and shows the error dialog.
		keepAliveTimeOutHandler.postDelayed(keepAliveTimeOutAction, 15000);
	}
	
	private void stopKeepAliveLoading(boolean showErrorDialog) {
		// The flag and the timeout are cleared before the isAdded check, so the state resets even
		// when no dialog can be touched.
		launchCall = false;
		// Remove timeout handler
		keepAliveTimeOutHandler.removeCallbacks(keepAliveTimeOutAction);
		
		if(!isAdded()) { // Avoid progress dialog is not associated with a context ==> Couldn't find window
			return;
		}
		
		AlertDialogFactory.dismissProgressDialog();
		// Only the timeout passes true; the online path in buddyStateChanged passes false and
		// dismisses the dialog silently.
		if(showErrorDialog) {
			AlertDialogFactory.showErrorDialog(getActivity(), getString(R.string.KEEP_ALIVE_CALL_ERROR_TITLE), getString(R.string.KEEP_ALIVE_CALL_ERROR_MESSAGE), null);
		}
	}
}
