/*
 * Saves a list of ValueData items to the device one at a time on a background thread, waiting for
 * each to be confirmed. Each save is sent through ValueData.save. The worker then waits on that
 * object's monitor for up to 2000 ms and reads isSavingSuccess. The first failure or exception
 * runs onFail and stops the remaining items. Otherwise onSuccess and then postSuccess run, all on
 * the pool thread.
 */
package com.pelrevex.configuration.tools;

import com.pelrevex.configuration.model.ValueData;
import com.pelrevex.configuration.service.ConnectionService;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DataSaver {
    private final long confirmationRequestDelay = 500;
    private final long confirmationResponseTimeout = 2000;
    private final ExecutorService executorService;
    public final long savingsInterval = 500;

    public DataSaver() {
        executorService = Executors.newCachedThreadPool();
    }

    /**
     * Returns at once. The callbacks run on a pool thread, and onSuccess and onFail are called
     * without a null check.
     */
    public void saveWithConfirmationRequests(final ConnectionService connectionService, final Runnable onSuccess, final Runnable postSuccess, final Runnable onFail, final ValueData... numericValueData) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                execSerialSave(connectionService, onSuccess, postSuccess, onFail, numericValueData);
            }
        });
    }

    /**
     * Submits every item at once, then waits up to 2500 ms for each result in order. The first
     * false result, timeout or exception runs onFail and returns, leaving the other tasks running.
     */
    private void execSave(final ConnectionService connectionService, Runnable onSuccess, Runnable onFail, final ValueData... numericValueData) {
        ArrayList<Future<Boolean>> savingTasks = new ArrayList<>(numericValueData.length);

        for (final ValueData numericValueObject : numericValueData) {
            savingTasks.add(executorService.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return saveSingleValue(connectionService, numericValueObject);
                }
            }));
        }

        for (Future<Boolean> task : savingTasks) {
            try {
                boolean hasResult = task.get(confirmationRequestDelay + confirmationResponseTimeout, TimeUnit.MILLISECONDS);

                if (!hasResult) {
                    onFail.run();
                    return;
                }
            } catch (Exception e) {
                onFail.run();
                return;
            }
        }

        onSuccess.run();
    }

    private void execSerialSave(final ConnectionService connectionService, Runnable onSuccess, Runnable postSuccess, Runnable onFail, final ValueData... numericValueData) {
        for (final ValueData numericValueObject : numericValueData) {
            try {
                if (!saveSingleValue(connectionService, numericValueObject)) {
                    onFail.run();
                    return;
                }
            } catch (Exception e) {
                onFail.run();
                return;
            }

            try {
                // The 500 ms pause also follows the last item, before onSuccess. An interrupt only
                // cuts the pause short.
                Thread.sleep(savingsInterval);
            } catch (InterruptedException e) {

            }
        }

        onSuccess.run();
        if (postSuccess != null) {
            postSuccess.run();
        }
    }

    private boolean saveSingleValue(final ConnectionService connectionService,
                                    final ValueData numericValueObject) {
        // A save that sends nothing counts as success, and there is no wait for it.
        boolean sent = numericValueObject.save(connectionService);
        if(!sent) {
            return true;
        }

        // wait needs the object's monitor. It ends early only if another thread calls notify on
        // this same object. Otherwise it ends after 2000 ms, and the success flag is read either
        // way.
        synchronized (numericValueObject) {
            try {
                numericValueObject.wait(confirmationResponseTimeout);
            } catch (InterruptedException e) {

            }
        }

        return numericValueObject.isSavingSuccess();
    }
}
