// Stand-in for the maker's licence and purchase service on voice-server.example: the licence is
// always refused, every payment code is unpaid (only the tests' PaymentSwitch can make codes paid),
// e-mail activation and the user secret are plain.
package com.bridenix.stubs.server;

import com.bridenix.stubs.server.VoiceServer.Reply;
import com.bridenix.stubs.server.VoiceServer.Request;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Licensing {

	private static final int OK = 0;
	private static final int INVALID_INPUT = 3;
	private static final int PAYMENT_CODE_ERROR = 7;
	private static final int INVALID_SERIAL = 11;

	/** Set only by the tests' PaymentSwitch; nothing else makes a code paid. */
	static volatile boolean paid;

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Paid code to the serial issued for it. */
	private final Map<String, String> serials = new ConcurrentHashMap<>();
	/** Serial to its secret. */
	private final Map<String, String> secrets = new ConcurrentHashMap<>();

	/** GET /personal/t4mGetDays?serial=&secret= : no licence is ever valid. */
	Reply getDays(Request r) {
		return Reply.status(r.param("serial") == null || r.param("secret") == null ? INVALID_INPUT : INVALID_SERIAL);
	}

	/** GET /public/t4mExtend?code=&serial= : no code ever renews. */
	Reply extend(Request r) {
		return Reply.status(r.param("code") == null || r.param("serial") == null ? INVALID_INPUT : PAYMENT_CODE_ERROR);
	}

	/**
	 * GET /public/t4mGetSerial?code=[&mail=] : unpaid for every code. When paid: the serial issued
	 * for the code (the same on each check), its secret, needActivation 1 when a mail came, and
	 * user_info with only the data known of a new user (the mail if one came, the code); the user
	 * enters the directory.
	 */
	Reply getSerial(Request r) {
		String code = r.param("code");
		if (code == null) {
			return Reply.status(INVALID_INPUT);
		}
		if (!paid) {
			return Reply.status(PAYMENT_CODE_ERROR);
		}
		String mail = r.param("mail");
		String serial = serials.computeIfAbsent(code, c -> hex(8));
		Map<String, String> userInfo = new LinkedHashMap<>();
		if (mail != null) {
			userInfo.put("mail", mail);
		}
		userInfo.put("code", code);
		VoiceServer.AGENDA.addUser(serial, userInfo);
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", OK);
		reply.put("serial", serial);
		reply.put("secret", secretOf(serial));
		reply.put("needActivation", mail == null ? 0 : 1);
		reply.put("user_info", userInfo);
		return Reply.json(reply);
	}

	/** GET /public/t4mIsActivated?serial=&secret= : activated for any serial and secret. */
	Reply isActivated(Request r) {
		if (r.param("serial") == null || r.param("secret") == null) {
			return Reply.status(INVALID_INPUT);
		}
		return Reply.json(Map.of("status", OK, "activated", 1));
	}

	/** GET /personal/t4mGetSecret : the secret of the client certificate's user. */
	Reply getSecret(Request r) {
		if (r.caller == null) {
			return Reply.status(INVALID_INPUT);
		}
		return Reply.json(Map.of("status", OK, "secret", secretOf(r.caller)));
	}

	private String secretOf(String serial) {
		return secrets.computeIfAbsent(serial, s -> hex(16));
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}
}
