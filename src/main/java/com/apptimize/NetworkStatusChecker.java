package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network status, read from the ConnectivityManager of the controller's application.
 */
class NetworkStatusChecker implements INetworkStatusChecker {
    private final ApptimizeController controller;

    NetworkStatusChecker(ApptimizeController controller) {
        this.controller = controller;
    }

    @Override
    public boolean isNetworkAvailable() {
        Context context = controller.context;
        if (context == null) {
            // Not started yet: the status is unknown, so requests may try and take their failure path.
            return true;
        }
        // getSystemService may return null, and then the network counts as unavailable.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, reports false.
        return info != null && info.isConnected();
    }
}
