package de.dorvoria.rayconnect;

import de.dorvoria.rayconnect.sonar5.Sonar5SpokeData;

/**
 * Polls every 100 ms, calling Sonar5SpokeData.printStats until stopListening sets the volatile
 * flag. An interrupt only prints a stack trace and does not end the loop.
 */
public class Sonar5HeartbeatThread extends INetworkingThread {
    private volatile boolean shouldClose;

    public Sonar5HeartbeatThread() {
        super();
        shouldClose = false;
    }

    @Override
    public void run() {
        while(shouldClose != true) {
            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Sonar5SpokeData.printStats();
        }
    }

    @Override
    public void stopListening() {
        shouldClose = true;
    }
}
