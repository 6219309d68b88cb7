/*
 * Runs one Bluetooth LE link to a device and carries text commands and replies over it. connect()
 * opens GATT, and the callback discovers the service named by deviceUuid, then enables indications
 * on a fixed characteristic by writing its first descriptor. When that write completes, the
 * characteristic becomes the write target and CommunicationInspector starts status requests,
 * reporting through connectionMonitoringCallback, which sets CONNECTED and tells listeners.
 * Outgoing bytes are registered with the inspector, cut into 20-byte chunks, and each chunk waits
 * on writeWaitLock for onCharacteristicWrite. Incoming values go to a single-thread executor, are
 * parsed by DataProcessor, kept as text history, and handed to listeners on the UI thread.
 */
package com.pelrevex.configuration.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.model.ConnectionMonitoringCallback;
import com.pelrevex.configuration.model.ConnectionPhase;
import com.pelrevex.configuration.model.PelreVexCommandConfirmation;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.RawDataListener;
import com.pelrevex.configuration.model.SerialListener;
import com.pelrevex.configuration.tools.CommunicationInspector;
import com.pelrevex.configuration.tools.DataProcessor;
import com.pelrevex.configuration.tools.MessageBuilder;
import com.pelrevex.configuration.tools.SynchronizerWithSemaphore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionService {
    // region fields

    private String newline = "\r\n";

    /**
     * Goes to PENDING in connect() and to CONNECTED only through onHasConnection. It returns to
     * DISCONNECTED on a failed status, a link drop, two failed sends or disconnect(). The
     * monitoring callback checks it first, so it notifies listeners only once per change.
     */
    private ConnectionPhase connectionPhase = ConnectionPhase.DISCONNECTED;

    /**
     * Set true once the indication descriptor write yields a write characteristic, and cleared
     * when the link is confirmed.
     */
    private boolean startingConnection = false;

    private byte[] buffer;

    // глобальные переменные

    private BluetoothDevice device;
    /**
     * Service UUID text looked up in onServicesDiscovered; when it is null, discovery reports
     * onError to listeners instead of subscribing.
     */
    private String deviceUuid;
    /**
     * Built once by createGattCallback and reused by every later connectGatt, since that method
     * returns early when it is already set.
     */
    private BluetoothGattCallback gattCallback = null;
    /**
     * Set by connect() and cleared by disconnect() or by the callback on a failed status or a
     * disconnection; send() does nothing while it is null.
     */
    private BluetoothGatt gatt = null;
    /**
     * The indicated characteristic, captured in onDescriptorWrite. Its presence enables send(),
     * and it also tells onDescriptorWrite that a later descriptor write belongs to disconnect().
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;

    /**
     * Held for a whole send() call, so the chunks of two messages are never interleaved and each
     * message's confirmation is added, written and verified as one unit.
     */
    private Object writeLock = new Object();
    /**
     * Monitor on which pureSend and disconnect() wait with timeouts; onCharacteristicWrite and
     * onDescriptorWrite notify it.
     */
    private Object writeWaitLock = new Object();

    /**
     * Строитель собщений
     */
    private MessageBuilder messageBuilder = new MessageBuilder();
    /**
     * Обработчик собщений
     */
    private DataProcessor dataProcessor = new DataProcessor();
    /**
     * Инспектор подтверждений
     */
    private CommunicationInspector communicationInspector = null;


    /**
     * Поток для чтения входящих данных
     */
    private ExecutorService readingThread = Executors.newSingleThreadExecutor();

    /**
     * Слушатели
     */
    private Set<SerialListener> listeners = new HashSet<>();

    /**
     * Синхрониизатор слушателей
     */
    private SynchronizerWithSemaphore listenersSynchronizer = new SynchronizerWithSemaphore(1, 5);

    /**
     * Слушатель сырых данных
     */
    private RawDataListener rawDataListener = null;

    /**
     * Контейнер полученных данных, отсортированных по времени
     */
    private Object receivedLinesMutex = new Object();
    /**
     * Next key for receivedLines, incremented on every stored block.
     */
    private long receivedLinesCount = 0;
    /**
     * LinkedHashMap keeps insertion order. removeEldestEntry runs after each put, so the put that
     * makes the 51st entry drops the oldest one and at most the last 50 text blocks remain.
     */
    private LinkedHashMap<Long, String> receivedLines = new LinkedHashMap<Long, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 50;
        }
    };
    /**
     * Колбек монитора коннекта
     */
    private ConnectionMonitoringCallback connectionMonitoringCallback = new ConnectionMonitoringCallback() {
        @Override
        public void onHasConnection() {
            if (connectionPhase != ConnectionPhase.CONNECTED) { // защита от повторных вызовов из параллельных потоков
                // Outside demo mode, a released gatt leaves the phase unchanged and no listener is
                // told.
                if (activity.isDemoMode() || gatt != null)
                {
                    startingConnection = false;
                    // Clears the flag, so a later descriptor write is not taken for the disconnect
                    // write.
                    waitingForDescWrite = false;

                    connectionPhase = ConnectionPhase.CONNECTED;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Listener iteration goes through listenersSynchronizer, the same
                            // wrapper addListener and removeListener use to change the set.
                            listenersSynchronizer.run(new Runnable() {
                                @Override
                                public void run() {
                                    for (SerialListener listener : listeners) {
                                        listener.onConnect();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }

        @Override
        public void onHasNoConnection() {
            if (connectionPhase == ConnectionPhase.DISCONNECTED) { // защита от повторных вызовов из параллельных потоков
                return;
            }

            // The phase is set before the UI task is posted, so a second call that arrives
            // meanwhile returns at the check above.
            connectionPhase = ConnectionPhase.DISCONNECTED;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        listenersSynchronizer.run(new Runnable() {
                            @Override
                            public void run() {
                                for (SerialListener listener : listeners) {
                                    // Each listener is guarded on its own, so one that throws does
                                    // not keep the rest from hearing about the disconnect.
                                    try {
                                        listener.onDisconnect();
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * Если истина, то ожидаем завершения записи дескриптора
     */
    private boolean waitingForDescWrite = false;


    /**
     * Контейнер команд для повторной отправки
     */
    private Map<String, byte[]> repeatCommands = new HashMap<>();


    /**
     * Блокировка отправки
     */
    private boolean sendingLocked = false;

    /**
     * Индикатор отправки процесса отправки данных
     */
    private boolean writtenToCharacteristic = false;

    /**
     * Счетчик неудачных попыток отправки
     */
    private int sendingFailsCounter = 0;

    private final int maxSendDataLength;

    /**
     * Used to post work to the UI thread, to check demo mode and to supply the context for
     * connectGatt.
     */
    private MainActivity activity;

    // endregion

    public ConnectionService(MainActivity activity) {
        // Messages longer than this are split by sendLimitedPackets. For example, 45 bytes go out
        // as writes of 20, 20 and 5.
        maxSendDataLength = 20;
        this.activity = activity;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public ConnectionPhase getConnectionPhase() {
        return connectionPhase;
    }

    /**
     * Добавляет слушателя
     */
    public void addListener(SerialListener listener) {
        listenersSynchronizer.run(new Runnable() {
            @Override
            public void run() {
                listeners.add(listener);
            }
        });
    }

    /**
     * Удаляет слушателя
     */
    public void removeListener(SerialListener listener) {
        listenersSynchronizer.run(new Runnable() {
            @Override
            public void run() {
                listeners.remove(listener);
            }
        });
    }

    /**
     * Возвращает полученные данные, отсортированные по времени
     */
    public List<String> getReceivedLines() {
        synchronized (receivedLinesMutex) {
            // Returns a copy made under the mutex, so callers can iterate while the UI task keeps
            // adding lines.
            return new ArrayList<>(receivedLines.values());
        }
    }

    public void setRawDataListener(RawDataListener rawDataListener) {
        this.rawDataListener = rawDataListener;
    }

    public void setMonitoringStatusRequestEnabled(boolean enabled) {
        // The inspector exists only after connect() has created one, so before that the call is a
        // no-op.
        if (communicationInspector == null) {
            return;
        }
        communicationInspector.setMonitoringStatusRequestEnabled(enabled);
    }


    /**
     * Обработка полученных данных
     */
    private void processReceivedData(byte[] data) {
        // Runs on the reading executor. The UI task below separately drains the text fragments
        // DataProcessor keeps, under their lock.
        List<Message> messages = dataProcessor.getMessages(data);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                StringBuilder filteredText = new StringBuilder();
                synchronized (dataProcessor.getFragmentsLock()) {
                    for (String line : dataProcessor.getFragments()) {
                        if (line.isEmpty()) {
                            continue;
                        }
                        // Fragments are joined, and newline is added only where a fragment has no
                        // trailing CR or LF. For example, ["OK", "", "A\n"] gives "OK\r\nA\n".
                        filteredText
                                .append(line)
                                .append(line.endsWith("\r")
                                        || line.endsWith("\n") ? "" : newline);
                    }
                    // Cleared inside the same lock, so fragments added during the join are not
                    // lost between the read and the clear.
                    dataProcessor.getFragments().clear();
                }

                // When every fragment was empty, nothing is stored or passed to the raw listener.
                if (filteredText.toString().isEmpty()) {
                    return;
                }

                if (rawDataListener != null) {
                    rawDataListener.onRead(filteredText.toString());
                }

                synchronized (receivedLinesMutex) {
                    // The key counts the arrivals, so two lines in the same millisecond are both
                    // kept, in their order.
                    receivedLines.put(receivedLinesCount++, filteredText.toString());
                }
            }
        });

        // With no listeners the method returns here, so the parsed messages are not passed to the
        // inspector for confirmation either.
        if (messages == null || messages.isEmpty() || listeners.isEmpty()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Message message : messages) {
                    // A message carrying confirmation bytes passes its two bytes and false to the
                    // inspector and is not forwarded to listeners.
                    if (message.confirmationBytes != null) {
                        communicationInspector.confirm(
                                message.command,
                                message.confirmationBytes[0],
                                message.confirmationBytes[1],
                                false
                        );
                        continue;
                    }

                    // Every other message is confirmed with zero bytes and true, then delivered to
                    // each listener's onRead.
                    communicationInspector.confirm(
                            message.command,
                            (byte) 0,
                            (byte) 0,
                            true
                    );

                    listenersSynchronizer.run(new Runnable() {
                        @Override
                        public void run() {
                            for (SerialListener listener : listeners) {
                                listener.onRead(message);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Соединение
     */
    public void connect() {
        // Demo mode uses no Bluetooth: the monitoring callback moves the phase straight to
        // CONNECTED and notifies listeners.
        if (activity.isDemoMode()) {
            connectionMonitoringCallback.onHasConnection();
            return;
        }
        try {
            // Without a device, listeners get onConnectError(null) and the phase is left as it
            // was.
            if (device == null) {
                listenersSynchronizer.run(new Runnable() {
                    @Override
                    public void run() {
                        for (SerialListener listener : listeners) {
                            listener.onConnectError(null);
                        }
                    }
                });
                return;
            }

            listenersSynchronizer.run(new Runnable() {
                @Override
                public void run() {
                    for (SerialListener listener: listeners) {
                        listener.onConnecting();
                    }
                }
            });

            // A fresh inspector for each attempt. It must exist before the GATT callbacks run,
            // because onDescriptorWrite starts its status requests and send() registers
            // confirmations with it.
            communicationInspector = new CommunicationInspector(
                    150L,
                    700L,
                    activity);

            createGattCallback();
            // Uses autoConnect false, with the shared callback; its results arrive on Bluetooth
            // callback threads, not on the calling thread.
            gatt = device.connectGatt(activity.getApplicationContext(), false, gattCallback);
            connectionPhase = ConnectionPhase.PENDING;
            gatt.connect();
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } catch (Exception e) {
            // Any exception thrown while setting up the connection reaches listeners as
            // onConnectError with that exception.
            listenersSynchronizer.run(new Runnable() {
                @Override
                public void run() {
                    for (SerialListener listener: listeners) {
                        listener.onConnectError(e);
                    }
                }
            });
        }
    }

    /**
     * Статус подключения
     */
    public boolean isConnected() {
        return connectionPhase == ConnectionPhase.CONNECTED;
    }

    /**
     * Статус отключения
     */
    public boolean isDisconnected() {
        // Derived from the gatt reference as well as the phase: a pending attempt or a live gatt
        // reference makes this false.
        return !isConnecting() && gatt == null;
    }

    /**
     * Статус соединения
     */
    public boolean isConnecting() {
        return connectionPhase == ConnectionPhase.PENDING;
    }

    /**
     * Отключение. Synchronized: the link-loss watchdog and the back press it posts both call it,
     * and two overlapping descriptor writes would leave one waiting out its 4.5 s timeout.
     */
    public synchronized void disconnect() {
        if (gatt != null && writeCharacteristic != null) {
            final BluetoothGattDescriptor descriptor = writeCharacteristic.getDescriptors().get(0);

            // This flag, together with a non-null writeCharacteristic, makes onDescriptorWrite
            // wake this wait instead of treating the write as a new subscription.
            waitingForDescWrite = true;
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            synchronized (writeWaitLock) {
                try {
                    // Waits up to 4.5 s; a failed descriptor write does not notify, so it then
                    // runs out the full timeout.
                    writeWaitLock.wait(4500);
                } catch (InterruptedException e) {
                }
            }

            waitingForDescWrite = false;

            // Checked again because the callback can clear gatt during the wait when the link
            // drops.
            if (gatt != null) {
                gatt.setCharacteristicNotification(writeCharacteristic, false);
            }
        }
        if (gatt != null) {
            gatt.disconnect();
            if (gatt != null) {
                gatt.close();
            }
            gatt = null;
        }
        writeCharacteristic = null;
        // Terminating the inspector stops the status requests started for this connection.
        if (communicationInspector != null) {
            communicationInspector.terminate();
        }
        // Listeners are told through the monitoring callback, which returns early when the phase
        // is already DISCONNECTED.
        connectionMonitoringCallback.onHasNoConnection();
    }


    // region sending request/commands
    /**
     * Sends request
     */
    public void sendRequest(String command) {
        // Requests are built and sent with the reading flag true; the other command senders pass
        // false.
        send(messageBuilder.build(true, command, (byte[]) null), true, command);
    }

    /**
     * Sends request if isn't busy
     */
    public void sendRequestIfNotBusy(String command) {

        // Если в буфере отправки идет другая посылка
        if (sendingLocked) {
            // sendingLocked is set before send() takes writeLock, so this also skips while another
            // send is still waiting for the lock; nothing is queued.
            return;
        }

        send(messageBuilder.build(true, command, (byte[]) null), true, command);
    }

    /**
     * Sends enable command
     */
    public void sendEnableCommand(String command) {
        // The value is one character with code 1; sendDisableCommand uses code 0.
        send(messageBuilder.build(false, command, String.valueOf((char) 1)), false, command);
    }

    /**
     * Sends enable command
     */
    public void sendEnableCommand(String command, boolean disableVerifications) {
        send(messageBuilder.build(false, command, String.valueOf((char) 1)), false, command, disableVerifications);
    }

    /**
     * Sends disable command
     */
    public void sendDisableCommand(String command) {
        send(messageBuilder.build(false, command, String.valueOf((char) 0)), false, command);
    }

    /**
     * Sends command
     */
    public void sendCommand(String command, Integer value) {
        // A null Integer becomes a null value; otherwise its decimal text is sent, for example 42
        // becomes "42".
        sendCommand(command, value != null ? value + "" : null);
    }

    /**
     * Sends command
     */
    public void sendCommand(String command, String value) {
        send(messageBuilder.build(false, command, value), false, command);
    }

    /**
     * Sends command
     */
    public void sendCommand(String command, byte[] value) {
        send(messageBuilder.build(false, command, value), false, command);
    }

    /**
     * Sends command
     */
    public void sendControllerCommand(byte[] value) {
        // Registered with the inspector under the command name "@".
        send(messageBuilder.buildControllerMessage(value), true, "@");
    }

    /**
     * Sends string data
     */
    public void sendStringLine(String str) {
        // The command is null, so no confirmation is registered; the text is encoded with the
        // platform default charset.
        send((str + newline).getBytes(), false, null);
    }
    // endregion

    /**
     * Exit from pause
     */
    public void finishVerificationsPause() {
        // The inspector is created by connect(), so there is none before a real connection (demo).
        if (communicationInspector == null) {
            // The inspector is created only by connect(), so this guard covers calls made before
            // any connect() (in demo mode connect() returns before creating one).
            return;
        }
        communicationInspector.finishVerificationsPause();
    }


    /**
     * Отправка данных
     */
    public void send(
            byte[] message,
            boolean reading,
            String command) {
        send(message, reading, command, false);
    }


    /**
     * Отправка данных
     */
    public void send(
            byte[] message,
            boolean reading,
            String command,
            boolean disableVerifications) {

        // Without a gatt and a write characteristic the message is dropped; this includes demo
        // mode and the time before indications are enabled.
        if (gatt == null || writeCharacteristic == null) {
            return;
        }

        // Reset in the finally block, so an exception inside the send cannot leave
        // sendRequestIfNotBusy blocked.
        sendingLocked = true;
        try {
            synchronized (writeLock) {
                writtenToCharacteristic = false;

                PelreVexCommandConfirmation confirmation = null;

                if (command != null) {
                    // Registered before any byte is written, so a reply that arrives during the
                    // chunk writes finds its entry.
                    confirmation = communicationInspector.add(command, message, reading);
                }

                if (!sendLimitedPackets(message)) {
                    // On failure the registered entry is removed; it is null when the command was
                    // null.
                    communicationInspector.remove(confirmation);
                    sendingFailsCounter++;
                    // Two failed sends in a row declare the link lost. Fail then fail gives 2 and
                    // a disconnect notice; a success in between resets the count to 0.
                    if (sendingFailsCounter >= 2) {
                        connectionMonitoringCallback.onHasNoConnection();
                    }
                    return;
                }

                sendingFailsCounter = 0;

                // Verification is scheduled only after every chunk is confirmed written, and
                // disableVerifications is passed on to the inspector.
                communicationInspector.runDelayedVerification(confirmation, disableVerifications);
            }
        } finally {
            sendingLocked = false;
        }
    }


    /**
     * Limits packet send length
     **/
    private boolean sendLimitedPackets (byte[] message) {

        // Recursive split. For 45 bytes, the first 20 are sent, then the remaining 25 recurse into
        // 20 and then 5. The && stops at the first failed chunk, and later chunks are not sent.
        if (message.length <= maxSendDataLength) {
            return pureSend(message);
        } else {
            byte[] newMessage = Arrays.copyOfRange(message, 0, maxSendDataLength);
            return pureSend(newMessage) && sendLimitedPackets(Arrays.copyOfRange(message, maxSendDataLength, message.length));
        }
    }


    private long lastWriteTime;

    /**
     * Посылка
     */
    private boolean pureSend(byte[] message) {
        lastWriteTime = System.currentTimeMillis();
        // Each chunk needs its own write confirmation.
        writtenToCharacteristic = false;
        // Write, then wait up to 2.5 s for onCharacteristicWrite. If the gatt or characteristic is
        // gone, the flag stays false and the method returns false.
        if (gatt != null && writeCharacteristic != null) {
            writeCharacteristic.setValue(message);
            gatt.writeCharacteristic(writeCharacteristic);
            synchronized (writeWaitLock) {
                try {
                    writeWaitLock.wait(2500);
                } catch (InterruptedException e) {
                } // ok, нет ответа! посылаем еще раз
            }
        }

        // If no success is seen, the same chunk is written once more with a 2 s wait. A chunk can
        // therefore block for about 4.5 s before failing.
        if (!writtenToCharacteristic) {
            // возможно окно еще не успело раскрыться
            if (gatt != null && writeCharacteristic != null) {
                writeCharacteristic.setValue(message);
                gatt.writeCharacteristic(writeCharacteristic);
                synchronized (writeWaitLock) {
                    try {
                        writeWaitLock.wait(2000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (!writtenToCharacteristic) {
                return false;
            }
        }
        return true;
    }

    // region getters/setters
    public String getNewline() {
        return newline;
    }
    // endregion

    /**
     * Создание колбека
     */
    private void createGattCallback() {
        // A single callback serves all connections; it reads only the service's current fields, so
        // reusing it carries no state from an earlier link.
        if (gattCallback != null) {
            return;
        }

        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                // PHY changes are only logged to standard output.
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                System.out.println("\n\n onPhyUpdate " + "\n" +
                        "status = " + status + ", " +
                        "txPhy = " + txPhy + ", " +
                        "rxPhy = " + rxPhy);
            }

            @Override
            public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyRead(gatt, txPhy, rxPhy, status);
                System.out.println("\n\n onPhyRead " + "\n" +
                        "status = " + status + ", " +
                        "txPhy = " + txPhy + ", " +
                        "rxPhy = " + rxPhy);
            }

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // On a non-success status the GATT client is released and the reference dropped.
                // A still-pending connect reports a connect error; any other phase reports a
                // disconnect.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    gatt.close();
                    ConnectionService.this.gatt = null;

                    if (connectionPhase == ConnectionPhase.PENDING) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    listenersSynchronizer.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (SerialListener listener : listeners) {
                                                listener.onConnectError(null);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        connectionPhase = ConnectionPhase.DISCONNECTED;
                    } else {
                        connectionPhase = ConnectionPhase.DISCONNECTED;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    listenersSynchronizer.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (SerialListener listener : listeners) {
                                                listener.onDisconnect();
                                            }
                                        }
                                    });
                                }
                            });

                        }
                    }
                } else {
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            // поиск сервисов
                            gatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            // Closes the reference this service holds, which can already be null
                            // if disconnect() released it first.
                            if (ConnectionService.this.gatt != null) {
                                ConnectionService.this.gatt.close();
                            }
                            ConnectionService.this.gatt = null;

                            connectionPhase = ConnectionPhase.DISCONNECTED;

                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        listenersSynchronizer.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (SerialListener listener : listeners) {
                                                    listener.onDisconnect();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                            break;
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // A device that advertised no service UUID has no deviceUuid, and fails as a
                // failed discovery does.
                if (status != BluetoothGatt.GATT_SUCCESS || deviceUuid == null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listenersSynchronizer.run(new Runnable() {
                                @Override
                                public void run() {
                                    for (SerialListener listener : listeners) {
                                        listener.onError(null);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // deviceUuid must be a valid UUID string by now, since UUID.fromString throws
                    // on malformed input.
                    final BluetoothGattService service = gatt.getService(UUID.fromString(deviceUuid));
                    // A missing service or characteristic, or a characteristic without
                    // descriptors, ends setup here with no listener call and the phase left
                    // PENDING.
                    if (service != null && service.getCharacteristics() != null) {
                        // подписываемся на индикации характеристики
                        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("65333333-a115-11e2-9e9a-0800200ca101"));
                        if (characteristic != null && characteristic.getDescriptors() != null && !characteristic.getDescriptors().isEmpty()) {
                            gatt.setCharacteristicNotification(characteristic, true);
                            try {
                                Thread.sleep(500); // пауза между посылками по BLE
                            } catch (InterruptedException e) {
                            }
                            final BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
                            // When this write completes, onDescriptorWrite takes the same
                            // characteristic as writeCharacteristic, so one characteristic both
                            // sends indications and receives writes.
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                            // Priority for connection
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        }
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                // A failed descriptor write reaches listeners as onError(null); a disconnect()
                // waiting on writeWaitLock is not woken and waits out its timeout.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listenersSynchronizer.run(new Runnable() {
                                @Override
                                public void run() {
                                    for (SerialListener listener : listeners) {
                                        listener.onError(null);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // During disconnect() both conditions hold, so that waiter is woken. Otherwise
                    // this is the subscription write from setup, which enables sending and starts
                    // the status requests.
                    if (waitingForDescWrite && writeCharacteristic != null) {
                        waitingForDescWrite = false;
                        synchronized (writeWaitLock) {
                            writeWaitLock.notifyAll();
                        }
                    } else {
                        writeCharacteristic = descriptor.getCharacteristic();
                        if (writeCharacteristic != null) {
                            startingConnection = true;
                            // запускаем периодические запросы статуса для контроля соединения
                            communicationInspector
                                    .runStatusRequests(connectionMonitoringCallback);
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // Indications and explicit reads take the same path into the reading executor.
                onDataReceived(characteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                onDataReceived(characteristic);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // The flag is set before notify(). If the write completes before pureSend starts
                // waiting, the notify is lost, but pureSend still sees the flag once its timeout
                // ends. A write the device rejects leaves it false, so pureSend retries.
                writtenToCharacteristic = status == BluetoothGatt.GATT_SUCCESS;
                synchronized (writeWaitLock) {
                    writeWaitLock.notify();
                }
            }

            private void onDataReceived(final BluetoothGattCharacteristic characteristic) {
                // Empty or missing values are ignored and never reach the executor.
                if (characteristic == null || characteristic.getValue() == null || characteristic.getValue().length == 0) {
                    return;
                }
                // A single-thread executor keeps received chunks in arrival order and off the
                // Bluetooth callback thread. The value is taken now, since the next notification
                // sets the same characteristic's value before the task runs.
                final byte[] value = characteristic.getValue();
                readingThread
                        .execute(new Runnable() {
                            @Override
                            public void run() {
                                processReceivedData(value);
                            }
                        });
            }
        };
    }

    public String getMessageValue(String message, int beginIndex, int endIndex, String noValue) {
        String value = noValue;
        try {
            // Leading '0' and ' ' characters are stripped while more than one character remains.
            // For example, "  05" becomes " 05", then "05", then "5", while "000" becomes "0".
            value = message.substring(beginIndex, endIndex);
            while (value.length() > 1 && (value.startsWith("0") || value.startsWith(" "))) {
                value = value.substring(1);
            }
        } catch (StringIndexOutOfBoundsException ex) {
            // no-op
        }
        // Trimmed after the loop, which also removes trailing whitespace the loop never touches.
        return value.trim();
    }

    public boolean getBoolean(String message, int index, String noValue) {
        // Reads the single character at index. An index past the end yields noValue, so the result
        // is false.
        String value = getMessageValue(message, index, index + 1, noValue);
        // A character equal to noValue also counts as false.
        if (value == null || noValue.equals(value)) {
            return false;
        }
        try {
            // Any non-zero digit is true and '0' is false. A non-digit character throws
            // NumberFormatException and gives false.
            return Integer.parseInt(value) != 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
