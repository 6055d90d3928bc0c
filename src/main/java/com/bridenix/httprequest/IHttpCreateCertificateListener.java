/*
 * Receives the server's answer to a certificate signing request.
 */
package com.bridenix.httprequest;

public interface IHttpCreateCertificateListener {

	void onCertificateCreated(CreateCertificateResponse response);
}
