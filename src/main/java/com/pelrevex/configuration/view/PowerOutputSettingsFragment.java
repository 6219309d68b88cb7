/*
 * Shows and edits the function, active state and non-active state of one numbered power output,
 * and shows that output's live on/off state. onCreateView rebuilds the whole screen from the
 * fragment arguments: the choice lists, the saved baseline values, any pending choice handed back
 * from the selector, and the colors that mark changed values. Choices are kept in the arguments
 * under "_new" keys until saveData sends them with the "PX" command on the executor and makes them
 * the new baseline. While resumed, the same single-thread executor polls the "PY" command every
 * 500 ms, and onRead turns one bit of the reply into the two state images. The set and reset
 * buttons send "PY" with a one-byte value whose bit 0 is set or cleared.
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
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.settings.PowerOutputSettings;
import com.pelrevex.configuration.tools.SettingsReaderWriter;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Fragment for configuring a power output.
 */
public class PowerOutputSettingsFragment extends SettingsFragment implements SettingsView {

    /**
     * Opens the selector for the function; its text shows the pending function and its color shows
     * whether that differs from the baseline.
     */
    private Button function;
    /**
     * The active and non-active state buttons work like the function button, but offer the state
     * names.
     */
    private Button activeState;
    private Button nonActiveState;
    /**
     * Labels offered in the function selector; the chosen index is mapped back to an action
     * through functionValues or functionsToActions, whichever is non-null.
     */
    private String[] functions;
    /**
     * Action value for each entry of functions, in the same order; built only for the full list
     * and null when a parent function narrows the choice.
     */
    private int[] functionValues;
    /**
     * State names in State.values() order, filled in onCreateView and handed to the selector for
     * both state buttons.
     */
    private String[] states;
    /**
     * One-based output number from the arguments; 1 to 8 get a title and a status bit, and other
     * numbers fall back.
     */
    private int output;
    /**
     * Number of the paired child output, or -1 when the arguments carry none.
     */
    private int childOutput;
    /**
     * Function of the parent output; when it is one of the paired functions, it limits this
     * output's choices.
     */
    private PowerOutputSettings.Action parentOutAction;
    /**
     * Action for each entry of functions when the list is restricted by the parent; null for the
     * full list.
     */
    private PowerOutputSettings.Action[] functionsToActions;
    /**
     * Baseline values, as received in the arguments or as last saved; a shown value that differs
     * from its baseline counts as unsaved.
     */
    private int functionOriginalValue;
    private int activeStateOriginalValue;
    private int nonActiveStateOriginalValue;
    /**
     * Values currently shown, pending or saved; saveData sends this object as a whole.
     */
    private PowerOutputSettings settings;
    /**
     * Child output's settings from the arguments; saveData clears the child's function when it no
     * longer pairs with the newly saved one.
     */
    private PowerOutputSettings childSettings;
    private ImageView stateActive;
    private ImageView stateNonActive;
    /**
     * Loaded once in onCreateView and swapped by setStateImage.
     */
    private Drawable stateOn;
    private Drawable stateOff;
    /**
     * One thread shared by the status poll and saveData, so a save and a poll never run at the
     * same time; onResume replaces it after onPause has shut it down.
     */
    private ScheduledExecutorService executorService;
    /**
     * Poll task, built once in onCreate and scheduled again on every resume.
     */
    private Runnable outputsStateRequest;
    private final String outputsStateCommand = "PY";
    /**
     * Used both as the first delay and as the gap between the end of one poll and the start of the
     * next.
     */
    private final long outputsStateRequestPeriod = 500; // ms
    /**
     * Buttons that send the one-shot set and reset values for this output.
     */
    private Button set;
    private Button reset;

    /**
     * Builds the choice lists and restores every value from the arguments; it runs again whenever
     * the view is recreated, for example on return from the selector, so all state the screen
     * keeps between visits lives in the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_power_output_settings, container, false);

        // A missing "output" key yields 0 from Bundle.getInt, which gets the no-value title and no
        // status bit.
        output = getArguments().getInt("output");
        childOutput = getArguments().containsKey("child_output") ? getArguments().getInt("child_output") : -1;
        // Cleared so that a restricted list leaves functionValues null and the index mapping below
        // goes through functionsToActions instead.
        functionValues = null;
        // A list left from another output must not be reused when no branch below builds one.
        functions = null;

        if (getArguments().containsKey("parent_function")) {
            // The parent function arrives as its numeric value and is turned back into an action
            // here.
            parentOutAction = PowerOutputSettings.Action.valueOf(getArguments().getInt("parent_function"));

        } else {
            parentOutAction = null;
        }

        // Each branch builds the two parallel arrays with NOT_SET first, then the actions that may
        // pair with the parent's; for example a HALF_GEAR_SLOW parent gives [NOT_SET,
        // HALF_GEAR_FAST], so index 1 picks HALF_GEAR_FAST. A parent function outside these
        // branches leaves functions null, and the full list is built further down.
        if (parentOutAction != null) {
            if (parentOutAction == PowerOutputSettings.Action.A_BUTTON || parentOutAction == PowerOutputSettings.Action.B_BUTTON ||
                    parentOutAction == PowerOutputSettings.Action.C_BUTTON || parentOutAction == PowerOutputSettings.Action.D_BUTTON) {
                // parent function is button -> only button functions are allowed
                functions = new String[5];
                functions[0] = getString(PowerOutputSettings.Action.NOT_SET.nameId);
                functions[1] = getString(PowerOutputSettings.Action.A_BUTTON.nameId);
                functions[2] = getString(PowerOutputSettings.Action.B_BUTTON.nameId);
                functions[3] = getString(PowerOutputSettings.Action.C_BUTTON.nameId);
                functions[4] = getString(PowerOutputSettings.Action.D_BUTTON.nameId);

                // Entry i here names the same action as functions[i]; both the selection code and
                // the allowed-value check rely on that order.
                functionsToActions = new PowerOutputSettings.Action[5];
                functionsToActions[0] = PowerOutputSettings.Action.NOT_SET;
                functionsToActions[1] = PowerOutputSettings.Action.A_BUTTON;
                functionsToActions[2] = PowerOutputSettings.Action.B_BUTTON;
                functionsToActions[3] = PowerOutputSettings.Action.C_BUTTON;
                functionsToActions[4] = PowerOutputSettings.Action.D_BUTTON;
            } else if (parentOutAction == PowerOutputSettings.Action.HALF_GEAR_SLOW) {
                // parent function is half gear slow -> only half gear fast is allowed
                functions = new String[2];
                functions[0] = getString(PowerOutputSettings.Action.NOT_SET.nameId);
                functions[1] = getString(PowerOutputSettings.Action.HALF_GEAR_FAST.nameId);

                functionsToActions = new PowerOutputSettings.Action[2];
                functionsToActions[0] = PowerOutputSettings.Action.NOT_SET;
                functionsToActions[1] = PowerOutputSettings.Action.HALF_GEAR_FAST;
            } else if (parentOutAction == PowerOutputSettings.Action.HALF_GEAR_FAST) {
                // parent function is half gear fast -> only half gear slow is allowed
                functions = new String[2];
                functions[0] = getString(PowerOutputSettings.Action.NOT_SET.nameId);
                functions[1] = getString(PowerOutputSettings.Action.HALF_GEAR_SLOW.nameId);

                functionsToActions = new PowerOutputSettings.Action[2];
                functionsToActions[0] = PowerOutputSettings.Action.NOT_SET;
                functionsToActions[1] = PowerOutputSettings.Action.HALF_GEAR_SLOW;
            } else if (parentOutAction == PowerOutputSettings.Action.PTO_ON) {
                // parent PTO on -> only PTO off is allowed
                functions = new String[2];
                functions[0] = getString(PowerOutputSettings.Action.NOT_SET.nameId);
                functions[1] = getString(PowerOutputSettings.Action.PTO_OFF.nameId);

                functionsToActions = new PowerOutputSettings.Action[2];
                functionsToActions[0] = PowerOutputSettings.Action.NOT_SET;
                functionsToActions[1] = PowerOutputSettings.Action.PTO_OFF;
            } else if (parentOutAction == PowerOutputSettings.Action.PTO_OFF) {
                // parent PTO off -> only PTO on is allowed
                functions = new String[2];
                functions[0] = getString(PowerOutputSettings.Action.NOT_SET.nameId);
                functions[1] = getString(PowerOutputSettings.Action.PTO_ON.nameId);

                functionsToActions = new PowerOutputSettings.Action[2];
                functionsToActions[0] = PowerOutputSettings.Action.NOT_SET;
                functionsToActions[1] = PowerOutputSettings.Action.PTO_ON;
            } else if (parentOutAction == PowerOutputSettings.Action.REAR_HITCH_WORK) {
                // parent rear hitch work -> only rear hitch transport is allowed
                functions = new String[2];
                functions[0] = getString(PowerOutputSettings.Action.NOT_SET.nameId);
                functions[1] = getString(PowerOutputSettings.Action.REAR_HITCH_TRANSPORT.nameId);

                functionsToActions = new PowerOutputSettings.Action[2];
                functionsToActions[0] = PowerOutputSettings.Action.NOT_SET;
                functionsToActions[1] = PowerOutputSettings.Action.REAR_HITCH_TRANSPORT;
            } else if (parentOutAction == PowerOutputSettings.Action.REAR_HITCH_TRANSPORT) {
                // parent rear hitch transport -> only rear hitch work is allowed
                functions = new String[2];
                functions[0] = getString(PowerOutputSettings.Action.NOT_SET.nameId);
                functions[1] = getString(PowerOutputSettings.Action.REAR_HITCH_WORK.nameId);

                functionsToActions = new PowerOutputSettings.Action[2];
                functionsToActions[0] = PowerOutputSettings.Action.NOT_SET;
                functionsToActions[1] = PowerOutputSettings.Action.REAR_HITCH_WORK;
            } else if (parentOutAction == PowerOutputSettings.Action.HALF_GEAR_SLOW_PLUS_A_BTN) {
                // parent half gear slow with A button -> only half gear fast with B button is allowed
                functions = new String[2];
                functions[0] = getString(PowerOutputSettings.Action.NOT_SET.nameId);
                functions[1] = getString(PowerOutputSettings.Action.HALF_GEAR_FAST_PLUS_B_BTN.nameId);

                functionsToActions = new PowerOutputSettings.Action[2];
                functionsToActions[0] = PowerOutputSettings.Action.NOT_SET;
                functionsToActions[1] = PowerOutputSettings.Action.HALF_GEAR_FAST_PLUS_B_BTN;
            } else if (parentOutAction == PowerOutputSettings.Action.HALF_GEAR_FAST_PLUS_B_BTN) {
                // parent half gear fast with B button -> only half gear slow with A button is allowed
                functions = new String[2];
                functions[0] = getString(PowerOutputSettings.Action.NOT_SET.nameId);
                functions[1] = getString(PowerOutputSettings.Action.HALF_GEAR_SLOW_PLUS_A_BTN.nameId);

                functionsToActions = new PowerOutputSettings.Action[2];
                functionsToActions[0] = PowerOutputSettings.Action.NOT_SET;
                functionsToActions[1] = PowerOutputSettings.Action.HALF_GEAR_SLOW_PLUS_A_BTN;
            } else if (parentOutAction == PowerOutputSettings.Action.REAR_HITCH_WORK_1_SEC) {
                // parent rear hitch work for 1 second -> only rear hitch transport for 1 second is allowed
                functions = new String[2];
                functions[0] = getString(PowerOutputSettings.Action.NOT_SET.nameId);
                functions[1] = getString(PowerOutputSettings.Action.REAR_HITCH_TRANSPORT_1_SEC.nameId);

                functionsToActions = new PowerOutputSettings.Action[2];
                functionsToActions[0] = PowerOutputSettings.Action.NOT_SET;
                functionsToActions[1] = PowerOutputSettings.Action.REAR_HITCH_TRANSPORT_1_SEC;
            } else if (parentOutAction == PowerOutputSettings.Action.REAR_HITCH_TRANSPORT_1_SEC) {
                // parent rear hitch transport for 1 second -> only rear hitch work for 1 second is allowed
                functions = new String[2];
                functions[0] = getString(PowerOutputSettings.Action.NOT_SET.nameId);
                functions[1] = getString(PowerOutputSettings.Action.REAR_HITCH_WORK_1_SEC.nameId);

                functionsToActions = new PowerOutputSettings.Action[2];
                functionsToActions[0] = PowerOutputSettings.Action.NOT_SET;
                functionsToActions[1] = PowerOutputSettings.Action.REAR_HITCH_WORK_1_SEC;
            }
        } else {
            // No parent function, so the full list is built below.
            functions = null;
        }

        // Full list: one entry per action, except that EXTERNAL_DEVICE_1 is offered only on
        // outputs 5 and 6.
        if (functions == null) {
            // The size drops by one for the skipped action so the loop fills every slot; with N
            // actions, output 3 gets N-1 entries and output 5 gets N.
            functions = new String[output != 5 && output != 6 ? PowerOutputSettings.Action.values().length -1 : PowerOutputSettings.Action.values().length];
            functionValues = new int[functions.length];
            int i = 0;
            for (PowerOutputSettings.Action action : PowerOutputSettings.Action.values()) {
                // i advances only for kept actions, so functionValues[i] stays aligned with
                // functions[i] even after the skipped entry.
                if (PowerOutputSettings.Action.EXTERNAL_DEVICE_1 != action || output == 5 || output == 6) {
                    functionValues[i] = action.value;
                    functions[i++] = getString(action.nameId);
                }
            }

            // Null here sends the index mapping to functionValues and skips the allowed-value
            // check below.
            functionsToActions = null;
        }

        // Built the same way for every output, with no parent restriction.
        states = new String[PowerOutputSettings.State.values().length];
        int i = 0;
        for (PowerOutputSettings.State x : PowerOutputSettings.State.values()) {
            states[i++] = getString(x.nameId);
        }

        ((TextView) rootView.findViewById(R.id.selectedDevice)).setText(getTitle(output));
        initBottomBar(rootView);

        stateActive = ((ImageView) rootView.findViewById(R.id.stateActive));
        stateNonActive = ((ImageView) rootView.findViewById(R.id.stateNonActive));

        stateOn = getResources().getDrawable(R.drawable.ic_state_on);
        stateOff = getResources().getDrawable(R.drawable.ic_state_off);

        // initialize buttons
        function = (Button) rootView.findViewById(R.id.function);
        activeState = (Button) rootView.findViewById(R.id.activeState);
        nonActiveState = (Button) rootView.findViewById(R.id.nonActiveState);

        // Reuses the fragment's own arguments, so the list, the label naming which value is being
        // edited and all pending "_new" values travel to the selector together.
        function.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changing function
                Bundle args = getArguments();
                args.putStringArray("values", PowerOutputSettingsFragment.this.functions);
                args.putString("value_label", "function");
                // go back to current fragment after choice
                SelectorFragment.backView = Views.POWER_OUTPUT_SETTINGS;
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, args);
            }
        });

        activeState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changing active state
                Bundle args = getArguments();
                // Both state buttons offer the same list and differ only in value_label.
                args.putStringArray("values", states);
                args.putString("value_label", "active_state");
                // go back to current fragment after choice
                SelectorFragment.backView = Views.POWER_OUTPUT_SETTINGS;
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, args);
            }
        });

        nonActiveState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changing non active state
                Bundle args = getArguments();
                args.putStringArray("values", states);
                args.putString("value_label", "non_active_state");
                // go back to current fragment after choice
                SelectorFragment.backView = Views.POWER_OUTPUT_SETTINGS;
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, args);
            }
        });

        // process current values
        settings = new PowerOutputSettings();

        // Child values are read from the "child_" keys only when a child output number was passed.
        if (childOutput != -1) {
            childSettings = new PowerOutputSettings();
            childSettings.action = PowerOutputSettings.Action.valueOf(getArguments().getInt("child_function"));
            childSettings.activeState = PowerOutputSettings.State.valueOf(getArguments().getInt("child_active_state"));
            childSettings.inactiveState = PowerOutputSettings.State.valueOf(getArguments().getInt("child_non_active_state"));
        } else {
            childSettings = null;
        }

        // The stored function before any edit on this screen.
        functionOriginalValue = getArguments().getInt("function");

        // fall back to "not set" if the original function is not allowed for the parent function
        if (functionsToActions != null) {
            boolean functionAvailable = false;
            // Search by numeric value over the allowed actions; under a HALF_GEAR_SLOW parent, a
            // stored PTO_ON is not found and so shows as NOT_SET.
            for (PowerOutputSettings.Action out : functionsToActions) {
                if (out.value == functionOriginalValue) {
                    functionAvailable = true;
                    break;
                }
            }

            if (!functionAvailable) {
                // Because the baseline becomes NOT_SET as well, the fallback itself is not marked
                // as unsaved.
                functionOriginalValue = PowerOutputSettings.Action.NOT_SET.value;
            }
        }

        // A selection is taken only when value_label names this button and selected_item_index is
        // present; otherwise the pending choice under function_new, or the baseline, is shown.
        if (getArguments().containsKey("value_label") && "function".equals(getArguments().getString("value_label")) &&
                getArguments().containsKey("selected_item_index")) {
            if (functionsToActions != null) {
                // parent function is set

                settings.action = getArguments().getInt("selected_item_index") < functionsToActions.length ?
                        functionsToActions[getArguments().getInt("selected_item_index")] : PowerOutputSettings.Action.NOT_SET;
            } else if (functionValues != null) {
                // Maps the index through functionValues so the skipped EXTERNAL_DEVICE_1 does not
                // shift later entries; on output 3, index k names the k-th kept action.
                settings.action = PowerOutputSettings.Action.valueOf(functionValues[getArguments().getInt("selected_item_index")]);
            } else {
                settings.action = PowerOutputSettings.Action.valueOf(getArguments().getInt("selected_item_index"));
            }

            // Kept in the arguments so the choice survives later rebuilds, such as after editing
            // one of the states.
            if (settings.action != null) {
                getArguments().putInt("function_new", settings.action.value);
            }
        } else {
            settings.action = PowerOutputSettings.Action.valueOf(getArguments().containsKey("function_new") ?
                    getArguments().getInt("function_new") : functionOriginalValue);
        }

        // mark an unsaved function by changing color
        function.setTextColor(getResources().getColor(settings.action != null && settings.action.value == functionOriginalValue ?
                R.color.colorAccentLight : R.color.colorStatusText ));

        // Baselines for the two states, read the same way as the function's.
        activeStateOriginalValue = getArguments().getInt("active_state");
        nonActiveStateOriginalValue = getArguments().getInt("non_active_state");

        // Same pattern as the function, except that the selector index is passed straight to
        // State.valueOf.
        if (getArguments().containsKey("value_label") && "active_state".equals(getArguments().getString("value_label")) &&
                getArguments().containsKey("selected_item_index")) {
            settings.activeState = PowerOutputSettings.State.valueOf(getArguments().getInt("selected_item_index"));

            if (settings.activeState != null) {
                getArguments().putInt("active_state_new", settings.activeState.value);
            }
        } else {
            settings.activeState = PowerOutputSettings.State.valueOf(getArguments().containsKey("active_state_new") ? getArguments().getInt("active_state_new") : activeStateOriginalValue);
        }

        // mark an unsaved active state by changing color
        activeState.setTextColor(getResources().getColor(settings.activeState != null && settings.activeState.value == activeStateOriginalValue ?
                R.color.colorAccentLight : R.color.colorStatusText ));

        // Same pattern again, under the non_active_state label and the non_active_state_new key.
        if (getArguments().containsKey("value_label") && "non_active_state".equals(getArguments().getString("value_label")) &&
                getArguments().containsKey("selected_item_index")) {
            settings.inactiveState = PowerOutputSettings.State.valueOf(getArguments().getInt("selected_item_index"));

            if (settings.inactiveState != null) {
                getArguments().putInt("non_active_state_new", settings.inactiveState.value);
            }
        } else {
            settings.inactiveState = PowerOutputSettings.State.valueOf(getArguments().containsKey("non_active_state_new") ?
                    getArguments().getInt("non_active_state_new") : nonActiveStateOriginalValue);
        }

        // mark an unsaved non active state by changing color
        nonActiveState.setTextColor(getResources().getColor(settings.inactiveState != null && settings.inactiveState.value == nonActiveStateOriginalValue ?
                R.color.colorAccentLight : R.color.colorStatusText));

        // A null value shows the no-value string instead of a name.
        function.setText(settings.action != null ? settings.action.nameId : R.string.live_view_no_value);
        activeState.setText(settings.activeState != null ? settings.activeState.nameId : R.string.live_view_no_value);
        nonActiveState.setText(settings.inactiveState != null ? settings.inactiveState.nameId : R.string.live_view_no_value);

        set = (Button) rootView.findViewById(R.id.set);
        reset = (Button) rootView.findViewById(R.id.reset);

        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bit 0 is 1 for set and the zero-based output index sits in the bits above;
                // output 3 gives (2 << 1) | 1 = 5. Shift binds tighter than |, so the output index
                // is shifted before bit 0 is set.
                byte oneShotValue = (byte) (1 | (output - 1) << 1);
                connectionService.sendCommand(outputsStateCommand, new byte[] {oneShotValue});
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same layout with bit 0 cleared; output 3 gives 4 and output 8 gives 14.
                byte oneShotValue = (byte) ((output - 1) << 1);
                connectionService.sendCommand(outputsStateCommand, new byte[] {oneShotValue});
            }
        });

        return rootView;
    }

    /**
     * Maps outputs 1 to 8 to their title strings; any other number gets the no-value string, so
     * even an output of 0 still shows a title.
     */
    private int getTitle(int output) {
        switch (output) {
            case 1: return R.string.config_power_output_1;
            case 2: return R.string.config_power_output_2;
            case 3: return R.string.config_power_output_3;
            case 4: return R.string.config_power_output_4;
            case 5: return R.string.config_power_output_5;
            case 6: return R.string.config_power_output_6;
            case 7: return R.string.config_power_output_7;
            case 8: return R.string.config_power_output_8;
            default: break;
        }

        return R.string.live_view_no_value;
    }

    /**
     * Indexes states by value; a value at or past the end shows the no-value string instead of
     * throwing.
     */
    private void setStateText(TextView state, int value) {
        if (value >= states.length) {
            state.setText(R.string.live_view_no_value);
            return;
        }

        state.setText(states[value]);
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    /**
     * Asks for the output status once; onResume calls it so the images update before the first
     * scheduled poll.
     */
    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest(outputsStateCommand);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only sends the request; the reply comes back through onRead.
        outputsStateRequest = new Runnable() {
            @Override
            public void run() {
                connectionService.sendRequest(outputsStateCommand);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Immediate request, since the scheduled poll first runs only after the 500 ms delay.
        runRefreshRequests();

        // A shut-down executor rejects new tasks, so a fresh one is made here.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }

        // Fixed delay rather than fixed rate: each next request starts 500 ms after the previous
        // one finishes, so slow sends do not pile up.
        executorService.scheduleWithFixedDelay(outputsStateRequest, outputsStateRequestPeriod, outputsStateRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A shut-down executor cannot be reused, so onResume creates a new one. The polling stops
        // here, while a save already queued still runs to its end.
        executorService.shutdown();
    }

    /**
     * True when any shown value is non-null and differs from its baseline; a null value never
     * counts as unsaved.
     */
    @Override
    public boolean hasUnsavedValue() {
        return (settings.action != null && settings.action.value != functionOriginalValue) ||
                (settings.activeState != null && settings.activeState.value != activeStateOriginalValue) ||
                (settings.inactiveState != null && settings.inactiveState.value != nonActiveStateOriginalValue);
    }

    @Override
    protected void saveData() {
        ((MainActivity) getActivity()).showBarOverlay();
        // Runs on the polling thread, so the save waits for any poll in progress; it needs the
        // executor from onResume still running, since a shut-down one rejects the task.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // Sends all three values of this output in one command.
                    connectionService.sendCommand("PX", SettingsReaderWriter.createPowerOutputsSettingsValue(settings, output));

                    // if this is successful, change baseline values to match current ones
                    if (settings.action != null) {
                        // The baselines move only after sendCommand returns; if it throws, the
                        // values stay marked unsaved and the finally block still hides the
                        // overlay.
                        functionOriginalValue = settings.action.value;
                    }

                    if (settings.activeState != null) {
                        activeStateOriginalValue = settings.activeState.value;
                    }

                    if (settings.inactiveState != null) {
                        nonActiveStateOriginalValue = settings.inactiveState.value;
                    }
                    // The view is rebuilt from the arguments after each trip to the selector.
                    getArguments().putInt("function", functionOriginalValue);
                    getArguments().putInt("active_state", activeStateOriginalValue);
                    getArguments().putInt("non_active_state", nonActiveStateOriginalValue);

                    // check if function of some child output has to be cleared
                    if (childOutput != -1 && childSettings != null && childSettings.action != null && childSettings.action != PowerOutputSettings.Action.NOT_SET) {
                        boolean resetChildFunction = false;
                        // The check uses the new baseline, that is, the function just saved.
                        if (SettingsReaderWriter.isChildPowerOutputActive(functionOriginalValue)) {
                            // child output stays in use -> keep its function only if it pairs with the new one
                            if (settings.action == PowerOutputSettings.Action.A_BUTTON ||
                                    settings.action == PowerOutputSettings.Action.B_BUTTON ||
                                    settings.action == PowerOutputSettings.Action.C_BUTTON ||
                                    settings.action == PowerOutputSettings.Action.D_BUTTON) {
                                resetChildFunction = childSettings.action != PowerOutputSettings.Action.A_BUTTON &&
                                        childSettings.action != PowerOutputSettings.Action.B_BUTTON &&
                                        childSettings.action != PowerOutputSettings.Action.C_BUTTON &&
                                        childSettings.action != PowerOutputSettings.Action.D_BUTTON;
                            } else if (settings.action == PowerOutputSettings.Action.HALF_GEAR_SLOW) {
                                resetChildFunction = childSettings.action != PowerOutputSettings.Action.HALF_GEAR_FAST;
                            } else if (settings.action == PowerOutputSettings.Action.HALF_GEAR_FAST) {
                                resetChildFunction = childSettings.action != PowerOutputSettings.Action.HALF_GEAR_SLOW;
                            } else if (settings.action == PowerOutputSettings.Action.PTO_ON) {
                                resetChildFunction = childSettings.action != PowerOutputSettings.Action.PTO_OFF;
                            } else if (settings.action == PowerOutputSettings.Action.PTO_OFF) {
                                resetChildFunction = childSettings.action != PowerOutputSettings.Action.PTO_ON;
                            } else if (settings.action == PowerOutputSettings.Action.REAR_HITCH_WORK) {
                                resetChildFunction = childSettings.action != PowerOutputSettings.Action.REAR_HITCH_TRANSPORT;
                            } else if (settings.action == PowerOutputSettings.Action.REAR_HITCH_TRANSPORT) {
                                resetChildFunction = childSettings.action != PowerOutputSettings.Action.REAR_HITCH_WORK;
                            } else if (settings.action == PowerOutputSettings.Action.HALF_GEAR_SLOW_PLUS_A_BTN) {
                                resetChildFunction = childSettings.action != PowerOutputSettings.Action.HALF_GEAR_FAST_PLUS_B_BTN;
                            } else if (settings.action == PowerOutputSettings.Action.HALF_GEAR_FAST_PLUS_B_BTN) {
                                resetChildFunction = childSettings.action != PowerOutputSettings.Action.HALF_GEAR_SLOW_PLUS_A_BTN;
                            }
                        } else {
                            // child output is no longer in use -> its function is always cleared
                            resetChildFunction = true;
                        }

                        if (resetChildFunction) {
                            // Only the child's function changes; its two states from the arguments
                            // are sent unchanged.
                            childSettings.action = PowerOutputSettings.Action.NOT_SET;
                            // Stored in the arguments so a rebuilt view passes NOT_SET as
                            // child_function.
                            getArguments().putInt("child_function", childSettings.action.value);
                            connectionService.sendCommand("PX", SettingsReaderWriter.createPowerOutputsSettingsValue(childSettings, childOutput));

                            // The dialog must be shown on the UI thread, as this code runs on the
                            // executor thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The message names the child output by its title and the
                                    // function it was set to.
                                    InfoDialog.show(getActivity(), String.format(getString(R.string.config_power_output_action_changed),
                                                    getString(getTitle(childOutput)), getString(PowerOutputSettings.Action.NOT_SET.nameId)),
                                            false);
                                }
                            });
                        }
                    }

                    // All three buttons return to the saved color, matching the baselines just
                    // updated.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            function.setTextColor(getResources().getColor(R.color.colorAccentLight));
                            activeState.setTextColor(getResources().getColor(R.color.colorAccentLight));
                            nonActiveState.setTextColor(getResources().getColor(R.color.colorAccentLight));
                        }
                    });

                } finally {
                    // Runs whether the send succeeded or threw, so a failed send also removes the
                    // overlay.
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

    @Override
    public void onRead(Message message) {
        // Only replies to the status command are handled; other messages are ignored.
        if (outputsStateCommand.equals(message.command)) {
            if (message.valueBytes != null && message.valueBytes.length >= 1) {
                // Output n maps to bit n-1 of the first reply byte; output 3 uses mask 4.
                byte outputMask = 0;
                switch (output) {
                    case 1: {
                        outputMask = 1;
                        break;
                    }
                    case 2: {
                        outputMask = 2;
                        break;
                    }
                    case 3: {
                        outputMask = 4;
                        break;
                    }
                    case 4: {
                        outputMask = 8;
                        break;
                    }
                    case 5: {
                        outputMask = 16;
                        break;
                    }
                    case 6: {
                        outputMask = 32;
                        break;
                    }
                    case 7: {
                        outputMask = 64;
                        break;
                    }
                    case 8: {
                        // 128 does not fit a signed byte, so the cast makes it -128; in the &
                        // below both operands are widened to int with sign extension, so bit 7 is
                        // still tested correctly.
                        outputMask = (byte) 128;
                        break;
                    }
                    // Any other output leaves the mask at 0, so the active image shows off and the
                    // non-active one shows on.
                    default: {
                        break;
                    }
                }
                // Both images come from the same bit, so they always show opposite states.
                setStateImage(stateActive, (message.valueBytes[0] & outputMask) != 0);
                setStateImage(stateNonActive,(message.valueBytes[0] & outputMask) == 0);
            }
        }
    }

    private void setStateImage(ImageView state, boolean isActive) {
        state.setImageDrawable(isActive ? stateOn : stateOff);
    }
}
