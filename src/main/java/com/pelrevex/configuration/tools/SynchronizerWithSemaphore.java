package com.pelrevex.configuration.tools;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SynchronizerWithSemaphore {
    private final Semaphore semaphore;
    private final long timeoutSeconds;

    public SynchronizerWithSemaphore(int permits, long seconds) {
        // Fair mode hands out permits in arrival order.
        semaphore = new Semaphore(permits, true);
        timeoutSeconds = seconds;
    }
    
    /**
     * Runs the task only if a permit comes within the timeout. On timeout it is skipped silently;
     * on interrupt it is skipped and the thread keeps its interrupt flag for the caller. Release
     * happens in finally, so an exception never leaks a permit.
     */
    public void run(Runnable runnable) {
        if (runnable == null)
            return;

        try {
            if (semaphore.tryAcquire(timeoutSeconds, TimeUnit.SECONDS)) {
                try {
                    runnable.run();
                } finally {
                    semaphore.release();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
