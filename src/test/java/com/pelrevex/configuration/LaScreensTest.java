/*
 * Drives the LA configuration screens and the live view against host.la: each test seeds values or
 * status fields on the device, opens a screen from the LA menu through open, steps values with
 * press or toggles with tap, saves, and polls with stored until the device holds the new text,
 * then goes back and reopens to see the values read back. Screen values are compared as text, and
 * unsaved reads a field's text colour, so a saved edit shows as a colour change. Saves and status
 * updates complete only as the host runs, so every check on screen or device goes through runUntil
 * with a time limit.
 */
package com.pelrevex.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrevex.configuration.stubs.Host;
import com.pelrevex.configuration.view.AngleSensorLaFragment;
import com.pelrevex.configuration.view.BluetoothDevicesFragment;
import com.pelrevex.configuration.view.ConfigurationLaFragment;
import com.pelrevex.configuration.view.LidarLaFragment;
import com.pelrevex.configuration.view.LineAssistLaFragment;
import com.pelrevex.configuration.view.LiveViewLaFragment;
import com.pelrevex.configuration.view.ManualSteeringFragment;
import com.pelrevex.configuration.view.OutputsFragment;
import com.pelrevex.configuration.view.PotentiometerAndButtonFragment;
import com.pelrevex.configuration.view.SafetyZoneLaFragment;
import com.pelrevex.configuration.view.StatisticsFragment;

import org.junit.Test;

/** The LA configuration screens and the live view, connected to the LA stand-in. */
public class LaScreensTest extends AppTest {

    /** Connects to the LA stand-in unless connected, and opens a screen from the LA menu. */
    private <T extends Fragment> T open(String button, Class<T> type) {
        // Connects only while the device list shows, so a second open after back reuses the
        // connection.
        if (screen() instanceof BluetoothDevicesFragment) connectLa();
        waitForScreen(ConfigurationLaFragment.class);
        tap(button);
        return waitForScreen(type);
    }

    private void connectLa() {
        // Waits up to 10 s for the device name to appear in the list before connecting, since the
        // list fills as the host runs.
        runUntil("LA listed", () -> screenText().contains(host.la.getName()), 10000);
        connect(host.la);
    }

    /** Back to the LA menu, once a save has finished. */
    private void back() {
        runUntil("save finished", () -> !overlayShown(), 5000);
        activity.onBackPressed();
        Host.run(100);
        // back also asserts that no question was asked, so it is only for screens with nothing
        // unsaved.
        assertNull("no question", dialog());
        waitForScreen(ConfigurationLaFragment.class);
    }

    private void shows(int id, String text) {
        // shows polls up to 5 s for the field's text to equal the expected string; the label names
        // the id and text for a timeout message.
        runUntil(id + " shows " + text, () -> text.equals(text(id)), 5000);
    }

    private void stored(String command, String text) {
        runUntil(command + " stored " + text, () -> text.equals(host.la.getText(command)), 5000);
    }

    private boolean unsaved(int id) {
        // A field counts as unsaved only while its text colour is colorStatusText; any other
        // colour counts as saved.
        return ((TextView) view(id)).getCurrentTextColor() == activity.getColor(R.color.colorStatusText);
    }

    private void help(int text) {
        tap(R.id.help);
        assertEquals(activity.getString(text), dialogText());
        // Dismissing the help dialog lets the following presses and taps reach the screen.
        dialog().dismiss();
    }

    private static String plus(String number, int step) {
        // Adds a step to a decimal text, e.g. plus("12", -1) gives "11"; a non-integer text throws
        // NumberFormatException.
        return String.valueOf(Integer.parseInt(number) + step);
    }

    @Test
    public void lineAssistGainSaved() {
        open("Line assist", LineAssistLaFragment.class);
        String gain = host.la.getText("GN");
        shows(R.id.gain, gain);
        help(R.string.config_line_assist_help);
        press(R.id.gainUp);
        assertEquals(plus(gain, 1), text(R.id.gain));
        assertTrue(unsaved(R.id.gain));
        tap(R.id.save);
        stored("GN", plus(gain, 1));
        // The unsaved colour clears once the device has stored the value, without leaving the
        // screen.
        assertFalse(unsaved(R.id.gain));
        back();
        open("Line assist", LineAssistLaFragment.class);
        shows(R.id.gain, plus(gain, 1));
    }

    @Test
    public void angleSensorSaved() {
        // RR 0 makes reverse reading start Off, so one tap turns it On and stores "1".
        host.la.set("RR", "0");
        open("Angle sensor", AngleSensorLaFragment.class);
        String central = host.la.getText("ZP"), left = host.la.getText("AL"), deadBand = host.la.getText("DB");
        shows(R.id.central, central);
        shows(R.id.left, left);
        shows(R.id.deadBand, deadBand);
        shows(R.id.reversReadingText, "Off");
        host.la.setStatus("angle", "1500");
        shows(R.id.angleSensorPresentReading, "1500");
        help(R.string.config_angle_sensor_help_la);
        press(R.id.centralUp);
        press(R.id.leftDown);
        press(R.id.deadBandUp);
        tap(R.id.reversReading);
        // Each of the four edits must be marked unsaved independently before Save.
        assertTrue(unsaved(R.id.central) && unsaved(R.id.left) && unsaved(R.id.deadBand) && unsaved(R.id.reversReadingText));
        tap(R.id.save);
        stored("ZP", plus(central, 1));
        stored("AL", plus(left, -1));
        stored("DB", plus(deadBand, 1));
        stored("RR", "1");
        back();
        open("Angle sensor", AngleSensorLaFragment.class);
        shows(R.id.central, plus(central, 1));
        shows(R.id.left, plus(left, -1));
        shows(R.id.deadBand, plus(deadBand, 1));
        shows(R.id.reversReadingText, "On");
    }

    @Test
    public void lidarSavedAndAdaptationReset() {
        // lidarStatus 1 shows as "Connected"; quality is shown with a " %" suffix.
        host.la.setStatus("lidarStatus", "1");
        open("Lidar", LidarLaFragment.class);
        String sensitivity = host.la.getText("LS"), offset = host.la.getText("LO");
        shows(R.id.sensitivity, sensitivity);
        shows(R.id.positionOffset, offset);
        shows(R.id.lidarSensorStatus, "Connected");
        host.la.setStatus("lidarQuality", "85");
        shows(R.id.lidarBeamsQuality, "85 %");
        help(R.string.config_lidar_help);
        press(R.id.sensitivityUp);
        press(R.id.positionOffsetDown);
        assertTrue(unsaved(R.id.sensitivity) && unsaved(R.id.positionOffset));
        tap(R.id.save);
        stored("LS", plus(sensitivity, 1));
        stored("LO", plus(offset, -1));
        // The offset's colour may change after its stored value, so it is awaited separately.
        runUntil("offset shown as saved", () -> !unsaved(R.id.positionOffset), 3000);
        // LD changes on the device behind the screen; only Refresh brings 7 in, and the reset then
        // stores and shows 0.
        host.la.set("LD", "7");
        tap(R.id.refresh);
        shows(R.id.adaptation, "7");
        tap(R.id.adaptationReset);
        stored("LD", "0");
        shows(R.id.adaptation, "0");
        back();
        open("Lidar", LidarLaFragment.class);
        shows(R.id.sensitivity, plus(sensitivity, 1));
        shows(R.id.positionOffset, plus(offset, -1));
    }

    @Test
    public void potentiometerCentralPositionSaved() {
        open("Potentiometer and button", PotentiometerAndButtonFragment.class);
        String central = host.la.getText("CP");
        shows(R.id.centralPosition, central);
        host.la.setStatus("potentiometer", "177");
        host.la.setStatus("button", "1");
        shows(R.id.potentiometerPosition, "177");
        shows(R.id.buttonState, "1");
        help(R.string.config_potentiometer_and_button_help);
        press(R.id.centralPositionUp);
        assertTrue(unsaved(R.id.centralPosition));
        tap(R.id.save);
        stored("CP", plus(central, 1));
        assertFalse(unsaved(R.id.centralPosition));
        back();
        open("Potentiometer and button", PotentiometerAndButtonFragment.class);
        shows(R.id.centralPosition, plus(central, 1));
    }

    @Test
    public void manualSteeringDrivesWhileHeld() {
        open("Manual steering", ManualSteeringFragment.class);
        host.la.setStatus("angle", "1999");
        shows(R.id.angleSensorPosition, "1999");
        help(R.string.config_manual_steering_help);
        String[] commands = {"VL", "VC", "VR"};
        int[] buttons = {R.id.manualLeft, R.id.manualCenter, R.id.manualRight};
        for (int i = 0; i < 3; i++) {
            touch(buttons[i], MotionEvent.ACTION_DOWN);
            // Pressing a valve button stores the one-character string "\1" on the device and
            // releasing stores "\0", for left, centre and right in turn.
            stored(commands[i], "\1");
            touch(buttons[i], MotionEvent.ACTION_UP);
            stored(commands[i], "\0");
        }
        // A gesture the parent takes over ends with a cancel instead of an up: the valve stops too.
        touch(R.id.manualLeft, MotionEvent.ACTION_DOWN);
        stored("VL", "\1");
        touch(R.id.manualLeft, MotionEvent.ACTION_CANCEL);
        stored("VL", "\0");
        // Released after the screen has paused: the valve stops too.
        touch(R.id.manualRight, MotionEvent.ACTION_DOWN);
        stored("VR", "\1");
        // Pausing the controller before the release checks that a release after the screen pauses
        // still stops the valve.
        host.controller.pause();
        touch(R.id.manualRight, MotionEvent.ACTION_UP);
        stored("VR", "\0");
        host.controller.resume();
    }

    @Test
    public void leavingDuringASaveStillEndsIt() {
        // The same save-then-leave sequence runs on three screens with different value commands.
        saveAndLeave("Lidar", LidarLaFragment.class, R.id.positionOffsetDown, R.id.positionOffset, "LO");
        saveAndLeave("Angle sensor", AngleSensorLaFragment.class, R.id.leftDown, R.id.left, "AL");
        saveAndLeave("Safety zone", SafetyZoneLaFragment.class, R.id.widthUp, R.id.width, "ZW");
    }

    /** Steps a value saved after the save's first pause, taps Save and leaves by the drawer at once. */
    private void saveAndLeave(String button, Class<? extends Fragment> type, int step, int field, String command) {
        open(button, type);
        shows(field, host.la.getText(command));
        press(step);
        // The edited text is captured before leaving, since the field is gone afterwards.
        String edited = text(field);
        tap(R.id.save);
        menu(R.id.nav_configuration);
        // The device must still receive the edited value although the screen was left right after
        // Save.
        stored(command, edited);
        runUntil("overlay hidden", () -> !overlayShown(), 3000);
    }

    @Test
    public void safetyZoneSaved() {
        host.la.set("SZ", "1");
        open("Safety zone", SafetyZoneLaFragment.class);
        String width = host.la.getText("ZW"), range = host.la.getText("ZR");
        shows(R.id.zoneEnabledText, "On");
        shows(R.id.width, width);
        shows(R.id.range, range);
        help(R.string.config_safety_zone_la_help);
        tap(R.id.zoneEnabled);
        press(R.id.widthUp);
        press(R.id.rangeDown);
        assertTrue(unsaved(R.id.zoneEnabledText) && unsaved(R.id.width) && unsaved(R.id.range));
        tap(R.id.save);
        // The tap toggles SZ from 1 to 0, stored as "0" and shown Off on reopening.
        stored("SZ", "0");
        stored("ZW", plus(width, 1));
        stored("ZR", plus(range, -1));
        back();
        open("Safety zone", SafetyZoneLaFragment.class);
        shows(R.id.zoneEnabledText, "Off");
        shows(R.id.width, plus(width, 1));
        shows(R.id.range, plus(range, -1));
        host.la.setStatus("obstacle", "1");
        shows(R.id.obstacleInZone, "1");
    }

    @Test
    public void outputsSaved() {
        host.la.set("DP", "1");
        host.la.set("BB", "0");
        open("Outputs", OutputsFragment.class);
        shows(R.id.auxText, "On");
        shows(R.id.babCustomText, "Off");
        help(R.string.config_outputs_help);
        tap(R.id.aux);
        tap(R.id.babCustom);
        assertTrue(unsaved(R.id.auxText) && unsaved(R.id.babCustomText));
        tap(R.id.save);
        // Leaving does not cut the save short: both DP and BB must still be stored.
        menu(R.id.nav_configuration); // leaves during the save's pause before BB
        stored("DP", "0");
        stored("BB", "1");
        runUntil("overlay hidden", () -> !overlayShown(), 3000);
        open("Outputs", OutputsFragment.class);
        shows(R.id.auxText, "Off");
        shows(R.id.babCustomText, "On");
    }

    @Test
    public void statisticsShowWorkingTime() {
        open("Statistics", StatisticsFragment.class);
        // WT counts tenths of hours: 12345 / 10.0 gives 1234.5, formatted "1234.5h" with the same
        // default locale on both sides.
        shows(R.id.workingTime, String.format("%.1fh", Integer.parseInt(host.la.getText("WT")) / 10.0));
        help(R.string.config_statistics_help);
        // WT changes while the screen is open; the new time is expected only after reopening.
        host.la.set("WT", "12345");
        back();
        open("Statistics", StatisticsFragment.class);
        shows(R.id.workingTime, String.format("%.1fh", 1234.5));
    }

    @Test
    public void liveViewFollowsStatus() {
        connectLa();
        menu(R.id.nav_live_view);
        waitForScreen(LiveViewLaFragment.class);
        assertEquals("Device: " + host.la.getName(), text(R.id.selectedDevice));
        // Each row holds a status key, the value set and the text expected; working 3 is shown as
        // "Both lines".
        String[][] changes = {{"angle", "1234", "1234"}, {"potentiometer", "201", "201"}, {"button", "1", "1"},
                {"leftValve", "1", "1"}, {"rightValve", "1", "1"}, {"lidarQuality", "75", "75"},
                {"lidarStatus", "0", "0"}, {"obstacle", "1", "1"}, {"working", "3", "Both lines"}};
        int[] fields = {R.id.angleSensorPosition, R.id.potentiometerPosition, R.id.buttonState, R.id.leftValve,
                R.id.rightValve, R.id.lidarReadingQuality, R.id.lidarStatus, R.id.safetyZoneObstacle, R.id.workingStatus};
        // All statuses are set before any is checked, so the view must reflect every change
        // together.
        for (String[] change : changes) host.la.setStatus(change[0], change[1]);
        for (int i = 0; i < fields.length; i++) shows(fields[i], changes[i][2]);
    }

    @Test
    public void steppersStopAtTheirLimits() {
        // Seeds each value at its limit, so a press towards it must leave the value unchanged.
        host.la.set("GN", "50");
        host.la.set("AL", "4096");
        host.la.set("DB", "0");
        host.la.set("CP", "255");
        host.la.set("ZW", "400");
        host.la.set("ZR", "0");
        open("Line assist", LineAssistLaFragment.class);
        stopsAt(R.id.gainUp, R.id.gain, "50");
        back();
        open("Angle sensor", AngleSensorLaFragment.class);
        stopsAt(R.id.leftUp, R.id.left, "4096");
        stopsAt(R.id.deadBandDown, R.id.deadBand, "0");
        back();
        open("Potentiometer and button", PotentiometerAndButtonFragment.class);
        stopsAt(R.id.centralPositionUp, R.id.centralPosition, "255");
        back();
        open("Safety zone", SafetyZoneLaFragment.class);
        stopsAt(R.id.widthUp, R.id.width, "400");
        stopsAt(R.id.rangeDown, R.id.range, "0");
    }

    private void stopsAt(int button, int field, String limit) {
        shows(field, limit);
        press(button);
        assertEquals(limit, text(field));
        // A press at the limit must not mark the field unsaved.
        assertFalse(unsaved(field));
    }

    @Test
    public void unsavedEditAsksBeforeLeaving() {
        host.la.set("DP", "1");
        host.la.set("RR", "0");
        open("Outputs", OutputsFragment.class);
        shows(R.id.auxText, "On");
        tap(R.id.aux);
        activity.onBackPressed();
        Host.run(100);
        assertEquals(activity.getString(R.string.exit_without_save_question), dialogText());
        tap(activity.getString(R.string.dialog_no));
        assertTrue(screen() instanceof OutputsFragment);
        tap(R.id.aux); // back to the device's state: nothing left to save
        back();
        open("Angle sensor", AngleSensorLaFragment.class);
        shows(R.id.reversReadingText, "Off");
        tap(R.id.reversReading);
        activity.onBackPressed();
        Host.run(100);
        assertEquals(activity.getString(R.string.exit_without_save_question), dialogText());
        tap(activity.getString(R.string.dialog_no));
        tap(R.id.reversReading);
        back();
        open("Safety zone", SafetyZoneLaFragment.class);
        String width = host.la.getText("ZW");
        shows(R.id.width, width);
        // Up, up, down leaves a net +1, so the width is still unsaved.
        press(R.id.widthUp);
        press(R.id.widthUp);
        press(R.id.widthDown);
        assertTrue(unsaved(R.id.width));
        activity.onBackPressed();
        Host.run(100);
        // Yes leaves without saving: ZW keeps its value and no "!ZW" command was ever received.
        tap(activity.getString(R.string.dialog_yes));
        waitForScreen(ConfigurationLaFragment.class);
        assertEquals(width, host.la.getText("ZW"));
        assertFalse(host.la.getReceivedCommands().contains("!ZW"));
    }

    @Test
    public void statusReadingsDecoded() {
        open("Angle sensor", AngleSensorLaFragment.class);
        host.la.setStatus("angle", "5");
        // An angle of 5 shows the not-connected text, while 6 shows as the number itself.
        shows(R.id.angleSensorPresentReading, activity.getString(R.string.config_angle_sensor_not_connected));
        host.la.setStatus("angle", "6");
        shows(R.id.angleSensorPresentReading, "6");
        back();
        open("Lidar", LidarLaFragment.class);
        host.la.setStatus("lidarStatus", "0");
        shows(R.id.lidarSensorStatus, activity.getString(R.string.config_lidar_sensor_status_disconnected));
        menu(R.id.nav_live_view);
        waitForScreen(LiveViewLaFragment.class);
        host.la.setStatus("working", "7");
        // working 7 shows the no-value text, while 1 shows the left-line text.
        shows(R.id.workingStatus, activity.getString(R.string.live_view_no_value));
        host.la.setStatus("working", "1");
        shows(R.id.workingStatus, activity.getString(R.string.live_view_working_status_left_line));
    }

    @Test
    public void unansweredSaveEndsInNotConnected() {
        open("Line assist", LineAssistLaFragment.class);
        String gain = host.la.getText("GN");
        shows(R.id.gain, gain);
        press(R.id.gainUp);
        // The device stops answering, so the save cannot complete.
        host.la.setAnswering(false);
        tap(R.id.save);
        // Allows 8 s for the unanswered save to give up and report not connected, leaving the
        // screen.
        runUntil("not connected told", () -> activity.getString(R.string.not_connected).equals(dialogText()), 8000);
        assertFalse(screen() instanceof LineAssistLaFragment);
        // GN keeps its value because the stepped gain was never stored.
        assertEquals(gain, host.la.getText("GN"));
    }
}
