/*
 * Callback interface that receives rendered video frames as Android Bitmaps.
 */
package cube.rtc;

import android.graphics.Bitmap;

public abstract interface FrameToByteListener {
    public abstract void onFrameToBitmap(Bitmap bitmap);
}
