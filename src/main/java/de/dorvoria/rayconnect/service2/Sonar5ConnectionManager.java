/*
 * Manages a connection to a Sonar5 sounder on a two-thread scheduler. EstablishSounderConnection
 * runs a connection task that waits for the unit announcement through Sonar5DataSockets and opens
 * the data connection. It then starts a Timer heartbeat and a long-running TraceTask that decodes
 * incoming messages and forwards ping data to the subscriber. The plugin side writes unitInfo,
 * dataAvailCallback and enabledPingIndex, and the background threads read them. When the unit
 * reports full Rx, the trace task switches the heartbeat to running and sends the requested
 * sounder mode.
 */
package de.dorvoria.rayconnect.service2;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import de.dorvoria.rayconnect.helper.CordovaSubscriptionHelper;
import de.dorvoria.rayconnect.service.WakeLockUtil;
import de.dorvoria.rayconnect.sonar5.Sonar5;
import de.dorvoria.rayconnect.sonar5.Sonar5SpokeData;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * Connects to a Sonar5 sounder: obtains the unit info from its multicast announcement,
 * opens the data connection, sends heartbeats and forwards ping data to the subscriber.
 */

public class Sonar5ConnectionManager {
    private String TAG = "Sonar5ConnectionManager";

    /**
     * Owns the control and data UDP sockets. The same instance is reused across reconnects, and
     * cancelRunningTasks closes and reopens its control socket.
     */
    private final Sonar5DataSockets dataSockets = new Sonar5DataSockets();
    /**
     * The connection task fills this from the unit announcement and replaces it on each reconnect.
     * It stays null until the first announcement has been read.
     */
    private Sonar5 unitInfo = null;
    private Timer mHeartbeatTimer = null;
    private int HEARTBEAT_INTERVAL = 100;   //ms
    /**
     * Volatile because the plugin thread sets it while the trace task thread reads it on every
     * message.
     */
    private volatile CordovaSubscriptionHelper dataAvailCallback = null;
    private ScheduledExecutorService mScheduler;
    private Future<?> mConnectionTask;
    private Future<?> mTraceTask;
    private WifiManager mWifiMgr;
    private WakeLockUtil mWakeLock;
    private WifiManager.MulticastLock mMulticastLock;

    /**
     * The ping index whose spoke data is forwarded and whose configuration is kept active. With
     * the default -1, waitForNextSonarMessage changes no ping configuration, because it only does
     * so for values above zero.
     */
    private volatile int enabledPingIndex = -1;

    public Sonar5ConnectionManager(Context ctx) {
        mWakeLock = new WakeLockUtil(ctx.getApplicationContext(), "Sonar5ConnectionManager");
        mWakeLock.start();
        // One thread serves the connection task and one the trace task. The trace task loops until
        // interrupted, so it holds its thread for the life of a connection.
        mScheduler = Executors.newScheduledThreadPool(2);
        mWifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // Android Wi-Fi delivers multicast datagrams such as the announcement and the data stream
        // only while a multicast lock is held. This lock is held from construction until
        // releaseLocks.
        mMulticastLock = mWifiMgr.createMulticastLock("Wi-Fish Multicast Connection Lock");
        mMulticastLock.acquire();
    }

    /**
     * Releases the wake lock and the multicast lock that the constructor acquired, when the plugin
     * is destroyed.
     */
    public void releaseLocks() {
        mWakeLock.stop();
        mMulticastLock.release();
    }

    public void setDataAvailCallback(CordovaSubscriptionHelper dataAvailCallback) {
        this.dataAvailCallback = dataAvailCallback;
    }

    public void setEnabledPingIndex(int pingIdx) {
        this.enabledPingIndex = pingIdx;
    }

    public int[] getLastPingsFromUnitInfo() {
        if(unitInfo == null) {
            // Before any connection no pings are known, so callers get an empty array rather than
            // null.
            return new int[0];
        }

        return unitInfo.getPingIndexList();
    }

    /**
     * Stops the heartbeat timer and interrupts the trace task, then closes the data socket and
     * reopens the control socket. It does not cancel mConnectionTask.
     */
    public void cancelRunningTasks() {

        Log.e(TAG, "Canceling running tasks.");
        try {

            if(mHeartbeatTimer != null) {
                mHeartbeatTimer.cancel();
                mHeartbeatTimer = null;
            }


            if(mTraceTask != null) {
                // cancel(true) interrupts the trace thread. The thread then ends its loop at the
                // next interrupt check, or leaves through the InterruptedException thrown by
                // Thread.sleep.
                mTraceTask.cancel(true);
                mTraceTask = null;
            }
        } catch(Exception e) {
            Log.e(TAG, "Exception during Task cancellation." + e);
        }

        dataSockets.closeSockets();

    }

    public void onConnected(CallbackContext cb) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("connected", true);
            ret.put("deviceName", unitInfo.connectedUnitName);
            ret.put("heartBeatIntervalMs", HEARTBEAT_INTERVAL);
            // The mode name comes from indexing the SounderMode_T array with the current numeric
            // mode.
            ret.put("sounderMode", unitInfo.SounderMode.SounderMode_T[unitInfo.SounderMode.GetSounderMode()]);
            cb.success(ret);
        } catch(Exception e) {
            Log.e(TAG, "JSON Exception" + e);
        }
    }

    public void onConnectFailed(CallbackContext cb, String reason) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("connected", false);
            ret.put("reason", reason);
            cb.success(ret);
        } catch(Exception e) {
            Log.e(TAG, "JSON Exception" + e);
        }
    }

    public static double lastStats = 0;
    /**
     * Starts a connection attempt in the background, and the callback receives an object with
     * connected true or false. A second call while an attempt is still running is ignored and does
     * not call cb.
     */
    public void EstablishSounderConnection(final CallbackContext cb, final int initialSounderMode) {

        if(mConnectionTask != null && !mConnectionTask.isDone()) {
            Log.w(TAG, "mConnectionTask already in progress!");
            return;
        }
        // Stops the heartbeat and trace loop of any earlier connection and resets the sockets, so
        // no old loop keeps running against the new unitInfo.
        cancelRunningTasks();
        mConnectionTask = mScheduler.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until an announcement has been decoded or this task is interrupted.
                    unitInfo = dataSockets.getUnitInfo();
                    if(unitInfo != null) {
                        Log.e(TAG, "Received Sonar5 Unit Info - Connected Unit Name: " + unitInfo.connectedUnitName);
                        if(dataSockets.openDataConnection(unitInfo)) {
                            //Connection Acquired.
                            Log.e(TAG, "Connection Acquired - Waiting for Full Rx - Now starting Heartbeat.");
                            // The heartbeat starts before full Rx, and the trace task later moves
                            // it from the starting state to the running state.
                            startHeartbeatTask();
                            startTraceTask(initialSounderMode);

                            Log.e("WIFI", "Checking callback, with sounder mode: " + String.valueOf(initialSounderMode));
                            if(cb != null) {
                                Log.e("WIFI", "Executing Cordova callback! Sounder Mode: " + String.valueOf(initialSounderMode));
                                onConnected(cb);
                            }

                        }  else {
                            if(cb != null) {
                                onConnectFailed(cb, "Unable to create data connection");
                            }
                        }
                    } else {
                        Log.e(TAG, "Connection failed");
                        if (cb != null) {
                            onConnectFailed(cb, "Unit Info not available");
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error in EstablishSounderConnection");
                    if(cb != null) {
                        onConnectFailed(cb, "Exception while connecting: " + e);
                    }
                }
            }
        });
    }

    private void startHeartbeatTask() {
        // Returns early when a timer already exists, so repeated calls never schedule a second
        // heartbeat.
        if(mHeartbeatTimer != null || unitInfo == null) {
            return;
        }
        Log.i(TAG, "Starting heartbeat task, with heartbeat in 'starting' state");
        unitInfo.Heartbeat.SetHeartbeatState(Sonar5.HeartbeatState_Starting);

        if(mHeartbeatTimer == null) {
            mHeartbeatTimer = new Timer();
        }
        // Fires at once and then every HEARTBEAT_INTERVAL ms (100) on the Timer's own thread. Each
        // tick sends the heartbeat message to the unit's source address and port.
        mHeartbeatTimer.schedule(new TimerTask() {
                                     @Override
                                     public void run() {

                                         Sonar5SpokeData.printStats();
                                         if(dataSockets.getTxSocket() != null) {
                                             dataSockets.getTxSocket().send(unitInfo.Heartbeat.ConstructMessage(), unitInfo.SourcePortNumber, unitInfo.SourceIPAddress);
                                         }
                                     }
                                 },
                0, HEARTBEAT_INTERVAL);
    }

    //Change Sounder Mode
    public boolean SetSounderMode(int val)
    {
        // Only modes 0, 1 and 2 are accepted. For example, 3 or -1 returns false without sending
        // anything.
        if(unitInfo == null || val < 0 || val > 2) {
            Log.e(TAG, "Tried to set invalid sounder mode." + val);
            return false;
        }

        unitInfo.SounderMode.SetSounderMode(val);

        dataSockets.getTxSocket().send(unitInfo.SounderMode.CreateMessage(), unitInfo.SourcePortNumber, unitInfo.SourceIPAddress);

        return true;
    }

    private void startTraceTask(final int initialSounderMode) {
        Log.i(TAG, "startTrace");
        // cancelRunningTasks clears a trace task left from an earlier connection, so this check
        // only blocks a second start within the same connection.
        if (mTraceTask == null) {
            mTraceTask = mScheduler.submit(new TraceTask(initialSounderMode));
        } else {
            Log.w(TAG, "Trace task is already running");
        }
    }

    private class TraceTask implements Runnable {

        /**
         * A per-instance flag, so each new connection's trace task sends the initial sounder mode
         * once, after that unit reaches full Rx.
         */
        private boolean setSounderModeOnce = false;
        private int _initialSounderMode = 2;

        public TraceTask(int initialSounderMode) {
            _initialSounderMode = initialSounderMode;
        }

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    if(unitInfo == null) {
                        // Polls every 100 ms until a unit is known. An interrupt during this sleep
                        // throws and ends the task through the catch below.
                        Thread.sleep(100);
                    } else {
                        // Each pass handles one datagram from the data connection. The ping index
                        // and callback are read again on every pass, so a change takes effect from
                        // the next message.
                        dataSockets.waitForNextSonarMessage(unitInfo, dataAvailCallback, enabledPingIndex);

                        //Hit the gas and set sounder mode.
                        if(unitInfo.HasFullRx() && !setSounderModeOnce) {
                            Log.e(TAG, "FullRx - Changing Heartbeat / Sounder Mode");
                            unitInfo.Heartbeat.SetHeartbeatState(Sonar5.HeartbeatState_Running);
                            SetSounderMode(_initialSounderMode);
                            setSounderModeOnce = true;
                        }
                    }
                }
                Log.e(TAG, "Trace Task ended.-");
            } catch (Throwable t) {
                Log.e(TAG, "Error in TraceTask");
                t.printStackTrace();
            }
        }
    }
}
