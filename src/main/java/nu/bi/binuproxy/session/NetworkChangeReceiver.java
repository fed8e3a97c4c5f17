/*
 * Turns each connectivity broadcast into one of three states based on the active network, and
 * passes it to BinuProxy.notifyStatusChange with code 1. getInstance lazily creates one shared
 * receiver.
 */
package nu.bi.binuproxy.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import nu.bi.binuproxy.BinuProxy;

/**
 * Hands connectivity changes on to BinuProxy
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {
    private static NetworkChangeReceiver instance;

    public static synchronized NetworkChangeReceiver getInstance() {
        if (instance == null)
            instance = new NetworkChangeReceiver();

        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        BinuProxy.ConnectivityState state;
        // No active network, or one that is not connected, gives OFFLINE. Connected Wi-Fi gives
        // WIFI. Any other connected type, such as mobile, gives ONLINE.
        if (info == null || !info.isConnected())
            state = BinuProxy.ConnectivityState.OFFLINE;
        else if (info.getType() == ConnectivityManager.TYPE_WIFI)
            state = BinuProxy.ConnectivityState.WIFI;
        else
            state = BinuProxy.ConnectivityState.ONLINE;

        // Code 1 marks a connectivity change. Session passes code 2 with an account type.
        BinuProxy.notifyStatusChange(1, state);
    }
}
