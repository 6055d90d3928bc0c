/*
 * Parses a JSON string into a store-file token and an external URL, and renders both as text.
 */
package com.bridenix.file_transfer.model.dto;

import com.bridenix.utils.Log;
import com.bridenix.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTokenDto {

    public static String STORE_FILE_TOKEN_KEY = "storeFileToken";
    public static String EXTERNAL_URL_KEY = "externalUrl";

    private String storeFileToken;
    private String externalUrl;

    public String getStoreFileToken() {
        return storeFileToken;
    }

    public void setStoreFileToken(String storeFileToken) {
        this.storeFileToken = storeFileToken;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    /**
     * Returns null only for input that StringUtil.isEmpty rejects; any other input yields an
     * object. If the text is not valid JSON or a key is missing, getString throws and the error is
     * logged. Any field not yet read stays null, so callers must check both getters. For example,
     * {storeFileToken: a} sets the token to a and leaves the URL null.
     */
    public static AuthTokenDto build(String data) {
        if(StringUtil.isEmpty(data)) {
            return null;
        }

        AuthTokenDto authTokenDto = new AuthTokenDto();

        String storeFileToken = null;
        String externalUrl = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            storeFileToken = jsonObject.getString(STORE_FILE_TOKEN_KEY);
            externalUrl = jsonObject.getString(EXTERNAL_URL_KEY);
        } catch (JSONException e) {
            Log.e(AuthTokenDto.class.getName(), "Build token info exception", e);
        }

        authTokenDto.setStoreFileToken(storeFileToken);
        authTokenDto.setExternalUrl(externalUrl);

        return authTokenDto;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{ ").append("storeFileToken=").append(storeFileToken).
                append(", externalUrl=").append(externalUrl).append(" }");
        return stringBuilder.toString();
    }
}
