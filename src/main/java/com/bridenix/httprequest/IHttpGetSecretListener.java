/*
 * Receives the parsed answer to a secret request.
 */
package com.bridenix.httprequest;

public interface IHttpGetSecretListener {

	void onSecretReceived(GetSecretResponse response);
}
