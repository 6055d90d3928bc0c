/*
 * Starts the voice server once for the class and queries its HTTPS endpoints, the personal one on
 * port 8444 and the public ones on 8443. Each must answer a fixed status body until PaymentSwitch
 * marks codes paid; after that, the serial lookup answers status 0 with a serial.
 */
package com.bridenix.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

public class VoiceServerRefusalTest {

	@BeforeClass
	public static void startServer() {
		VoiceServer.start();
	}

	/**
	 * Reads the whole response body as UTF-8; getInputStream throws on an HTTP error status, so a
	 * failed request fails the test.
	 */
	private static String get(int port, String pathAndQuery) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://voice-server.example:" + port + pathAndQuery).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void licenceIsRefusedAndCodesAreUnpaidUnlessATestPaysThem() throws Exception {
		assertEquals("{\"status\":11}", get(8444, "/personal/t4mGetDays?serial=0A1B2C&secret=s3cret"));
		assertEquals("{\"status\":7}", get(8443, "/public/t4mExtend?code=code1&serial=0A1B2C"));
		assertEquals("{\"status\":7}", get(8443, "/public/t4mGetSerial?code=code1&mail=a@b.example"));
		PaymentSwitch.setPaid(true);
		try {
			assertTrue(get(8443, "/public/t4mGetSerial?code=code1").startsWith("{\"status\":0,\"serial\":"));
		} finally {
			// The paid flag is a static on the running server, so it is reset in finally, keeping
			// codes unpaid for later tests even when the assertion fails.
			PaymentSwitch.setPaid(false);
		}
	}
}
