/*
 * Fans connectivity and time-tick broadcasts out to listeners kept in a static list, which every
 * receiver instance shares.
 */
package cube.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cube.utils.NetworkStatus;
import cube.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 接收网络连接变化及时钟节拍广播，并通知监听器。
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance in the process sees the same registrations; guarded by
     * synchronizing on the list itself.
     */
    private static final List<ConnectionChangeListener> listeners = new ArrayList<>();

    private static int tick = 0;

    public static void addConnectionChangeListener(ConnectionChangeListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<ConnectionChangeListener> list;
        // Snapshot taken under the lock so callbacks run without holding it, and listeners added
        // during dispatch do not disturb the loop.
        synchronized (listeners) {
            list = new ArrayList<>(listeners);
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // Any status other than NotReachable counts as connected.
            boolean connected = Utils.isNetworkAvailable(context) != NetworkStatus.NotReachable;
            for (ConnectionChangeListener l : list) {
                l.onConnectionChange(connected);
            }
        } else if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            // Starts at 0, so the first tick delivers 1; it is private and only increments here.
            ++tick;
            for (ConnectionChangeListener l : list) {
                l.onTimeTick(tick);
            }
        }
    }
}
