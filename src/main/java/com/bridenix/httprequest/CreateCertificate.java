/*
 * Submits a certificate signing request together with an activation code, and passes the outcome
 * to one listener as a CreateCertificateResponse. issueCertificate checks the input and hands the
 * work to UserInfoValidation, with this object as the callback. The reply arrives later through
 * onHttpResponse, which maps the numeric status onto HTTP_REQUEST_STATUS. Both calls share the
 * listener field, so a second issueCertificate made before the reply replaces who gets notified.
 */
package com.bridenix.httprequest;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.utils.Log;

public class CreateCertificate implements IHttpReqCallBack {

	private ISipSSLProvider sslProvider = null;
	private IHttpCreateCertificateListener listener = null;

	public CreateCertificate(ISipSSLProvider sslProvider) {
		this.sslProvider = sslProvider;
	}

	public void issueCertificate(IHttpCreateCertificateListener listener,
			byte[] csr, String activationCodeVal) {
		// A null listener means nobody could receive the result, so the request is dropped before
		// any work is done.
		if (listener == null) {
			return;
		}
		this.listener = listener;
		// Empty CSR bytes or an empty activation code are answered at once with LOCAL_ERROR, and
		// no network call is made.
		if (csr != null && csr.length != 0
				&& activationCodeVal != null
				&& !activationCodeVal.equalsIgnoreCase("")) {
			UserInfoValidation userInfoValidation = new UserInfoValidation();
			userInfoValidation.sendCSRs(this, sslProvider, csr, activationCodeVal);
		} else // returnez eroare
		{
			listener.onCertificateCreated(new CreateCertificateResponse(
					HTTP_REQUEST_STATUS.LOCAL_ERROR, null));
		}
	}

	@Override
	public String getHttpCallerName() {
		return this.getClass().getName();
	}

	@Override
	public void onHttpResponse(int iStatus, byte[] baData, String callerName) {
		Log.e(getClass().getName(), "onHttpResponse: Status = " + iStatus + "; CallerName = " + callerName);
		
		// Responses tagged with another caller name are ignored. The expected name is this class's
		// fully qualified name.
		if (!callerName.equalsIgnoreCase(getHttpCallerName())) {
			return;
		}
		
		// Any status other than the three constants, such as the -1 failure status from
		// HttpRequests, stays LOCAL_ERROR. For example, 500 becomes SERVER_ERROR and 0 becomes OK.
		HTTP_REQUEST_STATUS iCurrentStatus = HTTP_REQUEST_STATUS.LOCAL_ERROR;
		switch (iStatus) {
		case HttpRequestConstants.HTTP_RESPONSE_OK:
			iCurrentStatus = HTTP_REQUEST_STATUS.OK;
			break;
		case HttpRequestConstants.HTTP_CLIENT_ERROR:
			iCurrentStatus = HTTP_REQUEST_STATUS.LOCAL_ERROR;
			break;
		case HttpRequestConstants.HTTP_SERVER_ERROR:
			iCurrentStatus = HTTP_REQUEST_STATUS.SERVER_ERROR;
			break;
		default:
			break;
		}

        if(baData != null) {
            Log.e(getClass().getName(), "onHttpResponse: Data=" + new String(baData));
        }

		// The raw body is passed on whatever the status, so on error the listener may receive
		// error text instead of certificate bytes.
		CreateCertificateResponse responseObject = new CreateCertificateResponse(iCurrentStatus, baData);
		listener.onCertificateCreated(responseObject);
	}
}
