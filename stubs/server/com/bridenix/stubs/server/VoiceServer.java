// Stand-in for the maker's server voice-server.example (which cannot be had): a small HTTPS server on
// 127.0.0.1, ports 8443 (/public), 8444 (/personal, mutual TLS), 8445 (/private) and 443 (/cgi-bin/,
// the CA), serving the requests the app makes. The app reaches it unchanged: the JVM resolves the name
// through -Djdk.net.hosts.file and trusts the certificate made by keys.sh through
// -Djavax.net.ssl.trustStore (see the pom's stub.server.jvm property).
package com.bridenix.stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Start with {@link #start()} (idempotent; tests and the start command call it) or as a main class.
 * Endpoints are the entries of {@link #ROUTES}; replies follow the keys the app's parsers read.
 */
public final class VoiceServer {

	public static final int PUBLIC_PORT = 8443;
	public static final int PERSONAL_PORT = 8444;
	public static final int PRIVATE_PORT = 8445;
	public static final int CA_PORT = 443;
	private static final char[] STORE_PASSWORD = "stubserver".toCharArray();

	static final Gson GSON = new Gson();
	static final Licensing LICENSING = new Licensing();
	static final Agenda AGENDA = new Agenda();
	static final EnrolmentCa CA = new EnrolmentCa(AGENDA);
	static final Conferences CONFERENCES = new Conferences(AGENDA);
	static final Storage STORAGE = new Storage();

	/**
	 * Path to endpoint. A path ending in "/" also serves every path below it. A request is served
	 * only on the port the app picks for its path (HttpRequestUtils.getPort).
	 */
	private static final Map<String, Endpoint> ROUTES = new ConcurrentHashMap<>();
	static {
		ROUTES.put("/personal/t4mGetDays", LICENSING::getDays);
		ROUTES.put("/public/t4mExtend", LICENSING::extend);
		ROUTES.put("/public/t4mGetSerial", LICENSING::getSerial);
		ROUTES.put("/public/t4mIsActivated", LICENSING::isActivated);
		ROUTES.put("/personal/t4mGetSecret", LICENSING::getSecret);
		ROUTES.put("/cgi-bin/fastenroll/fastenroll", CA::fastenroll);
		ROUTES.put("/personal/agenda/users_last_seen", AGENDA::lastSeen);
		ROUTES.put("/personal/agenda/user", AGENDA::user);
		ROUTES.put("/personal/suspended", AGENDA::suspended);
		ROUTES.put("/personal/agenda/group_visibility", AGENDA::groupVisibility);
		ROUTES.put("/personal/t4mKeepAlive", AGENDA::keepAlive);
		ROUTES.put("/personal/keepalive/user/", AGENDA::wakeUp);
		ROUTES.put(Conferences.BASE, CONFERENCES::serve);
		ROUTES.put(Storage.BASE + "authorization", STORAGE::authorization);
		ROUTES.put(Storage.BASE + "upload", STORAGE::upload);
		ROUTES.put(Storage.BASE + "download/", STORAGE::download);
		ROUTES.put(Storage.BASE + "ack/", STORAGE::ack);
	}

	private static List<HttpsServer> running;

	private VoiceServer() {
	}

	/** Binds the four ports once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (delegated("start") || running != null) {
			return;
		}
		try {
			CA.start();
			SSLContext tls = tlsContext();
			// The JDK's TLS sets up its tables once per JVM, and fails to when Robolectric has put
			// Conscrypt first among the providers (as it does for each test): set them up now.
			tls.createSSLEngine();
			List<HttpsServer> servers = new ArrayList<>();
			for (int port : new int[] { PUBLIC_PORT, PERSONAL_PORT, PRIVATE_PORT, CA_PORT }) {
				servers.add(listen(tls, port));
			}
			// Started from a daemon thread, so the servers' dispatcher threads are daemons too and
			// never keep a test JVM alive.
			Thread starter = new Thread(() -> servers.forEach(HttpsServer::start), "voice-server-start");
			starter.setDaemon(true);
			starter.start();
			starter.join();
			running = servers;
		} catch (Exception e) {
			throw new IllegalStateException("voice-server.example stand-in could not start", e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("voice-server.example stand-in listening on 127.0.0.1:" + PUBLIC_PORT + ", "
				+ PERSONAL_PORT + ", " + PRIVATE_PORT + ", " + CA_PORT + " (Ctrl-C stops it)");
		Thread.currentThread().join();
	}

	/** Another user's app has uploaded data (a file message's CMS): the storage id it gets. */
	public static String storeFile(byte[] data) {
		try {
			Class<?> outer = outerCopy(VoiceServer.class);
			if (outer != VoiceServer.class) {
				return (String) outer.getDeclaredMethod("storeFile", byte[].class).invoke(null, (Object) data);
			}
			return STORAGE.store(data);
		} catch (Exception e) {
			throw new IllegalStateException("storeFile", e);
		}
	}

	/** Admin side of the agenda: the user is suspended (reported by /personal/suspended). */
	public static void suspend(String serial) {
		if (!delegated("suspend", serial)) {
			AGENDA.suspend(serial);
		}
	}

	/** Admin side of the groups: what viewer may see of contact: VISIBLE, HIDDEN or DELETED. */
	public static void setVisibility(String viewer, String contact, String state) {
		if (!delegated("setVisibility", viewer, contact, state)) {
			AGENDA.setVisibility(viewer, contact, state);
		}
	}

	/** Admin side of the directory: adds or replaces a user (keys as the app reads them). */
	public static void addUser(String serial, Map<String, String> fields) {
		if (!delegated("addUser", serial, fields)) {
			AGENDA.addUser(serial, fields);
		}
	}

	/** Network side: the user has just been heard from, as any request of theirs would tell. */
	public static void seen(String serial) {
		if (!delegated("seen", serial)) {
			AGENDA.seen(serial);
		}
	}

	/** Another user's side: admin's conference room number, with the given participants. */
	public static void addConference(String admin, String number, String label, String[] participants) {
		if (!delegated("addConference", admin, number, label, participants)) {
			CONFERENCES.addRoom(admin, number, label, participants);
		}
	}

	/**
	 * Robolectric loads a copy of each class per sandbox; the server and its state belong to the
	 * copy of the loader above (the class path's own), so a sandbox's copy hands calls on to it.
	 */
	static Class<?> outerCopy(Class<?> c) {
		ClassLoader parent = c.getClassLoader().getParent();
		if (parent == null) {
			return c;
		}
		try {
			return Class.forName(c.getName(), true, parent);
		} catch (ClassNotFoundException e) {
			return c;
		}
	}

	private static boolean delegated(String name, Object... args) {
		Class<?> outer = outerCopy(VoiceServer.class);
		if (outer == VoiceServer.class) {
			return false;
		}
		try {
			for (Method m : outer.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.invoke(null, args);
					return true;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(name, e);
		}
		throw new IllegalStateException(name);
	}

	private static SSLContext tlsContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		String path = System.getProperty("stubs.server.keystore", "target/stub-server/server.p12");
		try (InputStream in = new FileInputStream(path)) {
			keys.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STORE_PASSWORD);
		// Client certificates only name the caller (mutual TLS on /personal); any is taken.
		TrustManager anyClient = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				throw new UnsupportedOperationException();
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, null);
		return tls;
	}

	private static HttpsServer listen(SSLContext tls, int port) throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters ssl = tls.getDefaultSSLParameters();
				ssl.setWantClientAuth(port == PERSONAL_PORT || port == PRIVATE_PORT);
				params.setSSLParameters(ssl);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "voice-server-" + port);
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", exchange -> serve(exchange, port));
		return server;
	}

	/** The app's HttpRequestUtils.getPort. */
	static int portFor(String path) {
		if (path.contains("/public")) {
			return PUBLIC_PORT;
		} else if (path.contains("/personal")) {
			return PERSONAL_PORT;
		} else if (path.contains("/private")) {
			return PRIVATE_PORT;
		}
		return CA_PORT;
	}

	private static Endpoint route(String path) {
		Endpoint exact = ROUTES.get(path);
		if (exact != null) {
			return exact;
		}
		String best = null;
		for (String p : ROUTES.keySet()) {
			if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) {
				best = p;
			}
		}
		return best == null ? null : ROUTES.get(best);
	}

	private static void serve(HttpExchange exchange, int port) throws IOException {
		Reply reply;
		try {
			String path = exchange.getRequestURI().getPath();
			Endpoint endpoint = portFor(path) == port ? route(path) : null;
			if (endpoint == null) {
				reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				Request request = new Request(exchange.getRequestMethod(), path,
						query(exchange.getRequestURI().getQuery()), exchange.getRequestBody().readAllBytes(),
						caller(exchange));
				if (request.caller != null) {
					AGENDA.seen(request.caller);
				}
				reply = endpoint.serve(request);
			}
		} catch (Exception e) {
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** Values as the app sends them: not URL-encoded, so only %-escapes are undone. */
	private static Map<String, String> query(String query) {
		Map<String, String> values = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				values.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return values;
	}

	/** The user a mutual-TLS request comes from: its client certificate's serial (or CN). */
	private static String caller(HttpExchange exchange) {
		if (!(exchange instanceof HttpsExchange)) {
			return null;
		}
		try {
			Certificate[] chain = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
			return EnrolmentCa.serialOf(((X509Certificate) chain[0]).getSubjectX500Principal());
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
	}

	/** One endpoint of the server. */
	interface Endpoint {
		Reply serve(Request request) throws Exception;
	}

	static final class Request {
		final String method;
		final String path;
		final Map<String, String> query;
		final byte[] body;
		/** Serial of the client certificate on a mutual-TLS request, else null. */
		final String caller;

		Request(String method, String path, Map<String, String> query, byte[] body, String caller) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.caller = caller;
		}

		/** A query parameter; null when absent or empty. */
		String param(String name) {
			String value = query.get(name);
			return value == null || value.isEmpty() ? null : value;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8).trim();
		}
	}

	static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply json(Object value) {
			return new Reply(200, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
		}

		/** {"status": code}: 0 OK; 3 bad input, 7 unpaid code, 11 no licence for the serial, 14 no results. */
		static Reply status(int code) {
			return json(Map.of("status", code));
		}

		static Reply text(String type, String text) {
			return new Reply(200, type, text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
