// Stand-in for the WebRTC-to-SIP gateway (wss://ast3.voiceapp.example:9443) that the calling SDK
// (com.norvanix.fpwcsapi) talks to: a small WebSocket server speaking the SDK's JSON messages.
package stubs.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import stubs.backend.BackendServer;

/**
 * Every message is {"message": name, "data": [arguments]}.
 * In:  connection [{sipLogin, sipPassword, sipDomain, sipOutboundProxy, sipPort, sipRegisterRequired}],
 *      call [callId, callee], hangup [callId], sendDtmf [callId, digit, type], playStream [name],
 *      stopStream [name], sendAppCommand [id, command, {to, text, roomConfig}].
 * Out: connected [], registered [], callStatus [callId, status], appData [{command, from, to, text,
 *      roomConfig}], appCommandResult [id, delivered].
 * A callee "698" or "695" + task id (alone or as the user part of user@domain) rings and is answered when the backend has that task, else the call fails.
 * A call ends by hangup, by finishCall (the far end) or when its WebSocket closes; its recording (the
 * received DTMF digits as tones, as long as the call lasted) then goes to the backend.
 */
public final class GatewayServer {
    private static final Gson GSON = new Gson();
    private static final String KEYS = "123A456B789C*0#D";
    private static final int[] ROWS = {697, 770, 852, 941};
    private static final int[] COLS = {1209, 1336, 1477, 1633};
    private static final int RATE = 8000;
    private static final List<GatewayCall> CALLS = new ArrayList<>();
    private static final Map<WebSocket, Peer> PEERS = new ConcurrentHashMap<>();
    private static Server server;

    private static class Peer {
        String login;
        final Set<String> streams = new HashSet<>();
    }

    private static class GatewayCall {
        String id;
        String callee;
        WebSocket socket;
        String status;
        long establishedAt;
        final StringBuilder digits = new StringBuilder();
    }

    private GatewayServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
            Server gateway = new Server();
            gateway.setReuseAddr(true);
            gateway.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
            gateway.start();
            if (!gateway.started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("gateway did not bind ast3.voiceapp.example:9443");
            }
            server = gateway;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets every call, as the backend's reset forgets its tasks. */
    public static void clearCalls() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }

    /** The far end hangs up the current call to callee; false when there is none. */
    public static boolean finishCall(String callee) {
        synchronized (CALLS) {
            GatewayCall call = last(callee);
            return call != null && finish(call);
        }
    }

    /** The DTMF digits received on the latest call to callee, or null when it was never called. */
    public static String dtmf(String callee) {
        synchronized (CALLS) {
            GatewayCall call = last(callee);
            return call == null ? null : call.digits.toString();
        }
    }

    /** The last status sent for the latest call to callee (TRYING, RING, ESTABLISHED, FAILED, FINISHED). */
    public static String callStatus(String callee) {
        synchronized (CALLS) {
            GatewayCall call = last(callee);
            return call == null ? null : call.status;
        }
    }

    /** Closes the WebSocket of every session, as a gateway restart would, and waits (5 s at most) until they are gone. */
    public static void closeSessions() {
        for (WebSocket socket : PEERS.keySet()) {
            socket.close();
        }
        for (int i = 0; i < 100 && !PEERS.isEmpty(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether some session is playing the named stream. */
    public static boolean isPlaying(String streamName) {
        for (Peer peer : PEERS.values()) {
            synchronized (peer) {
                if (peer.streams.contains(streamName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static class Server extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);

        Server() {
            super(new InetSocketAddress("ast3.voiceapp.example", 9443));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            PEERS.put(socket, new Peer());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            received(socket, text);
        }

        @Override
        public void onMessage(WebSocket socket, ByteBuffer bytes) {
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            closed(socket);
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            e.printStackTrace();
        }
    }

    private static void received(WebSocket socket, String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        JsonArray data = message.has("data") ? message.getAsJsonArray("data") : new JsonArray();
        Peer peer = PEERS.get(socket);
        switch (message.get("message").getAsString()) {
            case "connection":
                JsonObject connection = data.get(0).getAsJsonObject();
                peer.login = connection.has("sipLogin") ? connection.get("sipLogin").getAsString() : null;
                send(socket, "connected");
                if (connection.has("sipRegisterRequired") && connection.get("sipRegisterRequired").getAsBoolean()) {
                    send(socket, "registered");
                }
                break;
            case "call":
                placeCall(socket, data.get(0).getAsString(), data.get(1).getAsString());
                break;
            case "hangup":
                synchronized (CALLS) {
                    GatewayCall call = byId(data.get(0).getAsString());
                    if (call != null) {
                        finish(call);
                    }
                }
                break;
            case "sendDtmf":
                synchronized (CALLS) {
                    GatewayCall call = byId(data.get(0).getAsString());
                    if (call != null && "ESTABLISHED".equals(call.status)) {
                        call.digits.append(data.get(1).getAsString());
                    }
                }
                break;
            case "playStream":
                synchronized (peer) {
                    peer.streams.add(data.get(0).getAsString());
                }
                break;
            case "stopStream":
                synchronized (peer) {
                    peer.streams.remove(data.get(0).getAsString());
                }
                break;
            case "sendAppCommand":
                JsonObject payload = data.get(2).getAsJsonObject().deepCopy();
                payload.addProperty("command", data.get(1).getAsString());
                payload.addProperty("from", peer.login);
                String to = payload.has("to") ? payload.get("to").getAsString() : null;
                boolean delivered = false;
                for (Map.Entry<WebSocket, Peer> other : PEERS.entrySet()) {
                    if (to != null && to.equals(other.getValue().login)) {
                        send(other.getKey(), "appData", payload);
                        delivered = true;
                    }
                }
                send(socket, "appCommandResult", data.get(0).getAsString(), delivered);
                break;
        }
    }

    // The session went away: its calls end as if it had hung up.
    private static void closed(WebSocket socket) {
        PEERS.remove(socket);
        synchronized (CALLS) {
            for (GatewayCall call : CALLS) {
                if (call.socket == socket) {
                    finish(call);
                }
            }
        }
    }

    private static void placeCall(WebSocket socket, String id, String callee) {
        synchronized (CALLS) {
            GatewayCall call = new GatewayCall();
            call.id = id;
            call.callee = callee;
            call.socket = socket;
            CALLS.add(call);
            status(call, "TRYING");
            String user = callee.split("@")[0];   // a SIP address counts by its user part
            if ((user.startsWith("698") || user.startsWith("695")) && BackendServer.hasTask(user.substring(3))) {
                status(call, "RING");
                call.establishedAt = System.currentTimeMillis();
                status(call, "ESTABLISHED");
            } else {
                status(call, "FAILED");
            }
        }
    }

    // Only a call in progress finishes; its recording goes to the backend.
    private static boolean finish(GatewayCall call) {
        if (!"ESTABLISHED".equals(call.status)) {
            return false;
        }
        status(call, "FINISHED");
        long millis = System.currentTimeMillis() - call.establishedAt;
        BackendServer.recordingReady(call.callee.split("@")[0].substring(3), wav(call.digits.toString(), millis));
        return true;
    }

    private static void status(GatewayCall call, String status) {
        call.status = status;
        if (call.socket.isOpen()) {
            send(call.socket, "callStatus", call.id, status);
        }
    }

    private static GatewayCall byId(String id) {
        for (GatewayCall call : CALLS) {
            if (call.id.equals(id)) {
                return call;
            }
        }
        return null;
    }

    private static GatewayCall last(String callee) {
        for (int i = CALLS.size() - 1; i >= 0; i--) {
            if (CALLS.get(i).callee.equals(callee)) {
                return CALLS.get(i);
            }
        }
        return null;
    }

    private static void send(WebSocket socket, String message, Object... data) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        json.add("data", GSON.toJsonTree(Arrays.asList(data)));
        socket.send(GSON.toJson(json));
    }

    // 8 kHz 16-bit mono PCM, at least 1 s long: each digit is a 200 ms DTMF tone every 300 ms.
    static byte[] wav(String digits, long millis) {
        int samples = (int) (Math.max(Math.max(millis, 1000), digits.length() * 300L) * RATE / 1000);
        ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        int slot = RATE * 3 / 10;
        for (int i = 0; i < samples; i++) {
            int digit = i / slot;
            double value = 0;
            if (digit < digits.length() && i % slot < RATE / 5 && KEYS.indexOf(digits.charAt(digit)) >= 0) {
                int key = KEYS.indexOf(digits.charAt(digit));
                value = Math.sin(2 * Math.PI * ROWS[key / 4] * i / RATE) + Math.sin(2 * Math.PI * COLS[key % 4] * i / RATE);
            }
            out.putShort((short) (value * 8000));
        }
        return out.array();
    }
}
