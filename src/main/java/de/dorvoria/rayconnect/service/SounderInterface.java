/*
 * Runs the unit discovery and control session as a process-wide singleton. connectToWifi picks the
 * local 192.x address and opens a multicast listener for system messages plus unicast sockets.
 * acquireConnection is then polled until a system message describes the unit; at that point the
 * discovery socket is closed, a multicast data connection is opened on the announced group and
 * port, and a 100 ms heartbeat timer starts sending over the control socket.
 * waitForNextSonarMessage is polled after that and sends the sounder-mode message once. sonar5Inst
 * is shared by the heartbeat thread and the polling callers, and stopHeartbeat and release tear
 * the session down.
 */
package de.dorvoria.rayconnect.service;

import android.net.wifi.WifiManager;
import android.util.Log;

import de.dorvoria.rayconnect.networking.NetworkingHelper;
import de.dorvoria.rayconnect.sonar5.Sonar5;
import de.dorvoria.rayconnect.sonar5.Sonar5SpokeData;
import de.dorvoria.rayconnect.sonar5.SupportedSounders;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class SounderInterface {

    private static final String TAG = "SounderServiceInterface";

    private static final int HEARTBEAT_PERIOD_MS = 100;

    /**
     * Discovery reads and data reads share this receive buffer, and datagrams longer than 20000
     * bytes are cut to this size.
     */
    private byte[] mSystemMessageBuffer = new byte[20000];

    private static final String MULTICAST_IP = "224.0.0.1";
    private static final int MULTICAST_PORT = 5800;
    private WifiManager mWifiManager = null;
    private WifiManager.MulticastLock mMulticastLock = null;

    private UdpConnection mSystemConnection = new UdpConnection();
    private UdpConnection mControlConnection = new UdpConnection();
    private UdpConnection mUseLessConnection = new UdpConnection();
    private UdpConnection mDataConnection = null;

    private InetAddress mWifiNetworkInterface = null;

    public Sonar5 sonar5Inst = new Sonar5();

    private Timer mHeartbeatTimer;
    private HeartbeatTask mHeartbeatTask = null;


    private boolean setSounderModeOnce = false;

    private static SounderInterface sInstance;

    /**
     * Created lazily without synchronization. release clears it, so the next call builds a fresh
     * instance with new sockets.
     */
    public static SounderInterface getInstance() {
        if (sInstance == null) {
            sInstance = new SounderInterface();
        }
        return sInstance;
    }

    /**
     * The lock is held from here until release and lets the Wi-Fi interface deliver multicast
     * packets to the app. A null manager leaves mMulticastLock null, which release tolerates.
     */
    public void setupWifi(WifiManager wm) {
        if (wm != null) {
            mWifiManager = wm;
            mMulticastLock = mWifiManager.createMulticastLock("Wi-Fish Multicast Connection Lock");
            mMulticastLock.acquire();
        }
    }

    /**
     * debug must have at least two slots. On failure, debug[0] gets a step code (2 no interface, 3
     * multicast open, 4 control socket) and debug[1] a short label, and once one step fails the
     * later steps are skipped. The result of opening the unused connection is not checked.
     */
    public boolean connectToWifi(Object[] debug) {
        boolean result = true;
        mWifiNetworkInterface = null;

        // Look up the local address whose first byte is 192 (0xC0)
        mWifiNetworkInterface = NetworkingHelper.getAddressByPrefix((byte) -64);
        Log.e(TAG, String.valueOf(mWifiNetworkInterface));

        if (mWifiNetworkInterface == null) {
            Log.e(TAG, "Failed to find wifi network interface");
            debug[0] = 2;
            debug[1] = "interface not found";
            result = false;
        }

        if (mWifiNetworkInterface != null) {
            // acquireConnection later reads this listener to receive the unit's system message.
            if (!mSystemConnection.open(mWifiNetworkInterface, MULTICAST_PORT, MULTICAST_IP)) {
                Log.e(TAG, "Failed to open multicast address " + MULTICAST_IP + ":" + MULTICAST_PORT);
                debug[0] = 3;
                debug[1] = "multicast";
                result = false;
            }
            if (result) {
                mUseLessConnection.open();
            }
        }

        if (result) {
            if (!mControlConnection.open()) {
                Log.e(TAG, "Failed to open unicast control socket");
                debug[0] = 4;
                debug[1] = "unicast";
                result = false;
            }
        }

        if (result) {
            Log.e(TAG, "Sockets Open");
        }

        return result;
    }


    /**
     * One attempt waits up to the 3 s receive timeout for a datagram on the discovery socket and
     * lets sonar5Inst parse it. The caller retries while the result is MESSAGE_NOT_FOUND.
     */
    public int acquireConnection() {
        int MessageType = Sonar5.MESSAGE_NOT_FOUND;

        /////////////////////////////////////////////////////
        // Join the Multi-cast Group and wait for Sonar5 System Connection information
        /////////////////////////////////////////////////////

        if (mSystemConnection.listen(mSystemMessageBuffer)) {
            MessageType = sonar5Inst.ExtractUnitInformation(mSystemMessageBuffer, new SupportedSounders().SounderType_Sonar5);
        } else {
            Log.e(TAG, "Sonar5ReceiveThread::ConnectToSonar() No Message Received.");
        }

        // ONLY LEAVE THE MULTI CAST GROUP and CLOSE THE SOCKET AFTER THE SYSTEM MESSAGE PACKET IS RECEIVED
        if (MessageType == Sonar5.MESSAGE_FOUND && mDataConnection == null) {
            mSystemConnection.close();

            Log.e(TAG, String.format("Sonar5ReceiveThread::ConnectToSonar(): port: %d - group: %s", sonar5Inst.DestPortNumber, sonar5Inst.DestIPAddress));


            mDataConnection = new UdpConnection();
            // A failed open is only logged, and the heartbeat still starts.
            if (!mDataConnection.open(mWifiNetworkInterface, sonar5Inst.DestPortNumber, sonar5Inst.DestIPAddress)) {
                Log.e(TAG, "Failed to open multicast data address " + sonar5Inst.DestIPAddress + ":" + sonar5Inst.DestPortNumber);
            }

            startHeartbeatTask();
        }

        return MessageType;
    }

    /**
     * Reads one datagram from the data group into the shared buffer, blocking up to 3 s, and
     * returns -1 in every case. After a successful read, the first time sonar5Inst reports full
     * reception the heartbeat switches to running and a sounder-mode message goes over unicast to
     * the unit's source address. setSounderModeOnce keeps this from repeating for the instance's
     * lifetime. acquireConnection must have set mDataConnection before this is called.
     */
    public int waitForNextSonarMessage() {
        if (mDataConnection.listen(mSystemMessageBuffer)) {
            //Bring the Unit online ....
            if (sonar5Inst.HasFullRx() && !setSounderModeOnce) {
                Log.e(TAG, "FullRx - Changing Heartbeat / Sounder Mode");

                sonar5Inst.Heartbeat.SetHeartbeatState(Sonar5.HeartbeatState_Running);

                // Send Using Unicast
                sonar5Inst.SounderMode.SetSounderMode(2);
                mControlConnection.send(sonar5Inst.SounderMode.CreateMessage(), sonar5Inst.SourcePortNumber, sonar5Inst.SourceIPAddress);
                setSounderModeOnce = true;
            }
        }
        return -1;
    }




    /**
     * mHeartbeatTask guards against repeated calls scheduling a second task. The first run is
     * immediate, then every 100 ms on the timer's own thread.
     */
    private void startHeartbeatTask() {
        if (mHeartbeatTask == null) {
            Log.i(TAG, "Starting heartbeat task, with heartbeat in 'starting' state");

            mHeartbeatTask = new HeartbeatTask();
            // The state is set before scheduling, so the first heartbeat already carries the
            // starting state.
            sonar5Inst.Heartbeat.SetHeartbeatState(Sonar5.HeartbeatState_Starting);

            if (mHeartbeatTimer == null) {
                mHeartbeatTimer = new Timer();
            }
            mHeartbeatTimer.schedule(mHeartbeatTask, 0, HEARTBEAT_PERIOD_MS);
        }

    }

    /**
     * A cancelled Timer cannot be reused, so it is dropped and a later start creates a new one.
     * Closing and clearing mDataConnection lets acquireConnection open a data connection again.
     */
    public void stopHeartbeat() {
        Log.w(TAG, "stopHeartbeat()");
        if (mHeartbeatTask != null) {
            mHeartbeatTask.cancel();
            mHeartbeatTask = null;
        }

        if (mHeartbeatTimer != null) {
            mHeartbeatTimer.cancel();
            mHeartbeatTimer = null;
        }

        if (mDataConnection != null) {
            mDataConnection.close();
        }
        mDataConnection = null;
    }

    /**
     * Acts on the singleton rather than on this; the two are the same object while sInstance is
     * set.
     */
    public void reset() {
        sInstance.stopHeartbeat();
    }

    /**
     * The dropped instance's sockets are closed and its multicast lock is released.
     */
    public static void release() {
        if (sInstance != null) {
            // Stops the heartbeat before the control socket it sends on is closed.
            sInstance.reset();
            sInstance.mSystemConnection.close();
            sInstance.mControlConnection.close();
            sInstance.mUseLessConnection.close();
            if (sInstance.mMulticastLock != null) {
                sInstance.mMulticastLock.release();
            }
            sInstance = null;
        }
    }


    /**
     * Sends the heartbeat message.
     */
    private class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the timer thread each period, so statistics are printed every 100 ms
            // along with the send.
            Sonar5SpokeData.printStats();
            // The message is built each tick from the current heartbeat state, so a state change
            // made by waitForNextSonarMessage appears in the next send.
            mControlConnection.send(sonar5Inst.Heartbeat.ConstructMessage(), sonar5Inst.SourcePortNumber, sonar5Inst.SourceIPAddress);
        }
    }
}
