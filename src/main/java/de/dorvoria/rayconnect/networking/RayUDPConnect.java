/*
 * Wraps UDP traffic as one kept multicast socket that is opened, joined to a group and then read
 * repeatedly, plus a send helper that needs no prior setup. RayUDPConnectOpenMultiCastSocket must
 * succeed before RayUDPConnectMultiCastListen or CloseMulticastUdp are called, because both use
 * the socket it creates.
 */
package de.dorvoria.rayconnect.networking;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class RayUDPConnect {

    //Open UDPMulti Cast and Unitcast Sockets for
    //Sending and Receiving

    //SEND / RECV MULTI CAST MESSAGE using a socket for reuse.
    private MulticastSocket MultiCastDataSocket = null;
    private DatagramSocket  UDPSocket = null;

    private InetAddress m_RxFilter = null;
    private boolean once =false;


    /**
     * Binds to PortNumber on all addresses, routes multicast through the given local interface
     * address and joins the Multicast group. Any IOException, including a group name that cannot
     * be resolved, is logged and reported as false.
     */
    public boolean RayUDPConnectOpenMultiCastSocket(InetAddress WiFiNetworkInterface, int PortNumber, String Multicast){
        InetAddress MyGroup;
        try {
            MyGroup = InetAddress.getByName(Multicast);
            MultiCastDataSocket = new MulticastSocket(PortNumber);
            MultiCastDataSocket.setInterface(WiFiNetworkInterface);
            // With this three-second limit, each later receive returns within that time even when
            // nothing arrives.
            MultiCastDataSocket.setSoTimeout(3000);
            MultiCastDataSocket.joinGroup(MyGroup);
            return true;
        }
        catch (java.io.IOException e) {
            Log.e("NMEAINFO", "Exception in RayUDPConnect::RayUDPConnectOpenMultiCastSocket(" + WiFiNetworkInterface  + "," + PortNumber + "," + Multicast + ") " + e.getMessage());


            return false;
        }
    }


    /**
     * Fills Buffer with the next datagram. A packet longer than Buffer is cut to its length, and
     * the received length is not reported, so callers learn only whether something arrived. False
     * covers both a timeout after 3 s and other I/O errors.
     */
    public boolean RayUDPConnectMultiCastListen(byte[] Buffer){
        DatagramPacket pkt;

        //Create a packet and prepare to receive info
        pkt = new DatagramPacket(Buffer, Buffer.length);
        try {
            MultiCastDataSocket.receive(pkt);
            return true;
        }
        catch (IOException e) {
            Log.e("NMEAINFO", "Exception in RayUDPConnect::RayUDPConnectMultiCastListen() " +  e.getMessage());
            return false;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Low Level Send Function for UDP Connections - Currently used for both
    // Multicast and Unicast connections.

    public boolean RayUDPConnectSend(byte[] Buffer, int PortNumber, String dnsName){
        DatagramSocket     DS;
        InetAddress        DestAddress;
        DatagramPacket     DP;

        try {
            // A fresh unbound socket is made for each call, so sending never depends on the
            // multicast socket.
            DS = new DatagramSocket();
        }
        catch (IOException e) {
            return false;
        }

        try {
            DestAddress = InetAddress.getByName(dnsName);
        }
        catch (java.net.UnknownHostException e) {
            // The socket is closed here because the finally below covers only the send step.
            DS.close();
            return false;
        }

        DP = new DatagramPacket(Buffer,Buffer.length, DestAddress, PortNumber );

        try {
            DS.send(DP);
        }
        catch (IOException e) {
            Log.e("NMEAINFO","RayUDPConnect::RayUDPConnectSend failed to send to " + dnsName + ":" + PortNumber + " because " + e.toString());
            return(false);
        }
        finally {
            DS.close();
        }
        return true;
    }

    public void CloseMulticastUdp() {
        MultiCastDataSocket.close();
    }


}
