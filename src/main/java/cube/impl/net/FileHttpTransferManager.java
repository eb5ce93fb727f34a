/*
 * Queues file messages for HTTP transfer and drains each direction on a background thread that
 * calls CubeHttp. A dispatch call offers the message under the queue's lock and, if no worker is
 * marked running for that direction, marks one and starts a new thread. The worker polls until the
 * queue is empty. Then, under the same lock, it either clears the running flag or starts a
 * replacement thread for a message that slipped in. Upload failures reach the message listener as
 * a TransportError on the UI thread; download failures are only printed.
 */
package cube.impl.net;

import cube.impl.message.FileMessageDispatcher;
import cube.impl.message.MessageQueue;
import cube.service.CubeErrorCode;
import cube.service.message.FileMessage;
import cube.utils.UIHandler;

import java.io.IOException;

public class FileHttpTransferManager implements FileMessageDispatcher {

    /**
     * Single shared instance created at class load; getInstance returns it.
     */
    private static FileHttpTransferManager instance = new FileHttpTransferManager();

    /**
     * Each running flag is read and written only while holding its own queue's monitor. That keeps
     * a dispatch call and a finishing worker from both starting a thread, or both skipping one.
     */
    boolean isUpload = false;
    boolean isDownload = false;
    MessageQueue upload = new MessageQueue();
    MessageQueue download = new MessageQueue();

    protected FileHttpTransferManager() {

    }

    public static FileHttpTransferManager getInstance() {
        return instance;
    }

    private void startDownloadTask() {
        Thread work = new Thread(new downloadWorker(FileHttpTransferManager.this));
        work.start();
    }

    private void startUploadTask() {
        Thread work = new Thread(new uploadWorker(FileHttpTransferManager.this));
        work.start();
    }

    @Override
    public boolean dispatchDownloadFile(FileMessage message) {
        // Offer and flag check share one critical section. Either a running worker later sees this
        // message in its final check, or this call starts a new worker.
        synchronized (this.download) {
            this.download.offer(message);

            if (!this.isDownload) {
                this.isDownload = true;
                this.startDownloadTask();
            }
        }
        // Returns true whatever happens, because queuing here has no failure path.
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

    private class downloadWorker implements Runnable {

        final FileHttpTransferManager manager;

        protected downloadWorker(FileHttpTransferManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            FileMessage message = null;

            // Polling is not locked; a message added after this check sees an empty queue is
            // picked up by the synchronized check after the loop.
            while (!this.manager.download.isEmpty()) {
                message = (FileMessage) this.manager.download.poll();

                try {
                    // Transfers run one at a time in queue order. A failure is printed and the
                    // loop moves on without notifying the listener.
                    CubeHttp.downloadFileMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                }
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

        final FileHttpTransferManager manager;

        protected uploadWorker(FileHttpTransferManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            FileMessage message = null;
            while (!this.manager.upload.isEmpty()) {
                message = (FileMessage) this.manager.upload.poll();
                try {
                    CubeHttp.uploadFileMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    final FileMessage failed = message;
                    if (null != failed.getListener()) {
                        // The callback is posted to the UI thread so listener code does not run on
                        // this worker thread.
                        UIHandler.runOnUiThreadAsync(new Runnable() {
                            @Override
                            public void run() {
                                failed.getListener().onFail(CubeErrorCode.TransportError);
                            }
                        });
                    }
                }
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
}
