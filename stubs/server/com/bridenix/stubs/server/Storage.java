// Stand-in for the maker's file storage on voice-server.example (/personal/storage/): chat files
// are kept in a temporary folder on this machine. An upload needs a store token from
// authorization (used once) and returns the storage id; the receiver downloads the stored bytes
// with that id and its ack removes them.
package com.bridenix.stubs.server;

import com.bridenix.stubs.server.VoiceServer.Reply;
import com.bridenix.stubs.server.VoiceServer.Request;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Storage {

	static final String BASE = "/personal/storage/";

	private final Set<String> storeTokens = ConcurrentHashMap.newKeySet();
	private Path folder;

	/** {"status":0,"storeFileToken":…,"externalUrl":…} for a signed-in user (client certificate). */
	Reply authorization(Request r) {
		if (r.caller == null) {
			return Reply.status(3);
		}
		String token = UUID.randomUUID().toString();
		storeTokens.add(token);
		return Reply.json(Map.of("status", 0, "storeFileToken", token,
				"externalUrl", "https://voice-server.example:" + VoiceServer.PERSONAL_PORT + BASE));
	}

	/** Multipart upload with ?storeFileToken: {"storageId":…}; 403 for an unknown token. */
	Reply upload(Request r) throws Exception {
		String token = r.param("storeFileToken");
		if (token == null || !storeTokens.remove(token)) {
			return new Reply(403, "text/plain", "invalid store token".getBytes(StandardCharsets.UTF_8));
		}
		return Reply.json(Map.of("storageId", store(filePart(r.body))));
	}

	String store(byte[] data) throws Exception {
		String id = UUID.randomUUID().toString();
		Files.write(folder().resolve(id), data);
		return id;
	}

	/** download/<storageId>: the stored bytes; 404 when there are none. */
	Reply download(Request r) throws Exception {
		Path file = file(r.path, "download/");
		if (file == null || !Files.isRegularFile(file)) {
			return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
		return new Reply(200, "application/octet-stream", Files.readAllBytes(file));
	}

	/** ack/<storageId>: the file was fetched and is removed. */
	Reply ack(Request r) throws Exception {
		Path file = file(r.path, "ack/");
		if (file == null || !Files.deleteIfExists(file)) {
			return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
		return Reply.status(0);
	}

	private Path file(String path, String prefix) throws Exception {
		String id = path.substring((BASE + prefix).length());
		return id.isEmpty() || id.contains("/") || id.contains("..") ? null : folder().resolve(id);
	}

	private synchronized Path folder() throws Exception {
		if (folder == null) {
			folder = Files.createTempDirectory("voice-server-storage");
			folder.toFile().deleteOnExit();
		}
		return folder;
	}

	/** The content of the first part of a multipart/form-data body. */
	private static byte[] filePart(byte[] body) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = text.substring(0, text.indexOf("\r\n"));
		int start = text.indexOf("\r\n\r\n") + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
	}
}
