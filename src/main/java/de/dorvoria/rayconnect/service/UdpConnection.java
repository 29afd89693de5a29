/*
 * Holds either a multicast receiver joined to a group on a given interface or an unbound unicast
 * socket used for sending; which one depends on the open overload called. listen reads from
 * whichever socket exists and prefers multicast, and close shuts both.
 */
package de.dorvoria.rayconnect.service;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

public class UdpConnection {
    private final static String TAG = "UdpConnection";

    private final static int TIMEOUT = 3000; //ms

    private MulticastSocket mMulticastSocket = null;
    private DatagramSocket mDatagramSocket = null;

    public boolean isOpen = false;


    /**
     * Binds to port and joins address on the network interface that owns the given local address.
     * A lookup or socket failure returns false, and isOpen is left unchanged here.
     */
    public boolean open(InetAddress networkInterface, int port, String address) {
        boolean result = true;
        try {
            InetAddress group = InetAddress.getByName(address);
            String groupIp = group.getHostAddress();
            NetworkInterface netIf = NetworkInterface.getByInetAddress(networkInterface);
            mMulticastSocket = new MulticastSocket(port);
            mMulticastSocket.joinGroup(new InetSocketAddress(groupIp, port), netIf);
        } catch (IOException e) {
            Log.e(TAG, "Failed to open multicast socket: " + e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Uses an ephemeral local port, and only this overload sets isOpen.
     */
    public boolean open() {
        boolean result = true;
        try {
            mDatagramSocket = new DatagramSocket();
        } catch (IOException e) {
            Log.e(TAG, "Failed to open unicast socket; got exception: " + e.getMessage());
            result = false;
        }
        isOpen = result;
        return result;
    }

    /**
     * open() must have succeeded first, since this sends through mDatagramSocket. An address that
     * cannot be resolved returns false without sending.
     */
    public boolean send(byte[] sendBuffer, int port, String address) {
        boolean result = true;
        InetAddress destAddress = null;

        try {
            destAddress = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            Log.e(TAG, "Unknown host: " + address + ":" + port);
            result = false;
        }

        if (result) {
            DatagramPacket datagram = new DatagramPacket(sendBuffer, sendBuffer.length, destAddress, port);
            try {
                mDatagramSocket.send(datagram);
            } catch (IOException e) {
                Log.e(TAG, "Failed to send to " + address + ":" + port + " because " + e.toString());
                result = false;
            }
        }

        return result;
    }

    /**
     * A multicast read waits at most TIMEOUT, which is reapplied on each call. A unicast read has
     * no timeout set here and can block indefinitely. With neither socket open, it returns true
     * without reading. Timeouts and errors both give false, and the received length is not passed
     * back.
     */
    public boolean listen(byte[] rxBuffer) {
        boolean result = true;
        DatagramPacket packet = new DatagramPacket(rxBuffer, rxBuffer.length);

        try {
            if (mMulticastSocket != null) {
                mMulticastSocket.setSoTimeout(TIMEOUT);
                mMulticastSocket.receive(packet);
            } else if (mDatagramSocket != null) {
                mDatagramSocket.receive(packet);
            }
        } catch (IOException e) {
            Log.e(TAG, "Socket timeout or error");
            result = false;
        }
        return result;
    }

    /**
     * The sockets stay referenced after closing, so a later listen on them fails and returns
     * false.
     */
    public void close() {
        if (mMulticastSocket != null) {
            mMulticastSocket.close();
        }
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
        }
    }

}
