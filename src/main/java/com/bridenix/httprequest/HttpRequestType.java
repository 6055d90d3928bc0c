/*
 * Names the three request methods that HttpRequests.doHttpRequest switches on.
 */
package com.bridenix.httprequest;

public enum HttpRequestType {
	HTTP_GET,
	HTTP_POST,
	HTTP_DEL
}
