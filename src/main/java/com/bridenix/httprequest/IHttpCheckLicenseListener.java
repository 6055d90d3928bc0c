/*
 * Receives the parsed answer to a licence check request.
 */
package com.bridenix.httprequest;

public interface IHttpCheckLicenseListener {

	void onLicenseChecked(CheckLicenseResponse response);
}
