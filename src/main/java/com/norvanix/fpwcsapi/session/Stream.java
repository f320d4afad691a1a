package com.norvanix.fpwcsapi.session;

/**
 * A named stream on the gateway, played into the renderer of its options.
 */
public class Stream {
    private final Session session;
    private final StreamOptions streamOptions;

    Stream(Session session, StreamOptions streamOptions) {
        this.session = session;
        this.streamOptions = streamOptions;
    }

    public void play() {
        session.send("playStream", streamOptions.getName());
    }

    public void stop() {
        session.send("stopStream", streamOptions.getName());
    }
}
