/*
 * Drives one Java-WebSocket connection and hops every connection callback onto the LooperExecutor,
 * where the connection state is read and changed. connect must come first and moves the state from
 * NEW; execute serialises a command and its data with Gson as a WSMessage and sends it only while
 * CONNECTED. Incoming text is parsed back into WSMessage and passed to WebSocketChannelEvents.
 * disconnect closes the socket and may wait briefly for the close callback, using closeEventLock
 * and closeEvent shared with onClose and onError.
 */
package com.norvanix.fpwcsapi.ws;

import android.util.Log;

import com.norvanix.fpwcsapi.util.LooperExecutor;
import com.google.gson.Gson;

import java.net.URI;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket client implementation.
 *
 * <p>All events are dispatched on the looper executor passed in a constructor.
 */

public class WebSocketChannelClient {
    private static final String TAG = "WebSocketChannelClient";
    /**
     * Milliseconds that disconnect waits for the close callback when asked to wait.
     */
    private static final int CLOSE_TIMEOUT = 1000;
    private final WebSocketChannelEvents events;
    private final LooperExecutor executor;
    private WebSocketConnection ws;
    private String wsServerUrl;
    private WebSocketConnectionState state;
    private final Object closeEventLock = new Object();
    /**
     * Set to true by onClose and onError and read by disconnect, always under closeEventLock.
     */
    private boolean closeEvent;

    private enum WebSocketConnectionState {
        NEW, CONNECTED, CLOSED, ERROR
    }

    public WebSocketChannelClient(WebSocketChannelEvents events, LooperExecutor executor) {
        this.executor = executor;
        this.events = events;
        state = WebSocketConnectionState.NEW;
    }

    public WebSocketConnectionState getState() {
        return state;
    }

    public void connect(final String wsUrl) {
        // Starts the executor before the connect task is queued; the other methods only queue
        // tasks.
        executor.requestStart();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing shown sets the state back to NEW, so an instance that reached CLOSED or
                // ERROR will not connect again.
                if (state != WebSocketConnectionState.NEW) {
                    Log.e(TAG, "WebSocket is already connected.");
                    return;
                }
                wsServerUrl = wsUrl;
                closeEvent = false;
                Log.d(TAG, "Connecting WebSocket to: " + wsUrl + ".");
                try {
                    ws = new WebSocketConnection(new URI(wsServerUrl));
                    // For wss URLs a TLS socket is supplied before connecting. Its context is
                    // initialised with null key and trust managers, which selects the platform
                    // defaults.
                    if (wsServerUrl.startsWith("wss://")) {
                        SSLContext sc = SSLContext.getInstance("TLS");
                        // Use the platform's default certificate validation
                        sc.init(null, null, new SecureRandom());
                        SSLSocketFactory factory = sc.getSocketFactory();
                        ws.setSocket(factory.createSocket());
                    }
                    // WebSocketClient.connect returns without waiting, and the outcome arrives
                    // later through onOpen, onError or onClose.
                    ws.connect();
                } catch (Exception e) {
                    // Covers a malformed URI and TLS setup failures alike, and leaves the state as
                    // ERROR.
                    reportError("URI error: " + e.getMessage());
                }
            }
        });
    }

    private void reportError(String errorMessage) {
        Log.e(TAG, errorMessage);
        // Only the first error is passed to the listener; later ones are logged while the state
        // stays ERROR.
        if (state != WebSocketConnectionState.ERROR) {
            state = WebSocketConnectionState.ERROR;
            events.onWebSocketError(errorMessage);
        }
    }

    public void execute(final String command) {
        execute(command, null);
    }

    public void execute(final String command, final Object data) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                WSMessage wsMessage = new WSMessage(command, data);
                // Only CONNECTED sends. In every other state the message is logged and dropped.
                switch (state) {
                    case NEW:
                        Log.d(TAG, "WS NOT CONNECTED: " + wsMessage);
                        break;
                    case CONNECTED:
                        Gson gson = new Gson();
                        ws.send(gson.toJson(wsMessage));
                        break;
                    case ERROR:
                        Log.e(TAG, "WebSocket send() in error or closed state : " + wsMessage);
                        return;
                    case CLOSED:
                        Log.d(TAG, "WebSocket send() in closed state : " + wsMessage);
                        break;
                }
            }
        });
    }

    public void disconnect(boolean waitForComplete) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Disconnect WebSocket. State: " + state);
                // In NEW or CLOSED there is nothing to close, and the task only logs.
                if (state == WebSocketConnectionState.CONNECTED ||
                        state == WebSocketConnectionState.ERROR) {
                    if (ws != null) {
                        ws.close();
                    }
                    // Set before the close completes, so execute calls queued after this drop
                    // their messages.
                    state = WebSocketConnectionState.CLOSED;

                    // Wait for the websocket close event.
                    if (waitForComplete) {
                        synchronized (closeEventLock) {
                            while (!closeEvent) {
                                try {
                                    // The break limits the wait to one period of CLOSE_TIMEOUT,
                                    // notified or not. An interrupt loops back and waits again
                                    // while closeEvent is still false.
                                    closeEventLock.wait(CLOSE_TIMEOUT);
                                    break;
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Wait error: " + e.toString());
                                }
                            }
                        }
                    }
                }
                Log.d(TAG, "Disconnecting WebSocket done.");
            }
        });
    }

    /**
     * The library calls these methods on its own thread, and each one forwards its work to the
     * executor.
     */
    private class WebSocketConnection extends WebSocketClient {

        public WebSocketConnection(URI serverURI) {
            super(serverURI);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.d(TAG, "WebSocket connection opened to: " + wsServerUrl);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The state is set before the listener runs, so the listener can send straight
                    // away from onWebSocketOpen.
                    state = WebSocketConnectionState.CONNECTED;
                    events.onWebSocketOpen();
                }
            });
        }

        @Override
        public void onMessage(final String payload) {
            Log.d(TAG, "WSS->C: " + payload);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Messages that arrive after disconnect or an error are discarded.
                    if (state == WebSocketConnectionState.CONNECTED) {
                        Gson gson = new Gson();
                        WSMessage wsMessage = gson.fromJson(payload, WSMessage.class);
                        events.onWebSocketMessage(wsMessage);
                    }
                }
            });
        }

        @Override
        public void onClose(final int code, final String reason, final boolean remote) {
            Log.d(TAG, "WebSocket connection closed. Code: " + code + ". Reason: " + reason +
                    ". State: " + state);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (closeEventLock) {
                        closeEvent = true;
                        // Wakes a disconnect task that is waiting for the close.
                        closeEventLock.notify();
                    }
                    state = WebSocketConnectionState.CLOSED;
                    events.onWebSocketClose(code);
                }
            });
        }

        @Override
        public void onError(final Exception ex) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // An exception whose message is exactly "ssl == null" is dropped without
                    // changing the state or telling the listener. A null message does not match.
                    if ("ssl == null".equals(ex.getMessage())) {   // this error is ignored
                        return;
                    }
                    Log.d(TAG, "WebSocket connection closed. Exception: " + ex + ". State: " + state, ex);
                    synchronized (closeEventLock) {
                        closeEvent = true;
                        closeEventLock.notify();
                    }
                    state = WebSocketConnectionState.CLOSED;
                    // Errors reach the listener as a close with code -1, not through
                    // onWebSocketError, which only connect setup failures trigger.
                    events.onWebSocketClose(-1);
                }
            });
        }
    }
}
