/*
 * Cordova plugin that turns JavaScript action names into calls on a Sonar5ConnectionManager and a
 * WifiHelper, both built from the host activity in initialize, which must run before execute or
 * onDestroy. execute dispatches on the action string. connect first joins the requested Wi-Fi and
 * only then starts the sounder connection. subscribe installs a kept-open callback that the
 * manager can publish spoke data through. The remaining actions forward one integer or read back
 * ping and receive statistics. Results go back to JavaScript through the passed CallbackContext.
 */
package de.dorvoria.rayconnect;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import de.dorvoria.rayconnect.helper.CordovaSubscriptionHelper;
import de.dorvoria.rayconnect.helper.WifiHelper;
import de.dorvoria.rayconnect.service2.Sonar5ConnectionManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaymarineSonar5Plugin extends CordovaPlugin {

    private static final String ACTION_NAME_CONNECT = "connect";
    private static final String ACTION_NAME_DISCONNECT = "disconnect";
    private static final String ACTION_NAME_SUBSCRIBE_SPOKE_DATA = "subscribeSpokeData";
    private static final String ACTION_NAME_UNSUBSCRIBE_SPOKE_DATA = "unsubscribeSpokeData";
    private static final String ACTION_NAME_GET_LAST_PING_LIST = "getLastPingList";
    private static final String ACTION_NAME_SET_SOUNDER_MODE = "setSounderMode";
    private static final String ACTION_NAME_SET_ENABLED_PING_INDEX = "setEnabledPingIndex";
    /**
     * Assigned only in initialize; execute and onDestroy dereference it without a null check.
     */
    private Sonar5ConnectionManager conMgr;
    private Activity corodovaActivity = null;
    private WifiHelper wifiHelper;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        corodovaActivity = cordova.getActivity();
        // The cast requires the Cordova host activity to be an AppCompatActivity, otherwise
        // initialize throws ClassCastException.
        this.conMgr = new Sonar5ConnectionManager((AppCompatActivity) corodovaActivity);
        this.wifiHelper = new WifiHelper(corodovaActivity);
    }

    @Override
    public void onDestroy() {
        conMgr.releaseLocks();
    }



    /**
     * This is called from the Cordova Js side Plugin interface
     *
     * @param action          action name
     * @param args            arguments
     * @param callbackContext for success or error callbacks
     */
    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Stays true for every known action; only the default branch sets false, so Cordova treats
        // unknown names as unhandled.
        boolean ret = true;
        Log.e("NMEAINFO2", "Execute: "+action);
        switch (action) {
            case ACTION_NAME_CONNECT:
                // Expects args as ssid, passphrase and initial sounder mode at indexes 0 to 2; a
                // missing or mistyped entry throws JSONException out of execute.
                String ssid =args.getString(0);
                String pass = args.getString(1);
                int initialSounderMode = args.getInt(2);
                // This branch sends no result itself: the callback context reaches the manager
                // only once the Wi-Fi network is reported available.
                this.wifiHelper.EstablishWifiConnetion(ssid, pass , new Runnable() {
                    @Override
                    public void run() {
                        Log.e("WIFI", "EstablishSounderConnection with initial Soundermode"+ String.valueOf(initialSounderMode));
                        conMgr.EstablishSounderConnection(callbackContext, initialSounderMode);
                    }
                });
                break;
            case ACTION_NAME_DISCONNECT:
                // Always answers connected false, whether or not any task was running.
                conMgr.cancelRunningTasks();
                JSONObject o = new JSONObject();
                o.put("connected", false);
                callbackContext.success(o);
                break;
            case ACTION_NAME_SUBSCRIBE_SPOKE_DATA:
                // keepCallback answers with NO_RESULT and keeps the JS callback open, so later
                // publishes reach the same subscriber. A new subscribe replaces the manager's
                // previous callback. The integer argument is only logged.
                CordovaSubscriptionHelper h = new CordovaSubscriptionHelper(callbackContext);
                Log.e("NMEAINFO2", "Subsribing to: "+ String.valueOf(args.getInt(0)));
                conMgr.setDataAvailCallback(h);
                h.keepCallback();
                break;
            case ACTION_NAME_UNSUBSCRIBE_SPOKE_DATA:
                // Passing null detaches the subscriber from the manager before this call is
                // answered.
                conMgr.setDataAvailCallback(null);
                callbackContext.success();
                break;
            case ACTION_NAME_GET_LAST_PING_LIST:
                JSONObject list = new JSONObject();
                // ReceivedPingList wraps the manager's last pings in a JSON array, and RxStats is
                // read from a static field shared by every manager instance.
                list.put("ReceivedPingList", (new JSONArray(conMgr.getLastPingsFromUnitInfo())));
                list.put("RxStats", Sonar5ConnectionManager.lastStats);
                callbackContext.success(list);
                break;
            case ACTION_NAME_SET_SOUNDER_MODE:
                JSONObject o1 = new JSONObject();
                // The manager's boolean result goes back to JS under the "success" key.
                boolean answer = conMgr.SetSounderMode(args.getInt(0));
                o1.put("success",answer);
                callbackContext.success(o1);
                break;
            case ACTION_NAME_SET_ENABLED_PING_INDEX:
                // The index is forwarded unchecked.
                conMgr.setEnabledPingIndex(args.getInt(0));
                callbackContext.success();
                break;
            default:
                ret = false;
        }
        return ret;
    }


    /**
     * Builds its own WifiHelper and manager, separate from those made in initialize, and passes a
     * null callback context, so no JavaScript side receives results.
     */
    public void UiTestPlugin(final Activity ctx){
        WifiHelper h = new WifiHelper(ctx);
        h.EstablishWifiConnetion("RM","WIFI_PASSPHRASE_PLACEHOLDER", new Runnable() {
            @Override
            public void run() {
                Sonar5ConnectionManager conMgr = new Sonar5ConnectionManager(ctx);
                conMgr.EstablishSounderConnection(null, 2);
                conMgr.setEnabledPingIndex(26);
            }
        });
    }
}
