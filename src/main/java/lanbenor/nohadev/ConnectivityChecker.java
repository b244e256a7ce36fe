package lanbenor.nohadev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection, and whether it is one that downloads may
 * use freely.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isAvailable(Context context) {
        // getActiveNetworkInfo gives null when no network is active, so that case counts as
        // offline.
        NetworkInfo info = getManager(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when connected through a network that is not metered, such as Wi-Fi. */
    static boolean isUnmeteredNetwork(Context context) {
        // Offline counts as not unmetered, whatever the metered check would say.
        return isAvailable(context) && !getManager(context).isActiveNetworkMetered();
    }

    private static ConnectivityManager getManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
