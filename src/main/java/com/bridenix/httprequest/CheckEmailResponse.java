/*
 * Parses the activated flag out of a check-email reply.
 */
package com.bridenix.httprequest;

import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckEmailResponse extends BaseHttpResponse {

    /**
     * This field is static, so every instance returns the value from the most recent OK parse; it
     * starts false.
     */
    private static Boolean activated = false;
    private static final String JSON_ACTIVATED = "activated";

    public CheckEmailResponse(String jsonDocument) {
        super(jsonDocument);

    }

    public CheckEmailResponse(HTTP_REQUEST_STATUS httpStatus) {
        super(httpStatus);
    }

    public Boolean getActivated() {
        return activated;
    }

    @Override
    protected void updateFromObject(JSONObject jsonObject) throws JSONException {
        // Only the integer 1 counts as activated. A missing key throws JSONException, which the
        // BaseHttpResponse constructor catches.
        activated = (jsonObject.getInt(JSON_ACTIVATED) == 1);

    }
}
