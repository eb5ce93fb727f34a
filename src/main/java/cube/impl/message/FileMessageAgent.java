/*
 * Routes file upload and download requests to one of two transfer managers. The manager is chosen
 * on every call by the transport protocol stored in preferences, and the agent keeps no state of
 * its own.
 */
package cube.impl.message;

import cube.impl.net.FileHttpTransferManager;
import cube.impl.net.FileNucleusTransferManager;
import cube.service.message.FileMessage;
import cube.utils.CubePreferences;

/**
 * 文件传输协议代理。
 */
public class FileMessageAgent implements FileMessageDispatcher {

    /**
     * Values compared with the stored transport protocol setting; any other setting makes both
     * dispatch methods return false without starting a transfer.
     */
    public final static int MODE_NUCLEUS = 0;
    public final static int MODE_HTTP = 1;

    public FileMessageAgent() {
    }

    @Override
    public boolean dispatchDownloadFile(FileMessage message) {
        // The setting is read afresh for each request, so changing the preference affects the next
        // dispatch.
        if (CubePreferences.getTransportProtocol() == FileMessageAgent.MODE_HTTP) {
            return FileHttpTransferManager.getInstance().dispatchDownloadFile(message);
        } else if (CubePreferences.getTransportProtocol() == FileMessageAgent.MODE_NUCLEUS) {
            return FileNucleusTransferManager.getInstance().dispatchDownloadFile(message);
        }
        // Reached only when the stored protocol matches neither mode.
        return false;
    }

    @Override
    public boolean dispatchUploadFile(FileMessage message) {
        if (CubePreferences.getTransportProtocol() == FileMessageAgent.MODE_HTTP) {
            return FileHttpTransferManager.getInstance().dispatchUploadFile(message);
        } else if (CubePreferences.getTransportProtocol() == FileMessageAgent.MODE_NUCLEUS) {
            return FileNucleusTransferManager.getInstance().dispatchUploadFile(message);
        }
        return false;
    }

}
