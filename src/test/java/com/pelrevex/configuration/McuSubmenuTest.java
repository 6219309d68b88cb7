/*
 * Tests the MCU submenu screens and the IO module screens against host.mcu, checking stored values
 * in their raw bytes as hex strings. Helpers open screens by button and wait for the fragment and
 * its view, pick entries through the selector screen, type into fields either directly or through
 * the app's numeric keyboard, and wait for given text or stored bytes. Voltages go over the link
 * as hundredths of a volt in two bytes, low byte first; most use a weight of 255 for the high
 * byte, while IO module serial numbers use 256. Each test ends by reopening the screen, and
 * several check that a save the device does not answer leaves the stored value and the unsaved
 * state as they were.
 */
package com.pelrevex.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrevex.configuration.stubs.Host;
import com.pelrevex.configuration.view.AbcdButtonsSettingsFragment;
import com.pelrevex.configuration.view.ConfigurationMcuFragment;
import com.pelrevex.configuration.view.DigitalInputsFragment;
import com.pelrevex.configuration.view.EmulatorChannelSettingsFragment;
import com.pelrevex.configuration.view.EmulatorFragment;
import com.pelrevex.configuration.view.IoModuleStateFragment;
import com.pelrevex.configuration.view.IoModulesFragment;
import com.pelrevex.configuration.view.McuConfigurationMcuFragment;
import com.pelrevex.configuration.view.PowerManagementFragment;
import com.pelrevex.configuration.view.PowerManagementVoltageThresholdFragment;
import com.pelrevex.configuration.view.PowerOutputSettingsFragment;
import com.pelrevex.configuration.view.PowerOutputsFragment;
import com.pelrevex.configuration.view.SelectorFragment;
import com.pelrevex.configuration.view.SettingsMcuFragment;
import com.pelrevex.configuration.view.StatisticsMcuFragment;
import com.pelrevex.configuration.view.SystemComponentsFragment;

import org.junit.Test;

/**
 * The MCU submenu's screens and the IO module screens, used through the app against the MCU
 * stand-in: what they show comes from its store, and what they save must land there.
 */
public class McuSubmenuTest extends AppTest {

    // region helpers

    private void openMcuMenu() {
        // The menu shown depends on the firmware version, so the test waits until it has been
        // read, a major of 0 or more, before tapping the MCU button.
        connect(host.mcu);
        runUntil("firmware version", () -> activity.getFirmwareVersionMajor() >= 0, 5000);
        tap(R.id.mcu);
        showing(McuConfigurationMcuFragment.class);
    }

    /** Opens a screen by its button, once the link is up (a busy machine may drop it a moment). */
    private <T extends Fragment> T open(int button, Class<T> type) {
        // Every open first waits for the link, so a tap is never sent while the connection is
        // down.
        runUntil("connected", () -> activity.getConnectionService().isConnected(), 10000);
        tap(button);
        return showing(type);
    }

    private <T extends Fragment> T showing(Class<T> type) {
        // The fragment can be current before its view exists, and the checks read views, so both
        // conditions are needed.
        runUntil(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getView() != null, 10000);
        return type.cast(screen());
    }

    /** Back, once the busy overlay of a save is gone (it holds Back). */
    private void back() {
        // Back is ignored while a save's overlay is up, so it is only pressed once the overlay has
        // gone.
        runUntil("not busy", () -> !overlayShown(), 10000);
        activity.onBackPressed();
        Host.run(100);
    }

    /** Back to the screen's parent, then open the screen again by its button there. */
    private <T extends Fragment> T reopen(Class<? extends Fragment> parent, int button, Class<T> type) {
        back();
        showing(parent);
        return open(button, type);
    }

    /** Picks an entry in the selector the screen's button opens, and waits to be back. */
    private void pick(int button, String entry, Class<? extends Fragment> back) {
        // The selector opens as a screen of its own; picking an entry returns to the given screen,
        // and the 300 ms lets it take in the pick.
        tap(button);
        showing(SelectorFragment.class);
        tap(entry);
        showing(back);
        Host.run(300);
    }

    /** Waits until the view shows text; a focused field shows the number without its unit. */
    private void waitText(int id, String text) {
        // A focused field hides the unit, so the wait accepts any non-empty prefix: "2.01" is a
        // prefix of "2.01 V".
        Host.runUntil(() -> !text(id).isEmpty() && text.startsWith(text(id)), 6000);
        // The assertion puts back the part that is missing: "2.01" plus "2.01 V" from index 4
        // gives " V", so the whole string is compared.
        assertEquals(text, text(id) + text.substring(Math.min(text.length(), text(id).length())));
    }

    /**
     * Compares the stored bytes as hex, so the command name appears in the assertion message on
     * failure.
     */
    private void waitStored(String command, String hex) {
        Host.runUntil(() -> hex(host.mcu.get(command)).equals(hex), 6000);
        assertEquals(command, hex, hex(host.mcu.get(command)));
    }

    /**
     * A null value gives just "0x", so a missing entry never equals any hex with bytes.
     */
    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder("0x");
        // Each byte becomes two upper-case digits, e.g. {0x02, 0xC9} gives "0x02C9".
        if (value != null) for (byte b : value) out.append(String.format("%02X", b));
        return out.toString();
    }

    /** Types into a field as with the system keyboard: focus, text, leave the field. */
    private static void type(EditText field, String text) {
        // The field takes the text while focused, and clearing focus is what makes it act on it,
        // as leaving the field does.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
        Host.run(100);
    }

    /** Focuses a field and types keys on the app's own numeric keyboard, then OK. */
    private void keys(int field, String... labels) {
        // Focusing the field must bring up the app's own numeric keyboard, which the assertion
        // checks before any key is tapped.
        view(field).requestFocus();
        Host.run(100);
        assertEquals(View.VISIBLE, activity.getNumericKeyboard().getVisibility());
        // Each label is tapped on the keyboard; a label it does not have makes Host.tap return
        // false and fails the test with that label.
        for (String label : labels) assertTrue(label, Host.tap(activity.getNumericKeyboard(), label));
        assertTrue(Host.tap(activity.getNumericKeyboard(), "OK"));
        Host.run(100);
    }

    private void waitDialog(int text) {
        // Waits until the dialog shows the given string, up to 8 s.
        runUntil(activity.getString(text), () -> dialogText().equals(activity.getString(text)), 8000);
    }

    // endregion

    @Test
    public void powerManagementShowsSupplyAndFusesAndSavesTheThreshold() {
        openMcuMenu();
        open(R.id.powerManagement, PowerManagementFragment.class);
        // SV is hundredths of a volt, so e.g. "1234" must show as "12.34 V".
        waitText(R.id.supplyVoltage, String.format("%.2f V", Integer.parseInt(host.mcu.getText("SV")) / 100.0));
        assertEquals(activity.getString(R.string.config_power_management_fuse_ok), text(R.id.fuseBrake));
        // Changing FC while the screen is open shows that fuse states are polled.
        host.mcu.set("FC", "0x1B");
        waitText(R.id.fuseBrake, activity.getString(R.string.config_power_management_fuse_blown));
        tap(R.id.help);
        assertEquals(activity.getString(R.string.config_power_management_help), dialogText());
        dialog().dismiss();

        open(R.id.voltageThreshold, PowerManagementVoltageThresholdFragment.class);
        waitText(R.id.minimumThreshold, "11.50 V");
        // 10.2 is 1019.99.. hundredths as a double: it must still go out as 1020.
        type(view(R.id.minimumThreshold), "10.2");
        tap(R.id.save);
        // The expected bytes are 1020 % 255 = 0 and 1020 / 255 = 4, giving "0x0004".
        waitStored("VT", String.format("0x%02X%02X", 1020 % 255, 1020 / 255));
        reopen(PowerManagementFragment.class, R.id.voltageThreshold, PowerManagementVoltageThresholdFragment.class);
        // On reopening, 1020 hundredths reads back as "10.20 V".
        waitText(R.id.minimumThreshold, "10.20 V");
    }

    @Test
    public void settingsSwitchAutoPowerOffIsSavedAndShownAgain() {
        openMcuMenu();
        open(R.id.settings, SettingsMcuFragment.class);
        runUntil("AF shown", () -> view(R.id.autoPowerOff).isEnabled(), 5000);
        assertTrue(checked(R.id.autoPowerOff));
        assertEquals(activity.getString(R.string.on), text(R.id.autoPowerOffText));
        tap(R.id.help);
        assertEquals(activity.getString(R.string.config_settings_help), dialogText());
        dialog().dismiss();

        tap(R.id.autoPowerOff);
        assertTrue(((SettingsMcuFragment) screen()).hasUnsavedValue());
        tap(R.id.save);
        // Turning the switch off and saving stores AF as "0"; KC stays "1", since it was not
        // touched.
        runUntil("AF stored", () -> "0".equals(host.mcu.getText("AF")), 6000);
        assertEquals("1", host.mcu.getText("KC"));
        reopen(McuConfigurationMcuFragment.class, R.id.settings, SettingsMcuFragment.class);
        runUntil("AF shown", () -> view(R.id.autoPowerOff).isEnabled(), 5000);
        assertFalse(checked(R.id.autoPowerOff));
        assertEquals(activity.getString(R.string.off), text(R.id.autoPowerOffText));

        // A save the device does not confirm.
        host.mcu.setAnswering(false);
        tap(R.id.keyswitchCheck);
        tap(R.id.save);
        waitDialog(R.string.saving_failed);
        // With no reply the save fails and KC keeps "1" even though its switch was toggled.
        assertEquals("1", host.mcu.getText("KC"));
    }

    @Test
    public void emulatorShowsEachChannelAndOpensItsSettings() {
        openMcuMenu();
        open(R.id.emulator, EmulatorFragment.class);
        waitText(R.id.emulator1, "2.50 V");
        waitText(R.id.action1, activity.getString(R.string.config_emulator_action_1));
        waitText(R.id.action3, activity.getString(R.string.config_emulator_action_3));
        waitText(R.id.vehicleSide2, "1.00 V");
        // The emulator overview has nothing to save, so its save button stays invisible.
        assertEquals(View.INVISIBLE, view(R.id.save).getVisibility());
        // Changing E2 while the screen is open shows that channel values are polled: 0x2E + 0x01 ×
        // 255 = 301, shown as "3.01 V".
        host.mcu.set("E2", "0x2E012E012E0003");
        waitText(R.id.emulator2, "3.01 V");
        // The switch side line adds the switch state text after the voltage and three spaces.
        waitText(R.id.switchSide2, "3.01 V   " + activity.getString(R.string.config_emulator_switch_state_1));

        open(R.id.channelSettings2, EmulatorChannelSettingsFragment.class);
        waitText(R.id.canal1, "Channel 2");
        waitText(R.id.action, activity.getString(R.string.config_emulator_action_2));
    }

    @Test
    public void emulatorChannelValueTypedOnTheKeyboardIsSavedAndShownAgain() {
        openMcuMenu();
        open(R.id.emulator, EmulatorFragment.class);
        open(R.id.channelSettings2, EmulatorChannelSettingsFragment.class);
        waitText(R.id.lowValue, "1.00 V");
        waitText(R.id.highValue, "4.00 V");
        keys(R.id.lowValue, "2", ".", "0", "1");
        // OK on the keyboard closes it and leaves the field showing the value with its unit.
        assertEquals(View.GONE, activity.getNumericKeyboard().getVisibility());
        assertEquals("2.01 V", text(R.id.lowValue));
        tap(R.id.save);
        // Action 2, then 2.01 V and 4.00 V in hundredths, low byte first, weight 255.
        waitStored("Y2", "0x02C9009101");
        reopen(EmulatorFragment.class, R.id.channelSettings2, EmulatorChannelSettingsFragment.class);
        waitText(R.id.lowValue, "2.01 V");
    }

    @Test
    public void emulatorChannelSavesOnlyWhatItKnowsAndReadsEveryAction() {
        openMcuMenu();
        // A seat sensor channel holds 5 bytes, as the app itself writes it.
        host.mcu.set("Y6", "0x06FA009101");
        open(R.id.emulator, EmulatorFragment.class);
        open(R.id.channelSettings6, EmulatorChannelSettingsFragment.class);
        // 0xFA = 250 gives 2.50 V and 0x91 + 0x01 × 255 = 400 gives 4.00 V, the two voltages of
        // the stored channel.
        waitText(R.id.seatedVoltage, "2.50 V");
        waitText(R.id.notSeatedVoltage, "4.00 V");
        // The seat sensor group only shows for a channel whose stored action is the seat sensor
        // one.
        assertEquals(View.VISIBLE, view(R.id.seatSensor).getVisibility());

        // A new action whose values were never read or typed is not sent with zeros.
        back();
        showing(EmulatorFragment.class);
        open(R.id.channelSettings1, EmulatorChannelSettingsFragment.class);
        waitText(R.id.nValue, "2.50 V");
        pick(R.id.action, activity.getString(R.string.config_emulator_action_2), EmulatorChannelSettingsFragment.class);
        // Picking action 2 shows its hitch fields at once, although none of their values has been
        // read.
        assertEquals(View.VISIBLE, view(R.id.hitch).getVisibility());
        tap(R.id.save);
        Host.run(1500);
        // Saving after only changing the action must not send !Y1, and the store keeps its bytes.
        assertFalse(host.mcu.getReceivedCommands().contains("!Y1"));
        assertEquals("0x01FA009101640001", hex(host.mcu.get("Y1")));

        // The keyboard's preset key sends its value, and the value shows as the preset again.
        back();
        showing(EmulatorFragment.class);
        open(R.id.channelSettings3, EmulatorChannelSettingsFragment.class);
        waitText(R.id.lowRpm, "0.50 V");
        // The preset key sets the field's value in one tap, with no digits.
        keys(R.id.lowRpm, "Sink to GND");
        tap(R.id.save);
        // The last two bytes give 0xC3 + 0x01 × 255 = 450, the 4.50 V of highRpm, which was not
        // changed.
        waitStored("Y3", "0x034040C301");
        reopen(EmulatorFragment.class, R.id.channelSettings3, EmulatorChannelSettingsFragment.class);
        waitText(R.id.highRpm, "4.50 V");
        // After reopening, the preset value is shown by the preset's name, not as a voltage.
        assertEquals("Sink to GND", text(R.id.lowRpm));
    }

    @Test
    public void abcdButtonPickedInTheSelectorIsSavedAndShownAgain() {
        openMcuMenu();
        open(R.id.abcdButtons, AbcdButtonsSettingsFragment.class);
        waitText(R.id.buttonA, activity.getString(R.string.config_abcd_buttons_function_1));
        waitText(R.id.buttonD, activity.getString(R.string.config_abcd_buttons_function_5));
        pick(R.id.buttonB, activity.getString(R.string.config_abcd_buttons_function_4), AbcdButtonsSettingsFragment.class);
        waitText(R.id.buttonB, activity.getString(R.string.config_abcd_buttons_function_4));
        // A picked value that is not yet saved is drawn in the status text color.
        assertEquals(activity.getColor(R.color.colorStatusText), ((TextView) view(R.id.buttonB)).getCurrentTextColor());
        tap(R.id.save);
        // Leaving for the configuration menu happens while the save is still running, and the save
        // must still complete.
        menu(R.id.nav_configuration); // leaves while the save still holds the overlay
        // One byte per button in order A to D: A 1, B 4 as picked, D 5.
        waitStored("KX", "0x01040305");
        runUntil("overlay hidden", () -> !overlayShown(), 3000);
        // Once the overlay is gone, the test goes back into the MCU menu from the configuration
        // menu.
        tap(R.id.mcu);
        open(R.id.abcdButtons, AbcdButtonsSettingsFragment.class);
        waitText(R.id.buttonB, activity.getString(R.string.config_abcd_buttons_function_4));
        // A saved value read back from the device is drawn in the light accent color.
        assertEquals(activity.getColor(R.color.colorAccentLight), ((TextView) view(R.id.buttonB)).getCurrentTextColor());

        // A save the device does not confirm.
        pick(R.id.buttonC, activity.getString(R.string.config_abcd_buttons_function_2), AbcdButtonsSettingsFragment.class);
        host.mcu.setAnswering(false);
        tap(R.id.save);
        waitDialog(R.string.saving_failed);
        // With no reply the save fails and KX keeps its earlier bytes, with button C not changed.
        assertEquals("0x01040305", hex(host.mcu.get("KX")));
    }

    @Test
    public void powerOutputSettingsAreSavedAndShownInTheOutputsList() {
        openMcuMenu();
        open(R.id.outputs, PowerOutputsFragment.class);
        waitText(R.id.out1Function, activity.getString(R.string.config_power_outputs_function_1));
        waitText(R.id.out5Function, activity.getString(R.string.config_power_outputs_function_21));
        // The acceleration drive is present (DL bit 3), so outputs 6 to 8 are not offered.
        runUntil("outputs 6-8 hidden", () -> !view(R.id.out6Settings).isShown(), 5000);

        open(R.id.out1Settings, PowerOutputSettingsFragment.class);
        assertEquals(activity.getString(R.string.config_power_outputs_function_1), text(R.id.function));
        assertEquals(activity.getString(R.string.config_power_outputs_state_2), text(R.id.nonActiveState));
        pick(R.id.function, activity.getString(R.string.config_power_outputs_function_6), PowerOutputSettingsFragment.class);
        pick(R.id.activeState, activity.getString(R.string.config_power_outputs_state_4), PowerOutputSettingsFragment.class);
        assertTrue(((PowerOutputSettingsFragment) screen()).hasUnsavedValue());
        tap(R.id.save);
        // Function 6 in bits 2-7 with output index 0; non-active 2 in bits 3-5, active 4 in bits 0-2.
        runUntil("PX stored", () -> hex(host.mcu.get("PX")).startsWith("0x1814"), 6000);
        tap(R.id.set);
        // The set and reset taps switch output 1 at once; PY holds a single byte, 1 when set and 0
        // when reset.
        runUntil("output 1 set", () -> "0x01".equals(hex(host.mcu.get("PY"))), 5000);
        tap(R.id.reset);
        runUntil("output 1 reset", () -> "0x00".equals(hex(host.mcu.get("PY"))), 5000);

        back();
        showing(PowerOutputsFragment.class);
        // Going back, the outputs list reads the function again and shows the new one.
        waitText(R.id.out1Function, activity.getString(R.string.config_power_outputs_function_6));
    }

    @Test
    public void powerOutputSettingsKeepListsAndBaselinesOfTheirOwnOutput() {
        // 0x77 is binary 0111 0111, so bit 3 is clear and the extra outputs are shown.
        host.mcu.set("DL", "0x7701"); // no acceleration drive: outputs 6 to 8 are offered
        openMcuMenu();
        open(R.id.outputs, PowerOutputsFragment.class);
        // Output 8 must be both shown and enabled before it can be opened.
        runUntil("output 8 offered", () -> view(R.id.out8Settings).isShown() && view(R.id.out8Settings).isEnabled(), 5000);

        // After a save and another trip to the selector the saved values are not "unsaved".
        open(R.id.out1Settings, PowerOutputSettingsFragment.class);
        pick(R.id.function, activity.getString(R.string.config_power_outputs_function_4), PowerOutputSettingsFragment.class);
        tap(R.id.save);
        // Function 4 gives 4 << 2 = 16 = 0x10 in the first byte; the second byte, 0x10, is
        // non-active 2 in bits 3 to 5 with active 0.
        runUntil("PX stored", () -> hex(host.mcu.get("PX")).startsWith("0x1010"), 6000);
        tap(R.id.activeState);
        showing(SelectorFragment.class);
        back();
        showing(PowerOutputSettingsFragment.class);
        // Going to the selector and coming back with no pick must not mark the values just saved
        // as unsaved.
        assertFalse(((PowerOutputSettingsFragment) screen()).hasUnsavedValue());
        back();
        showing(PowerOutputsFragment.class);

        // Output 8 (its parent output 7 has no function) gets its own list, not output 1's.
        open(R.id.out8Settings, PowerOutputSettingsFragment.class);
        pick(R.id.function, activity.getString(R.string.config_power_outputs_function_6), PowerOutputSettingsFragment.class);
        // The function list shown for output 8 must hold function 6 so it can be picked there.
        assertEquals(activity.getString(R.string.config_power_outputs_function_6), text(R.id.function));
        tap(R.id.save);
        // Output 8's byte pair sits at the end of PX.
        runUntil("output 8 stored", () -> hex(host.mcu.get("PX")).endsWith("1B52"), 6000);
    }

    @Test
    public void digitalInputsLevelAndScaleFactorAreSavedAndShownAgain() {
        openMcuMenu();
        open(R.id.inputs, DigitalInputsFragment.class);
        waitText(R.id.function1, activity.getString(R.string.config_digital_inputs_function_1));
        waitText(R.id.activeState1, activity.getString(R.string.config_digital_inputs_state_high));
        waitText(R.id.function2, activity.getString(R.string.config_digital_inputs_function_6));
        // Frequency and rpm are read from the module; input 3's speed is shown in km/h.
        waitText(R.id.scaleFactor2, "60");
        waitText(R.id.freq2, "120 Hz");
        waitText(R.id.rpmSpeed2, "1500 rpm");
        waitText(R.id.rpmSpeed3, "8.5 km/h");
        // Input 2 has no active state row, so that row is gone.
        assertEquals(View.GONE, view(R.id.activeState2).getVisibility());

        pick(R.id.activeState1, activity.getString(R.string.config_digital_inputs_state_low), DigitalInputsFragment.class);
        waitText(R.id.scaleFactor2, "60");
        press(R.id.scaleFactor2Up);
        // The scale factor steps by 1 per press.
        assertEquals("61", text(R.id.scaleFactor2));
        assertTrue(((DigitalInputsFragment) screen()).hasUnsavedValue());
        tap(R.id.save);
        // The app leaves the screen between the save's commands, and both stored values must still
        // arrive.
        menu(R.id.nav_configuration); // leaves during the save's pause between commands
        waitStored("DX", "0x04999E");
        // 61 is below 255, so the scale factor goes out as 0x3D, then 0x00.
        waitStored("I8", "0x3D00");
        runUntil("overlay hidden", () -> !overlayShown(), 3000);
        tap(R.id.mcu);
        open(R.id.inputs, DigitalInputsFragment.class);
        waitText(R.id.activeState1, activity.getString(R.string.config_digital_inputs_state_low));
        waitText(R.id.scaleFactor2, "61");
    }

    @Test
    public void digitalInputsKeepPulseFunctionsUniqueAndScaleFactorsInRange() {
        host.mcu.set("I8", "0x3727"); // 55 + 39 * 255 = 10000, the highest scale factor
        openMcuMenu();
        open(R.id.inputs, DigitalInputsFragment.class);
        waitText(R.id.scaleFactor2, "10000");
        press(R.id.scaleFactor2Up);
        // 10000 is the upper limit, so up leaves it unchanged and down gives 9999.
        assertEquals("10000", text(R.id.scaleFactor2));
        press(R.id.scaleFactor2Down);
        assertEquals("9999", text(R.id.scaleFactor2));
        waitText(R.id.function1, activity.getString(R.string.config_digital_inputs_function_1));
        // Input 2 counts engine rpm pulses, input 3 tractor speed pulses: input 1 may take neither.
        tap(R.id.function1);
        ListView list = ((SelectorFragment) showing(SelectorFragment.class)).getListView();
        // The list only draws rows that fit, so it is scrolled by its own height to reach the last
        // entries.
        list.scrollListBy(list.getHeight()); // down to the last entries, as a finger scrolls
        Host.run(300);
        tap(activity.getString(R.string.config_digital_inputs_function_6));
        tap(activity.getString(R.string.config_digital_inputs_function_7));
        // Tapping the two entries already used by inputs 2 and 3 does nothing, so the selector
        // stays open.
        assertTrue(screen() instanceof SelectorFragment);
        // Scrolled back up, the rows that showed those two show other entries: these can be picked.
        list.scrollListBy(-list.getHeight());
        Host.run(300);
        // List views reuse row views, so this checks each row as it is now drawn: rows at
        // positions below 6 are enabled and the rest are not.
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            assertEquals("entry " + position, position < 6, list.getChildAt(i).isEnabled());
        }
        // Picking an enabled entry returns to the inputs screen with it shown.
        tap(activity.getString(R.string.config_digital_inputs_function_4));
        showing(DigitalInputsFragment.class);
        waitText(R.id.function1, activity.getString(R.string.config_digital_inputs_function_4));
    }

    @Test
    public void systemComponentIsSavedAndShownAgain() {
        openMcuMenu();
        open(R.id.systemComponents, SystemComponentsFragment.class);
        runUntil("DL shown", () -> view(R.id.bumper).isEnabled(), 5000);
        assertTrue(checked(R.id.clutch));
        assertFalse(checked(R.id.bumper));
        assertTrue(checked(R.id.aux));
        tap(R.id.bumper);
        assertTrue(((SystemComponentsFragment) screen()).hasUnsavedValue());
        tap(R.id.save);
        // Turning the bumper on and saving writes the whole DL value, which is then checked as raw
        // bytes.
        waitStored("DL", "0xFF01");
        reopen(McuConfigurationMcuFragment.class, R.id.systemComponents, SystemComponentsFragment.class);
        runUntil("DL shown", () -> view(R.id.bumper).isEnabled(), 5000);
        assertTrue(checked(R.id.bumper));
    }

    @Test
    public void statisticsShowTheWorkingTime() {
        openMcuMenu();
        open(R.id.statistics, StatisticsMcuFragment.class);
        // WT is tenths of an hour, so "4321" shows as "432.1h" after reopening.
        waitText(R.id.workingTime, "123.4h");
        assertTrue(text(R.id.selectedDevice).startsWith("MCU -> " + activity.getString(R.string.config_statistics)));
        tap(R.id.help);
        // This screen has no help text, so the help tap opens no dialog.
        assertNull(dialog());
        host.mcu.set("WT", "4321");
        reopen(McuConfigurationMcuFragment.class, R.id.statistics, StatisticsMcuFragment.class);
        waitText(R.id.workingTime, "432.1h");
    }

    @Test
    public void olderFirmwareHidesSystemComponentsAndOutputsFiveToEight() {
        host.mcu.set("FV", "0x1003");
        openMcuMenu();
        // With this firmware value the system components button is gone from the menu.
        assertEquals(View.GONE, view(R.id.systemComponents).getVisibility());
        open(R.id.outputs, PowerOutputsFragment.class);
        waitText(R.id.out4Function, activity.getString(R.string.config_power_outputs_function_0));
        // The extra outputs group is hidden and DL is never asked for.
        assertEquals(View.GONE, view(R.id.additionalOuts).getVisibility());
        assertFalse(host.mcu.getReceivedCommands().contains("?DL"));
    }

    @Test
    public void ioModuleSerialNumberAndFunctionAreSavedAndShownAgain() {
        // The IO modules button sits in the configuration menu, not the MCU submenu, so the test
        // only connects.
        connect(host.mcu);
        open(R.id.ioModules, IoModulesFragment.class);
        waitText(R.id.serialNumber1, "1001");
        waitText(R.id.action1, activity.getString(R.string.config_io_module_function_1));
        waitText(R.id.action3, activity.getString(R.string.config_io_module_function_17));
        type(view(R.id.serialNumber1), "1234");
        pick(R.id.action1, activity.getString(R.string.config_io_module_function_2), IoModulesFragment.class);
        assertEquals("1234", text(R.id.serialNumber1));
        tap(R.id.save);
        // Serial numbers use weight 256: 0xD2 + 0x04 × 256 = 210 + 1024 = 1234.
        waitStored("M1", "0xD204");
        waitStored("F1", "0x02");
        // The unsaved flag is cleared only once the save has ended, after both values are stored.
        runUntil("saved", () -> !((IoModulesFragment) screen()).hasUnsavedValue(), 5000);
        reopen(ConfigurationMcuFragment.class, R.id.ioModules, IoModulesFragment.class);
        waitText(R.id.serialNumber1, "1234");
        waitText(R.id.action1, activity.getString(R.string.config_io_module_function_2));

        // Serial numbers are two bytes: a keystroke that would pass 65535 is dropped.
        EditText serial = view(R.id.serialNumber2);
        serial.setText("6553");
        // 65536 would not fit in two bytes, so that digit is dropped; 65535 is the largest
        // allowed.
        serial.getText().append("6");
        assertEquals("6553", serial.getText().toString());
        serial.getText().append("5");
        assertEquals("65535", serial.getText().toString());
        // A digit typed over the selected text replaces it; one put in front is checked there.
        serial.getText().replace(0, serial.length(), "7");
        assertEquals("7", serial.getText().toString());
        serial.setText("1000");
        // Putting 9 in front of 1000 gives 91000, which is above 65535, so the edit is refused.
        serial.getText().insert(0, "9");
        assertEquals("1000", serial.getText().toString());

        // A save the device does not confirm.
        waitText(R.id.serialNumber3, "1003");
        type(view(R.id.serialNumber3), "777");
        host.mcu.setAnswering(false);
        tap(R.id.save);
        waitDialog(R.string.saving_failed);
        // M3 still holds 0xEB + 0x03 × 256 = 1003, the old serial, and the edit stays unsaved.
        assertEquals("0xEB03", hex(host.mcu.get("M3")));
        assertTrue(((IoModulesFragment) screen()).hasUnsavedValue());
    }

    @Test
    public void ioModuleStateShowsTheModuleAndSavesItsJoystickValues() {
        connect(host.mcu);
        open(R.id.ioModules, IoModulesFragment.class);
        waitText(R.id.action3, activity.getString(R.string.config_io_module_function_17));
        open(R.id.settings3, IoModuleStateFragment.class);
        // Each probe row is a view with its own value text inside, so the value is found inside
        // that row's view.
        runUntil("A probe", () -> "5.0 V".equals(String.valueOf(((TextView) view(R.id.aProbe).findViewById(R.id.value)).getText())), 5000);
        assertEquals("12.0 V", String.valueOf(((TextView) view(R.id.aSource).findViewById(R.id.value)).getText()));
        assertEquals("OFF", String.valueOf(((TextView) view(R.id.aRelay).findViewById(R.id.value)).getText()));
        waitText(R.id.joystickAVoltageForMaxMinus, "0.50 V");
        waitText(R.id.joystickBVoltageForMaxPlus, "4.50 V");

        keys(R.id.joystickAVoltageForMaxMinus, "1", ".", "1", "3");
        assertTrue(((IoModuleStateFragment) screen()).hasUnsavedValue());
        tap(R.id.save);
        // Six two-byte values, low byte first: 0x71 = 113 is the typed 1.13 V, 0x32 = 50 is 0.50
        // V, 0xFA = 250 is 2.50 V and 0xC3 + 0x01 × 255 = 450 is 4.50 V.
        waitStored("V3", "0x7100FA00C3013200FA00C301");
        back();
        showing(IoModulesFragment.class);
        waitText(R.id.action3, activity.getString(R.string.config_io_module_function_17));
        open(R.id.settings3, IoModuleStateFragment.class);
        waitText(R.id.joystickAVoltageForMaxMinus, "1.13 V");

        tap(R.id.set);
        // Set and reset switch module 3 at once, reported through Q3.
        runUntil("set", () -> "1".equals(host.mcu.getText("Q3")), 5000);
        tap(R.id.reset);
        runUntil("reset", () -> "0".equals(host.mcu.getText("Q3")), 5000);
    }

    @Test
    public void fuelLevelModuleLeavesTheFirmwareVersionAlone() {
        // FV is both the firmware version (2 bytes, the stand-in's) and the fuel level settings.
        host.mcu.set("F4", "0x05");
        connect(host.mcu);
        open(R.id.ioModules, IoModulesFragment.class);
        waitText(R.id.action4, activity.getString(R.string.config_io_module_function_5));
        open(R.id.settings4, IoModuleStateFragment.class);
        // A stored function 5 makes the module screen show its fuel level group.
        assertEquals(View.VISIBLE, view(R.id.fuelLevelSettings).getVisibility());
        // An index above 0 means ?FV was received later than as the very first command, so the
        // screen itself has asked.
        runUntil("FV asked", () -> host.mcu.getReceivedCommands().lastIndexOf("?FV") > 0, 5000);
        Host.run(1000);
        assertTrue(screen() instanceof IoModuleStateFragment);
        // The two-byte reply is not taken as fuel settings: the field stays empty and nothing is
        // marked as unsaved.
        assertEquals("", text(R.id.fuelVoltageFor0));
        assertFalse(((IoModuleStateFragment) screen()).hasUnsavedValue());
        assertEquals(17, activity.getFirmwareVersionMajor());
        // The firmware version read at connect stays at 17.3.
        assertEquals(3, activity.getFirmwareVersionMinor());

        // A saved calibration's 11-byte echo is not taken for the version either.
        keys(R.id.fuelVoltageFor50, "3", ".", "5");
        tap(R.id.save);
        // The 11 bytes hold 0x5F + 0x01 × 255 = 350, the typed 3.50 V, at the 50 % position, and
        // zeros for the values not set.
        waitStored("FV", "0x00000000005F0100000000");
        Host.run(1000);
        // The 11-byte echo of the save leaves the version at 17.3.
        assertEquals(17, activity.getFirmwareVersionMajor());
        assertEquals(3, activity.getFirmwareVersionMinor());
    }

    @Test
    public void leavingWithUnsavedEditsAsksFirst() {
        openMcuMenu();
        open(R.id.systemComponents, SystemComponentsFragment.class);
        runUntil("DL shown", () -> view(R.id.ehr).isEnabled(), 5000);
        // A single switch tap marks the screen as unsaved, so Back must ask.
        tap(R.id.ehr);
        back();
        assertEquals(activity.getString(R.string.exit_without_save_question), dialogText());
        tap(activity.getString(R.string.dialog_no));
        assertTrue(screen() instanceof SystemComponentsFragment);
        // A second tap puts the switch back, so Back leaves without asking.
        tap(R.id.ehr);
        back();
        showing(McuConfigurationMcuFragment.class);

        open(R.id.powerManagement, PowerManagementFragment.class);
        open(R.id.voltageThreshold, PowerManagementVoltageThresholdFragment.class);
        waitText(R.id.minimumThreshold, "11.50 V");
        // 11.504 rounds to the stored 11.50 V, so it does not count as an unsaved change.
        type(view(R.id.minimumThreshold), "11.504");
        assertFalse(((PowerManagementVoltageThresholdFragment) screen()).hasUnsavedValue());
        type(view(R.id.minimumThreshold), "11.6");
        back();
        assertEquals(activity.getString(R.string.exit_without_save_question), dialogText());
        tap(activity.getString(R.string.dialog_yes));
        showing(PowerManagementFragment.class);
        // Yes discarded 11.6, so VT still holds 130 + 4 × 255 = 1150 hundredths, the 11.50 V shown
        // at first.
        assertArrayEquals(new byte[] {(byte) 130, 4}, host.mcu.get("VT"));
    }
}
