/*
 * Holds the engine license, whose string is parsed into a version, app key and id, date and number
 * ranges, three server lists and an optional whiteboard server. init reloads the string saved in
 * private shared preferences. updateLicense parses a new string and saves it only if parsing
 * succeeds. checkUpdate queries the license server with the current version, app key and app id
 * and hands any returned license to updateLicense. isInit reflects the result of the last load in
 * init or a successful update.
 */
package cube.core;

import android.content.Context;
import android.content.SharedPreferences;

import cube.impl.net.CubeHttp;
import cube.impl.net.CubeHttpListener;
import cube.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.a.a_2;
import org.a.b;
import org.a.c;

/**
 * 引擎许可证。许可证由许可服务器签发，由 {@link #updateLicense(Context, String)} 保存，启动时由 {@link #init(Context)} 载入。
 */
public class CubeLicense {

    /**
     * Preferences file name; the license string itself is stored under the key "license".
     */
    private static final String PREFERENCES = "cube_license";

    /**
     * Set from parse's result in init and set true by a successful updateLicense; while false, the
     * getters return the defaults below.
     */
    private boolean initialized = false;
    private String version = null;
    private String appKey = null;
    private String appId = null;
    private long beginDate = 0;
    private long endDate = 0;
    private long beginNumber = 0;
    private long endNumber = 0;
    private List<Server> cubeServers = new ArrayList<>();
    private List<Server> sipServers = new ArrayList<>();
    private List<Server> iceServers = new ArrayList<>();
    private WbServer wbServer = null;

    /**
     * 载入已保存的许可证。
     */
    public void init(Context context) {
        // When nothing is stored, initialized stays false and every field keeps its default.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String license = preferences.getString("license", null);
        if (null != license) {
            initialized = parse(license);
        }
    }

    /**
     * 保存服务器签发的许可证。
     */
    public void updateLicense(Context context, String license) {
        // A null or unparsable license is dropped without saving, so the last good stored license
        // stays in preferences.
        if (null != license && parse(license)) {
            initialized = true;
            // apply writes asynchronously, so the stored copy may be committed after this method
            // returns.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("license", license).apply();
        }
    }

    /**
     * 向许可服务器查询许可证更新。
     */
    public void checkUpdate() {
        // Before any license is loaded, version, appkey and appid are still null and are sent as
        // such.
        Map<String, String> data = new HashMap<>();
        data.put("version", getVersion());
        data.put("appkey", getAppKey());
        data.put("appid", getAppId());
        Log.i("fldycube", "appid:" + getAppId() + " = version:" + getVersion());
        try {
            CubeHttp.doGet("https://license.vendor.example/auth/license", data, null, new CubeHttpListener() {
                public void onResponseSucceed(String response) {
                    String licenseKey = null;
                    try {
                        c respJson = new c(response);
                        // A missing state counts as 0, so only an explicit 200 leads to an update.
                        int state = respJson.i("state") ? respJson.d("state") : 0;
                        Log.i("fldy", "===>:state:" + state + " = appid:" + (respJson.i("appid") ? respJson.h("appid") : null) + " = version:" + (respJson.i("version") ? respJson.h("version") : null));
                        if (state == 200) {
                            if (respJson.i("license")) {
                                licenseKey = respJson.h("license");
                            }
                            // With state 200 but no license key, licenseKey stays null and
                            // updateLicense ignores it.
                            updateLicense(EngineRoot.mContext, licenseKey);
                        }
                    } catch (b e) {
                        e.printStackTrace();
                    }
                }

                public void onResponseErrored(int errcode) {
                    Log.e("fldycube", "checkLicenseUpdate onResponseErrored===>:" + errcode);
                }

                // Timeouts are ignored, and nothing here retries the query.
                public void onResponseTimeout() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are overwritten in reading order, so a failure partway returns false with earlier
     * fields already replaced. wbServer is replaced only when its key is present; otherwise the
     * previous value stays.
     */
    private boolean parse(String license) {
        try {
            c json = new c(license);
            version = json.h("version");
            appKey = json.h("appkey");
            appId = json.h("appid");
            beginDate = json.g("beginDate");
            endDate = json.g("endDate");
            beginNumber = json.g("beginNumber");
            endNumber = json.g("endNumber");
            cubeServers = parseServers(json.e("cubeServers"));
            sipServers = parseServers(json.e("sipServers"));
            iceServers = parseServers(json.e("iceServers"));
            if (json.i("wbServer")) {
                c wb = json.f("wbServer");
                wbServer = new WbServer(parseServer(wb.f("server")), parseServer(wb.f("fileServer")));
            }
            return true;
        } catch (b e) {
            Log.e("fldycube", "license error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds one Server per element in index order; any element that fails stops the whole parse.
     */
    private static List<Server> parseServers(a_2 array) throws b {
        List<Server> list = new ArrayList<>();
        for (int i = 0; i < array.a(); ++i) {
            list.add(parseServer(array.c(i)));
        }
        return list;
    }

    /**
     * host and port are required, while username and password become null when absent.
     */
    private static Server parseServer(c json) throws b {
        return new Server(json.h("host"), json.d("port"),
                json.i("username") ? json.h("username") : null, json.i("password") ? json.h("password") : null);
    }

    public boolean isInit() {
        return initialized;
    }

    public String getVersion() {
        return version;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppId() {
        return appId;
    }

    public long getBeginDate() {
        return beginDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public long getBeginNumber() {
        return beginNumber;
    }

    public long getEndNumber() {
        return endNumber;
    }

    public List<Server> getCubeServers() {
        return cubeServers;
    }

    public List<Server> getSipServers() {
        return sipServers;
    }

    public List<Server> getIceServers() {
        return iceServers;
    }

    public WbServer getWbServer() {
        return wbServer;
    }

    /**
     * 许可证中的服务器地址。
     */
    public static class Server {
        String host;
        int port;
        String username;
        String password;

        Server(String host, int port, String username, String password) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * 白板服务器及其文件服务器。
     */
    public static class WbServer {
        private final Server server;
        private final Server fileServer;

        WbServer(Server server, Server fileServer) {
            this.server = server;
            this.fileServer = fileServer;
        }

        public Server getServer() {
            return server;
        }

        public Server getFileServer() {
            return fileServer;
        }
    }
}
