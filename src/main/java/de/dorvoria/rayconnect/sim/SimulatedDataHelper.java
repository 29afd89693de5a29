/*
 * Loads a recorded capture from the app assets and keeps, in the static packetList, the Sonar5
 * messages that the replay task plays back. Only UDP datagrams sent to one fixed destination
 * address are examined. Fragmented datagrams go through the shared fragment map in PCAPHelper and
 * are joined when their last piece arrives. prepare is the entry point that runs readPcap and logs
 * the result. ctr is the replay cursor shared with SimulatedDataTask.
 */
package de.dorvoria.rayconnect.sim;

import android.app.Activity;
import android.util.Log;

import de.dorvoria.rayconnect.sonar5.Sonar5Helper;

import io.pkts.PacketHandler;
import io.pkts.Pcap;
import io.pkts.packet.IPv4Packet;
import io.pkts.packet.Packet;
import io.pkts.packet.UDPPacket;
import io.pkts.protocol.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SimulatedDataHelper {

    private final static String TAG = "SimulatedDataHelper";
    /**
     * Each entry is one message payload without its UDP header, kept in capture order.
     */
    public static ArrayList<byte[]> packetList = new ArrayList<byte[]>();
    public static int ctr = 0;
    /**
     * A single shared replay controller, so start and stop calls act on the same task.
     */
    public static final SimulatedDataTask simDataTask = new SimulatedDataTask();

    /**
     * Clears the list and the stored fragments and resets ctr before reading, so calling it again
     * does not duplicate entries.
     */
    public static void readPcap(Activity ctx) throws IOException {
        InputStream inputStream = ctx.getAssets().open("all_demodata.pcap");
        Pcap pcap = Pcap.openStream(inputStream);
        final Sonar5Helper s5Help = new Sonar5Helper();
        packetList.clear();
        PCAPHelper.fragments.clear();
        ctr = 0;
        // Returning true from nextPacket keeps the pcap loop reading until the end of the stream.
        pcap.loop(new PacketHandler() {
            @Override
            public boolean nextPacket(Packet packet) throws IOException {
                if (packet.hasProtocol(Protocol.UDP)) {
                    UDPPacket udp = (UDPPacket) packet.getPacket(Protocol.UDP);
                    IPv4Packet ip = (IPv4Packet) packet.getPacket(Protocol.IPv4);
                    if (ip != null && ip.getDestinationIP().equals("231.1.224.32")) {
                        if (ip.isFragmented()) {
                            int packetId = PCAPHelper.addIPv4PacketToFragmentCollection(ip);

                            // Assembly is tried only when the piece with the more-fragments flag
                            // clear arrives. If that piece comes before the others, the later
                            // pieces only reach the log line below, and that datagram is left
                            // unjoined.
                            if (!ip.isMoreFragmentsSet()) {
                                byte[] byteArr = PCAPHelper.IPv4PacketAssemble(packetId);
                                if (byteArr != null) {
                                    int msgId = s5Help.GetMessageID(byteArr);
                                    // Sonar5 spoke data message
                                    if (msgId == 2752769) {
                                        packetList.add(byteArr);
                                    }
                                }
                            } else {
                                if (PCAPHelper.hasEndFragment(packetId)) {
                                    Log.e("PCAP", "Received Packet after End Fragment!");
                                }
                            }
                        } else {
                            byte[] byteArr = udp.getPayload().getArray();
                            if (s5Help.GetMessageID(byteArr) == 2752769) {
                                Log.e("PCAP", "Unfrag Message_Id_Sonar5_Spoke_Data Packet: " + byteArr.length);
                                packetList.add(byteArr);
                            }
                        }
                    }
                }
                return true;
            }
        });
        inputStream.close();
    }

    /**
     * An IOException is logged, not thrown. If the asset cannot be opened, the previous list is
     * kept; a failure during reading leaves the messages read so far.
     */
    public static void prepare(Activity ctx) {
        Log.i(TAG, "reading assets file");
        try {
            readPcap(ctx);
            Log.i(TAG, "SimulatedDataHelper.packetList length " + packetList.size());
        } catch (IOException e) {
            Log.e(TAG, "error reading assets file: " + e.toString());
        }
    }

}
