/*
 * Answers network questions from the active network only. hasWifi checks whether that network runs
 * over Wi-Fi, hasAny whether it uses Wi-Fi, cellular, Ethernet or Bluetooth, and getWifiSSID reads
 * the current Wi-Fi name. Each method returns false or null at the first missing context, service
 * or network object instead of throwing.
 */
package com.bravelin.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

public class Connectivity {

    public static boolean hasWifi(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        // Only the default active network is examined; other connected networks are not.
        Network net = connectivityManager.getActiveNetwork();
        if (net == null) {
            return false;
        }

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(net);
        if (networkCapabilities == null) {
            return false;
        }

        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean hasAny(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        Network net = connectivityManager.getActiveNetwork();
        if (net == null) {
            return false;
        }

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(net);
        if (networkCapabilities == null) {
            return false;
        }

        // Transports other than these four do not count as a connection here.
        return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    public static String getWifiSSID(Context context) {
        if (context == null) {
            return null;
        }

        // WifiManager is taken from the application context rather than the given one.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return null;
        }

        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }

        String localSSID = wifiInfo.getSSID();
        if (TextUtils.isEmpty(localSSID)) {
            return null;
        }

        // The platform reports this placeholder when the SSID cannot be read, so it is treated
        // like having no SSID.
        if (localSSID.equalsIgnoreCase("<unknown ssid>")) {
            return null;
        }

        // The platform wraps readable SSIDs in double quotes; removing them returns a network
        // reported as "Office", quotes included, as Office.
        return localSSID.replace("\"", "");
    }

    private static final String NETWORK_TYPE_WIFI = "WIFI";
}
