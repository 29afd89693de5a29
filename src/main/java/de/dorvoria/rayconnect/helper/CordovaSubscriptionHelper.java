/*
 * Wraps one Cordova CallbackContext so that a single JavaScript callback can receive many results.
 * keepCallback, publishData and publishString send results flagged to keep the callback
 * registered. finish sends a final NO_RESULT, and onError reports an error. Every method logs a
 * warning and returns without sending anything when the context is null.
 */
package de.dorvoria.rayconnect.helper;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class CordovaSubscriptionHelper   {
    CallbackContext _ctx = null;

    public CordovaSubscriptionHelper(CallbackContext ctx) {
        _ctx = ctx;
    }

    public void keepCallback() {
        if (_ctx == null) {
            Log.e("NMEAINFO", "Warning: CordovaSubscriptionHelper - No Context is Set");
            return;
        }
        // NO_RESULT gives JavaScript no value yet but keeps the callback alive for later
        // publishData or publishString calls.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        _ctx.sendPluginResult(result);
    }

    public void publishData(JSONObject data) {
        if (_ctx == null) {
            Log.e("NMEAINFO", "Warning: CordovaSubscriptionHelper - No Context is Set");
            return;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, data);
        result.setKeepCallback(true);
        _ctx.sendPluginResult(result);

    }

    public void publishString(String msg) {
        if (_ctx == null) {
            Log.e("NMEAINFO", "Warning: CordovaSubscriptionHelper - No Context is Set");
            return;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, msg);
        result.setKeepCallback(true);
        _ctx.sendPluginResult(result);
    }

    public void finish() {
        if (_ctx == null) {
            Log.e("NMEAINFO", "Warning: CordovaSubscriptionHelper - No Context is Set");
            return;
        }
        // Without the keep flag, this result releases the callback, so later publishes are not
        // delivered to it.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        _ctx.sendPluginResult(result);
    }

    public void onError(String msg){
        if (_ctx == null) {
            Log.e("NMEAINFO", "Warning: CordovaSubscriptionHelper - No Context is Set");
            return;
        }
        // CallbackContext.error sends without the keep flag, which also ends the subscription.
        _ctx.error(msg);
    }
}
