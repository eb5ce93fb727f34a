/*
 * Contract for dispatching a file message's download or upload, reporting a boolean result.
 */
package cube.impl.message;

import cube.service.message.FileMessage;

/**
 * 文件消息分发器。
 */
public interface FileMessageDispatcher {

    boolean dispatchDownloadFile(FileMessage message);

    boolean dispatchUploadFile(FileMessage message);

}
