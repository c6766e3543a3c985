/*
 * Listens for connectivity broadcasts once registered with a context. On each broadcast it checks
 * whether Wi-Fi or mobile data is connected and posts CONNECTED or DISCONNECTED on the app's
 * main-thread bus.
 */
package com.bravelin.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravelin.bus.BusProvider;
import com.bravelin.bus.MainThreadBus;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public enum InternetConnectionStatus {
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Fetched when the receiver is created.
     */
    private MainThreadBus bus = BusProvider.instance();

    public static void register(Context context) {
        if (context == null) return;

        IntentFilter filter = new IntentFilter();

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Each call registers a new receiver, so registering twice posts every status twice.
        context.registerReceiver(new NetworkChangeReceiver(), filter);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (bus == null) return;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only Wi-Fi and mobile are checked; any other connection type counts as DISCONNECTED.
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean isWifiAvailable = (wifi != null && wifi.isConnected());
        boolean isMobileAvailable = (mobile != null && mobile.isConnected());

        boolean internet = (isWifiAvailable || isMobileAvailable);
        // Since internet already includes Wi-Fi, this reduces to internet: Wi-Fi off with mobile
        // on gives CONNECTED, and both off gives DISCONNECTED.
        bus.post((!isWifiAvailable && !internet) ? InternetConnectionStatus.DISCONNECTED : InternetConnectionStatus.CONNECTED);
    }
}
