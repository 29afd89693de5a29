/*
 * Checks the byte-level rules of the sonar data path on messages built by Sonar5StandIn, without
 * any network. Every message starts with the 16-byte little-endian header of id, size, version
 * 0xd0 and serial. Spokes add a 420-byte header before their samples. The cases cover spoke
 * decoding and its refusals, the gains applied to samples, decimation, re-encoding of ping
 * parameters and sounder mode, the master bottom record, the full-reception check and the unsigned
 * samples a subscriber gets.
 */
package de.dorvoria.rayconnect.sonar5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dorvoria.rayconnect.example.CordovaHost;
import de.dorvoria.rayconnect.helper.CordovaSubscriptionHelper;
import de.dorvoria.rayconnect.service2.CordovaResultHelper;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Sonar5StandIn;

/** The decoding, gain and encoding rules that the sonar data path rests on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Samples start after the 420-byte spoke header.
     */
    private static byte[] samples(byte[] spoke) {
        return Arrays.copyOfRange(spoke, 420, spoke.length);
    }

    @Test
    public void spokeCopiesSamplesOnlyOfASupportedVersionThatFits() {
        byte[] spoke = Sonar5StandIn.spoke(26, 600, 7, 3, 2000);
        Sonar5SpokeData data = new Sonar5SpokeData();
        byte[] ping = new byte[0x8000];
        data.DecodeMessage(spoke, ping);
        assertEquals(600, data.GetLengthOfPing());
        assertEquals(26, data.GetPingIndex());
        assertEquals(7, data.GetSpokeSeqNumber());
        // Depth per sample is range depth over sample count: 2000 / 600, about 3.33.
        assertEquals(2000f / 600, data.GetDepthPerSample(), 1e-4f);
        assertArrayEquals(samples(spoke), Arrays.copyOf(ping, 600));

        byte[] empty = new byte[0x8000];
        byte[] oldVersion = spoke.clone();
        // Byte 8 is the version field of the header; any other value makes the decode return -1.
        oldVersion[8] = (byte) 0xca;
        assertEquals(-1, new Sonar5SpokeData().DecodeMessage(oldVersion, empty));
        byte[] cut = Arrays.copyOf(spoke, 500);
        // A spoke cut to 500 bytes and one whose 600 samples exceed a 100-byte buffer must both
        // leave their buffers all zero, and the oversized one reports length 0.
        new Sonar5SpokeData().DecodeMessage(cut, empty);
        byte[] small = new byte[100];
        Sonar5SpokeData tooLong = new Sonar5SpokeData();
        tooLong.DecodeMessage(spoke, small);
        assertEquals(0, tooLong.GetLengthOfPing());
        assertArrayEquals(new byte[0x8000], empty);
        assertArrayEquals(new byte[100], small);
    }

    @Test
    public void gainsScaleClampAndStartAtTheBottom() {
        byte[] ping = {10, (byte) 200, 50, 50};
        new PingDataGain(ping, 0, 0, 1, 0, 0, 0, (byte) 0, 0);
        assertArrayEquals(new byte[] {10, (byte) 200, 50, 50}, ping);
        // The expected bytes fit (x - 20) * 2 clamped to 0..255: 10 gives -20 and so 0, 200 gives
        // 360 and so 255, and 50 gives 60.
        new PingDataGain(ping, 20, 0, 2, 0, 0, 0, (byte) 0, 0);
        assertArrayEquals(new byte[] {0, (byte) 255, 60, 60}, ping);
        ping = new byte[] {50, 50, 50, 50};
        // From sample 2 on the level adds 10 per sample: 50 becomes 60, then 70.
        new PingDataGain(ping, 0, 10, 1, 0, 0, 0, (byte) 0, 2);
        assertArrayEquals("level rises from the bottom on", new byte[] {50, 50, 60, 70}, ping);
        ping = new byte[] {50, 50};
        // The reduction shrinks along the ping: 50 becomes 30, then 40.
        new PingDataGain(ping, 0, 0, 1, 0, 30, 10, (byte) 0, 0);
        assertArrayEquals("clutter decays", new byte[] {30, 40}, ping);
    }

    @Test
    public void decimationKeepsEveryNthSampleOfLongVisionPings() {
        Sonar5 unit = new Sonar5();
        byte[] spoke = Sonar5StandIn.spoke(1, 2000, 0, 0, 2000);
        unit.DecodeMessage(spoke);
        unit.decimatePingData(1024);
        assertEquals(1024, unit.GetPingParameters().GetLengthOfPing());
        for (int i = 0; i < 1024; i++) {
            // Sample i is taken from source index (int)(2000 / 1024 * i), so sample 1023 comes
            // from 1998.
            assertEquals(spoke[420 + (int) (2000f / 1024f * i)], unit.GetPingData()[i]);
        }
        // A 600-sample ping is shorter than the target and is kept as it is.
        unit.DecodeMessage(Sonar5StandIn.spoke(1, 600, 1, 1, 2000));
        unit.decimatePingData(1024);
        assertEquals(600, unit.GetPingParameters().GetLengthOfPing());
        byte[] raw = Sonar5StandIn.spoke(1, 2000, 2, 2, 2000);
        // Byte 16 is the spoke type, 8 in Sonar5StandIn spokes; 0 marks raw ADC data.
        raw[16] = 0;
        unit.DecodeMessage(raw);
        unit.decimatePingData(1024);
        assertEquals("raw ADC data is not decimated", 2000, unit.GetPingParameters().GetLengthOfPing());
    }

    @Test
    public void pingParametersEncodeWhatTheyDecodedWithTheNextSequence() {
        Sonar5PingParameters params = new Sonar5PingParameters(0x002A0102);
        assertArrayEquals("nothing before a decode", new byte[91], params.CreateMessage());
        byte[] message = Sonar5StandIn.pingParameters(26, true, 41);
        assertTrue(params.DecodeMessage(message));
        assertEquals(26, params.GetPingConfigIndex());
        assertTrue(params.GetActivePings()[26]);
        byte[] expected = message.clone();
        // Byte 16 is the low byte of the sequence, so re-encoding sends 41 + 1 and otherwise
        // echoes the decoded bytes.
        expected[16] = 42;
        assertArrayEquals(expected, params.CreateMessage());
        params.SetActive(0);
        // Byte 55 is the active flag of the config.
        assertEquals(0, params.CreateMessage()[55]);

        Sonar5PingParameters unsupported = new Sonar5PingParameters(0x002A0102);
        byte[] oldVersion = message.clone();
        oldVersion[8] = (byte) 0xca;
        assertFalse(unsupported.DecodeMessage(oldVersion));
        assertArrayEquals(new byte[91], unsupported.CreateMessage());
    }

    @Test
    public void sounderModeIsEncodedLittleEndian() {
        Sonar5SounderMode mode = new Sonar5SounderMode(0x002A0109);
        mode.SetSerialNumber(0x01020304);
        mode.SetSounderMode(2);
        // Id 0x002A0109 appears as 09 01 2A 00, size 17 as 11 00 00 00, version d0 00 00 00,
        // serial 0x01020304 as 04 03 02 01, and mode 2 as the final byte.
        assertArrayEquals(new byte[] {0x09, 0x01, 0x2A, 0, 17, 0, 0, 0, (byte) 0xd0, 0, 0, 0, 4, 3, 2, 1, 2}, mode.CreateMessage());
    }

    @Test
    public void masterRecordRefusesOtherSizesAndClampsStateAndDatum() {
        Sonar5MasterDataRecord master = new Sonar5MasterDataRecord();
        // Only a 36-byte record decodes; a 35-byte one is refused and leaves the temperature at 0.
        assertFalse(master.DecodeMessage(Sonar5StandIn.masterBottom(35, 2, 1, (short) 1875)));
        assertEquals(0, master.GetWaterTemp());
        assertTrue(master.DecodeMessage(Sonar5StandIn.masterBottom(36, 2, 1, (short) 1875)));
        assertEquals(1875, master.GetWaterTemp());
        assertEquals("Lock", master.GetMasterBottomState());
        // A depth of 1250 cm is shown as 12.5 metres; datum 1 reads below the keel.
        assertEquals("Depth: 12.5 Metres below Keel", master.GetMasterDepth((byte) 1));
        master.DecodeMessage(Sonar5StandIn.masterBottom(36, 7, 200, (short) 1875));
        // State 7 reads "Loosing" and datum 200 reads below the waterline, while state 255 is
        // "Unknown".
        assertEquals("Loosing", master.GetMasterBottomState());
        assertTrue(master.GetMasterDepth((byte) 1).endsWith("below Waterline"));
        master.DecodeMessage(Sonar5StandIn.masterBottom(36, 255, 0, (short) 1875));
        assertEquals("Unknown", master.GetMasterBottomState());
    }

    @Test
    public void fullRxNeedsEveryExpectedKind() {
        Sonar5 unit = new Sonar5();
        unit.DecodeMessage(Sonar5StandIn.spoke(1, 600, 0, 0, 2000));
        for (int kind : new int[] {2, 3, 4, 5, 6, 7, 9, 13, 14, 16, 17, 18}) {
            assertFalse(unit.HasFullRx());
            // HasFullRx stays false until the last of these kinds, 18, arrives. The ping
            // parameters kind is sent as a full 91-byte message and the others as bare headers.
            unit.DecodeMessage(kind == 2 ? Sonar5StandIn.pingParameters(1, true, 0) : Sonar5StandIn.message(0x002A0100 + kind));
        }
        assertTrue(unit.HasFullRx());
    }

    @Test
    public void subscriberGetsUnsignedSamples() throws Exception {
        Sonar5 unit = new Sonar5();
        unit.DecodeMessage(Sonar5StandIn.masterBottom(36, 2, 1, (short) 1875));
        unit.DecodeMessage(Sonar5StandIn.spoke(26, 600, 0, 0, 2000));
        CordovaHost.Callback callback = new CordovaHost.Callback("ping", false);
        CordovaResultHelper.sendPingDataToSubscriber(unit, new CordovaSubscriptionHelper(callback));
        JSONObject ping = new JSONObject(callback.next(0).getMessage());
        JSONArray data = ping.getJSONArray("pingData");
        assertEquals(600, data.length());
        // The echo of 220 is stored as a negative byte, so a value of 220 here shows samples are
        // sent unsigned. Its index is 600 * 1250 / 2000 = 375.
        assertEquals(220, data.getInt(375));
        assertEquals(1875, ping.getInt("masterTemperature"));
    }
}
