package com.bridenix.httprequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.service.SipService;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.stubs.server.VoiceServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.function.BooleanSupplier;

/**
 * The licence and payment-code checks go through the running service's SSL provider to the server
 * stand-in, which refuses every licence and finds every code unpaid. Conscrypt is off: with
 * Robolectric's Conscrypt first among the providers, the JDK's TLS (the server stand-in's and the
 * app's HttpsURLConnection here) fails to initialise its EC groups.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LicenceAndPaymentCheckTest {

    @BeforeClass
    public static void startServer() {
        VoiceServer.start();
    }

    @Test
    public void licenceIsRefusedAndPaymentCodeUnpaid() throws Exception {
        Robolectric.buildService(SipService.class).create();
        ISipSSLProvider sslProvider = ServiceProvider.getSSLProvider();

        CheckLicenseResponse[] licence = new CheckLicenseResponse[1];
        new CheckLicense(sslProvider).checkUserLicense(response -> licence[0] = response, "0A1B2C3D", "s3cret");
        CheckPaymentResponse[] payment = new CheckPaymentResponse[1];
        new CheckPayment(sslProvider).checkPaymentCode(response -> payment[0] = response, "CODE1234", null);

        waitFor(() -> licence[0] != null && payment[0] != null);
        assertNotNull("no licence reply", licence[0]);
        assertNotNull("no payment reply", payment[0]);
        assertEquals(HTTP_REQUEST_STATUS.INVALID_LICENSE, licence[0].getStatus());
        assertEquals(HTTP_REQUEST_STATUS.INVALID_LICENSE, payment[0].getStatus());
    }

    @Test
    public void withoutProviderThePaymentCheckFailsLocally() {
        CheckPaymentResponse[] payment = new CheckPaymentResponse[1];
        new CheckPayment(null).checkPaymentCode(response -> payment[0] = response, "CODE1234", null);

        assertEquals(HTTP_REQUEST_STATUS.LOCAL_ERROR, payment[0].getStatus());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
