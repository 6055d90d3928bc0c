package com.bridenix.ui.calls;

import com.bridenix.database.contacts.ContactStruct;

/**
 * Callback interface between the call log list fragment and the call log
 * adapter.
 */
public interface IOnCallListener {

	/**
	 * Callback when user selects an entry of the call log.
	 * 
	 * @param contact
	 *            The contact of the corresponding call entry
	 */
	void onCallAction(ContactStruct contact);
}
