/*
 * Drives the MCU configuration screens end to end through the app against host.mcu, whose stored
 * command values are both what each screen must show and where its saves must land. Each test
 * opens a screen from the MCU menu, waits until its fields match the store, edits through taps,
 * long presses or held touches, saves, and checks the store and the received command log. It then
 * reopens the screen to check that the saved value comes back. Timing rests on polling: runUntil
 * waits for a condition, and Host.run advances the app by fixed times, so the order of taps and
 * waits matters.
 */
package com.pelrevex.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrevex.configuration.stubs.Host;
import com.pelrevex.configuration.view.AngleSensorMcuFragment;
import com.pelrevex.configuration.view.BluetoothDevicesFragment;
import com.pelrevex.configuration.view.ConfigurationMcuFragment;
import com.pelrevex.configuration.view.ErrorsMcuFragment;
import com.pelrevex.configuration.view.LidarMcuFragment;
import com.pelrevex.configuration.view.LineAssistMcuFragment;
import com.pelrevex.configuration.view.LineFollowingAlgorithmFragment;
import com.pelrevex.configuration.view.LineFollowingParametersFragment;
import com.pelrevex.configuration.view.SafetyZoneMcuFragment;
import com.pelrevex.configuration.view.SteeringValveFragment;
import com.pelrevex.configuration.view.SteeringWheelFragment;
import com.pelrevex.configuration.view.TractorTypeFragment;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Collections;

/** The MCU configuration screens opened from the MCU menu, against the MCU stand-in. */
public class McuScreensTest extends AppTest {

    @Test
    public void angleSensorSavesPresentReadingAsLimit() {
        // The status reading is set before opening so that the first live reading the screen shows
        // is already 2100.
        host.mcu.setStatus("angle", "2100");
        open(R.id.angleSensor, AngleSensorMcuFragment.class);
        shows(R.id.left, "ML");
        shows(R.id.central, "ZP");
        // Tapping presentAsLeft before this reading arrives would copy whatever the screen last
        // showed, not 2100.
        runUntil("present reading", () -> text(R.id.angleSensorPresentReading).equals("2100"), 5000);
        tap(R.id.presentAsLeft);
        tap(R.id.sensorType);
        save();
        // ST "1" comes from the sensorType tap, which turned the switch on; ML takes the copied
        // reading as text.
        assertEquals("2100", host.mcu.getText("ML"));
        assertEquals("1", host.mcu.getText("ST"));
        reopen(R.id.angleSensor, AngleSensorMcuFragment.class);
        shows(R.id.left, "ML");
        runUntil("sensor type", () -> checked(R.id.sensorType), 5000);
        // After reopening, the switch's checked state only appears once ST has been read back, so
        // this waits for it before comparing the label.
        assertEquals(activity.getString(R.string.config_angle_sensor_build_in), text(R.id.sensorTypeText));
    }

    @Test
    public void angleSensorPresentButtonsBeforeAnyLimitReplyAndWithSensorUnplugged() {
        // An empty ML means the left limit never gets a value, so the left field keeps the
        // no-value text while the right one fills from MR.
        host.mcu.set("ML", "");
        host.mcu.setStatus("angle", "2100");
        open(R.id.angleSensor, AngleSensorMcuFragment.class);
        shows(R.id.right, "MR");
        assertEquals(activity.getString(R.string.live_view_no_value), text(R.id.left));
        runUntil("present reading", () -> text(R.id.angleSensorPresentReading).equals("2100"), 5000);
        tap(R.id.presentAsLeft);
        save();
        // An empty dialog text here means the save ended without a failure message, even though
        // the limit started with no reply.
        assertEquals("", dialogText());
        assertEquals("2100", host.mcu.getText("ML"));

        // A reading of 5 makes the screen show the not-connected text instead of a number, so
        // there is no present reading to copy.
        host.mcu.setStatus("angle", "5");
        runUntil("not connected", () -> text(R.id.angleSensorPresentReading)
                .equals(activity.getString(R.string.config_angle_sensor_not_connected)), 5000);
        tap(R.id.presentAsRight);
        // With the sensor unplugged the present button leaves the right field on its stored value,
        // so no unsaved value is left behind.
        assertEquals(host.mcu.getText("MR"), text(R.id.right));
        assertFalse(((AngleSensorMcuFragment) screen()).hasUnsavedValue());
    }

    @Test
    public void steeringWheelSavesDriveAndRunsCalibrationAndManualSteering() {
        open(R.id.steeringWheel, SteeringWheelFragment.class);
        shows(R.id.torqueOverloadLimit, "MP");
        shows(R.id.driveSpeed, "PS");
        shows(R.id.encoderCalibrationCount, "CC");
        int limit = stored("MP");
        press(R.id.torqueOverloadLimitUp);
        save();
        // One press of the up button raises MP by exactly 1; the stored value is read first so the
        // test works from any starting value.
        assertEquals(String.valueOf(limit + 1), host.mcu.getText("MP"));
        reopen(R.id.steeringWheel, SteeringWheelFragment.class);
        shows(R.id.torqueOverloadLimit, "MP");

        // The calibration toggle starts once however long it is held, and stopping it reads the count.
        hold(R.id.encoderCalibration, 1000);
        assertEquals(activity.getString(R.string.config_steering_wheel_encoder_calibration_stop),
                text(R.id.encoderCalibration));
        // Holding for a whole second still sends !CL only once, so the toggle does not repeat
        // while held.
        assertEquals(1, Collections.frequency(host.mcu.getReceivedCommands(), "!CL"));
        assertFalse(host.mcu.getReceivedCommands().contains("!CR"));
        // CC is changed before the stop tap so the count shown after !CR can only come from
        // reading it again.
        host.mcu.set("CC", "640");
        tap(R.id.encoderCalibration);
        assertTrue(host.mcu.getReceivedCommands().contains("!CR"));
        shows(R.id.encoderCalibrationCount, "CC");

        hold(R.id.manualSteering, 500);
        assertTrue(host.mcu.getReceivedCommands().contains("!WA"));
        // The manual steering hold sent !WA; after release this waits for the first byte of NK to
        // return to 0, the state the test calls drive off.
        runUntil("drive off", () -> host.mcu.get("NK")[0] == 0, 3000);
    }

    @Test
    public void steeringValveSavesValuesAndSwitch() {
        // DT "1" must be in the store before connecting, because the menu picks the valve button
        // over the wheel button from it during the connect.
        host.mcu.set("DT", "1");
        connect(host.mcu);
        runUntil("valve button", () -> view(R.id.steeringValve).isShown() && !view(R.id.steeringWheel).isShown(), 5000);
        open(R.id.steeringValve, SteeringValveFragment.class);
        shows(R.id.aMin, "VA");
        shows(R.id.pGain, "VP");
        // The circuit switch stays disabled until its value has been read, and a tap before that
        // would not change it.
        runUntil("switch enabled", () -> view(R.id.hydraulicCircuitSwitch).isEnabled(), 5000);
        int aMin = stored("VA");
        press(R.id.aMinUp);
        tap(R.id.hydraulicCircuitSwitch);
        save();
        assertEquals(String.valueOf(aMin + 1), host.mcu.getText("VA"));
        // VC "1" comes from the switch tap; VA from the one up press.
        assertEquals("1", host.mcu.getText("VC"));
        reopen(R.id.steeringValve, SteeringValveFragment.class);
        shows(R.id.aMin, "VA");
        runUntil("switch on", () -> checked(R.id.hydraulicCircuitSwitch), 5000);
    }

    @Test
    public void lineAssistSavesTimeAndPotentiometerAndSetsCenter() {
        open(R.id.lineAssist, LineAssistMcuFragment.class);
        shows(R.id.gain, "GN");
        shows(R.id.blankSpaceTime, "BS");
        shows(R.id.potentiometerPosition, "PP");
        host.controller.pause().resume(); // polling goes on after a pause
        host.mcu.set("PP", "77");
        // The new PP value must show after the pause and resume, proving the polling restarted.
        shows(R.id.potentiometerPosition, "PP");
        tap(R.id.centralSet);
        assertTrue(host.mcu.getReceivedCommands().contains("!CP"));
        int time = stored("BS");
        press(R.id.blankSpaceTimeUp);
        tap(R.id.potentiometer);
        // Switching the potentiometer off replaces its position with the not-activated text at
        // once, before any save.
        assertEquals(activity.getString(R.string.config_line_assist_potentiometer_not_activated),
                text(R.id.potentiometerPosition));
        save();
        // BS steps by 100 per press, so one press from, say, 500 stores "600".
        assertEquals(String.valueOf(time + 100), host.mcu.getText("BS"));
        // PC "0" records that the potentiometer was switched off.
        assertEquals("0", host.mcu.getText("PC"));
        reopen(R.id.lineAssist, LineAssistMcuFragment.class);
        shows(R.id.blankSpaceTime, "BS");
        runUntil("potentiometer off", () -> view(R.id.potentiometer).isEnabled(), 5000);
        assertFalse(checked(R.id.potentiometer));
    }

    @Test
    public void lineAssistStepsWithinLimitsAndAsksBeforeLeavingUnsaved() {
        // GN 1 and CH 6 sit on the limits of their steps, so the down and up presses below must
        // leave them where they are.
        host.mcu.set("GN", "1");
        host.mcu.set("CH", "6");
        open(R.id.lineAssist, LineAssistMcuFragment.class);
        shows(R.id.gain, "GN");
        shows(R.id.characteristic, "CH");
        shows(R.id.blankSpaceTime, "BS");
        press(R.id.gainDown);
        press(R.id.characteristicUp);
        assertEquals("1", text(R.id.gain));
        assertEquals("6", text(R.id.characteristic));
        // Presses held at the limit change nothing, so the screen must not report an unsaved
        // value.
        assertFalse(((LineAssistMcuFragment) screen()).hasUnsavedValue());
        int time = stored("BS");
        press(R.id.blankSpaceTimeUp);
        press(R.id.blankSpaceTimeUp);
        // Two presses add 2 × 100, e.g. 500 becomes "700".
        assertEquals(String.valueOf(time + 200), text(R.id.blankSpaceTime));
        // The edited, not yet saved value is drawn in the status text color.
        assertEquals(activity.getColor(R.color.colorStatusText), ((TextView) view(R.id.blankSpaceTime)).getCurrentTextColor());

        activity.onBackPressed();
        // Back only opens the question dialog after the app has run a moment, hence the 200 ms.
        Host.run(200);
        assertEquals(activity.getString(R.string.exit_without_save_question), dialogText());
        tap(activity.getString(R.string.dialog_no));
        assertTrue(screen() instanceof LineAssistMcuFragment);
        activity.onBackPressed();
        Host.run(200);
        tap(activity.getString(R.string.dialog_yes));
        waitForScreen(ConfigurationMcuFragment.class);
        // Leaving with Yes discards the edit: BS keeps its old value and !BS was never sent.
        assertEquals(time, stored("BS"));
        assertFalse(host.mcu.getReceivedCommands().contains("!BS"));
    }

    @Test
    public void safetyZoneSavesZoneAndShowsObstacle() {
        open(R.id.safetyZone, SafetyZoneMcuFragment.class);
        shows(R.id.alertWidth, "AW");
        shows(R.id.obstacleSize, "OS");
        runUntil("switch enabled", () -> view(R.id.zoneEnabled).isEnabled(), 5000);
        host.mcu.setStatus("obstacle", "1");
        // Setting the obstacle status must reach the screen through its live polling, not through
        // a reopen.
        runUntil("obstacle", () -> text(R.id.obstacleInZone).equals("1"), 5000);
        int width = stored("AW");
        int size = stored("OS");
        press(R.id.alertWidthUp);
        press(R.id.obstacleSizeUp);
        tap(R.id.zoneEnabled);
        save();
        // AW steps by 10 and OS by 1 per press, so the stored values rise by those amounts.
        assertEquals(width + 10, stored("AW"));
        assertEquals(size + 1, stored("OS"));
        // SZ "0" comes from the tap that turned the zone switch off.
        assertEquals("0", host.mcu.getText("SZ"));
        reopen(R.id.safetyZone, SafetyZoneMcuFragment.class);
        shows(R.id.alertWidth, "AW");
        runUntil("zone off", () -> view(R.id.zoneEnabled).isEnabled(), 5000);
        assertEquals(activity.getString(R.string.off), text(R.id.zoneEnabledText));
    }

    /** A value off the steps of 10 stops at the bound, not one step past it. */
    @Test
    public void safetyZoneStepsStopAtTheBounds() {
        // 5 is not a multiple of 10, so one step down would pass 0 and must stop there; 695 up by
        // 10 must stop at 700.
        host.mcu.set("AW", "5");
        host.mcu.set("AR", "695");
        open(R.id.safetyZone, SafetyZoneMcuFragment.class);
        shows(R.id.alertWidth, "AW");
        shows(R.id.alertRange, "AR");
        press(R.id.alertWidthDown);
        press(R.id.alertRangeUp);
        assertEquals("0", text(R.id.alertWidth));
        assertEquals("700", text(R.id.alertRange));
    }

    @Test
    public void lidarSavesOffsetAndResetsAdaptation() {
        open(R.id.lidar, LidarMcuFragment.class);
        shows(R.id.positionOffset, "LO");
        shows(R.id.sensitivity, "LS");
        // The status text and the beam quality both come from live readings, so both are awaited
        // together.
        runUntil("sensor status", () -> text(R.id.lidarSensorStatus)
                .equals(activity.getString(R.string.config_lidar_sensor_status_connected))
                && text(R.id.lidarBeamsQuality).equals("85 %"), 5000);
        int offset = stored("LO");
        press(R.id.positionOffsetDown);
        save();
        // One press of the down button lowers LO by 1.
        assertEquals(offset - 1, stored("LO"));

        // LD is changed in the store, and only the refresh tap makes the screen show it, since it
        // is not polled.
        host.mcu.set("LD", "7");
        tap(R.id.refresh);
        shows(R.id.adaptation, "LD");
        tap(R.id.adaptationReset);
        // The reset tap must set LD to 0 in the store and the screen must show the 0 afterwards.
        runUntil("adaptation reset", () -> "0".equals(host.mcu.getText("LD")) && text(R.id.adaptation).equals("0"), 5000);
        reopen(R.id.lidar, LidarMcuFragment.class);
        shows(R.id.positionOffset, "LO");
    }

    @Test
    public void tractorTypeChangesBehindPin() {
        TractorTypeFragment screen = open(R.id.tractorType, TractorTypeFragment.class);
        // The type rows appear only once TX has been read, so the checks wait for the first row to
        // show.
        runUntil("type shown", () -> view(R.id.typeOnlyLineAssist).isShown(), 5000);
        assertTrue(checked(R.id.typeOnlyLineAssist));
        // Other types and the save button stay hidden until the PIN dialog has accepted a PIN.
        assertFalse(view(R.id.typeFendtVario).isShown());
        assertFalse(view(R.id.saveType).isShown());
        tap(R.id.changeType);
        ((EditText) dialog().findViewById(R.id.pin)).setText("4686");
        assertTrue(dialog() != null && !view(R.id.typeFendtVario).isShown());
        ((EditText) dialog().findViewById(R.id.pin)).setText("4687");
        Host.run(100);
        assertNull(dialog());
        assertTrue(view(R.id.typeFendtVario).isShown() && view(R.id.saveType).isShown());
        tap(R.id.typeFendtVario);
        assertTrue(screen.hasUnsavedValue());
        activity.onBackPressed();
        Host.run(200);
        assertEquals(activity.getString(R.string.exit_without_save_question), dialogText());
        tap(activity.getString(R.string.dialog_no));
        // Answering No to the leave question keeps the unsaved pick, so Save can still store it.
        tap(R.id.saveType);
        // The choice is stored as TX "FV", and after that the screen no longer holds an unsaved
        // value.
        runUntil("saved", () -> "FV".equals(host.mcu.getText("TX")) && !screen.hasUnsavedValue(), 5000);
        runUntil("save ended", () -> !overlayShown(), 5000);
        // The type save ends without any dialog.
        assertEquals("", dialogText());
        reopen(R.id.tractorType, TractorTypeFragment.class);
        runUntil("new type shown", () -> view(R.id.typeFendtVario).isShown(), 5000);
        assertTrue(checked(R.id.typeFendtVario));
        // After reopening, only the stored type is listed, so the earlier type row is hidden
        // again.
        assertFalse(view(R.id.typeOnlyLineAssist).isShown());

        tap(R.id.settingsReset);
        assertEquals(activity.getString(R.string.config_tractor_type_reset_settings_info), dialogText());
        tap(activity.getString(R.string.dialog_yes));
        // Confirming the settings reset drops the connection back to the device list, and !RS may
        // arrive after that, hence the wait.
        waitForScreen(BluetoothDevicesFragment.class);
        runUntil("reset sent", () -> host.mcu.getReceivedCommands().contains("!RS"), 3000);
    }

    @Test
    public void lineFollowingParametersTakePresentTurn() {
        open(R.id.lfParameters, LineFollowingParametersFragment.class);
        shows(R.id.axlesDistance, "ZD");
        shows(R.id.leftTurn, "ZL");
        shows(R.id.rightTurn, "ZR");
        tap(R.id.presentTurnAsLeft);
        // The present turn tap copies ZK into the left turn field; the right turn field keeps ZR.
        runUntil("present turn", () -> text(R.id.leftTurn).equals(host.mcu.getText("ZK")), 5000);
        assertEquals(host.mcu.getText("ZR"), text(R.id.rightTurn));
        int distance = stored("ZA");
        press(R.id.laDistanceUp);
        save();
        // Saving stores the copied ZK as ZL.
        assertEquals(host.mcu.getText("ZK"), host.mcu.getText("ZL"));
        assertEquals(distance + 1, stored("ZA"));
        reopen(R.id.lfParameters, LineFollowingParametersFragment.class);
        shows(R.id.leftTurn, "ZL");
        shows(R.id.laDistance, "ZA");
    }

    @Test
    public void lineFollowingAlgorithmShowsLiveValues() {
        open(R.id.lfAlgorithm, LineFollowingAlgorithmFragment.class);
        // LX holds at least four 4-byte ints, read big-endian, as ByteBuffer does by default.
        ByteBuffer lx = ByteBuffer.wrap(host.mcu.get("LX"));
        // The first int is tenths of a degree, e.g. 123 shows as "12.3°"; the second is
        // centimetres shown above "cm"; the third and fourth are shown as they are.
        runUntil("algorithm values", () -> text(R.id.direction).equals(String.format("%.1f°", lx.getInt(0) / 10.0))
                && text(R.id.distance).equals(lx.getInt(4) + "\ncm")
                && text(R.id.generatedAngle).equals(String.valueOf(lx.getInt(8)))
                && text(R.id.actualAngle).equals(String.valueOf(lx.getInt(12))), 5000);
        shows(R.id.potentiometerOffset, "LG");
        shows(R.id.lastCommandTime, "LT");
        // LT is changed while the screen is open, so the second check proves the value is polled.
        host.mcu.set("LT", "135");
        shows(R.id.lastCommandTime, "LT");
    }

    @Test
    public void errorsListAndClear() {
        open(R.id.errors, ErrorsMcuFragment.class);
        // The error list shows the ER text as stored.
        runUntil("error shown", () -> text(R.id.errorsList).equals(host.mcu.getText("ER")), 5000);
        // On this screen the save button is relabelled to clear the log.
        assertEquals(activity.getString(R.string.config_errors_clear), text(R.id.save));
        tap(R.id.save);
        assertTrue(dialogText().startsWith(activity.getString(R.string.config_errors_clear_confirm)));
        tap(activity.getString(R.string.yes));
        // Confirming empties ER; the extra run lets the screen poll and show the empty list, and
        // EA ends as "0".
        runUntil("log cleared", () -> host.mcu.getText("ER").isEmpty(), 5000);
        Host.run(500);
        assertEquals("", text(R.id.errorsList));
        assertEquals("0", host.mcu.getText("EA"));
    }

    @Test
    public void helpShowsEachScreensText() {
        // Each row pairs a menu button with its help text; 0 marks a screen whose help tap opens
        // no dialog, so an empty dialog text is expected.
        int[][] screens = {
                {R.id.angleSensor, R.string.config_angle_sensor_help_mcu},
                {R.id.steeringWheel, R.string.config_steering_wheel_help},
                {R.id.lineAssist, R.string.config_line_assist_help_mcu},
                {R.id.safetyZone, R.string.config_safety_zone_mcu_help},
                {R.id.lidar, R.string.config_lidar_help_mcu},
                {R.id.tractorType, R.string.config_tractor_type_help},
                {R.id.lfParameters, 0},
                {R.id.errors, 0}};
        connect(host.mcu);
        for (int[] s : screens) {
            // Fragment.class matches any screen, including the menu itself, so the next wait is
            // what makes sure the menu has really been left.
            open(s[0], Fragment.class);
            runUntil("screen " + s[0], () -> !(screen() instanceof ConfigurationMcuFragment), 5000);
            tap(R.id.help);
            assertEquals(s[1] == 0 ? "" : activity.getString(s[1]), dialogText());
            // Only an open dialog is closed, since screens marked 0 open none.
            if (dialog() != null) tap(activity.getString(R.string.dialog_close));
            activity.onBackPressed();
            waitForScreen(ConfigurationMcuFragment.class);
        }
    }

    @Test
    public void saveNotConfirmedByTheDeviceFails() {
        open(R.id.lidar, LidarMcuFragment.class);
        shows(R.id.sensitivity, "LS");
        // Help opens at the display's full height, the failure after it at 40% of it.
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        tap(R.id.help);
        // The help dialog's window height equals the display's full pixel height.
        assertEquals(height, dialog().getWindow().getAttributes().height);
        tap(activity.getString(R.string.dialog_close));
        press(R.id.sensitivityUp);
        // With answering turned off the save gets no reply, so it must end with the failure
        // dialog.
        host.mcu.setAnswering(false);
        save();
        assertEquals(activity.getString(R.string.saving_failed), dialogText());
        // The failure dialog is 40 % of the display height cut to an int, e.g. 1920 gives 768.
        assertEquals((int) (height * 0.4), dialog().getWindow().getAttributes().height);
        // A failed save keeps the edit marked as unsaved.
        assertTrue(((LidarMcuFragment) screen()).hasUnsavedValue());
        tap(activity.getString(R.string.dialog_close));
        host.mcu.setAnswering(true);
        activity.onBackPressed();
        Host.run(200);
        // Yes to the leave question drops the unsaved edit so the next screen can be opened from
        // the menu.
        tap(activity.getString(R.string.dialog_yes));

        open(R.id.tractorType, TractorTypeFragment.class);
        runUntil("type shown", () -> view(R.id.typeOnlyLineAssist).isShown(), 5000);
        tap(R.id.changeType);
        ((EditText) dialog().findViewById(R.id.pin)).setText("4687");
        tap(R.id.typeStandard);
        host.mcu.setAnswering(false);
        tap(R.id.saveType);
        runUntil("saving failed", () -> dialogText().equals(activity.getString(R.string.saving_failed)), 5000);
        assertTrue(((TractorTypeFragment) screen()).hasUnsavedValue());
        tap(activity.getString(R.string.dialog_close));
        // The second save gets no reply either, so the overlay is still up when the menu is used.
        tap(R.id.saveType);
        menu(R.id.nav_configuration); // leaves while the save waits for its reply
        // The overlay must still be hidden after leaving, even though that save never got its
        // reply.
        runUntil("overlay hidden after leaving", () -> !overlayShown(), 5000);
    }

    @Test
    public void menuLeftBehindAsksTheNextDeviceNothing() {
        connect(host.mcu);
        waitForScreen(ConfigurationMcuFragment.class);
        // The disconnect button is clicked directly, and Yes to its question returns to the device
        // list.
        activity.findViewById(R.id.disconnect).performClick();
        Host.run(100);
        tap(activity.getString(R.string.dialog_yes));
        waitForScreen(BluetoothDevicesFragment.class);
        // A second device, host.la, is connected after the MCU menu was left.
        connect(host.la);
        Host.run(1000);
        // After a second the new device must not have been asked ?TX, a query the tractor type
        // screen sends.
        assertFalse(host.la.getReceivedCommands().contains("?TX"));
    }

    // region helpers

    /** Connects if needed and opens a screen from the MCU menu by its button. */
    private <T extends Fragment> T open(int button, Class<T> type) {
        // A connection only starts if the MCU menu is not already showing, so calls from the menu
        // do not reconnect.
        if (!(screen() instanceof ConfigurationMcuFragment)) connect(host.mcu);
        // The button can be present in the layout but not yet shown, so both are required before
        // the tap.
        runUntil("menu button " + button, () -> screen() instanceof ConfigurationMcuFragment
                && view(button) != null && view(button).isShown(), 5000);
        tap(button);
        return waitForScreen(type);
    }

    /**
     * Back from a screen to the MCU menu, then the same button again, so the screen reads its
     * values anew.
     */
    private <T extends Fragment> void reopen(int button, Class<T> type) {
        activity.onBackPressed();
        waitForScreen(ConfigurationMcuFragment.class);
        open(button, type);
    }

    /** Waits until the view shows the stand-in's stored value of the command. */
    private void shows(int id, String command) {
        // The value is read from the store on every check, so a value set during the wait is
        // compared as it is now.
        runUntil(command + " shown", () -> text(id).equals(host.mcu.getText(command)), 5000);
    }

    /**
     * Simulates a finger held on a view for ms milliseconds, then lifted.
     */
    private void hold(int id, long ms) {
        View view = view(id);
        long down = SystemClock.uptimeMillis();
        // The down event is made with the current uptime as both its down and event time.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.run(ms);
        // The up event keeps the same down time, so the view sees one gesture lasting ms.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // The extra 100 ms lets the view handle the release before the test checks the results.
        Host.run(100);
    }

    /** Taps Save and waits until the save has ended. */
    private void save() {
        tap(R.id.save);
        // A save sends several commands, so up to 20 s is allowed for its busy overlay to go away.
        runUntil("save ended", () -> !overlayShown(), 20000);
        // The short run after the overlay lets the screen take in the saved values before the test
        // reads them.
        Host.run(200);
    }

    // endregion
}
