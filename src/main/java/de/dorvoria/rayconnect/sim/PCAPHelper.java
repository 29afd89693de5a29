/*
 * Collects IPv4 fragments by their identification field and joins them into one payload once every
 * piece is present. Callers add each fragment with addIPv4PacketToFragmentCollection, then call
 * IPv4PacketAssemble with the returned id. The map of pending fragments is static and shared, so
 * other code can clear it between runs. A joined id is removed from the map, while an incomplete
 * one stays until the map is cleared.
 */
package de.dorvoria.rayconnect.sim;

import de.dorvoria.rayconnect.sonar5.Sonar5Helper;

import io.pkts.packet.IPv4Packet;

import java.util.ArrayList;
import java.util.HashMap;

public class PCAPHelper {

    public static HashMap<Integer, ArrayList<IPv4Packet>> fragments = new HashMap<Integer, ArrayList<IPv4Packet>>();
    public static final Sonar5Helper s5Help = new Sonar5Helper();

    /**
     * IPv4 fragment offsets count 8-byte units, so the caller passes the byte position divided by
     * 8. The first stored fragment with that offset is returned.
     */
    public static IPv4Packet getFragmentForOffset(Integer id, short fragmentOffset) {
        ArrayList<IPv4Packet> fragmentList = fragments.get(id);

        if (fragmentList == null) {
            return null;
        }

        for (IPv4Packet packet : fragmentList) {
            if (packet.getFragmentOffset() == fragmentOffset) {
                return packet;
            }
        }
        return null;
    }

    public static boolean hasEndFragment(Integer id) {
        ArrayList<IPv4Packet> fragmentList = fragments.get(id);

        if (fragmentList == null) {
            return false;
        }

        for (IPv4Packet packet : fragmentList) {
            if (packet.isMoreFragmentsSet() == false) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the identification so the caller can assemble the same group later. Fragments are
     * appended in arrival order and are not sorted.
     */
    public static int addIPv4PacketToFragmentCollection(IPv4Packet _packet) {
        int identification = _packet.getIdentification();
        if (fragments.get(identification) == null) {
            fragments.put(identification, new ArrayList<IPv4Packet>());
        }
        fragments.get(identification).add(_packet);
        return identification;
    }

    public static byte[] IPv4PacketAssemble(int _packetID) {

        ArrayList<IPv4Packet> fragmentList = fragments.get(_packetID);

        if (fragmentList == null) {
            return null;
        }

        // The total counts every stored fragment, so a repeated fragment makes the walk below stop
        // short of the total and the method return null.
        int totalLength = 0;
        for (IPv4Packet ipv4 : fragmentList) {
            totalLength += ipv4.getPayload().getArray().length;
        }

        byte[] buffer = new byte[totalLength];
        int fragmentOffset = 0;

        // Walks the fragments by byte position. With 1480-byte payloads, the second piece is
        // looked up at offset 185 and copied to byte 1480. A gap ends the walk early.
        do {
            IPv4Packet fragment = getFragmentForOffset(_packetID, (short) (fragmentOffset / 8));
            if (fragment == null) {
                break;
            }
            byte[] fragmentBuffer = fragment.getPayload().getArray();
            s5Help.ExtractnByteArray(fragmentBuffer, buffer, fragmentOffset, 0, fragmentBuffer.length);
            fragmentOffset += fragmentBuffer.length;
        } while (fragmentOffset != totalLength);


        if (fragmentOffset == totalLength) {
            // The joined id is dropped, so a later datagram that reuses it starts afresh.
            fragments.remove(_packetID);
            // cut off the header
            byte[] adjustedPackage = new byte[buffer.length - 8];
            // The 8 bytes dropped match the size of the UDP header, which the first fragment
            // carries at the start of its payload.
            s5Help.ExtractnByteArray(buffer, adjustedPackage, 0, 8, adjustedPackage.length);
            return adjustedPackage;
        } else {
            // An incomplete group stays in the map, so a later call can try again.
            return null;
        }
    }
}
