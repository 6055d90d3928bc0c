// Stand-in for the maker's agenda and keep-alive service on voice-server.example (/personal): the
// user directory, last seen, suspended users, group visibility and push wake-ups, kept in memory.
// The caller of a request is the user of its client certificate (mutual TLS).
package com.bridenix.stubs.server;

import com.bridenix.stubs.server.VoiceServer.Reply;
import com.bridenix.stubs.server.VoiceServer.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Agenda {

	private static final int OK = 0;
	private static final int INVALID_INPUT = 3;
	private static final int NO_RESULTS = 14;
	/** A user heard from within this time is reachable without a wake-up. */
	static final long ONLINE_MS = 60_000;

	/** Serial to directory fields (firstname, lastname, locality, organization, organization_unit, title, mail). */
	private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
	/** Serial to the time of its last request. */
	private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
	/** Serial to its push token, from /personal/t4mKeepAlive. */
	private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
	private final Set<String> suspended = ConcurrentHashMap.newKeySet();
	/** Viewer serial to (contact serial to VISIBLE / HIDDEN / DELETED). */
	private final Map<String, Map<String, String>> visibility = new ConcurrentHashMap<>();

	void seen(String serial) {
		lastSeen.put(serial, System.currentTimeMillis());
	}

	/** Adds the user, or updates the fields given non-empty. */
	void addUser(String serial, Map<String, String> fields) {
		Map<String, String> user = users.computeIfAbsent(serial, s -> new ConcurrentHashMap<>());
		fields.forEach((key, value) -> {
			if (!value.isEmpty()) {
				user.put(key, value);
			}
		});
	}

	/** Heard from within ONLINE_MS. */
	boolean isOnline(String serial) {
		Long seen = lastSeen.get(serial);
		return seen != null && System.currentTimeMillis() - seen < ONLINE_MS;
	}

	void suspend(String serial) {
		suspended.add(serial);
	}

	void setVisibility(String viewer, String contact, String state) {
		visibility.computeIfAbsent(viewer, v -> new ConcurrentHashMap<>()).put(contact, state);
	}

	/**
	 * POST /personal/agenda/users_last_seen, body ["serial", ...]:
	 * {"status":0,"lastSeenList":[{"serial","timeDifference": ms since last seen}]} for those seen.
	 */
	Reply lastSeen(Request r) {
		String[] serials = serials(r.text());
		if (serials == null) {
			return Reply.status(INVALID_INPUT);
		}
		long now = System.currentTimeMillis();
		List<Map<String, Object>> list = new ArrayList<>();
		for (String serial : serials) {
			Long seen = lastSeen.get(serial);
			if (seen != null) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("serial", serial);
				entry.put("timeDifference", now - seen);
				list.add(entry);
			}
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", OK);
		reply.put("lastSeenList", list);
		return Reply.json(reply);
	}

	/**
	 * /personal/agenda/user?serial= (or the serial as the body): {"status":0,"serial", and the
	 * directory fields} or {"status":14} for an unknown user.
	 */
	Reply user(Request r) {
		String serial = r.param("serial") != null ? r.param("serial") : r.text();
		Map<String, String> fields = users.get(serial);
		if (fields == null) {
			return Reply.status(NO_RESULTS);
		}
		Map<String, Object> reply = new LinkedHashMap<>(fields);
		reply.put("status", OK);
		reply.put("serial", serial);
		return Reply.json(reply);
	}

	/**
	 * POST /personal/suspended, body the criteria: a JSON array of serials to check (anything else
	 * asks for all). Reply: a JSON array of the suspended serials among them.
	 */
	Reply suspended(Request r) {
		String[] asked = serials(r.text());
		List<String> found = new ArrayList<>();
		if (asked == null) {
			found.addAll(suspended);
		} else {
			for (String serial : asked) {
				if (suspended.contains(serial)) {
					found.add(serial);
				}
			}
		}
		return Reply.json(found);
	}

	/**
	 * /personal/agenda/group_visibility: {"status":0,"contactsVisibility":[{"serial","state"}]} of
	 * what the caller may see; {"error":"SUSPEND"} when the caller is suspended.
	 */
	Reply groupVisibility(Request r) {
		if (r.caller == null) {
			return Reply.status(INVALID_INPUT);
		}
		if (suspended.contains(r.caller)) {
			return Reply.json(Map.of("error", "SUSPEND"));
		}
		List<Map<String, String>> list = new ArrayList<>();
		visibility.getOrDefault(r.caller, Map.of()).forEach((serial, state) -> {
			Map<String, String> entry = new LinkedHashMap<>();
			entry.put("serial", serial);
			entry.put("state", state);
			list.add(entry);
		});
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", OK);
		reply.put("contactsVisibility", list);
		return Reply.json(reply);
	}

	/**
	 * /personal/t4mKeepAlive, body the caller's push token (may be empty: a plain keep-alive):
	 * {"status":0}. Every request of a caller counts as a sign of life (VoiceServer.serve).
	 */
	Reply keepAlive(Request r) {
		if (r.caller == null) {
			return Reply.status(INVALID_INPUT);
		}
		if (!r.text().isEmpty()) {
			pushTokens.put(r.caller, r.text());
		}
		return Reply.status(OK);
	}

	/**
	 * /personal/keepalive/user/<serial>: wake the contact up before a call. {"status":0,
	 * "pending":false} when it was heard from within ONLINE_MS; {"status":0,"pending":true} when a
	 * wake-up push goes to its token (the host hands the push in); {"status":14} when it has none.
	 */
	Reply wakeUp(Request r) {
		String serial = r.path.substring("/personal/keepalive/user/".length());
		Long seen = lastSeen.get(serial);
		if (seen != null && System.currentTimeMillis() - seen < ONLINE_MS) {
			return Reply.json(pending(false));
		}
		if (!pushTokens.containsKey(serial)) {
			return Reply.status(NO_RESULTS);
		}
		return Reply.json(pending(true));
	}

	private static Map<String, Object> pending(boolean pending) {
		Map<String, Object> reply = new HashMap<>();
		reply.put("status", OK);
		reply.put("pending", pending);
		return reply;
	}

	/** A JSON array of strings, or null when the text is not one. */
	private static String[] serials(String json) {
		try {
			return json.startsWith("[") ? VoiceServer.GSON.fromJson(json, String[].class) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
