/*
 * Defines callbacks a WhiteboardService fires for readiness, failures with a code, file sharing
 * and progress, slide changes, sharing, revoking and cleanup. Each callback receives the service
 * itself.
 */
package cube.service.whiteboard;

import java.util.List;

public interface WhiteboardListener {

    void onCleanup(WhiteboardService service);

    void onFailed(WhiteboardService service, int code);

    void onFileProgress(WhiteboardService service);

    void onFileShared(WhiteboardService service, SharedFile file);

    void onReady(WhiteboardService service);

    void onRevoked(WhiteboardService service);

    void onShared(WhiteboardService service, List<String> members);

    void onSlide(WhiteboardService service, Slide slide);
}
