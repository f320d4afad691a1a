package com.norvanix.fpwcsapi.ws;

import java.util.List;

/**
 * One message on the gateway's WebSocket, carried as JSON: {"message": command, "data": [arguments]}.
 */
public class WSMessage {
    private String message;
    private List<Object> data;

    /**
     * data is the argument list (or null for none).
     */
    @SuppressWarnings("unchecked")
    public WSMessage(String message, Object data) {
        this.message = message;
        this.data = (List<Object>) data;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "WSMessage{" +
                "message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
