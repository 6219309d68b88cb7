/*
 * Shows and edits three CAN bus settings of the MCU: connection checking, speed and identifier
 * type. Changes are written back over the connection service. On resume it asks the device for CM,
 * CS and CI, and onRead fills each button from the reply while keeping a separate original value,
 * so a pending choice shows in the status colour. Choices come back from the selector fragment
 * through the shared arguments bundle and are kept under *_new keys so they survive later selector
 * trips. saveData sends each changed value on a single-thread executor and blocks until onRead
 * confirms the matching reply or 2000 ms pass.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.settings.CanBusSettings;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class CanBusSettingsFragment extends SettingsFragment implements SettingsView {
    /**
     * Single worker for saveData. It is recreated in onResume when missing or shut down and is
     * shut down in onPause, so a live one exists between those two calls.
     */
    protected ScheduledExecutorService executorService;
    private Button connectionChecking;
    /**
     * Each setting keeps a pair: the value picked in the UI and the value last reported or
     * confirmed by the device. Both are -1 until known, and a differing pair marks an unsaved
     * change.
     */
    private int connectionCheckingValue;
    private int connectionCheckingOriginalValue;
    private Button speed;
    private int speedValue;
    private int speedOriginalValue;
    private Button type;
    private int typeValue;
    private int typeOriginalValue;

    /**
     * Handshake between the save thread and onRead: while saveVerifying is set, a reply whose
     * command equals saveVerifyingCommand sets savingSuccess and wakes the waiting thread instead
     * of updating the screen.
     */
    private boolean saveVerifying = false;
    private String saveVerifyingCommand = null;
    private boolean savingSuccess = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_can_bus_settings, container, false);
        TextView selectedDevice = v.findViewById(R.id.selectedDevice);
        selectedDevice.setText("MCU -> " +
                getString(R.string.config_can_bus) + " -> " +
                getString(R.string.config_can_bus_settings));

        initBottomBar(v);

        connectionChecking = v.findViewById(R.id.connectionChecking);
        // Buttons stay disabled until a value is known from a selector return or a device reply.
        // onRead uses the disabled state to tell that no user choice is shown yet.
        connectionChecking.setEnabled(false);
        connectionCheckingValue = -1;
        connectionCheckingOriginalValue = -1;
        speed = v.findViewById(R.id.speed);
        speed.setEnabled(false);
        speedValue = -1;
        speedOriginalValue = -1;
        type = v.findViewById(R.id.type);
        type.setEnabled(false);
        typeValue = -1;
        typeOriginalValue = -1;

        if (getArguments() != null) {
            // The selector returns into this bundle with value_label naming the setting and
            // selected_item_index holding the pick. The pick is copied to connection_checking_new,
            // so after a later trip for another setting, say can_speed, this block finds no
            // matching label and restores the earlier pick from that key.
            if (getArguments().containsKey("value_label") && "connection_checking".equals(getArguments().getString("value_label"))
                    && getArguments().containsKey("selected_item_index")) { //get return value from selector
                connectionCheckingValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("connection_checking_new", connectionCheckingValue);
            } else {
                connectionCheckingValue = getArguments().containsKey("connection_checking_new") ?
                        getArguments().getInt("connection_checking_new") : -1;
            }
        }

        // The original is still -1 here, so any restored pick is drawn in the status colour until
        // the CM reply arrives and onRead recolours it against the device value.
        if (connectionCheckingValue >= 0) {
            connectionChecking.setText(getConnectionCheckingText(connectionCheckingValue));
            connectionChecking.setTextColor(getResources().getColor(connectionCheckingValue != connectionCheckingOriginalValue ?
                    R.color.colorStatusText : R.color.colorAccentLight));
            connectionChecking.setEnabled(true);
        }

        if (getArguments() != null) {
            if (getArguments().containsKey("value_label") && "can_speed".equals(getArguments().getString("value_label"))
                    && getArguments().containsKey("selected_item_index")) { //get return value from selector
                speedValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("can_speed_new", speedValue);
            } else {
                speedValue = getArguments().containsKey("can_speed_new") ?
                        getArguments().getInt("can_speed_new") : -1;
            }
        }

        if (speedValue >= 0) {
            // Speed text carries a kbps suffix; an index with no CanBusSpeed shows the no-value
            // string instead.
            speed.setText(getSpeedText(speedValue, " kbps"));
            speed.setTextColor(getResources().getColor(speedValue != speedOriginalValue ?
                    R.color.colorStatusText : R.color.colorAccentLight));
            speed.setEnabled(true);
        }

        if (getArguments() != null) {
            if (getArguments().containsKey("value_label") && "type".equals(getArguments().getString("value_label"))
                    && getArguments().containsKey("selected_item_index")) { //get return value from selector
                typeValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("type_new", typeValue);
            } else {
                typeValue = getArguments().containsKey("type_new") ?
                        getArguments().getInt("type_new") : -1;
            }
        }

        if (typeValue >= 0) {
            type.setText(getTypeText(typeValue));
            type.setTextColor(getResources().getColor(typeValue != typeOriginalValue ?
                    R.color.colorStatusText : R.color.colorAccentLight));
            type.setEnabled(true);
        }

        // Entries follow the enum's values() order, so the index the selector returns is a
        // position in this array and is later looked up with valueOf(int).
        final String[] checkStates = new String[CanBusSettings.CanBusConnectionChecking.values().length];
        int i = 0;
        for (CanBusSettings.CanBusConnectionChecking canBusConnectCheckState : CanBusSettings.CanBusConnectionChecking.values()) {
            checkStates[i++] = canBusConnectCheckState.label;
        }
        connectionChecking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reusing the current arguments sends the *_new keys of the other settings along
                // with the selector request, so earlier picks are not lost.
                Bundle b = getArguments();
                if (b == null) {
                    b = new Bundle();
                }

                b.putStringArray("values", checkStates);
                b.putString("value_label", "connection_checking");
                SelectorFragment.backView = Views.CAN_BUS_SETTINGS;
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, b);
            }
        });

        final String[] speeds = new String[CanBusSettings.CanBusSpeed.values().length];
        i = 0;
        for (CanBusSettings.CanBusSpeed canBusSpeed : CanBusSettings.CanBusSpeed.values()) {
            speeds[i++] = canBusSpeed.label;
        }
        speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = getArguments();
                if (b == null) {
                    b = new Bundle();
                }

                b.putStringArray("values", speeds);
                b.putString("value_label", "can_speed");
                SelectorFragment.backView = Views.CAN_BUS_SETTINGS;
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, b);
            }
        });

        final String[] types = new String[CanBusSettings.IdType.values().length];
        i = 0;
        for (CanBusSettings.IdType idType : CanBusSettings.IdType.values()) {
            types[i++] = idType.label;
        }
        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = getArguments();
                if (b == null) {
                    b = new Bundle();
                }

                b.putStringArray("values", types);
                b.putString("value_label", "type");
                SelectorFragment.backView = Views.CAN_BUS_SETTINGS;
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, b);
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A paused and resumed fragment gets a fresh executor, since a shut-down executor accepts
        // no new tasks.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }

        runRefreshRequests();
    }

    @Override
    protected void runRefreshRequests() {
        // Read requests only: each reply comes back through onRead, which fills the matching
        // button and original value.
        connectionService.sendRequest("CM");
        connectionService.sendRequest("CS");
        connectionService.sendRequest("CI");
    }

    @Override
    public void onPause() {
        super.onPause();
        // A save already queued or running still goes to its end, with its pauses between
        // commands.
        executorService.shutdown();
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    @Override
    public boolean hasUnsavedValue() {
        // Returns false before any reply, while every pair is still -1. A pick on a button whose
        // reply has not arrived counts as unsaved, because its original is still -1.
        return (typeValue != typeOriginalValue) || (speedValue != speedOriginalValue) || (connectionCheckingValue != connectionCheckingOriginalValue);
    }

    /**
     * Writes the changed values one after another on the executor thread, in the order CM, CS, CI.
     * Each write sets saveVerifying and its command, so that onRead treats the next reply for that
     * command, and for no other, as a confirmation. It then waits up to 2000 ms on the button's
     * monitor for onRead's notify. If no matching reply arrives in time, savingSuccess stays false
     * and the save stops with a failure dialog. Any later fields are left unsent.
     */
    @Override
    protected void saveData() {
        if (!hasUnsavedValue()) {
            return;
        }

        // Kept for the task below, since getActivity() gives null once the user leaves the screen.
        final MainActivity activity = (MainActivity) getActivity();
        // The overlay is hidden on the UI thread, either by a failure path or by the finally block
        // on success.
        activity.showBarOverlay();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reset so that a success left over from an earlier save cannot pass the first
                    // check.
                    savingSuccess = false;
                    if (connectionCheckingValue != connectionCheckingOriginalValue) { // connectionCheckingValue changed
                        saveVerifying = true;
                        saveVerifyingCommand = "CM";

                        // An index with no matching state sends nothing, so the wait below
                        // normally runs its full 2000 ms and the save fails.
                        CanBusSettings.CanBusConnectionChecking canBusConnectCheckState = CanBusSettings.CanBusConnectionChecking.valueOf(connectionCheckingValue);
                        if (canBusConnectCheckState != null) {
                            connectionService.sendCommand("CM", canBusConnectCheckState.value);
                        }

                        // The monitor is the button object itself, and onRead notifies the same
                        // object. A reply that lands before wait() starts has already set
                        // savingSuccess, so the check after the timeout still sees it.
                        synchronized (connectionChecking) {
                            try {
                                connectionChecking.wait(2000L);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity, activity.getText(R.string.saving_failed), false);
                                }
                            });
                            return;
                        }
                        // Recording the new original drops this field from hasUnsavedValue before
                        // the next field is tried.
                        connectionCheckingOriginalValue = connectionCheckingValue;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectionChecking.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });

                        // Stops when nothing else changed; the finally block then hides the
                        // overlay.
                        if (speedValue == speedOriginalValue && typeValue == typeOriginalValue) {
                            return;
                        }

                        try {
                            // Spaces consecutive writes 500 ms apart.
                            Thread.sleep(500L);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    if (speedValue != speedOriginalValue) { // speedValue changed
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = "CS";

                        CanBusSettings.CanBusSpeed canBusSpeed = CanBusSettings.CanBusSpeed.valueOf(speedValue);
                        if (canBusSpeed != null) {
                            // Speed is sent as its labelValue rather than the index. The CS reply
                            // is read back through valueOfLabel, so a confirmed write yields the
                            // same enum value held in speedValue.
                            connectionService.sendCommand("CS", canBusSpeed.labelValue);
                        }

                        synchronized (speed) {
                            try {
                                speed.wait(2000L);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity, activity.getText(R.string.saving_failed), false);
                                }
                            });
                            return;
                        }
                        speedOriginalValue = speedValue;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                speed.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });

                        if (typeValue == typeOriginalValue) {
                            return;
                        }

                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    // Reached only when the type differs. Every path with an unchanged type
                    // returns earlier, and if the other two fields are unchanged, hasUnsavedValue
                    // implies the type changed.
                    savingSuccess = false;
                    saveVerifying = true;
                    saveVerifyingCommand = "CI";
                    // Type is sent as the raw index, and onRead compares the CI reply with it
                    // directly.
                    connectionService.sendCommand("CI", typeValue);
                    synchronized (type) {
                        try {
                            type.wait(2000L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (!savingSuccess) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideBarOverlay();
                                InfoDialog.show(activity, activity.getText(R.string.saving_failed), false);
                            }
                        });
                        return;
                    }
                    typeOriginalValue = typeValue;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            type.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                        }
                    });
                } finally {
                    // Cleared on every exit so later replies are handled as ordinary reads. On
                    // failure the overlay was already hidden by the failure runnable, so only
                    // success hides it here.
                    saveVerifying = false;
                    if (savingSuccess) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideBarOverlay();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns null for an unknown index, which setText shows as empty text.
     */
    private String getConnectionCheckingText(int connectionCheckingValue) {
        CanBusSettings.CanBusConnectionChecking canBusConnectCheckState = CanBusSettings.CanBusConnectionChecking.valueOf(connectionCheckingValue);
        return canBusConnectCheckState == null ? null : canBusConnectCheckState.label;
    }

    /**
     * For example, an unknown index gives the no-value string, while a known one with postfix "
     * kbps" gives its label followed by " kbps".
     */
    private String getSpeedText(int value, String postfix) {
        CanBusSettings.CanBusSpeed canBusSpeed = CanBusSettings.CanBusSpeed.valueOf(value);
        if (canBusSpeed == null) {
            return getString(R.string.live_view_no_value);
        }
        return postfix != null ? canBusSpeed.label + postfix : canBusSpeed.label;
    }

    private String getTypeText(int typeValue) {
        CanBusSettings.IdType idType = CanBusSettings.IdType.valueOf(typeValue);
        return idType == null ? null : idType.label;
    }

    @Override
    public void onRead(Message m) {
        // Replies without a command, or with a null or empty value, are ignored.
        if (m.command != null && m.value != null && !m.value.isEmpty()) {
            if ("CM".equals(m.command)) { // connectionCheckingValue
                // A reply during its own save is only compared with the pending choice and wakes
                // the waiting save thread. The displayed values and the original value are left
                // untouched, because saveData updates them on success.
                if (saveVerifying && m.command.equals(saveVerifyingCommand)) {
                    try {
                        savingSuccess = connectionCheckingValue == Integer.parseInt(m.value);
                    } catch (NumberFormatException e) {
                        savingSuccess = false;
                    }
                    saveVerifying = false;
                    synchronized (connectionChecking) {
                        connectionChecking.notify();
                    }

                    return;
                }

                try {
                    connectionCheckingOriginalValue = Integer.parseInt(m.value);
                } catch (NumberFormatException e) {
                    // An unparsable value becomes -1, which matches no label.
                    connectionCheckingOriginalValue = -1;
                }
                // A disabled button means no pick is shown yet, so the device value becomes the
                // current value. An enabled one keeps the user's pick, and only its colour is
                // recomputed below.
                if (!connectionChecking.isEnabled()) {
                    connectionChecking.setText(getConnectionCheckingText(connectionCheckingOriginalValue));
                    connectionCheckingValue = connectionCheckingOriginalValue;
                }
                connectionChecking.setEnabled(true);

                // The status colour marks a pick that differs from the device; the accent colour
                // marks a match.
                connectionChecking.setTextColor(getResources().getColor(connectionCheckingValue != connectionCheckingOriginalValue ?
                        R.color.colorStatusText : R.color.colorAccentLight));
            } else if ("CS".equals(m.command)) { // speed
                if (saveVerifying && m.command.equals(saveVerifyingCommand)) {
                    try {
                        // The device reports speed as a label number, which valueOfLabel converts
                        // to the enum value so it can be compared with speedValue.
                        CanBusSettings.CanBusSpeed canBusSpeed = CanBusSettings.CanBusSpeed.valueOfLabel(Integer.parseInt(m.value));
                        savingSuccess = canBusSpeed != null && speedValue == canBusSpeed.value;
                    } catch (NumberFormatException e) {
                        savingSuccess = false;
                    }
                    saveVerifying = false;
                    synchronized (speed) {
                        speed.notify();
                    }

                    return;
                }
                CanBusSettings.CanBusSpeed canBusSpeed = null;
                try {
                    canBusSpeed = CanBusSettings.CanBusSpeed.valueOfLabel(Integer.parseInt(m.value));
                    // A number the enum does not know gives -1, and the no-value text is shown
                    // when the button was still disabled.
                    speedOriginalValue = canBusSpeed != null ? canBusSpeed.value : -1;
                } catch (NumberFormatException e) {
                    speedOriginalValue = -1;
                }
                if (!speed.isEnabled()) {
                    speed.setText(canBusSpeed == null ? getString(R.string.live_view_no_value) :
                            canBusSpeed.label + " kbps");
                    speedValue = speedOriginalValue;
                }
                speed.setEnabled(true);

                speed.setTextColor(getResources().getColor(speedValue != speedOriginalValue ?
                        R.color.colorStatusText : R.color.colorAccentLight));
            } else if ("CI".equals(m.command)) { // type
                if (saveVerifying && m.command.equals(saveVerifyingCommand)) {
                    try {
                        savingSuccess = typeValue == Integer.parseInt(m.value);
                    } catch (NumberFormatException e) {
                        savingSuccess = false;
                    }
                    saveVerifying = false;
                    synchronized (type) {
                        type.notify();
                    }

                    return;
                }

                try {
                    typeOriginalValue = Integer.parseInt(m.value);
                } catch (NumberFormatException e) {
                    typeOriginalValue = -1;
                }
                // Same rule as for CM: a disabled button takes the device value, while an enabled
                // one keeps the pick.
                if (!type.isEnabled()) {
                    type.setText(getTypeText(typeOriginalValue));
                    typeValue = typeOriginalValue;
                }
                type.setEnabled(true);

                type.setTextColor(getResources().getColor(typeValue != typeOriginalValue ?
                        R.color.colorStatusText : R.color.colorAccentLight));
            }
        }
    }
}
