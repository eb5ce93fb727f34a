/*
 * File-transfer helpers for messages. A shared static task counter switches the talk service
 * interval to 20 while transfers run and back to 500 when none remain. Other helpers enforce a
 * size limit, find stored files by message type with a fallback to the thumbnail directory, and
 * resize images into JPEG thumbnails. The thumbnail path measures the image with scaleImageSize,
 * scales it with zoomBitmap and writes it to disk.
 */
package cube.impl.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cube.service.CubeEngine;
import cube.service.message.MessageType;
import cube.utils.CubePreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.cellcloud.talk.TalkService;

public class FileTransferUtils {

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; only files strictly larger than this are rejected.
     */
    private static int MAX_FILE_SIZE = 100 * 1024 * 1024;

    /**
     * Number of active transfer tasks, shared by every caller through the static methods; addTask
     * and removeTask are meant to be called in pairs.
     */
    private static int size = 0;

    public static void addTask() {
        ++size;
        // The count check always passes after the increment, because removeTask clamps the count
        // at zero; the faster interval is skipped while the session is in a call.
        if (size >= 1 && !CubeEngine.getInstance().getSession().isCalling()) {
            TalkService.getInstance().resetInterval(20);
        }
    }

    public static void removeTask() {
        --size;
        // Clamping to zero means an extra removeTask cannot leave a negative count, so the next
        // addTask again starts from 1.
        if (size <= 0) {
            TalkService.getInstance().resetInterval(500);
            size = 0;
        }
    }

    /**
     * Instance method reading the static counter, so every instance sees the same value.
     */
    public boolean isExistTask() {
        return size > 0;
    }

    /**
     * Returns to the 500 interval while tasks are still pending; recover switches back to 20 under
     * the same condition.
     */
    public static void reSetTask() {
        if (size > 0) {
            TalkService.getInstance().resetInterval(500);
        }
    }

    public static void recover() {
        if (size > 0) {
            TalkService.getInstance().resetInterval(20);
        }
    }

    public static boolean checkOutOfLength(File file) {
        // True means the file is rejected: it is null, missing or too large. A file of exactly
        // 104,857,600 bytes passes.
        if (null == file || !file.exists() || file.length() > FileTransferUtils.MAX_FILE_SIZE) {
            return true;
        }
        return false;
    }

    /**
     * Returns null rather than a File for a path that does not exist, so callers only need a null
     * check.
     */
    public static File recoverThumb(String name) {
        File file = new File(CubePreferences.getThumbResourcePath(), name);
        if (!file.exists()) {
            file = null;
        }
        return file;
    }

    /**
     * Looks in the directory for the given type first; unknown types, or names not found there,
     * fall back to the thumbnail directory.
     */
    public static File findFile(MessageType type, String name) {
        File file = null;
        if (type == MessageType.VoiceClip) {
            file = new File(CubePreferences.getVoiceResourcePath(), name);
            if (file.exists()) {
                return file;
            }
        }
        else if (type == MessageType.Image) {
            file = new File(CubePreferences.getImageResourcePath(), name);
            if (file.exists()) {
                return file;
            }
        }
        else if (type == MessageType.File) {
            file = new File(CubePreferences.getFileResourcePath(), name);
            if (file.exists()) {
                return file;
            }
        }
        else if (type == MessageType.VideoClip) {
            file = new File(CubePreferences.getVideoResourcePath(), name);
            if (file.exists()) {
                return file;
            }
        }

        // 未在类型目录中找到时回退到缩略图目录
        file = new File(CubePreferences.getThumbResourcePath(), name);

        if (!file.exists()) {
            file = null;
        }

        return file;
    }

    public static void saveImageToSD(String path, Bitmap b, int quality) throws IOException {
        if (null != b) {
            // The path must contain a separator, since the parent directory is taken from the text
            // before its last one.
            File file = new File(path.substring(0, path.lastIndexOf(File.separator)));
            if (!file.exists()) {
                file.mkdirs();
            }

            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
                // Always encoded as JPEG whatever the path's extension, with quality on
                // Bitmap.compress's 0-100 scale.
                b.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                bos.flush();
            }
        }
    }

    /**
     * Shrinks so that the longer side equals border while keeping the aspect ratio. For example,
     * {4000, 3000} with border 1000 gives scale 0.25 and {1000, 750}. Sizes already within border
     * return the same array, so images are never enlarged.
     */
    public static int[] scaleImageSize(int[] size, int border) {
        if (size[0] > border || size[1] > border) {
            double scale = border / (double) Math.max(size[0], size[1]);
            int w = (int) (size[0] * scale);
            int h = (int) (size[1] * scale);
            return new int[]{w, h};
        }
        return size;
    }

    /**
     * Returns null for a null source; otherwise it returns the source resized by zoomBitmap to fit
     * within border.
     */
    public static Bitmap thumbBitmap(Bitmap src, int border, int quality) {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;

        if (null == src) {
            return bitmap;
        }

        int[] scaleSize = scaleImageSize(new int[]{src.getWidth(), src.getHeight()}, border);
        bitmap = zoomBitmap(src, scaleSize[0], scaleSize[1]);

        return bitmap;
    }

    public static File thumbImage(File src, int border, int quality) {
        Bitmap bitmap = null;
        File file = null;

        if (null != src) {
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The first pass decodes only the bounds into outWidth and outHeight, without
                // loading pixels.
                opt.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), opt);

                int[] scaleSize = scaleImageSize(new int[]{opt.outWidth, opt.outHeight}, border);
                opt.outWidth = scaleSize[0];
                opt.outHeight = scaleSize[1];
                opt.inJustDecodeBounds = false;

                // The second pass decodes the full pixels, then zoomBitmap scales them to the size
                // computed from the bounds.
                bitmap = zoomBitmap(BitmapFactory.decodeFile(src.getAbsolutePath(), opt), scaleSize[0], scaleSize[1]);
                if (null != bitmap) {
                    // The thumbnail is named after the source file's last path segment and placed
                    // in the thumbnail directory.
                    file = new File(CubePreferences.getThumbResourcePath(),
                            src.getAbsolutePath().substring(src.getAbsolutePath().lastIndexOf(File.separator)));

                    File dir = file.getParentFile();
                    if (null != dir && !dir.exists()) {
                        dir.mkdirs();
                    }

                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                        // Written as JPEG at the given quality, replacing any existing thumbnail
                        // with the same name.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                        bos.flush();
                    }
                }
            }
            catch (Exception e) {
                // Any failure while decoding or writing returns null instead of a file reference.
                return null;
            }
        }
        return file;
    }


    public static Bitmap zoomBitmap(Bitmap src, int w, int h) {
        Bitmap bitmap = null;
        if (null != src) {
            int width = src.getWidth();
            int height = src.getHeight();
            Matrix matrix = new Matrix();
            // Each axis gets its own ratio, so a target that does not match the source's aspect
            // ratio stretches the image. For example, 4000x3000 to 1000x750 gives 0.25 on both
            // axes.
            float scaleWidth = ((float) w / width);
            float scaleHeight = ((float) h / height);
            matrix.postScale(scaleWidth, scaleHeight);
            // Builds a new bitmap from the whole source with the scale matrix applied and
            // filtering enabled.
            bitmap = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
        }

        return bitmap;
    }

}
