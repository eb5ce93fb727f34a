package cube.impl.net;

import cube.impl.message.FileMessageDispatcher;
import cube.impl.message.MessageQueue;
import cube.service.message.FileMessage;

import java.io.IOException;

public class FileHttpTransferManager implements FileMessageDispatcher {

    private static FileHttpTransferManager instance = new FileHttpTransferManager();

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
        this.download.offer(message);

        if (!this.isDownload) {
            this.startDownloadTask();
        }
        return true;
    }

    @Override
    public boolean dispatchUploadFile(FileMessage message) {
        this.upload.offer(message);

        if (!this.isUpload) {
            this.startUploadTask();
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
            this.manager.isDownload = true;

            FileMessage message = null;

            while (!this.manager.download.isEmpty()) {
                message = (FileMessage) this.manager.download.poll();

                try {
                    CubeHttp.downloadFileMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            this.manager.isDownload = false;
        }
    }

    private class uploadWorker implements Runnable {

        final FileHttpTransferManager manager;

        protected uploadWorker(FileHttpTransferManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            this.manager.isUpload = true;
            FileMessage message = null;
            while (!this.manager.upload.isEmpty()) {
                message = (FileMessage) this.manager.upload.poll();
                try {
                    CubeHttp.uploadFileMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            this.manager.isUpload = false;
        }
    }
}
