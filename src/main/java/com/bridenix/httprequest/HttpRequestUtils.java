/*
 * Turns server status strings into HTTP_REQUEST_STATUS values and maps those values to title and
 * message string resources for enrollment errors. It also builds the path and port for each server
 * call. Paths are concatenations of the segment constants, and getPort picks the port from the
 * segment a path contains, so the two must agree. HttpRequests reads the host, port and hostname
 * flag from here for every request.
 */
package com.bridenix.httprequest;

import static com.bridenix.httprequest.HttpRequestConstants.*;

import com.bridenix.R;

public class HttpRequestUtils {

	/**
	 * Server status codes arrive as decimal strings and are matched case-insensitively in
	 * getStatusForCode.
	 */
	private static final String T4M_OK_STATUS = "0";
	
	private static final String T4M_INVALID_SERIAL_STATUS = "11";
	private static final String T4M_ACTIVATION_CODE_STATUS = "13";
	private static final String T4M_INVALID_MAIL_STATUS = "12";
	private static final String T4M_PAYMENT_CODE_ERROR_STATUS = "7";
	private static final String T4M_TRY_LATER_STATUS = "10";
	private static final String T4M_NO_RESULTS = "14";
	private static final String T4M_INVALID_INPUT_STATUS = "3";
	private static final String T4M_LOCAL_ERROR_STATUS = "15";
	
	private static final String T4M_RANDOM_ERROR_STATUS = "9";
	private static final String T4M_DATABASE_ERROR_STATUS = "4";
	private static final String T4M_SEND_MAIL_ERROR_STATUS = "5";
	private static final String T4M_GENERAL_ERROR_STATUS = "6";

	public enum HTTP_REQUEST_STATUS {
		OK,
		INVALID_LICENSE,
		INVALID_EMAIL,
		TRY_AGAIN_LATER,
		SERVER_ERROR,
		LOCAL_ERROR,
		PENDING
	}

	/**
	 * Checks run in a fixed order: null or empty, then OK, the four invalid-license codes, invalid
	 * mail, try later and local error. Any other string falls through to SERVER_ERROR, including
	 * the database error code 4 and non-numeric text. For example, "14" gives INVALID_LICENSE and
	 * "99" gives SERVER_ERROR.
	 */
	public static HTTP_REQUEST_STATUS getStatusForCode(String sStatus) {
		if (sStatus == null || sStatus.equalsIgnoreCase("")) // local error
		{
			return HTTP_REQUEST_STATUS.LOCAL_ERROR;
		}
		else if (sStatus.equalsIgnoreCase(T4M_OK_STATUS)) // ok
		{
			return HTTP_REQUEST_STATUS.OK;
		}
		else if (sStatus.equalsIgnoreCase(T4M_INVALID_INPUT_STATUS)
				|| sStatus.equalsIgnoreCase(T4M_PAYMENT_CODE_ERROR_STATUS)
				|| sStatus.equalsIgnoreCase(T4M_INVALID_SERIAL_STATUS)
				|| sStatus.equalsIgnoreCase(T4M_NO_RESULTS)) // invalid code
		{
			return HTTP_REQUEST_STATUS.INVALID_LICENSE;
		}
		else if (sStatus.equalsIgnoreCase(T4M_INVALID_MAIL_STATUS)) // invalid
																	// email
		{
			return HTTP_REQUEST_STATUS.INVALID_EMAIL;
		}
		else if (sStatus.equalsIgnoreCase(T4M_TRY_LATER_STATUS)) // try again
																	// later
		{
			return HTTP_REQUEST_STATUS.TRY_AGAIN_LATER;
		}
		else if (sStatus.equalsIgnoreCase(T4M_LOCAL_ERROR_STATUS)) {
			return HTTP_REQUEST_STATUS.LOCAL_ERROR;
		}

		else // server error
		{
			return HTTP_REQUEST_STATUS.SERVER_ERROR;
		}
	}

	/**
	 * Returns null for OK, so callers must check for null before reading title and message.
	 * PENDING falls to the default case and shares LOCAL_ERROR's connection-error text. A null
	 * status throws NullPointerException at the switch.
	 */
	public static EnrollmentErrorMessage getErrorMessageForStatus(HTTP_REQUEST_STATUS status) {
		EnrollmentErrorMessage eMessage = null;
		switch(status) {
		case INVALID_EMAIL:
			eMessage = new EnrollmentErrorMessage(R.string.certificateCreatePaymentCheckEmailErrorTitle, R.string.certificateCreatePaymentCheckEmailErrorMessage);
			break;
		case INVALID_LICENSE:
			eMessage = new EnrollmentErrorMessage(R.string.certificateCreatePaymentCheckInvalidSerialTitle, R.string.certificateCreatePaymentCheckInvalidSerialMessage);
			break;
		case OK:
			eMessage = null;
			break;
		case SERVER_ERROR:
			eMessage = new EnrollmentErrorMessage(R.string.certificateCreatePaymentCheckServerErrorTitle, R.string.certificateCreatePaymentCheckServerErrorMessage);
			break;
		case TRY_AGAIN_LATER:
			eMessage = new EnrollmentErrorMessage(R.string.certificateCreatePaymentCheckTryAgainTitle, R.string.certificateCreatePaymentCheckTryAgainMessage);
			break;
		case LOCAL_ERROR:
		default:
			eMessage = new EnrollmentErrorMessage(R.string.certificateCreatePaymentCheckLocalErrorTitle, R.string.certificateCreatePaymentCheckConnectionErrorMessage);
			break;
		
		}
		return eMessage;
	}
	
	/**
	 * Pair of Android string resource IDs for a dialog title and body, held in public mutable
	 * fields.
	 */
	public static class EnrollmentErrorMessage {
		public int title = 0;
		public int message = 0;
		public EnrollmentErrorMessage(int title, int message) {
			this.title = title;
			this.message = message;
		}
	}
	
	/**
	 * Each path getter prefixes its endpoint with a group segment, and that segment later decides
	 * the port in getPort. For example, getContactsLastSeen gives
	 * /personal/agenda/users_last_seen, which maps to port 8444.
	 */
	public static String getSyncDataAddress() 
	{
		return PERSONAL_URL_PATH + T4M_SUSPENDED;
	}

	public static String getConferenceRestPath() 
	{
		return PERSONAL_URL_PATH + T4M_CONFERENCE;
	}
	
	public static String getContactDetails() 
	{
		return PERSONAL_URL_PATH + T4M_AGENDA_USER;
	}
	
	public static String getZTARestPath() 
	{
		return PERSONAL_URL_PATH + T4M_AGENDA;
	}
	
	public static String getContactUserAgent() 
	{
		return PERSONAL_URL_PATH + T4M_KEEPALIVE_USER;
	}
	
	public static String getContactsLastSeen() {
		return PERSONAL_URL_PATH + T4M_GET_CONTACTS_LAST_SEEN;
	}
	
	public static String getContactsVisibility() {
		return PERSONAL_URL_PATH + T4M_GET_CONTACTS_VISIBILITY_BY_GROUPS;
	}

	public static String getAuthTokenPath() {
		return PERSONAL_URL_PATH + T4M_GET_AUTHORIZATION_TOKEN;
	}
	
	public static String getCurrentServerAddress() {
		return T4M_IP_ADDRESS;
	}

	/**
	 * Only the first argument is used, and segments are tested in the order public, personal,
	 * private by substring match, so /public/personal gets 8443. Calling with no argument or a
	 * null path throws inside the try and gives 443, as does any path with none of the segments.
	 */
	public static int getPort(String... url) {
		try {
			String path = url[0];
			if (path.contains(PUBLIC_URL_PATH)) {
				return PUBLIC_PORT;
			} else if (path.contains(PERSONAL_URL_PATH)) {
				return PERSONAL_PORT;
			} else if (path.contains(PRIVATE_URL_PATH)) {
				return PRIVATE_PORT;
			} else if (path.contains(CA_URL_PATH)) {
				return SSL_SERVER_PORT;
			} else {
				return SSL_SERVER_PORT;
			}
		} catch (Exception e) {
			return SSL_SERVER_PORT;
		}
	}

	/**
	 * HttpRequests passes this value to the SSL provider with every request as its verify-hostname
	 * flag.
	 */
	public static boolean verifyHostName()
	{
		return true;
	}

	/**
	 * The script paths below use the public or personal segment, so getPort sends them to 8443 or
	 * 8444 respectively.
	 */
	public static String getCheckEmailScriptPath() {
		return PUBLIC_URL_PATH + T4M_IS_ACTIVATED;
	}

	public static String getCheckPaymentScriptPath() {
		return PUBLIC_URL_PATH + T4M_GET_SERIAL;
	}

	public static String getRenewLicenseScriptPath() {
		return PUBLIC_URL_PATH + T4M_EXTEND;
	}

	public static String getCheckLicenseScriptPath() {
		return PERSONAL_URL_PATH + T4M_GET_DAYS;
	}

	public static String getGetSecretScriptPath() {
		return PERSONAL_URL_PATH + T4M_GET_SECRET;
	}

	public static String getKeepAliveScriptPath() {
		return PERSONAL_URL_PATH + T4M_KEEP_ALIVE;
	}

	/**
	 * This path contains /cgi-bin/ and none of the group segments, so getPort gives 443.
	 */
	public static String getIssueCertificateScriptPath() {
		return CA_URL_PATH + "fastenroll/fastenroll";
	}

}
