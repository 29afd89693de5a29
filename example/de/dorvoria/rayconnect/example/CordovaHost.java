package de.dorvoria.rayconnect.example;

import android.net.ConnectivityManager;

import androidx.appcompat.app.AppCompatActivity;

import de.dorvoria.rayconnect.RaymarineSonar5Plugin;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Does the Cordova host's part for the plugin under Robolectric: the host activity, the plugin
 * initialized over it, actions called as the JS bridge calls them, and the Wi-Fi network delivered
 * as Android's connectivity service delivers it.
 */
public class CordovaHost {
    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    public final RaymarineSonar5Plugin plugin = new RaymarineSonar5Plugin();
    private final Set<ConnectivityManager.NetworkCallback> delivered = new HashSet<>();
    private final boolean print;

    public CordovaHost(boolean print) {
        this.print = print;
        plugin.initialize(new CordovaInterfaceImpl(activity), null);
    }

    /** Calls an action with its JSON arguments; a false return or a JSONException is reported as Cordova does. */
    public Callback execute(String action, String rawArgs) {
        Callback callback = new Callback(action, print);
        try {
            if (!plugin.execute(action, rawArgs, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        return callback;
    }

    /** Tells each network callback that WifiHelper registered that its Wi-Fi is available, once. */
    public void deliverWifi() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(manager).getNetworkCallbacks()) {
            if (delivered.add(callback)) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
        }
    }

    /** A callback context that keeps, and may print, each result sent to JS. */
    public static class Callback extends CallbackContext {
        public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        private final boolean print;

        public Callback(String action, boolean print) {
            super(action, null);
            this.print = print;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            if (print) {
                String message = String.valueOf(result.getMessage());
                if (message.length() > 240) {
                    message = message.substring(0, 120) + " ... " + message.substring(message.length() - 120);
                }
                System.out.println(getCallbackId() + ": " + PluginResult.StatusMessages[result.getStatus()] + " " + message);
            }
            results.add(result);
        }

        /** The next result, or null after timeoutMs. */
        public PluginResult next(long timeoutMs) throws InterruptedException {
            return results.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }
    }
}
