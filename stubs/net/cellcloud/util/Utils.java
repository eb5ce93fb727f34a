// Stand-in for Cell Cloud's Utils: the network check the SDK makes before calling the server.
package net.cellcloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Utils {

    private Utils() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        if (null == context) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (null != manager) ? manager.getActiveNetworkInfo() : null;
        return null != info && info.isConnected();
    }
}
