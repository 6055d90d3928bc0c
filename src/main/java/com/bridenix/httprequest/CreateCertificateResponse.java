/*
 * Carries a request status plus the raw certificate bytes from the issuing call, keeping the body
 * unparsed instead of reading it as JSON.
 */
package com.bridenix.httprequest;

import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCertificateResponse extends BaseHttpResponse {
	
	private byte[] certificateData = null;

	public CreateCertificateResponse(HTTP_REQUEST_STATUS requestStatus, byte[] baData) {
		super(requestStatus);
		certificateData = baData;
	}

	@Override
	protected void updateFromObject(JSONObject jsonObject) throws JSONException {
		// Always throws, so this response is only meant to be built from a status and bytes, not
		// filled from a JSON object.
		throw new JSONException("Object not JSON seriazible");
	}
	
	public byte[] getCertificateData() {
		return certificateData;
	}
}
