package com.norvanix.fpwcsapi.room;

import java.util.HashMap;
import java.util.Map;

/**
 * A room message, sent to the gateway as JSON: to (a participant's name), text and roomConfig.
 */
public class Message {
    private String to;
    private String text;
    private Map<String, Object> roomConfig = new HashMap<String, Object>();

    public void setTo(String to) {
        this.to = to;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Map<String, Object> getRoomConfig() {
        return roomConfig;
    }
}
