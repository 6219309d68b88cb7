/*
 * Drives the virtual controller screen of a connected MCU and checks the three bytes the MCU side
 * last received from it, plus the LEDs and gear text it shows from the replies. Touches are
 * dispatched straight to views inside the controller fragment, and waitForBytes polls the last
 * received frame until it matches or the time runs out. The tests cover the emergency stop flag,
 * each button's own bit, the toolbar stop that ends sending after the screen is gone, the bottom
 * split layout, and steady or blinking LEDs read as sets of drawable ids sampled over time.
 */
package com.pelrevex.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.navigation.NavigationView;
import com.pelrevex.configuration.stubs.Host;
import com.pelrevex.configuration.view.ConfigurationMcuFragment;
import com.pelrevex.configuration.view.EmulatorFragment;
import com.pelrevex.configuration.view.VirtualControllerFragment;
import com.pelrevex.configuration.view.Views;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class VirtualControllerTest extends AppTest {

    /** Emergency stop flag: byte 0 bit 4, set from the controller's start. */
    private static final int STOP_FLAG = 1 << 4;

    @Test
    public void controllerSendsButtonsShowsLedsAndStops() {
        connect(host.mcu);
        waitForScreen(ConfigurationMcuFragment.class);
        menu(R.id.nav_virtual_controller);
        VirtualControllerFragment controller = waitForScreen(VirtualControllerFragment.class);
        // The MCU configuration screen stays added beneath the controller, which is why back
        // returns to it below.
        assertTrue(Views.CONFIGURATION_MCU.getFragment().isAdded());

        // The stand-in answers with its stored status byte: line assist on, gear D.
        byte status = host.mcu.get("controller")[0];
        assertEquals(0x0A, status);
        touch(R.id.up, MotionEvent.ACTION_DOWN);
        waitForBytes(STOP_FLAG | 1 << 2, 0, 0);
        runUntil("gear D", () -> text(R.id.gearboxState).equals("D "), 3000);
        assertEquals(R.drawable.ic_state_blue, led(R.id.lineAssistLed));
        assertEquals(R.drawable.ic_state_off, led(R.id.cruiseLed));
        touch(R.id.up, MotionEvent.ACTION_UP);
        waitForBytes(STOP_FLAG, 0, 0);

        // Back removes the controller only; the sending it started goes on behind the toolbar's stop.
        activity.onBackPressed();
        Host.run(300);
        assertSame(Views.CONFIGURATION_MCU.getFragment(), screen());
        assertFalse(controller.isAdded());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_configuration).isChecked());
        View emergencyStop = activity.findViewById(R.id.emergencyStopToolbar);
        assertEquals(View.VISIBLE, emergencyStop.getVisibility());
        byte[] sending = host.mcu.getLastControllerBytes();
        // The check compares array identity, so it passes once any newer frame is recorded, even
        // one with equal bytes.
        runUntil("still sending", () -> host.mcu.getLastControllerBytes() != sending, 2000);
        emergencyStop.performClick();
        // The toolbar stop's frame carries byte 1 bit 5, the same bit as the controller's own stop
        // button; the same array reference a second later shows that no frame followed it.
        waitForBytes(STOP_FLAG, 1 << 5, 0);
        Host.run(500);
        byte[] last = host.mcu.getLastControllerBytes();
        Host.run(1000);
        assertSame("sending stopped", last, host.mcu.getLastControllerBytes());

        // A screen's own button opens it as a bottom split; after a pause and resume it still sends.
        tap(R.id.mcu);
        tap(R.id.emulator);
        waitForScreen(EmulatorFragment.class);
        tap(R.id.virtualController);
        // The main frame's weight is 0.5 while the controller shares the screen and returns to 0
        // once the split closes.
        runUntil("bottom split", () -> controller.getView() != null && weight() == 0.5f, 3000);
        assertSame(activity.findViewById(R.id.bottom_virtual_controller_frame), controller.getView().getParent());
        // In the split, the container of the selected-device row is hidden and the drawer entry
        // for the controller is not visible.
        assertEquals(View.GONE, ((View) controller.getView().findViewById(R.id.selectedDevice).getParent()).getVisibility());
        assertFalse(nav.getMenu().findItem(R.id.nav_virtual_controller).isVisible());
        // Pausing and resuming the activity must not end the controller's sending.
        host.controller.pause();
        host.controller.resume();
        Host.run(200);
        touch(R.id.down, MotionEvent.ACTION_DOWN);
        waitForBytes(STOP_FLAG | 1 << 3, 0, 0); // the toolbar stop's bit went with its last frame
        touch(R.id.down, MotionEvent.ACTION_UP);
        waitForBytes(STOP_FLAG, 0, 0);
        tap(R.id.virtualController);
        runUntil("split closed", () -> !controller.isAdded() && weight() == 0, 3000);
        assertTrue(nav.getMenu().findItem(R.id.nav_virtual_controller).isVisible());
        assertTrue(screen() instanceof EmulatorFragment);
    }

    @Test
    public void eachButtonSetsItsOwnBitAndTheStopFlagToggles() {
        openFromDrawer();
        // Each row is {view id, byte index, bit}; {R.id.plus, 1, 2}, for example, expects the
        // frame 0x10, 0x04, 0x00.
        int[][] buttons = {
            {R.id.left, 0, 0}, {R.id.right, 0, 1}, {R.id.up, 0, 2}, {R.id.down, 0, 3}, {R.id.gearbox, 0, 5},
            {R.id.arrow, 0, 6}, {R.id.power, 0, 7}, {R.id.lineAssist, 1, 0}, {R.id.cruise, 1, 1},
            {R.id.plus, 1, 2}, {R.id.minus, 1, 3}, {R.id.start, 1, 4}, {R.id.stop, 1, 5}, {R.id.a, 1, 6},
            {R.id.b, 1, 7}, {R.id.c, 2, 0}, {R.id.d, 2, 1}};
        for (int[] button : buttons) {
            int[] expected = {STOP_FLAG, 0, 0};
            // Byte 0 buttons share their byte with the stop flag, so gearbox expects 0x10 | 0x20 =
            // 0x30 there.
            expected[button[1]] |= 1 << button[2];
            touch(button[0], MotionEvent.ACTION_DOWN);
            waitForBytes(expected[0], expected[1], expected[2]);
            touch(button[0], MotionEvent.ACTION_UP);
            waitForBytes(STOP_FLAG, 0, 0);
        }
        // A tap releases the emergency stop, a long press engages it again.
        View emergencyStop = view(R.id.emergencyStop);
        touch(R.id.emergencyStop, MotionEvent.ACTION_DOWN);
        // Releasing the stop clears every bit, so all three bytes are zero and the button turns
        // gray.
        waitForBytes(0, 0, 0);
        assertEquals(R.drawable.button_gray, shadowOf(emergencyStop.getBackground()).getCreatedFromResId());
        touch(R.id.emergencyStop, MotionEvent.ACTION_UP);
        // The long click comes after the touch has ended, and it sets the flag again and turns the
        // button red.
        emergencyStop.performLongClick();
        waitForBytes(STOP_FLAG, 0, 0);
        assertEquals(R.drawable.button_red, shadowOf(emergencyStop.getBackground()).getCreatedFromResId());
    }

    @Test
    public void ledsAreSteadyOrBlinkingByStatusBits() {
        openFromDrawer();
        assertEquals(R.drawable.ic_state_off, led(R.id.powerLed));
        touch(R.id.left, MotionEvent.ACTION_DOWN);
        touch(R.id.left, MotionEvent.ACTION_UP);
        // The power LED stays off until a press has produced replies; this waits for it to turn
        // green.
        runUntil("power LED on with replies", () -> led(R.id.powerLed) == R.drawable.ic_state_green, 3000);
        // Status (each changes the gear from the one before), gear, then cruise, line assist and
        // arrow LEDs: the images each shows over a second.
        Object[][] cases = {
            {0xD1, "R ", blinking(R.drawable.ic_state_green), blinking(R.drawable.ic_state_blue),
                blinking(R.drawable.ic_state_orange)},
            {0x39, "D ", green(), off(), off()},                 // cruise steady beats blink; D beats R
            {0x86, "- ", off(), set(R.drawable.ic_state_blue), set(R.drawable.ic_state_orange)},
        };
        // An expected set with one drawable means a steady LED, and one that also holds
        // ic_state_off means a blinking LED.
        for (Object[] c : cases) {
            // The status goes in as a hex string, so 0xD1 is written as "0xD1".
            host.mcu.set("controller", String.format("0x%02X", (Integer) c[0]));
            runUntil("gear " + c[1], () -> text(R.id.gearboxState).equals(c[1]), 3000);
            Set<Integer> cruise = new HashSet<>(), lineAssist = new HashSet<>(), arrow = new HashSet<>();
            // Sampling every 50 over 1.3 seconds of wall clock is longer than the one-second
            // window, so a blinking LED shows both of its images.
            for (long end = System.currentTimeMillis() + 1300; System.currentTimeMillis() < end; ) {
                Host.run(50);
                cruise.add(led(R.id.cruiseLed));
                lineAssist.add(led(R.id.lineAssistLed));
                arrow.add(led(R.id.arrowLed));
            }
            String name = String.format("status 0x%02X ", (Integer) c[0]);
            assertEquals(name + "cruise", c[2], cruise);
            assertEquals(name + "line assist", c[3], lineAssist);
            assertEquals(name + "arrow", c[4], arrow);
        }
        // Sending stopped by the toolbar's stop and the controller opened again: the power LED stays
        // on for the last reply's two seconds, then goes off.
        activity.onBackPressed();
        Host.run(300);
        // Stops sending before the controller is reopened, so no new reply arrives to keep the
        // power LED on.
        activity.findViewById(R.id.emergencyStopToolbar).performClick();
        menu(R.id.nav_virtual_controller);
        waitForScreen(VirtualControllerFragment.class);
        runUntil("power LED on after reopening", () -> led(R.id.powerLed) == R.drawable.ic_state_green, 1000);
        runUntil("power LED off", () -> led(R.id.powerLed) == R.drawable.ic_state_off, 3000);
    }

    /**
     * Connects the MCU, waits for its configuration screen, then opens the controller from the
     * drawer.
     */
    private void openFromDrawer() {
        connect(host.mcu);
        waitForScreen(ConfigurationMcuFragment.class);
        menu(R.id.nav_virtual_controller);
        waitForScreen(VirtualControllerFragment.class);
    }

    /**
     * Builds an expected set of drawable ids to compare with the sampled ones.
     */
    private static Set<Integer> set(Integer... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static Set<Integer> green() {
        return set(R.drawable.ic_state_green);
    }

    private static Set<Integer> off() {
        return set(R.drawable.ic_state_off);
    }

    /**
     * A blinking LED alternates between its colour and off, so both ids show up in a sample.
     */
    private static Set<Integer> blinking(int on) {
        return set(on, R.drawable.ic_state_off);
    }

    /**
     * Sends an event at 0,0 with the given action to a view inside the controller fragment,
     * recycles it, then gives the app 50 to react; the fragment's view must already exist.
     */
    private void touch(int id, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
        Views.VIRTUAL_CONTROLLER.getFragment().getView().findViewById(id).dispatchTouchEvent(event);
        event.recycle();
        Host.run(50);
    }

    /**
     * Returns the resource id the LED's drawable was created from, read through the Robolectric
     * shadow, so results compare directly with R.drawable ids.
     */
    private int led(int id) {
        ImageView led = Views.VIRTUAL_CONTROLLER.getFragment().getView().findViewById(id);
        return shadowOf(led.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the weight of the main fragment frame, which is the only thing that tells the split
     * apart from the full screen.
     */
    private float weight() {
        return ((LinearLayout.LayoutParams) activity.findViewById(R.id.fragment_frame).getLayoutParams()).weight;
    }

    /**
     * The ints are cast to bytes; the message records the last bytes when it is built, before any
     * waiting, not at the moment of failure.
     */
    private void waitForBytes(int b0, int b1, int b2) {
        byte[] expected = {(byte) b0, (byte) b1, (byte) b2};
        runUntil("controller bytes " + Arrays.toString(expected) + ", last "
                        + Arrays.toString(host.mcu.getLastControllerBytes()),
                () -> Arrays.equals(expected, host.mcu.getLastControllerBytes()), 3000);
    }
}
