/*
 * Checks how a unit is found from its announcements and how its heartbeat is built. SonarUnitInfo
 * and SonarServiceInfo each decode one announcement. Sonar5.ExtractUnitInformation accepts a unit
 * only once both have been seen for a Sonar5, and the heartbeat carries a state byte and the
 * unit's serial.
 */
package de.dorvoria.rayconnect.sonar5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Sonar5StandIn;

/** What finding the unit rests on: its announcements and the heartbeat that keeps it alive. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest {
    private final InetAddress unit = InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 10});

    public DiscoveryRulesTest() throws Exception {
    }

    private byte[] unitInfo(int unitType) {
        byte[] message = Sonar5StandIn.unitInfo(unit);
        // Overwrites the little-endian unit type at offset 4 of an otherwise fixed announcement.
        ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN).putInt(4, unitType);
        return message;
    }

    @Test
    public void unitInfoNamesTheUnitAndRefusesType17() {
        SonarUnitInfo info = new SonarUnitInfo();
        assertTrue(info.DecodeMessage(unitInfo(79)));
        assertEquals("Sonar5", info.GetUnitName());
        // Sonar5StandIn writes the address bytes reversed into offsets 16 to 19, and the decoder
        // turns them back into 192.168.1.10.
        assertEquals("192.168.1.10", info.GetUnitIPAddress());
        assertEquals("Sonar5 stand-in", info.GetDeviceName());
        // The version 1234 is shown with two decimals.
        assertEquals("12.34", info.GetSoftwareVersion());
        info.DecodeMessage(unitInfo(87));
        assertEquals("Axiom", info.GetUnitName());
        info.DecodeMessage(unitInfo(84));
        assertEquals("Axiom", info.GetUnitName());
        info.DecodeMessage(unitInfo(62));
        assertEquals("Dragonfly", info.GetUnitName());
        info.DecodeMessage(unitInfo(200));
        assertEquals("Unknown (Sonar5 stand-in UnitType 200)", info.GetUnitName());
        // Type 17 is refused outright.
        assertFalse(info.DecodeMessage(unitInfo(17)));
    }

    @Test
    public void serviceInfoIsTakenOnlyForItsServiceId() throws Exception {
        SonarServiceInfo info = new SonarServiceInfo('*');
        assertTrue(info.DecodeMessage(Sonar5StandIn.serviceInfo(unit, 4000)));
        assertEquals(Sonar5StandIn.DATA_GROUP, info.GetDestIpAddress());
        assertEquals(Sonar5StandIn.DATA_PORT, info.GetDestPortNumber());
        assertEquals("192.168.1.10", info.GetSourceIpAddress());
        assertEquals(4000, info.GetSourcePortNumber());
        assertEquals("/sonar5", info.GetDatabasePath());
        byte[] other = Sonar5StandIn.serviceInfo(unit, 4001);
        other[8] = '#';
        // A service id other than the one given at construction is refused, and the earlier
        // decoded values stay as they were.
        assertFalse(info.DecodeMessage(other));
        assertEquals(4000, info.GetSourcePortNumber());
    }

    @Test
    public void unitIsFoundOnlyAfterBothMessagesOfASonar5() throws Exception {
        int sonar5 = new SupportedSounders().SounderType_Sonar5;
        Sonar5 other = new Sonar5();
        // A Dragonfly announcement does not make a Sonar5, so even the following service info does
        // not complete the unit.
        assertEquals(-1, other.ExtractUnitInformation(unitInfo(62), sonar5));
        assertEquals(-1, other.ExtractUnitInformation(Sonar5StandIn.serviceInfo(unit, 4000), sonar5));

        Sonar5 found = new Sonar5();
        assertEquals(-1, found.ExtractUnitInformation(Sonar5StandIn.serviceInfo(unit, 4000), sonar5));
        // The order of the two announcements does not matter; the second one completes the unit
        // and returns 1.
        assertEquals(1, found.ExtractUnitInformation(unitInfo(79), sonar5));
        assertEquals("Sonar5", found.connectedUnitName);
        assertEquals("192.168.1.10", found.SourceIPAddress);
        assertEquals(4000, found.SourcePortNumber);
        // The unit's serial, at offset 12 of the unit info, becomes the heartbeat's serial at
        // offset 12.
        assertEquals(Sonar5StandIn.SERIAL, ByteBuffer.wrap(found.Heartbeat.ConstructMessage()).order(ByteOrder.LITTLE_ENDIAN).getInt(12));
    }

    @Test
    public void heartbeatCarriesItsState() {
        Sonar5HeartbeatMessage heartbeat = new Sonar5HeartbeatMessage(0x002A0100, 0xDEADBEEF);
        assertEquals(0, heartbeat.ConstructMessage()[16]);
        heartbeat.SetHeartbeatState((byte) 1);
        ByteBuffer message = ByteBuffer.wrap(heartbeat.ConstructMessage()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x002A0100, message.getInt(0));
        assertEquals(54, message.getInt(4));
        // A heartbeat is 54 bytes: id at 0, size at 4, state at 16 (0 until set) and the serial
        // given to the constructor at 17.
        assertEquals(1, message.get(16));
        assertEquals(0xDEADBEEF, message.getInt(17));
    }
}
