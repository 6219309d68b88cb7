/*
 * Polls the device with "SC" every 200 ms while the fragment is resumed and stops when it pauses.
 * Replies reach subclasses through the inherited onRead, and they can match them against the
 * protected statusCommand.
 */
package com.pelrevex.configuration.view.base;

import android.os.Bundle;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class LiveViewBaseFragment extends FragmentWithConnectionService {
    private final long statusRequestPeriod = 200;
    protected final String statusCommand = "SC";
    private Runnable statusRequest;
    private ScheduledExecutorService executorService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The runnable is built once and reused by each executor; the exception is swallowed so a
        // failed send does not stop later polls.
        statusRequest = new Runnable() {
            @Override
            public void run() {
                try {
                    connectionService.sendRequestIfNotBusy(statusCommand);
                } catch (Exception e) {
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // A shut-down executor cannot take new tasks, so a fresh one is made after each pause.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        executorService.scheduleWithFixedDelay(statusRequest, 0, statusRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // shutdownNow also interrupts a poll that is running.
        executorService.shutdownNow();
    }
}
