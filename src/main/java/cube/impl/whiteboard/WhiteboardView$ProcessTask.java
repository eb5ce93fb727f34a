package cube.impl.whiteboard;

import android.os.AsyncTask;
import android.os.SystemClock;

import cube.impl.net.CubeHttp;
import cube.service.whiteboard.SharedFile;
import cube.service.whiteboard.WhiteboardListener;

import org.json.JSONException;
import org.json.JSONObject;

class WhiteboardView$ProcessTask
        extends AsyncTask<String, Void, String> {
    final WhiteboardView whiteboardView;
    String http_url;
    SharedFile sf = null;

    WhiteboardView$ProcessTask(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
        this.http_url = whiteboardView.upload_process;
    }

    protected String doInBackground(String... params) {
        this.sf = new SharedFile();
        this.sf.setOriginName(params[1]);
        this.sf.setFileSize(Long.valueOf(params[2]));
        boolean polling = true;
        String response;
        do {
            try {
                this.whiteboardView.query_time = (this.whiteboardView.query_time + 1);
                response = CubeHttp.doGet(this.http_url, null,
                        params[0], null);
                if (response == null || response.length() <= 1) {
                    return response;
                }
                JSONObject json = new JSONObject(response);
                if (!json.has("data")) {
                    return response;
                }
                JSONObject data = json.getJSONObject("data");
                if (data.has("converting")) {
                    if (data.getBoolean("converting")) {
                        // Upload finished, continue polling the conversion progress
                        this.http_url =
                                this.whiteboardView.convert_process;
                    } else if (data.has("state") && data.getInt("state") == 200) {
                        return response;
                    }
                }
                if (data.has("conversion") && data.getInt("conversion") >= 8) {
                    return response;
                }
            } catch (Exception e) {
                response = e.getMessage();
                polling = false;
            }
            SystemClock.sleep(3000L);
            if (this.whiteboardView.query_time >= 100) {
                polling = false;
            }
        } while (polling);
        return response;
    }

    protected void onPostExecute(String response) {
        SystemClock.sleep(500L);
        if ((response == null) ||
                (!response.startsWith("{"))) {
            if (this.whiteboardView.whiteboardListeners.size() > 0) {
                for (int i = 0; i < this.whiteboardView.whiteboardListeners.size(); i++)
                    ((WhiteboardListener) this.whiteboardView.whiteboardListeners.get(i)).
                            onFailed(this.whiteboardView.wb, 825);
            }
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("data")) {
                json = json.getJSONObject("data");
                if (json.has("file")) {
                    json = json.getJSONObject("file");
                    this.whiteboardView.onSharingReady(json.toString());
                }
            }
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
