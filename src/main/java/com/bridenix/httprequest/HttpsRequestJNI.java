/*
 * Declares native GET, POST and DELETE entry points. Host, URL, chain, client certificate and
 * optional POST content are passed as byte arrays, each followed by its length, along with a
 * ReturnStructure for the response and an int result.
 */
package com.bridenix.httprequest;

import com.bridenix.utils.ReturnStructure;

public class HttpsRequestJNI {

	/**
	 * The native side receives each length separately from its array, so callers must pass the
	 * matching array length. The hostname flag is an int rather than a boolean.
	 */
	public final static native int doHttpsGet(
			ReturnStructure response,
			byte[] host,
			int hostLen,
			byte[] url,
			int urlLen,
			byte[] chain,
			int chainLen,
			int port,
			byte[] clientCert,
			int clientCertLen,
			int verifyHostname // 1 if ssl verify is true
	);

	public final static native int doHttpsPost(
			ReturnStructure response,
			byte[] host,
			int hostLen,
			byte[] url,
			int urlLen,
			byte[] chain,
			int chainLen,
			int port,
			byte[] postContent,
			int postContentLen,
			byte[] clientCert,
			int clientCertLen,
			int verifyHostname // 1 if ssl verify is true
	);

	public final static native int doHttpsDel(
			ReturnStructure response,
			byte[] host,
			int hostLen,
			byte[] url,
			int urlLen,
			byte[] chain,
			int chainLen,
			int port,
			byte[] clientCert,
			int clientCertLen,
			int verifyHostname // 1 if ssl verify is true
	);

}
