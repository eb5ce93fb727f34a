/*
 * Static wrapper around a private SharedPreferences file. It stores the user, password and name,
 * the resource root directory, and a few engine settings. init must run before any other method,
 * because they all read the preferences or resourcePath that init sets. The root holds five
 * subdirectories (thumb, image, voice, file, video), and their getters build paths by joining
 * resourcePath with '/'.
 */
package cube.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * 引擎配置的本地存储。
 */
public final class CubePreferences {

    private static final String NAME = "cube_preferences";

    private static SharedPreferences preferences = null;

    private static String resourcePath = null;

    private CubePreferences() {
    }

    public static void init(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // With no saved path, the root defaults to a "cube" folder under the app's internal files
        // directory. setResourcePath then creates any missing subdirectories and saves the path.
        resourcePath = preferences.getString("resource_path", new File(context.getFilesDir(), "cube").getAbsolutePath());
        setResourcePath(resourcePath);
    }

    public static String[] getUserInfo() {
        // Returns user, password and name, in that order. An entry is null when nothing was saved
        // for it.
        return new String[] {
                preferences.getString("user", null),
                preferences.getString("password", null),
                preferences.getString("name", null)
        };
    }

    public static void initUser(String user, String password, String name) {
        // apply writes to disk asynchronously, but the in-memory preferences show the new values
        // at once.
        preferences.edit().putString("user", user).putString("password", password).putString("name", name).apply();
    }

    public static void removeUser() {
        preferences.edit().remove("user").remove("password").remove("name").apply();
    }

    public static boolean setResourcePath(String path) {
        String[] dirs = {"thumb", "image", "voice", "file", "video"};
        for (String dir : dirs) {
            File file = new File(path, dir);
            // A directory that already exists counts as success. The first directory that cannot
            // be created returns false before the path is stored, though directories created
            // earlier in the loop remain.
            if (!file.isDirectory() && !file.mkdirs()) {
                return false;
            }
        }
        resourcePath = path;
        preferences.edit().putString("resource_path", path).apply();
        return true;
    }

    public static String getThumbResourcePath() {
        return resourcePath + "/thumb";
    }

    public static String getImageResourcePath() {
        return resourcePath + "/image";
    }

    public static String getVoiceResourcePath() {
        return resourcePath + "/voice";
    }

    public static String getFileResourcePath() {
        return resourcePath + "/file";
    }

    public static String getVideoResourcePath() {
        return resourcePath + "/video";
    }

    public static void setTransportProtocol(int protocol) {
        preferences.edit().putInt("transport_protocol", protocol).apply();
    }

    public static int getTransportProtocol() {
        // Defaults to 0 when never set, the same default as CubeConfig.
        return preferences.getInt("transport_protocol", 0);
    }

    public static void setSupportSip(boolean support) {
        preferences.edit().putBoolean("support_sip", support).apply();
    }

    public static boolean isSupportSip() {
        return preferences.getBoolean("support_sip", false);
    }

    public static void setAudioCodec(String codec) {
        preferences.edit().putString("audio_codec", codec).apply();
    }

    public static void setVideoCodec(String codec) {
        preferences.edit().putString("video_codec", codec).apply();
    }

    public static int getVersionWB() {
        // Defaults to 0 when no value is stored.
        return preferences.getInt("version_wb", 0);
    }

    public static void setVersionWB(int version) {
        preferences.edit().putInt("version_wb", version).apply();
    }
}
