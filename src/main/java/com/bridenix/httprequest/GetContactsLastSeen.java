/*
 * Refreshes the stored last-online time of every local contact from the server.
 * getRemoteContactsLastSeen collects one serial ID per contact from the contacts database and
 * posts them as a JSON array over the mutual HTTPS path. The later reply reaches onHttpResponse,
 * which parses it in updateContactsLastSeen and writes timestamps back to the same database.
 * Timestamps are rebuilt on the device from an age the server sends, so the device clock affects
 * the stored values.
 */
package com.bridenix.httprequest;

import android.content.Context;

import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.service.SipService;
import com.bridenix.service.firebase.util.FirebaseUtil;
import com.bridenix.service.impl.ISipSSLProviderImpl;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetContactsLastSeen implements IHttpReqCallBack {

	private Context context = null;
	
	public GetContactsLastSeen(Context ctx) {
		context = ctx;
	}
	
	public void getRemoteContactsLastSeen() {
		JSONArray jsonSerialArray = new JSONArray();
		try {
			// Each contact URI becomes one serial string in the array, and the request body is the
			// array's text, for example ["s1","s2"].
			for (ContactStruct contactStruct : SipService.getInstance().getDatabaseProvider().getContactsDBHelper().getAllContacts()) {
				jsonSerialArray.put(Sanitizer.getSerialIdFromUri(contactStruct.getUri()));
			}
			Log.e(FirebaseUtil.class.getName(), "getRemoteContactsLastSeen: Serials=" + jsonSerialArray);
			ISipSSLProviderImpl sslProvider = SipService.getInstance().getSSLProvider();
			// Without an SSL provider no request is sent, so no callback will follow.
			if (sslProvider == null) {
				return;
			}
			HttpRequests.doMutualHttpsPost(this, sslProvider, HttpRequestUtils.getContactsLastSeen(), jsonSerialArray.toString());
		} catch (Exception ex) {
			// Any failure while reading contacts or sending the request is only logged.
			Log.e(getClass().getName(), "getRemoteContactsLastSeen Exception", ex);
		}
	}
	
	@Override
	public String getHttpCallerName() {
		return this.getClass().getName();
	}

	@Override
	public void onHttpResponse(int iStatus, byte[] baData, String callerName) {
		Log.e(getClass().getName(), "onHttpResponse: Status: " + iStatus);
		
		// A missing body ends handling before the caller check, and nothing is updated.
		if (baData == null) {
			return;
		}
		if (!callerName.equalsIgnoreCase(getHttpCallerName())) {
			return;
		}
		
		String message = new String(baData);
		updateContactsLastSeen(message);
	}


	private void updateContactsLastSeen(String response) {
		Log.d(getClass().getName(), "updateContactsLastSeen: " + response);
		try {
			JSONObject jsonObject = new JSONObject(response);
			int status = jsonObject.getInt("status");
			// Only a status of 0 leads to reading lastSeenList. Any other value is logged and
			// ignored.
			if (status == 0) {
				JSONArray jsonArray = jsonObject.getJSONArray("lastSeenList");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject lastSeenEntry = jsonArray.getJSONObject(i);
					String serial = lastSeenEntry.getString("serial");
					long timeDifference = lastSeenEntry.getLong("timeDifference");
					
					// Each entry has its own try block, so one bad serial or database error does
					// not stop the remaining entries.
					try {
						long lastSavedTS = SipService.getInstance().getDatabaseProvider().getContactsDBHelper().getLastOnlineTimeStamp(Sanitizer.getUriFromSerial(serial, context));
						// timeDifference is subtracted from the device clock in milliseconds to
						// get an absolute time. For example, a clock of 1,000,000 minus 60,000
						// gives 940,000.
						long receivedTSConvert = System.currentTimeMillis() - timeDifference;
						// The stored time only moves forward: a computed time older than the saved
						// one is skipped, while an equal one is written again.
						if (lastSavedTS <= receivedTSConvert) {
							SipService.getInstance().getDatabaseProvider().getContactsDBHelper().saveOnlineTimestamp(Sanitizer.getUriFromSerial(serial, context), receivedTSConvert);
						}
					} catch (Exception ex) {
						Log.e(getClass().getName(), "Update last seen DB Exception", ex);
					}
				}
			} else {
				Log.e(getClass().getName(), "updateContactsLastSeen Status: " + status);
				
			}
		} catch (Exception ex) {
			Log.e(getClass().getName(), "updateContactsLastSeen Exception", ex);
		}
	}

}
