/*
 * Checks a license by sending a GET with a serial and secret to the license script path through
 * HttpRequests.doMutualHttpsGet, and passes the parsed CheckLicenseResponse to a listener.
 * checkUserLicense stores its arguments in fields and calls run, which reads them back.
 * onHttpResponse later uses the stored listener.
 */
package com.bridenix.httprequest;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.utils.Log;

public class CheckLicense implements IHttpReqCallBack {

    private IHttpCheckLicenseListener mListener = null;
    private String mUri = null;
    private String mSecret = null;
    private ISipSSLProvider sslProvider = null;

    public CheckLicense(ISipSSLProvider sslProvider) {
        this.sslProvider = sslProvider;
    }

    public void checkUserLicense(IHttpCheckLicenseListener aListener, String aUri, String aSecret) {
        mListener = aListener;
        mUri = aUri;
        mSecret = aSecret;
        run();
    }

    /**
     * Returns with no callback when no listener is stored. A null or empty secret or uri yields
     * LOCAL_ERROR at once, with no request sent.
     */
    public void run() {

        if (mListener == null) {
            return;
        }

        if ((mSecret == null) || (mSecret.equalsIgnoreCase(""))
                || (mUri == null) || (mUri.equalsIgnoreCase(""))) {
            CheckLicenseResponse result = new CheckLicenseResponse(HTTP_REQUEST_STATUS.LOCAL_ERROR);
            mListener.onLicenseChecked(result);
            return;
        }

        // For example, uri abc and secret xyz give the script path followed by
        // ?serial=abc&secret=xyz; both values are appended exactly as given.
        String url = HttpRequestUtils.getCheckLicenseScriptPath() + "?serial=" + mUri + "&secret=" + mSecret;

        HttpRequests.doMutualHttpsGet(this, sslProvider, url);
    }

    @Override
    public String getHttpCallerName() {
        return getClass().getName();
    }

    @Override
    public void onHttpResponse(final int status, final byte[] data, final String calledFrom) {
        Log.e(getClass().getName(), "onHttpResponse: Status: " + status);
        CheckLicenseResponse result;
        // Only null data gives LOCAL_ERROR here. The status code and caller name play no part in
        // the result, so non-null data is parsed whatever status came with it.
        if (data == null) {
            Log.e(getClass().getName(), "onHttpResponse: Data is null");
            result = new CheckLicenseResponse(HTTP_REQUEST_STATUS.LOCAL_ERROR);
        } else {
            result = new CheckLicenseResponse(new String(data));
        }

        mListener.onLicenseChecked(result);
    }
}
