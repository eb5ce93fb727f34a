/*
 * Moves file messages over a Cell Cloud talk session as chunk dialects, in both directions. An
 * upload worker drains the upload queue one file at a time with sendFile, waiting while isSending
 * is set. That flag clears when onProgress sees the final chunk, when sendFile fails, or after
 * MAX_TIME. Downloads are registered in progressMessage and queued, and their bytes arrive through
 * dialogue, which hands each chunk to receiveChunk. start must be called so TalkService delivers
 * those callbacks, and progress, completion and failure go to the message listener on the UI
 * thread.
 */
package cube.impl.net;

import android.os.SystemClock;

import cube.impl.message.FileMessageDispatcher;
import cube.impl.message.MessageQueue;
import cube.service.CubeErrorCode;
import cube.service.message.FileMessage;
import cube.service.message.ImageMessage;
import cube.service.message.MessageType;
import cube.service.message.VideoClipMessage;
import cube.utils.CubePreferences;
import cube.utils.Log;
import cube.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.cellcloud.talk.Primitive;
import net.cellcloud.talk.TalkListener;
import net.cellcloud.talk.TalkService;
import net.cellcloud.talk.TalkServiceFailure;
import net.cellcloud.talk.dialect.ChunkDialect;
import net.cellcloud.talk.dialect.ChunkListener;
import net.cellcloud.talk.dialect.Dialect;

public class FileNucleusTransferManager implements FileMessageDispatcher, TalkListener, ChunkListener {
    private static FileNucleusTransferManager instance = new FileNucleusTransferManager();
    /**
     * Longest wait, in milliseconds, a worker spends on a busy flag before clearing it and taking
     * the next message.
     */
    private static final long MAX_TIME = 600000;//10min

    boolean isUpload = false;
    boolean isDownload = false;

    /**
     * volatile because the workers loop on these flags while onProgress, receiveChunk and sendFile
     * clear them.
     */
    volatile boolean isSending = false;
    volatile boolean isReceiving = false;

    MessageQueue upload = new MessageQueue();
    MessageQueue download = new MessageQueue();
    /**
     * Maps a file name or chunk sign to its message so chunk callbacks can find the message and
     * its listener.
     */
    Map<String, FileMessage> progressMessage = Collections.synchronizedMap(new HashMap<String, FileMessage>());

    protected FileNucleusTransferManager() {

    }

    public static FileNucleusTransferManager getInstance() {
        return instance;
    }

    private void startDownloadTask() {
        Thread work = new Thread(new downloadWorker(FileNucleusTransferManager.this));
        work.start();
    }

    private void startUploadTask() {
        Thread work = new Thread(new uploadWorker(FileNucleusTransferManager.this));
        work.start();
    }

    @Override
    public void contacted(String identifier, String tag) {

    }

    @Override
    public void dialogue(String identifier, Primitive primitive) {
        // Only dialect primitives from the CubeMessaging identifier are handled. Among them, only
        // chunk dialects go to receiveChunk, and everything else is ignored.
        if (identifier.equals("CubeMessaging")
                && primitive.isDialectal()) {
            // 方言数据
            Dialect dialect = primitive.getDialect();
            if (dialect instanceof ChunkDialect) {
                Log.i("fldy", "收文件==》");
                receiveChunk((ChunkDialect) dialect);
            }
        }
    }

    @Override
    public boolean dispatchDownloadFile(FileMessage message) {
        Log.i("fldy", "===:" + message);
        // The message is registered by file name before it is queued, since receiveChunk finds it
        // only through this map, using the chunk's sign.
        this.progressMessage.put(message.getFileName(), message);
        synchronized (this.download) {
            this.download.offer(message);

            if (!this.isDownload) {
                this.isDownload = true;
                this.startDownloadTask();
            }
        }
        return true;
    }

    @Override
    public boolean dispatchUploadFile(FileMessage message) {
        synchronized (this.upload) {
            this.upload.offer(message);

            if (!this.isUpload) {
                this.isUpload = true;
                this.startUploadTask();
            }
        }
        return true;
    }

    @Override
    public void failed(String identifier, TalkServiceFailure failure) {

    }

    @Override
    synchronized public void onProgress(String identifier, final ChunkDialect dialect) {
        // A chunk whose sign matches no registered message is ignored, so the sign must equal the
        // name the upload worker stored.
        final FileMessage message = this.progressMessage.get(dialect.getSign());
        if (null != message) {
            // Progress is counted in whole chunks, then set to the real length on the last one.
            // With three chunks, index 0 gives CHUNK_SIZE, index 1 gives 2 × CHUNK_SIZE and index
            // 2 gives totalLength.
            long tempLength = (dialect.getChunkIndex() + 1) * ChunkDialect.CHUNK_SIZE;
            if (dialect.getChunkIndex() + 1 == dialect.getChunkNum()) {
                tempLength = dialect.getTotalLength();
            }
            final long totalLength = dialect.getTotalLength();
            final long progress = tempLength;
            String tracker = dialect.getTracker();
            // sendFile builds the tracker as "sender,receiver", so element 1 is the receiver's
            // cube id.
            String[] arr = tracker.split(",");
            final String receiver = arr[1];
            // Reaching the total length means the last chunk went out, which releases the upload
            // worker to take the next file.
            if (progress == totalLength) {
                this.isSending = false;
            }
            if (null != message.getListener()) {
                UIHandler.runOnUiThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        // The final chunk produces onCompleted only, with no onProgress; earlier
                        // chunks produce onProgress only.
                        if (progress < totalLength) {
                            message.getListener().onProgress(message, progress, totalLength);
                        } else if (progress == totalLength) {
                            message.getListener().onCompleted(message);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void quitted(String identifier, String tag) {

    }


    /**
     * Writes a received chunk to the message's local file and reports progress. It is synchronized
     * on the manager, as are onProgress and sendFile, so chunk handling never runs alongside a
     * send.
     */
    synchronized public void receiveChunk(final ChunkDialect dialect) {
        String sign = dialect.getSign();
        final FileMessage message = this.progressMessage.get(sign);
        Log.i("fldy","receiveChunk:= fileName = :"+sign+" = "+message);
        if (null != message) {
            File resFile = message.getFile();
            // An existing file is reused. Otherwise the directory follows the message type:
            // thumbnails of images and video clips go to the thumb directory, and unlisted types
            // fall back to the file directory.
            if (null == resFile || !resFile.exists()) {
                // Only the last path component of the sign is kept as the local file name.
                String name = new File(sign).getName();
                if (message.getType() == MessageType.VoiceClip) {
                    resFile = new File(CubePreferences.getVoiceResourcePath(), name);
                } else if (message.getType() == MessageType.Image) {
                    if (message.isThumb(sign)) {
                        //缩略图
                        resFile = new File(CubePreferences.getThumbResourcePath(), name);
                    } else {
                        //原图
                        resFile = new File(CubePreferences.getImageResourcePath(), name);
                    }

                } else if (message.getType() == MessageType.File) {
                    resFile = new File(CubePreferences.getFileResourcePath(), name);
                } else if (message.getType() == MessageType.VideoClip) {

                    if (message.isThumb(sign)) {
                        //缩略图
                        resFile = new File(CubePreferences.getThumbResourcePath(), name);
                    } else {
                        //原视频
                        resFile = new File(CubePreferences.getVideoResourcePath(), name);
                    }
                } else {
                    resFile = new File(CubePreferences.getFileResourcePath(), name);
                }
            }

            long tempLength = (dialect.getChunkIndex() + 1) * ChunkDialect.CHUNK_SIZE;
            if (dialect.getChunkIndex() + 1 == dialect.getChunkNum()) {
                tempLength = dialect.getTotalLength();
            }

            final long totalLength = dialect.getTotalLength();
            final long progress = tempLength;
            String tracker = dialect.getTracker();
            String[] arr = tracker.split(",");
            final String sender = arr[0];

            FileOutputStream fos = null;
            boolean isWritten = false;
            try {
                fos = new FileOutputStream(resFile);
                byte[] buf = new byte[ChunkDialect.CHUNK_SIZE];
                int len = 0;

                // Copies the chunk's bytes through a CHUNK_SIZE buffer until read returns zero or
                // less.
                while ((len = dialect.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }

                fos.flush();
                isWritten = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The last chunk releases the download worker even if writing it failed.
            if (progress == totalLength) {
                this.isReceiving = false;
            }
            // Each chunk rewrites the whole file: only the last one's failure loses it.
            if (!isWritten) {
                // The listener hears TransportError only when the failed chunk is the last one;
                // earlier failures return with no callback.
                if (progress == totalLength && null != message.getListener()) {
                    UIHandler.runOnUiThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            message.getListener().onFail(CubeErrorCode.TransportError);
                        }
                    });
                }
                return;
            }

            // For images and video clips, only a thumbnail path is stored on the message and the
            // original's reference stays unchanged. Other types get the written file.
            if (MessageType.Image == message.getType()) {
                ImageMessage imageMessage = (ImageMessage) message;
                if (imageMessage.isThumb(resFile.getAbsolutePath())) {
                    imageMessage.setThumbFile(resFile);
                } else {
                    //原图不改成本地地址
                }
            } else if (MessageType.VideoClip == message.getType()) {
                VideoClipMessage videoMessage = (VideoClipMessage) message;
                if (videoMessage.isThumb(resFile.getAbsolutePath())) {
                    videoMessage.setThumbFile(resFile);
                } else {
                    //原视频不改成本地地址
                }
            } else {
                message.setFile(resFile);
            }

            if (null != message.getListener()) {
                UIHandler.runOnUiThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        if (progress < totalLength) {
                            message.getListener().onProgress(message, progress, totalLength);
                        } else if (progress == totalLength) {
                            message.getListener().onCompleted(message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the file in CHUNK_SIZE pieces and passes each to TalkService under the CubeMessaging
     * identifier, with this manager as the chunk listener so onProgress tracks delivery. Returns
     * false and fires onFail when the file cannot be opened or read. For an empty file the loop
     * sends nothing and the method returns true.
     */
    synchronized public boolean sendFile(final FileMessage message) {
        File resFile = message.getFile();
        String sender = message.getSender().getCubeId();
        String receiver = message.getReceiver().getCubeId();
        long totalLength = resFile.length();
        // chunkNum is totalLength / CHUNK_SIZE rounded up, and at least 1. For 2.5 chunks' worth
        // of bytes, integer division gives 2 and the remainder adds 1, so chunkNum is 3; exactly 2
        // chunks' worth stays at 2.
        int chunkNum = (totalLength <= ChunkDialect.CHUNK_SIZE) ? 1
                : ((int) Math.floor(totalLength / ChunkDialect.CHUNK_SIZE));

        if (totalLength > ChunkDialect.CHUNK_SIZE) {
            if (0 != totalLength % ChunkDialect.CHUNK_SIZE) {
                chunkNum += 1;
            }
        }

        String resName = resFile.getName();

            // Both onProgress and receiveChunk split this string on the comma to get the sender
            // and receiver ids back.
            String tracker = sender + "," + receiver;
            FileInputStream fis = null;
            boolean isSuccess = false;
            try {
                fis = new FileInputStream(resFile);
                byte[] buf = new byte[ChunkDialect.CHUNK_SIZE];
                int len = 0;
                int index = 0;
                while ((len = fis.read(buf)) > 0) {
                    // index starts at 0, matching the index + 1 arithmetic that onProgress and
                    // receiveChunk use for progress.
                    ChunkDialect chunk = new ChunkDialect(tracker, resName, totalLength, index, chunkNum, buf, len);
                    chunk.setListener(this);
                    ++index;
                    TalkService.getInstance().talk("CubeMessaging", chunk);
                }
                isSuccess = true;
            } catch (FileNotFoundException e) {
                Log.e(FileNucleusTransferManager.class, e.getMessage());
            } catch (IOException e) {
                Log.e(FileNucleusTransferManager.class, e.getMessage());
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // isSending is cleared here on failure, because no final chunk will reach onProgress
            // to clear it.
            if (!isSuccess) {
                this.isSending = false;
                if (null != message.getListener()) {
                    UIHandler.runOnUiThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            message.getListener().onFail(CubeErrorCode.TransportError);
                        }
                    });
                }
            }
            return isSuccess;
    }

    private class downloadWorker implements Runnable {

        final FileNucleusTransferManager manager;
        /**
         * Start time of the transfer this worker last claimed, compared against MAX_TIME; it stays
         * 0 until the worker claims one.
         */
        long started;

        protected downloadWorker(FileNucleusTransferManager manager) {
            this.manager = manager;
            started = 0;
        }

        @Override
        public void run() {
            FileMessage message = null;

            while (!this.manager.download.isEmpty()) {

                // While a receive is in progress, the worker sleeps 5 seconds per pass and
                // rechecks. After MAX_TIME it clears the flag, and on the next pass it claims the
                // next message.
                if (manager.isReceiving) {
                    if (System.currentTimeMillis() - started < MAX_TIME) {
                        SystemClock.sleep(5 * 1000);
                    } else {
                        manager.isReceiving = false;
                    }
                    continue;
                } else {
                    manager.isReceiving = true;
                    started = System.currentTimeMillis();
                }
                // Dequeuing only logs the name. The bytes come through dialogue and receiveChunk,
                // which clears isReceiving on the last chunk.
                message = (FileMessage) this.manager.download.poll();
                Log.i("fldy", "===>" + "dispatchDownloadFile" + message.getFileName());


            }

            // A message offered while the loop ended gets a worker of its own.
            synchronized (this.manager.download) {
                this.manager.isDownload = !this.manager.download.isEmpty();
                if (this.manager.isDownload) {
                    this.manager.startDownloadTask();
                }
            }
        }
    }

    private class uploadWorker implements Runnable {

        final FileNucleusTransferManager manager;
        long started;

        protected uploadWorker(FileNucleusTransferManager manager) {
            this.manager = manager;
            started = 0;
        }

        @Override
        public void run() {
            FileMessage message = null;

            while (!this.manager.upload.isEmpty()) {

                // Same pacing as the download worker: one file is in flight at a time. isSending
                // is cleared by onProgress on the last chunk, by sendFile on failure, or here
                // after MAX_TIME.
                if (manager.isSending) {
                    if (System.currentTimeMillis() - started < MAX_TIME) {
                        SystemClock.sleep(5 * 1000);
                    } else {
                        manager.isSending = false;
                    }
                    continue;
                } else {
                    manager.isSending = true;
                    started = System.currentTimeMillis();
                }

                message = (FileMessage) this.manager.upload.poll();

                // Registered before sending so onProgress can find the message for its chunks.
                // sendFile's result is ignored because sendFile reports failure itself.
                this.manager.progressMessage.put(message.getFileName(), message);
                this.manager.sendFile(message);
            }

            // A message offered while the loop ended gets a worker of its own.
            synchronized (this.manager.upload) {
                this.manager.isUpload = !this.manager.upload.isEmpty();
                if (this.manager.isUpload) {
                    this.manager.startUploadTask();
                }
            }
        }
    }

    /**
     * Registers this manager as a TalkService listener once, and without it dialogue receives no
     * incoming chunks. The hasListener check makes repeated calls add nothing.
     */
    public void start() {
        if (!TalkService.getInstance().hasListener(this)) {
            TalkService.getInstance().addListener(this);
        }
    }
}
