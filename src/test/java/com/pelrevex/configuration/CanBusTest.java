/*
 * Drives each CAN bus configuration screen end to end against the device object host.mcu. A test
 * opens a screen through the configuration menu and waits until its fields match the values the
 * device stores. It then edits them through selectors or typed text, saves, checks the device's
 * store, and reopens the screen to see the saved values again. The helpers share AppTest's
 * activity and host and must be called in order: open connects and enters; reopen and
 * reopenAfterFailure start from an open CAN screen; choose and backOutOfSelector return to the
 * screen class they are given. The later tests cover input rules, the unsaved-edit dialog, saves
 * the device never confirms, and saves left midway through the drawer.
 */
package com.pelrevex.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ProgressBar;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SelectorItem;
import com.pelrevex.configuration.model.SerialListener;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.settings.CanBusSettings;
import com.pelrevex.configuration.stubs.Host;
import com.pelrevex.configuration.view.CanBusEngineRpmFragment;
import com.pelrevex.configuration.view.CanBusEngineTemperatureFragment;
import com.pelrevex.configuration.view.CanBusFuelLevelFragment;
import com.pelrevex.configuration.view.CanBusIsobusFragment;
import com.pelrevex.configuration.view.CanBusPtoFragment;
import com.pelrevex.configuration.view.CanBusPtoStateFragment;
import com.pelrevex.configuration.view.CanBusSettingsFragment;
import com.pelrevex.configuration.view.CanBusShiftGearPositionFragment;
import com.pelrevex.configuration.view.CanBusSteeringAngleFragment;
import com.pelrevex.configuration.view.CanBusVehicleSpeedFragment;
import com.pelrevex.configuration.view.McuConfigurationCanBusFragment;
import com.pelrevex.configuration.view.SelectorFragment;

import org.junit.Test;

public class CanBusTest extends AppTest {

    @Test
    public void settingsShowsAndSavesChoices() {
        open(R.id.settings, CanBusSettingsFragment.class);
        // The expected labels come from the device's current numeric "CM" and "CI" texts, not
        // fixed strings, so the test holds whatever values the device starts with.
        String checking = CanBusSettings.CanBusConnectionChecking.valueOf(Integer.valueOf(host.mcu.getText("CM"))).label;
        String idType = CanBusSettings.IdType.valueOf(Integer.valueOf(host.mcu.getText("CI"))).label;
        // The speed field shows the device's "CS" text plus " kbps", so a stored "250" would show
        // as "250 kbps".
        runUntil("stand-in values shown", () -> text(R.id.connectionChecking).equals(checking)
                && text(R.id.speed).equals(host.mcu.getText("CS") + " kbps") && text(R.id.type).equals(idType), 5000);
        choose(R.id.speed, "500", CanBusSettingsFragment.class);
        // This is a second selector trip, so the speed chosen just before must still be shown when
        // the screen comes back, as the next line checks.
        choose(R.id.connectionChecking, "Inactive", CanBusSettingsFragment.class);
        assertEquals("500 kbps", text(R.id.speed));
        save();
        assertEquals("500", host.mcu.getText("CS"));
        // Choosing the label "Inactive" stores "0" under "CM", so the device keeps the choice's
        // number and not its label.
        assertEquals("0", host.mcu.getText("CM"));
        // The screen is left and entered again, so the values below come from fresh device reads
        // and not from the old screen's fields.
        reopen(R.id.settings, CanBusSettingsFragment.class);
        runUntil("saved values shown again", () -> text(R.id.speed).equals("500 kbps")
                && text(R.id.connectionChecking).equals("Inactive") && text(R.id.type).equals(idType), 5000);
    }

    @Test
    public void steeringAngleShowsAndSavesFrameAndBytes() {
        // A known present reading gives the reading field a fixed value to match, since it is not
        // one of the base values.
        host.mcu.set("PC", "-125");
        open(R.id.steeringAngle, CanBusSteeringAngleFragment.class);
        waitForBaseValues("PF", "PL", "PH");
        // The least byte reading is the device's "P1" byte at index 3, written by
        // Integer.toHexString with no padding, so 0x0a shows as "a".
        runUntil("reading and detection shown", () -> text(R.id.presentReading).equals("-125")
                && text(R.id.frameDetection).equals(activity.getString(R.string.config_can_bus_frame_id_detected))
                && text(R.id.leastByteReading).equals(Integer.toHexString(host.mcu.get("P1")[3])), 3000);
        ((TextView) view(R.id.frameId)).setText("18ff01aa");
        // The frame id was set just before this, so the two selector trips below must come back
        // with the typed id intact.
        choose(R.id.leastByte, "7", CanBusSteeringAngleFragment.class);
        choose(R.id.mostByte, "8", CanBusSteeringAngleFragment.class);
        assertEquals("18ff01aa", text(R.id.frameId));
        save();
        assertEquals("7", host.mcu.getText("PL"));
        assertEquals("8", host.mcu.getText("PH"));
        // hex turns the four stored bytes back into eight lowercase digits, so "18ff01aa"
        // round-trips byte for byte: 0x18, 0xff, 0x01, 0xaa.
        assertEquals("18ff01aa", hex(host.mcu.get("PF")));
        reopen(R.id.steeringAngle, CanBusSteeringAngleFragment.class);
        waitForBaseValues("PF", "PL", "PH");
        assertEquals("7", text(R.id.leastByte));
    }

    @Test
    public void vehicleSpeedSavesScaleAndLimit() {
        // The present reading is shown in tenths: "523" is divided by ten and shown as "52.3
        // km/h".
        host.mcu.set("VC", "523");
        open(R.id.speed, CanBusVehicleSpeedFragment.class);
        waitForBaseValues("VF", "VL", "VH");
        runUntil("speed values shown", () -> text(R.id.speedScale).equals(host.mcu.getText("VK"))
                && text(R.id.speedLimit).equals(activity.getString(R.string.config_can_bus_speed_limit_1))
                && text(R.id.presentReading).equals("52.3 km/h"), 5000);
        // Typed capitals are refused, since the save compares the text with the reply in small letters.
        TextView frameId = view(R.id.frameId);
        assertTrue(frameId.requestFocus());
        InputConnection keys = frameId.onCreateInputConnection(new EditorInfo());
        // The whole current text is selected first, so the commit replaces the frame id instead of
        // inserting into it.
        keys.setSelection(0, frameId.length());
        keys.commitText("18FEF1A2", 1);
        // Only the digits 1, 8, 1, 2 of "18FEF1A2" get through, and "1812" is padded on the left
        // to eight digits, giving "00001812".
        assertEquals("00001812", text(R.id.frameId));
        type(R.id.speedScale, "150");
        choose(R.id.speedLimit, activity.getString(R.string.config_can_bus_speed_limit_3), CanBusVehicleSpeedFragment.class);
        assertEquals("150", text(R.id.speedScale));
        save();
        assertEquals("150", host.mcu.getText("VK"));
        // The third speed limit choice is stored as "3" under "VR", a command that is not one of
        // the base values waited for above.
        assertEquals("3", host.mcu.getText("VR"));
        assertEquals("00001812", hex(host.mcu.get("VF")));
        reopen(R.id.speed, CanBusVehicleSpeedFragment.class);
        waitForBaseValues("VF", "VL", "VH");
        runUntil("saved values shown again", () -> text(R.id.speedScale).equals("150")
                && text(R.id.speedLimit).equals(activity.getString(R.string.config_can_bus_speed_limit_3)), 5000);
    }

    @Test
    public void isobusSendsCurvatureAndOnController() {
        open(R.id.isobusSteering, CanBusIsobusFragment.class);
        // Pressing the on-controller button makes the device store "1" under "IO".
        press(R.id.onController);
        runUntil("on controller sent", () -> "1".equals(host.mcu.getText("IO")), 3000);
        SeekBar curvature = (SeekBar) view(R.id.curvature);
        // The slider is held before it moves, so the screen keeps sending the curvature while it
        // is held.
        touch(R.id.curvature, MotionEvent.ACTION_DOWN);
        // A progress of 32768 + 1200 reaches the device as "1200", so the value sent is the
        // progress minus 32768.
        curvature.setProgress(32768 + 1200);
        runUntil("curvature sent while held", () -> "1200".equals(host.mcu.getText("IC")), 3000);
        touch(R.id.curvature, MotionEvent.ACTION_CANCEL);
        // After the release, the shown curvature keeps the same offset value as the one sent.
        assertEquals("1200", text(R.id.curvatureValue));
        // Released before the first periodic send: the released position still goes out.
        curvature.setProgress(32768 - 500);
        // Down and cancel come in one call, with no wait between them for a periodic send.
        touch(R.id.curvature, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
        runUntil("released curvature sent", () -> "-500".equals(host.mcu.getText("IC")), 3000);
        // Held, through the window, while the screen is left: the slider then gets a cancel.
        int[] at = new int[2];
        // The slider's window position is taken so the down event, sent through the decor view,
        // lands on its centre as a real touch would.
        curvature.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                at[0] + curvature.getWidth() / 2f, at[1] + curvature.getHeight() / 2f, 0));
        // The finger is never lifted before the drawer opens another screen; the test only asserts
        // that the screen changed.
        menu(R.id.nav_configuration);
        assertFalse(screen() instanceof CanBusIsobusFragment);
    }

    @Test
    public void ptoSavesScaleAndStateThreshold() {
        open(R.id.pto, CanBusPtoFragment.class);
        waitForBaseValues("WF", "WL", "WH");
        // The PTO reading field shows the device's "WC" text unchanged, with no unit or scaling.
        runUntil("pto values shown", () -> text(R.id.rpmScale).equals(host.mcu.getText("WK"))
                && text(R.id.readStateRpm).equals(activity.getString(R.string.config_can_bus_pto_read_state_1))
                && text(R.id.presentReading).equals(host.mcu.getText("WC")), 5000);
        type(R.id.rpmScale, "110");
        choose(R.id.readStateRpm, activity.getString(R.string.config_can_bus_pto_read_state_2), CanBusPtoFragment.class);
        save();
        assertEquals("110", host.mcu.getText("WK"));
        // The read-state choice is stored under "PT", not under a "W" command like the other PTO
        // values.
        assertEquals("2", host.mcu.getText("PT"));
        reopen(R.id.pto, CanBusPtoFragment.class);
        waitForBaseValues("WF", "WL", "WH");
        runUntil("saved values shown again", () -> text(R.id.rpmScale).equals("110")
                && text(R.id.readStateRpm).equals(activity.getString(R.string.config_can_bus_pto_read_state_2)), 5000);
    }

    /** After a scale-only save the next byte replies still show (saveVerifying is cleared). */
    @Test
    public void engineRpmSavesScale() {
        open(R.id.engineRpm, CanBusEngineRpmFragment.class);
        waitForBaseValues("RF", "RL", "RH");
        // Engine RPM shows the device's "RK" scale and "RC" reading as plain text.
        runUntil("rpm values shown", () -> text(R.id.rpmScale).equals(host.mcu.getText("RK"))
                && text(R.id.presentReading).equals(host.mcu.getText("RC")), 5000);
        // Only the scale changes here, so the save writes no byte or frame values.
        type(R.id.rpmScale, "130");
        save();
        assertEquals("130", host.mcu.getText("RK"));
        reopen(R.id.engineRpm, CanBusEngineRpmFragment.class);
        waitForBaseValues("RF", "RL", "RH");
        runUntil("saved scale shown again", () -> text(R.id.rpmScale).equals("130"), 5000);
    }

    @Test
    public void engineTemperatureSavesOffset() {
        open(R.id.engineTemp, CanBusEngineTemperatureFragment.class);
        waitForBaseValues("TF", "TL", "TH");
        runUntil("temperature values shown", () -> text(R.id.tempOffset).equals(host.mcu.getText("TO"))
                && text(R.id.presentReading).equals(host.mcu.getText("TC") + ".0 \u00b0C"), 5000);
        // Typed with a leading zero: the device's echo "45" still confirms the save.
        type(R.id.tempOffset, "045");
        save();
        // The device stores "45"; the leading zero typed is not kept.
        assertEquals("45", host.mcu.getText("TO"));
        reopen(R.id.engineTemp, CanBusEngineTemperatureFragment.class);
        waitForBaseValues("TF", "TL", "TH");
        runUntil("saved offset shown again", () -> text(R.id.tempOffset).equals("45"), 5000);
    }

    @Test
    public void fuelLevelSavesScaleInTenths() {
        open(R.id.fuelLevel, CanBusFuelLevelFragment.class);
        waitForBaseValues("LF", "LL", "HL");
        // tenths turns the device's integers into the shown form, so an "LK" of "75" must show as
        // "7.5".
        runUntil("fuel values shown", () -> text(R.id.levelScale).equals(tenths("LK"))
                && text(R.id.presentReading).equals(tenths("LC") + " l"), 5000);
        type(R.id.levelScale, "7.5");
        // The progress bar takes the whole part of the typed scale: 7.5 gives 7.
        assertEquals(7, ((ProgressBar) view(R.id.levelScaleProgress)).getProgress());
        save();
        // The scale is stored in tenths: 7.5 becomes "75".
        assertEquals("75", host.mcu.getText("LK"));
        reopen(R.id.fuelLevel, CanBusFuelLevelFragment.class);
        waitForBaseValues("LF", "LL", "HL");
        runUntil("saved scale shown again", () -> text(R.id.levelScale).equals("7.5"), 5000);
    }

    /** An edit made before the selector trip is kept, and the frame id is not lost on the way. */
    @Test
    public void shiftGearPositionSavesReadByteAndGears() {
        open(R.id.shiftGear, CanBusShiftGearPositionFragment.class);
        // The frame bytes are read once before any edit, so the checks below prove the frame id
        // outlives both the selector trip and the save.
        byte[] frame = host.mcu.get("HF");
        runUntil("stand-in values shown", () -> text(R.id.frameId).equals(hex(frame))
                && text(R.id.readByte).equals(host.mcu.getText("HB")) && text(R.id.gear1Byte).equals(host.mcu.getText("H2"))
                && text(R.id.gear4Byte).equals(host.mcu.getText("H5")) && text(R.id.presentReading).equals(host.mcu.getText("HC"))
                && text(R.id.frameDetection).equals(activity.getString(R.string.config_can_bus_frame_id_detected)), 5000);
        type(R.id.gear1Byte, "10");
        choose(R.id.readByte, "6", CanBusShiftGearPositionFragment.class);
        // The gear byte typed before the selector trip is still there on return.
        assertEquals("10", text(R.id.gear1Byte));
        assertEquals(hex(frame), text(R.id.frameId));
        save();
        assertEquals("6", host.mcu.getText("HB"));
        assertEquals("10", host.mcu.getText("H2"));
        // Saving the read byte and gear bytes rewrites the frame unchanged.
        assertEquals(hex(frame), hex(host.mcu.get("HF")));
        reopen(R.id.shiftGear, CanBusShiftGearPositionFragment.class);
        runUntil("saved values shown again", () -> text(R.id.readByte).equals("6") && text(R.id.gear1Byte).equals("10"), 5000);
        // The gear field is emptied just before the trip; backOutOfSelector still asserts that the
        // screen reports no unsaved value.
        type(R.id.gear1Byte, "");
        backOutOfSelector(R.id.readByte, CanBusShiftGearPositionFragment.class);
        assertEquals("6", text(R.id.readByte));
    }

    @Test
    public void ptoStateSavesReadByteAndStateBytes() {
        open(R.id.ptoState, CanBusPtoStateFragment.class);
        byte[] frame = host.mcu.get("XF");
        runUntil("stand-in values shown", () -> text(R.id.frameId).equals(hex(frame))
                && text(R.id.readByte).equals(host.mcu.getText("XB")) && text(R.id.activeStateByteA).equals(host.mcu.getText("X2"))
                && text(R.id.activeStateByteB).equals(host.mcu.getText("X3")) && text(R.id.presentReading).equals(host.mcu.getText("XC")), 5000);
        type(R.id.activeStateByteB, "300");
        // Byte fields clamp typed input to 255, the top of a byte, so "300" shows as "255".
        assertEquals("255", text(R.id.activeStateByteB));
        type(R.id.activeStateByteA, "7");
        // The state byte typed just before must survive this selector trip.
        choose(R.id.readByte, "5", CanBusPtoStateFragment.class);
        assertEquals("7", text(R.id.activeStateByteA));
        assertEquals(hex(frame), text(R.id.frameId));
        save();
        assertEquals("5", host.mcu.getText("XB"));
        assertEquals("7", host.mcu.getText("X2"));
        // The clamped "255", not the typed "300", is what reaches the device.
        assertEquals("255", host.mcu.getText("X3"));
        assertEquals(hex(frame), hex(host.mcu.get("XF")));
        reopen(R.id.ptoState, CanBusPtoStateFragment.class);
        runUntil("saved values shown again", () -> text(R.id.readByte).equals("5") && text(R.id.activeStateByteA).equals("7"), 5000);
        // As in the gear test, an emptied field followed by a back-out of the selector leaves the
        // read byte and the unsaved state as they were.
        type(R.id.activeStateByteA, "");
        backOutOfSelector(R.id.readByte, CanBusPtoStateFragment.class);
        assertEquals("5", text(R.id.readByte));
    }

    // region rules and error paths

    @Test
    public void frameIdFollowsIdTypeAndDetection() {
        // With "CI" at 0 the frame id shows three hex digits: "0x00000123" shows as "123".
        host.mcu.set("CI", "0");
        host.mcu.set("PF", "0x00000123");
        // "P0" at 0 makes the screen report the frame id as not detected.
        host.mcu.set("P0", "0");
        open(R.id.steeringAngle, CanBusSteeringAngleFragment.class);
        runUntil("short id shown", () -> text(R.id.frameId).equals("123") && text(R.id.frameDetection)
                .equals(activity.getString(R.string.config_can_bus_frame_id_not_detected)), 5000);
        ((TextView) view(R.id.frameId)).setText("4");
        // A typed "4" is padded to the three-digit short form "004".
        assertEquals("004", text(R.id.frameId));
        save();
        // The short id is still stored as four bytes, "00000004".
        assertEquals("00000004", hex(host.mcu.get("PF")));
    }

    @Test
    public void fuelScaleKeepsLimitsAndTenthSteps() {
        host.mcu.set("LK", "25");
        open(R.id.fuelLevel, CanBusFuelLevelFragment.class);
        // An "LK" of "25" shows as "2.5".
        runUntil("scale shown", () -> text(R.id.levelScale).equals("2.5"), 5000);
        // The up button adds one tenth: 2.5 becomes 2.6.
        press(R.id.levelScaleUp);
        assertEquals("2.6", text(R.id.levelScale));
        type(R.id.levelScale, "2.55");
        // Input finer than tenths is rounded to one decimal: "2.55" becomes "2.6".
        assertEquals("2.6", text(R.id.levelScale));
        type(R.id.levelScale, "150");
        // Values above the top are clamped to "100.0", and the progress bar follows to 100.
        assertEquals("100.0", text(R.id.levelScale));
        assertEquals(100, ((ProgressBar) view(R.id.levelScaleProgress)).getProgress());
        press(R.id.levelScaleUp);
        // At the top the up button leaves the value unchanged.
        assertEquals("100.0", text(R.id.levelScale));
    }

    @Test
    public void unsavedEditAsksBeforeLeaving() {
        open(R.id.engineTemp, CanBusEngineTemperatureFragment.class);
        waitForBaseValues("TF", "TL", "TH");
        choose(R.id.mostByte, "8", CanBusEngineTemperatureFragment.class);
        // A refresh while a choice is unsaved must not replace it with the device's value; the
        // next lines check "8" is still shown after 500 ms.
        tap(R.id.refresh);
        Host.run(500);
        assertEquals("8", text(R.id.mostByte));
        activity.onBackPressed();
        Host.run(100);
        assertEquals(activity.getString(R.string.exit_without_save_question), dialogText());
        // Answering no keeps the screen and its edit.
        tap(activity.getString(R.string.dialog_no));
        assertTrue(screen() instanceof CanBusEngineTemperatureFragment);
        activity.onBackPressed();
        Host.run(100);
        // Answering yes leaves without saving, so the device's "TH" keeps its earlier "2".
        tap(activity.getString(R.string.dialog_yes));
        waitForScreen(McuConfigurationCanBusFragment.class);
        assertEquals("2", host.mcu.getText("TH"));
    }

    /**
     * A save the stand-in does not confirm reports saving_failed, though a late reply for another
     * command comes in while it waits; reopened once it answers again, the screen shows the
     * stand-in's values (the link resends the write, so the store may hold it).
     */
    @Test
    public void unconfirmedSaveShowsSavingFailed() {
        open(R.id.steeringAngle, CanBusSteeringAngleFragment.class);
        waitForBaseValues("PF", "PL", "PH");
        choose(R.id.leastByte, "7", CanBusSteeringAngleFragment.class);
        // The least byte choice is saved with the device silent, while a late "PH" reply arrives
        // during the wait.
        failSave("PH");
        reopenAfterFailure(R.id.steeringAngle, CanBusSteeringAngleFragment.class);
        // Once the device answers again, the screen shows the device's values, not the unconfirmed
        // edit.
        waitForBaseValues("PF", "PL", "PH");

        reopenAfterFailure(R.id.settings, CanBusSettingsFragment.class);
        runUntil("settings shown", () -> text(R.id.speed).equals(host.mcu.getText("CS") + " kbps"), 5000);
        choose(R.id.speed, "500", CanBusSettingsFragment.class);
        // The settings save fails the same way, this time with a late "CI" reply.
        failSave("CI");
        reopenAfterFailure(R.id.settings, CanBusSettingsFragment.class);
        // The connection checking field must be enabled again as well, not only filled.
        runUntil("settings shown again", () -> view(R.id.connectionChecking).isEnabled()
                && text(R.id.speed).equals(host.mcu.getText("CS") + " kbps"), 5000);

        reopenAfterFailure(R.id.shiftGear, CanBusShiftGearPositionFragment.class);
        runUntil("gear shown", () -> text(R.id.gear2Byte).equals(host.mcu.getText("H3")), 5000);
        type(R.id.gear2Byte, "20");
        // The gear screen's failed save must leave the frame id showing the device's "HF" bytes on
        // reopening.
        failSave("H2");
        reopenAfterFailure(R.id.shiftGear, CanBusShiftGearPositionFragment.class);
        runUntil("gear and frame shown again", () -> text(R.id.gear2Byte).equals(host.mcu.getText("H3"))
                && text(R.id.frameId).equals(hex(host.mcu.get("HF"))), 5000);

        reopenAfterFailure(R.id.ptoState, CanBusPtoStateFragment.class);
        runUntil("state shown", () -> text(R.id.activeStateByteB).equals(host.mcu.getText("X3")), 5000);
        type(R.id.activeStateByteB, "20");
        // The test ends with the PTO state save failed and its dialog shown.
        failSave("X2");
    }

    /**
     * Each screen with its own save is left through the drawer during a save: in its pause between
     * two writes, or (CAN value screens) while it waits behind a poll cycle. Opened again, the screen
     * shows the saved values.
     */
    @Test
    public void saveGoesOnWhenTheScreenIsLeft() {
        open(R.id.settings, CanBusSettingsFragment.class);
        runUntil("settings shown", () -> view(R.id.speed).isEnabled() && view(R.id.connectionChecking).isEnabled(), 5000);
        choose(R.id.speed, "500", CanBusSettingsFragment.class);
        choose(R.id.connectionChecking, "Inactive", CanBusSettingsFragment.class);
        // The settings save is left after connection checking is confirmed; "CS" must still reach
        // "500".
        saveAndLeave(R.id.connectionChecking, "CS", "500");
        enter(R.id.settings, CanBusSettingsFragment.class);
        runUntil("saved values shown again", () -> text(R.id.speed).equals("500 kbps") && text(R.id.connectionChecking).equals("Inactive"), 5000);

        reopen(R.id.steeringAngle, CanBusSteeringAngleFragment.class);
        waitForBaseValues("PF", "PL", "PH");
        choose(R.id.leastByte, "7", CanBusSteeringAngleFragment.class);
        // The steering save is started during a "PC" poll cycle, so it waits behind the poll; "PL"
        // must still become "7".
        saveBehindPollAndLeave("PC", "PL", "7");

        // enter is used, not reopen, because leave has already opened the configuration menu
        // through the drawer.
        enter(R.id.pto, CanBusPtoFragment.class);
        runUntil("scale shown", () -> text(R.id.rpmScale).equals(host.mcu.getText("WK")), 5000);
        type(R.id.rpmScale, "110");
        saveBehindPollAndLeave("WC", "WK", "110");

        enter(R.id.ptoState, CanBusPtoStateFragment.class);
        runUntil("state shown", () -> text(R.id.activeStateByteA).equals(host.mcu.getText("X2")), 5000);
        type(R.id.activeStateByteA, "7");
        choose(R.id.readByte, "5", CanBusPtoStateFragment.class);
        // The PTO state save is left after the read byte is confirmed, before "X2" is written.
        saveAndLeave(R.id.readByte, "X2", "7");
        enter(R.id.ptoState, CanBusPtoStateFragment.class);
        runUntil("saved state shown again", () -> text(R.id.activeStateByteA).equals("7"), 5000);

        reopen(R.id.shiftGear, CanBusShiftGearPositionFragment.class);
        runUntil("gear shown", () -> text(R.id.gear1Byte).equals(host.mcu.getText("H2")), 5000);
        type(R.id.gear1Byte, "10");
        choose(R.id.readByte, "6", CanBusShiftGearPositionFragment.class);
        // The gear save is left after the read byte is confirmed, before "H2" is written.
        saveAndLeave(R.id.readByte, "H2", "10");
        enter(R.id.shiftGear, CanBusShiftGearPositionFragment.class);
        runUntil("saved gear shown again", () -> text(R.id.gear1Byte).equals("10"), 5000);
    }

    // endregion

    // region helpers

    private <T extends Fragment> void open(int button, Class<T> type) {
        // The connection comes first, so every test starts from the device's configuration menu.
        connect(host.mcu);
        enter(button, type);
    }

    /** Back to the CAN bus menu and into the screen again. */
    private <T extends Fragment> void reopen(int button, Class<T> type) {
        // Back from a CAN screen lands on the CAN bus menu; waiting for it before tapping keeps
        // the tap from hitting the old screen.
        activity.onBackPressed();
        waitForScreen(McuConfigurationCanBusFragment.class);
        tap(button);
        waitForScreen(type);
    }

    /** Closes the failure dialog, answers again, leaves without saving and opens a screen. */
    private <T extends Fragment> void reopenAfterFailure(int button, Class<T> type) {
        // Any saving_failed dialog is closed first, so the back press reaches the screen.
        if (dialog() != null) tap(activity.getString(R.string.dialog_close));
        host.mcu.setAnswering(true);
        // Up to 10 s are allowed for the link to come back after answering resumes.
        runUntil("link answers again", () -> activity.getConnectionService().isConnected(), 10000);
        activity.onBackPressed();
        Host.run(100);
        // After a failed save the screen may still hold an unsaved edit, so the exit-without-save
        // question is answered yes when it shows.
        if (dialog() != null) tap(activity.getString(R.string.dialog_yes));
        waitForScreen(McuConfigurationCanBusFragment.class);
        tap(button);
        waitForScreen(type);
    }

    /** Waits until the frame id and both byte choices show the stand-in's values. */
    private void waitForBaseValues(String frame, String least, String most) {
        // The frame id is compared with the device's bytes in hex, and the byte choices with the
        // device's texts, as one condition, so the wait ends only when all three have arrived.
        runUntil(frame + " base values shown", () -> text(R.id.frameId).equals(hex(host.mcu.get(frame)))
                && text(R.id.leastByte).equals(host.mcu.getText(least))
                && text(R.id.mostByte).equals(host.mcu.getText(most)), 5000);
    }

    /** Taps a button that opens the selector, picks the entry and waits to be back. */
    private <T extends Fragment> void choose(int button, String entry, Class<T> back) {
        tap(button);
        // waitForScreen returns the selector fragment, whose list holds SelectorItem entries.
        ListView list = waitForScreen(SelectorFragment.class).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // The list is scrolled to the entry with that name, so tap(entry) can find it on
            // screen; if several entries match, the last one wins.
            if (((SelectorItem) list.getItemAtPosition(i)).name.equals(entry)) list.setSelection(i);
        }
        // The 200 ms let the list lay out at its new position before the tap.
        Host.run(200);
        tap(entry);
        waitForScreen(back);
    }

    /** Opens the selector and goes back without picking: the field stays as it was. */
    private <T extends Fragment> void backOutOfSelector(int button, Class<T> back) {
        tap(button);
        waitForScreen(SelectorFragment.class);
        activity.onBackPressed();
        waitForScreen(back);
        // Coming back from the selector leaves its button enabled and the screen with no unsaved
        // value.
        assertTrue(view(button).isEnabled());
        assertFalse(((SettingsView) screen()).hasUnsavedValue());
    }

    private void save() {
        tap(R.id.save);
        // The save is done when the overlay is gone and the screen has no unsaved value; up to 10
        // s are allowed.
        runUntil("saved", () -> !overlayShown() && !((SettingsView) screen()).hasUnsavedValue(), 10000);
        // No dialog text may show, so a saving_failed report fails the test.
        assertEquals("", dialogText());
    }

    /** A save the stand-in does not answer, with the stored value of another command coming in as a late reply while it waits. */
    private void failSave(String lateCommand) {
        // With answering off the device stops replying, so the save's write is never confirmed.
        host.mcu.setAnswering(false);
        tap(R.id.save);
        Host.run(500);
        ((SerialListener) screen()).onRead(new Message(lateCommand, host.mcu.getText(lateCommand)));
        // saving_failed must show within 6 s even though that reply came in.
        runUntil("saving failed shown", () -> dialogText().equals(activity.getString(R.string.saving_failed)), 6000);
        assertTrue(!overlayShown());
    }

    /** Saves and leaves once the first field is confirmed, in the save's pause before the next write. */
    private void saveAndLeave(int first, String next, String value) {
        tap(R.id.save);
        // A field turns colorAccentLight when its write is confirmed, which marks the pause before
        // the next write.
        runUntil("first field saved", () -> ((TextView) view(first)).getCurrentTextColor() == activity.getColor(R.color.colorAccentLight), 3000);
        leave(next, value);
    }

    /** Saves while a poll cycle runs, so the save waits behind it, and leaves. */
    private void saveBehindPollAndLeave(String poll, String next, String value) {
        // Commands already received are counted, so only a "?" poll command sent after this point
        // counts as a new cycle.
        int sent = host.mcu.getReceivedCommands().size();
        runUntil("poll cycle started", () -> host.mcu.getReceivedCommands().lastIndexOf("?" + poll) >= sent, 3000);
        // The click is made at once, while the poll cycle is still running.
        view(R.id.save).performClick();
        leave(next, value);
    }

    /**
     * Leaves through the drawer: the save's next write still reaches the stand-in and the overlay
     * goes (unheard, that write's reply reports saving_failed).
     */
    private void leave(String next, String value) {
        menu(R.id.nav_configuration);
        // The save's next write must still reach the device after the screen is gone.
        runUntil(next + " stored", () -> value.equals(host.mcu.getText(next)), 3000);
        runUntil("overlay hidden", () -> !overlayShown(), 4000);
        // A saving_failed dialog may show once the overlay goes and must be closed so the next
        // step can tap the menu.
        if (dialog() != null) tap(activity.getString(R.string.dialog_close));
    }

    /** From the device's configuration menu into a CAN bus screen. */
    private <T extends Fragment> void enter(int button, Class<T> type) {
        // The CAN bus menu is entered from the configuration menu and waited for before the
        // screen's button is tapped.
        tap(R.id.canBus);
        waitForScreen(McuConfigurationCanBusFragment.class);
        tap(button);
        waitForScreen(type);
    }

    /** Types into a field as a user does: focused, so the field's own watcher applies its rules. */
    private void type(int id, String text) {
        TextView field = (TextView) view(id);
        // The field must be enabled and take focus, or the test fails with the field id in the
        // message.
        assertTrue("focus " + id, field.isEnabled() && field.requestFocus());
        field.setText(text);
        // The 100 ms let the field's watcher apply its rules before the caller reads the text.
        Host.run(100);
    }

    private String tenths(String command) {
        // The device's integer is divided by ten, so "75" becomes "7.5" and "1000" becomes
        // "100.0".
        return String.valueOf(Integer.parseInt(host.mcu.getText(command)) / 10.0);
    }

    /** The stored 4-byte frame id as the screen shows it: 8 lowercase hex digits. */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xFF keeps a negative byte to two digits: -1 becomes "ff" and 0x18 stays
        // "18".
        for (byte b : bytes) out.append(String.format("%02x", b & 0xFF));
        return out.toString();
    }

    // endregion
}
