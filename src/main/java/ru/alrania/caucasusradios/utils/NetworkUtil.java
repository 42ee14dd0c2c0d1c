/*
 * Classifies the active network as Wi-Fi, mobile or not connected, using ConnectivityManager's
 * active network info. The second method maps that class to a localized status string.
 */
package ru.alrania.caucasusradios.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.alrania.caucasusradios.R;

/**
 * Type of the active connection: Wi-Fi, mobile or none (0).
 */
public class NetworkUtil {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none. So does any other type, which
        // passes both checks and falls through to 0.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    // Тексты совпадают с теми, что сравнивают экраны плеера
    public static String getConnectivityStatusString(Context context) {
        int conn = getConnectivityStatus(context);
        // On mobile data, getConnectivityStatus returns 2, which selects
        // connecting_via_mobile_internet.
        if (conn == TYPE_WIFI) {
            return context.getString(R.string.connecting_via_wifi);
        } else if (conn == TYPE_MOBILE) {
            return context.getString(R.string.connecting_via_mobile_internet);
        }
        return context.getString(R.string.no_internet_connection);
    }
}
