// Stand-in for WebRTC's VideoRenderer: ties a video track to its Callbacks; the I420Frame type frames would come in.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {
    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    // The stand-in delivers no frames, so there is nothing to call back.
    public interface Callbacks {
    }

    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public final ByteBuffer[] yuvPlanes;

        public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }
    }
}
