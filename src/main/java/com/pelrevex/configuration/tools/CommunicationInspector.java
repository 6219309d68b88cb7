/*
 * Tracks sent commands until a reply confirms them, resends the newest unconfirmed copy of a
 * command, and reports connection loss or recovery from status replies. add registers a command
 * with a deadline, confirm removes it when a reply arrives, and runDelayedVerification checks it
 * again once the timeout has passed. A still-pending entry at that point counts as a miss, and
 * only the newest copy of that command is sent again. messagesToConfirm and commandLastTimeoutMap
 * are shared by the caller's thread and the pool threads, and both are guarded by
 * messagesToConfirmLock. runStatusRequests keeps status traffic going so that the miss and
 * confirmation counters have input.
 */
package com.pelrevex.configuration.tools;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.model.ConnectionMonitoringCallback;
import com.pelrevex.configuration.model.PelreVexCommandConfirmation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Следит за подтверждением отправленных сообщений
 */
public class CommunicationInspector {

    /**
     * Максимальный промежуток между запросами статуса (в мс)
     */
    private final long statusMaxPeriod = 500;

    /**
     * Список сообщений, которые пока не подтверждены
     */
    private final List<PelreVexCommandConfirmation> messagesToConfirm = new ArrayList<>(16);

    /**
     * Для одновременного доступа к messagesToConfirm
     */
    private final Object messagesToConfirmLock = new Object();

    /**
     * Пул потоков для ожидания подтверждения даннных
     */
    private ScheduledExecutorService executorService;

    /**
     * Уведомления о появлении и пропадании соединения
     */
    private ConnectionMonitoringCallback connectionMonitoringCallback;

    /**
     * Время ожидания подтверждения при команде set (в мс)
     */
    private long confirmationTimeout;

    /**
     * Время ожидания подтверждения после команда get (в мс)
     */
    private long confirmationRequestTimeout;


    /**
     * Deadline of the most recent add for each command. runDelayedVerification compares against it
     * so that older copies are dropped rather than resent.
     */
    private final Map<String, Long> commandLastTimeoutMap = new HashMap<>(16);

    /**
     * Used only inside confirm, while holding messagesToConfirmLock.
     */
    private Iterator<PelreVexCommandConfirmation> messagesToConfirmIterator;

    /**
     * Сколько было подтверждено запросов статуса
     */
    private final AtomicInteger statusConfirmed = new AtomicInteger();

    /**
     * Сколько было потерено запросов статуса
     */
    private final AtomicInteger statusMissed = new AtomicInteger();

    /**
     * Последнее время запроса статуса
     */
    private long lastStatusRequestTime;

    /**
     * Приостановлены ли проверки
     */
    private boolean verificationsPaused = false;

    /**
     * Включен ли запрос статусных сообщений для монитора соединения
     */
    private boolean monitoringStatusRequestEnabled = true;

    private final String statusCommand = "SC";

    private MainActivity activity;

    /**
     * Two status misses in a row raise onHasNoConnection, and two confirmations in a row raise
     * onHasConnection.
     */
    private int errorTriggeringMissedConfirmations;
    private int errorCancelingConfirmations;

    public CommunicationInspector(long confirmationTimeout, long confirmationRequestTimeout, MainActivity activity) {
        createExecutorService();
        this.confirmationTimeout = confirmationTimeout;
        this.confirmationRequestTimeout = confirmationRequestTimeout;

        this.errorTriggeringMissedConfirmations = 2;
        this.errorCancelingConfirmations = 2;

        this.activity = activity;
    }

    /**
     * Makes a pool of 4 threads if there is none or the old one is shut down, so calls made after
     * terminate still have a pool to run on.
     */
    private void createExecutorService() {
        if(executorService == null || executorService.isShutdown()) {
            executorService = Executors.newScheduledThreadPool(4);
        }
    }

    /**
     * Периодически запрашивать статусные сообщения
     */
    public void runStatusRequests(ConnectionMonitoringCallback connectionMonitoringCallback) {
        createExecutorService();
        this.connectionMonitoringCallback = connectionMonitoringCallback;
        final ScheduledExecutorService statusRequestsPool = executorService;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Polls every 150 ms and sends a status request only if none was registered
                // through add() in the last 500 ms. shutdownNow interrupts the sleep and ends the
                // loop; a pool made afterwards runs its own loop, not this one.
                while (!statusRequestsPool.isShutdown()) {
                    if(monitoringStatusRequestEnabled) {
                        if (System.currentTimeMillis() - lastStatusRequestTime > statusMaxPeriod) {
                            // Sends the status command "SC" through the activity's connection
                            // service.
                            activity.getConnectionService().sendRequestIfNotBusy(statusCommand);
                        }
                    }

                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
    }

    public void setMonitoringStatusRequestEnabled(boolean monitoringStatusRequestEnabled) {
        this.monitoringStatusRequestEnabled = monitoringStatusRequestEnabled;
    }

    /**
     * shutdownNow interrupts the polling loop, and any verifications scheduled but not yet started
     * never run.
     */
    public void terminate() {
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    /**
     * The deadline is the current time plus the request or set timeout. For example, with
     * confirmationRequestTimeout 1000 at time T it is T+1000. Putting it in the map replaces the
     * deadline of any earlier copy of the same command. Pass the returned object to
     * runDelayedVerification or remove.
     */
    public PelreVexCommandConfirmation add(String command, byte[] message, boolean isRequest) {
        // Only status requests move lastStatusRequestTime, which delays the next poll-driven
        // status send.
        if (isRequest && statusCommand.equals(command)) {
            lastStatusRequestTime = System.currentTimeMillis();
        }
        long currentTime = System.currentTimeMillis();
        long waitingTime = isRequest ? confirmationRequestTimeout : confirmationTimeout;
        PelreVexCommandConfirmation mc = new PelreVexCommandConfirmation(currentTime + waitingTime, command, message, isRequest);
        synchronized (messagesToConfirmLock) {
            messagesToConfirm.add(mc);
            commandLastTimeoutMap.put(command, mc.getWaitingTo());
            return mc;
        }
    }

    /**
     * null is ignored. The entry to remove is found with equals.
     */
    public void remove(PelreVexCommandConfirmation confirmation) {
        if (confirmation == null) {
            return;
        }

        synchronized (messagesToConfirmLock) {
            messagesToConfirm.remove(confirmation);
        }
    }

    /**
     * With a correct response prefix, every pending request with this command is removed and the
     * loop does not stop. Otherwise only the first entry that matches the command and both CRC
     * bytes is removed.
     */
    public void confirm(String command, byte crc16First, byte crc16Second, boolean responsePrefixCorrect) {
        synchronized (messagesToConfirmLock) {
            messagesToConfirmIterator = messagesToConfirm.iterator();
            while (messagesToConfirmIterator.hasNext()) {
                PelreVexCommandConfirmation mc = messagesToConfirmIterator.next();
                if (responsePrefixCorrect) {
                    if (mc.isRequest() && command.equals(mc.getCommand())) {
                        messagesToConfirmIterator.remove();
                    }
                } else {
                    if (mc.matches(command, crc16First, crc16Second)) {
                        messagesToConfirmIterator.remove();
                        break;
                    }
                }
            }
        }
    }

    public void finishVerificationsPause() {
        this.verificationsPaused = false;
    }

    /**
     * While verifications are paused the call returns at once and nothing is scheduled, so cmd
     * stays in the list until confirm or remove takes it out. The delay is chosen the same way add
     * chose the deadline.
     */
    public void runDelayedVerification(final PelreVexCommandConfirmation cmd, boolean pauseVerifications) {
        if(cmd == null || verificationsPaused) {
            return;
        }

        createExecutorService();

        // Новые проверки не запускаются до вызова finishVerificationsPause()
        if(pauseVerifications) {
            this.verificationsPaused = true;
        }

        executorService.schedule(new Runnable() {
            @Override
            public void run() {
                boolean hasConfirmation;
                boolean lastMessageOfThatCommand;
                synchronized (messagesToConfirmLock) {
                    // An index below zero means confirm or remove has already taken the entry out,
                    // which counts as confirmed.
                    int i = messagesToConfirm.indexOf(cmd);
                    hasConfirmation = i < 0;


                    // Holds only if no later add of the same command has replaced the deadline
                    // recorded for it.
                    lastMessageOfThatCommand = cmd.getWaitingTo() == commandLastTimeoutMap.get(cmd.getCommand());

                    // The unconfirmed entry is taken out here, so it is counted only once.
                    if (!hasConfirmation) {
                        messagesToConfirm.remove(i);
                    }
                }
                onVerificationResult(hasConfirmation, lastMessageOfThatCommand, cmd);
            }
        }, cmd.isRequest() ? confirmationRequestTimeout : confirmationTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Misses count only for the status command, but a confirmation of any command resets
     * statusMissed and adds to statusConfirmed. Until runStatusRequests sets the callback, no
     * counting happens, though resends still do.
     */
    private void onVerificationResult(boolean hasConfirmation,
                                      boolean lastMessageOfThatCommand,
                                      PelreVexCommandConfirmation cmd) {
        if (connectionMonitoringCallback != null) {
            if (!hasConfirmation) {
                if (statusCommand.equals(cmd.getCommand())) {
                    statusConfirmed.set(0);
                    // == fires the callback once, on exactly the second consecutive miss. It can
                    // fire again only after a confirmation resets statusMissed. The counters are
                    // atomic, since verifications end on several pool threads.
                    if (statusMissed.incrementAndGet() == errorTriggeringMissedConfirmations) {
                        System.err.println("ABCd onHasNoConnection 3 " + Thread.currentThread().getName());
                        connectionMonitoringCallback.onHasNoConnection();
                    }
                }
            }

            if (hasConfirmation) {
                statusMissed.set(0);
                // Fires on the second confirmation in a row. The counter keeps rising after that,
                // so it fires again only after a status miss resets it to zero.
                if (statusConfirmed.incrementAndGet() == errorCancelingConfirmations) {
                    connectionMonitoringCallback.onHasConnection();
                }
            }
        }

        // Only unconfirmed entries whose deadline is the latest for their command are sent again,
        // with the same message and request flag. Older copies are dropped without a resend.
        if (!hasConfirmation) {
            if(lastMessageOfThatCommand) {
                activity.getConnectionService().send(cmd.getMessage(), cmd.isRequest(), cmd.getCommand());
            }
        }
    }
}
