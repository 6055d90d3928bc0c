/*
 * Starts mutual-TLS GET, POST and DELETE calls through an ISipSSLProvider and routes each
 * asynchronous reply back to the object that asked for it. Before a call, the callback is stored
 * in a static map under its caller name, and that name is given to the provider. The receiver from
 * registerBRForHttpResponses later reads the name from the result intent and invokes that
 * callback's onHttpResponse. Replies that arrive as broadcasts are only delivered once that
 * receiver is registered.
 */
package com.bridenix.httprequest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.service.SipService;
import com.bridenix.service.impl.ISipSSLProviderImpl;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;

import java.util.HashMap;
import java.util.Map;

public class HttpRequests {

	/**
	 * Status passed to callbacks when the provider call throws RemoteException. It is also the
	 * default when a result intent has no status extra.
	 */
	public static final int HTTP_FAILURE_STATUS = -1;
	/**
	 * Plain HashMap that the request methods write and the receiver reads. Entries are only added
	 * or replaced, never removed, so each callback stays referenced after its reply.
	 */
	private static Map<String, IHttpReqCallBack> httpCallersMap = new HashMap<String, IHttpReqCallBack>();

	/**
	 * Uses the service-wide SSL provider. An empty URL or a missing provider ends the call without
	 * any callback, and resourceParams is only used for POST.
	 */
	public static void doHttpRequest(IHttpReqCallBack callBackObject, String resourceUrl, String resourceParams, HttpRequestType requestType)
	{
		Log.d(HttpRequests.class.getName(), "doHttpRequest: Caller=" + callBackObject + "; resource=" + resourceUrl);
		if (resourceUrl == null || resourceUrl.equalsIgnoreCase("")) {
			Log.e(callBackObject.getHttpCallerName(), "Resource is null or empty");
			return;
		}
		
		ISipSSLProviderImpl provider = SipService.getInstance().getSSLProvider();
		if (provider == null) {
			return;
		}
		switch (requestType) {
		case HTTP_POST:
			doMutualHttpsPost(callBackObject, provider, resourceUrl, resourceParams);
			break;
		case HTTP_GET:
			doMutualHttpsGet(callBackObject, provider, resourceUrl);
			break;
		case HTTP_DEL:
			doMutualHttpsDel(callBackObject, provider, resourceUrl);
			break;

		default:
			break;
		}
	}
	
	public static void registerBRForHttpResponses(Context ctx) {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("http.request.intent.action.get");
		iFilter.addAction("http.request.intent.action.post");
		iFilter.addAction("http.request.intent.action.del");
		BroadcastReceiver brHttpResponse = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Intents without a caller name, or with an unregistered one, are dropped
				// silently. A missing data extra reaches the callback as null.
				String callerName = intent.getStringExtra("http.request.caller.name");
				int status = intent.getIntExtra("http.response.status", HTTP_FAILURE_STATUS);
				byte[] data = intent.getByteArrayExtra("http.response.data");
				Log.e(HttpRequests.class.getName(), "Received response for " + callerName + "; status=" + status);
				if (callerName != null && httpCallersMap.containsKey(callerName)) {
					Log.e(HttpRequests.class.getName(), "Notify listeners with the given response");
					IHttpReqCallBack listener = httpCallersMap.get(callerName);
					// onReceive runs on the main thread by default, so the callback's response
					// handling runs there too.
					listener.onHttpResponse(status, data, callerName);
				}
			}
		};
		Receivers.registerNotExported(ctx, brHttpResponse, iFilter);
	}
	
	/**
	 * In the callbacks shown, the caller name is the class name, so all instances of one class
	 * share a single map slot and the latest one receives the replies.
	 */
	public static void saveHttpCallerName(IHttpReqCallBack object) {
		if (object.getHttpCallerName() == null) {
			return;
		}
		httpCallersMap.put(object.getHttpCallerName(), object);
	}

	public static void doMutualHttpsGet(IHttpReqCallBack callBackObject, ISipSSLProvider sslProvider, String resource) {
		// Registration happens first, so a request skipped because of a null provider or resource
		// still leaves the callback in the map.
		saveHttpCallerName(callBackObject);
		if(sslProvider != null && resource != null) {
			try {
				sslProvider.doHttpsGet(HttpRequestUtils.getCurrentServerAddress().getBytes(),
						HttpRequestUtils.getPort(resource), resource.getBytes(), HttpRequestUtils.verifyHostName(), callBackObject.getHttpCallerName());
			} catch (RemoteException e) {
				// A failed remote call is reported to the same callback before this method
				// returns, with status -1 and the exception text as the body.
				callBackObject.onHttpResponse(HTTP_FAILURE_STATUS, e.toString().getBytes(), callBackObject.getHttpCallerName());
				Log.e(HttpRequests.class.getName(), "HttpsRequestException: " + e.getMessage());
			}
		}
	}

	public static void doMutualHttpsPost(IHttpReqCallBack callBackObject, ISipSSLProvider sslProvider, String resource, String content) {
		saveHttpCallerName(callBackObject);
		if(sslProvider != null && resource != null) {
			try {
				// The host is the fixed server address and the port comes from the resource path.
				// Strings become bytes in the platform default charset, and null content is passed
				// as null rather than an empty array.
				sslProvider.doHttpsPost(HttpRequestUtils.getCurrentServerAddress().getBytes(),
						HttpRequestUtils.getPort(resource), resource.getBytes(),
						content == null ? null : content.getBytes(),
						HttpRequestUtils.verifyHostName(),
						callBackObject.getHttpCallerName());
			} catch (RemoteException e) {
				callBackObject.onHttpResponse(HTTP_FAILURE_STATUS, e.toString().getBytes(), callBackObject.getHttpCallerName());
				Log.e(HttpRequests.class.getName(), "HttpsRequestException: " + e.getMessage());
			}
		}
	}

	public static void doMutualHttpsDel(IHttpReqCallBack callBackObject, ISipSSLProvider sslProvider, String resource) {
		saveHttpCallerName(callBackObject);
		if(sslProvider != null && resource != null) {
			try {
				sslProvider.doHttpsDel(HttpRequestUtils.getCurrentServerAddress().getBytes(),
						HttpRequestUtils.getPort(resource), resource.getBytes(), 
						HttpRequestUtils.verifyHostName(), callBackObject.getHttpCallerName());
			} catch (RemoteException e) {
				callBackObject.onHttpResponse(HTTP_FAILURE_STATUS, e.toString().getBytes(), callBackObject.getHttpCallerName());
				Log.e(HttpRequests.class.getName(), "HttpsRequestException: " + e.getMessage());
			}
		}
	}

}
