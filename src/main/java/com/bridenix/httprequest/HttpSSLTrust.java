/*
 * Builds an in-memory trust store from the PEM certificate chain the SSL provider returns, and
 * holds a hostname verifier whose check returns true for any host. getSSLTrust fetches the chain
 * through getChain and strips the PEM markers. It then decodes each Base64 block as an X.509
 * certificate and stores it under its subject name. Any failure along the way returns null instead
 * of throwing.
 */
package com.bridenix.httprequest;

import android.util.Base64;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.utils.Log;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpSSLTrust {

	public final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {

      @Override
      public boolean verify(String hostname, SSLSession session) {
        return true;
      }
    };

	/**
	 * The body is empty, so the connection passed in is left unchanged.
	 */
	public static void setHostnameVerifier(
	    HttpsURLConnection httpsConnection)
	{
	}

	public static KeyStore getSSLTrust(ISipSSLProvider sslProvider) {

		Log.d(HttpSSLTrust.class.getName(), "getSSLTrust: Method was invoked!");

		try {
			// A null chain makes the following replace throw NullPointerException, which the catch
			// turns into a null result.
			String chain = getChain(sslProvider);
			chain = chain.replace("-----BEGIN CERTIFICATE-----", "");
			// Only newline characters are removed. The text between END markers is then one Base64
			// block per certificate, so two certificates give two array entries, because split
			// drops the trailing empty piece.
			chain = chain.replace("\n", "");
			String[] array = chain.split("-----END CERTIFICATE-----");
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			CertificateFactory cf = null;
			// load(null) initialises an empty store, and entries cannot be added before this call.
			keyStore.load(null);
			for (int i = 0; i < array.length; i++) {
				cf = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) cf
						.generateCertificate(new ByteArrayInputStream(Base64
								.decode(array[i].getBytes(), Base64.DEFAULT)));
				// Certificates with the same subject name get the same alias, so a later one
				// replaces the earlier one in the store.
				String alias = cert.getSubjectX500Principal().getName();
				keyStore.setCertificateEntry(alias, cert);
				Log.e(HttpSSLTrust.class.getName(), "getSSLTrust: Alias=" + alias + "; Certificate=" + cert);
			}
			Log.e(HttpSSLTrust.class.getName(), "getSSLTrust: TrustStore " + keyStore);
			return keyStore;
		} catch (Exception ex) {
            Log.e(HttpSSLTrust.class.getName(), "Ex:" + ex.getMessage());
		}

		return null;
	}

	private static String getChain(ISipSSLProvider sslProvider) {
		String ret = null;
		try {
			// Any failure here, including a null array from the provider, is logged and gives
			// null.
			ret = new String(sslProvider.getChain());
		} catch (Exception ex) {
			Log.e(HttpSSLTrust.class.getName(), "Could not get chain from sslProvider");
		}
		return ret;
	}
}
