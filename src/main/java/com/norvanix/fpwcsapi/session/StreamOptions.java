/*
 * Names the gateway stream that a Stream plays or stops, and holds the view its video is shown in.
 */
package com.norvanix.fpwcsapi.session;

import org.webrtc.SurfaceViewRenderer;

public class StreamOptions {
    private final String name;
    private SurfaceViewRenderer renderer;

    public StreamOptions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The view the stream's video is shown in.
     */
    public void setRenderer(SurfaceViewRenderer renderer) {
        this.renderer = renderer;
    }
}
