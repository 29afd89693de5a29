/*
 * Replays the messages in SimulatedDataHelper.packetList on a background thread, one about every
 * 34 ms, and publishes each decoded ping as JSON through a CordovaSubscriptionHelper.
 * startSimulatedData creates the thread pool on first use and submits a runnable, and
 * stopSimulatedData cancels it with interruption. The runnable decodes each stored message with
 * its own Sonar5 instance, trims the ping and hands the fields to the callback. It wraps around
 * the list through the shared counter SimulatedDataHelper.ctr.
 */
package de.dorvoria.rayconnect.sim;

import android.util.Log;

import de.dorvoria.rayconnect.helper.CordovaSubscriptionHelper;
import de.dorvoria.rayconnect.sonar5.Sonar5;
import de.dorvoria.rayconnect.sonar5.Sonar5SpokeData;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimulatedDataTask {

    private final String TAG = "SimulatedDataTask";
    /**
     * Handle of the running replay; it is null when none was started and after a stop.
     */
    private Future<?> mSimulatedDataTask;
    private ScheduledExecutorService mScheduler;

    private void InitThreadPool() {
        if (mScheduler == null) {
            Log.i(TAG, "creatingThreadPool");
            mScheduler = Executors.newScheduledThreadPool(2);
        }
    }


    public void stopSimulatedData() {
        if (mSimulatedDataTask != null) {
            Log.w(TAG, "Cancel simulatedData");
            // Interrupting the thread breaks its sleep. The InterruptedException is caught in run
            // and logged as an error line, which is how a stop normally ends.
            mSimulatedDataTask.cancel(true);
            mSimulatedDataTask = null;
        }
    }

    public void startSimulatedData(CordovaSubscriptionHelper _dataAvailCallback) {
        Log.i(TAG, "startSimulatedData");
        if (mScheduler == null) {
            InitThreadPool();
        }

        // Only one replay runs at a time. A second start is logged and ignored, unless the
        // earlier replay has ended.
        if (mSimulatedDataTask == null || mSimulatedDataTask.isDone()) {
            mSimulatedDataTask = mScheduler.submit(new SimulatedDataRunnable(_dataAvailCallback));
        } else {
            Log.w(TAG, "simulatedData task is already running");
        }
    }

    private class SimulatedDataRunnable implements Runnable {

        private CordovaSubscriptionHelper dataAvailCallback = null;
        public Sonar5 sonar5Inst = new Sonar5();

        /**
         * Starting a replay resets the shared cursor, so playback begins at the first stored
         * message.
         */
        public SimulatedDataRunnable(CordovaSubscriptionHelper _dataAvailCallback) {
            SimulatedDataHelper.ctr = 0;
            dataAvailCallback = _dataAvailCallback;
        }

        private void sendDataToSubscriber(Sonar5SpokeData _header, byte[] _pingData) throws JSONException {
            if (dataAvailCallback == null) return;

            // Only the first GetLengthOfPing bytes are sent. If that length exceeds the buffer,
            // copyOfRange pads with zeros, and a negative length throws.
            byte[] exactPingBuffer = Arrays.copyOfRange(_pingData, 0, _header.GetLengthOfPing());
            // Samples go to JavaScript as 0..255, as on the live path.
            int[] exactPingUnsigned = new int[exactPingBuffer.length];
            for (int i = 0; i < exactPingBuffer.length; i++) {
                exactPingUnsigned[i] = exactPingBuffer[i] & 0xff;
            }

            JSONObject result = new JSONObject();
            result.put("length", _header.GetLengthOfPing());
            result.put("pingIndex", _header.GetPingIndex());
            result.put("type", _header.GetPingDataType());
            result.put("pingData", new JSONArray(exactPingUnsigned));
            result.put("rangeDepth", _header.GetRangeDepth());
            result.put("startDepth", _header.GetStartDepth());

            dataAvailCallback.publishData(result);
        }


        @Override
        public void run() {

            try {

                while (!Thread.currentThread().isInterrupted()) {

                    Thread.sleep(34);

                    // An empty list keeps the thread polling, so a replay started before the
                    // capture is loaded begins once packets appear.
                    if (SimulatedDataHelper.packetList.size() == 0) {
                        continue;
                    }

                    // Wraps the cursor: with 10 stored messages and ctr at 23, the message at
                    // index 3 is sent.
                    int rest = SimulatedDataHelper.ctr % SimulatedDataHelper.packetList.size();
                    byte[] packet = SimulatedDataHelper.packetList.get(rest);
                    sonar5Inst.DecodeMessage(packet);
                    sonar5Inst.decimatePingData(1024);
                    sendDataToSubscriber(sonar5Inst.GetPingParameters(), sonar5Inst.GetPingData());
                    SimulatedDataHelper.ctr++;
                }

                Log.e(TAG, "Trace Task ended.-");
            } catch (Throwable exp) {
                Log.e(TAG, "Error in TraceTask: " + exp);
            }

        }
    }
}
