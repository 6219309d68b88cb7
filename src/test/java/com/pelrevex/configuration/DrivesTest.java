/*
 * Exercises the MCU drives screens through the test host: each test seeds values or status fields
 * on host.mcu, goes from the connected configuration menu to a drive, adaptation or EHR controller
 * screen, edits with taps, presses and touches, and then waits until the device's stored text or
 * the screen's text matches. The private helpers at the end hold the shared navigation: openDrive
 * connects, opens the drives menu and waits for the drive button to be enabled, while
 * leaveDriveView expects the drive exit warning and confirms it to reach the drives menu again.
 * Checks on device state are polled with time limits rather than asserted right after a tap, since
 * screen and device change only as the host runs.
 */
package com.pelrevex.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.pelrevex.configuration.stubs.Host;
import com.pelrevex.configuration.view.AccelerationDriveFragment;
import com.pelrevex.configuration.view.BrakeDriveFragment;
import com.pelrevex.configuration.view.ClutchDriveFragment;
import com.pelrevex.configuration.view.ConfigurationMcuFragment;
import com.pelrevex.configuration.view.DrivesAdaptationFragment;
import com.pelrevex.configuration.view.EhrControllerFragment;
import com.pelrevex.configuration.view.EhrControllerSettingsFragment;
import com.pelrevex.configuration.view.McuConfigurationDrivesFragment;
import com.pelrevex.configuration.view.SelectorFragment;
import com.pelrevex.configuration.view.TransmissionDriveFragment;

import org.junit.Test;

import java.util.Collections;

/**
 * Relies on AppTest for host, activity and the tap, press, touch, view, text, dialog and wait
 * helpers used throughout.
 */
public class DrivesTest extends AppTest {

    @Test
    public void drivesMenuFollowsStatusAndComponents() {
        host.mcu.setStatus("brake", "0");
        host.mcu.set("DL", "0x7701"); // acceleration drive (bit 0x08) absent
        connect(host.mcu);
        openDrives();
        // Brake status 0 must disable the brake button while clutch and transmission stay enabled,
        // so the menu reflects status fields and not only the component list.
        runUntil("buttons follow SC", () -> view(R.id.clutchDrive).isEnabled() && !view(R.id.brakeDrive).isEnabled()
                && view(R.id.transmissionDrive).isEnabled(), 5000);
        // Runs the host one more second before checking the acceleration button, so a late update
        // that enabled it would be caught instead of missed by an immediate check.
        Host.run(1000);
        assertFalse(view(R.id.accelerationDrive).isEnabled());
    }

    @Test
    public void drivesAdaptationShowsStatusAndAssigns() {
        // With brake and transmission status 0, clutch is the only drive expected to show present,
        // which leaves exactly one candidate to assign.
        host.mcu.setStatus("brake", "0");
        host.mcu.setStatus("transmission", "0");
        connect(host.mcu);
        openDrives();
        tap(R.id.drivesAdaptation);
        waitForScreen(DrivesAdaptationFragment.class);
        runUntil("clutch shown present", () -> checked(R.id.clutchPresent), 3000);
        assertFalse(checked(R.id.brakePresent) || checked(R.id.transmissionPresent) || checked(R.id.hitchPresent));
        assertTrue(view(R.id.clutchAssign).isEnabled());
        tap(R.id.clutchAssign);
        // A2 stays null until the assignment reaches the device; its first element must then equal
        // 1.
        runUntil("assignment reached the device", () -> host.mcu.get("A2") != null, 3000);
        assertEquals(1, host.mcu.get("A2")[0]);
        runUntil("overlay hidden", () -> !overlayShown(), 4000);
        // Two drives present: assigning is refused.
        host.mcu.setStatus("hitch", "1");
        // Clutch and hitch are now both present, and the assign button must turn disabled within 3
        // s.
        runUntil("assign disabled", () -> checked(R.id.hitchPresent) && !view(R.id.clutchAssign).isEnabled(), 3000);
        tap(R.id.help);
        assertEquals(activity.getString(R.string.config_drives_adaptation_help), dialogText());
    }

    @Test
    public void drivesAdaptationAssignInDemoModeDoesNotStick() {
        // Demo mode needs no connection: the demo MCU entry opens the configuration menu directly.
        menu(R.id.nav_demo_mode);
        tap("MCU demo");
        waitForScreen(ConfigurationMcuFragment.class);
        openDrives();
        tap(R.id.drivesAdaptation);
        waitForScreen(DrivesAdaptationFragment.class);
        tap(R.id.hitchAssign);
        assertTrue(overlayShown());
        // In demo mode the overlay shown by the assignment must still hide on its own.
        runUntil("overlay hidden", () -> !overlayShown(), 5000);
        activity.onBackPressed();
        waitForScreen(McuConfigurationDrivesFragment.class);
        tap(R.id.drivesAdaptation);
        waitForScreen(DrivesAdaptationFragment.class);
        tap(R.id.hitchAssign);
        menu(R.id.nav_configuration); // leaves while the assignment waits
        // Leaving by the drawer must not strand the overlay shown by the pending assignment.
        runUntil("overlay hidden after leaving", () -> !overlayShown(), 3000);
        waitForScreen(ConfigurationMcuFragment.class);
    }

    @Test
    public void clutchDriveSavesPositionAndWarnsOnLeaving() {
        // CP is the current position the first-position Set button copies.
        host.mcu.set("CP", "-150");
        openDrive(R.id.clutchDrive, ClutchDriveFragment.class);
        runUntil("stand-in values shown", () -> text(R.id.firstPos).equals(host.mcu.getText("C1"))
                && text(R.id.thirdPos).equals(host.mcu.getText("C3")) && text(R.id.currentPosition).equals("-150"), 5000);
        assertEquals(activity.getString(R.string.config_drive_status_active), text(R.id.driveStatus));
        tap(R.id.firstPosSet);
        // Set copies the current position -150 into the first position on screen only; the device
        // keeps its C1 until Save.
        assertEquals("-150", text(R.id.firstPos));
        tap(R.id.save);
        runUntil("saved", () -> "-150".equals(host.mcu.getText("C1")) && !overlayShown(), 6000);
        // An empty dialog text means no dialog is open after a successful save.
        assertEquals("", dialogText());
        // Even with nothing unsaved, leaving a clutch drive passes through the drive warning.
        leaveDriveView();
        tap(R.id.clutchDrive);
        waitForScreen(ClutchDriveFragment.class);
        runUntil("saved value shown again", () -> text(R.id.firstPos).equals("-150"), 5000);
        tap(R.id.help);
        assertEquals(activity.getString(R.string.config_clutch_drive_help), dialogText());
    }

    @Test
    public void brakeDriveSpeedStopsAtItsLimitAndSaves() {
        openDrive(R.id.brakeDrive, BrakeDriveFragment.class);
        runUntil("stand-in values shown", () -> text(R.id.firstPos).equals(host.mcu.getText("B1"))
                && text(R.id.secondPos).equals(host.mcu.getText("B2")) && text(R.id.brakingSpeed).equals(host.mcu.getText("B8"))
                && text(R.id.overloadCounter).equals(host.mcu.getText("B5")), 5000);
        // Presses up (10 − start) times, one more than needed to reach 9: from 5 the loop runs for
        // 5 through 9, five presses for four steps, so the last press tests the upper limit.
        for (int i = Integer.parseInt(text(R.id.brakingSpeed)); i <= 9; i++) press(R.id.brakingSpeedUp);
        assertEquals("9", text(R.id.brakingSpeed));
        tap(R.id.save);
        runUntil("saved", () -> "9".equals(host.mcu.getText("B8")) && !overlayShown(), 6000);
        // B2 is changed on the device behind the open screen; only Refresh should bring 450 in,
        // while the saved speed 9 stays.
        host.mcu.set("B2", "450");
        tap(R.id.refresh);
        runUntil("refreshed", () -> text(R.id.secondPos).equals("450") && text(R.id.brakingSpeed).equals("9"), 5000);
        assertEquals("", dialogText());
    }

    @Test
    public void transmissionDriveSavesStoppingSpeed() {
        openDrive(R.id.transmissionDrive, TransmissionDriveFragment.class);
        runUntil("stand-in values shown", () -> text(R.id.thirdPos).equals(host.mcu.getText("T3"))
                && text(R.id.stoppingSpeed).equals(host.mcu.getText("T7")), 5000);
        press(R.id.stoppingSpeedDown);
        String speed = text(R.id.stoppingSpeed);
        // One press down must lower the stopping speed by exactly one from the device's T7.
        assertEquals(Integer.parseInt(host.mcu.getText("T7")) - 1, Integer.parseInt(speed));
        tap(R.id.save);
        // speed is captured as a String so the lambdas can compare against the edited value after
        // it was saved.
        runUntil("saved", () -> speed.equals(host.mcu.getText("T7")) && !overlayShown(), 6000);
        leaveDriveView();
        tap(R.id.transmissionDrive);
        waitForScreen(TransmissionDriveFragment.class);
        runUntil("saved value shown again", () -> text(R.id.stoppingSpeed).equals(speed), 5000);
    }

    @Test
    public void accelerationDriveSavesPositionAndLeavesWithoutDriveWarning() {
        openDrive(R.id.accelerationDrive, AccelerationDriveFragment.class);
        runUntil("stand-in values shown", () -> text(R.id.firstPos).equals(host.mcu.getText("G1"))
                && text(R.id.secondPos).equals(host.mcu.getText("G2")) && text(R.id.currentPosition).equals(host.mcu.getText("GP")), 5000);
        // The current position shown, read from GP, becomes the value the second-position Set
        // button copies.
        String position = text(R.id.currentPosition);
        tap(R.id.secondPosSet);
        tap(R.id.save);
        runUntil("saved", () -> position.equals(host.mcu.getText("G2")) && !overlayShown(), 6000);
        tap(R.id.refresh);
        runUntil("saved value shown", () -> text(R.id.secondPos).equals(position), 5000);
        assertTrue(view(R.id.driveStatusUpdate).isEnabled());
        host.mcu.set("G4", "2"); // the error status is warned of and is not sent back
        tap(R.id.refresh);
        runUntil("warning", () -> dialogText().equals(activity.getString(R.string.config_drive_status_warning)), 3000);
        // After the warning, the status update button must be disabled so the error status is not
        // sent back.
        assertFalse(view(R.id.driveStatusUpdate).isEnabled());
        dialog().dismiss();
        activity.onBackPressed();
        waitForScreen(McuConfigurationDrivesFragment.class);
        // Unlike clutch, brake and transmission, leaving the acceleration drive shows no drive
        // warning, hence a plain back and an empty dialog text.
        assertEquals("", dialogText());
    }

    @Test
    public void heldButtonsStopWhenTheTouchIsCancelled() {
        openDrive(R.id.brakeDrive, BrakeDriveFragment.class);
        // Brake jogs down with repeated "!B-" commands; acceleration jogs up with "!G+".
        jogStopsOnCancel(R.id.currentPositionDown, "!B-");
        leaveDriveView();
        tap(R.id.accelerationDrive);
        waitForScreen(AccelerationDriveFragment.class);
        jogStopsOnCancel(R.id.currentPositionUp, "!G+");
        // Two backs, with no dialog in between, go from the acceleration drive to the MCU
        // configuration menu.
        activity.onBackPressed();
        waitForScreen(McuConfigurationDrivesFragment.class);
        activity.onBackPressed();
        waitForScreen(ConfigurationMcuFragment.class);
        tap(R.id.ehrController);
        waitForScreen(EhrControllerFragment.class);
        tap(R.id.settings);
        waitForScreen(EhrControllerSettingsFragment.class);
        // The EHR settings jog is a stored E+ value set to 1 on touch and back to 0 on cancel,
        // rather than repeated commands.
        touch(R.id.currentPositionUp, MotionEvent.ACTION_DOWN);
        runUntil("moving up", () -> "1".equals(host.mcu.getText("E+")), 3000);
        touch(R.id.currentPositionUp, MotionEvent.ACTION_CANCEL);
        runUntil("stopped", () -> "0".equals(host.mcu.getText("E+")), 3000);
    }

    @Test
    public void ehrControllerShowsStateAndOpensSettings() {
        connect(host.mcu);
        tap(R.id.ehrController);
        waitForScreen(EhrControllerFragment.class);
        // 45% is awaited first because the state arrives after the screen opens; the other fields
        // are then read from the same initial state.
        runUntil("state shown", () -> text(R.id.actuatorPosition).equals("45%"), 5000);
        assertEquals("3", text(R.id.firmwareVer));
        assertEquals("1.2A", text(R.id.actuatorCurrent));
        assertEquals(activity.getString(R.string.config_ehr_controller_mode_work), text(R.id.mode));
        assertEquals("90%", text(R.id.transportPosition));
        host.mcu.set("ES", "0x0301013C0C031E5A32010E"); // 60 %, transport, button up, error 14
        tap(R.id.refresh);
        runUntil("new state shown", () -> text(R.id.actuatorPosition).equals("60%"), 5000);
        assertEquals(activity.getString(R.string.config_ehr_controller_mode_transport), text(R.id.mode));
        assertEquals(activity.getString(R.string.config_ehr_controller_external_button_state_pressed_up),
                text(R.id.externalButtonState));
        // The error field joins the numeric code, " - " and that code's description.
        assertEquals("14 - " + activity.getString(R.string.config_ehr_controller_error_code_14), text(R.id.errorCode));
        tap(R.id.settings);
        waitForScreen(EhrControllerSettingsFragment.class);
    }

    @Test
    public void ehrSettingsSaveValueAndControlMode() {
        openEhrSettings();
        tap(R.id.controlMode);
        waitForScreen(SelectorFragment.class);
        // Choosing mode 2 in the selector returns to the settings screen, which must keep the
        // choice as an unsaved edit.
        tap(activity.getString(R.string.config_ehr_controller_control_mode_2));
        waitForScreen(EhrControllerSettingsFragment.class);
        // The settings screen reloads after the selector returns, so wait until EC is shown again
        // before pressing.
        runUntil("values shown again", () -> text(R.id.overloadCurrent).equals(host.mcu.getText("EC")), 5000);
        assertEquals(activity.getString(R.string.config_ehr_controller_control_mode_2), text(R.id.controlMode));
        press(R.id.overloadCurrentUp);
        String current = text(R.id.overloadCurrent);
        tap(R.id.save);
        // Save must write both the stepped overload current to EC and the chosen mode 2 to EM
        // before the overlay hides.
        runUntil("saved", () -> current.equals(host.mcu.getText("EC")) && "2".equals(host.mcu.getText("EM"))
                && !overlayShown(), 6000);
        // A further half second lets any late error dialog appear before asserting there is none.
        Host.run(500);
        assertEquals("", dialogText());
        activity.onBackPressed();
        // Leaving EHR settings always asks with its exit warning, even after a successful save.
        assertEquals(activity.getString(R.string.config_ehr_controller_exit_warning), dialogText());
        tap(activity.getString(R.string.dialog_yes));
        waitForScreen(EhrControllerFragment.class);
        tap(R.id.settings);
        waitForScreen(EhrControllerSettingsFragment.class);
        runUntil("saved values shown", () -> text(R.id.overloadCurrent).equals(current)
                && text(R.id.controlMode).equals(activity.getString(R.string.config_ehr_controller_control_mode_2)), 5000);
    }

    @Test
    public void unsavedDriveEditAsksBeforeTheDriveWarning() {
        host.mcu.set("TP", "1250"); // beyond the positions' limit
        openDrive(R.id.transmissionDrive, TransmissionDriveFragment.class);
        runUntil("position shown", () -> text(R.id.currentPosition).equals("1250")
                && text(R.id.thirdPos).equals(host.mcu.getText("T3")), 5000);
        activity.findViewById(R.id.disconnect).performClick();
        Host.run(100);
        // On a drive screen the disconnect question uses its variant with the drive warning.
        assertEquals(activity.getString(R.string.disconnect_question_with_warning), dialogText());
        tap(activity.getString(R.string.dialog_no));
        tap(R.id.thirdPosSet);
        // Set clamps the current position 1250 to the positions' limit, so the third position
        // shows 1000.
        assertEquals("1000", text(R.id.thirdPos));
        activity.onBackPressed();
        // The unsaved-edit question comes before the drive warning; answering No keeps the drive
        // screen.
        assertEquals(activity.getString(R.string.exit_without_save_question), dialogText());
        tap(activity.getString(R.string.dialog_no));
        assertTrue(screen() instanceof TransmissionDriveFragment);
        activity.onBackPressed();
        // Yes discards the edit, then the drive warning follows and is confirmed by
        // leaveDriveViewConfirmed.
        tap(activity.getString(R.string.dialog_yes));
        leaveDriveViewConfirmed();
        // The discarded 1000 never reached the device, which still holds its T3 of 600.
        assertEquals("600", host.mcu.getText("T3"));
    }

    @Test
    public void ehrModeSaveNotConfirmedShowsSavingFailed() {
        openEhrSettings();
        tap(R.id.controlMode);
        waitForScreen(SelectorFragment.class);
        tap(activity.getString(R.string.config_ehr_controller_control_mode_2));
        waitForScreen(EhrControllerSettingsFragment.class);
        // The control mode view is enabled once the device's mode is known; saving earlier would
        // test a different path.
        runUntil("device mode known", () -> view(R.id.controlMode).isEnabled(), 5000);
        // The device stops answering, so the save cannot be confirmed.
        host.mcu.setAnswering(false);
        tap(R.id.save);
        runUntil("saving failed shown", () -> dialogText().equals(activity.getString(R.string.saving_failed)), 6000);
        assertFalse(overlayShown());
        // A failed save keeps the edit marked unsaved and hides the overlay.
        assertTrue(((EhrControllerSettingsFragment) screen()).hasUnsavedValue());
    }

    // region helpers

    private void openDrives() {
        tap(R.id.drives);
        waitForScreen(McuConfigurationDrivesFragment.class);
    }

    private <T extends Fragment> T openDrive(int button, Class<T> type) {
        connect(host.mcu);
        openDrives();
        // Drive buttons are enabled only after status arrives from the device, so tapping earlier
        // could hit a disabled button.
        runUntil("drive button enabled", () -> view(button).isEnabled(), 5000);
        tap(button);
        // Returns the opened fragment, though the tests here only use the wait.
        return waitForScreen(type);
    }

    private void openEhrSettings() {
        connect(host.mcu);
        tap(R.id.ehrController);
        waitForScreen(EhrControllerFragment.class);
        tap(R.id.settings);
        waitForScreen(EhrControllerSettingsFragment.class);
        // Waits for EL, EB and control mode 1, so tests that pick mode 2 start from a known,
        // different device mode.
        runUntil("stand-in values shown", () -> text(R.id.lowPos).equals(host.mcu.getText("EL"))
                && text(R.id.deadBand).equals(host.mcu.getText("EB"))
                && text(R.id.controlMode).equals(activity.getString(R.string.config_ehr_controller_control_mode_1)), 5000);
    }

    /** A held jog button's gesture is cancelled instead of released: the jog commands stop. */
    private void jogStopsOnCancel(int button, String command) {
        touch(button, MotionEvent.ACTION_DOWN);
        runUntil("jogging", () -> host.mcu.getReceivedCommands().contains(command), 3000);
        touch(button, MotionEvent.ACTION_CANCEL);
        // Counts the commands sent up to the cancel; running the host 500 ms further must add
        // none.
        int sent = Collections.frequency(host.mcu.getReceivedCommands(), command);
        Host.run(500);
        assertEquals(sent, Collections.frequency(host.mcu.getReceivedCommands(), command));
    }

    /** Back from a drive view with nothing unsaved: the drive warning, then the drives menu. */
    private void leaveDriveView() {
        activity.onBackPressed();
        leaveDriveViewConfirmed();
    }

    /** The drive warning is showing: confirm it, then the drives menu shows. */
    private void leaveDriveViewConfirmed() {
        assertEquals(activity.getString(R.string.config_clutch_brake_transmission_drive_exit_warning), dialogText());
        tap(activity.getString(R.string.dialog_yes));
        waitForScreen(McuConfigurationDrivesFragment.class);
    }

    // endregion
}
