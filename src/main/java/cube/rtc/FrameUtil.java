/*
 * Converts WebRTC I420 frames, which hold Y, U and V in separate planes, into NV21 YuvImage
 * objects, where interleaved V/U pairs follow the luma. ConvertTo picks the path: packed NV21
 * frames are copied plane by plane via copyPlane, padded ones go to convertLineByLine, YV12 keeps
 * the luma stride, and other formats yield null.
 */
package cube.rtc;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.VideoRenderer;

public class FrameUtil {
    public static YuvImage ConvertTo(VideoRenderer.I420Frame frame, int format) {
        YuvImage yuvImage;
        switch (format) {
            default:
                yuvImage = null;
                return yuvImage;
            case ImageFormat.NV21:
                // Y rows must be exactly width bytes and U and V rows width/2 bytes; any padding
                // sends the frame to the row-by-row copier.
                if (frame.yuvStrides[0] != frame.width) {
                    return convertLineByLine(frame);
                }
                if (frame.yuvStrides[1] != frame.width / 2) {
                    return convertLineByLine(frame);
                }
                if (frame.yuvStrides[2] != frame.width / 2) {
                    return convertLineByLine(frame);
                }
                byte[] nv21 = new byte[frame.yuvStrides[0] * frame.height + frame.yuvStrides[1] * frame.height / 2 + frame.yuvStrides[2] * frame.height / 2];
                ByteBuffer yBuffer = ByteBuffer.wrap(nv21, 0, frame.width * frame.height);
                copyPlane(frame.yuvPlanes[0], yBuffer);
                int row = 0;
                // This scratch array holds one chroma plane at a time: V (plane 2) goes to even
                // offsets, then U (plane 1) goes to odd ones.
                byte[] chroma = new byte[frame.width / 2 * frame.height / 2];
                ByteBuffer chromaBuffer = ByteBuffer.wrap(chroma, 0, frame.width / 2 * frame.height / 2);
                copyPlane(frame.yuvPlanes[2], chromaBuffer);
                // NV21 stores interleaved V/U samples after the Y plane
                while (row < frame.height / 2) {
                    for (int col = 0; col < frame.width / 2; col++) {
                        // For a 4x2 frame, row 0 col 0 writes index 8 and col 1 writes index 10; U
                        // then fills 9 and 11.
                        nv21[frame.width * frame.height + frame.width * row + col * 2] = chroma[(frame.width * row / 2 + col)];
                    }
                    row++;
                }
                // copyPlane rewinds the target after each put, so chromaBuffer is refilled from
                // the start.
                copyPlane(frame.yuvPlanes[1], chromaBuffer);
                row = 0;
                while (row < frame.height / 2) {
                    for (int col = 0; col < frame.width / 2; col++) {
                        nv21[frame.width * frame.height + frame.width * row + col * 2 + 1] = chroma[(frame.width * row / 2 + col)];
                    }
                    row++;
                }
                yuvImage = new YuvImage(nv21, format, frame.width, frame.height, null);
                return yuvImage;
            // This case is empty and last, so YV12 falls out of the switch into the code below.
            case ImageFormat.YV12:
        }
        ByteBuffer yv12Buffer = ByteBuffer.wrap(new byte[frame.yuvStrides[0] * frame.height + frame.yuvStrides[1] * frame.height / 2 + frame.yuvStrides[2] * frame.height / 2]);
        ByteBuffer planeBuffer = ByteBuffer.wrap(yv12Buffer.array(), 0, frame.yuvStrides[0] * frame.height);
        copyPlane(frame.yuvPlanes[0], planeBuffer);
        // YuvImage takes no YV12, so the V/U samples follow the Y plane interleaved as in NV21
        for (int row = 0; row < frame.height / 2; row++) {
            for (int col = 0; col < frame.width / 2; col++) {
                // Chroma reads use the source strides, but writes use rows of width bytes, so the
                // output chroma stays packed.
                yv12Buffer.put(frame.yuvStrides[0] * frame.height + frame.width * row + col * 2, frame.yuvPlanes[2].get(frame.yuvStrides[2] * row + col));
                yv12Buffer.put(frame.yuvStrides[0] * frame.height + frame.width * row + col * 2 + 1, frame.yuvPlanes[1].get(frame.yuvStrides[1] * row + col));
            }
        }
        int[] strides = new int[] {frame.yuvStrides[0], frame.width};
        yuvImage = new YuvImage(yv12Buffer.array(), ImageFormat.NV21, frame.width, frame.height, strides);
        return yuvImage;
    }

    public static YuvImage convertLineByLine(VideoRenderer.I420Frame frame) {
        // The output is packed, and each Y row copies only width bytes, skipping any stride
        // padding.
        byte[] nv21 = new byte[frame.width * frame.height * 3 / 2];
        int index = 0;
        for (int row = 0; row < frame.height; row++) {
            for (int col = 0; col < frame.width; col++) {
                // array() requires each plane to be backed by an array.
                nv21[index] = frame.yuvPlanes[0].array()[(frame.yuvStrides[0] * row + col)];
                index++;
            }
        }
        for (int row = 0; row < frame.height / 2; row++) {
            for (int col = 0; col < frame.width / 2; col++) {
                nv21[index] = frame.yuvPlanes[2].array()[(frame.yuvStrides[2] * row + col)];
                index++;
                nv21[index] = frame.yuvPlanes[1].array()[(frame.yuvStrides[1] * row + col)];
                index++;
            }
        }
        return new YuvImage(nv21, ImageFormat.NV21, frame.width, frame.height, null);
    }

    /**
     * Copies the whole source, from zero to capacity, into the target starting at its position;
     * the target needs that much room before its limit, and afterwards it is rewound to position
     * zero with its limit at capacity.
     */
    private static void copyPlane(ByteBuffer source, ByteBuffer target) {
        ((Buffer) source).position(0).limit(source.capacity());
        target.put(source);
        ((Buffer) target).position(0).limit(target.capacity());
    }
}
