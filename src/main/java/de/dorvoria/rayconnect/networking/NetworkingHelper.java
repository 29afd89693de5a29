package de.dorvoria.rayconnect.networking;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Finds the local address of the sounder's Wi-Fi by the first byte of its IPv4 address.
 */
public class NetworkingHelper {

    /**
     * Returns the first local IPv4 address whose first byte is prefix ((byte) -64 is 192, 0xC0),
     * or null when no interface has one.
     */
    public static InetAddress getAddressByPrefix(byte prefix) {
        try {
            for (NetworkInterface netIf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(netIf.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.getAddress()[0] == prefix) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }
}
