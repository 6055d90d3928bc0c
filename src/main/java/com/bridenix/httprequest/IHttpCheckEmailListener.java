/*
 * Receives the parsed answer to an email check request.
 */
package com.bridenix.httprequest;

public interface IHttpCheckEmailListener {

	void onEmailChecked(CheckEmailResponse response);
}
