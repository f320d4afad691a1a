package com.norvanix.fpwcsapi.ws;

/**
 * Events of a WebSocketChannelClient, all called on its looper executor.
 */
public interface WebSocketChannelEvents {
    void onWebSocketOpen();

    void onWebSocketMessage(WSMessage message);

    void onWebSocketClose(int code);

    void onWebSocketError(String description);
}
