/*
 * Reads the secret field from a server JSON reply, or records only a status when there is no reply
 * body.
 */
package com.bridenix.httprequest;

import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSecretResponse extends BaseHttpResponse {

	private static final String JSON_SECRET = "secret";
	/**
	 * The field is static, so its value is shared by all instances. A status-only response still
	 * returns whatever secret was last parsed, or null if none was.
	 */
	private static String secret = null;

	public GetSecretResponse(String jsonObject) {
		super(jsonObject);
	}

	public GetSecretResponse(HTTP_REQUEST_STATUS status) {
		super(status);
	}

	public String getSecret() {
		return secret;
	}

	@Override
	protected void updateFromObject(JSONObject jsonObject) throws JSONException {
		// getString throws if the key is missing, which leaves the previously shared value in
		// place.
		secret = jsonObject.getString(JSON_SECRET);
	}

}
