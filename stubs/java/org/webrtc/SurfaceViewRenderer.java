// Stand-in for WebRTC's SurfaceViewRenderer (not served here): a SurfaceView that takes frames; the
// stand-in frames carry no pixels, so nothing is drawn.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
    }
}
