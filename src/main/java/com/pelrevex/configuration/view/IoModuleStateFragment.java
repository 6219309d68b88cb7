/*
 * Shows the live state of one I/O module and, depending on the chosen action, a fuel-level or
 * hydraulic-joystick calibration panel. The module number, action and serial number come from the
 * fragment arguments. onCreate builds the state request, and onResume sends a one-off batch of
 * requests before polling the state every 200 ms on a single-thread scheduled executor, which
 * onPause shuts down. onRead turns each reply into probe and source voltages, relay states, a
 * 16-cell self-test grid or calibration values, matching replies by command string. Calibration
 * edits sit in a settings object, are coloured against the values last read from or written to the
 * device, and are sent by saveData on that same executor.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.settings.FuelLevelSettings;
import com.pelrevex.configuration.model.settings.HydraulicJoystickSettings;
import com.pelrevex.configuration.model.settings.IoModuleSettings;
import com.pelrevex.configuration.tools.EditTextWithKeyboardEvents;
import com.pelrevex.configuration.tools.SettingsReaderWriter;
import com.pelrevex.configuration.view.base.FragmentWithConnectionService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * As a SettingsView it reports pending calibration edits through hasUnsavedValue. Fields that are
 * null or NaN, described below, act as flags that select which branches of the shared methods run.
 */
public class IoModuleStateFragment extends FragmentWithConnectionService implements SettingsView {

    /**
     * Joined with the module number, so module 3 polls with "Z3". onRead recognises the reply by
     * the same concatenated string, so the two must stay in step.
     */
    private final String stateCommand = "Z";

    /**
     * The set and reset buttons send this prefix plus the module number, for example "Q2", with 1
     * and 0 respectively as the second argument.
     */
    private final String saveCommand = "Q";

    /**
     * Sent without a module number after each state request, and only in self-test mode. Its reply
     * drives the test0 to test15 cells.
     */
    private final String testCommand = "ST";

    /**
     * Built in onCreate. runRefreshRequests runs it directly on the calling thread, and onResume
     * schedules it on the executor.
     */
    private Runnable stateRequest;
    /**
     * Used as both the initial delay and the fixed delay. The 200 ms are counted from the end of
     * one run to the start of the next, so the 30 ms pause inside a self-test run lengthens each
     * cycle.
     */
    private final long stateRequestPeriod = 200; //ms
    /**
     * Read from the "module" argument. Appended to the Z, Q and V commands and used to match Z and
     * V replies.
     */
    private int module;
    /**
     * Chooses which panels are visible: the self-test grid, the fuel panel or the joystick panel.
     */
    private IoModuleSettings.Action action;
    private ImageButton help;
    private ImageButton refresh;
    private Button save;
    private Button voltageSource;
    private TextView aProbeValue;
    private TextView acProbeValue;
    private TextView bProbeValue;
    private TextView bcProbeValue;
    private TextView comProbeValue;
    private TextView aSourceValue;
    private TextView bSourceValue;
    private TextView bRelayValue;
    private TextView aRelayValue;
    private TextView bcRelayValue;
    private TextView acRelayValue;

    private LinearLayout aProbe;
    private LinearLayout aSource;
    private LinearLayout acProbe;
    private LinearLayout aRelay;
    private LinearLayout acRelay;
    private LinearLayout comProbe;
    private LinearLayout bProbe;
    private LinearLayout bSource;
    private LinearLayout bcProbe;
    private LinearLayout bRelay;
    private LinearLayout bcRelay;
    private LinearLayout testResultTable;

    private Button set;
    private Button reset;

    /**
     * Non-null only when the action is FUEL_LEVEL. Being non-null is what makes runRefreshRequests
     * ask for FV, saveData write fuel bytes and hasUnsavedValue check fuel fields. The onRead FV
     * branch also uses this field.
     */
    private FuelLevelSettings fuelLevelSettings = null;
    private LinearLayout fuelLevelLayout;

    /**
     * Display names handed to the selector screen, in enum order. The selector's returned index is
     * mapped back through that order.
     */
    private String[] voltageSources = null;
    private EditTextWithKeyboardEvents fuelVoltageFor0;
    private EditTextWithKeyboardEvents fuelVoltageFor25;
    private EditTextWithKeyboardEvents fuelVoltageFor50;
    private EditTextWithKeyboardEvents fuelVoltageFor75;
    private EditTextWithKeyboardEvents fuelVoltageFor100;

    /**
     * The device-side voltage source value, taken from the last FV reply or the last successful
     * save, with null stored as 0. It starts at 0, so before any reply only a chosen source whose
     * value is 0 is coloured as unchanged.
     */
    private int voltageSourceOriginalValue;
    /**
     * Each fuel original starts as NaN in setUpFuelSettingsFragment and is replaced by the first
     * FV reading or by a save. Because any comparison with NaN is false, a restored edit is
     * coloured as changed until the device value arrives.
     */
    private double fuelVoltageFor0OriginalValue;
    private double fuelVoltageFor25OriginalValue;
    private double fuelVoltageFor50OriginalValue;
    private double fuelVoltageFor75OriginalValue;
    private double fuelVoltageFor100OriginalValue;

    /**
     * True only for MODULE_SELF_TEST. It adds the ST request to every state poll and makes the
     * test result table visible.
     */
    private boolean test;
    /**
     * One cell per bit of the two-byte ST reply: test0 is bit 0 of byte 0, test7 is bit 7 of byte
     * 0, and test8 to test15 are bits 0 to 7 of byte 1.
     */
    private View test0;
    private View test1;
    private View test2;
    private View test3;
    private View test4;
    private View test5;
    private View test6;
    private View test7;
    private View test8;
    private View test9;
    private View test10;
    private View test11;
    private View test12;
    private View test13;
    private View test14;
    private View test15;

    /**
     * Non-null only for the HYDRAULIC_JOYSTICK_A and HYDRAULIC_JOYSTICK_B actions. Being non-null
     * enables the V request, the joystick save and the joystick branch of hasUnsavedValue.
     */
    private HydraulicJoystickSettings joystickSettings = null;
    private LinearLayout hydraulicJoystickLayout;
    private EditTextWithKeyboardEvents joystickAVoltageForMaxMinus;
    private EditTextWithKeyboardEvents joystickAVoltageForNeutral;
    private EditTextWithKeyboardEvents joystickAVoltageForMaxPlus;
    private EditTextWithKeyboardEvents joystickBVoltageForMaxMinus;
    private EditTextWithKeyboardEvents joystickBVoltageForNeutral;
    private EditTextWithKeyboardEvents joystickBVoltageForMaxPlus;

    /**
     * Device-side joystick voltages, reset to NaN in setUpHydraulicJoystickSettingsFragment and
     * filled by the first V reply or by a save. They are the reference for colouring and for
     * hasUnsavedValue.
     */
    private double joyAMaxMinusOriginalValue;
    private double joyANeutralOriginalValue;
    private double joyAMaxPlusOriginalValue;
    private double joyBMaxMinusOriginalValue;
    private double joyBNeutralOriginalValue;
    private double joyBMaxPlusOriginalValue;

    /**
     * A single worker thread runs both the periodic state request and the save tasks, so a save
     * never interleaves with a poll. The executor is replaced in onResume once onPause has shut it
     * down.
     */
    private ScheduledExecutorService executorService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View fragmentView = inflater.inflate(R.layout.fragment_io_module_state, container, false);

        // Without arguments the bare layout is returned: no listeners are set and every view field
        // stays null.
        if (getArguments() == null) {
            return fragmentView;
        }
        module = getArguments().getInt("module");
        action = (IoModuleSettings.Action) getArguments().getSerializable("action");
        // Set before the table visibility further down, which reads it.
        test = action == IoModuleSettings.Action.MODULE_SELF_TEST;
        // The serial number is only displayed. For 1234 the header reads the module label followed
        // by "  |      S/N: 1234".
        int selectedSerialNumber = getArguments().getInt("s_n");

        TextView selectedDevice = (TextView) fragmentView.findViewById(R.id.selectedDevice);
        selectedDevice.setText(getString(R.string.config_io_module) + "  |      S/N: " + selectedSerialNumber);
        selectedDevice.setGravity(Gravity.LEFT);
        selectedDevice.setPadding(26, 0, 0, 0);

        // Toggles the activity's virtual controller. The cast assumes the fragment is hosted by
        // MainActivity.
        fragmentView.findViewById(R.id.virtualController).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showOrHideVirtualControllerAtBottom();
            }
        });


        // The save button is visible only when a calibration panel is shown. Its visibility is
        // decided further down by the fuel and joystick blocks.
        save = (Button) fragmentView.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });
        help = (ImageButton) fragmentView.findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // For module 2, set sends "Q2" with 1. The reset button below sends "Q2" with 0.
        set = (Button) fragmentView.findViewById(R.id.set);
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionService.sendCommand(saveCommand + module, 1);
            }
        });
        reset = (Button) fragmentView.findViewById(R.id.reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionService.sendCommand(saveCommand + module, 0);
            }
        });
        // Sends the whole start-up batch of requests again, on the thread that handles the click.
        refresh = (ImageButton) fragmentView.findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runRefreshRequests();
            }
        });

        // Every tile layout holds the same child ids name1, name2 and value. Each tile gets two
        // label lines, and only its value view is kept for onRead to fill. The A probe shows byte
        // 7 of the state reply.
        aProbe = (LinearLayout) fragmentView.findViewById(R.id.aProbe);
        aProbeValue = (TextView) aProbe.findViewById(R.id.value);
        ((TextView) aProbe.findViewById(R.id.name1)).setText("A");
        ((TextView) aProbe.findViewById(R.id.name2)).setText("PROBE");

        // The A source shows byte 2 of the state reply, or "OFF" when bit 0 of byte 0 is clear.
        aSource = (LinearLayout) fragmentView.findViewById(R.id.aSource);
        ((TextView) aSource.findViewById(R.id.name1)).setText("A");
        ((TextView) aSource.findViewById(R.id.name2)).setText("SOURCE");
        aSourceValue = (TextView) aSource.findViewById(R.id.value);

        // The A# probe shows byte 6 of the state reply.
        acProbe = (LinearLayout) fragmentView.findViewById(R.id.acProbe);
        ((TextView) acProbe.findViewById(R.id.name1)).setText("A#");
        ((TextView) acProbe.findViewById(R.id.name2)).setText("PROBE");
        acProbeValue = (TextView) acProbe.findViewById(R.id.value);

        // The A relay shows bit 4 of byte 0 as ON or OFF.
        aRelay = (LinearLayout) fragmentView.findViewById(R.id.aRelay);
        ((TextView) aRelay.findViewById(R.id.name1)).setText("A");
        ((TextView) aRelay.findViewById(R.id.name2)).setText("RELAY");
        aRelayValue = (TextView) aRelay.findViewById(R.id.value);

        // The AC relay shows bit 2 of byte 0.
        acRelay = (LinearLayout) fragmentView.findViewById(R.id.acRelay);
        ((TextView) acRelay.findViewById(R.id.name1)).setText("AC");
        ((TextView) acRelay.findViewById(R.id.name2)).setText("RELAY");
        acRelayValue = (TextView) acRelay.findViewById(R.id.value);

        // The COM label alone is shrunk to 12sp, which keeps its three letters within the tile. It
        // shows byte 3.
        comProbe = (LinearLayout) fragmentView.findViewById(R.id.comProbe);
        ((TextView) comProbe.findViewById(R.id.name1)).setText("COM");
        ((TextView) comProbe.findViewById(R.id.name1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ((TextView) comProbe.findViewById(R.id.name2)).setText("PROBE");
        comProbeValue = (TextView) comProbe.findViewById(R.id.value);

        // The B probe shows byte 5 of the state reply.
        bProbe = (LinearLayout) fragmentView.findViewById(R.id.bProbe);
        bProbeValue = (TextView) bProbe.findViewById(R.id.value);
        ((TextView) bProbe.findViewById(R.id.name1)).setText("B");
        ((TextView) bProbe.findViewById(R.id.name2)).setText("PROBE");

        // The B source shows byte 1, or "OFF" when bit 1 of byte 0 is clear.
        bSource = (LinearLayout) fragmentView.findViewById(R.id.bSource);
        ((TextView) bSource.findViewById(R.id.name1)).setText("B");
        ((TextView) bSource.findViewById(R.id.name2)).setText("SOURCE");
        bSourceValue = (TextView) bSource.findViewById(R.id.value);

        // The B# probe shows byte 4 of the state reply.
        bcProbe = (LinearLayout) fragmentView.findViewById(R.id.bcProbe);
        ((TextView) bcProbe.findViewById(R.id.name1)).setText("B#");
        ((TextView) bcProbe.findViewById(R.id.name2)).setText("PROBE");
        bcProbeValue = (TextView) bcProbe.findViewById(R.id.value);

        // The B relay shows bit 5 of byte 0.
        bRelay = (LinearLayout) fragmentView.findViewById(R.id.bRelay);
        ((TextView) bRelay.findViewById(R.id.name1)).setText("B");
        ((TextView) bRelay.findViewById(R.id.name2)).setText("RELAY");
        bRelayValue = (TextView) bRelay.findViewById(R.id.value);

        // The BC relay shows bit 3 of byte 0.
        bcRelay = (LinearLayout) fragmentView.findViewById(R.id.bcRelay);
        ((TextView) bcRelay.findViewById(R.id.name1)).setText("BC");
        ((TextView) bcRelay.findViewById(R.id.name2)).setText("RELAY");
        bcRelayValue = (TextView) bcRelay.findViewById(R.id.value);


        // The grid is GONE outside self-test mode, but its cells are still looked up so onRead can
        // always reach them.
        testResultTable = (LinearLayout) fragmentView.findViewById(R.id.testResultTable);
        testResultTable.setVisibility(test ? View.VISIBLE : View.GONE);

        test0 = fragmentView.findViewById(R.id.test0);
        test1 = fragmentView.findViewById(R.id.test1);
        test2 = fragmentView.findViewById(R.id.test2);
        test3 = fragmentView.findViewById(R.id.test3);
        test4 = fragmentView.findViewById(R.id.test4);
        test5 = fragmentView.findViewById(R.id.test5);
        test6 = fragmentView.findViewById(R.id.test6);
        test7 = fragmentView.findViewById(R.id.test7);
        test8 = fragmentView.findViewById(R.id.test8);
        test9 = fragmentView.findViewById(R.id.test9);
        test10 = fragmentView.findViewById(R.id.test10);
        test11 = fragmentView.findViewById(R.id.test11);
        test12 = fragmentView.findViewById(R.id.test12);
        test13 = fragmentView.findViewById(R.id.test13);
        test14 = fragmentView.findViewById(R.id.test14);
        test15 = fragmentView.findViewById(R.id.test15);


        // For any action other than FUEL_LEVEL, fuelLevelSettings is cleared so that every fuel
        // branch elsewhere is skipped.
        fuelLevelLayout = (LinearLayout) fragmentView.findViewById(R.id.fuelLevelSettings);
        if (action == IoModuleSettings.Action.FUEL_LEVEL) {
            fuelLevelLayout.setVisibility(View.VISIBLE);
            setUpFuelSettingsFragment(fragmentView);
            save.setVisibility(View.VISIBLE);
        } else {
            fuelLevelSettings = null;
            fuelLevelLayout.setVisibility(View.GONE);
            // INVISIBLE keeps the button's space in the layout, whereas GONE would collapse it.
            save.setVisibility(View.INVISIBLE);
        }

        // This block must run after the fuel block: for a joystick action it makes the save button
        // visible again after the fuel branch hid it.
        hydraulicJoystickLayout = (LinearLayout) fragmentView.findViewById(R.id.hydraulicJoystickSettings);
        if (action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_A || action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_B) {
            hydraulicJoystickLayout.setVisibility(View.VISIBLE);
            setUpHydraulicJoystickSettingsFragment(fragmentView);
            save.setVisibility(View.VISIBLE);
        } else {
            joystickSettings = null;
            hydraulicJoystickLayout.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    /**
     * A fresh FuelLevelSettings is built every time the view is created. User edits survive
     * because they are also written into the arguments bundle, which persists across the trip to
     * the selector and back.
     */
    private void setUpFuelSettingsFragment(final View fragmentView) {
        fuelLevelSettings = new FuelLevelSettings();

        // NaN marks every original as not yet read. setVoltageText will then always write the
        // first device value into an empty field.
        fuelVoltageFor0OriginalValue = Double.NaN;
        fuelVoltageFor25OriginalValue = Double.NaN;
        fuelVoltageFor50OriginalValue = Double.NaN;
        fuelVoltageFor75OriginalValue = Double.NaN;
        fuelVoltageFor100OriginalValue = Double.NaN;

        voltageSource = (Button) fragmentView.findViewById(R.id.voltageSource);
        // The array is sized and filled in enum declaration order, so selector index i corresponds
        // to the i-th constant.
        voltageSources = new String[FuelLevelSettings.VoltageSource.values().length];

        int i = 0;
        for (FuelLevelSettings.VoltageSource vs : FuelLevelSettings.VoltageSource.values()) {
            voltageSources[i++] = vs.name;
        }

        // The click writes the choice list and a label into the fragment's own arguments bundle
        // and hands that bundle to the selector. backView makes the selector return to this
        // screen, which then recreates its view from the same bundle.
        voltageSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = getArguments();
                bundle.putStringArray("values", voltageSources);
                bundle.putString("value_label", "voltage_source");
                SelectorFragment.backView = Views.IO_MODULE_STATE;
                ((MainActivity)getActivity()).launchFragment(Views.SELECTOR, bundle);
            }
        });

        // True when the view is rebuilt after the selector. The zero-based selection is shifted by
        // one before lookup, so item 0 is looked up as 1. The result is saved as
        // voltage_source_new, or -1 if the lookup gave null.
        if (getArguments().containsKey("value_label")
                && "voltage_source".equals(getArguments().getString("value_label"))
                && getArguments().containsKey("selected_item_index")) {

            fuelLevelSettings.voltageSource = FuelLevelSettings.VoltageSource.valueOf(getArguments().getInt("selected_item_index") + 1);
            getArguments().putInt("voltage_source_new", fuelLevelSettings.voltageSource != null ? fuelLevelSettings.voltageSource.value : -1);
        } else {
            // Without a selector result, a previously saved choice is restored, or -1 is looked
            // up. The code below allows the lookup to give null.
            fuelLevelSettings.voltageSource = FuelLevelSettings.VoltageSource.valueOf(getArguments().containsKey("voltage_source_new") ?
                    getArguments().getInt("voltage_source_new") : -1);
        }

        // When no source is known, the button keeps its layout text.
        if (fuelLevelSettings.voltageSource != null) {
            voltageSource.setText(fuelLevelSettings.voltageSource.name);
        }
        voltageSource.setEnabled(true);
        // The accent colour means unchanged. A null source or one matching
        // voltageSourceOriginalValue counts as unchanged, and any other source is shown in the
        // status colour.
        voltageSource.setTextColor(getResources().getColor(
                fuelLevelSettings.voltageSource == null || fuelLevelSettings.voltageSource.value == voltageSourceOriginalValue ?
                        R.color.colorAccentLight : R.color.colorStatusText));

        ((TextView) fragmentView.findViewById(R.id.fuelVoltageFor0Label)).setText(
                getString(R.string.config_io_module_set_voltage_for_fuel_level, 0));
        ((TextView) fragmentView.findViewById(R.id.fuelVoltageFor25Label)).setText(
                getString(R.string.config_io_module_set_voltage_for_fuel_level, 25));
        ((TextView) fragmentView.findViewById(R.id.fuelVoltageFor50Label)).setText(
                getString(R.string.config_io_module_set_voltage_for_fuel_level, 50));
        ((TextView) fragmentView.findViewById(R.id.fuelVoltageFor75Label)).setText(
                getString(R.string.config_io_module_set_voltage_for_fuel_level, 75));
        ((TextView) fragmentView.findViewById(R.id.fuelVoltageFor100Label)).setText(
                getString(R.string.config_io_module_set_voltage_for_fuel_level, 100));

        // Every fuel field follows the same pattern. The listener passed to prepareEditText runs
        // when the field's suffix-append event fires. It parses the text, ignores unparsable
        // input, stores the value in the model and in the bundle, then recolours with a 0.005 V
        // tolerance.
        fuelVoltageFor0 = (EditTextWithKeyboardEvents) fragmentView.findViewById(R.id.fuelVoltageFor0);
        prepareEditText(fuelVoltageFor0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double value = getValue((EditTextWithKeyboardEvents) v);
                if (value != null) {
                    fuelLevelSettings.value0Percent = value;
                    getArguments().putDouble("fuel_voltage_for_0_new", value);
                    // Against an original of 2.50 V, an entry of 2.504 gives a difference of 0.004
                    // and stays in the accent colour, while 2.51 turns the status colour.
                    fuelVoltageFor0.setTextColor(getResources().getColor(
                            Math.abs(fuelVoltageFor0OriginalValue - fuelLevelSettings.value0Percent) < 0.005 ?
                                    R.color.colorAccentLight : R.color.colorStatusText));

                }
            }
        });

        // A saved edit is shown with two decimals, so 3.1 becomes "3.10 V". Its original was just
        // reset to NaN, so the comparison is false and the field shows as changed until an FV
        // reply arrives.
        if (getArguments().containsKey("fuel_voltage_for_0_new")) {
            fuelLevelSettings.value0Percent = getArguments().getDouble("fuel_voltage_for_0_new");
            fuelVoltageFor0.setText(String.format("%.2f V", fuelLevelSettings.value0Percent), TextView.BufferType.NORMAL);
            fuelVoltageFor0.setTextColor(getResources().getColor(
                    Math.abs(fuelVoltageFor0OriginalValue - fuelLevelSettings.value0Percent) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));
        } else {
            // With no saved edit the model value stays null. That lets the onRead FV branch fill
            // both the text and the model from the device.
            fuelVoltageFor0.setText(null, TextView.BufferType.NORMAL);
            fuelVoltageFor0.setTextColor(getResources().getColor(R.color.colorAccentLight));
        }

        // Same pattern as the 0% field, using the key fuel_voltage_for_25_new.
        fuelVoltageFor25 = (EditTextWithKeyboardEvents) fragmentView.findViewById(R.id.fuelVoltageFor25);
        prepareEditText(fuelVoltageFor25, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double value = getValue((EditTextWithKeyboardEvents) v);
                if (value != null) {
                    fuelLevelSettings.value25Percent = value;
                    getArguments().putDouble("fuel_voltage_for_25_new", value);
                    fuelVoltageFor25.setTextColor(getResources().getColor(
                            Math.abs(fuelVoltageFor25OriginalValue - fuelLevelSettings.value25Percent) < 0.005 ?
                                    R.color.colorAccentLight : R.color.colorStatusText));
                }
            }
        });

        if (getArguments().containsKey("fuel_voltage_for_25_new")) {
            fuelLevelSettings.value25Percent = getArguments().getDouble("fuel_voltage_for_25_new");
            fuelVoltageFor25.setText(String.format("%.2f V", fuelLevelSettings.value25Percent), TextView.BufferType.NORMAL);
            fuelVoltageFor25.setTextColor(getResources().getColor(
                    Math.abs(fuelVoltageFor25OriginalValue - fuelLevelSettings.value25Percent) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));
        } else {
            fuelVoltageFor25.setText(null, TextView.BufferType.NORMAL);
            fuelVoltageFor25.setTextColor(getResources().getColor(R.color.colorAccentLight));
        }

        // Same pattern as the 0% field, using the key fuel_voltage_for_50_new.
        fuelVoltageFor50 = (EditTextWithKeyboardEvents) fragmentView.findViewById(R.id.fuelVoltageFor50);
        prepareEditText(fuelVoltageFor50, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double value = getValue((EditTextWithKeyboardEvents) v);
                if (value != null) {
                    fuelLevelSettings.value50Percent = value;
                    getArguments().putDouble("fuel_voltage_for_50_new", value);
                    fuelVoltageFor50.setTextColor(getResources().getColor(
                            Math.abs(fuelVoltageFor50OriginalValue - fuelLevelSettings.value50Percent) < 0.005 ?
                                    R.color.colorAccentLight : R.color.colorStatusText));
                }
            }
        });
        if (getArguments().containsKey("fuel_voltage_for_50_new")) {
            fuelLevelSettings.value50Percent = getArguments().getDouble("fuel_voltage_for_50_new");
            fuelVoltageFor50.setText(String.format("%.2f V", fuelLevelSettings.value50Percent), TextView.BufferType.NORMAL);
            fuelVoltageFor50.setTextColor(getResources().getColor(
                    Math.abs(fuelVoltageFor50OriginalValue - fuelLevelSettings.value50Percent) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));
        } else {
            fuelVoltageFor50.setText(null, TextView.BufferType.NORMAL);
            fuelVoltageFor50.setTextColor(getResources().getColor(R.color.colorAccentLight));
        }

        // Same pattern as the 0% field, using the key fuel_voltage_for_75_new.
        fuelVoltageFor75 = (EditTextWithKeyboardEvents) fragmentView.findViewById(R.id.fuelVoltageFor75);
        prepareEditText(fuelVoltageFor75, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double value = getValue((EditTextWithKeyboardEvents) v);
                if (value != null) {
                    fuelLevelSettings.value75Percent = value;
                    getArguments().putDouble("fuel_voltage_for_75_new", value);
                    fuelVoltageFor75.setTextColor(getResources().getColor(
                            Math.abs(fuelVoltageFor75OriginalValue - fuelLevelSettings.value75Percent) < 0.005 ?
                                    R.color.colorAccentLight : R.color.colorStatusText));
                }
            }
        });

        if (getArguments().containsKey("fuel_voltage_for_75_new")) {
            fuelLevelSettings.value75Percent = getArguments().getDouble("fuel_voltage_for_75_new");
            fuelVoltageFor75.setText(String.format("%.2f V", fuelLevelSettings.value75Percent), TextView.BufferType.NORMAL);
            fuelVoltageFor75.setTextColor(getResources().getColor(
                    Math.abs(fuelVoltageFor75OriginalValue - fuelLevelSettings.value75Percent) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));
        } else {
            fuelVoltageFor75.setText(null, TextView.BufferType.NORMAL);
            fuelVoltageFor75.setTextColor(getResources().getColor(R.color.colorAccentLight));
        }

        // Same pattern as the 0% field, using the key fuel_voltage_for_100_new.
        fuelVoltageFor100 = (EditTextWithKeyboardEvents) fragmentView.findViewById(R.id.fuelVoltageFor100);
        prepareEditText(fuelVoltageFor100, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double value = getValue((EditTextWithKeyboardEvents) v);
                if (value != null) {
                    fuelLevelSettings.value100Percent = value;
                    getArguments().putDouble("fuel_voltage_for_100_new", value);
                    fuelVoltageFor100.setTextColor(getResources().getColor(
                            Math.abs(fuelVoltageFor100OriginalValue - fuelLevelSettings.value100Percent) < 0.005 ?
                                    R.color.colorAccentLight : R.color.colorStatusText));
                }
            }
        });

        if (getArguments().containsKey("fuel_voltage_for_100_new")) {
            fuelLevelSettings.value100Percent = getArguments().getDouble("fuel_voltage_for_100_new");
            fuelVoltageFor100.setText(String.format("%.2f V", fuelLevelSettings.value100Percent), TextView.BufferType.NORMAL);
            fuelVoltageFor100.setTextColor(getResources().getColor(
                    Math.abs(fuelVoltageFor100OriginalValue - fuelLevelSettings.value100Percent) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));
        } else {
            fuelVoltageFor100.setText(null, TextView.BufferType.NORMAL);
            fuelVoltageFor100.setTextColor(getResources().getColor(R.color.colorAccentLight));
        }
    }

    /**
     * Unlike the fuel panel, joystick edits are held only in the settings object, never in the
     * bundle. A recreated view starts with every joystick value null and takes all six from the
     * next V reply.
     */
    private void setUpHydraulicJoystickSettingsFragment(final View fragmentView) {
        joystickSettings = new HydraulicJoystickSettings();

        joyAMaxMinusOriginalValue = Double.NaN;
        joyANeutralOriginalValue = Double.NaN;
        joyAMaxPlusOriginalValue = Double.NaN;
        joyBMaxMinusOriginalValue = Double.NaN;
        joyBNeutralOriginalValue = Double.NaN;
        joyBMaxPlusOriginalValue = Double.NaN;

        // Each of the six joystick fields stores its parsed value in its own model field and
        // recolours against its own NaN-initialised original, using the same 0.005 V tolerance as
        // the fuel fields.
        joystickAVoltageForMaxMinus = (EditTextWithKeyboardEvents) fragmentView.findViewById(R.id.joystickAVoltageForMaxMinus);
        prepareEditText(joystickAVoltageForMaxMinus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double value = getValue((EditTextWithKeyboardEvents) v);
                if (value != null) {
                    joystickSettings.voltageOnLineAForJoystickMaxMinus = value;
                    joystickAVoltageForMaxMinus.setTextColor(getResources().getColor(
                            Math.abs(joyAMaxMinusOriginalValue - joystickSettings.voltageOnLineAForJoystickMaxMinus) < 0.005 ?
                                    R.color.colorAccentLight : R.color.colorStatusText));
                }
            }
        });

        // Neutral voltage for line A, handled the same way as the A max-minus field.
        joystickAVoltageForNeutral = (EditTextWithKeyboardEvents) fragmentView.findViewById(R.id.joystickAVoltageForNeutral);
        prepareEditText(joystickAVoltageForNeutral, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double value = getValue((EditTextWithKeyboardEvents) v);
                if (value != null) {
                    joystickSettings.voltageOnLineAForJoystickNeutral = value;
                    joystickAVoltageForNeutral.setTextColor(getResources().getColor(
                            Math.abs(joyANeutralOriginalValue - joystickSettings.voltageOnLineAForJoystickNeutral) < 0.005 ?
                                    R.color.colorAccentLight : R.color.colorStatusText));
                }
            }
        });

        // Max-plus voltage for line A, handled the same way.
        joystickAVoltageForMaxPlus = (EditTextWithKeyboardEvents) fragmentView.findViewById(R.id.joystickAVoltageForMaxPlus);
        prepareEditText(joystickAVoltageForMaxPlus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double value = getValue((EditTextWithKeyboardEvents) v);
                if (value != null) {
                    joystickSettings.voltageOnLineAForJoystickMaxPlus = value;
                    joystickAVoltageForMaxPlus.setTextColor(getResources().getColor(
                            Math.abs(joyAMaxPlusOriginalValue - joystickSettings.voltageOnLineAForJoystickMaxPlus) < 0.005 ?
                                    R.color.colorAccentLight : R.color.colorStatusText));
                }
            }
        });

        // Line B fields mirror the three line A fields, each with its own original value.
        joystickBVoltageForMaxMinus = (EditTextWithKeyboardEvents) fragmentView.findViewById(R.id.joystickBVoltageForMaxMinus);
        prepareEditText(joystickBVoltageForMaxMinus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double value = getValue((EditTextWithKeyboardEvents) v);
                if (value != null) {
                    joystickSettings.voltageOnLineBForJoystickMaxMinus = value;
                    joystickBVoltageForMaxMinus.setTextColor(getResources().getColor(
                            Math.abs(joyBMaxMinusOriginalValue - joystickSettings.voltageOnLineBForJoystickMaxMinus) < 0.005 ?
                                    R.color.colorAccentLight : R.color.colorStatusText));
                }
            }
        });

        joystickBVoltageForNeutral = (EditTextWithKeyboardEvents) fragmentView.findViewById(R.id.joystickBVoltageForNeutral);
        prepareEditText(joystickBVoltageForNeutral, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double value = getValue((EditTextWithKeyboardEvents) v);
                if (value != null) {
                    joystickSettings.voltageOnLineBForJoystickNeutral = value;
                    joystickBVoltageForNeutral.setTextColor(getResources().getColor(
                            Math.abs(joyBNeutralOriginalValue - joystickSettings.voltageOnLineBForJoystickNeutral) < 0.005 ?
                                    R.color.colorAccentLight : R.color.colorStatusText));
                }
            }
        });

        joystickBVoltageForMaxPlus = (EditTextWithKeyboardEvents) fragmentView.findViewById(R.id.joystickBVoltageForMaxPlus);
        prepareEditText(joystickBVoltageForMaxPlus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double value = getValue((EditTextWithKeyboardEvents) v);
                if (value != null) {
                    joystickSettings.voltageOnLineBForJoystickMaxPlus = value;
                    joystickBVoltageForMaxPlus.setTextColor(getResources().getColor(
                            Math.abs(joyBMaxPlusOriginalValue - joystickSettings.voltageOnLineBForJoystickMaxPlus) < 0.005 ?
                                    R.color.colorAccentLight : R.color.colorStatusText));
                }
            }
        });

    }

    /**
     * Select-all on focus makes typing replace the whole value. The " V" suffix and its append
     * listener tie value changes to the callback. The two label and value pairs are passed to the
     * custom keyboard, which defines their use.
     */
    private void prepareEditText(EditTextWithKeyboardEvents editText, View.OnClickListener onValueChange) {
        editText.setSelectAllOnFocus(true);
        editText.setTextSuffix(" V");
        editText.setOnSuffixAppendListener(onValueChange);
        editText.setUseOwnNumericKeyboard(true, "Sink to GND", "163.84", "Sink to +", "327.68");
    }

    /**
     * Returns null for an empty or unparsable field, and every caller then leaves its model value
     * untouched.
     */
    private Double getValue(EditTextWithKeyboardEvents editText) {
        if (editText.getText() != null && editText.getTextAsString() != null
                && !editText.getText().toString().isEmpty()) {
            try {
                // Normalises the text before parsing: "3,25 V" loses the V, is trimmed and becomes
                // "3.25", which parses to 3.25. "abc" throws and yields null.
                return Double.parseDouble(editText.getTextAsString().replace("V", "").trim().replace(",", "."));

            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Sends everything synchronously on the calling thread. It runs the state request, then M1, F1
     * through M5, F5 with 30 ms pauses, then FV or V plus the module number for the active panel.
     * From onResume or the refresh button that is the UI thread, blocked for at least 300 ms.
     */
    protected void runRefreshRequests() {
        stateRequest.run();
        for (int i = 1; i < 6; i++) {
            try {
                Thread.sleep(30);
                connectionService.sendRequest("M" + i);
                Thread.sleep(30);
                connectionService.sendRequest("F" + i);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }

        if (fuelLevelSettings != null) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connectionService.sendRequest("FV");
        }

        if (joystickSettings != null) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connectionService.sendRequest("V" + module);
        }
    }

    /**
     * At most one panel is active, and fuel is checked first. In both branches the overlay is
     * shown on the UI thread before the task is queued. The finally block hides it even when byte
     * encoding returns null and nothing is sent.
     */
    protected void saveData() {
        if (fuelLevelSettings != null) {
            ((MainActivity) getActivity()).showBarOverlay();

            // This runs on the same single-thread executor as the polling, so the send never
            // overlaps a state request. A save still queued when onPause shuts the executor down
            // still runs.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null encoding leaves the originals untouched, so the fields keep their
                        // changed colour and hasUnsavedValue still reports pending edits.
                        byte[] commandBytes = SettingsReaderWriter.createFuelLevelBytes(fuelLevelSettings);
                        if (commandBytes == null) {
                            return;
                        }

                        connectionService.sendCommand("FV", commandBytes);

                        // After sending, the sent values become the new originals, with null
                        // stored as 0. hasUnsavedValue then returns false, and the UI thread
                        // resets every field to the accent colour.
                        voltageSourceOriginalValue = fuelLevelSettings.voltageSource != null ? fuelLevelSettings.voltageSource.value : 0;
                        fuelVoltageFor0OriginalValue = fuelLevelSettings.value0Percent != null ? fuelLevelSettings.value0Percent : 0;
                        fuelVoltageFor25OriginalValue = fuelLevelSettings.value25Percent != null ? fuelLevelSettings.value25Percent : 0;
                        fuelVoltageFor50OriginalValue = fuelLevelSettings.value50Percent != null ? fuelLevelSettings.value50Percent : 0;
                        fuelVoltageFor75OriginalValue = fuelLevelSettings.value75Percent != null ? fuelLevelSettings.value75Percent : 0;
                        fuelVoltageFor100OriginalValue = fuelLevelSettings.value100Percent != null ? fuelLevelSettings.value100Percent : 0;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                voltageSource.setTextColor(getResources().getColor(R.color.colorAccentLight));
                                fuelVoltageFor0.setTextColor(getResources().getColor(R.color.colorAccentLight));
                                fuelVoltageFor25.setTextColor(getResources().getColor(R.color.colorAccentLight));
                                fuelVoltageFor50.setTextColor(getResources().getColor(R.color.colorAccentLight));
                                fuelVoltageFor75.setTextColor(getResources().getColor(R.color.colorAccentLight));
                                fuelVoltageFor100.setTextColor(getResources().getColor(R.color.colorAccentLight));
                            }
                        });

                    } finally {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getActivity()).hideBarOverlay();
                            }
                        });
                    }
                }
            });

        } else if (joystickSettings != null) {
            ((MainActivity) getActivity()).showBarOverlay();

            // Same flow as the fuel save. The bytes go out as "V" plus the module number, "V2" for
            // module 2, the same command whose reply onRead parses for this panel.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] commandBytes = SettingsReaderWriter.createHydraulicJoystickBytes(joystickSettings);
                        if (commandBytes == null) {
                            return;
                        }
                        connectionService.sendCommand("V" + module, commandBytes);

                        // The sent joystick values become the originals, with null stored as 0, so
                        // later edits are compared with what was written.
                        joyAMaxMinusOriginalValue = joystickSettings.voltageOnLineAForJoystickMaxMinus != null ? joystickSettings.voltageOnLineAForJoystickMaxMinus : 0;
                        joyANeutralOriginalValue = joystickSettings.voltageOnLineAForJoystickNeutral != null ? joystickSettings.voltageOnLineAForJoystickNeutral : 0;
                        joyAMaxPlusOriginalValue = joystickSettings.voltageOnLineAForJoystickMaxPlus != null ? joystickSettings.voltageOnLineAForJoystickMaxPlus : 0;
                        joyBMaxMinusOriginalValue = joystickSettings.voltageOnLineBForJoystickMaxMinus != null ? joystickSettings.voltageOnLineBForJoystickMaxMinus : 0;
                        joyBNeutralOriginalValue = joystickSettings.voltageOnLineBForJoystickNeutral != null ? joystickSettings.voltageOnLineBForJoystickNeutral : 0;
                        joyBMaxPlusOriginalValue = joystickSettings.voltageOnLineBForJoystickMaxPlus != null ? joystickSettings.voltageOnLineBForJoystickMaxPlus : 0;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                joystickAVoltageForMaxMinus.setTextColor(getResources().getColor(R.color.colorAccentLight));
                                joystickAVoltageForNeutral.setTextColor(getResources().getColor(R.color.colorAccentLight));
                                joystickAVoltageForMaxPlus.setTextColor(getResources().getColor(R.color.colorAccentLight));
                                joystickBVoltageForMaxMinus.setTextColor(getResources().getColor(R.color.colorAccentLight));
                                joystickBVoltageForNeutral.setTextColor(getResources().getColor(R.color.colorAccentLight));
                                joystickBVoltageForMaxPlus.setTextColor(getResources().getColor(R.color.colorAccentLight));
                            }
                        });

                    } finally {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getActivity()).hideBarOverlay();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * A field counts as changed only when it is non-null and more than 0.005 V from its original.
     * A NaN original makes the difference NaN, the comparison false, and the field unchanged. For
     * example, original 1.20 against a value of 1.21 differs by 0.01, so the method returns true.
     */
    @Override
    public boolean hasUnsavedValue() {
        if (fuelLevelSettings != null) {
            return !((fuelLevelSettings.voltageSource == null || fuelLevelSettings.voltageSource.value == voltageSourceOriginalValue)
                    && (fuelLevelSettings.value0Percent == null || !(Math.abs(fuelVoltageFor0OriginalValue - fuelLevelSettings.value0Percent) > 0.005))
                    && (fuelLevelSettings.value25Percent == null || !(Math.abs(fuelVoltageFor25OriginalValue - fuelLevelSettings.value25Percent) > 0.005))
                    && (fuelLevelSettings.value50Percent == null || !(Math.abs(fuelVoltageFor50OriginalValue - fuelLevelSettings.value50Percent) > 0.005))
                    && (fuelLevelSettings.value75Percent == null || !(Math.abs(fuelVoltageFor75OriginalValue - fuelLevelSettings.value75Percent) > 0.005))
                    && (fuelLevelSettings.value100Percent == null || !(Math.abs(fuelVoltageFor100OriginalValue - fuelLevelSettings.value100Percent) > 0.005)));
        }

        // Reached only when there is no fuel panel. With neither panel, nothing is pending and the
        // method returns false.
        if (joystickSettings != null) {
            return !((joystickSettings.voltageOnLineAForJoystickMaxMinus == null || !(Math.abs(joyAMaxMinusOriginalValue - joystickSettings.voltageOnLineAForJoystickMaxMinus) > 0.005))
                    && (joystickSettings.voltageOnLineAForJoystickNeutral == null || !(Math.abs(joyANeutralOriginalValue - joystickSettings.voltageOnLineAForJoystickNeutral) > 0.005))
                    && (joystickSettings.voltageOnLineAForJoystickMaxPlus == null || !(Math.abs(joyAMaxPlusOriginalValue - joystickSettings.voltageOnLineAForJoystickMaxPlus) > 0.005))
                    && (joystickSettings.voltageOnLineBForJoystickMaxMinus == null || !(Math.abs(joyBMaxMinusOriginalValue - joystickSettings.voltageOnLineBForJoystickMaxMinus) > 0.005))
                    && (joystickSettings.voltageOnLineBForJoystickNeutral == null || !(Math.abs(joyBNeutralOriginalValue - joystickSettings.voltageOnLineBForJoystickNeutral) > 0.005))
                    && (joystickSettings.voltageOnLineBForJoystickMaxPlus == null || !(Math.abs(joyBMaxPlusOriginalValue - joystickSettings.voltageOnLineBForJoystickMaxPlus) > 0.005)));
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, so it exists before onResume first runs or schedules it. It sends "Z" plus
        // the module number and, in self-test mode, "ST" 30 ms later. It runs on the executor
        // thread when scheduled and on the caller's thread from runRefreshRequests.
        stateRequest = new Runnable() {
            @Override
            public void run() {
                connectionService.sendRequest(stateCommand + module);
                if (test) {
                    try {
                        // An interrupt here is logged and the test request is still sent.
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connectionService.sendRequest(testCommand);
                }

            }
        };
    }

    /**
     * The immediate refresh calls stateRequest directly and so does not need the executor yet. The
     * executor is rebuilt only when absent or shut down, which after onPause it always is, and the
     * polling task is then scheduled on it afresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        runRefreshRequests();
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }

        executorService.scheduleWithFixedDelay(stateRequest, stateRequestPeriod, stateRequestPeriod,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // shutdown cancels the polling but lets a queued save run, and the next onResume builds a
        // new executor.
        executorService.shutdown();
    }

    /**
     * Replies are dispatched by exact command string. Z and V include the module number, so
     * replies for other modules fall through every branch.
     */
    @Override
    public void onRead(Message message) {
        if ((stateCommand + module).equals(message.command)) {
            // A state reply shorter than 8 bytes is ignored whole, leaving the previous readings
            // on screen.
            if (message.valueBytes == null || message.valueBytes.length < 8) {
                return;
            }
            // Bytes 7 down to 1 are voltages. For example, byte 7 = 0x7D (125) shows "12.5 V" on
            // the A probe.
            aProbeValue.setText(getValue(message.valueBytes[7]) + " V");
            acProbeValue.setText(getValue(message.valueBytes[6]) + " V");
            bProbeValue.setText(getValue(message.valueBytes[5]) + " V");
            bcProbeValue.setText(getValue(message.valueBytes[4]) + " V");
            comProbeValue.setText(getValue(message.valueBytes[3]) + " V");
            aSourceValue.setText(getValue(message.valueBytes[2]) + " V");
            bSourceValue.setText(getValue(message.valueBytes[1]) + " V");
            // Byte 0 packs the flags: bits 5 to 2 are the B, A, BC and AC relays, and bits 1 and 0
            // enable the B and A sources. For 0b00010001, only the A relay shows ON, the A source
            // keeps its voltage and the B source shows OFF.
            bRelayValue.setText((message.valueBytes[0] & 0b00100000) > 0 ? "ON" : "OFF");
            bRelayValue.setTextColor(getResources().getColor((message.valueBytes[0] & 0b00100000) > 0 ? R.color.good : R.color.bad));
            aRelayValue.setText((message.valueBytes[0] & 0b00010000) > 0 ? "ON" : "OFF");
            aRelayValue.setTextColor(getResources().getColor((message.valueBytes[0] & 0b00010000) > 0 ? R.color.good : R.color.bad));
            bcRelayValue.setText((message.valueBytes[0] & 0b00001000) > 0 ? "ON": "OFF");
            bcRelayValue.setTextColor(getResources().getColor((message.valueBytes[0] & 0b00001000) > 0 ? R.color.good : R.color.bad));
            acRelayValue.setText((message.valueBytes[0] & 0b00000100) > 0 ? "ON" : "OFF");
            acRelayValue.setTextColor(getResources().getColor((message.valueBytes[0] & 0b00000100) > 0 ? R.color.good : R.color.bad));
            // A clear enable bit replaces the voltage already written above with "OFF" in the bad
            // colour. That is why the voltage texts are set before this check.
            if ((message.valueBytes[0] & 0b00000010) == 0) {
                bSourceValue.setText("OFF");
                bSourceValue.setTextColor(getResources().getColor(R.color.bad));
            } else {
                bSourceValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
            }
            if ((message.valueBytes[0] & 0b00000001) == 0) {
                aSourceValue.setText("OFF");
                aSourceValue.setTextColor(getResources().getColor(R.color.bad));
            } else {
                aSourceValue.setTextColor(getResources().getColor(R.color.colorAccentLight));

            }

        } else if ((testCommand).equals(message.command)) {
            // Both bytes are needed for the 16 cells, so a shorter reply is ignored.
            if (message.valueBytes == null || message.valueBytes.length < 2) {
                return;
            }
            // A clear bit shows cell_bad and a set bit shows cell_good. For byte 0 = 0xFE, test0
            // is bad and test1 to test7 are good.
            test0.setBackground(getResources().getDrawable((message.valueBytes[0] & 0b00000001) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test1.setBackground(getResources().getDrawable((message.valueBytes[0] & 0b00000010) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test2.setBackground(getResources().getDrawable((message.valueBytes[0] & 0b00000100) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test3.setBackground(getResources().getDrawable((message.valueBytes[0] & 0b00001000) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test4.setBackground(getResources().getDrawable((message.valueBytes[0] & 0b00010000) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test5.setBackground(getResources().getDrawable((message.valueBytes[0] & 0b00100000) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test6.setBackground(getResources().getDrawable((message.valueBytes[0] & 0b01000000) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test7.setBackground(getResources().getDrawable((message.valueBytes[0] & 0b10000000) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test8.setBackground(getResources().getDrawable((message.valueBytes[1] & 0b00000001) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test9.setBackground(getResources().getDrawable((message.valueBytes[1] & 0b00000010) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test10.setBackground(getResources().getDrawable((message.valueBytes[1] & 0b00000100) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test11.setBackground(getResources().getDrawable((message.valueBytes[1] & 0b00001000) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test12.setBackground(getResources().getDrawable((message.valueBytes[1] & 0b00010000) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test13.setBackground(getResources().getDrawable((message.valueBytes[1] & 0b00100000) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test14.setBackground(getResources().getDrawable((message.valueBytes[1] & 0b01000000) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));
            test15.setBackground(getResources().getDrawable((message.valueBytes[1] & 0b10000000) == 0 ? R.drawable.cell_bad : R.drawable.cell_good));

        } else if ("FV".equals(message.command)) {
            // A null result leaves every fuel field as it was.
            FuelLevelSettings fuelLevelSettingsFromSensor = SettingsReaderWriter.readFuelLevel(message.valueBytes);
            // FV is also the firmware version (2 bytes); only an 11-byte fuel layout is read here.
            if (fuelLevelSettingsFromSensor == null) return;
            // The device value always becomes the original. A source the user has already chosen
            // is kept, and only a missing one is taken from the device.
            voltageSourceOriginalValue = fuelLevelSettingsFromSensor.voltageSource != null ? fuelLevelSettingsFromSensor.voltageSource.value : 0;

            if (fuelLevelSettings.voltageSource == null) {
                fuelLevelSettings.voltageSource = FuelLevelSettings.VoltageSource.valueOf(voltageSourceOriginalValue);
                if (fuelLevelSettings.voltageSource != null) {
                    voltageSource.setText(fuelLevelSettings.voltageSource.name);
                }
            }

            voltageSource.setEnabled(true);
            voltageSource.setTextColor(getResources().getColor(
                    fuelLevelSettings.voltageSource == null || fuelLevelSettings.voltageSource.value == voltageSourceOriginalValue ?
                            R.color.colorAccentLight : R.color.colorStatusText));

            // The field is passed only while the user has no value, so user edits are never
            // overwritten. The device value becomes the original, and a null model value is filled
            // from it. If the user typed 2.00 and the device reports 2.30, the text stays 2.00 and
            // is shown as changed.
            fuelVoltageFor0OriginalValue = setVoltageText(fuelLevelSettings.value0Percent == null ? fuelVoltageFor0 : null,
                    fuelLevelSettingsFromSensor.value0Percent != null ? fuelLevelSettingsFromSensor.value0Percent : 0, fuelVoltageFor0OriginalValue);
            if (fuelLevelSettings.value0Percent == null) {
                fuelLevelSettings.value0Percent = fuelVoltageFor0OriginalValue;
            }
            fuelVoltageFor0.setTextColor(getResources().getColor(
                    Math.abs(fuelVoltageFor0OriginalValue - fuelLevelSettings.value0Percent) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));

            // Same steps as the 0% value.
            fuelVoltageFor25OriginalValue = setVoltageText(fuelLevelSettings.value25Percent == null ? fuelVoltageFor25 : null,
                    fuelLevelSettingsFromSensor.value25Percent != null ? fuelLevelSettingsFromSensor.value25Percent : 0, fuelVoltageFor25OriginalValue);
            if (fuelLevelSettings.value25Percent == null) {
                fuelLevelSettings.value25Percent = fuelVoltageFor25OriginalValue;
            }
            fuelVoltageFor25.setTextColor(getResources().getColor(
                    Math.abs(fuelVoltageFor25OriginalValue - fuelLevelSettings.value25Percent) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));

            // Same steps as the 0% value.
            fuelVoltageFor50OriginalValue = setVoltageText(fuelLevelSettings.value50Percent == null ? fuelVoltageFor50 : null,
                    fuelLevelSettingsFromSensor.value50Percent != null ? fuelLevelSettingsFromSensor.value50Percent : 0, fuelVoltageFor50OriginalValue);
            if (fuelLevelSettings.value50Percent == null) {
                fuelLevelSettings.value50Percent = fuelVoltageFor50OriginalValue;
            }
            fuelVoltageFor50.setTextColor(getResources().getColor(
                    Math.abs(fuelVoltageFor50OriginalValue - fuelLevelSettings.value50Percent) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));

            // Same steps as the 0% value.
            fuelVoltageFor75OriginalValue = setVoltageText(fuelLevelSettings.value75Percent == null ? fuelVoltageFor75 : null,
                    fuelLevelSettingsFromSensor.value75Percent != null ? fuelLevelSettingsFromSensor.value75Percent : 0, fuelVoltageFor75OriginalValue);
            if (fuelLevelSettings.value75Percent == null) {
                fuelLevelSettings.value75Percent = fuelVoltageFor75OriginalValue;
            }
            fuelVoltageFor75.setTextColor(getResources().getColor(
                    Math.abs(fuelVoltageFor75OriginalValue - fuelLevelSettings.value75Percent) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));

            // Same steps as the 0% value.
            fuelVoltageFor100OriginalValue = setVoltageText(fuelLevelSettings.value100Percent == null ? fuelVoltageFor100 : null,
                    fuelLevelSettingsFromSensor.value100Percent != null ? fuelLevelSettingsFromSensor.value100Percent : 0, fuelVoltageFor100OriginalValue);
            if (fuelLevelSettings.value100Percent == null) {
                fuelLevelSettings.value100Percent = fuelVoltageFor100OriginalValue;
            }
            fuelVoltageFor100.setTextColor(getResources().getColor(
                    Math.abs(fuelVoltageFor100OriginalValue - fuelLevelSettings.value100Percent) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));


        } else if (("V" + module).equals(message.command)) {
            // The reply is decoded into a separate object, so the user's pending joystick edits
            // stay in joystickSettings.
            HydraulicJoystickSettings joystickSettingsFromSensor = SettingsReaderWriter.readHydraulicJoystick(message.valueBytes);

            // Same steps as the fuel fields: the text is written only when the model value is
            // null, the device value becomes the original, and a null model value is filled from
            // it, followed by recolouring.
            joyAMaxMinusOriginalValue = setVoltageText(joystickSettings.voltageOnLineAForJoystickMaxMinus == null ? joystickAVoltageForMaxMinus : null,
                    joystickSettingsFromSensor.voltageOnLineAForJoystickMaxMinus != null ? joystickSettingsFromSensor.voltageOnLineAForJoystickMaxMinus : 0, joyAMaxMinusOriginalValue);
            if (joystickSettings.voltageOnLineAForJoystickMaxMinus == null) {
                joystickSettings.voltageOnLineAForJoystickMaxMinus = joyAMaxMinusOriginalValue;
            }
            joystickAVoltageForMaxMinus.setTextColor(getResources().getColor(
                    Math.abs(joyAMaxMinusOriginalValue - joystickSettings.voltageOnLineAForJoystickMaxMinus) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));

            // Same steps for the line A neutral voltage.
            joyANeutralOriginalValue = setVoltageText(joystickSettings.voltageOnLineAForJoystickNeutral == null ? joystickAVoltageForNeutral : null,
                    joystickSettingsFromSensor.voltageOnLineAForJoystickNeutral != null ? joystickSettingsFromSensor.voltageOnLineAForJoystickNeutral : 0, joyANeutralOriginalValue);
            if (joystickSettings.voltageOnLineAForJoystickNeutral == null) {
                joystickSettings.voltageOnLineAForJoystickNeutral = joyANeutralOriginalValue;
            }
            joystickAVoltageForNeutral.setTextColor(getResources().getColor(
                    Math.abs(joyANeutralOriginalValue - joystickSettings.voltageOnLineAForJoystickNeutral) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));

            // Same steps for the line A max-plus voltage.
            joyAMaxPlusOriginalValue = setVoltageText(joystickSettings.voltageOnLineAForJoystickMaxPlus == null ? joystickAVoltageForMaxPlus : null,
                    joystickSettingsFromSensor.voltageOnLineAForJoystickMaxPlus != null ? joystickSettingsFromSensor.voltageOnLineAForJoystickMaxPlus : 0, joyAMaxPlusOriginalValue);
            if (joystickSettings.voltageOnLineAForJoystickMaxPlus == null) {
                joystickSettings.voltageOnLineAForJoystickMaxPlus = joyAMaxPlusOriginalValue;
            }
            joystickAVoltageForMaxPlus.setTextColor(getResources().getColor(
                    Math.abs(joyAMaxPlusOriginalValue - joystickSettings.voltageOnLineAForJoystickMaxPlus) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));

            // Same steps for the line B max-minus voltage.
            joyBMaxMinusOriginalValue = setVoltageText(joystickSettings.voltageOnLineBForJoystickMaxMinus == null ? joystickBVoltageForMaxMinus : null,
                    joystickSettingsFromSensor.voltageOnLineBForJoystickMaxMinus != null ? joystickSettingsFromSensor.voltageOnLineBForJoystickMaxMinus : 0, joyBMaxMinusOriginalValue);
            if (joystickSettings.voltageOnLineBForJoystickMaxMinus == null) {
                joystickSettings.voltageOnLineBForJoystickMaxMinus = joyBMaxMinusOriginalValue;
            }
            joystickBVoltageForMaxMinus.setTextColor(getResources().getColor(
                    Math.abs(joyBMaxMinusOriginalValue - joystickSettings.voltageOnLineBForJoystickMaxMinus) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));

            // Same steps for the line B neutral voltage.
            joyBNeutralOriginalValue = setVoltageText(joystickSettings.voltageOnLineBForJoystickNeutral == null ? joystickBVoltageForNeutral : null,
                    joystickSettingsFromSensor.voltageOnLineBForJoystickNeutral != null ? joystickSettingsFromSensor.voltageOnLineBForJoystickNeutral : 0, joyBNeutralOriginalValue);
            if (joystickSettings.voltageOnLineBForJoystickNeutral == null) {
                joystickSettings.voltageOnLineBForJoystickNeutral = joyBNeutralOriginalValue;
            }
            joystickBVoltageForNeutral.setTextColor(getResources().getColor(
                    Math.abs(joyBNeutralOriginalValue - joystickSettings.voltageOnLineBForJoystickNeutral) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));

            // Same steps for the line B max-plus voltage.
            joyBMaxPlusOriginalValue = setVoltageText(joystickSettings.voltageOnLineBForJoystickMaxPlus == null ? joystickBVoltageForMaxPlus : null,
                    joystickSettingsFromSensor.voltageOnLineBForJoystickMaxPlus != null ? joystickSettingsFromSensor.voltageOnLineBForJoystickMaxPlus : 0, joyBMaxPlusOriginalValue);
            if (joystickSettings.voltageOnLineBForJoystickMaxPlus == null) {
                joystickSettings.voltageOnLineBForJoystickMaxPlus = joyBMaxPlusOriginalValue;
            }
            joystickBVoltageForMaxPlus.setTextColor(getResources().getColor(
                    Math.abs(joyBMaxPlusOriginalValue - joystickSettings.voltageOnLineBForJoystickMaxPlus) < 0.005 ?
                            R.color.colorAccentLight : R.color.colorStatusText));

        }
    }

    /**
     * Formats with two decimals and a " V" suffix.
     */
    private double setVoltageText(TextView textView, double value, double oldValue) {
        return setVoltageText(textView, "%.2f V", value, oldValue);
    }
    /**
     * Returns the original to keep. A non-NaN old value within 0.001 is kept and the text is left
     * alone: old 2.30 and new 2.3004 returns 2.30. Otherwise the new value is returned and written
     * to the view when one is given. A NaN old value always takes the new one.
     */
    private double setVoltageText(TextView textView, String format, double value, double oldValue) {
        if (!(Double.isNaN(oldValue)) && Math.abs(oldValue - value) < 0.001) {
            return oldValue;
        }
        if (textView != null) {
            textView.setText(String.format(format, value), TextView.BufferType.NORMAL);
        }
        return value;
    }

    // raw byte holds the voltage in tenths of a volt
    private double getValue(byte voltage) {
        // Masking with 0xFF reads the signed Java byte as 0 to 255: byte -1 becomes 255, giving
        // 25.5. Division by 10 is done in double arithmetic.
        return (double)(voltage & 0xFF) / 10;
    }
}
