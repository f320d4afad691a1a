// Stand-in for WebRTC's VideoRenderer (not served here): the renderer callback and a frame that
// carries only its size.
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {
        public final int width;
        public final int height;

        public I420Frame(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
