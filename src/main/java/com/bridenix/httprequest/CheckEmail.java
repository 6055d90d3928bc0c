/*
 * Asks the server whether an email is activated for a SIP account, and hands the parsed
 * CheckEmailResponse to a listener. checkEmailValidation stores the listener and starts the
 * request through UserInfoValidation, passing this object as the callback. onHttpResponse then
 * turns the reply into a response for the stored listener.
 */
package com.bridenix.httprequest;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.utils.Log;

public class CheckEmail implements IHttpReqCallBack {

    private ISipSSLProvider sslProvider = null;
    private IHttpCheckEmailListener mListener = null;

    public CheckEmail(ISipSSLProvider sslProvider) {
        this.sslProvider = sslProvider;
    }

    /**
     * Does nothing, not even a callback, when the listener is null. A null or empty email or
     * account id is reported at once as LOCAL_ERROR, with no request sent.
     */
    public void checkEmailValidation(IHttpCheckEmailListener aListener, String callerMail, String accountSipId) {
        mListener = aListener;
        if (mListener == null) {
            return;
        }
        if ((accountSipId == null) || (accountSipId.equalsIgnoreCase(""))
                || (callerMail == null) || (callerMail.equalsIgnoreCase(""))) {
            CheckEmailResponse result = new CheckEmailResponse(HTTP_REQUEST_STATUS.LOCAL_ERROR);
            mListener.onEmailChecked(result);
            return;
        }

        UserInfoValidation ui = new UserInfoValidation();
        ui.checkEmail(this, sslProvider, callerMail, accountSipId);
    }

    @Override
    public String getHttpCallerName() {
        return getClass().getName();
    }

    @Override
    public void onHttpResponse(final int status, final byte[] data, final String calledFrom) {
        Log.e(getClass().getName(), "onHttpResponse: Status = " + status + "; CallerName = " + calledFrom);
        // Replies tagged with another caller name are dropped; the tag is matched
        // case-insensitively against this class's name.
        if (!calledFrom.equalsIgnoreCase(getHttpCallerName())) {
            return;
        }

        CheckEmailResponse result;
        // Any non-zero status becomes LOCAL_ERROR; the body is parsed only for status 0.
        if (status != 0) {
            result = new CheckEmailResponse(HTTP_REQUEST_STATUS.LOCAL_ERROR);
        } else {
            // new String(data) decodes the bytes with the platform default charset.
            result = new CheckEmailResponse(new String(data));
        }

        mListener.onEmailChecked(result);
    }
}
