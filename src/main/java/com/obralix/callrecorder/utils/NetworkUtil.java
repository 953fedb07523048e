/*
 * Reports whether the device has an active network, counting only Wi-Fi or mobile data as
 * connected.
 */
package com.obralix.callrecorder.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /*==============================================================================================
    **
    ** CONNECTION STATE
    **
    ==============================================================================================*/

    /**
     * Check if device is connected to internet
     *
     * @param context
     * @return boolean : TRUE if connected, else FALSE
     */
    public static boolean isConnectInternet(Context context) {
        // Stays false unless the active network is one of the two accepted types; any other type,
        // such as Ethernet or Bluetooth, gives false.
        boolean result = false;
        if (context == null) return false;

        //check internet state
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when there is no default network, which leaves the result false.
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null) {
            if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                result = true;
            } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = true;
            }
        }
        return result;
    }
}
