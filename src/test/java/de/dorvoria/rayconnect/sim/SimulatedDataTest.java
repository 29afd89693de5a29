/*
 * Checks the replay of the bundled capture and the IPv4 fragment joining beneath it.
 * SimulatedDataHelper.prepare loads the capture into packetList and builds simDataTask.
 * startSimulatedData publishes each ping through a subscription wrapper until stopSimulatedData.
 * PCAPHelper keeps fragments in a shared static collection, so the fragment test clears it before
 * each case.
 */
package de.dorvoria.rayconnect.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dorvoria.rayconnect.example.CordovaHost;
import de.dorvoria.rayconnect.helper.CordovaSubscriptionHelper;

import io.pkts.Pcap;
import io.pkts.packet.IPv4Packet;
import io.pkts.protocol.Protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The replay of the demo capture. The capture holds 24 spoke messages to 231.1.224.32: message k
 * has ping index 1 for even k and 26 for odd k, range depth 1000 + 100 k, and 2000 samples sent as
 * two IPv4 fragments when k % 3 == 2, else 600 samples in a whole datagram; besides them one master
 * record and one spoke to another group, which the replay drops.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatedDataTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void replayPublishesTheCapturedPingsInOrderUntilStopped() throws Exception {
        SimulatedDataHelper.prepare(activity);
        // Preparing twice must still give 24 packets, so a second prepare does not add the capture
        // again.
        SimulatedDataHelper.prepare(activity);
        assertEquals(24, SimulatedDataHelper.packetList.size());
        CordovaHost.Callback subscriber = new CordovaHost.Callback("replay", false);
        SimulatedDataHelper.simDataTask.startSimulatedData(new CordovaSubscriptionHelper(subscriber));
        int echo = 0;
        for (int k = 0; k < 24; k++) {
            PluginResult result = subscriber.next(2000);
            JSONObject ping = new JSONObject(result.getMessage());
            assertEquals(k % 2 == 0 ? 1 : 26, ping.getInt("pingIndex"));
            assertEquals(1000 + 100 * k, ping.getInt("rangeDepth"));
            // Fragmented messages carry 2000 samples and reach the subscriber as 1024, the same
            // length the live path gives; whole ones keep their 600.
            assertEquals(k % 3 == 2 ? 1024 : 600, ping.getInt("length"));
            JSONArray data = ping.getJSONArray("pingData");
            assertEquals(ping.getInt("length"), data.length());
            for (int i = 0; i < data.length(); i++) {
                echo = Math.max(echo, data.getInt(i));
            }
        }
        assertEquals("the echo", 220, echo);
        SimulatedDataHelper.simDataTask.stopSimulatedData();
        // Pings already on their way within 100 ms are discarded; none may follow in the next 200
        // ms.
        Thread.sleep(100);
        subscriber.results.clear();
        Thread.sleep(200);
        assertTrue(subscriber.results.isEmpty());
    }

    @Test
    public void fragmentsJoinInAnyOrderAndNotWithOneMissing() throws Exception {
        List<IPv4Packet> fragments = new ArrayList<>();
        Pcap.openStream(activity.getAssets().open("all_demodata.pcap")).loop(packet -> {
            IPv4Packet ip = (IPv4Packet) packet.getPacket(Protocol.IPv4);
            // Collects the fragments that share the first fragmented packet's identification,
            // which the capture has exactly two of.
            if (ip.isFragmented() && (fragments.isEmpty() || fragments.get(0).getIdentification() == ip.getIdentification())) {
                fragments.add(ip);
            }
            return true;
        });
        assertEquals(2, fragments.size());
        byte[] first = fragments.get(0).getPayload().getArray();
        byte[] second = fragments.get(1).getPayload().getArray();

        PCAPHelper.fragments.clear();
        PCAPHelper.addIPv4PacketToFragmentCollection(fragments.get(1));
        int id = PCAPHelper.addIPv4PacketToFragmentCollection(fragments.get(0));
        byte[] datagram = PCAPHelper.IPv4PacketAssemble(id);
        // The first fragment's payload begins with the 8-byte UDP header, which the joined
        // datagram leaves out. The second fragment's bytes therefore fill the end of the datagram
        // from first.length - 8 on.
        assertEquals(first.length + second.length - 8, datagram.length);
        // 0x002A0101 is the spoke message id, that is, Sonar5StandIn's ID_BEGIN + 1.
        assertEquals(0x002A0101, PCAPHelper.s5Help.GetMessageID(datagram));
        assertArrayEquals(second, Arrays.copyOfRange(datagram, first.length - 8, datagram.length));
        // Adding both fragments again under the same id must rebuild the identical datagram.
        PCAPHelper.addIPv4PacketToFragmentCollection(fragments.get(0));
        PCAPHelper.addIPv4PacketToFragmentCollection(fragments.get(1));
        assertArrayEquals("the id used again", datagram, PCAPHelper.IPv4PacketAssemble(id));

        PCAPHelper.fragments.clear();
        // With the first fragment missing, assembly gives null.
        assertNull(PCAPHelper.IPv4PacketAssemble(PCAPHelper.addIPv4PacketToFragmentCollection(fragments.get(1))));
    }
}
