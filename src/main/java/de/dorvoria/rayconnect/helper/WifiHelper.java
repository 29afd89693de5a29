package de.dorvoria.rayconnect.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.util.Log;

/**
 * Joins a given WPA2 network and runs a callback once Android reports it available.
 */
public class WifiHelper {
    private Context ctx;
    private boolean connected;
    private ConnectivityManager.NetworkCallback currentCallback;

    public WifiHelper(Context _ctx){
        connected = false;
        ctx = _ctx;
    }

    public void EstablishWifiConnetion(final String ssid, final String pass, final Runnable onNetworkAvailable){

        // WifiNetworkSpecifier needs Android 10 (API 29) or later.
        final NetworkSpecifier specifier =
                new WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                        .setWpa2Passphrase(pass).build();

        final NetworkRequest request =
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(specifier)
                        .build();

        final ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A new connect replaces the earlier request, so its runnable does not run again on a
        // later availability event, and the active request below is not skipped.
        if(currentCallback != null){
            connectivityManager.unregisterNetworkCallback(currentCallback);
        }
        connected = false;

        final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d("WIFI", "onAvailable");
                // Binds the whole process so later sockets go over this Wi-Fi rather than the
                // default network.
                connectivityManager.bindProcessToNetwork(network);
                if(onNetworkAvailable != null){
                    onNetworkAvailable.run();
                    // connected is set only when a callback was given, so with null the delayed
                    // request below still runs.
                    connected=true;
                }
            }
            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.d("WIFI", "onUnavailable");
            }
        };

        currentCallback = networkCallback;
        connectivityManager.registerNetworkCallback(request, networkCallback);

        // If no matching network showed up within a second, actively request it
        Handler handler = new Handler();
        // The no-arg Handler needs a Looper on the calling thread. After one second without
        // onAvailable, the passive callback is swapped for an active request, unless a later
        // connect has replaced it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(connected == false && currentCallback == networkCallback){
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    connectivityManager.requestNetwork(request, networkCallback);
                }
            }
        }, 1000);
    }
}
