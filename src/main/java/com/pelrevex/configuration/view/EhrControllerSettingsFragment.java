/*
 * Drives a settings screen whose values live on a device reached through connectionService: it
 * requests the stored values, shows the replies, and writes changed values back. While the screen
 * is resumed, a single-thread scheduled executor polls the current position every 200 ms. onRead
 * routes each reply by its command code to the matching NumericValueData or to the position and
 * control-mode widgets. Numeric values are saved through the activity's confirmation flow. The
 * control mode is sent on the executor thread, which then waits on a shared monitor until onRead
 * reports the device's echoed mode or two seconds pass. The control mode is picked in a separate
 * selector screen, whose choice comes back through the fragment arguments.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.settings.EhrControllerSettings;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EhrControllerSettingsFragment extends SettingsFragment implements SettingsView {

    /**
     * Requested by the polling task and matched in onRead, where the reply carries the position as
     * decimal text.
     */
    private final String currentPositionCommand = "EN";
    /**
     * Sent with 1 to start movement and 0 to stop it, from the button touch handlers and from the
     * content-area release handler.
     */
    private final String currentPositionDownCommand = "E-";
    private final String currentPositionUpCommand = "E+";
    /**
     * Sent by the Test buttons together with the stored low or high position value.
     */
    private final String testPositionCommand = "ET";
    /**
     * Its value is never sent; the string object is only the monitor that the save task waits on
     * and that onRead notifies.
     */
    private final String maxPowerCommand = "EO";  //used for saving verification

    private Button currentPositionDown;
    private Button currentPositionUp;
    private TextView currentPosition;
    private ContentLoadingProgressBar currentPositionProgress;
    /**
     * Last position parsed from a reply; null until one arrives or after an unparsable reply, and
     * while null both Set buttons do nothing.
     */
    private Integer currentPositionValue;
    private NumericValueData lowPosData;
    private Button lowPosSet;
    private Button lowPosTest;
    private NumericValueData highPosData;
    private Button highPosSet;
    private Button highPosTest;
    private NumericValueData overloadCurrentData;
    private NumericValueData proportionalGainData;
    private NumericValueData startingPowerData;
    private NumericValueData deadBandData;
    private Button controlMode;
    /**
     * controlModeValue is the mode shown and chosen on screen; controlModeOriginalValue is the
     * last mode read from or confirmed by the device. hasUnsavedValue and saveData compare them by
     * identity, so two nulls count as unchanged.
     */
    private EhrControllerSettings.ControlMode controlModeValue;
    private EhrControllerSettings.ControlMode controlModeOriginalValue;
    /**
     * Labels in ControlMode.values() order, handed to the selector, whose returned index is later
     * passed to ControlMode.valueOf.
     */
    private String[] controlModeNames;

    /**
     * Written by the save task and by onRead on different threads; savingSuccess is only read
     * after the wait in saveData returns.
     */
    private boolean saveVerifying;  //true if value was sent for saving
    private boolean savingSuccess;  //true if value was saved successfully
    private ScheduledExecutorService executorService;
    private Runnable currentPositionRequest;

    /**
     * Milliseconds between the end of one poll and the start of the next, as used with
     * scheduleWithFixedDelay.
     */
    private final long currentPositionRequestPeriod = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPositionRequest = new Runnable() {
            @Override
            public void run() {
                // Exceptions are swallowed because ScheduledExecutorService does not run a
                // periodic task again after it throws, which would end position polling on this
                // executor.
                try {
                    connectionService.sendRequestIfNotBusy(currentPositionCommand);
                } catch (Exception e) {
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_egr_controller_settings, container, false);
        TextView selectedDevice = view.findViewById(R.id.selectedDevice);
        selectedDevice.setText(getString(R.string.config_ehr_controller) + " -> " + getString(R.string.action_settings));

        initBottomBar(view);

        //current position
        currentPositionDown = view.findViewById(R.id.currentPositionDown);
        currentPositionUp = view.findViewById(R.id.currentPositionUp);
        currentPosition = view.findViewById(R.id.currentPosition);
        currentPositionProgress = view.findViewById(R.id.currentPositionProgress);
        // Same 0 and 5000 bounds as those passed for the low and high positions, so a reading maps
        // straight onto the bar; a reading of 2500 fills half of it.
        currentPositionProgress.setMax(5000);
        currentPositionProgress.setProgress(0);
        currentPositionValue = null;

        // The low and high positions get null down and up buttons, so on screen they change only
        // through their Set buttons or through device replies.
        lowPosData = new NumericValueData(view.findViewById(R.id.lowPos), null, null, view.findViewById(R.id.lowPosProgress),
                "EL", getResources(), 0, 5000, 1);
        lowPosSet = view.findViewById(R.id.lowPosSet);
        lowPosTest = view.findViewById(R.id.lowPosTest);

        highPosData = new NumericValueData(view.findViewById(R.id.highPos), null, null, view.findViewById(R.id.highPosProgress),
                "EH", getResources(), 0, 5000, 1);
        highPosSet = view.findViewById(R.id.highPosSet);
        highPosTest = view.findViewById(R.id.highPosTest);

        overloadCurrentData = new NumericValueData(view.findViewById(R.id.overloadCurrent), view.findViewById(R.id.overloadCurrentDown),
                view.findViewById(R.id.overloadCurrentUp), view.findViewById(R.id.overloadCurrentProgress),
                "EC", getResources(), 1, 10, 1);

        proportionalGainData = new NumericValueData(view.findViewById(R.id.proportionalGain), view.findViewById(R.id.proportionalGainDown),
                view.findViewById(R.id.proportionalGainUp), view.findViewById(R.id.proportionalGainProgress),
                "EP", getResources(), 1, 100, 1);

        startingPowerData = new NumericValueData(view.findViewById(R.id.integralGain), view.findViewById(R.id.integralGainDown),
                view.findViewById(R.id.integralGainUp), view.findViewById(R.id.integralGainProgress),
                "EI", getResources(), 1, 100, 1);

        deadBandData = new NumericValueData(view.findViewById(R.id.deadBand), view.findViewById(R.id.deadBandDown),
                view.findViewById(R.id.deadBandUp), view.findViewById(R.id.deadBandProgress),
                "EB", getResources(), 1, 255, 1);

        // Set copies the last polled position into the field, and Test sends ET with the stored
        // value; each does nothing while its source is null.
        highPosSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPositionValue == null) {
                    return;
                }

                highPosData.setValue(currentPositionValue);
            }
        });
        highPosTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (highPosData.value == null) {
                    return;
                }

                connectionService.sendCommand(testPositionCommand, highPosData.value);
            }
        });

        lowPosSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPositionValue == null) {
                    return;
                }

                lowPosData.setValue(currentPositionValue);
            }
        });
        lowPosTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lowPosData.value == null) {
                    return;
                }

                connectionService.sendCommand(testPositionCommand, lowPosData.value);
            }
        });

        View ehrContent = view.findViewById(R.id.ehrContent);
        // A release anywhere over the content area sends stop for both directions, on top of each
        // button's own stop. Returning false leaves the event to normal handling.
        ehrContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                if(MotionEvent.ACTION_UP == action) {
                    connectionService.sendCommand(currentPositionDownCommand, 0);  //stop down movement
                    connectionService.sendCommand(currentPositionUpCommand, 0);  //stop up movement
                }
                return false;
            }
        });

        currentPositionDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The controller moves only while the button is held: 1 is sent on press and 0 on
                // release or cancel. Returning false keeps the button's pressed state and click
                // handling.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectionService.sendCommand(currentPositionDownCommand, 1);  //start down movement
                }else if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    connectionService.sendCommand(currentPositionDownCommand, 0);  //stop down movement
                }
                return false;
            }
        });

        currentPositionUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectionService.sendCommand(currentPositionUpCommand, 1);  //start up movement
                }else if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    connectionService.sendCommand(currentPositionUpCommand, 0);  //stop up movement
                }
                return false;
            }
        });

        controlMode = view.findViewById(R.id.controlMode);
        controlModeValue = null;
        controlModeOriginalValue = null;
        controlModeNames = new String[EhrControllerSettings.ControlMode.values().length];
        for (int i = 0; i < controlModeNames.length; i++) {
            controlModeNames[i] = getString(EhrControllerSettings.ControlMode.values()[i].nameId);
        }
        controlMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment's own arguments are reused, so earlier keys such as
                // control_mode_new travel along; value_label marks the index that comes back as a
                // control-mode choice.
                Bundle arguments = getArguments();
                if (arguments == null) {
                    arguments = new Bundle();
                }
                arguments.putStringArray("values", controlModeNames);
                arguments.putString("value_label", "control_mode");
                SelectorFragment.backView = Views.EHR_CONTROLLER_SETTINGS;
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, arguments);
            }
        });

        // A returned selector index is copied to control_mode_new, so a later re-creation of the
        // view without a fresh selection still shows the choice. The value -1 means no choice and
        // leaves controlModeValue null until onRead fills it from the device.
        if (getArguments() != null) {
            int newValue = -1;
            if (getArguments().containsKey("value_label") && "control_mode".equals(getArguments().getString("value_label"))
                    && getArguments().containsKey("selected_item_index")) {
                newValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("control_mode_new", newValue);
            } else if (getArguments().containsKey("control_mode_new")) {
                newValue = getArguments().getInt("control_mode_new");
            }
            if (newValue >= 0) {
                controlModeValue = EhrControllerSettings.ControlMode.valueOf(newValue);
                controlMode.setText(controlModeValue.nameId);
                controlMode.setEnabled(true);
            }
        }

        return view;
    }

    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest("EL");
        connectionService.sendRequest("EH");
        connectionService.sendRequest("EC");
        connectionService.sendRequest("EP");
        connectionService.sendRequest("EI");
        connectionService.sendRequest("EB");
        connectionService.sendRequest("EM");
    }

    @Override
    protected void saveData() {
        ((MainActivity) getActivity()).saveWithConfirmation(lowPosData, highPosData, overloadCurrentData,
                proportionalGainData, startingPowerData, deadBandData);

        // The control mode is saved only when it differs from the device's, separately from the
        // numeric values.
        if (controlModeValue != controlModeOriginalValue) {
            // The activity is kept, as the task may end after this screen has been left.
            final MainActivity activity = (MainActivity) getActivity();
            activity.showBarOverlay();
            // The task runs on the single polling thread, so position polling pauses while it
            // waits.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Both flags are set before sending, so an earlier success cannot be counted
                    // and the EM reply is routed to verification in onRead.
                    savingSuccess = false;
                    saveVerifying = true;
                    connectionService.sendCommand("EM", controlModeValue.value);
                    synchronized (maxPowerCommand) {
                        try {
                            // Waits up to 2000 ms. Success is read from savingSuccess rather than
                            // from being woken, so a reply that notified before this wait began
                            // still counts, while a timeout or interrupt leaves it false.
                            maxPowerCommand.wait(2000);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!savingSuccess) {
                        // Cleared so that a late EM reply is handled as an ordinary read rather
                        // than as verification.
                        saveVerifying = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideBarOverlay();
                                InfoDialog.show(activity, activity.getText(R.string.saving_failed), false);
                            }
                        });
                        return;
                    }
                    // Marks the mode as saved, so hasUnsavedValue no longer reports it.
                    controlModeOriginalValue = controlModeValue;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controlMode.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            activity.hideBarOverlay();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        connectionService.sendRequest("EL");
        connectionService.sendRequest("EH");
        connectionService.sendRequest("EC");
        connectionService.sendRequest("EP");
        connectionService.sendRequest("EI");
        connectionService.sendRequest("EB");
        connectionService.sendRequest("EM");
        // A shut-down executor accepts no new tasks, so the one stopped in onPause is replaced;
        // polling starts at once because the initial delay is 0.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        executorService.scheduleWithFixedDelay(currentPositionRequest, 0, currentPositionRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        connectionService.setMonitoringStatusRequestEnabled(true);
        // shutdownNow stops position polling and also interrupts a save task that is waiting,
        // which then reports the save as failed.
        executorService.shutdownNow();
    }

    @Override
    public boolean hasUnsavedValue() {
        // Enum identity comparison; a mode chosen before any EM reply, while the original is still
        // null, counts as unsaved.
        if (controlModeValue != controlModeOriginalValue) {
            return true;
        }

        return lowPosData.isValueUnsaved() || highPosData.isValueUnsaved() || overloadCurrentData.isValueUnsaved()
                || proportionalGainData.isValueUnsaved() || startingPowerData.isValueUnsaved()
                || deadBandData.isValueUnsaved();
    }

    @Override
    public void onRead(Message message) {
        if (currentPositionCommand.equals(message.command)) {
            // An empty reply shows noValue but keeps the previous number and bar, so Set still
            // uses the last good reading.
            if (message.value == null || message.value.length() == 0) {
                currentPosition.setText(noValue);
                return;
            }
            try {
                currentPositionValue = Integer.parseInt(message.value);
            } catch (NumberFormatException e) {
                // Unlike the empty case, a bad number clears the stored position and the bar;
                // after a reply such as 12a the Set buttons do nothing until a valid reading
                // arrives.
                currentPositionValue = null;
                currentPositionProgress.setProgress(0);
                currentPosition.setText(noValue);
                return;
            }
            // A reply of 1234 sets the bar to 1234 of 5000 and shows the text as received.
            currentPositionProgress.setProgress(currentPositionValue);
            currentPosition.setText(message.value);
            return;
        }
        if ("EL".equals(message.command)) {
            lowPosData.onMessageValueReceived(message.value, noValue);
            return;
        }
        if ("EH".equals(message.command)) {
            highPosData.onMessageValueReceived(message.value, noValue);
            return;
        }
        if ("EC".equals(message.command)) {
            overloadCurrentData.onMessageValueReceived(message.value, noValue);
            return;
        }
        if ("EP".equals(message.command)) {
            proportionalGainData.onMessageValueReceived(message.value, noValue);
            return;
        }
        if ("EI".equals(message.command)) {
            startingPowerData.onMessageValueReceived(message.value, noValue);
            return;
        }
        if ("EB".equals(message.command)) {
            deadBandData.onMessageValueReceived(message.value, noValue);
            return;
        }
        if ("EM".equals(message.command)) {
            // Replies without value bytes are ignored even during verification, in which case the
            // save task times out and reports failure.
            if (message.valueBytes == null || message.valueBytes.length < 1) {
                return;
            }
            if (saveVerifying) {
                try {
                    // Compares the echoed mode with the one sent, and notify then wakes the save
                    // task waiting on the same monitor.
                    savingSuccess = controlModeValue == EhrControllerSettings.ControlMode.valueOf(Integer.parseInt(message.value));
                } catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (maxPowerCommand) {
                    maxPowerCommand.notify();
                }
                return;
            }

            // A value that cannot be parsed, or that valueOf maps to null, falls back to NOT_SET.
            EhrControllerSettings.ControlMode controlModeNew = null;
            try {
                controlModeNew = EhrControllerSettings.ControlMode.valueOf(Integer.parseInt(message.value));
            } catch (NumberFormatException e) {
            }
            if (controlModeNew == null) {
                controlModeNew = EhrControllerSettings.ControlMode.NOT_SET;
            }
            // The device's mode fills the button only when no choice is pending, so a choice from
            // the selector stays shown; the text colour then shows whether it matches the device.
            if (controlModeValue == null) {
                controlModeValue = controlModeNew;
                controlMode.setText(controlModeNew.nameId);
            }
            controlModeOriginalValue = controlModeNew;
            controlMode.setTextColor(getResources().getColor(controlModeNew == controlModeValue ? R.color.colorAccentLight : R.color.colorStatusText));
            controlMode.setEnabled(true);
        }
    }

}
