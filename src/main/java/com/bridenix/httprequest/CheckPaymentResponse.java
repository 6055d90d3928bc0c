/*
 * Parses a payment-check reply into a serial, a secret, an activation flag and a user_info block
 * of personal and organization fields, and records the payment code that was checked. All parsed
 * values live in static fields. Every instance, including one built from a bare status, reads the
 * values of the most recent OK parse.
 */
package com.bridenix.httprequest;

import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckPaymentResponse extends BaseHttpResponse {

    /**
     * These keys are looked up inside the user_info object; note that city is read from the
     * locality key.
     */
    private static final String FIRST_NAME = "firstname";
    private static final String LAST_NAME = "lastname";
    private static final String CITY = "locality";
    private static final String ORGANIZATION = "organization";
    private static final String ORGANIZATION_UNIT = "organization_unit";
    private static final String TITLE = "title";
    private static final String MAIL = "mail";
    private static final String CODE = "code";
    /**
     * These three keys are read from the top level of the reply.
     */
    private static final String JSON_SERIAL_KEY = "serial";
    private static final String JSON_SECRET_KEY = "secret";
    private static final String JSON_NEED_ACTIVATION = "needActivation";

    /**
     * Starts true, so activation counts as required until an OK reply says otherwise.
     */
    private static Boolean needActivation = true;
    private static String firstName = null;
    private static String lastName = null;
    private static String city = null;
    private static String organization = null;
    private static String organizationUnit = null;
    private static String title = null;
    private static String mail = null;
    private static String code = null;
    private static String serial;
    private static String secret;
    /**
     * Set only by the JSON constructor, after the superclass has parsed, and kept even when the
     * reply's status is not OK.
     */
    private static String license;

    public CheckPaymentResponse(String jsonDocument, String paymentCode) {
        super(jsonDocument);
        license = paymentCode;
    }

    /**
     * Changes no static value, so license and the parsed fields keep whatever an earlier instance
     * set.
     */
    public CheckPaymentResponse(HTTP_REQUEST_STATUS httpStatus) {
        super(httpStatus);
    }

    /**
     * Unlike the other getters, these two are static and can be read without an instance.
     */
    public static String getFirstName() {
        return firstName;
    }

    public static String getLastName() {
        return lastName;
    }

    public String getCity() {
        return city;
    }

    public String getOrganization() {
        return organization;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public String getTitle() {
        return title;
    }

    public String getMail() {
        return mail;
    }

    public String getCode() {
        return code;
    }

    public String getSerial() {
        return serial;
    }

    public String getSecret() {
        return secret;
    }

    public String getLicense() {
        return license;
    }

    public Boolean getNeedActivation() {
        return needActivation;
    }

    @Override
    protected void updateFromObject(JSONObject jsonObject) throws JSONException {
        Log.e(getClass().getName(), "JSON OBject received");
        serial = Sanitizer.getStringFromJson(JSON_SERIAL_KEY, jsonObject);
        secret = Sanitizer.getStringFromJson(JSON_SECRET_KEY, jsonObject);
        // Any non-zero integer means activation is needed.
        needActivation = Sanitizer.getIntFromJson(JSON_NEED_ACTIVATION, jsonObject) != 0;
        // getJSONObject throws when user_info is missing. The serial, secret and flag above then
        // keep their new values, while the user fields below keep their old ones, because
        // BaseHttpResponse only prints the exception.
        JSONObject subObject = jsonObject.getJSONObject("user_info");
        firstName = Sanitizer.getStringFromJson(FIRST_NAME, subObject);
        lastName = Sanitizer.getStringFromJson(LAST_NAME, subObject);
        organization = Sanitizer.getStringFromJson(ORGANIZATION, subObject);
        organizationUnit = Sanitizer.getStringFromJson(ORGANIZATION_UNIT, subObject);
        city = Sanitizer.getStringFromJson(CITY, subObject);
        title = Sanitizer.getStringFromJson(TITLE, subObject);
        mail = Sanitizer.getStringFromJson(MAIL, subObject);
        code = Sanitizer.getStringFromJson(CODE, subObject);
    }
}
