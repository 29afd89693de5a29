/*
 * Runs the plugin end to end as a Cordova app would, printing what JS receives at each step. A
 * spoke subscription is opened before connecting so that pings reach it as soon as they flow, and
 * the Wi-Fi is delivered only after connect has asked for it. Between steps the sounder's recorded
 * state is printed. The demo capture is then replayed through SimulatedDataHelper into a fresh
 * callback for one second.
 */
package de.dorvoria.rayconnect.example;

import de.dorvoria.rayconnect.helper.CordovaSubscriptionHelper;
import de.dorvoria.rayconnect.sim.SimulatedDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Sonar5StandIn;

/**
 * Starts the plugin as a Cordova app would, against the stand-in sounder on the stand-in Wi-Fi,
 * calls each action and prints what JS would receive; then replays the demo capture.
 * Run: mvn -B test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        Sonar5StandIn sounder = new Sonar5StandIn();
        sounder.start();
        CordovaHost host = new CordovaHost(true);

        host.execute("subscribeSpokeData", "[0]");
        CordovaHost.Callback connect = host.execute("connect", "[\"RM\", \"sounder-passphrase\", 0]");
        // connect registers its network request first; deliverWifi only answers callbacks already
        // registered, so calling it earlier would leave connect waiting.
        host.deliverWifi();
        // Waits up to 10 s for the connect answer before any command is sent to the unit.
        connect.next(10000);
        host.execute("setEnabledPingIndex", "[26]");
        // Three seconds let the sounder stream pings of index 26 to the subscriber and record the
        // control messages shown by the next print.
        Thread.sleep(3000);
        System.out.println(sounder);

        host.execute("getLastPingList", "[]");
        host.execute("setSounderMode", "[1]").next(1000);
        Thread.sleep(500);
        System.out.println(sounder);
        host.execute("unsubscribeSpokeData", "[]");
        host.execute("disconnect", "[]");
        // The count taken here is compared after 500 ms; a difference above zero means heartbeats
        // went on after disconnect.
        int heartbeats = sounder.heartbeats();
        Thread.sleep(500);
        System.out.println("heartbeats after disconnect: " + (sounder.heartbeats() - heartbeats));
        sounder.stop();

        System.out.println("Replaying the demo capture:");
        SimulatedDataHelper.prepare(host.activity);
        CordovaHost.Callback replay = new CordovaHost.Callback("replay", true);
        // The replay publishes through the same subscription wrapper the plugin uses, so each
        // replayed ping lands in replay.results.
        SimulatedDataHelper.simDataTask.startSimulatedData(new CordovaSubscriptionHelper(replay));
        Thread.sleep(1000);
        SimulatedDataHelper.simDataTask.stopSimulatedData();
        System.out.println("replayed pings: " + replay.results.size());
    }
}
