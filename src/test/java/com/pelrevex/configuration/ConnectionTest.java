/*
 * Covers the Bluetooth link from the devices list onward: scanning and listing, connecting into
 * the right device menu, disconnecting, losing and regaining the link, the terminal, and how
 * incoming bytes are cut into framed messages. Tests use host.mcu and host.la from AppTest, plus
 * extra DeviceStandIn devices made in a test and shut down in finally blocks. Small helpers read
 * the drawer menu, the title and the screen text. replies registers a listener on the connection
 * service that collects one command's values for later checks.
 */
package com.pelrevex.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SerialListener;
import com.pelrevex.configuration.stubs.DeviceStandIn;
import com.pelrevex.configuration.stubs.Host;
import com.pelrevex.configuration.tools.Crc16;
import com.pelrevex.configuration.view.BluetoothDevicesFragment;
import com.pelrevex.configuration.view.CanBusEngineRpmFragment;
import com.pelrevex.configuration.view.ConfigurationLaFragment;
import com.pelrevex.configuration.view.ConfigurationMcuFragment;
import com.pelrevex.configuration.view.McuConfigurationCanBusFragment;
import com.pelrevex.configuration.view.TerminalFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionTest extends AppTest {

    private Menu drawer() {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private boolean listed(DeviceStandIn device) {
        // A device counts as listed when its name appears anywhere in the screen text, so a name
        // inside a longer one also matches.
        return screenText().contains(device.getName());
    }

    private boolean titled(int status) {
        return title().equals(activity.getString(status));
    }

    /** The values of the command's messages the app reads from now on. */
    private List<String> replies(String command) {
        // The list is copy-on-write, so it can be read while the listener adds to it.
        List<String> replies = new CopyOnWriteArrayList<>();
        activity.getConnectionService().addListener(new SerialListener() {
            public void onConnect() { }
            public void onConnectError(Exception e) { }
            public void onDisconnect() { }
            public void onConnecting() { }
            public void onError(Exception e) { }
            public void onRead(Message message) {
                // Only messages whose command equals the given one are kept, and only their
                // values.
                if (message.command.equals(command)) replies.add(message.value);
            }
        });
        return replies;
    }

    /** The bytes followed by their CRC, as the device frames them. */
    private static String framed(String bytes) {
        // ISO-8859-1 maps each char to one byte, so the CRC covers exactly the frame's bytes;
        // chars above 0xFF are out of range.
        byte[] crc = Crc16.generateControlSum(bytes.getBytes(StandardCharsets.ISO_8859_1), bytes.length());
        // The two CRC bytes are added as chars in the same one-byte mapping, so sendText sends
        // them as raw bytes.
        return bytes + (char) (crc[0] & 0xFF) + (char) (crc[1] & 0xFF);
    }

    /** The toolbar button, confirmed: the devices list shows, disconnected. */
    private void disconnect() {
        activity.findViewById(R.id.disconnect).performClick();
        Host.run(100);
        // The toolbar button first asks for confirmation before it disconnects.
        assertEquals(activity.getString(R.string.disconnect_question), dialogText());
        tap(activity.getString(R.string.dialog_yes));
        waitForScreen(BluetoothDevicesFragment.class);
        assertTrue(titled(R.string.status_disconnected));
    }

    @Test
    public void scanListsEachDeviceOnceAndSaysWhenBluetoothIsOff() {
        runUntil("both listed", () -> listed(host.mcu) && listed(host.la), 5000);
        // The wait lets repeated advertisements come in, so the next check proves that they do not
        // add rows.
        Host.run(1500); // the devices go on advertising
        String text = screenText();
        for (DeviceStandIn device : new DeviceStandIn[] {host.mcu, host.la}) {
            // Equal first and last positions of a name mean it is listed once.
            assertEquals(text, text.indexOf(device.getName()), text.lastIndexOf(device.getName()));
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false); // no scanning with Bluetooth off
        // Pausing and resuming the activity makes the list start scanning again, now with
        // Bluetooth off.
        host.controller.pause().resume();
        Host.run(1000);
        assertTrue(screenText(), screenText().contains(activity.getString(R.string.bluetooth_disabled)));
        assertFalse(listed(host.mcu));
    }

    @Test
    public void scanListsOnlyKnownNamesAndOpensOtherModulesAsMcu() {
        DeviceStandIn module = new DeviceStandIn("EZ-Serial 4F", "00:11:22:33:44:03", "mcu.properties");
        DeviceStandIn headset = new DeviceStandIn("Headset", "00:11:22:33:44:04", "mcu.properties");
        module.advertise();
        headset.advertise();
        try {
            runUntil("module listed", () -> listed(module), 5000);
            // A device whose name the app does not know is never listed, though it advertises.
            assertFalse(listed(headset));
            connect(module);
            waitForScreen(ConfigurationMcuFragment.class);
            // The module, though not host.mcu, opens the MCU menu with backup enabled.
            assertTrue(drawer().findItem(R.id.nav_backup).isEnabled());
        } finally {
            module.shutdown();
            headset.shutdown();
        }
    }

    @Test
    public void aDeviceAdvertisingNoServiceFailsBackToTheList() {
        DeviceStandIn module = new DeviceStandIn("EZ-Serial 5A", "00:11:22:33:44:05", "mcu.properties");
        // Without the service UUID in its advertising, the device is still listed, but connecting
        // to it fails.
        module.setAdvertisingServiceUuid(false);
        module.advertise();
        try {
            runUntil("module listed", () -> listed(module), 5000);
            tap(module.getName());
            runUntil("back on the list", () -> screen() instanceof BluetoothDevicesFragment
                    && titled(R.string.status_disconnected), 10000);
        } finally {
            module.shutdown();
        }
    }

    @Test
    public void connectOpensTheDeviceMenuAndShowsTheLink() {
        runUntil("listed", () -> listed(host.mcu) && listed(host.la), 5000);
        tap(host.mcu.getName());
        // The title shows connecting right after the tap, before the link is up.
        assertTrue(title(), titled(R.string.status_connecting));
        waitForScreen(ConfigurationMcuFragment.class);
        runUntil("connected", () -> titled(R.string.status_connected), 10000);
        // The disconnect button shows the ic_connected drawable, compared by the resource it was
        // made from.
        assertEquals(shadowOf(activity.getDrawable(R.drawable.ic_connected)).getCreatedFromResId(),
                shadowOf(((ImageButton) activity.findViewById(R.id.disconnect)).getDrawable()).getCreatedFromResId());
        byte[] fv = host.mcu.get("FV");
        // The version shown is the name, " v" and the two "FV" bytes joined by a dot, so bytes {1,
        // 4} give " v1.4".
        runUntil("version shown", () -> screenText().contains(host.mcu.getName() + " v" + fv[0] + "." + fv[1]), 5000);
        Menu menu = drawer();
        for (int i = 0; i < menu.size(); i++) {
            // Every drawer item except demo mode is enabled once connected.
            assertEquals(menu.getItem(i).getTitle().toString(), menu.getItem(i).getItemId() != R.id.nav_demo_mode,
                    menu.getItem(i).isEnabled());
        }
        disconnect();
        // Connecting again, no version shows until the device's reply.
        tap(host.mcu.getName());
        assertTrue(title(), titled(R.string.status_connecting));
        waitForScreen(ConfigurationMcuFragment.class);
        // No version from the previous connection is left on the screen.
        assertFalse(screenText(), screenText().contains(" v"));
        runUntil("connected", () -> titled(R.string.status_connected), 10000);
        disconnect();
        connect(host.la);
        waitForScreen(ConfigurationLaFragment.class);
        // The LA device menu shows live view, hides the virtual controller, disables backup and
        // keeps the terminal.
        assertTrue(drawer().findItem(R.id.nav_live_view).isVisible());
        assertFalse(drawer().findItem(R.id.nav_virtual_controller).isVisible());
        assertFalse(drawer().findItem(R.id.nav_backup).isEnabled());
        assertTrue(drawer().findItem(R.id.nav_terminal).isEnabled());
    }

    @Test
    public void disconnectGoesToTheListAndConnectingAgainWorks() {
        runUntil("listed", () -> listed(host.mcu), 5000);
        connect(host.mcu);
        disconnect();
        runUntil("listed again", () -> listed(host.mcu), 5000);
        // The new link is not written to through the old one: the app answers at once, as on the
        // first connection (a write on a link not yet up never completes and holds the app 2.5 s).
        long start = System.currentTimeMillis();
        tap(host.mcu.getName());
        // The tap must return within 2000 ms.
        assertTrue("the app stalled", System.currentTimeMillis() - start < 2000);
        runUntil("connected again", () -> titled(R.string.status_connected), 10000);
        waitForScreen(ConfigurationMcuFragment.class);
    }

    @Test
    public void linkLossLeavesTheScreenThenGoesBackToTheList() {
        runUntil("listed", () -> listed(host.mcu), 5000);
        connect(host.mcu);
        tap(R.id.canBus);
        waitForScreen(McuConfigurationCanBusFragment.class);
        tap(R.id.engineRpm);
        waitForScreen(CanBusEngineRpmFragment.class);
        host.mcu.setAnswering(false);
        // With the device silent, the title turns disconnected within 5 s.
        runUntil("disconnected", () -> titled(R.string.status_disconnected), 5000);
        long lost = System.currentTimeMillis();
        waitForScreen(McuConfigurationCanBusFragment.class);
        // The open CAN screen falls back to the CAN bus menu with a not_connected dialog.
        assertEquals(activity.getString(R.string.not_connected), dialogText());
        runUntil("back on the list", () -> screen() instanceof BluetoothDevicesFragment, 9000);
        long after = System.currentTimeMillis() - lost;
        // The list must follow more than 4 s and less than 9 s after the loss.
        assertTrue("back after " + after + " ms", after > 4000 && after < 9000);
    }

    @Test
    public void linkBackWithinFiveSecondsKeepsTheScreen() {
        runUntil("listed", () -> listed(host.mcu), 5000);
        connect(host.mcu);
        host.mcu.setAnswering(false);
        runUntil("disconnected", () -> titled(R.string.status_disconnected), 5000);
        host.mcu.setAnswering(true);
        runUntil("connected again", () -> titled(R.string.status_connected), 5000);
        // After 6 s the link, back in time, has kept the menu screen and the connected title.
        Host.run(6000);
        assertTrue(screen() instanceof ConfigurationMcuFragment);
        assertTrue(titled(R.string.status_connected));
    }

    @Test
    public void terminalShowsDeviceTextAndSendsTypedLines() {
        runUntil("listed", () -> listed(host.mcu), 5000);
        connect(host.mcu);
        host.mcu.sendText("boot done\r\n"); // kept until the terminal opens
        Host.run(500);
        menu(R.id.nav_terminal);
        TerminalFragment terminal = waitForScreen(TerminalFragment.class);
        // Text received before the terminal opened is shown when it opens.
        assertTrue(screenText().contains("boot done"));
        host.mcu.sendText("engine ready\r\n");
        runUntil("text shown", () -> screenText().contains("engine ready"), 5000);
        ((TextView) terminal.getView().findViewById(R.id.send_text)).setText("status 1");
        tap(R.id.send_btn);
        // Host.runUntil returns a flag instead of failing, so the assertion can add the title and
        // the latest toast.
        boolean sent = Host.runUntil(() -> host.mcu.getReceivedLines().contains("status 1"), 5000);
        assertTrue("not sent; " + title() + ", toast " + ShadowToast.getTextOfLatestToast(), sent);
        host.mcu.setAnswering(false);
        runUntil("disconnected", () -> titled(R.string.status_disconnected), 5000);
        tap(R.id.send_btn);
        // Sending while disconnected shows the connection_info_not_connected toast.
        assertEquals(activity.getString(R.string.connection_info_not_connected), ShadowToast.getTextOfLatestToast());
        runUntil("back on the list", () -> screen() instanceof BluetoothDevicesFragment, 9000);
    }

    @Test
    public void framesLongerThanAChunkArriveWholeAndConfirmedWritesAreNotResent() {
        runUntil("listed", () -> listed(host.mcu), 5000);
        connect(host.mcu);
        List<String> echoes = replies("QQ");
        // A 157-byte frame: eight 20-byte chunks, which the device sends one right after another.
        String value = "0123456789abcdefghij0123456789".repeat(5);
        // sendCommand sends "QQ" with the 150-char value, which the device stores and echoes back.
        activity.getConnectionService().sendCommand("QQ", value);
        runUntil("echoed", () -> echoes.contains(value), 5000);
        assertEquals(value, host.mcu.getText("QQ"));
        Host.run(1500); // ten write timeouts
        // The confirmed write reached the device once, as one "!QQ" command.
        assertEquals(1, Collections.frequency(host.mcu.getReceivedCommands(), "!QQ"));
    }

    @Test
    public void framesTooShortOrNotYetWholeHoldUpNoReply() {
        runUntil("listed", () -> listed(host.mcu), 5000);
        connect(host.mcu);
        // On the terminal, with no status requests, the app asks the device nothing meanwhile.
        menu(R.id.nav_terminal);
        waitForScreen(TerminalFragment.class);
        // Status requests are turned off, so the only frames coming in are the ones this test
        // sends.
        activity.getConnectionService().setMonitoringStatusRequestEnabled(false);
        List<String> replies = replies("QQ");
        // The "@" listener collects controller status frames, checked below.
        List<String> statuses = replies("@");
        // A frame too short to hold a command is no frame.
        host.mcu.sendText(framed("#" + (char) 3 + "?") + framed("#" + (char) 8 + "?QQone"));
        runUntil("reply after a short frame", () -> replies.contains("one"), 3000);
        // A controller status frame whose last byte comes later; its CRC ends in a 0 byte.
        int status = 0;
        while (Crc16.generateControlSum(new byte[] {'@', 4, 'R', (byte) status}, 4)[1] != 0) status++;
        String controller = framed("@" + (char) 4 + "R" + (char) status);
        // substring(0, 5) holds back the last byte of the six-byte status frame, the 0 CRC byte.
        host.mcu.sendText(framed("#" + (char) 8 + "?QQtwo") + controller.substring(0, 5));
        runUntil("reply before a cut status frame", () -> replies.contains("two"), 3000);
        // No status is read while its frame is incomplete, even though its first five bytes
        // arrived.
        assertTrue(statuses.isEmpty());
        host.mcu.sendText(controller.substring(5));
        // The status is read once, only when its last byte arrives.
        runUntil("status read once whole", () -> statuses.size() == 1, 3000);
    }
}
