package com.pelrevex.configuration.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelrevex.configuration.tools.Crc16;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the vehicle controller (an MCU or an LA unit), which is hardware and is not
 * rebuilt. It is a BLE peripheral under Robolectric's Bluetooth shadows: the app's scan finds it,
 * and the app's GATT callbacks get connection, service discovery, descriptor and characteristic
 * writes and indications from it, on its own "radio" thread as a real stack would.
 *
 * <p>It speaks the app's framed protocol: it reassembles the app's 20-byte writes, checks each
 * frame's CRC with the project's Crc16, keeps one value per two-letter command (starting from a
 * data file in stubs/data), answers "?XY" from that store, stores "!XY value" (the output and
 * digital-input pairs are merged by their index), confirms the write with the frame's CRC bytes
 * and echoes the stored value. "SC" is built from the live status fields, and the virtual
 * controller's '@' frames are answered with the controller status byte. Text lines outside frames
 * are collected; {@link #sendText} sends text the other way.
 *
 * <p>The phone's side keeps the rules of Android's GATT client that the app meets: a write goes
 * nowhere before the link is up, the app hears of a write only once it has discovered the
 * services, and a GATT takes one write at a time (a write made while another waits for its
 * completion is refused and never completes).
 */
public class DeviceStandIn {

    public static final UUID SERVICE_UUID = UUID.fromString("65333333-a115-11e2-9e9a-0800200ca100");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("65333333-a115-11e2-9e9a-0800200ca101");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK = 20;

    private final String name;
    private final String address;
    private final Map<String, byte[]> store = new ConcurrentHashMap<>();
    /** Status field name to its width in characters, in SC order. */
    private final Map<String, Integer> statusWidths = new LinkedHashMap<>();
    private final Map<String, String> status = new ConcurrentHashMap<>();
    private final List<String> receivedLines = new CopyOnWriteArrayList<>();
    private final List<String> receivedCommands = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private volatile boolean answering = true;
    private volatile boolean advertisingServiceUuid = true;
    private final BluetoothGattCharacteristic indicated = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
    private volatile boolean subscribed = false;
    private volatile byte[] lastControllerBytes;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothDevice device;

    /**
     * @param dataFile a properties file on the class path (stubs/data): "XY=text" or "XY=0xHEX"
     *     per command, "status=field:width ..." with "status.field=text" for the SC fields, and
     *     "controller=0xHEX" for the status byte of '@' replies.
     */
    public DeviceStandIn(String name, String address, String dataFile) {
        this.name = name;
        this.address = address;
        Properties data = new Properties();
        try (InputStream in = DeviceStandIn.class.getClassLoader().getResourceAsStream(dataFile)) {
            data.load(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        } catch (IOException | NullPointerException e) {
            throw new IllegalArgumentException("no data file " + dataFile, e);
        }
        for (String field : data.getProperty("status", "").trim().split("\\s+")) {
            if (field.isEmpty()) continue;
            String[] f = field.split(":");
            statusWidths.put(f[0], Integer.parseInt(f[1]));
            status.put(f[0], data.getProperty("status." + f[0], ""));
        }
        for (String key : data.stringPropertyNames()) {
            if (key.length() == 2 || key.equals("controller")) {
                store.put(key, decode(data.getProperty(key)));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    // region what tests and the start see and change

    /** The stored value of a command, or null. */
    public byte[] get(String command) {
        return store.get(command);
    }

    /** The stored value as text, one char per byte. */
    public String getText(String command) {
        byte[] value = store.get(command);
        return value == null ? null : new String(value, StandardCharsets.ISO_8859_1);
    }

    public void set(String command, String text) {
        store.put(command, decode(text));
    }

    public void setStatus(String field, String text) {
        if (!statusWidths.containsKey(field)) throw new IllegalArgumentException(field);
        status.put(field, text);
    }

    /** False: it stops answering anything, as when the link is lost. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** False: the advertisement, made by {@link #advertise}, leaves out the service UUID. */
    public void setAdvertisingServiceUuid(boolean advertisingServiceUuid) {
        this.advertisingServiceUuid = advertisingServiceUuid;
    }

    /** Text lines (without "\r\n") the app sent outside frames. */
    public List<String> getReceivedLines() {
        return receivedLines;
    }

    /** "?XY" or "!XY" of each frame received, in order. */
    public List<String> getReceivedCommands() {
        return receivedCommands;
    }

    /** The three command bytes of the last '@' frame, or null. */
    public byte[] getLastControllerBytes() {
        return lastControllerBytes;
    }

    /** Stops the radio thread, as when the device is switched off. */
    public void shutdown() {
        radio.shutdownNow();
    }

    /** Sends text outside frames, as the device's own log lines. */
    public void sendText(String text) {
        radio.execute(() -> indicate(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    // endregion

    /**
     * Makes the device visible to scans: Bluetooth is switched on and the device advertises its
     * name and service UUID, again every 500 ms while Bluetooth is on, as a peripheral does. Each
     * new GATT client of the device is attached to this stand-in.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::attach);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The signal strength is fixed at -50 and the timestamp is taken once, when advertise
        // runs. Every repeated delivery of this one result therefore reports the same values,
        // where a real scan reports each sighting with its own.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()),
                -50, SystemClock.elapsedRealtimeNanos());
        scanner.addScanResult(result);
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (radio.isShutdown()) return;
                if (adapter.isEnabled()) {
                    // Every registered scan callback gets the result as an all-matches hit,
                    // whatever filters and settings its scan was started with. Android delivers
                    // only results that match a scan's filters.
                    for (ScanCallback scan : scanner.getScanCallbacks()) {
                        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                main.postDelayed(this, 500);
            }
        }, 500);
    }

    /** Flags, the complete local name and the 128-bit service UUID, as advertised. */
    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer uuid = ByteBuffer.allocate(16);
        uuid.putLong(SERVICE_UUID.getMostSignificantBits()).putLong(SERVICE_UUID.getLeastSignificantBits());
        byte[] uuidBytes = uuid.array();
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        if (advertisingServiceUuid) {
            adv.write(17);
            adv.write(0x07);
            for (int i = 15; i >= 0; i--) adv.write(uuidBytes[i]); // little endian on air
        }
        return adv.toByteArray();
    }

    private void attach(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(service);
        BluetoothGattCallback appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(newGatt, appCallback));
        synchronized (input) {
            input.reset();
        }
        subscribed = false;
        gatt = newGatt;
        app = appCallback;
    }

    /**
     * Sits between Robolectric's GATT shadow, which calls back at once on the caller's thread,
     * and the app's callback, which gets each event later on the radio thread. A closed GATT gets
     * no more callbacks, as on a phone.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt linkGatt;
        private final BluetoothGattCallback appCallback;
        private volatile boolean connected;
        private volatile boolean discovered;
        /** A write waits for its completion. */
        private final AtomicBoolean busy = new AtomicBoolean();

        Link(BluetoothGatt linkGatt, BluetoothGattCallback appCallback) {
            this.linkGatt = linkGatt;
            this.appCallback = appCallback;
        }

        private void later(Runnable event) {
            Thread caller = Thread.currentThread();
            if (radio.isShutdown()) return; // switched off: nothing answers
            radio.execute(() -> {
                // The app waits for write callbacks right after each write; like a radio, this
                // answers once the writer waits, or after 100 ms.
                long deadline = System.currentTimeMillis() + 100;
                while (caller != Thread.currentThread() && caller.getState() == Thread.State.RUNNABLE
                        && System.currentTimeMillis() < deadline) {
                    Thread.yield();
                }
                if (!shadowOf(linkGatt).isClosed()) event.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                busy.set(false);
                appCallback.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> {
                discovered = true;
                appCallback.onServicesDiscovered(g, status);
            });
        }

        /** False if the write goes nowhere: no link yet, or another write still waits. */
        private boolean accept() {
            return connected && busy.compareAndSet(false, true);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (!accept()) return;
            // Any accepted descriptor write sets the subscription, whichever descriptor it
            // targets. A real peripheral turns on indications only through its client
            // configuration descriptor (CCCD_UUID).
            subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            later(() -> {
                busy.set(false);
                appCallback.onDescriptorWrite(g, descriptor, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!accept()) return;
            byte[] chunk = characteristic.getValue().clone();
            later(() -> {
                busy.set(false);
                if (discovered) appCallback.onCharacteristicWrite(g, characteristic, status);
                receive(chunk);
            });
        }
    }

    // region protocol

    private void receive(byte[] chunk) {
        if (!answering) return;
        synchronized (input) {
            input.write(chunk, 0, chunk.length);
            byte[] data = input.toByteArray();
            int used = parse(data);
            input.reset();
            input.write(data, used, data.length - used);
        }
    }

    /** Handles every complete frame and text line in data; returns how many bytes it used. */
    private int parse(byte[] data) {
        int i = 0;
        while (i < data.length) {
            byte b = data[i];
            if (b == '#' || b == '@') {
                if (data.length < i + 2) return i;
                int length = (data[i + 1] & 0xFF) + 2;
                if (data.length < i + length) return i;
                byte[] frame = Arrays.copyOfRange(data, i, i + length);
                byte[] crc = Crc16.generateControlSum(frame, length - 2);
                if (length >= 7 && crc[0] == frame[length - 2] && crc[1] == frame[length - 1]) {
                    if (b == '#') onFrame(frame);
                    else onControllerFrame(frame);
                    i += length;
                    continue;
                }
            }
            int end = indexOf(data, i, (byte) '\n');
            if (end < 0) return i;
            receivedLines.add(new String(data, i, end + 1 - i, StandardCharsets.ISO_8859_1).trim());
            i = end + 1;
        }
        return i;
    }

    private static int indexOf(byte[] data, int from, byte value) {
        for (int i = from; i < data.length; i++) if (data[i] == value) return i;
        return -1;
    }

    private void onFrame(byte[] frame) {
        String command = new String(frame, 3, 2, StandardCharsets.ISO_8859_1);
        byte[] value = Arrays.copyOfRange(frame, 5, frame.length - 2);
        receivedCommands.add((char) frame[2] + command);
        if (frame[2] == '!') {
            write(command, value);
            reply('!', command, new byte[] {frame[frame.length - 2], frame[frame.length - 1]});
            if (value.length == 0) return; // an action: nothing was stored, so nothing to echo
        }
        reply('?', command, read(command));
    }

    private byte[] read(String command) {
        if (command.equals("SC")) {
            StringBuilder sc = new StringBuilder();
            for (Map.Entry<String, Integer> field : statusWidths.entrySet()) {
                String text = status.get(field.getKey());
                while (text.length() < field.getValue()) text = "0" + text;
                sc.append(text, 0, field.getValue());
            }
            return sc.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        byte[] value = store.get(command);
        return value != null ? value : new byte[0];
    }

    /**
     * Output pairs (PX, 2 bytes) and digital inputs (DX, 1 byte) are written one at a time and
     * land at their own index in the stored list; any other value replaces the stored one. A
     * write with no value is an action: only "ER" changes the store, by clearing the error log.
     */
    private void write(String command, byte[] value) {
        if (value.length == 0) {
            if (command.equals("ER")) {
                store.put("ER", new byte[0]);
                store.put("EA", "0".getBytes(StandardCharsets.ISO_8859_1));
            }
            return;
        }
        byte[] stored = store.get(command);
        int index = -1;
        if (command.equals("PX") && value.length == 2) {
            index = 2 * ((value[0] & 3) + ((value[1] & 0xC0) >> 4));
        } else if (command.equals("DX") && value.length == 1) {
            index = value[0] & 3;
        }
        if (index >= 0 && stored != null) {
            byte[] merged = Arrays.copyOf(stored, Math.max(stored.length, index + value.length));
            System.arraycopy(value, 0, merged, index, value.length);
            store.put(command, merged);
        } else {
            store.put(command, value);
        }
    }

    private void onControllerFrame(byte[] frame) {
        if (frame.length != 8 || frame[2] != 'S') return;
        lastControllerBytes = Arrays.copyOfRange(frame, 3, 6);
        byte[] status = store.getOrDefault("controller", new byte[1]);
        byte[] reply = {'@', 4, 'R', status[0], 0, 0};
        byte[] crc = Crc16.generateControlSum(reply, 4);
        reply[4] = crc[0];
        reply[5] = crc[1];
        indicate(reply);
    }

    private void reply(char mode, String command, byte[] value) {
        byte[] frame = new byte[value.length + 7];
        frame[0] = '#';
        frame[1] = (byte) (frame.length - 2);
        frame[2] = (byte) mode;
        frame[3] = (byte) command.charAt(0);
        frame[4] = (byte) command.charAt(1);
        System.arraycopy(value, 0, frame, 5, value.length);
        byte[] crc = Crc16.generateControlSum(frame, frame.length - 2);
        frame[frame.length - 2] = crc[0];
        frame[frame.length - 1] = crc[1];
        indicate(frame);
    }

    /**
     * Sends data as indications of at most 20 bytes. As on a phone, each sets the value of one
     * characteristic object, so the next may replace it before the app reads it.
     */
    private void indicate(byte[] data) {
        BluetoothGatt current = gatt;
        if (!answering || !subscribed || current == null || shadowOf(current).isClosed()) return;
        // All chunks go to the app back to back on the calling thread, with no wait between them.
        // A real peripheral sends its next indication only after the phone has confirmed the
        // previous one.
        for (int i = 0; i < data.length; i += CHUNK) {
            indicated.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK)));
            app.onCharacteristicChanged(current, indicated);
        }
    }

    private static byte[] decode(String text) {
        if (!text.startsWith("0x")) return text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] bytes = new byte[(text.length() - 2) / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 + 2 * i, 4 + 2 * i), 16);
        }
        return bytes;
    }

    // endregion
}
