package cube.impl.whiteboard;

import android.os.AsyncTask;

import cube.impl.net.CubeHttp;
import cube.service.whiteboard.SharedFile;
import cube.service.whiteboard.WhiteboardListener;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class WhiteboardViewClosure9
        extends AsyncTask<String, Void, Boolean> {
    final WhiteboardView whiteboardView;

    WhiteboardViewClosure9(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    protected Boolean doInBackground(String... params) {
        boolean success = false;
        SharedFile sharedFile = new SharedFile();
        try {
            String cookie = CubeHttp.updateCookie(this.whiteboardView.upload_process);
            Map<String, String> fields = new HashMap<>();
            fields.put("name", params[1]);
            Map<String, File> files = new HashMap<>();
            String path = params[0];
            File file = new File(path);
            if (file.exists()) {
                sharedFile.setOriginName(file.getName());
                sharedFile.setFileSize(file.length());
                files.put(file.getName(), file);
                success = CubeHttp.post(CubeHttp.host +
                        "sharing/uploadfile?name=" +
                        URLEncoder.encode(params[1], "UTF-8"), fields, files, cookie);
                if (!success) {
                    return Boolean.FALSE;
                }
                // Poll the server until the uploaded file has been converted
                this.whiteboardView.processTask =
                        new WhiteboardView.ProcessTask(this.whiteboardView);
                String[] args =
                        new String[3];
                args[0] = cookie;
                args[1] = file.getName();
                args[2] = (file.length() + "");
                this.whiteboardView.processTask.execute(args);
            }
        } catch (Exception e) {
            // reported as a failure in onPostExecute
        }
        return Boolean.valueOf(success);
    }

    protected void onPostExecute(Boolean result) {
        if (this.whiteboardView.whiteboardListeners.size() > 0) {
            if (result.booleanValue()) {
                for (int i = 0; i < this.whiteboardView.whiteboardListeners.size(); i++)
                    ((WhiteboardListener) this.whiteboardView.whiteboardListeners.
                            get(i)).onFileProgress(this.whiteboardView.wb);
                return;
            }
            for (int i = 0; i < this.whiteboardView.whiteboardListeners.size(); i++)
                ((WhiteboardListener) this.whiteboardView.whiteboardListeners.
                        get(i)).onFailed(this.whiteboardView.wb, 823);
        }
    }
}
