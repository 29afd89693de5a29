/*
 * Tests each plugin action through CordovaHost against a Sonar5StandIn started fresh per test and
 * disconnected afterwards. Answers are read from the per-call callback queues, and sounder-side
 * effects are read from the counters Sonar5StandIn keeps for what reached its control socket.
 * Because the sounder streams and listens on its own threads, assertions on its state poll with
 * waitFor. Assertions on the absence of traffic first sleep briefly so that in-flight packets
 * land, then check that counts stay flat.
 */
package de.dorvoria.rayconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import de.dorvoria.rayconnect.example.CordovaHost;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPowerManager;

import standin.Sonar5StandIn;

/** The plugin's actions, called as the JS bridge calls them, against the stand-in sounder. */
@RunWith(RobolectricTestRunner.class)
public class RaymarineSonar5PluginTest {
    private Sonar5StandIn sounder;
    private CordovaHost host;

    @Before
    public void start() throws Exception {
        sounder = new Sonar5StandIn();
        sounder.start();
        host = new CordovaHost(false);
    }

    @After
    public void stop() {
        host.execute("disconnect", "[]");
        sounder.stop();
    }

    /**
     * Waits up to 10 s for the next result and parses its message as the JSON object the action
     * answers with; a missing result fails the test instead of returning null.
     */
    private JSONObject answer(CordovaHost.Callback callback) throws Exception {
        PluginResult result = callback.next(10000);
        assertNotNull("no answer", result);
        return new JSONObject(result.getMessage());
    }

    private JSONObject connect(int sounderMode) throws Exception {
        // Wi-Fi is delivered after execute because connect must have registered its network
        // callback for deliverWifi to find it.
        CordovaHost.Callback callback = host.execute("connect", "[\"RM\", \"sounder-passphrase\", " + sounderMode + "]");
        host.deliverWifi();
        return answer(callback);
    }

    /**
     * Polls up to 100 times at 100 ms, so about 10 s, and then asserts the condition once more so
     * a late success still passes.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The pings that reach a subscriber within ms, ending with the first one after that. */
    private static List<JSONObject> pings(CordovaHost.Callback subscriber, long ms) throws Exception {
        List<JSONObject> pings = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        // The loop runs until ms has passed and at least one ping has arrived, so ms of 0 returns
        // right after the first ping. Results that are not OK, such as the subscription's initial
        // NO_RESULT, are skipped, and every OK ping must keep the callback open for later pings.
        while (System.currentTimeMillis() < end || pings.isEmpty()) {
            PluginResult result = subscriber.next(5000);
            assertNotNull("no ping", result);
            if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
                assertTrue(result.getKeepCallback());
                pings.add(new JSONObject(result.getMessage()));
            }
        }
        return pings;
    }

    @Test
    public void unknownActionAndMissingArguments() throws Exception {
        CordovaHost.Callback callback = new CordovaHost.Callback("test", false);
        // These calls go to the plugin directly, bypassing CordovaHost.execute, so the false
        // return and the JSONException from the missing arguments reach the test instead of being
        // turned into results; the callback therefore stays empty.
        assertFalse(host.plugin.execute("nothing", "[]", callback));
        assertThrows(JSONException.class, () -> host.plugin.execute("connect", "[]", callback));
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void connectFindsTheSounderAndRunsItsHeartbeat() throws Exception {
        JSONObject answer = connect(1);
        assertTrue(answer.getBoolean("connected"));
        assertEquals("Sonar5", answer.getString("deviceName"));
        // A mode argument of 1 is answered as "Normal"; the sounder must then see heartbeat state
        // 1 and receive that mode.
        assertEquals(100, answer.getInt("heartBeatIntervalMs"));
        assertEquals("Normal", answer.getString("sounderMode"));
        waitFor("heartbeat state 1 after full rx", () -> sounder.heartbeatState() == 1);
        waitFor("initial sounder mode", () -> sounder.sounderMode() == 1);
        assertTrue(sounder.heartbeats() > 1);
    }

    @Test
    public void disconnectStopsTheHeartbeatAndConnectAgainReplacesTheWifiRequest() throws Exception {
        connect(0);
        waitFor("heartbeats", () -> sounder.heartbeats() > 0);
        assertFalse(answer(host.execute("disconnect", "[]")).getBoolean("connected"));
        // 200 ms lets heartbeats already sent arrive before the count is taken; it must then stay
        // the same for 500 ms.
        Thread.sleep(200);
        int heartbeats = sounder.heartbeats();
        Thread.sleep(500);
        assertEquals(heartbeats, sounder.heartbeats());
        assertTrue(connect(0).getBoolean("connected"));
        // After a second connect exactly one network callback remains, so the earlier Wi-Fi
        // request was replaced rather than added to.
        assertEquals(1, Shadows.shadowOf(host.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
    }

    @Test
    public void destroyReleasesTheWakeAndMulticastLocks() {
        // The wake lock is already held once CordovaHost has initialized the plugin; onDestroy
        // must release it and leave no active Wi-Fi lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.plugin.onDestroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, Shadows.shadowOf((WifiManager) host.activity.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    @Test
    public void uiTestPluginConnectsWithModeTwoAndPingIndex26() throws Exception {
        host.plugin.UiTestPlugin(host.activity);
        host.deliverWifi();
        waitFor("sounder mode 2", () -> sounder.sounderMode() == 2);
        waitFor("config 26 alone", () -> sounder.activeConfigs().equals(Arrays.asList(26)));
    }

    @Test
    public void subscriberGetsPingsOfTheEnabledIndex() throws Exception {
        CordovaHost.Callback subscriber = host.execute("subscribeSpokeData", "[0]");
        // Subscribing answers NO_RESULT at once, before any connection exists.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), subscriber.next(1000).getStatus());
        connect(0);
        host.execute("setEnabledPingIndex", "[26]");
        List<JSONObject> pings = pings(subscriber, 500);
        for (JSONObject ping : pings) {
            assertEquals(26, ping.getInt("pingIndex"));
            // The sounder sends 2000 samples per spoke, and each ping reaches the subscriber as
            // 1024.
            assertEquals(1024, ping.getInt("length"));
            JSONArray data = ping.getJSONArray("pingData");
            assertEquals(1024, data.length());
            int max = 0;
            for (int i = 0; i < data.length(); i++) {
                assertTrue(data.getInt(i) >= 0 && data.getInt(i) <= 255);
                max = Math.max(max, data.getInt(i));
            }
            // Noise samples are 10 + i % 7, at most 16, so the maximum of 220 can only come from
            // the echo at the bottom depth.
            assertEquals("the echo", 220, max);
            assertEquals(Sonar5StandIn.RANGE_DEPTH_CM, ping.getInt("rangeDepth"));
            assertEquals(Sonar5StandIn.BOTTOM_DEPTH_CM, ping.getInt("bottomDepth"));
        }
        JSONObject first = pings.get(0), last = pings.get(pings.size() - 1);
        assertTrue(last.getInt("spokeSeqNumber") > first.getInt("spokeSeqNumber"));
        assertTrue(last.getInt("pingSeqNumber") > first.getInt("pingSeqNumber"));
        assertEquals(Sonar5StandIn.WATER_TEMP, last.getInt("masterTemperature"));
    }

    @Test
    public void unsubscribedSubscriberGetsNoMorePings() throws Exception {
        CordovaHost.Callback subscriber = host.execute("subscribeSpokeData", "[0]");
        connect(0);
        host.execute("setEnabledPingIndex", "[26]");
        // Waiting for one ping shows the stream is flowing before unsubscribing.
        pings(subscriber, 0);
        assertEquals(PluginResult.Status.OK.ordinal(), host.execute("unsubscribeSpokeData", "[]").next(1000).getStatus());
        Thread.sleep(200);
        // Pings still in flight within the first 200 ms are discarded; none may arrive in the next
        // 500 ms.
        subscriber.results.clear();
        Thread.sleep(500);
        assertTrue(subscriber.results.isEmpty());
    }

    @Test
    public void lastPingListHoldsTheIndicesSinceTheLastCall() throws Exception {
        connect(0);
        Thread.sleep(500);
        host.execute("disconnect", "[]");
        Thread.sleep(300);
        JSONObject list = answer(host.execute("getLastPingList", "[]"));
        // Without setEnabledPingIndex both configs 1 and 26 stay active, so both indices were
        // received. Disconnecting first stops new pings, and the second call is empty because each
        // call starts the list anew. getDouble fails unless RxStats is numeric.
        assertEquals("[1,26]", list.getJSONArray("ReceivedPingList").toString());
        list.getDouble("RxStats");
        assertEquals(0, answer(host.execute("getLastPingList", "[]")).getJSONArray("ReceivedPingList").length());
    }

    @Test
    public void setSounderModeSendsOnlyValidModesToAKnownUnit() throws Exception {
        // Before connect there is no known unit, so the request fails.
        assertFalse(answer(host.execute("setSounderMode", "[1]")).getBoolean("success"));
        connect(0);
        // connect sends one initial sounder mode; the count of 2 at the end shows mode 1 was sent
        // and mode 5 was refused without being sent.
        waitFor("initial sounder mode", () -> sounder.sounderModesReceived() == 1);
        assertTrue(answer(host.execute("setSounderMode", "[1]")).getBoolean("success"));
        waitFor("sounder mode 1", () -> sounder.sounderMode() == 1);
        assertFalse(answer(host.execute("setSounderMode", "[5]")).getBoolean("success"));
        Thread.sleep(300);
        assertEquals(2, sounder.sounderModesReceived());
    }

    @Test
    public void enabledPingIndexSwitchesTheSoundersConfigs() throws Exception {
        CordovaHost.Callback subscriber = host.execute("subscribeSpokeData", "[0]");
        connect(0);
        host.execute("setEnabledPingIndex", "[1]");
        waitFor("config 1 alone", () -> sounder.activeConfigs().equals(Arrays.asList(1)));
        // Pings are read only after the sounder reports config 1 alone, so every ping read must be
        // of index 1.
        for (JSONObject ping : pings(subscriber, 300)) {
            assertEquals(1, ping.getInt("pingIndex"));
        }
        host.execute("setEnabledPingIndex", "[26]");
        waitFor("config 26 alone", () -> sounder.activeConfigs().equals(Arrays.asList(26)));
    }
}
