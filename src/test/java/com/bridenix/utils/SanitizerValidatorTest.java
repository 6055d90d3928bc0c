/*
 * Checks that Sanitizer turns a serial into a URI and back without loss, that the contact forms a
 * user may enter (display name, angle brackets, sips scheme, transport parameter, upper-case host,
 * bare serial with spaces) all reduce to the stored URI, and the length bounds Validator sets on
 * backup passwords and PINs.
 */
package com.bridenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SanitizerValidatorTest {

	@Test
	public void serialToUriAndBackIsExact() {
		for (String serial : new String[] { "0A1B2C3D", "ab12cd", "t4mtelco_0042" }) {
			String uri = Sanitizer.getUriFromSerial(serial, null);
			assertEquals(serial, Sanitizer.getSerialIdFromUri(uri));
			assertEquals(uri, Sanitizer.sanitizeUri(uri));
		}
	}

	@Test
	public void contactFormsSanitizeToTheStoredUri() {
		String stored = Sanitizer.getUriFromSerial("0A1B2C3D", null);
		// The host is taken from the generated URI rather than written out, so the test holds
		// whatever domain getUriFromSerial appends.
		String host = stored.substring(stored.indexOf('@') + 1);
		assertEquals(stored, Sanitizer.sanitizeUri("\"Alice\" <sip:0A1B2C3D@" + host.toUpperCase() + ";transport=tls>"));
		assertEquals(stored, Sanitizer.sanitizeUri("Alice <sips:0A1B2C3D@" + host + ">"));
		assertEquals(stored, Sanitizer.sanitizeUri("0A1B2C3D@" + host));
		assertEquals(stored, Sanitizer.sanitizeUri(" 0A1B2C3D "));
		assertEquals("0A1B2C3D", Sanitizer.getSerialIdFromUri("<sip:0A1B2C3D@" + host + ">"));
	}

	@Test
	public void backupPasswordIsEightToTwentyCharacters() {
		assertFalse(Validator.validateBackupPassword(null));
		// Both bounds are inclusive: 7 and 21 characters fail, while 8 and 20 pass.
		assertFalse(Validator.validateBackupPassword("1234567"));
		assertTrue(Validator.validateBackupPassword("12345678"));
		assertTrue(Validator.validateBackupPassword("12345678901234567890"));
		assertFalse(Validator.validateBackupPassword("123456789012345678901"));
	}

	@Test
	public void pinHasAtLeastFourCharacters() {
		assertFalse(Validator.validatePin(null));
		assertFalse(Validator.validatePin("123"));
		assertTrue(Validator.validatePin("1234"));
		assertTrue(Validator.validatePin("123456789"));
	}
}
