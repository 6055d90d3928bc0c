/*
 * Fetches a secret from the server with a mutual HTTPS GET and hands the resulting
 * GetSecretResponse to a listener. getSecret records the listener and starts the request.
 * onHttpResponse, called later with the body, builds the response and notifies that listener.
 */
package com.bridenix.httprequest;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.utils.Log;

public class GetSecret implements IHttpReqCallBack {

	IHttpGetSecretListener mListener = null;
	ISipSSLProvider sslProvider = null;

	public GetSecret(ISipSSLProvider sslProvider) {
		this.sslProvider = sslProvider;
	}

	public void getSecret(IHttpGetSecretListener listener) {
		mListener = listener;
		// With a null listener no request is sent.
		if (mListener == null) {
			return;
		}
		String url = HttpRequestUtils.getGetSecretScriptPath();
		HttpRequests.doMutualHttpsGet(this, sslProvider, url);
	}

	@Override
	public String getHttpCallerName() {
		return this.getClass().getName();
	}

	@Override
	public void onHttpResponse(int iStatus, byte[] baData, String callerName) {
		Log.e(getClass().getName(), "onHttpResponse: Status: " + iStatus);

		GetSecretResponse responseObject = null;
		// A missing body becomes a LOCAL_ERROR response. Otherwise the body text goes to the
		// String constructor of GetSecretResponse.
		if (baData == null) {
			Log.e(getClass().getName(), "onHttpResponse: Data is null");
			responseObject = new GetSecretResponse(
					HTTP_REQUEST_STATUS.LOCAL_ERROR);
		} else {
			responseObject = new GetSecretResponse(new String(baData));
		}
		mListener.onSecretReceived(responseObject);
	}

}
