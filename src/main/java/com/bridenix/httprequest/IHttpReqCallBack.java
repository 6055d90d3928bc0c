package com.bridenix.httprequest;

/**
 * Receiver of one HTTP reply. HttpRequests keeps callers by the name they give, and hands each
 * reply broadcast to the caller whose name it carries.
 */
public interface IHttpReqCallBack {

	String getHttpCallerName();

	void onHttpResponse(int status, byte[] data, String callerName);
}
