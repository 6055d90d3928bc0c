/*
 * Sends a sync request and deletes from the local contacts database each contact whose serial the
 * server returns as revoked. syncContacts posts the criteria to the sync data address, with this
 * object as the callback. onHttpResponse parses the body as a JSON array of serials. For each
 * serial, it resolves a contact URI through Sanitizer using the stored activity and deletes that
 * suspended contact. The progress dialog is dismissed at the end of every response.
 */
package com.bridenix.ui.datasynchronization;

import android.app.Activity;

import com.bridenix.httprequest.HttpRequestType;
import com.bridenix.httprequest.HttpRequestUtils;
import com.bridenix.httprequest.HttpRequests;
import com.bridenix.httprequest.IHttpReqCallBack;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import org.json.JSONArray;
import org.json.JSONException;

public class SynchronizeAgenda implements IHttpReqCallBack {

	private Activity activity;

	public SynchronizeAgenda(Activity activity) {
		this.activity = activity;
	}

	public void syncContacts(String criteria) {
		// Null or whitespace-only criteria send no request, so no onHttpResponse follows.
		if (criteria != null && !criteria.trim().equals("")) {
			Log.e(this.getClass().getName(), "Criteria : " + criteria);

			String resource = HttpRequestUtils.getSyncDataAddress();
			Log.d(this.getClass().getName(), "Resource : " + resource);

			HttpRequests.doHttpRequest(this, resource, criteria, HttpRequestType.HTTP_POST);
		}
	}

	private void retrieveRevokedSerialsAndDeleteFromLocalDB(String serials)
			throws JSONException {
		Log.e(this.getClass().getName(), "Revoked serials : " + serials);
		if (serials != null && !serials.trim().equalsIgnoreCase("")) {
			// A body that is not a JSON array throws here, before any deletion. A failure on a
			// later entry leaves the earlier deletions in place; onHttpResponse catches the
			// exception.
			JSONArray serialArray = new JSONArray(serials);

			for(int i = 0; i < serialArray.length(); i++) {
				Log.d(this.getClass().getName(), "Serials : " + serialArray.getString(i));
				ServiceProvider.getDatabaseProvider().getContactsDBHelper().deleteSuspendedContact(Sanitizer.getUriFromSerial(serialArray.getString(i),activity));
			}
			// onHttpResponse dismisses the progress dialog again on every path.
			AlertDialogFactory.dismissProgressDialog();
		} else {
			Log.e(this.getClass().getName(), "serials is null");
		}
	}

	@Override
	public String getHttpCallerName() {
		return this.getClass().getName();
	}

	@Override
	public void onHttpResponse(int statusCode, byte[] response,
							   String callerName) {
		// Only a successful answer's non-blank body is parsed.
		Log.e(this.getClass().getName(), "onHttpResponse: Status: " + statusCode);

		// Status 0 is treated as success. For example, status 0 with the body ["A1"] deletes one
		// contact. Any other status, or a null body, is only logged.
		if (statusCode == 0 && response != null) {
			String serials = new String(response);
			if(!("").equalsIgnoreCase(serials.trim())){
				try {
					this.retrieveRevokedSerialsAndDeleteFromLocalDB(serials);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				Log.e(this.getClass().getName(), "Response is null");
			}
		}else{
			Log.e(this.getClass().getName(), "onHttpResponse: Data is null");
		}
		// Runs after every branch, including a caught parsing exception, so the dialog never stays
		// open once a response arrives.
		AlertDialogFactory.dismissProgressDialog();
	}
}
