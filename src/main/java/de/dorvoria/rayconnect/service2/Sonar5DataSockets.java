/*
 * Holds the UDP sockets used to talk to a Sonar5 unit: a control socket for sending commands and
 * heartbeats, and a multicast data socket for receiving messages. First, getUnitInfo listens on a
 * fixed multicast group for the unit's announcement. Then openDataConnection joins the data group
 * that the announcement names. After that, waitForNextSonarMessage is called in a loop to decode
 * each datagram, forward matching ping data and keep only the enabled ping configuration active.
 * All receives share one buffer.
 */
package de.dorvoria.rayconnect.service2;

import android.util.Log;

import de.dorvoria.rayconnect.helper.CordovaSubscriptionHelper;
import de.dorvoria.rayconnect.networking.NetworkingHelper;
import de.dorvoria.rayconnect.service.UdpConnection;
import de.dorvoria.rayconnect.sonar5.Sonar5;
import de.dorvoria.rayconnect.sonar5.Sonar5SpokeData;
import de.dorvoria.rayconnect.sonar5.SupportedSounders;

import java.net.InetAddress;

public class Sonar5DataSockets {

    private String TAG = "Sonar5DataSocket";
    private static final String MULTICAST_IP = "224.0.0.1";
    private static final int MULTICAST_PORT = 5800;
    private UdpConnection mDataConnection = null;
    private UdpConnection mControlConnection = new UdpConnection();
    /**
     * A single 20000-byte receive buffer is shared by getUnitInfo and waitForNextSonarMessage.
     * Each listen overwrites it, so a message must be decoded before the next receive.
     */
    private byte[] mSystemMessageBuffer = new byte[20000];

    public Sonar5DataSockets () {
        mControlConnection.open();
    }

    public void closeSockets() {
        if(mDataConnection != null) {
            mDataConnection.close();
            mDataConnection = null;
        }
        if(mControlConnection != null) {
            mControlConnection.close();
            mControlConnection = null;
        }
        // The control socket is recreated and opened right after closing, so getTxSocket keeps
        // returning a socket after a reset.
        mControlConnection = new UdpConnection();
        mControlConnection.open();
    }

    public UdpConnection getTxSocket() {
        return mControlConnection;
    }

    public Sonar5 getUnitInfo() {
        Sonar5 sonarConnection = new Sonar5();
        InetAddress address = NetworkingHelper.getAddressByPrefix((byte) -64);
        Log.e(TAG, String.valueOf(address));
        if (address == null) {
            Log.e(TAG, "Failed to find wifi network interface");
            return null;
        }
        UdpConnection datagramStreamer = new UdpConnection();
        if (!datagramStreamer.open(address, MULTICAST_PORT, MULTICAST_IP)) {
            Log.e(TAG, "Failed to open multicast address " + MULTICAST_IP + ":" + MULTICAST_PORT);
            return null;
        }

        int result = -1;
        // Keeps listening until ExtractUnitInformation returns something other than
        // MESSAGE_NOT_FOUND. A failed listen leaves result unchanged, so the loop tries again.
        do {
            if(datagramStreamer.listen(mSystemMessageBuffer)) {
                SupportedSounders supportedSounders = new SupportedSounders();
                result = sonarConnection.ExtractUnitInformation(mSystemMessageBuffer, supportedSounders.SounderType_Sonar5);
            } else {
                Log.e(TAG, "Sonar5DataSockets::getConnectionParameters() No Message Received.");
            }
            // Checked after every receive, so cancelling the connection task stops the loop.
            if (Thread.currentThread().isInterrupted()) {
                Log.w(TAG, "Connection task canceled!");
                break;
            }
        } while (result == Sonar5.MESSAGE_NOT_FOUND);
        // Past the two early returns, the object is returned whatever result ended the loop.
        datagramStreamer.close();
        return sonarConnection;
    }

    public boolean openDataConnection(Sonar5 sonarConnection)
    {
        if(sonarConnection == null) {
            return false;
        }

        Log.e(TAG, String.format("Sonar5DataSockets::openDataConnection(): port: %d - group: %s", sonarConnection.DestPortNumber, sonarConnection.DestIPAddress));
        InetAddress address = NetworkingHelper.getAddressByPrefix((byte) -64);
        Log.e(TAG, String.valueOf(address));
        if (address == null) {
            Log.e(TAG, "Failed to find wifi network interface");
            return false;
        }

        //Close the old data connection, as this means a new sonar5 connection & data is being used.
        if(mDataConnection != null) {
            Log.e(TAG, "Closing old data connection");
            mDataConnection.close();
            mDataConnection = null;
        }

        // A new socket is created for each unit because the data group and port come from that
        // unit's announcement.
        mDataConnection = new UdpConnection();


        // On failure the method returns false, and the connection task then reports the failure to
        // the Cordova callback.
        if (!mDataConnection.open(address, sonarConnection.DestPortNumber, sonarConnection.DestIPAddress)) {
            Log.e(TAG, "Failed to open multicast data address " + sonarConnection.DestIPAddress + ":" + sonarConnection.DestPortNumber);
            return false;
        }
        return true;

    }

    //Waits for the next message on the data connection, decodes it and returns the decode result.
    public int waitForNextSonarMessage(Sonar5 sonarConnection, CordovaSubscriptionHelper dataCallback, int enabledPingIndex) {
        // Returns -1 when there is no data connection. The same value is returned when listen
        // receives nothing.
        if(mDataConnection == null) {
            Log.e(TAG, "waitForNextSonarMessage called without mDataConnection.");
            return -1;
        }
        int msgDecode = -1;
        if(mDataConnection.listen(mSystemMessageBuffer))
        {

            msgDecode = sonarConnection.DecodeMessage(mSystemMessageBuffer);

            // Spoke data is published only when its ping index equals enabledPingIndex.
            if(msgDecode == sonarConnection.Message_Id_Sonar5_Spoke_Data &&
                sonarConnection.GetPingParameters().GetPingIndex() == enabledPingIndex) {
                CordovaResultHelper.sendPingDataToSubscriber(sonarConnection, dataCallback);
                Sonar5SpokeData.p26_ctr++;
            }

            // The configuration is only enforced for indices above zero. Example with
            // enabledPingIndex 2: an active parameters message for config 1 is set inactive, and
            // an inactive one for config 2 is set active. Any other combination is left alone.
            if(enabledPingIndex > 0) {
                if (msgDecode == sonarConnection.Message_Id_Sonar5_Ping_Parameters) {
                    //Ensure that the correct ping range is enabled.
                    if(sonarConnection.GetPingParams().GetPingConfigIndex() != enabledPingIndex && sonarConnection.GetPingParams().GetActive() > 0) {
                        Log.e(TAG, "Disabling Ping: " + sonarConnection.GetPingParams().GetPingConfigIndex());
                        //Disable the Ping
                        sonarConnection.GetPingParams().SetActive(0);

                        // The change is sent back to the unit only after full Rx. Before that it
                        // is only set on the locally decoded parameters.
                        if(getTxSocket() !=null && sonarConnection.HasFullRx()) {
                            Log.e(TAG, "Sending config for Ping: " + sonarConnection.GetPingParams().GetPingConfigIndex());
                            //Send the new configuration Data.
                            getTxSocket().send(sonarConnection.GetPingParams().CreateMessage(), sonarConnection.SourcePortNumber, sonarConnection.SourceIPAddress);
                        }
                    } else if (sonarConnection.GetPingParams().GetPingConfigIndex() == enabledPingIndex && sonarConnection.GetPingParams().GetActive() <= 0) {
                        Log.e(TAG, "Enable Ping: " + sonarConnection.GetPingParams().GetPingConfigIndex());
                        //Enable the Ping
                        sonarConnection.GetPingParams().SetActive(1);
                        if(getTxSocket() !=null && sonarConnection.HasFullRx()) {
                            Log.e(TAG, "Sending config enable for Ping: " + sonarConnection.GetPingParams().GetPingConfigIndex());
                            getTxSocket().send(sonarConnection.GetPingParams().CreateMessage(), sonarConnection.SourcePortNumber, sonarConnection.SourceIPAddress);
                        }
                    }
                }
            }
        }
        // Callers can compare this value against the message ids, but the trace task ignores it.
        return msgDecode;
    }
}
