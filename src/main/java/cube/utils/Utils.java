/*
 * Static helpers for an Android client: asset lookup by substring, timestamp formatting, camera
 * preview sizes, device and network details, and message-type checks. Each helper catches its own
 * failures, logs them through Log, and returns null or a partial result instead of throwing. The
 * Wi-Fi address helper takes its Context from the CubeEngine singleton and returns null when that
 * engine has none.
 */
package cube.utils;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import cube.service.CubeEngine;
import cube.service.message.MessageType;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具函数。
 */
public final class Utils {

    private Utils() {
    }

    /**
     * 查找名称包含指定关键字的 assets 文件。
     */
    public static String findAssetsFile(Context context, String key) {
        try {
            // Lists only the top level of assets and returns the first name that contains key as a
            // substring. With several matches, the pick depends on the order that list returns.
            for (String name : context.getAssets().list("")) {
                if (name.contains(key)) {
                    return name;
                }
            }
        } catch (IOException e) {
            Log.e("Utils", e.getMessage());
        }
        // Null both when nothing matches and when listing fails.
        return null;
    }

    public static String formatDate(long time) {
        // A fresh SimpleDateFormat each call, so this non-thread-safe class is never shared
        // between callers. The default time zone applies, so 0 prints as 1970-01-01 00:00:00 only
        // in UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    /**
     * 返回摄像头支持的预览尺寸，从大到小排列。
     */
    public static List<Size> getCameraSupportedPreviewSizes(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the sizes of the first camera with the requested facing that opens. A camera
        // that throws on open or on reading its parameters is logged, and the next matching camera
        // is tried.
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing != facing) {
                continue;
            }
            Camera camera = null;
            try {
                camera = Camera.open(i);
                List<Size> sizes = new ArrayList<>();
                for (Camera.Size s : camera.getParameters().getSupportedPreviewSizes()) {
                    sizes.add(new Size(s.width, s.height));
                }
                // Sorted by descending pixel area: 1280x720 (921600) comes before 640x480
                // (307200). Equal areas keep their relative order because Collections.sort is
                // stable.
                Collections.sort(sizes, (a, b) -> b.width * b.height - a.width * a.height);
                return sizes;
            } catch (RuntimeException e) {
                Log.e("Utils", e.getMessage());
            } finally {
                // Runs on both the return path and the failure path, so the camera is released
                // either way.
                if (null != camera) {
                    camera.release();
                }
            }
        }
        // Null when no camera faces that way or every matching camera failed.
        return null;
    }

    /**
     * If a put throws, the fields already added stay and the object is still returned.
     */
    public static JSONObject getDeviceInfo() {
        JSONObject device = new JSONObject();
        try {
            device.put("name", Build.MODEL);
            device.put("platform", "Android");
            device.put("version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            Log.e("Utils", e.getMessage());
        }
        return device;
    }

    /**
     * 返回 Wi-Fi 网络的本机地址。
     */
    public static String getLocalIpAddress(boolean useIPv6) {
        Context context = CubeEngine.getInstance().getContext();
        // Requesting IPv6 always yields null, as does a missing engine Context.
        if (useIPv6 || null == context) {
            return null;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Zero stands for no Wi-Fi address: either the manager or its connection info is absent,
        // or no address is assigned.
        int ip = (null != wifi && null != wifi.getConnectionInfo()) ? wifi.getConnectionInfo().getIpAddress() : 0;
        if (0 == ip) {
            return null;
        }
        // The int holds the first octet in its low byte, so 0x0101A8C0 becomes 192.168.1.1. The &
        // 0xFF masks cancel the sign extension of >> on the top byte.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /**
     * 返回网络接口上的第一个非回环 IPv4 地址。
     */
    public static String getLocalIPAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Takes the first non-loopback address that is not IPv6, in interface
                    // enumeration order, on any interface, not only Wi-Fi.
                    if (!address.isLoopbackAddress() && !(address instanceof Inet6Address)) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("Utils", e.getMessage());
        }
        return null;
    }

    public static boolean isFileMessage(MessageType type) {
        // File, Image, VoiceClip and VideoClip count as file messages; any other type, null
        // included, yields false.
        return type == MessageType.File || type == MessageType.Image
                || type == MessageType.VoiceClip || type == MessageType.VideoClip;
    }

    public static NetworkStatus isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (null != cm) ? cm.getActiveNetworkInfo() : null;
        // No manager, no active network, or a network that is not connected all count as
        // NotReachable.
        if (null == info || !info.isConnected()) {
            return NetworkStatus.NotReachable;
        }
        // Only TYPE_WIFI maps to WiFi; every other connected type, such as mobile or ethernet, is
        // reported as WWAN.
        return (info.getType() == ConnectivityManager.TYPE_WIFI) ? NetworkStatus.ReachableViaWiFi : NetworkStatus.ReachableViaWWAN;
    }

    public static void logDeviceInfo(String tag) {
        Log.i(tag, "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")");
    }
}
