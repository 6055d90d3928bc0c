package com.bridenix.httprequest;

import android.os.RemoteException;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.utils.Log;

/**
 * Hands the enrolment and licence requests to the SSL provider. The provider answers by broadcast
 * only, so the caller is saved under its name first; HttpRequests then routes the reply to it.
 * Without a provider, or when the provider call fails, the caller gets the failure status at once.
 */
public class UserInfoValidation {

	public void checkPaymentCode(IHttpReqCallBack callBack, ISipSSLProvider sslProvider, String code, String email) {
		HttpRequests.saveHttpCallerName(callBack);
		try {
			if (sslProvider == null) {
				throw new RemoteException("No SSL provider");
			}
			sslProvider.checkPaymentCode(code, email, callBack.getHttpCallerName());
		} catch (RemoteException e) {
			fail(callBack, e);
		}
	}

	public void checkEmail(IHttpReqCallBack callBack, ISipSSLProvider sslProvider, String userSerial, String userSecret) {
		HttpRequests.saveHttpCallerName(callBack);
		try {
			if (sslProvider == null) {
				throw new RemoteException("No SSL provider");
			}
			sslProvider.checkEmail(userSerial, userSecret, callBack.getHttpCallerName());
		} catch (RemoteException e) {
			fail(callBack, e);
		}
	}

	public void sendCSRs(IHttpReqCallBack callBack, ISipSSLProvider sslProvider, byte[] csr, String licenseCode) {
		HttpRequests.saveHttpCallerName(callBack);
		try {
			if (sslProvider == null) {
				throw new RemoteException("No SSL provider");
			}
			sslProvider.sendCSRs(csr, licenseCode, callBack.getHttpCallerName());
		} catch (RemoteException e) {
			fail(callBack, e);
		}
	}

	public void renewLicense(IHttpReqCallBack callBack, ISipSSLProvider sslProvider, String code, String userSerial) {
		HttpRequests.saveHttpCallerName(callBack);
		try {
			if (sslProvider == null) {
				throw new RemoteException("No SSL provider");
			}
			sslProvider.renewLicense(code, userSerial, callBack.getHttpCallerName());
		} catch (RemoteException e) {
			fail(callBack, e);
		}
	}

	private void fail(IHttpReqCallBack callBack, RemoteException e) {
		Log.e(UserInfoValidation.class.getName(), "Request not sent: " + e.getMessage());
		callBack.onHttpResponse(HttpRequests.HTTP_FAILURE_STATUS, e.toString().getBytes(), callBack.getHttpCallerName());
	}
}
