/*
 * Three reachability states that Utils.isNetworkAvailable maps the active connection onto.
 */
package cube.utils;

/**
 * 网络状态。
 */
public enum NetworkStatus {
    NotReachable,
    ReachableViaWiFi,
    ReachableViaWWAN
}
