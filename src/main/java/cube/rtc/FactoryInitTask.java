/*
 * Initializes WebRTC's Android globals for the given context, with hardware video acceleration set
 * by the flag. On success it marks the worker initialized and creates its peer connection factory.
 * On failure it reports RTCInitializeFailed to each delegate and leaves the worker uninitialized.
 * Hardware support for the VP8, VP9 and H264 encoders is logged to help diagnosis.
 */
package cube.rtc;

import android.content.Context;

import cube.impl.call.RTCWorkerDelegate;
import cube.service.CubeErrorCode;
import cube.utils.Log;

import java.util.Iterator;

import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnectionFactory;

class FactoryInitTask implements Runnable {
    final RTCWorkerImpl worker;
    private final Context context;
    private final boolean hwCodec;

    FactoryInitTask(RTCWorkerImpl worker, Context context, boolean hwCodec) {
        this.worker = worker;
        this.context = context;
        this.hwCodec = hwCodec;
    }

    public void run() {
        boolean initialized = PeerConnectionFactory.initializeAndroidGlobals(this.context, true, true, this.hwCodec);

        if (!initialized) {
            Log.i("fldyw", "WEBRTC_START-fail" + MediaCodecVideoEncoder.isH264HwSupported());
            if (this.worker.delegates.size() > 0) {
                Iterator iterator = this.worker.delegates.iterator();

                while (iterator.hasNext()) {
                    RTCWorkerDelegate delegate = (RTCWorkerDelegate) iterator.next();
                    delegate.didErrorWithMessage(this.worker, CubeErrorCode.RTCInitializeFailed);
                }
                return;
            }
        } else {
            Log.i("fldyw", "VP8:" + MediaCodecVideoEncoder.isVp8HwSupported());
            Log.i("fldyw", "VP9:" + MediaCodecVideoEncoder.isVp9HwSupported());
            Log.i("fldyw", "H264:" + MediaCodecVideoEncoder.isH264HwSupported());
            this.worker.inited = true;
            // The factory is created only when absent, so running this task again keeps the
            // existing one; FactoryDisposeTask nulls the field so it can be recreated.
            if (null == this.worker.factory) {
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                // A network ignore mask of zero excludes no network adapter types.
                options.networkIgnoreMask = 0;
                this.worker.factory = new PeerConnectionFactory(options);
            }
        }
    }
}
