/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * the SIP network as seen from the engine, and the entry through which tests (and tries) hand
 * in what the network would: incoming messages, invitations and calls, peers' presence.
 * Engine events reach the app on one engine thread, as the native engine's callbacks would.
 * See stubs/engine-api.md.
 */
package org.libt4m.t4m;

import com.bridenix.sinvitation.SInvitationJNI;
import com.bridenix.smessage.SMessageJNI;
import com.bridenix.voicesecurity.CallTimeoutJNI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class T4MNetwork {

    public static final int MESSAGE = 0;
    public static final int INVITATION = 1;
    public static final int INVITATION_RESPONSE = 2;
    public static final int INVITATION_DELETE = 3;

    public static final String ONLINE = "ONLINE";
    public static final String OFFLINE = "OFFLINE";

    /** SIP answer for a request to a peer that is offline. */
    public static final int PEER_UNREACHABLE = 408;

    /** What the engine's SIP side (T4MSipService) plugs in while it is started. */
    public interface Stack {
        boolean isRegistered();

        void peerStateChanged(String uri);

        int incomingCall(String fromUri);

        boolean remoteAnswer(int callId);

        boolean remoteHangup(int callId);
    }

    /** One request the app sent into the network. */
    public static final class Sent {
        public final int kind;
        public final String toUri;
        public final byte[] payload;
        public final int contentType;
        public final int uid;

        Sent(int kind, String toUri, byte[] payload, int contentType, int uid) {
            this.kind = kind;
            this.toUri = toUri;
            this.payload = payload;
            this.contentType = contentType;
            this.uid = uid;
        }
    }

    private static final class Peer {
        final String state;
        final long lastOnline;

        Peer(String state, long lastOnline) {
            this.state = state;
            this.lastOnline = lastOnline;
        }
    }

    private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "t4m-engine");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final Map<String, Peer> PEERS = new HashMap<>();
    private static final List<Sent> SENT = new ArrayList<>();
    private static volatile Stack stack;
    private static volatile boolean peersAnswerCalls = true;
    private static volatile boolean answersBeforeSendReturns = false;

    private T4MNetwork() {
    }

    // ---- engine side -------------------------------------------------------------------

    public static void attach(Stack s) {
        stack = s;
    }

    public static void detach(Stack s) {
        if (stack == s) {
            stack = null;
        }
    }

    public static boolean isRegistered() {
        Stack s = stack;
        return s != null && s.isRegistered();
    }

    /** Runs r on the engine thread. */
    public static void post(final Runnable r) {
        PENDING.incrementAndGet();
        ENGINE.execute(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                android.util.Log.e("t4m-engine", "engine event failed", e);
            } finally {
                PENDING.decrementAndGet();
            }
        });
    }

    /**
     * Sends a request to toUri: recorded, then answered on the engine thread with 200 when the
     * peer is online or PEER_UNREACHABLE when it is offline (before send returns, when so set).
     * -1 (nothing sent) when no account is registered.
     */
    public static int send(int kind, String toUri, byte[] payload, int contentType, int uid, final Answer answer) {
        if (!isRegistered() || toUri == null || payload == null) {
            return -1;
        }
        synchronized (SENT) {
            SENT.add(new Sent(kind, toUri, payload.clone(), contentType, uid));
        }
        final int code = ONLINE.equals(peerState(toUri)) ? 200 : PEER_UNREACHABLE;
        post(() -> answer.answered(code));
        if (answersBeforeSendReturns) {
            drain();
        }
        return 0;
    }

    /** Receives the SIP answer of a request sent with send(). */
    public interface Answer {
        void answered(int sipCode);
    }

    public static synchronized String peerState(String uri) {
        Peer p = PEERS.get(uri);
        return p == null ? ONLINE : p.state;
    }

    public static synchronized long peerLastOnline(String uri) {
        Peer p = PEERS.get(uri);
        return p == null ? -1 : p.lastOnline;
    }

    public static boolean peersAnswerCalls() {
        return peersAnswerCalls;
    }

    // ---- what tests and tries hand in, as the network would ---------------------------

    /** A peer's presence ("ONLINE" / "OFFLINE", last-online time in ms or -1). Peers are ONLINE until set. */
    public static void setPeerState(String uri, String state, long lastOnlineMs) {
        synchronized (T4MNetwork.class) {
            PEERS.put(uri, new Peer(state, lastOnlineMs));
        }
        Stack s = stack;
        if (s != null) {
            s.peerStateChanged(uri);
        }
    }

    /** Whether peers answer our outgoing calls by themselves (default true). */
    public static void setPeersAnswerCalls(boolean answer) {
        peersAnswerCalls = answer;
    }

    /** Whether a send returns only once the engine thread has handed out its answer (default false). */
    public static void setAnswersBeforeSendReturns(boolean before) {
        answersBeforeSendReturns = before;
    }

    /** A message from fromUri (contentType 0 text, 2 file); false when we cannot be reached. */
    public static boolean deliverMessage(final String fromUri, final byte[] payload, final int contentType) {
        if (!isRegistered()) {
            return false;
        }
        post(() -> SMessageJNI.received(fromUri, payload, contentType));
        return true;
    }

    /** An invitation, invitation response or invitation delete (kind) from fromUri. */
    public static boolean deliverInvitation(final int kind, final String fromUri, final byte[] payload) {
        if (!isRegistered()) {
            return false;
        }
        post(() -> SInvitationJNI.received(kind, fromUri, payload));
        return true;
    }

    /** A call from fromUri; its call id, or -1 when we cannot be reached. */
    public static int incomingCall(String fromUri) {
        Stack s = stack;
        return s == null || !s.isRegistered() ? -1 : s.incomingCall(fromUri);
    }

    /** The called peer answers our ringing call. */
    public static boolean remoteAnswer(int callId) {
        Stack s = stack;
        return s != null && s.remoteAnswer(callId);
    }

    /** The peer hangs up the call. */
    public static boolean remoteHangup(int callId) {
        Stack s = stack;
        return s != null && s.remoteHangup(callId);
    }

    /** The engine's call timeout fires for accountId (CallTimeoutJNI's registered callback). */
    public static void callTimeout(final int accountId) {
        post(() -> CallTimeoutJNI.fire(accountId));
    }

    /** What the app sent so far, oldest first. */
    public static List<Sent> sent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    /** Waits (up to 10 s) until the engine thread has handed out every queued event. */
    public static void drain() {
        long end = System.currentTimeMillis() + 10000;
        while (PENDING.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Forgets peers' states, the sent log, and lets peers answer calls again; sends return at once. */
    public static void reset() {
        synchronized (T4MNetwork.class) {
            PEERS.clear();
        }
        synchronized (SENT) {
            SENT.clear();
        }
        peersAnswerCalls = true;
        answersBeforeSendReturns = false;
    }
}
