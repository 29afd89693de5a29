/*
 * Finds a Sonar5 unit over multicast and then keeps receiving on the group the unit announced. run
 * picks a local address, and ConnectToSonar listens on the fixed discovery group until
 * Sonar5.ExtractUnitInformation recognises a message. It then copies the destination port and
 * group from the shared Sonar5 object and closes that socket. run reopens on the announced group,
 * notifies the optional subscriber, and loops receiving until stopListening sets the volatile
 * flag.
 */
package de.dorvoria.rayconnect;

import android.util.Log;

import de.dorvoria.rayconnect.helper.CordovaSubscriptionHelper;
import de.dorvoria.rayconnect.networking.NetworkingHelper;
import de.dorvoria.rayconnect.networking.RayUDPConnect;
import de.dorvoria.rayconnect.sonar5.Sonar5;
import de.dorvoria.rayconnect.sonar5.SupportedSounders;

import java.net.InetAddress;

public class Sonar5ReceiveThread extends INetworkingThread {
    /**
     * Volatile so that a stop requested from another thread is seen by the loops in run and
     * ConnectToSonar.
     */
    private volatile boolean shouldClose;
    private RayUDPConnect RayInterface;
    /**
     * One 200000-byte buffer, allocated once, is handed to every listen call in both the discovery
     * and the data phase.
     */
    byte[] Buffer;
    private Sonar5 sonar5;
    /**
     * May be null; notifyConnected then does nothing.
     */
    private CordovaSubscriptionHelper onConnectedCallback;
    private int port;
    private String group;

    public Sonar5ReceiveThread(Sonar5 s, CordovaSubscriptionHelper onConnected) {
        super();
        RayInterface = new RayUDPConnect();
        Buffer = new byte[200000];
        sonar5 = s;
        shouldClose = false;
        onConnectedCallback = onConnected;
        Log.e("NMEAINFO", "Thread Prio:"+String.valueOf(this.getPriority()));
    }

    private boolean ConnectToSonar(InetAddress Address) {
        // If the discovery socket on port 5800 cannot be opened, the method returns false without
        // listening.
        if (RayInterface.RayUDPConnectOpenMultiCastSocket(Address, 5800, "224.0.0.1")) {
            int status = Sonar5.MESSAGE_NOT_FOUND;
            // Keeps listening for announcements until the unit is found or a stop is requested.
            while (status == Sonar5.MESSAGE_NOT_FOUND && shouldClose != true) {
                if (RayInterface.RayUDPConnectMultiCastListen(Buffer)) {
                    // A new SupportedSounders instance is created for each received packet only to
                    // read the Sonar5 type.
                    status = sonar5.ExtractUnitInformation(Buffer, new SupportedSounders().SounderType_Sonar5);
                } else {
                    Log.e("NMEAINFO", "Sonar5ReceiveThread::ConnectToSonar() No Message Received.");
                }
            }
            if (shouldClose == true) {
                Log.e("NMEAINFO", "Sonar5ReceiveThread::ConnectToSonar() Aborted.");
            }
            // Port and group are copied even after an abort; success is judged only by status.
            port = sonar5.DestPortNumber;
            group = sonar5.DestIPAddress;
            RayInterface.CloseMulticastUdp();
            Log.e("NMEAINFO", String.format("Sonar5ReceiveThread::ConnectToSonar(): port: %d - group: %s", port, group));
            if(status != Sonar5.MESSAGE_NOT_FOUND) {
                return true;
            }
        }
        return false;
    }

    private void notifyConnected(){
        if(onConnectedCallback == null){
            return;
        }
        // Sent with keepCallback set, so the same JS callback can still receive later results.
        onConnectedCallback.publishString(String.format("Connected to: %s Port: %d", group, port));
    }

    @Override
    public void run() {
        // Without a local address that matches the prefix, the thread ends at once and opens no
        // socket.
        InetAddress addr = NetworkingHelper.getAddressByPrefix((byte) -64);
        if(addr == null) return;
        Log.e("NMEAINFO", addr.toString());

        if(ConnectToSonar(addr)){
            // Uses the port and group that ConnectToSonar copied from the Sonar5 object.
            RayInterface.RayUDPConnectOpenMultiCastSocket(addr, port, group);
            notifyConnected();
            Log.e("NMEAINFO", "Sonar5ReceiveThread::ConnectToSonar() Now connected.");
        }

        // Ends only through stopListening; each receive fills Buffer, and nothing in this loop
        // reads it back.
        while(shouldClose != true){
            RayInterface.RayUDPConnectMultiCastListen(Buffer);
        }

        RayInterface.CloseMulticastUdp();
        Log.e("NMEAINFO", "Sonar5ReceiveThread::run() Finished.");
    }
    @Override
    public void stopListening() { shouldClose = true; }

}
