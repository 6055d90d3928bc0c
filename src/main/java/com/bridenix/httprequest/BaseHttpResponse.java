/*
 * Base for typed server replies. A reply is built either directly from a known status, or by
 * parsing a JSON body whose status field is mapped through HttpRequestUtils. Subclasses fill their
 * own fields in updateFromObject, which runs only when that status is OK.
 */
package com.bridenix.httprequest;

import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseHttpResponse {

    private static final String JSON_STATUS_KEY = "status";
    /**
     * Stays LOCAL_ERROR when the JSON constructor gets null or the body cannot be parsed before
     * the status is read.
     */
    private HTTP_REQUEST_STATUS status = HTTP_REQUEST_STATUS.LOCAL_ERROR;

    public BaseHttpResponse(HTTP_REQUEST_STATUS httpStatus) {
        this.status = httpStatus;
    }

    public BaseHttpResponse(String jsonDocument) {
        if (jsonDocument == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonDocument);
            status = HttpRequestUtils.getStatusForCode(jsonObject.getString(JSON_STATUS_KEY));

            if (status == HTTP_REQUEST_STATUS.OK) {
                updateFromObject(jsonObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public HTTP_REQUEST_STATUS getStatus() {
        return status;
    }
    
    public void setStatus(HTTP_REQUEST_STATUS status) {
        this.status = status;
    }

    protected abstract void updateFromObject(JSONObject jsonObject) throws JSONException;
}
