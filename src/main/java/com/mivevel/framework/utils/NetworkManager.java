/*
 * Wraps each listener in its own broadcast receiver for connectivity changes and keeps the pair in
 * a static map. Registration adds the pair and registers the receiver on the given context;
 * removal takes the receiver back out of the map and unregisters it.
 */
package com.mivevel.framework.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;

/**
 * Tells registered listeners of each change in network connectivity.
 */
public class NetworkManager {

    private static HashMap<NetworkListener, BroadcastReceiver> sReceivers = new HashMap<>();

    public static void registerNetworkListener(Context context, final NetworkListener listener) {
        // A null argument or a listener already registered is ignored, so one listener never gets
        // two receivers.
        if (context == null || listener == null || sReceivers.containsKey(listener)) return;

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The active network is read afresh on each broadcast; a missing manager or no
                // active network is reported as disconnected.
                NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
                listener.onNetworkConnectivityChanged(info != null && info.isConnected());
            }
        };
        sReceivers.put(listener, receiver);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void removeNetworkListener(Context context, NetworkListener listener) {
        // An unknown listener yields null here, and then nothing is unregistered.
        BroadcastReceiver receiver = sReceivers.remove(listener);
        if (context != null && receiver != null) context.unregisterReceiver(receiver);
    }

    public interface NetworkListener {
        void onNetworkConnectivityChanged(boolean isConnected);
    }
}
