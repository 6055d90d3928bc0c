/*
 * Holds the server host, path segments, ports and status codes from which request URLs and ports
 * are assembled. HttpRequestUtils joins the segments into paths. The public, personal and private
 * segments also select the port in its getPort, so segments and ports must stay paired.
 */
package com.bridenix.httprequest;

public class HttpRequestConstants {
	public final static String HTTPS_SCHEME = "https://";

	public static final String T4M_IP_ADDRESS = "voice-server.example";
	public static final String PATH_PREFIX = "/t4mServer";
	public static final String PERSONAL_URL_PATH = "/personal";
	public static final String PUBLIC_URL_PATH = "/public";
	public static final String PRIVATE_URL_PATH = "/private";
	public static final String CA_URL_PATH = "/cgi-bin/";
	public static final String API_VERSION_1 = "/api/v1.0";

	public static final String T4M_SUSPENDED = "/suspended";

	public static final String T4M_CONFERENCE = "/conference/";
	public static final String T4M_KEEPALIVE_USER = "/keepalive/user/";
	public static final String T4M_AGENDA_USER = "/agenda/user";
	public static final String T4M_AGENDA = "/agenda";
	public static final String T4M_GET_CONTACTS_LAST_SEEN = "/agenda/users_last_seen";
	public static final String T4M_GET_CONTACTS_VISIBILITY_BY_GROUPS = "/agenda/group_visibility";
	public static final String T4M_GET_AUTHORIZATION_TOKEN = "/storage/authorization";
	
	/**
	 * These values are compared against the int status passed to response callbacks. Success is 0
	 * here, not 200.
	 */
	public static final int HTTP_RESPONSE_OK 		= 0;
	public static final int HTTP_CLIENT_ERROR 	= 400;
	public static final int HTTP_SERVER_ERROR 	= 500;

	public final static String PHP_EXTENSION 		= ".php";
	/**
	 * These path fields are not final, so other code can reassign them at run time and change the
	 * paths built from them.
	 */
	public static String T4M_IS_ACTIVATED 	= "/t4mIsActivated";
	public static String T4M_GET_SERIAL 	= "/t4mGetSerial";
	public static String T4M_EXTEND 				= "/t4mExtend";
	public static String T4M_GET_SECRET 	= "/t4mGetSecret";
	public static String T4M_GET_DAYS 			= "/t4mGetDays";
	public static String T4M_KEEP_ALIVE 		= "/t4mKeepAlive";

/**
 * Each path group has its own port. Public, personal and private paths use their own ports, and
 * any other path uses the standard HTTPS port 443.
 */
public static final int PUBLIC_PORT = 8443;
public static final int PERSONAL_PORT = 8444;
public static final int PRIVATE_PORT = 8445;
public static final int SSL_SERVER_PORT = 443;

}
