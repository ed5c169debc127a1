/*
 * Static helpers used by the screens: a short toast, and a connectivity check.
 */
package com.evvorix.mhinfracare.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public final class Utils {

    private Utils() {}

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no default network (getActiveNetworkInfo gives null) or when one
        // exists but is not connected yet.
        return info != null && info.isConnected();
    }
}
