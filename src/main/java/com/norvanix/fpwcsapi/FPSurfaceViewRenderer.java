/*
 * Extends the WebRTC SurfaceViewRenderer to remember the size of the last frame it drew:
 * renderFrame passes each frame to the base class first, then records its width and height for the
 * two getters.
 */
package com.norvanix.fpwcsapi;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public class FPSurfaceViewRenderer extends SurfaceViewRenderer {
    /**
     * Both stay 0 until the first frame is rendered.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;

    public FPSurfaceViewRenderer(Context context) {
        super(context);
    }

    public FPSurfaceViewRenderer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame i420Frame) {
        super.renderFrame(i420Frame);
        frameWidth = i420Frame.width;
        frameHeight = i420Frame.height;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }
}
