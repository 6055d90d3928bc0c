/*
 * Receives the parsed answer to a payment code check.
 */
package com.bridenix.httprequest;

public interface IHttpCheckPaymentListener {

	void onPaymentChecked(CheckPaymentResponse response);
}
