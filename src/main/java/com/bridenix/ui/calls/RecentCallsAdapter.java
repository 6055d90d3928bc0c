/*
 * Binds call log cursor rows to list rows grouped under day headers. Column positions are looked
 * up by name once per cursor, in the constructor and in changeCursor, and reused by the section
 * and item binders. Each row's date gives its header label: "today", "yesterday" or a dd-MM-yyyy
 * date. Each item view gets a holder with its child views, which binding fills with the contact
 * name, duration, call-type icon and HH:mm time. Tapping a row passes the contact resolved during
 * binding to the listener.
 */
package com.bridenix.ui.calls;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridenix.R;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.utils.SectionCursorAdapter;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Adapter to bind a recent call cursor
 */
public class RecentCallsAdapter extends SectionCursorAdapter {
	/**
	 * Column positions for the current cursor; they keep their last values when a null cursor is
	 * set.
	 */
	private int numberColIndex;
	private int dateColIndex;
	private int durationColIndex;
	private int typeColIndex;
	private IOnCallListener mCallListener;
	/**
	 * Item layout; newItemView compares it with the contact calls layout to choose the child views
	 * and whether a name view exists.
	 */
	private int mLayout;

	// Use a wrapper helper to avoid useless view recall in bind view
	private static class RowViewHolder {
		TextView name;
		TextView date;
		TextView duration;
		ImageView icon;

		/**
		 * Contact resolved from the row's number during binding; the row's click handler reads it
		 * back.
		 */
		ContactStruct contactStruct;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context
	 * @param logLayout
	 *            The layout to use for rendering items
	 * @param c
	 *            The cursor
	 * @param listener
	 *            The listener
	 */
	public RecentCallsAdapter(Context context, int logLayout, Cursor c,
			IOnCallListener listener) {

		super(context, c, 0);
		mLayout = logLayout;
		mCallListener = listener;
		// The cursor may be null here, in which case the column positions are filled later by
		// changeCursor.
		setColumns(c);
	}

	private void setColumns(Cursor c) {
		if (c == null) {
			return;
		}
		numberColIndex = c.getColumnIndex("number");
		dateColIndex = c.getColumnIndex("date");
		durationColIndex = c.getColumnIndex("duration");
		typeColIndex = c.getColumnIndex("type");
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Column positions are refreshed after the swap so binding reads the new cursor's columns.
		setColumns(cursor);
	}

	/**
	 * Compares the call's year and day of year with today's. Example: a call on day 45 while today
	 * is day 46 of the same year gives "yesterday". A call on the last day of the previous year,
	 * seen on the first day of this year, falls to the else branch and gives its dd-MM-yyyy date.
	 */
	@Override
	protected Object getSectionFromCursor(Cursor cursor) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(cursor.getLong(dateColIndex));
		
		int year = cal.get(Calendar.YEAR);
		int day = cal.get(Calendar.DAY_OF_YEAR);
		
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		int curYear = now.get(Calendar.YEAR);
		int curDay = now.get(Calendar.DAY_OF_YEAR);
		
		if(curYear == year) {
			if(curDay == day) {
				return "today";
			}else if(curDay-1 == day) {
				return "yesterday";
			}else {
				SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
				return dt.format(cal.getTime());
			}
		}else {
			SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
			return dt.format(cal.getTime());
		}
	}

	@Override
	protected View newSectionView(Context context, Object section,
			ViewGroup parent) {
		return getLayoutInflater().inflate(
				R.layout.shellsafe_recent_calls_list_section, parent, false);
	}

	@Override
	protected void bindSectionView(View view, Context context, int position, Object section) {

		// Set the text for the header text views
		TextView dayName = (TextView) view.findViewById(R.id.recentcallsListItemSectionHeaderDayName);

		// The cast holds because getSectionFromCursor only returns strings.
		dayName.setText((String) section);
	}
	
	@Override
	protected View newItemView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = getLayoutInflater().inflate(mLayout, parent, false);
		final RowViewHolder rowViewHolder = new RowViewHolder();

		// The contact calls layout has no name view, so name stays null and bindItemView then
		// skips the contact lookup.
		if (mLayout == R.layout.shellsafe_contact_calls_list_item) {
			rowViewHolder.icon = (ImageView) view
					.findViewById(R.id.contactRecentcallsListItemIcon);
			rowViewHolder.name = null;
			rowViewHolder.date = (TextView) view
					.findViewById(R.id.contactRecentcallsListItemDate);
			rowViewHolder.duration = (TextView) view
					.findViewById(R.id.contactRecentcallsListItemDuration);
		} else {
			rowViewHolder.icon = (ImageView) view
					.findViewById(R.id.recentcallsListItemIcon);
			rowViewHolder.name = (TextView) view
					.findViewById(R.id.recentcallsListItemBuddyName);
			rowViewHolder.date = (TextView) view
					.findViewById(R.id.recentcallsListItemDate);
			rowViewHolder.duration = (TextView) view
					.findViewById(R.id.recentcallsListItemDuration);
		}

		view.setTag(rowViewHolder);
		return view;
	}

	@Override
	protected void bindItemView(View view, Context context, Cursor cursor) {
		final RowViewHolder rowViewHolder = (RowViewHolder) view.getTag();
		

		// A lookup error hides the whole row; a success sets it visible again, since a recycled
		// view may have been hidden before.
		if (rowViewHolder.name != null) {
			String contactName = null;

			try {
				String number = cursor.getString(numberColIndex);
				contactName = ServiceProvider.getDatabaseProvider()
						.getContactsDBHelper().uriToName(Sanitizer.sanitizeUri(number));

				rowViewHolder.contactStruct = ServiceProvider.getDatabaseProvider()
						.getContactsDBHelper()
						.getContactWithUri(Sanitizer.sanitizeUri(number));
				rowViewHolder.name.setText(contactName);
				view.setVisibility(View.VISIBLE);
				
			} catch (Exception ex) {
				view.setVisibility(View.GONE);
			}
		}

		long timeDuration = cursor.getLong(durationColIndex);
		Log.d(getClass().getName(),
				"Duration (in seconds): " + timeDuration);
		
		// Duration
		String convertedTime = null;

		// Duration is in seconds. Example: 3725 gives hours 1, minutes 125 / 60 = 2 and secs 5,
		// shown as "1h2m5s"; 65 gives "1m5s"; zero gives an empty text.
		int seconds = (int) timeDuration;
		int hours = seconds / 3600;
		int minutes = (int) (timeDuration % 3600) / 60;
		int secs = seconds % 60;
		
		if(timeDuration == 0) {
			convertedTime = "";
		}else if(hours != 0) {
			convertedTime = String.format("%dh%dm%ds", hours, minutes, secs);
		}else if(minutes != 0 || secs != 0){
			convertedTime = String.format("%dm%ds", minutes, secs);
		}
		rowViewHolder.duration.setText(convertedTime);				
		
		// Call type: 1 = incoming, 2 = outgoing, 3 = missed
		switch (cursor.getInt(typeColIndex)) {
		case 1: {
			rowViewHolder.icon
					.setImageResource(R.drawable.shellsafe_call_icon_received);
			break;
		}
		case 2: {
			rowViewHolder.icon
					.setImageResource(R.drawable.shellsafe_call_icon_out);
			break;
		}
		case 3: {
			rowViewHolder.icon
					.setImageResource(R.drawable.shellsafe_call_icon_missed);
			break;
		}
		default:
			break;
		}
		
		// A zero duration overrides the type icon with the missed-call icon.
		if(timeDuration == 0) {
			rowViewHolder.icon
			.setImageResource(R.drawable.shellsafe_call_icon_missed);
		}		
				
		//Date
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(cursor.getLong(dateColIndex));
		// Only the time of day is shown here; the day comes from the section header.
		SimpleDateFormat dt = new SimpleDateFormat("HH:mm");
		String dateFormat = dt.format(cal.getTime());

		rowViewHolder.date.setText(dateFormat);

		if (mCallListener != null) {
			// Methods are bound at row level
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The holder is read from the clicked view at click time, so the contact is
					// the one from the latest bind.
					final RowViewHolder rowViewHolder = (RowViewHolder) view
							.getTag();
					mCallListener.onCallAction(rowViewHolder.contactStruct);
				}
			});
		}
	}
	
	@Override
	protected int getMaxIndexerLength(){
		return 1;
	}
}
