/*
 * Static HTTP helpers for a messaging client: they build server URLs from the "cube.server" system
 * property or from a license's server settings, send GET requests with optional query parameters
 * and cookie, and send multipart/form-data POSTs that stream form fields and file bodies in
 * BUFFER_SIZE chunks. File message uploads and downloads report progress and results to the
 * message's listener by posting work to the UI thread through UIHandler. The URL fields are
 * shared, mutable static state that setWbServer rewrites, so the upload methods use whatever
 * addresses were last set. doPost keeps a session cookie in mCookie across calls.
 * downloadFileMessage is synchronized on the class, so only one thread runs a download at a time.
 */
package cube.impl.net;

import android.graphics.Bitmap;
import android.os.SystemClock;

import cube.core.CubeLicense;
import cube.service.CubeErrorCode;
import cube.service.message.FileMessage;
import cube.service.message.ImageMessage;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.service.message.VideoClipMessage;
import cube.utils.CubePreferences;
import cube.utils.Log;
import cube.utils.UIHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CubeHttp {

    public static final int CT_COMPLETED = 8;
    public static final int CT_FAILED = 16;
    public static final int CT_READY = 0;
    public static final int CT_RUNNING = 2;
    public static final int CT_STARTED = 1;
    public static final boolean isHttp = true;
    private static CubeLicense.WbServer wbServer = null;
    /**
     * Ends with a slash so that path suffixes such as "conference/capture" can be appended
     * directly.
     */
    public static String host = "http://" + System.getProperty("cube.server", "203.0.113.10") + "/";
    /**
     * These URLs are computed once, when the class initializes; after that only setWbServer
     * changes them, and it does not reassign file_url_list, so that field keeps the address built
     * here.
     */
    public static String conference = host + "conference/capture";
    /**
     * Reads the same system property as host, without scheme or slash; getWbServer returns this
     * value.
     */
    static String serverIp = System.getProperty("cube.server", "203.0.113.10");
    private static String upload_message = host + "message/upload/";
    public static String upload_process = host + "sharing/uploadprocess";
    public static String convert_process = host + "sharing/convertprocess";
    public static String file_url_list = host+ "sharing/fileurllist";
    /**
     * Default port, replaced by the main server's port when setWbServer receives a non-null
     * server.
     */
    public static int wb_port =7070;
    public static int file_port =80;

    /**
     * Session cookie that doPost captures from its first HTTP 200 reply, then sends on later
     * doPost calls that pass no cookie of their own.
     */
    private static String mCookie = null;
    /**
     * In a multipart body, PREFIX plus the boundary starts each part and PREFIX, boundary, PREFIX
     * ends the body; LINEND is the CRLF the format requires between header lines.
     */
    static String PREFIX = "--";
    static String LINEND = "\r\n";
    static String MULTIPART_FROM_DATA = "multipart/form-data";
    static String Charset =	"UTF-8";
    /**
     * Milliseconds, so 10 seconds; used as the connect timeout by initConnection and
     * downloadFileMessage, and as the read timeout by doPostByte.
     */
    static int TIME_OUT = 10 * 1000;
    static int BUFFER_SIZE = 4096; // buffer 大小
    Map<String, String> cookies = new HashMap<String, String>();
    /**
     * Returns the bare host string, not the stored WbServer object; it reflects the latest
     * setWbServer call or else the system property.
     */
    public static String getWbServer(){
        return serverIp;
    }

    public static void setWbServer(CubeLicense.WbServer mwbServer) {
        wbServer = mwbServer;
        if(wbServer != null){
            serverIp = wbServer.getServer().getHost();
            wb_port  = wbServer.getServer().getPort();
            host = "http://"+wbServer.getServer().getHost()+"/";
            host = "http://"+wbServer.getFileServer().getHost()+":"+wbServer.getFileServer().getPort()+"/";
            upload_message = "http://"+wbServer.getServer().getHost()+":"+wbServer.getServer().getPort()+"/message/upload/";
            upload_process = host +"sharing/uploadprocess";
            convert_process = host + "sharing/convertprocess";
            conference = "http://"+wbServer.getFileServer().getHost()+":8080"+"/conference/capture";
        }
    }

    public static int getWbPort(){
        return wb_port;
    }

    /**
     * No request method is set, so the default GET is used. Returns null when the reply has no
     * set-cookie header or that header holds no JSESSIONID.
     */
    public static String updateCookie(String url) throws IOException {

        URL uri = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)uri.openConnection();

        connection.setRequestProperty("Accept-charset", Charset);
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        String cookie = null;
        // Reading a header field sends the request implicitly, so the connection is never opened
        // with an explicit connect call.
        cookie = connection.getHeaderField("set-cookie");
        if (cookie != null) {
            int start = cookie.indexOf("JSESSIONID=");
            // Keeps "JSESSIONID=" plus exactly the next 32 characters, so "JSESSIONID=<32 chars>;
            // Path=/" yields only the name and value; fewer than 32 trailing characters make
            // substring throw StringIndexOutOfBoundsException.
            cookie = start < 0 ? null : cookie.substring(start, start + "JSESSIONID=".length() + 32);
        }
        return cookie;
    }

    /**
     * Sends the request with optional cookie; on HTTP 200 it returns the body and passes it to
     * onResponseSucceed, otherwise it passes the status code to onResponseErrored and returns an
     * empty string. The listener may be null. I/O failures propagate as IOException rather than
     * through the listener.
     */
    public static String doGet(String url, Map<String, String> params, String cookie, CubeHttpListener listener) throws IOException {

        InputStream inputStream = null;
        BufferedReader reader = null;
        InputStreamReader isr = null;

        String reqUrl = getUrl(url, params);
        URL uri = new URL(reqUrl);
        HttpURLConnection connection = (HttpURLConnection)uri.openConnection();

        connection.setRequestProperty("Accept-charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }

        StringBuffer buffer = new StringBuffer();
        // getResponseCode performs the request; the second call in the else branch returns the
        // cached code without resending.
        if (connection.getResponseCode() == 200) {

            try {
                inputStream = connection.getInputStream();
                isr = new InputStreamReader(inputStream);
                reader = new BufferedReader(isr);
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a multi-line body is returned joined
                    // into one line.
                    buffer.append(line);
                }
            } finally {
                // Closes from the outermost wrapper inward; the finally block runs even when
                // reading throws.
                if (reader != null) {
                    reader.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            if (listener != null) {
                listener.onResponseSucceed(buffer.toString());
            }
            return buffer.toString();
        }
        else {
            if (listener != null) {
                listener.onResponseErrored(connection.getResponseCode());
            }

            return buffer.toString();
        }

    }

    /**
     * get请求，URL拼接方法
     */
    private static String getUrl(String baseUrl, Map<String,String> params) {
        String url = baseUrl;
        if (params != null) {
            StringBuffer param = null;
            for (String key: params.keySet()) {
                String value = params.get(key);
                if (param == null) {
                    param = new StringBuffer();
                    param.append("?");
                } else {
                    param.append("&");
                }
                param.append(key).append("=").append(value);
            }
            if (param != null) {
                url += param.toString();
            }
        }
        return url;
    }



    /**
     * Multipart POST through initConnection. Each param becomes a text part with a URL-encoded
     * value, and each file becomes a part named "file" whose filename is the URL-encoded map key.
     * Returns true only on HTTP 200. Exceptions thrown while setting up or connecting are logged,
     * and execution continues to the body write.
     */
    public static boolean post(String urlStr, Map<String, String> params, Map<String, File> files, String cookie) throws IOException {
        // A random UUID makes it very unlikely that the delimiter appears inside uploaded file
        // bytes.
        String boundary = UUID.randomUUID().toString();

        URL url = new URL(urlStr);
        HttpURLConnection conn = null;
        try {
            conn = initConnection(url, boundary);

            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.connect();
        }catch (SocketTimeoutException e){
            Log.e("fldy", "error:"+e.getMessage());
        } catch (Exception e) {
            Log.e("fldy", "error:"+e.getMessage());
        }
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        if (params != null) {
            StringBuilder sb = null;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb = new StringBuilder();
                sb.append(PREFIX).append(boundary).append(LINEND);
                sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);
                // Values are URL-encoded, for example "a b" becomes "a+b", so the server has to
                // decode them.
                sb.append(LINEND).append(encode(entry.getValue())).append(LINEND);
                dos.write(sb.toString().getBytes(Charset));
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> file : files.entrySet()) {
                StringBuilder fileBuilder = new StringBuilder();
                fileBuilder.append(PREFIX).append(boundary).append(LINEND);
                // Every file part shares the form name "file"; the map key supplies only the
                // filename.
                fileBuilder.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + encode(file.getKey()) + "\"" + LINEND)
                        .append("Content-Type: application/octet-stream" + LINEND)
                        .append(LINEND);
                dos.write(fileBuilder.toString().getBytes(Charset));
                InputStream is = new FileInputStream(file.getValue());
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        dos.write(buffer, 0, len);
                        // A 6 ms pause after each chunk of up to 4096 bytes caps throughput at
                        // roughly 4096 bytes per 6 ms, about 680 KB/s.
                        SystemClock.sleep(6);
                    }
                } finally {
                    is.close();
                }
                // The CRLF ends the file data before the next delimiter line.
                dos.write(LINEND.getBytes());
            }
        }
        StringBuilder endBuilder = new StringBuilder();
        // The closing delimiter "--<boundary>--", followed by two CRLFs.
        endBuilder.append(PREFIX).append(boundary).append(PREFIX).append(LINEND).append(LINEND);
        // writeBytes writes only the low byte of each char, which is enough here because the
        // boundary is an ASCII UUID.
        dos.writeBytes(endBuilder.toString());
        dos.flush();


        // Blocks until the server answers the flushed body; the stream and connection are closed
        // only after this.
        int res = conn.getResponseCode();
        Log.i("fldy", "post===>:"+res);
        dos.close();
        conn.disconnect();

        return res == HttpURLConnection.HTTP_OK;
    }

    /**
     * Builds its own connection with a 5 second read timeout and no connect timeout. params must
     * not be null because it is iterated without a check; files may be null. Unlike post, field
     * values are written without URL encoding.
     */
    public static boolean doPost(String urlStr, Map<String, String> params, Map<String, File> files, String cookie) throws IOException {

        String boundary = UUID.randomUUID().toString();

        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(5 * 1000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Charset", Charset);
        conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA+ ";boundary=" + boundary);

        // A cookie passed in takes precedence over the stored mCookie.
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        } else if (mCookie != null) {
            conn.setRequestProperty("Cookie", mCookie);
        }

        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(PREFIX);
            sb.append(boundary);
            sb.append(LINEND);
            sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);
            sb.append("Content-Type: text/plain; charset=" + Charset + LINEND);
            sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
            sb.append(LINEND);
            sb.append(entry.getValue());
            sb.append(LINEND);
        }
        // All field parts are collected in one buffer and written in a single call before any file
        // part.
        dos.write(sb.toString().getBytes(Charset));
        if (files != null) {
            for (Map.Entry<String, File> file : files.entrySet()) {
                StringBuilder mfiles = new StringBuilder();
                mfiles.append(PREFIX);
                mfiles.append(boundary);
                mfiles.append(LINEND);
                // name是post中传参的key, filename是文件的名称
                mfiles.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getKey() + "\"" + LINEND);
                // Each file part is labelled with a multipart/form-data content type rather than
                // octet-stream.
                mfiles.append("Content-Type: multipart/form-data; charset=" + Charset + LINEND);
                mfiles.append(LINEND);
                dos.write(mfiles.toString().getBytes(Charset));
                InputStream is = new FileInputStream(file.getValue());
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        dos.write(buffer, 0, len);
                        SystemClock.sleep(6);
                    }
                } finally {
                    is.close();
                }
                dos.write(LINEND.getBytes());
            }
        }
        // Ends the body with a single CRLF, where post and uploadFileMessage use two.
        dos.write((PREFIX + boundary + PREFIX + LINEND).getBytes());
        dos.flush();

        int res = conn.getResponseCode();
        // Only the first successful call captures a cookie. Later calls keep the stored value and
        // apply the same 32-character JSESSIONID cut as updateCookie.
        if (res == HttpURLConnection.HTTP_OK && mCookie == null) {
            mCookie = conn.getHeaderField("set-cookie");
            if (mCookie != null) {
                int start = mCookie.indexOf("JSESSIONID=");
                mCookie = start < 0 ? null : mCookie.substring(
                        start,
                        start + "JSESSIONID=".length() + 32);
            }
        }

        dos.close();
        conn.disconnect();
        return res == HttpURLConnection.HTTP_OK;

    }
    /**
     * sender and receiverId go unencoded into the query string together with raw=true. The bitmap
     * is JPEG-compressed straight into the request stream under a filename made from the current
     * milliseconds, for example 1234.jpg. A null bitmap sends only the closing delimiter.
     */
    public static boolean doPostByte(String urlStr, String sender, String receiverId, Bitmap bitmap) throws IOException {

        String boundary = UUID.randomUUID().toString();

        URL url = new URL(urlStr+"?name="+sender+"&group="+receiverId+"&raw=true");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(TIME_OUT);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Charset", Charset);
        conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA+ ";boundary=" + boundary);

        long time_t = System.currentTimeMillis();
        String filename = time_t+".jpg";
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        if (bitmap != null) {

            // Logs the uncompressed pixel byte count, not the size that is uploaded.
            Log.i("fldy", bitmap.getByteCount());

            StringBuilder mfiles = new StringBuilder();
            mfiles.append(PREFIX);
            mfiles.append(boundary);
            mfiles.append(LINEND);
            // name是post中传参的key, filename是文件的名称
            mfiles.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"" + LINEND);
            mfiles.append("Content-Type: multipart/form-data; charset=" + Charset + LINEND);
            mfiles.append(LINEND);
            dos.write(mfiles.toString().getBytes(Charset));

            // Quality 40 on the 0 to 100 scale; compress writes directly to dos, so no
            // intermediate byte array is held.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, dos);
            dos.write(LINEND.getBytes());
        }
        dos.write((PREFIX + boundary + PREFIX + LINEND).getBytes());
        dos.flush();

        int res = conn.getResponseCode();
        Log.i("fldy", "upload:"+res);

        dos.close();
        conn.disconnect();
        return res == HttpURLConnection.HTTP_OK;

    }

    /**
     * If UTF-8 is reported unsupported, the raw value is returned; every Java platform must
     * support UTF-8, so in practice the encoded form is returned.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, Charset);
        } catch (UnsupportedEncodingException e) {

        }
        return value;
    }

    /**
     * Posts to upload_message with the fields tracker, type and name, followed by the file part.
     * Progress goes to the listener on the UI thread after each chunk, and the listener then gets
     * onCompleted on HTTP 200 or onFail with TransportError otherwise. Returns whether the reply
     * was 200.
     */
    protected static boolean uploadFileMessage(final FileMessage message) throws IOException {

        Log.i("fldyhttp", "uploadFileMessage===>:");
        String boundary = UUID.randomUUID().toString();

        URL url = new URL(upload_message);
        HttpURLConnection conn = null;
        try {
            conn = initConnection(url, boundary);

            conn.connect();
        }catch (SocketTimeoutException e){
            Log.e("fldy", "error:"+e.getMessage());
        } catch (Exception e) {
            Log.e("fldy", "error:"+e.getMessage());
        }
        String sender = message.getSender().getCubeId();
        String receiver = message.getReceiver().getCubeId();
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        StringBuilder trackbuilder = new StringBuilder();
        trackbuilder.append(PREFIX).append(boundary).append(LINEND);
        trackbuilder.append("Content-Disposition: form-data; name=\"tracker\"" + LINEND);
        // For example, sender "u1" and receiver "g2" give the tracker value "u1,g2".
        trackbuilder.append(LINEND).append(sender+","+receiver).append(LINEND);
        dos.write(trackbuilder.toString().getBytes(Charset));
        StringBuilder typebuilder = new StringBuilder();
        typebuilder.append(PREFIX).append(boundary).append(LINEND);
        typebuilder.append("Content-Disposition: form-data; name=\"type\"" + LINEND);
        typebuilder.append(LINEND).append("application/octet-stream").append(LINEND);
        dos.write(typebuilder.toString().getBytes(Charset));

        StringBuilder namebuilder = new StringBuilder();
        namebuilder.append(PREFIX).append(boundary).append(LINEND);
        namebuilder.append("Content-Disposition: form-data; name=\"name\"" + LINEND);
        namebuilder.append(LINEND).append(sender).append(LINEND);
        dos.write(namebuilder.toString().getBytes(Charset));


        StringBuilder fileBuilder = new StringBuilder();
        fileBuilder.append(PREFIX).append(boundary).append(LINEND);
        Log.i("fldy", "====>uploadFileMessage:"+message.getFileName());
        // name是post中传参的key, filename是文件的名称
        fileBuilder.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + message.getFileName() + "\"" + LINEND)
                .append("Content-Type: application/octet-stream" + LINEND)
                .append(LINEND);
        dos.write(fileBuilder.toString().getBytes(Charset));
        // The length is read before streaming starts and serves as the total for every progress
        // report.
        final long total = message.getFile().length();
        long completed = 0;
        File file = message.getFile();
        InputStream is = new FileInputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                completed += len;
                dos.write(buffer, 0, len);
                if (message.getListener() != null) {
                    // Each Runnable captures its own copy of the count, so delayed UI callbacks
                    // still report the value current when that chunk was written.
                    final long comp = completed;
                    UIHandler.runOnUiThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            // The report for the last chunk is skipped because comp equals total;
                            // for a 10000-byte file only 4096 and 8192 are reported, and the
                            // completion callback signals the end.
                            if (comp < total) {
                                message.getListener().onProgress(message, comp, total);
                            }
                        }
                    });
                }
                SystemClock.sleep(6);
            }
        } finally {
            is.close();
        }
        dos.write(LINEND.getBytes());

        StringBuilder endBuilder = new StringBuilder();
        endBuilder.append(PREFIX).append(boundary).append(PREFIX).append(LINEND).append(LINEND);
        dos.writeBytes(endBuilder.toString());
        dos.flush();

        int res = conn.getResponseCode();
        final boolean success = res == HttpURLConnection.HTTP_OK;
        Log.i("fldy", "sendfile===>:"+res);
        // Complete only once the server has taken the file.
        if (message.getListener() != null) {
            // Status is set inside the posted Runnable, so it may still be unchanged when this
            // method returns; without a listener the status is never set here.
            UIHandler.runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        message.setStatus(MessageStatus.SUCCESS);
                        message.getListener().onCompleted(message);
                    } else {
                        message.setStatus(MessageStatus.FAIL);
                        message.getListener().onFail(CubeErrorCode.TransportError);
                    }
                }
            });
        }
        dos.close();
        conn.disconnect();
        return success;

    }


    /**
     * 文件上传的connection的一些必须设置
     */
    private static HttpURLConnection initConnection(URL url, String boundary) throws IOException {

        // Sets a connect timeout but no read timeout; input is left at its default, which allows
        // reading the response.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        /* 允许Input、Output，不使用Cache */
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(TIME_OUT);
        /* 设置传送的method=POST */
        conn.setRequestMethod("POST");
        /* setRequestProperty */
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Charset", Charset);


        conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA+ ";boundary=" + boundary);

        return conn;
    }
    /**
     * Chooses the target directory and URL from the message type, with thumbnails fetched from the
     * thumb URL into the thumb directory. On HTTP 200 it streams the body to path/name and reports
     * progress. Only when the byte count matches a non-zero Content-Length does it attach the
     * file, set SUCCESS and call onCompleted; otherwise the message is left untouched and no
     * callback fires.
     */
    protected static synchronized void downloadFileMessage(final FileMessage message) throws IOException {

        String url = message.getUrl();
        final String fileName = message.getFileName();

        // 0 means the original file, 1 an image thumbnail and 2 a video thumbnail; the value
        // selects the setter after the download.
        int thumbType = 0;
        String path = null;
        if (message.getType() == MessageType.Image) {
            //判断缩略图还是源文件
            if (message.isThumb(fileName)) {
                path = CubePreferences.getThumbResourcePath();
                url = ((ImageMessage)message).getThumbUrl();
                thumbType = 1;
            } else {
                path = CubePreferences.getImageResourcePath();
            }
        } else if (message.getType() == MessageType.VoiceClip) {
            path = CubePreferences.getVoiceResourcePath();
        } else if (message.getType() == MessageType.File) {
            path = CubePreferences.getFileResourcePath();
        } else if (message.getType() == MessageType.VideoClip) {
            //判断缩略图还是源文件
            if (message.isThumb(fileName)) {
                path = CubePreferences.getThumbResourcePath();
                url = ((VideoClipMessage)message).getThumbUrl();
                thumbType = 2;
            } else {
                path = CubePreferences.getVideoResourcePath();
            }
        }

        URL myFileUrl = new URL(url);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIME_OUT);
            conn.setDefaultUseCaches(false);

            conn.connect();
        }catch (SocketTimeoutException e){
            Log.i("fldy", "超时");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sends the GET and waits for the status line.
        int respCode = conn.getResponseCode();
        if (respCode == HttpURLConnection.HTTP_OK) {
            conn.getContentType();
            // -1 when the server sends no length, in which case the completion check below can
            // never pass.
            final int len = conn.getContentLength();

            InputStream is = conn.getInputStream();
            // The name as received may carry folders: keep the file inside its own.
            String filePath = path + File.separator + new File(fileName).getName();
            FileOutputStream fos = null;

            int read = 0;
            long completed = 0;

            byte[] buf = new byte[BUFFER_SIZE];
            try {
                // Overwrites any existing file with the same name in that directory.
                fos = new FileOutputStream(filePath);
                while ( (read = is.read(buf))!= -1) {
                    completed+=read;
                    fos.write(buf, 0, read);
                    if (message.getListener()!=null){
                        final long comp = completed;
                        UIHandler.runOnUiThreadAsync(new Runnable() {
                            @Override
                            public void run() {
                                // As in the upload, the report at the final byte is suppressed,
                                // and onCompleted marks the end.
                                if (comp < len) {
                                    message.getListener().onProgress(message, comp, len);
                                }

                            }
                        });
                    }
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
                is.close();
            }

            Log.i("fldy", "==>:" + completed + " ==>:" + len);
            // For example, a length of 5000 read as 4096 + 904 bytes reaches completed == 5000 and
            // counts as complete.
            if (len != 0 && completed == len) {
                if (message.getType() == MessageType.Image) {
                    if (thumbType == 1) {
                        ((ImageMessage)message).setThumbFile(new File(filePath));
                    } else {
                        message.setFile(new File(filePath));
                    }
                } else if (message.getType() == MessageType.VideoClip) {
                    if (thumbType == 2) {
                        ((VideoClipMessage)message).setThumbFile(new File(filePath));
                    } else {
                        message.setFile(new File(filePath));
                    }
                }else {
                    message.setFile(new File(filePath));
                }

                // Unlike uploadFileMessage, the status is set on the calling thread before the
                // listener is notified.
                message.setStatus(MessageStatus.SUCCESS);
                if (message.getListener()!=null){
                    UIHandler.runOnUiThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            message.getListener().onCompleted(message);
                        }
                    });

                }
            }

        } else
            Log.e("fldy", "No file to download. Server replied HTTP code: " + respCode);
        // Runs on both the 200 and non-200 paths.
        conn.disconnect();

    }

    /**
     * The name match is case-sensitive, so ".PNG" is excluded; File.listFiles returns null if dir
     * is not a directory or cannot be read.
     */
    public static File[] listFile(File dir){
        return  dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".png");
            }
        });
    }

}
