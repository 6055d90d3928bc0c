/*
 * Turns remote binder calls into HTTPS requests that run in the background on the SipService
 * executor and report their results through broadcasts to the service's own package. Each request
 * method posts a SipRunnable that does the work and then, in a finally block, broadcasts the
 * caller name, a status code and any response bytes, so a broadcast goes out on failure as well as
 * on success. GET, DELETE and POST go through HttpsRequestJNI, which fills a ReturnStructure. The
 * payment, certificate, license and email calls instead open HttpsURLConnection requests to the
 * server address and script paths given by HttpRequestUtils. A status of 0 means success;
 * otherwise it holds the failure code.
 */
package com.bridenix.service.impl;

import android.content.Intent;
import android.os.RemoteException;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.httprequest.HttpRequestUtils;
import com.bridenix.httprequest.HttpRequests;
import com.bridenix.httprequest.HttpSSLTrust;
import com.bridenix.httprequest.HttpsRequestJNI;
import com.bridenix.service.SipService;
import com.bridenix.utils.Log;
import com.bridenix.utils.ReturnStructure;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

/**
 * Every method except getChain returns as soon as its work is posted, so binder callers learn the
 * outcome only from the broadcast carrying their callerName.
 */
public class ISipSSLProviderImpl extends ISipSSLProvider.Stub {
	/**************************************************************************
	 *                             Fields
	 **************************************************************************/
	private SipService mService = null;

	/**
	 * The service supplies the executor, the user account service, the package name used to
	 * address broadcasts, and the broadcast call itself.
	 */
	public ISipSSLProviderImpl(SipService service){
		mService = service;
	}

	/**
	 * Runs synchronously on the binder thread by delegating to the user account service, unlike
	 * the request methods.
	 */
	public byte[] getChain() throws RemoteException {
		return mService.getUserAccountService().getChain();
	}
	
	/**
	 * setPackage limits delivery to receivers in the service's own package; receivers read the
	 * caller name, status and data from the three extras set here.
	 */
	private synchronized void sendBroadcast(String intentAction, String callerName, int status, byte[] data){
		Intent intent = new Intent();
		intent.setAction(intentAction);
		intent.putExtra("http.request.caller.name", callerName);
		intent.putExtra("http.response.status", status);
		intent.putExtra("http.response.data", data);
		intent.setPackage(mService.getPackageName());
		mService.sendBroadcast(intent);
	}
	
	/**
	 * Throwing here sends the job into its catch block, so the broadcast for that request carries
	 * the initial status -1 and null data; a port of 0 is rejected along with negative ones.
	 */
	private synchronized void sanityChecks(int port, byte[] hostname, byte[] resource) throws Exception{
		if(hostname == null){
			throw new Exception("Hostname is null");
		}
		if(port <= 0){
			throw new Exception("Port < 0");
		}
		if(resource == null){
			throw new Exception("Resource is null");
		}
		Log.e(getClass().getName(), "Sanity Checks: portname, hostname, resource - OK");
	}

	public void doHttpsGet(byte[] hostname, final int port, byte[] resource, boolean verifyHostname, final String callerName) throws RemoteException {
		//JNI - call
		final byte[] mHostname = hostname != null ? Arrays.copyOf(hostname, hostname.length) : null;
		// The copies are made before posting, so later changes to the caller's arrays cannot reach
		// the job running on the executor.
		final byte[] mResource = resource != null ? Arrays.copyOf(resource, resource.length) : null;
		// doRun executes later on the executor thread, not inside this binder call.
		mService.getExecutor().post(new SipService.SipRunnable("doHttpsGet") {
			private String TAG = ISipSSLProviderImpl.class.getName();
			@Override
			protected void doRun() throws SipService.SameThreadException {
				// -1 is what gets broadcast if sanityChecks or anything else throws before the
				// native call returns.
				int status = -1;
				byte[] responseDatas = null;
				try{
					sanityChecks(port, mHostname, mResource);
					Log.d(TAG, "doHttpsGet: CallerName=" + callerName);
					Log.d(TAG, "doHttpsGet: Resource=" + new String(mResource));
					ReturnStructure returnStructure = new ReturnStructure();
					// The first four arguments give the name and the JNI descriptor of
					// ReturnStructure's void(byte[]) setter, as byte arrays with explicit lengths;
					// getByteArrayData1 below reads that data back on success; verifyHostname is
					// passed as 1 or 0.
					status = HttpsRequestJNI.doHttpsGet(returnStructure, "setByteArrayData1".getBytes(), "setByteArrayData1".getBytes().length, "([B)V".getBytes(), "([B)V".getBytes().length, mHostname, mHostname.length, port, mResource, mResource.length, verifyHostname?1:0);
					Log.e(getClass().getName(), "doHttpsGet STATUS: " + status);
					// A nonzero native status is thrown only to reach the log; status has already
					// been assigned, so if native returns 7, the broadcast carries 7 with null
					// data.
					if(status == 0){
						responseDatas = returnStructure.getByteArrayData1();
					}else{
						throw new Exception("Status is != 0");
					}
				}catch(Exception e){
					Log.e(TAG, "doHttpsGet: Exception " + e.toString());
				}finally{
					Log.e(TAG, "doHttpsGet: Sending broadcast");
					// Runs whether the request succeeded or threw, so the caller always gets a
					// reply once the job runs.
					sendBroadcast("http.request.intent.action.get", callerName, status, responseDatas);
				}
			}
		});
	}
	
	/**
	 * Follows the same flow as doHttpsGet but calls the native DELETE and replies with the ".del"
	 * action.
	 */
	public void doHttpsDel(byte[] hostname, final int port, byte[] resource, boolean verifyHostname, final String callerName) throws RemoteException {
		final byte[] mHostname = hostname != null ? Arrays.copyOf(hostname, hostname.length) : null;
		final byte[] mResource = resource != null ? Arrays.copyOf(resource, resource.length) : null;
		mService.getExecutor().post(new SipService.SipRunnable("doHttpsDel") {
			private String TAG = ISipSSLProviderImpl.class.getName();
			@Override
			protected void doRun() throws SipService.SameThreadException {
				int status = -1;
				byte[] responseDatas = null;
				try{
					sanityChecks(port, mHostname, mResource);
					Log.d(TAG, "doHttpsDel: CallerName=" + callerName);
					Log.d(TAG, "doHttpsDel: Resource=" + new String(mResource));
					ReturnStructure returnStructure = new ReturnStructure();
					// Uses the same setter-name and descriptor scheme as the GET call.
					status = HttpsRequestJNI.doHttpsDel(returnStructure, "setByteArrayData1".getBytes(), "setByteArrayData1".getBytes().length, "([B)V".getBytes(), "([B)V".getBytes().length, mHostname, mHostname.length, port, mResource, mResource.length, verifyHostname?1:0);
					Log.e(getClass().getName(), "doHttpsDel STATUS: " + status);
					if(status == 0){
						responseDatas = returnStructure.getByteArrayData1();
					}else{
						throw new Exception("Status is != 0");
					}
				}catch(Exception e){
					Log.e(TAG, "doHttpsDel: Exception " + e.toString());
				}finally{
					Log.e(TAG, "doHttpsDel: Sending broadcast");
					sendBroadcast("http.request.intent.action.del", callerName, status, responseDatas);
				}
			}
		});
	}
	
	/**
	 * Also copies the request body, which, unlike hostname and resource, may be null.
	 */
	public void doHttpsPost(byte[] hostname, final int port, byte[] resource, byte[] requestBody, boolean verifyHostname, final String callerName) throws RemoteException {
		final byte[] mHostname = hostname != null ? Arrays.copyOf(hostname, hostname.length) : null;
		final byte[] mResource = resource != null ? Arrays.copyOf(resource, resource.length) : null;
		final byte[] mRequestBody = requestBody != null ? Arrays.copyOf(requestBody, requestBody.length) : null;
		mService.getExecutor().post(new SipService.SipRunnable("doHttpsPost") {
			private String TAG = ISipSSLProviderImpl.class.getName();
			@Override
			protected void doRun() throws SipService.SameThreadException {
				int status = -1;
				byte[] responseDatas = null;
				try{
					sanityChecks(port, mHostname, mResource);
					Log.d(TAG, "doHttpsPost: CallerName=" + callerName);
					Log.d(TAG, "doHttpsPost: Resource=" + new String(mResource));
					Log.d(TAG, "doHttpsPost: Port=" + port);
					ReturnStructure returnStructure = new ReturnStructure();
					// A null body is sent as length 0, so POST without a body passes sanityChecks
					// and still reaches the native call.
					status = HttpsRequestJNI.doHttpsPost(returnStructure, "setByteArrayData1".getBytes(), "setByteArrayData1".getBytes().length, "([B)V".getBytes(), "([B)V".getBytes().length, mHostname, mHostname.length, port, mResource, mResource.length, mRequestBody, mRequestBody == null ? 0 : mRequestBody.length, verifyHostname?1:0);
					Log.e(getClass().getName(), "doHttpsPost STATUS: " + status);
					if(status == 0){
						responseDatas = returnStructure.getByteArrayData1();
					}else{
						throw new Exception("Status is != 0");
					}
				}catch(Exception e){
					Log.e(TAG, "doHttpsPost: Exception " + e.toString());
				}finally{
					Log.e(TAG, "doHttpsPost: Sending broadcast");
					sendBroadcast("http.request.intent.action.post", callerName, status, responseDatas);
				}
			}
		});
	}
	
	/**
	 * Sends a GET to the check-payment script with the code, and optionally the mail, appended to
	 * the query exactly as given.
	 */
	public void checkPaymentCode(final String paymentCode, final String email, final String callerName) {
		mService.getExecutor().post(new SipService.SipRunnable("checkPaymentCode") {
			private String TAG = ISipSSLProviderImpl.class.getName();
			
			@Override
			protected void doRun() throws SipService.SameThreadException {
				// 400 stays in place for any exception, such as a malformed URL or a failed
				// connection; only a fully read response sets 0.
				int status = 400;
				byte[] datas = null;
				try{
					String checkPaymentScriptPath = HttpRequestUtils.getCheckPaymentScriptPath();
					String url = "https://" + HttpRequestUtils.getCurrentServerAddress() + ":" + HttpRequestUtils.getPort(checkPaymentScriptPath) + checkPaymentScriptPath + "?code=" + paymentCode;
					Log.e(TAG, "checkPaymentCode: CallerName=" + callerName);
					Log.e(TAG, "checkPaymentCode: Resource=" + url);
					
					// The mail parameter is added only when an email is supplied.
					if(email != null){
						url += "&mail=" + email;
					}

					Log.e(HttpRequests.class.getName(), "URL:\n" + url);
					URL httpsUrl = new URL(url);
					HttpsURLConnection url_connection = (HttpsURLConnection) httpsUrl.openConnection();
					// This must come before getConnectionResponse, since its getInputStream call
					// is what opens the connection.
					HttpSSLTrust.setHostnameVerifier(url_connection);
					Log.e(TAG, "Connect\n");
					String str = getConnectionResponse(url_connection);
					datas = str.getBytes();
					Log.e(TAG, "Connect done!\n");
					status = 0;
				}catch(Exception e){
					Log.e(TAG, "checkPaymentCode Exception: " + e.getMessage());
				}finally{
					// Replies under the same action as doHttpsGet, so receivers tell the two apart
					// by callerName.
					sendBroadcast("http.request.intent.action.get", callerName, status, datas);
				}

			}
		});
	}
	
	/**
	 * POSTs the raw CSR bytes to the issue-certificate script, with the license code as the pin
	 * query parameter, and replies with the server's raw response bytes.
	 */
	public void sendCSRs(final byte[] csr, final String licenseCode, final String callerName) {
		mService.getExecutor().post(new SipService.SipRunnable("sendCSRs") {
			private String TAG = ISipSSLProviderImpl.class.getName();

			@Override
			protected void doRun() throws SipService.SameThreadException {
				String str;
				int status = 400;
				byte[] datas = null;
				try{
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					String issueCertificateScriptPath = HttpRequestUtils.getIssueCertificateScriptPath();
					String url = "https://" + HttpRequestUtils.getCurrentServerAddress() + ":" + HttpRequestUtils.getPort(issueCertificateScriptPath) + issueCertificateScriptPath + "?pin=" + licenseCode;
					
					Log.e(TAG, "sendCSRs: CallerName=" + callerName);
					Log.e(TAG, "sendCSRs: CSR=" + new String(csr));
					// The pin is masked here, although the full url is built above.
					Log.e(TAG, "sendCSRs: url=" + issueCertificateScriptPath + "?pin=***");
					
					URL httpsUrl = new URL(url);
					HttpsURLConnection url_connection = (HttpsURLConnection) httpsUrl.openConnection();
					HttpSSLTrust.setHostnameVerifier(url_connection);
					// Both the connect and the read wait up to 60000 ms, after which an exception
					// leaves the status at 400.
					url_connection.setConnectTimeout(60000);
					url_connection.setReadTimeout(60000);
			
					// We want to send the CSR and read the reply
					url_connection.setDoInput(true);
					url_connection.setDoOutput(true);

					// No caching, we want the real thing.
					url_connection.setUseCaches(false);

					// POST with the CSR length.
					url_connection.setRequestMethod("POST");
					// A null csr never gets here: new String(csr) in the log line above throws
					// first, giving status 400.
					url_connection.setRequestProperty("Content-length", Integer.toString(csr.length));
					
					// Send the CSR to the server.
			        DataOutputStream out = new DataOutputStream(url_connection.getOutputStream());
			        out.write(csr);
			        out.close();
			
					// Read the result.
					InputStream in = url_connection.getInputStream();
					// Reads 4096-byte chunks until read returns -1, keeping the exact bytes
					// including line breaks, unlike getConnectionResponse.
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer, 0, buffer.length)) != -1){
						output.write(buffer, 0, n);
					}
					in.close();
					output.flush();
					str = new String(output.toByteArray());
					
					// A body containing "ERROR", or an empty body, is reported as 500 with null
					// data; any other body counts as success and is sent as data.
					if(str.contains("ERROR")){
						Log.e(TAG, "sendCSRs Error response: " + str);
						status = 500;
					}else if(str.equalsIgnoreCase("")){
						Log.e(TAG, "sendCSRs Error: empty response");
						status = 500;
					}else{
						status = 0;
						datas = output.toByteArray();
					}
				}catch(Exception e){
					Log.e(TAG, "sendCSRs Exception:" + e.getMessage());
				}finally{
					// Replies under the post action, shared with doHttpsPost.
					sendBroadcast("http.request.intent.action.post", callerName, status, datas);
				}

			}
		});
	}
	
	/**
	 * Sends a GET to the renew-license script with the payment code and user serial as query
	 * parameters; the response text becomes the broadcast data.
	 */
	public void renewLicense(final String paymentCode, final String userSerial, final String callerName) {
		mService.getExecutor().post(new SipService.SipRunnable("renewLicense") {
			private String TAG = ISipSSLProviderImpl.class.getName();

			@Override
			protected void doRun() throws SipService.SameThreadException {
				int status = 400;
				byte[] datas = null;
				try{
					String renewLicenseScriptPath = HttpRequestUtils.getRenewLicenseScriptPath();
					String url = "https://" + HttpRequestUtils.getCurrentServerAddress() + ":" + HttpRequestUtils.getPort(renewLicenseScriptPath) + renewLicenseScriptPath + "?code=" + paymentCode + "&serial=" + userSerial;
					Log.e(TAG, "renewLicense: CallerName=" + callerName);
					Log.e(TAG, "renewLicense: Resource=" + url);

					URL httpsUrl = new URL(url);
					HttpsURLConnection urlConnection = (HttpsURLConnection) httpsUrl.openConnection();
					HttpSSLTrust.setHostnameVerifier(urlConnection);
					String str = getConnectionResponse(urlConnection);
					Log.e(TAG, "Response:\n" + str);
					datas = str.getBytes();
					// 0 is set only after the whole response has been read, so any failure above
					// leaves 400.
					status = 0;
				}catch(Exception e){
					Log.e(TAG, "RenewLicense Exception: " + e.getMessage());
				}finally{
					// Replies under the get action.
					sendBroadcast("http.request.intent.action.get", callerName, status, datas);
				}
				

			}
		});
	}
	
	/**
	 * Sends a GET to the check-email script with serial and secret, then broadcasts the response
	 * text.
	 */
	public void checkEmail(final String userSerial, final String userSecret, final String callerName) {
		mService.getExecutor().post(new SipService.SipRunnable("checkEmail") {
			private String TAG = ISipSSLProviderImpl.class.getName();

			@Override
			protected void doRun() throws SipService.SameThreadException {
				int status = 400;
				byte[] datas = null;
				try{
					String checkEmailScriptPath = HttpRequestUtils.getCheckEmailScriptPath();
					String url = "https://" + HttpRequestUtils.getCurrentServerAddress() + ":" + HttpRequestUtils.getPort(checkEmailScriptPath) + checkEmailScriptPath + "?serial=" + userSerial + "&secret=" + userSecret;
					Log.e(TAG, "checkEmail: CallerName=" + callerName);
					// The secret is masked in this log line, while the url actually sent contains
					// it.
					Log.e(TAG, "checkEmail: Resource=" + checkEmailScriptPath + "?serial=" + userSerial + "&secret=***");
					
					URL httpsUrl = new URL(url);
					HttpsURLConnection urlConnection = (HttpsURLConnection) httpsUrl.openConnection();
					HttpSSLTrust.setHostnameVerifier(urlConnection);
					String str = getConnectionResponse(urlConnection);
					Log.e(TAG, "Response:\n" + str);
					datas = str.getBytes();
					status = 0;
				}catch(Exception e){
					Log.e(TAG, "CheckEmail Exception: " + e.getMessage());
				}finally{
					sendBroadcast("http.request.intent.action.get", callerName, status, datas);
				}

			}
		});
	}

	/**************************************************************************
	 *                                Private Methods
	 **************************************************************************/
	private String getConnectionResponse(HttpsURLConnection urlConnection) throws Exception{
        // getInputStream opens the connection and, for HTTP error codes, throws IOException, which
        // callers turn into status 400.
        BufferedReader rd  = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        String line;
        StringBuilder response = new StringBuilder();
        // readLine drops line terminators and the lines are joined with no separator, so a body
        // "a\nb" comes back as "ab".
        while ((line = rd.readLine()) != null){
            response.append(line);
        }
        // The reader is closed only when reading finishes normally; an exception skips this line.
        rd.close();
        return response.toString();
	}
}
