/*
 * Drives the sounder session. onCreate holds a wake lock, sets up a two-thread scheduler and hands
 * the Wi-Fi manager to the SounderInterface singleton. connect runs discovery on a worker thread
 * and retries until the unit answers. It then reports the connection through the callback and
 * starts the trace loop, which keeps polling for data until it is interrupted. onDestroy reverses
 * these steps.
 */
package de.dorvoria.rayconnect.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import de.dorvoria.rayconnect.helper.CordovaSubscriptionHelper;
import de.dorvoria.rayconnect.sonar5.Sonar5;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class SounderService {
    private String TAG = "SounderService";

    private CordovaSubscriptionHelper onConnectedCallback;

    private WakeLockUtil mWLUtil;

    private ScheduledExecutorService mScheduler;
    private Future<?> mTraceTask;
    private Future<?> mConnTask;

    private SounderInterface mSounderInterface;

    private WifiManager mWifiMgr;

    /**
     * The host and port shown come fixed from the caller, not from the discovered unit.
     */
    private void notifyConnected(String s, int port) {
        if (onConnectedCallback != null ) {
            onConnectedCallback.publishString(String.format("Connected to: %s Port: %d", s, port));
        }
    }

    public Sonar5 getSonar5Inst() {
        return mSounderInterface.sonar5Inst;
    }

    public void onCreate(Context context) {
        Log.i(TAG, "onCreate");
        mWLUtil = new WakeLockUtil(context.getApplicationContext(), "Service");
        mWLUtil.start();

        // With two threads, the connect task and the trace loop it starts can exist at once; the
        // connect task ends right after submitting the trace.
        mScheduler = Executors.newScheduledThreadPool(2);

        mWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        mSounderInterface = SounderInterface.getInstance();

        mSounderInterface.setupWifi(mWifiMgr);

    }

    /**
     * Order: release the wake lock, interrupt the trace loop, stop the scheduler, which also
     * interrupts a running connect task, then release the singleton, which stops the heartbeat.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        mWifiMgr = null;
        mWLUtil.stop();
        cancelTrace();
        mScheduler.shutdownNow();

        SounderInterface.release();
    }

    private void cancelTrace() {
        if (mTraceTask != null) {
            Log.w(TAG, "Cancel trace");
            mTraceTask.cancel(true);
            mTraceTask = null;
        }
    }

    public void startTrace() {
        Log.i(TAG, "startTrace");
        // A finished or never-started task is replaced, while a running one is left alone, so only
        // one trace loop reads the data socket.
        if (mTraceTask == null || mTraceTask.isDone()) {
            mTraceTask = mScheduler.submit(new TraceTask());
        }
        else {
            Log.w(TAG, "Trace task is already running");
        }
    }

    /**
     * The callback is replaced even while a connect task is already running, so that task reports
     * to the newest subscriber.
     */
    public void connect(CordovaSubscriptionHelper subscriptionHelper) {
        Log.d(TAG, "Try connect ");

        this.onConnectedCallback = subscriptionHelper;

        if (mConnTask != null && !mConnTask.isDone()) {
            Log.w(TAG, "ConnTask in progress!");
        }
        else {
            mConnTask = mScheduler.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        Object[] debug = new Object[2];
                        // The failure details written into debug are not read here; a failed setup
                        // simply ends the task.
                        if (mSounderInterface.connectToWifi(debug)) {
                            int result;
                            boolean cancelled;
                            do {
                                result = mSounderInterface.acquireConnection();
                                // Interruption is checked only between attempts, so cancellation
                                // takes effect after the current receive ends, within its 3 s
                                // timeout.
                                cancelled = Thread.currentThread().isInterrupted();
                                if (cancelled) {
                                    Log.w(TAG, "Connection task canceled!");
                                }
                            }
                            while (result == Sonar5.MESSAGE_NOT_FOUND && !cancelled);
                            if (cancelled) {
                                return;
                            }

                            Log.e(TAG,"Connection Acquired - Waiting for Full Rx");

                            notifyConnected("RAY", 1234);

                            // This is submitted from the worker to the same scheduler and runs as
                            // a separate task.
                            startTrace();
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Error in SounderService");
                    }
                }
            });
        }
    }

    private class TraceTask implements Runnable {
        public TraceTask() {
        }

        @Override
        public void run() {
            try {
                // Each iteration blocks for at most the 3 s data-socket timeout, so an interrupt
                // from cancelTrace is noticed within that time.
                while (!Thread.currentThread().isInterrupted()) {
                    mSounderInterface.waitForNextSonarMessage();

                }
                Log.e(TAG, "Trace Task ended.-");
            } catch (Throwable e) {
                Log.e(TAG, "Error in TraceTask: " + e);
            }
        }
    }

}
