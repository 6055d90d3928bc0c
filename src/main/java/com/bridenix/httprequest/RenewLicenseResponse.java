/*
 * Holds the licence renewal answer, built either from its JSON or from a bare status.
 */
package com.bridenix.httprequest;

import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to /public/t4mExtend: only its status is used.
 */
public class RenewLicenseResponse extends BaseHttpResponse {

    public RenewLicenseResponse(String jsonDocument) {
        super(jsonDocument);
    }

    public RenewLicenseResponse(HTTP_REQUEST_STATUS httpStatus) {
        super(httpStatus);
    }

    /**
     * Left empty because no field of the body is read; only the status kept by BaseHttpResponse
     * remains.
     */
    @Override
    protected void updateFromObject(JSONObject jsonObject) throws JSONException {
    }
}
