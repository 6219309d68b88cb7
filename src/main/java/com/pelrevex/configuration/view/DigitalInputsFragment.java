/*
 * Shows and edits the setup of three digital inputs on the connected device. Each input has a
 * function taken from DigitalInputSettings.Action and an active level, where index 0 is high and 1
 * is low. Inputs set to engine RPM or tractor speed pulses also have a scale factor. onResume
 * sends one round of reads and then polls on a single-thread executor. onRead parses the DX
 * (settings), DY (live levels) and I1–I9 (frequency, RPM/speed, scale factor) replies into the
 * views. Choices made on the selector screen are kept in the fragment's arguments bundle, and
 * saveData writes only changed values back on the same executor that does the polling.
 */
package com.pelrevex.configuration.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.settings.DigitalInputSettings;
import com.pelrevex.configuration.tools.SettingsReaderWriter;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DigitalInputsFragment extends SettingsFragment implements SettingsView {

    public static final int inputsFrequencyChannelShift = 0;
    public static final int inputsRpmSpeedChannelShift = 3;

    /**
     * Display names indexed by Action ordinal, so an action index taken from a DX reply maps
     * straight into this array.
     */
    private String[] functions;
    /**
     * Labels for the active level selector. Index 0 is high and 1 is low, the same encoding that
     * the active state values and the DX parsing use.
     */
    private String[] states;

    private ImageView state1;
    private ImageView state2;
    private ImageView state3;

    private TextView state1Label;
    private TextView state2Label;
    private TextView state3Label;

    /**
     * Images for the live level of an input, chosen from the DY reply in setStateImage.
     */
    private Drawable stateOn;
    private Drawable stateOff;

    private TextView freq1;
    private TextView freq2;
    private TextView freq3;

    private TextView rpmSpeed1;
    private TextView rpmSpeed2;
    private TextView rpmSpeed3;

    private Button function1;
    private Button function2;
    private Button function3;

    private Button activeState1;
    private Button activeState2;
    private Button activeState3;

    private TextView activeState1Label;
    private TextView activeState2Label;
    private TextView activeState3Label;

    private NumericValueData scaleFactor1;
    private NumericValueData scaleFactor2;
    private NumericValueData scaleFactor3;

    private ViewGroup scaleFactor1Layout;
    private ViewGroup scaleFactor2Layout;
    private ViewGroup scaleFactor3Layout;

    /**
     * Current function of each input as an Action ordinal. It is -1 until it comes from the
     * arguments or from the first DX reply.
     */
    private int function1Value;
    private int function2Value;
    private int function3Value;

    /**
     * Current active level of each input: 0 for high, 1 for low, or -1 until known.
     */
    private int activeState1Value;
    private int activeState2Value;
    private int activeState3Value;

    /**
     * Values last read from or written to the device. hasUnsavedValue and the button text colours
     * compare the current values against these, and they stay 0 until a DX reply arrives.
     */
    private int function1OriginalValue;
    private int function2OriginalValue;
    private int function3OriginalValue;

    private int activeState1OriginalValue;
    private int activeState2OriginalValue;
    private int activeState3OriginalValue;

    /**
     * Command polled for the live input levels; onRead matches DY replies against this field.
     */
    private final String inputsStateCommand = "DY";
    /**
     * Delay in milliseconds before the first poll and between the end of one poll and the start of
     * the next, because it is used with scheduleWithFixedDelay.
     */
    private final long inputsStateRequestPeriod = 500L;

    /**
     * Built once in onCreate and scheduled again on every resume.
     */
    private Runnable inputsStateRequest;
    /**
     * Single thread that runs both the polling task and saveData's writes, so the two never run at
     * the same time on one executor. A new one is created in onResume after a pause has shut it
     * down.
     */
    private ScheduledExecutorService executorService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_digital_inputs, container, false);
        // Pending choices and selector results are read from and written to the arguments below,
        // so a bundle must exist first.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        // Filled by ordinal rather than by loop position, so functions[i] always names the action
        // whose ordinal is i.
        functions = new String[DigitalInputSettings.Action.values().length];
        for (DigitalInputSettings.Action action : DigitalInputSettings.Action.values()) {
            functions[action.ordinal()] = getString(action.nameId);
        }
        states = new String[]{
                getString(R.string.config_digital_inputs_state_high),
                getString(R.string.config_digital_inputs_state_low),
        };
        TextView selectedDeviceView = (TextView) view.findViewById(R.id.selectedDevice);
        selectedDeviceView.setText("MCU -> " + getString(R.string.config_digital_inputs));
        initBottomBar(view);

        state1 = (ImageView) view.findViewById(R.id.state1);
        state2 = (ImageView) view.findViewById(R.id.state2);
        state3 = (ImageView) view.findViewById(R.id.state3);

        state1Label = (TextView) view.findViewById(R.id.state1Label);
        state2Label = (TextView) view.findViewById(R.id.state2Label);
        state3Label = (TextView) view.findViewById(R.id.state3Label);

        stateOn = getResources().getDrawable(R.drawable.ic_state_on);
        stateOff = getResources().getDrawable(R.drawable.ic_state_off);

        freq1 = (TextView) view.findViewById(R.id.freq1);
        rpmSpeed1 = (TextView) view.findViewById(R.id.rpmSpeed1);
        freq2 = (TextView) view.findViewById(R.id.freq2);
        rpmSpeed2 = (TextView) view.findViewById(R.id.rpmSpeed2);
        freq3 = (TextView) view.findViewById(R.id.freq3);
        rpmSpeed3 = (TextView) view.findViewById(R.id.rpmSpeed3);

        function1 = (Button) view.findViewById(R.id.function1);
        function2 = (Button) view.findViewById(R.id.function2);
        function3 = (Button) view.findViewById(R.id.function3);
        // Stays disabled until the first DX reply fills in the device's settings. Because
        // hasUnsavedValue checks this button, nothing counts as unsaved before then either.
        function1.setEnabled(false);
        function1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last two arguments become the selector's disabled indexes. Engine RPM pulses
                // is blocked when input 2 or 3 already uses it, and tractor speed pulses likewise,
                // so each of these two actions sits on at most one input. -1 means no item is
                // disabled for that slot. For example, with input 2 on engine RPM and input 3 on
                // neither action, the selector gets [ENGINE_RPM_PULSES ordinal, -1].
                goToSelector(
                        functions,
                        "function1",
                        function2Value != DigitalInputSettings.Action.ENGINE_RPM_PULSES.ordinal() && function3Value != DigitalInputSettings.Action.ENGINE_RPM_PULSES.ordinal() ? -1 : DigitalInputSettings.Action.ENGINE_RPM_PULSES.ordinal(),
                        function2Value == DigitalInputSettings.Action.TRACTOR_SPEED_PULSES.ordinal() || function3Value == DigitalInputSettings.Action.TRACTOR_SPEED_PULSES.ordinal() ? DigitalInputSettings.Action.TRACTOR_SPEED_PULSES.ordinal() : -1);
            }
        });
        function2.setEnabled(false);
        function2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as for input 1, here checking inputs 1 and 3.
                goToSelector(
                        functions,
                        "function2",
                        function1Value != DigitalInputSettings.Action.ENGINE_RPM_PULSES.ordinal() && function3Value != DigitalInputSettings.Action.ENGINE_RPM_PULSES.ordinal() ? -1 : DigitalInputSettings.Action.ENGINE_RPM_PULSES.ordinal(),
                        function1Value == DigitalInputSettings.Action.TRACTOR_SPEED_PULSES.ordinal() || function3Value == DigitalInputSettings.Action.TRACTOR_SPEED_PULSES.ordinal() ? DigitalInputSettings.Action.TRACTOR_SPEED_PULSES.ordinal() : -1);
            }
        });
        function3.setEnabled(false);
        function3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule, here checking inputs 1 and 2.
                goToSelector(
                        functions,
                        "function3",
                        function1Value != DigitalInputSettings.Action.ENGINE_RPM_PULSES.ordinal() && function2Value != DigitalInputSettings.Action.ENGINE_RPM_PULSES.ordinal() ? -1 : DigitalInputSettings.Action.ENGINE_RPM_PULSES.ordinal(),
                        function1Value == DigitalInputSettings.Action.TRACTOR_SPEED_PULSES.ordinal() || function2Value == DigitalInputSettings.Action.TRACTOR_SPEED_PULSES.ordinal() ? DigitalInputSettings.Action.TRACTOR_SPEED_PULSES.ordinal() : -1);
            }
        });

        activeState1 = (Button) view.findViewById(R.id.activeState1);
        activeState2 = (Button) view.findViewById(R.id.activeState2);
        activeState3 = (Button) view.findViewById(R.id.activeState3);

        activeState1Label = (TextView) view.findViewById(R.id.activeState1Label);
        activeState2Label = (TextView) view.findViewById(R.id.activeState2Label);
        activeState3Label = (TextView) view.findViewById(R.id.activeState3Label);

        // The level controls also wait for the first DX reply before they can be used.
        activeState1.setEnabled(false);
        activeState1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label tells onCreateView which value the returned selected index belongs to
                // when this screen is built again.
                goToSelector(states, "active_state1");
            }
        });
        activeState2.setEnabled(false);
        activeState2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSelector(states, "active_state2");
            }
        });
        activeState3.setEnabled(false);
        activeState3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSelector(states, "active_state3");
            }
        });

        scaleFactor1Layout = (ViewGroup) view.findViewById(R.id.scaleFactor1Layout);
        // The three scale factors are built alike from their value, down, up and progress views.
        // They are shown only for inputs on RPM or speed pulses.
        scaleFactor1 = new NumericValueData(
                view.findViewById(R.id.scaleFactor1),
                view.findViewById(R.id.scaleFactor1Down),
                view.findViewById(R.id.scaleFactor1Up),
                view.findViewById(R.id.scaleFactor1Progress),
                "I",
                getResources(),
                0,
                10000,
                1
        );
        scaleFactor2Layout = (ViewGroup) view.findViewById(R.id.scaleFactor2Layout);
        scaleFactor2 = new NumericValueData(
                view.findViewById(R.id.scaleFactor2),
                view.findViewById(R.id.scaleFactor2Down),
                view.findViewById(R.id.scaleFactor2Up),
                view.findViewById(R.id.scaleFactor2Progress),
                "I",
                getResources(),
                0,
                10000,
                1
        );
        scaleFactor3Layout = (ViewGroup) view.findViewById(R.id.scaleFactor3Layout);
        scaleFactor3 = new NumericValueData(
                view.findViewById(R.id.scaleFactor3),
                view.findViewById(R.id.scaleFactor3Down),
                view.findViewById(R.id.scaleFactor3Up),
                view.findViewById(R.id.scaleFactor3Progress),
                "I",
                getResources(),
                0,
                10000,
                1
        );

        // When returning from the selector with this input's label, the chosen index wins and is
        // also stored as function1_new. That keeps it when the view is rebuilt later, for example
        // after choosing another input's value. Otherwise the stored pending value is used, or -1
        // if there is none, which leaves the slot to be filled by the DX reply.
        if (getArguments().containsKey("value_label") && "function1".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
            function1Value = getArguments().getInt("selected_item_index");
            getArguments().putInt("function1_new", function1Value);
        } else {
            function1Value = getArguments().containsKey("function1_new") ? getArguments().getInt("function1_new") : -1;
        }
        // With -1 the button keeps its inflated text until DX arrives.
        if (function1Value >= 0) {
            setFunctionText(function1, function1Value);
        }
        // Same pattern for the active level; index 0 is shown as high.
        if (getArguments().containsKey("value_label") && "active_state1".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
            activeState1Value = getArguments().getInt("selected_item_index");
            getArguments().putInt("active_state1_new", activeState1Value);
        } else {
            activeState1Value = getArguments().containsKey("active_state1_new") ? getArguments().getInt("active_state1_new") : -1;
        }
        if (activeState1Value >= 0) {
            setStateText(activeState1, activeState1Value == 0);
        }
        // Same pattern for input 2's function.
        if (getArguments().containsKey("value_label") && "function2".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
            function2Value = getArguments().getInt("selected_item_index");
            getArguments().putInt("function2_new", function2Value);
        } else {
            function2Value = getArguments().containsKey("function2_new") ? getArguments().getInt("function2_new") : -1;
        }
        if (function2Value >= 0) {
            setFunctionText(function2, function2Value);
        }
        // Same pattern for input 2's active level.
        if (getArguments().containsKey("value_label") && "active_state2".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
            activeState2Value = getArguments().getInt("selected_item_index");
            getArguments().putInt("active_state2_new", activeState2Value);
        } else {
            activeState2Value = getArguments().containsKey("active_state2_new") ? getArguments().getInt("active_state2_new") : -1;
        }
        if (activeState2Value >= 0) {
            setStateText(activeState2, activeState2Value == 0);
        }
        // Same pattern for input 3's function.
        if (getArguments().containsKey("value_label") && "function3".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
            function3Value = getArguments().getInt("selected_item_index");
            getArguments().putInt("function3_new", function3Value);
        } else {
            function3Value = getArguments().containsKey("function3_new") ? getArguments().getInt("function3_new") : -1;
        }
        if (function3Value >= 0) {
            setFunctionText(function3, function3Value);
        }
        // Same pattern for input 3's active level.
        if (getArguments().containsKey("value_label") && "active_state3".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
            activeState3Value = getArguments().getInt("selected_item_index");
            getArguments().putInt("active_state3_new", activeState3Value);
        } else {
            activeState3Value = getArguments().containsKey("active_state3_new") ? getArguments().getInt("active_state3_new") : -1;
        }
        if (activeState3Value >= 0) {
            setStateText(activeState3, activeState3Value == 0);
        }

        // Visibility depends on the functions just restored. An input still at -1 shows its level
        // widgets, not its frequency.
        updateStateElementsVisibility();

        return view;
    }

    /**
     * Writes the list, disabled indexes and label into this fragment's own arguments and launches
     * the selector with that same bundle, so the pending *_new values travel with it. backView is
     * set to DIGITAL_INPUTS beforehand. disabledItems may hold -1 entries.
     */
    private void goToSelector(String[] values, String valueLabel, int... disabledItems) {
        Bundle args = getArguments();
        args.putStringArray("values", values);
        args.putIntArray("disabled_indexes", disabledItems);
        args.putString("value_label", valueLabel);
        SelectorFragment.backView = Views.DIGITAL_INPUTS;
        ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, args);
    }

    @Override
    protected void runRefreshRequests() {
        // Reads all three input settings (DX) and the live levels (DY) once. Scale factors are
        // read only for inputs already known to be on RPM or speed pulses. On a first visit the
        // functions are still -1 here, so the polling task asks for the scale factors later.
        connectionService.sendRequest("DX");
        connectionService.sendRequest("DY");
        if (rpmOrSpeedActionSelected(function1Value)) {
             connectionService.sendRequest("I7");
        }
        if (rpmOrSpeedActionSelected(function2Value)) {
            connectionService.sendRequest("I8");
        }
        if (rpmOrSpeedActionSelected(function3Value)) {
            connectionService.sendRequest("I9");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On each tick this asks for the live levels. For every input on RPM or speed pulses it
        // also asks for the frequency (I1–I3) and the RPM/speed (I4–I6). The scale factor (I7–I9)
        // is asked for only while that input's originalValue is still null. Function values are
        // read on the executor thread while the UI thread may change them.
        inputsStateRequest = new Runnable() {
            @Override
            public void run() {
                connectionService.sendRequest(inputsStateCommand);
                if (rpmOrSpeedActionSelected(function1Value)) {
                    connectionService.sendRequest("I1");
                    connectionService.sendRequest("I4");
                    if (scaleFactor1.originalValue == null) {
                        connectionService.sendRequest("I7");
                    }
                }
                if (rpmOrSpeedActionSelected(function2Value)) {
                    connectionService.sendRequest("I2");
                    connectionService.sendRequest("I5");
                    if (scaleFactor2.originalValue == null) {
                        connectionService.sendRequest("I8");
                    }
                }
                if (rpmOrSpeedActionSelected(function3Value)) {
                    connectionService.sendRequest("I3");
                    connectionService.sendRequest("I6");
                    if (scaleFactor3.originalValue == null) {
                        connectionService.sendRequest("I9");
                    }
                }
            }
        };
    }

    /**
     * An input on RPM or speed pulses shows frequency, RPM/speed and scale factor. Any other
     * input, including one still at -1, shows its live state image, label and active level
     * control. The frequency views decide and the rest copy their visibility, so
     * updateFrequencyVisibility must run first. Texts are reset to dash placeholders until the
     * next poll reply.
     */
    private void updateStateElementsVisibility() {
        updateFrequencyVisibility(freq1, function1Value);
        updateFrequencyVisibility(freq2, function2Value);
        updateFrequencyVisibility(freq3, function3Value);

        rpmSpeed1.setVisibility(freq1.getVisibility());
        updateRpmSpeedText(rpmSpeed1, function1Value, null);
        rpmSpeed2.setVisibility(freq2.getVisibility());
        updateRpmSpeedText(rpmSpeed2, function2Value, null);
        rpmSpeed3.setVisibility(freq3.getVisibility());
        updateRpmSpeedText(rpmSpeed3, function3Value, null);

        scaleFactor1Layout.setVisibility(freq1.getVisibility());
        scaleFactor2Layout.setVisibility(freq2.getVisibility());
        scaleFactor3Layout.setVisibility(freq3.getVisibility());

        state1.setVisibility(freq1.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        state2.setVisibility(freq2.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        state3.setVisibility(freq3.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

        state1Label.setVisibility(state1.getVisibility());
        state2Label.setVisibility(state2.getVisibility());
        state3Label.setVisibility(state3.getVisibility());

        activeState1.setVisibility(state1.getVisibility());
        activeState1Label.setVisibility(state1.getVisibility());
        activeState2.setVisibility(state2.getVisibility());
        activeState2Label.setVisibility(state2.getVisibility());
        activeState3.setVisibility(state3.getVisibility());
        activeState3Label.setVisibility(state3.getVisibility());
    }

    /**
     * Also resets the text to "- Hz", so a stale reading is not shown after the function changes.
     */
    private void updateFrequencyVisibility(TextView frequencyTextView, int function) {
        frequencyTextView.setVisibility(rpmOrSpeedActionSelected(function) ? View.VISIBLE : View.GONE);
        updateFrequencyText(frequencyTextView, null);
    }

    private void updateFrequencyText(TextView frequencyTextView, Integer frequency) {
        // null shows a dash; for example, 50 shows "50 Hz".
        frequencyTextView.setText(frequency == null ? "- Hz" : frequency + " Hz");
    }

    /**
     * Engine RPM shows the raw value, such as 1800 → "1800 rpm". Any other function gets the km/h
     * form, which divides the value by 10 to one decimal, so 253 → 25.3 km/h. In
     * updateStateElementsVisibility the km/h placeholder is also set on views that stay hidden.
     */
    private void updateRpmSpeedText(TextView rpmSpeedTextView, int function, Integer value) {
        if (function == DigitalInputSettings.Action.ENGINE_RPM_PULSES.ordinal()) {
            rpmSpeedTextView.setText(value == null ? "- rpm" : value + " rpm");
        } else {
            rpmSpeedTextView.setText(value == null ? "- km/h" : String.format("%.1f km/h", (double) value / 10));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        runRefreshRequests();
        // A shut-down executor accepts no new tasks, so a fresh one is created after each pause.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // The first tick comes 500 ms after the refresh requests above.
        executorService.scheduleWithFixedDelay(inputsStateRequest, inputsStateRequestPeriod, inputsStateRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling while the fragment is not visible. A save already queued or running
        // still goes to its end, with its pauses between commands.
        executorService.shutdown();
    }

    @Override
    protected CharSequence getHelpText() {
        // This screen has no help text.
        return null;
    }

    @Override
    public boolean hasUnsavedValue() {
        // Edits count only after function1 has been enabled by the first DX reply. Before that,
        // the originals are still 0 and the current values may be -1. A scale factor counts only
        // while its layout is shown, so an edit made while the input was on RPM or speed is
        // ignored once the input has been switched to another function.
        return function1.isEnabled()
                && (function1Value != function1OriginalValue
                || activeState1Value != activeState1OriginalValue
                || function2Value != function2OriginalValue
                || activeState2Value != activeState2OriginalValue
                || function3Value != function3OriginalValue
                || activeState3Value != activeState3OriginalValue
                || (scaleFactor1Layout.getVisibility() == View.VISIBLE && scaleFactor1.isValueUnsaved())
                || (scaleFactor2Layout.getVisibility() == View.VISIBLE && scaleFactor2.isValueUnsaved())
                || (scaleFactor3Layout.getVisibility() == View.VISIBLE && scaleFactor3.isValueUnsaved()));
    }

    /**
     * True only for the two pulse-counting actions, which are the ones with frequency, RPM/speed
     * and scale factor.
     */
    private boolean rpmOrSpeedActionSelected(int value) {
        return value == DigitalInputSettings.Action.ENGINE_RPM_PULSES.ordinal()
                || value == DigitalInputSettings.Action.TRACTOR_SPEED_PULSES.ordinal();
    }

    @Override
    protected void saveData() {
        if (!hasUnsavedValue()) {
            return;
        }
        // Kept for the task below, since getActivity() gives null once the user leaves the screen.
        final MainActivity activity = (MainActivity) getActivity();
        // The overlay is hidden in the finally block below, so it also goes away when a send
        // throws.
        activity.showBarOverlay();
        // Queued on the polling executor, so it runs between poll ticks of that executor instead
        // of interleaving commands with them.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each changed input is written with one DX command. It carries the function,
                    // a high flag (active state 0) and the input number 1–3, whereas DX replies
                    // number the inputs 0–2. The originals are updated right after sending, so the
                    // value no longer counts as unsaved.
                    if (function1Value != function1OriginalValue
                            || activeState1Value != activeState1OriginalValue) {
                        connectionService.sendCommand("DX", SettingsReaderWriter.createDigitalInputSettingsValue(function1Value, activeState1Value == 0, 1));
                        function1OriginalValue = function1Value;
                        activeState1OriginalValue = activeState1Value;
                        // View changes are posted to the UI thread because this runs on the
                        // executor thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                function1.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                                activeState1.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                        // wait before sending new commands
                        try {
                            // Pauses for the activity's saving interval before the next command.
                            // An interrupt only cuts the pause short, and the save goes on.
                            Thread.sleep(activity.getSavingInterval());
                        } catch (InterruptedException e) {
                            // who cares??
                        }
                    }
                    if (function2Value != function2OriginalValue
                            || activeState2Value != activeState2OriginalValue) {
                        connectionService.sendCommand("DX", SettingsReaderWriter.createDigitalInputSettingsValue(function2Value, activeState2Value == 0, 2));
                        function2OriginalValue = function2Value;
                        activeState2OriginalValue = activeState2Value;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                function2.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                                activeState2.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                        // wait before sending new commands
                        try {
                            Thread.sleep(activity.getSavingInterval());
                        } catch (InterruptedException e) {
                            // who cares??
                        }
                    }
                    // No pause follows the third input, so its DX command is followed straight
                    // away by any scale factor writes.
                    if (function3Value != function3OriginalValue
                            || activeState3Value != activeState3OriginalValue) {
                        connectionService.sendCommand("DX", SettingsReaderWriter.createDigitalInputSettingsValue(function3Value, activeState3Value == 0, 3));
                        function3OriginalValue = function3Value;
                        activeState3OriginalValue = activeState3Value;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                function3.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                                activeState3.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }
                    // Scale factors are sent one after another with no pause, and only for inputs
                    // whose layout is shown. Setting originalValue to the sent value marks the
                    // value as saved.
                    if (scaleFactor1Layout.getVisibility() == View.VISIBLE && scaleFactor1.isValueUnsaved()) {
                        connectionService.sendCommand("I7", SettingsReaderWriter.createDigitalInputScaleFactorValue(scaleFactor1.value));
                        scaleFactor1.originalValue = scaleFactor1.value;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scaleFactor1.textValue.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }
                    if (scaleFactor2Layout.getVisibility() == View.VISIBLE && scaleFactor2.isValueUnsaved()) {
                        connectionService.sendCommand("I8", SettingsReaderWriter.createDigitalInputScaleFactorValue(scaleFactor2.value));
                        scaleFactor2.originalValue = scaleFactor2.value;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scaleFactor2.textValue.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }
                    if (scaleFactor3Layout.getVisibility() == View.VISIBLE && scaleFactor3.isValueUnsaved()) {
                        connectionService.sendCommand("I9", SettingsReaderWriter.createDigitalInputScaleFactorValue(scaleFactor3.value));
                        scaleFactor3.originalValue = scaleFactor3.value;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scaleFactor3.textValue.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }
                } finally {
                    // Runs whether or not a send threw, so the overlay never stays up after this
                    // task ends.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideBarOverlay();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRead(Message msg) {
        // Each reply is matched by its command. A missing or too short payload is dropped without
        // touching the views.
        if (inputsStateCommand.equals(msg.command)) {
            if (msg.valueBytes == null || msg.valueBytes.length < 1) {
                // read error or no result
                return;
            }
            // In the DY reply, bits 0–2 of the first byte are the live levels of inputs 1–3. For
            // example, 0b101 shows inputs 1 and 3 as on and input 2 as off.
            setStateImage(state1, (msg.valueBytes[0] & 1 /* bit 0 */) != 0);
            setStateImage(state2, (msg.valueBytes[0] & 2 /* bit 1 */) != 0);
            setStateImage(state3, (msg.valueBytes[0] & 4 /* bit 2 */) != 0);
        } else if ("I1".equals(msg.command)) {
            if (msg.valueBytes == null || msg.valueBytes.length < 2) {
                // read error or no result
                return;
            }
            // The reading is ignored if the input's function has since changed away from RPM or
            // speed, because its views are then hidden.
            if (rpmOrSpeedActionSelected(function1Value)) {
                updateFrequencyText(freq1, readInt(msg.valueBytes, 0));
            }
        } else if ("I2".equals(msg.command)) {
            if (msg.valueBytes == null || msg.valueBytes.length < 2) {
                // read error or no result
                return;
            }
            if (rpmOrSpeedActionSelected(function2Value)) {
                updateFrequencyText(freq2, readInt(msg.valueBytes, 0));
            }
        } else if ("I3".equals(msg.command)) {
            if (msg.valueBytes == null || msg.valueBytes.length < 2) {
                // read error or no result
                return;
            }
            if (rpmOrSpeedActionSelected(function3Value)) {
                updateFrequencyText(freq3, readInt(msg.valueBytes, 0));
            }
        } else if ("I4".equals(msg.command)) {
            if (msg.valueBytes == null || msg.valueBytes.length < 2) {
                // read error or no result
                return;
            }
            // updateRpmSpeedText picks rpm or km/h from the input's current function.
            if (rpmOrSpeedActionSelected(function1Value)) {
                updateRpmSpeedText(rpmSpeed1, function1Value, readInt(msg.valueBytes, 0));
            }
        } else if ("I5".equals(msg.command)) {
            if (msg.valueBytes == null || msg.valueBytes.length < 2) {
                // read error or no result
                return;
            }
            if (rpmOrSpeedActionSelected(function2Value)) {
                updateRpmSpeedText(rpmSpeed2, function2Value, readInt(msg.valueBytes, 0));
            }
        } else if ("I6".equals(msg.command)) {
            if (msg.valueBytes == null || msg.valueBytes.length < 2) {
                // read error or no result
                return;
            }
            if (rpmOrSpeedActionSelected(function3Value)) {
                updateRpmSpeedText(rpmSpeed3, function3Value, readInt(msg.valueBytes, 0));
            }
        } else  if ("I7".equals(msg.command)) {
            if (msg.valueBytes == null || msg.valueBytes.length < 2) {
                // read error or no result
                return;
            }
            // Scale factor replies go to the NumericValueData whatever the current function is.
            scaleFactor1.onMessageValueReceived(readInt(msg.valueBytes, 0), noValue);
        } else  if ("I8".equals(msg.command)) {
            if (msg.valueBytes == null || msg.valueBytes.length < 2) {
                // read error or no result
                return;
            }
            scaleFactor2.onMessageValueReceived(readInt(msg.valueBytes, 0), noValue);
        } else  if ("I9".equals(msg.command)) {
            if (msg.valueBytes == null || msg.valueBytes.length < 2) {
                // read error or no result
                return;
            }
            scaleFactor3.onMessageValueReceived(readInt(msg.valueBytes, 0), noValue);
        } else if ("DX".equals(msg.command)) {
            // Each of the three bytes describes one input: bits 0–1 are the input (0–2), bits 2–6
            // the action ordinal, and bit 7 is set for active high. For example, 0x86 gives input
            // 2 (the third), action 1, active high. Bytes are placed by their own input bits, not
            // by their position in the array.
            if (msg.valueBytes == null || msg.valueBytes.length < 3) {
                // read error or no result
                return;
            }
            for (int i = 0; i < 3; i++) {
                // The mask leaves out bit 7, so the sign extension of the byte cannot reach the
                // action value, which ranges from 0 to 31.
                int action = (msg.valueBytes[i] & (31 << 2 /* bits 2-6 */)) >> 2;
                action = 0xff & action;
                // The mask keeps only bit 7, which the shift moves down to 0 or 1.
                boolean state = ((msg.valueBytes[i] & (1 << 7 /* bit 7 */)) >> 7) != 0;
                // Input values 0–2 are handled below; value 3 falls into the default branch and is
                // ignored.
                int channel = msg.valueBytes[i] & 3 /* bits 0-1 */;
                channel = 0xff & channel;
                switch (channel) {
                    case 0: // Inputs 0
                        // The device value always becomes the original. The current value takes it
                        // only when no choice is pending (-1), so an edit made in the selector
                        // survives a refresh and keeps the status colour until saved.
                        function1OriginalValue = action;
                        if (function1Value < 0) {
                            setFunctionText(function1, action);
                            function1Value = function1OriginalValue;
                        }
                        function1.setEnabled(true);
                        function1.setTextColor(getResources().getColor(function1Value == function1OriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
                        // Active high maps to index 0, matching the order of states.
                        activeState1OriginalValue = state ? 0 : 1;
                        if (activeState1Value < 0) {
                            setStateText(activeState1, state);
                            activeState1Value = activeState1OriginalValue;
                        }
                        activeState1.setEnabled(true);
                        activeState1.setTextColor(getResources().getColor(activeState1Value == activeState1OriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
                        break;
                    case 1: // Inputs 1
                        // Same handling as input 1, for the second input.
                        function2OriginalValue = action;
                        if (function2Value < 0) {
                            setFunctionText(function2, action);
                            function2Value = function2OriginalValue;
                        }
                        function2.setEnabled(true);
                        function2.setTextColor(getResources().getColor(function2Value == function2OriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
                        activeState2OriginalValue = state ? 0 : 1;
                        if (activeState2Value < 0) {
                            setStateText(activeState2, state);
                            activeState2Value = activeState2OriginalValue;
                        }
                        activeState2.setEnabled(true);
                        activeState2.setTextColor(getResources().getColor(activeState2Value == activeState2OriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
                        break;
                    case 2: // Inputs 2
                        // Same handling as input 1, for the third input.
                        function3OriginalValue = action;
                        if (function3Value < 0) {
                            setFunctionText(function3, action);
                            function3Value = function3OriginalValue;
                        }
                        function3.setEnabled(true);
                        function3.setTextColor(getResources().getColor(function3Value == function3OriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
                        activeState3OriginalValue = state ? 0 : 1;
                        if (activeState3Value < 0) {
                            setStateText(activeState3, state);
                            activeState3Value = activeState3OriginalValue;
                        }
                        activeState3.setEnabled(true);
                        activeState3.setTextColor(getResources().getColor(activeState3Value == activeState3OriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
                        break;
                    default: // not possible
                }
            }
            // Functions may just have been filled in or changed, so the layout for each input is
            // worked out again.
            updateStateElementsVisibility();
        }
    }

    private void setStateImage(ImageView stateView, boolean state) {
        stateView.setImageDrawable(state ? stateOn : stateOff);
    }

    private void setFunctionText(TextView functionView, int actionIndex) {
        // The five action bits allow values up to 31, which may be beyond the known actions; such
        // values show the no-value string.
        if (actionIndex >= functions.length) {
            functionView.setText(R.string.live_view_no_value);
        } else {
            functionView.setText(functions[actionIndex]);
        }
    }

    private void setStateText(TextView stateView, boolean state) {
        // true means active high.
        stateView.setText(state ? R.string.config_digital_inputs_state_high : R.string.config_digital_inputs_state_low);
    }

    /**
     * Masking turns the signed byte into 0–255, so 0xF0 gives 240 instead of -16.
     */
    private int byteToUnsignedInt(byte b) {
        return b & 0xff;
    }

    private int readInt(byte[] data, int index) {
        // Adds the first byte to the second byte times 0xff (255), both read unsigned. For
        // example, bytes 0x10 and 0x02 give 16 + 2 × 255 = 526. The caller must check that index +
        // 1 is inside the array.
        return (byteToUnsignedInt(data[index])
                + byteToUnsignedInt(data[index + 1]) * 0xff);
    }
}
