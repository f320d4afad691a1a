package com.norvanix.fpwcsapi.session;

public class SessionOptions {
    private final String url;

    /**
     * url is the gateway's WebSocket address, ws:// or wss://.
     */
    public SessionOptions(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
