package com.norvanix.fpwcsapi.session;

import android.util.Log;

import com.norvanix.fpwcsapi.bean.Connection;
import com.norvanix.fpwcsapi.bean.Data;
import com.norvanix.fpwcsapi.room.Message;
import com.norvanix.fpwcsapi.room.Room;
import com.norvanix.fpwcsapi.util.LooperExecutor;
import com.norvanix.fpwcsapi.ws.CallArguments;
import com.norvanix.fpwcsapi.ws.WSMessage;
import com.norvanix.fpwcsapi.ws.WebSocketChannelClient;
import com.norvanix.fpwcsapi.ws.WebSocketChannelEvents;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connection to the gateway over one WebSocket, with the calls, streams and room commands made
 * through it. Every message and every callback runs on the session's own looper thread.
 */
public class Session implements WebSocketChannelEvents {
    private static final String TAG = "Session";
    private final SessionOptions sessionOptions;
    private final WebSocketChannelClient client;
    private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
    private final Map<String, Room.Callback> appCommands = new ConcurrentHashMap<String, Room.Callback>();
    private volatile SessionEvent sessionEvent;
    private Connection connection;

    public Session(SessionOptions sessionOptions) {
        this.sessionOptions = sessionOptions;
        client = new WebSocketChannelClient(this, new LooperExecutor());
    }

    /**
     * Opens the WebSocket and sends the connection to the gateway, which answers connected and,
     * when registration is required, registered.
     */
    public void connect(Connection connection) {
        this.connection = connection;
        client.connect(sessionOptions.getUrl());
    }

    /**
     * Closes the WebSocket; the listener hears of it as a disconnection.
     */
    public void disconnect() {
        client.disconnect(false);
    }

    /**
     * The app hands its listener in after connect: what the session went through before is told
     * to it now, once.
     */
    public void on(SessionEvent sessionEvent) {
        String status;
        synchronized (this) {
            this.sessionEvent = sessionEvent;
            status = connection == null ? null : connection.getStatus();
        }
        if ("ESTABLISHED".equals(status) || "REGISTERED".equals(status)) {
            sessionEvent.onConnected(connection);
        }
        if ("REGISTERED".equals(status)) {
            sessionEvent.onRegistered(connection);
        }
    }

    // Sets the status and gives the listener that is to hear of it, if any.
    private synchronized SessionEvent status(String status) {
        connection.setStatus(status);
        return sessionEvent;
    }

    public Call createCall(CallOptions callOptions) {
        Call call = new Call(this, callOptions);
        calls.put(call.getId(), call);
        return call;
    }

    public Stream createStream(StreamOptions streamOptions) {
        return new Stream(this, streamOptions);
    }

    /**
     * The gateway hands the message to the sessions registered under its addressee's name; the
     * callback, if any, learns whether any did get it.
     */
    public void sendAppCommand(String command, Message message, Room.Callback callback) {
        String id = UUID.randomUUID().toString();
        if (callback != null) {
            appCommands.put(id, callback);
        }
        send("sendAppCommand", id, command, message);
    }

    void send(String command, Object... data) {
        client.execute(command, Arrays.asList(data));
    }

    @Override
    public void onWebSocketOpen() {
        send("connection", connection);
    }

    @Override
    public void onWebSocketMessage(WSMessage message) {
        CallArguments arguments = new CallArguments(message.getData());
        switch (message.getMessage()) {
            case "connected":
                SessionEvent connected = status("ESTABLISHED");
                if (connected != null) {
                    connected.onConnected(connection);
                }
                break;
            case "registered":
                SessionEvent registered = status("REGISTERED");
                if (registered != null) {
                    registered.onRegistered(connection);
                }
                break;
            case "callStatus":
                String status = arguments.getArgumentAsString(1);
                Call call = "FAILED".equals(status) || "FINISHED".equals(status)
                        ? calls.remove(arguments.getArgumentAsString(0))
                        : calls.get(arguments.getArgumentAsString(0));
                if (call != null) {
                    call.onStatus(status);
                }
                break;
            case "appData":
                if (sessionEvent != null) {
                    sessionEvent.onAppData(new Data(arguments.getArgumentAsMap(0)));
                }
                break;
            case "appCommandResult":
                Room.Callback callback = appCommands.remove(arguments.getArgumentAsString(0));
                if (callback != null) {
                    callback.onResult(arguments.getArgumentAsBoolean(1));
                }
                break;
            default:
                Log.w(TAG, "Unknown message: " + message);
        }
    }

    @Override
    public void onWebSocketClose(int code) {
        // -1: the socket never opened.
        disconnected(code == -1 ? "FAILED" : "DISCONNECTED");
    }

    @Override
    public void onWebSocketError(String description) {
        disconnected("FAILED");
    }

    // A failed connect reports both an error and a close: the app hears of it once.
    private void disconnected(String status) {
        if ("DISCONNECTED".equals(connection.getStatus()) || "FAILED".equals(connection.getStatus())) {
            return;
        }
        connection.setStatus(status);
        if (sessionEvent != null) {
            sessionEvent.onDisconnection(connection);
        }
    }
}
