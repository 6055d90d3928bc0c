/*
 * Parses the login, renew and warning day counts from a license-check reply.
 */
package com.bridenix.httprequest;

import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckLicenseResponse extends BaseHttpResponse {

    /**
     * The counts are static, so all instances share them. They show the values from the latest OK
     * parse, or 0 if none has happened.
     */
    private static int loginDays;
    private static int renewDays;
    private static int warningDays;
    private static final String JSON_LOGIN_DAYS_KEY = "loginDays";
    private static final String JSON_RENEW_DAYS_KEY = "renewDays";
    private static final String JSON_WARNING_DAYS_KEY = "warningDays";

    public CheckLicenseResponse(String jsonDocument) {
        super(jsonDocument);

    }

    public CheckLicenseResponse(HTTP_REQUEST_STATUS httpStatus) {
        super(httpStatus);
    }

    public int getLoginDays() {
        return loginDays;
    }

    public int getRenewDays() {
        return renewDays;
    }

    public int getWarningDays() {
        return warningDays;
    }

    @Override
    protected void updateFromObject(JSONObject jsonObject) throws JSONException {
        // The keys are read in this order. If one is missing, getInt throws: the counts already
        // read keep their new values, and the later ones keep their old values.
        loginDays = jsonObject.getInt(JSON_LOGIN_DAYS_KEY);
        renewDays = jsonObject.getInt(JSON_RENEW_DAYS_KEY);
        warningDays = jsonObject.getInt(JSON_WARNING_DAYS_KEY);
    }
}
