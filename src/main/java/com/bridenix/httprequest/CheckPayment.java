/*
 * Validates a payment code, optionally with an email, through UserInfoValidation, and passes a
 * CheckPaymentResponse to a listener. checkPaymentCode stores the listener and code in fields.
 * onHttpResponse later reads them to build the result and tag it with the code.
 */
package com.bridenix.httprequest;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.utils.Log;

public class CheckPayment implements IHttpReqCallBack {

    private ISipSSLProvider sslProvider = null;
    private IHttpCheckPaymentListener mListener = null;
    private String mCode = null;
    private String mEmail = null;

    public CheckPayment(ISipSSLProvider sslProvider) {
        this.sslProvider = sslProvider;
    }

    /**
     * Returns silently, with no callback, when the listener is null or the code is null or empty.
     * The email may be null and is passed on unchecked.
     */
    public void checkPaymentCode(IHttpCheckPaymentListener aListener, String aCode, String aEmail) {
        if (aListener == null) {
            return;
        }

        if ((aCode == null) || (aCode.equalsIgnoreCase(""))) {
            return;
        }
        mListener = aListener;
        mCode = aCode;
        mEmail = aEmail;

        if (mListener == null) {
            return;
        }

        if (mCode == null) {
            CheckPaymentResponse result = new CheckPaymentResponse(HTTP_REQUEST_STATUS.INVALID_LICENSE);
            mListener.onPaymentChecked(result);
            return;
        }

        UserInfoValidation ui = new UserInfoValidation();
        ui.checkPaymentCode(this, sslProvider, mCode, mEmail);
    }

    @Override
    public String getHttpCallerName() {
        return getClass().getName();
    }

    @Override
    public void onHttpResponse(final int status, final byte[] data, final String calledFrom) {
        Log.e(getClass().getName(), "onHttpResponse: Status = " + status + "; CallerName = " + calledFrom);
        // Replies whose caller name differs from this class's name, compared case-insensitively,
        // are ignored.
        if (!calledFrom.equalsIgnoreCase(getHttpCallerName())) {
            return;
        }

        CheckPaymentResponse result;
        // A non-zero status gives LOCAL_ERROR. On status 0 the body is parsed and the stored code
        // is handed over as the license.
        if (status != 0) {
            result = new CheckPaymentResponse(HTTP_REQUEST_STATUS.LOCAL_ERROR);
        } else {
            String response = new String(data);
            result = new CheckPaymentResponse(response, mCode);
            Log.e(getClass().getName(), "Response received");
        }

        mListener.onPaymentChecked(result);
    }
}
