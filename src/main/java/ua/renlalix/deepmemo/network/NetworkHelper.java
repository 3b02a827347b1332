/*
 * Reports whether the device has a network it can use, through the system connectivity service.
 */
package ua.renlalix.deepmemo.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
    private final Context mContext;

    public NetworkHelper(Context context) {
        mContext = context;
    }

    /**
     * True when there is an active network and it is connected.
     */
    public boolean isConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null result means no network is active, for example in airplane mode, and is treated
        // as offline rather than dereferenced.
        return info != null && info.isConnected();
    }
}
