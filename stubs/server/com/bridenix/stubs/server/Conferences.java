// Stand-in for the maker's conference service on voice-server.example (/personal/conference/):
// conference rooms kept in memory. The caller of a request is the user of its client certificate
// (mutual TLS): the admin creates and deletes rooms and adds and removes participants; a
// participant's sync lists the rooms of others it is in. "Online" is what the agenda knows (heard
// from within Agenda.ONLINE_MS); there is no conference bridge behind it.
package com.bridenix.stubs.server;

import com.bridenix.stubs.server.VoiceServer.Reply;
import com.bridenix.stubs.server.VoiceServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Conferences {

	static final String BASE = "/personal/conference/";
	private static final int OK = 0;
	private static final int INVALID_INPUT = 3;
	private static final int NO_RESULTS = 14;

	private static final class Room {
		final String label;
		final String admin;
		final Set<String> participants = new LinkedHashSet<>();

		Room(String label, String admin) {
			this.label = label;
			this.admin = admin;
		}
	}

	/** Room number to room. */
	private final Map<String, Room> rooms = new ConcurrentHashMap<>();
	private final Agenda agenda;

	Conferences(Agenda agenda) {
		this.agenda = agenda;
	}

	/** Admin side of another user: a room of admin with the given participants. */
	void addRoom(String admin, String number, String label, String... participants) {
		Room room = new Room(label, admin);
		room.participants.addAll(List.of(participants));
		rooms.put(number, room);
	}

	/**
	 * GET P: {"status":0,"conferences":[{"number","label","admin"}]}, the rooms of others the
	 * caller takes part in. P+number: POST {"label"} creates the room, DELETE deletes it.
	 * P+number+"/participants": POST ["serial",...] adds them, GET {"status":0,"participants":[the
	 * online ones]}. P+number+"/participants/"+serial: DELETE removes one. Errors are HTTP codes
	 * with {"status":3} (no caller, bad input, not the admin) or {"status":14} (no such room).
	 */
	Reply serve(Request r) {
		if (r.caller == null) {
			return error(401, INVALID_INPUT);
		}
		String[] parts = r.path.substring(BASE.length()).split("/");
		if (parts.length == 1 && parts[0].isEmpty()) {
			return "GET".equals(r.method) ? list(r.caller) : error(405, INVALID_INPUT);
		}
		String number = parts[0];
		Room room = rooms.get(number);
		if (parts.length == 1 && "POST".equals(r.method)) {
			return create(r, number);
		}
		if (room == null) {
			return error(404, NO_RESULTS);
		}
		boolean admin = r.caller.equalsIgnoreCase(room.admin);
		if (parts.length == 1 && "DELETE".equals(r.method) && admin) {
			rooms.remove(number);
			return Reply.status(OK);
		}
		if (parts.length == 2 && parts[1].equals("participants")) {
			if ("GET".equals(r.method) && (admin || contains(room, r.caller))) {
				return online(room);
			}
			if ("POST".equals(r.method) && admin) {
				return add(r, room);
			}
		}
		if (parts.length == 3 && parts[1].equals("participants") && "DELETE".equals(r.method) && admin) {
			synchronized (room) {
				return room.participants.removeIf(p -> p.equalsIgnoreCase(parts[2])) ? Reply.status(OK) : error(404, NO_RESULTS);
			}
		}
		return error(admin ? 400 : 403, INVALID_INPUT);
	}

	private Reply create(Request r, String number) {
		String label;
		try {
			label = VoiceServer.GSON.fromJson(r.text(), Map.class).get("label").toString();
		} catch (RuntimeException e) {
			return error(400, INVALID_INPUT);
		}
		if (label.isEmpty() || rooms.putIfAbsent(number, new Room(label, r.caller)) != null) {
			return error(label.isEmpty() ? 400 : 409, INVALID_INPUT);
		}
		return Reply.status(OK);
	}

	private Reply add(Request r, Room room) {
		String[] serials;
		try {
			serials = VoiceServer.GSON.fromJson(r.text(), String[].class);
		} catch (RuntimeException e) {
			serials = null;
		}
		if (serials == null) {
			return error(400, INVALID_INPUT);
		}
		synchronized (room) {
			for (String serial : serials) {
				if (!contains(room, serial)) {
					room.participants.add(serial);
				}
			}
		}
		return Reply.status(OK);
	}

	private Reply online(Room room) {
		List<String> online = new ArrayList<>();
		synchronized (room) {
			for (String serial : room.participants) {
				if (agenda.isOnline(serial)) {
					online.add(serial);
				}
			}
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", OK);
		reply.put("participants", online);
		return Reply.json(reply);
	}

	private Reply list(String caller) {
		List<Map<String, String>> list = new ArrayList<>();
		rooms.forEach((number, room) -> {
			if (!caller.equalsIgnoreCase(room.admin) && contains(room, caller)) {
				Map<String, String> entry = new LinkedHashMap<>();
				entry.put("number", number);
				entry.put("label", room.label);
				entry.put("admin", room.admin);
				list.add(entry);
			}
		});
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", OK);
		reply.put("conferences", list);
		return Reply.json(reply);
	}

	private static boolean contains(Room room, String serial) {
		synchronized (room) {
			return room.participants.stream().anyMatch(p -> p.equalsIgnoreCase(serial));
		}
	}

	private static Reply error(int http, int status) {
		return new Reply(http, "application/json",
				VoiceServer.GSON.toJson(Map.of("status", status)).getBytes(StandardCharsets.UTF_8));
	}
}
