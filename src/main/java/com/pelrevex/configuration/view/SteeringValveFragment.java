/*
 * Edits steering valve parameters and lets the user drive the valve or the steering live from a
 * seek bar. onCreateView binds four numeric values ("VA", "VB", "VM", "VP") and one on/off value
 * ("VC") to their widgets. It also sets up a centred seek bar whose touch handler enables a drive,
 * sends the bar position every 100 ms on the executor, then stops and disables the drive on
 * release. onResume requests all values and polls "WM" every 500 ms on the same two-thread
 * executor, which onPause shuts down. onRead sends each reply to its widget.
 */
package com.pelrevex.configuration.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.BinaryValueData;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SteeringValveFragment extends SettingsFragment implements SettingsView {
    /**
     * Static, so the chosen seek bar mode survives recreation of this fragment and is shared by
     * all its instances. Checked selects "VT" with "VK"; unchecked selects "WA" with "NK".
     */
    private static boolean seekBarModeSwitchChecked = false;
    private final String manualSteeringDetectionCommand = "WM";
    private final String valveTestCommand = "VT";
    private final String valveDriveCommand = "VK";
    private final String manualSteeringCommand = "WA";
    private final String steeringDriveCommand = "NK";
    private ImageView manualSteeringDetection;
    private NumericValueData aMinData;
    private NumericValueData bMinData;
    private NumericValueData abMaxData;
    private NumericValueData pGainData;
    private BinaryValueData hydraulicCircuitSwitchData;
    private Drawable stateOn;
    private Drawable stateOff;
    private SeekBar valveTest;
    private TextView valveTestValue;
    private Runnable manualSteeringDetectionRequest;
    private ScheduledExecutorService executorService;
    /**
     * Milliseconds between seek bar sends while the bar is held.
     */
    private final long valveTestPeriod = 100;
    /**
     * Non-null only while a touch is active; cleared on release.
     */
    private ScheduledFuture<?> sendValveTestHandle = null;
    private Runnable sendValveTest = null;
    /** The drive (VK or NK) enabled at touch-down, disabled again at release. */
    private String valveTestDriveCommand;
    private Switch seekBarModeSwitch;
    private final long manualSteeringDetectionPeriod = 500;
    private TextView seekBarModeLabel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_steering_valve, container, false);

        ((TextView) (view.findViewById(R.id.selectedDevice))).setText(getString(R.string.config_steering_valve));

        initBottomBar(view);

        // All four numeric values take the same trailing arguments 0, 100 and 1 and differ only in
        // their widgets and command.
        aMinData = new NumericValueData(view.findViewById(R.id.aMin), view.findViewById(R.id.aMinDown), view.findViewById(R.id.aMinUp),
                view.findViewById(R.id.aMinProgress),"VA", getResources(), 0, 100, 1);
        bMinData = new NumericValueData(view.findViewById(R.id.bMin), view.findViewById(R.id.bMinDown), view.findViewById(R.id.bMinUp),
                view.findViewById(R.id.bMinProgress),"VB", getResources(), 0, 100, 1);
        abMaxData = new NumericValueData(view.findViewById(R.id.abMax), view.findViewById(R.id.abMaxDown), view.findViewById(R.id.abMaxUp),
                view.findViewById(R.id.abMaxProgress),"VM", getResources(), 0, 100, 1);
        pGainData = new NumericValueData(view.findViewById(R.id.pGain), view.findViewById(R.id.pGainDown), view.findViewById(R.id.pGainUp),
                view.findViewById(R.id.pGainProgress),"VP", getResources(), 0, 100, 1);
        hydraulicCircuitSwitchData = new BinaryValueData(view.findViewById(R.id.hydraulicCircuitSwitch), view.findViewById(R.id.hydraulicCircuitSwitchText),
                "VC", getResources(), R.string.on, R.string.off, null);

        manualSteeringDetection = view.findViewById(R.id.manualSteeringDetection);
        stateOn = getResources().getDrawable(R.drawable.ic_state_on);
        stateOff = getResources().getDrawable(R.drawable.ic_state_off);

        valveTest = view.findViewById(R.id.valveTest);
        // Progress runs from 0 to 2000 with 1000 as the centre, which maps to a signed value from
        // -1000 to 1000; progress 1250, for example, is sent and shown as 250.
        valveTest.setMax(2000);
        valveTest.setProgress(1000);
        valveTestValue = view.findViewById(R.id.valveTestValue);
        valveTestValue.setText("" + (valveTest.getProgress() - 1000));

        // The executor task posts this to the UI thread, because views may only be changed from
        // that thread.
        final Runnable manualSteeringValueRunnable = new Runnable() {
            @Override
            public void run() {
                valveTestValue.setText("" + (valveTest.getProgress() - 1000));
            }
        };

        // Reads the switch on every tick, so flipping it mid-touch changes the value command while
        // the enabled drive stays as chosen at touch-down.
        sendValveTest = new Runnable() {
            @Override
            public void run() {
                // Consider micro-controller variable range (includes offset).
                connectionService.sendCommand(seekBarModeSwitch.isChecked() ? valveTestCommand : manualSteeringCommand, valveTest.getProgress() - 1000);
                getActivity().runOnUiThread(manualSteeringValueRunnable);
            }
        };

        valveTest.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Remembered so that release disables exactly this drive.
                        valveTestDriveCommand = seekBarModeSwitch.isChecked() ? valveDriveCommand : steeringDriveCommand;
                        connectionService.sendEnableCommand(valveTestDriveCommand);
                        // The first send waits one period, so the first position goes out 100 ms
                        // after the enable command.
                        sendValveTestHandle = executorService.
                                scheduleWithFixedDelay(sendValveTest, valveTestPeriod, valveTestPeriod, TimeUnit.MILLISECONDS);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (sendValveTestHandle != null) {
                            // cancel(false) stops further runs without interrupting a send already
                            // in progress; get() then reports the cancellation, which is ignored.
                            sendValveTestHandle.cancel(false);
                            try {
                                sendValveTestHandle.get();
                            } catch (InterruptedException | ExecutionException | CancellationException e) {
                                // Ignore
                            }
                            sendValveTestHandle = null;
                        }
                        // Disables the drive enabled at touch-down, even if the switch changed since.
                        connectionService.sendDisableCommand(valveTestDriveCommand);
                        // The bar is not re-centred on release, so the label keeps showing the
                        // last position.
                        valveTestValue.setText("" + (valveTest.getProgress() - 1000));
                        break;
                }
                // Returning false leaves the event to the SeekBar, so the thumb still moves.
                return false;
            }
        });

        seekBarModeSwitch = view.findViewById(R.id.seekBarModeSwitch);
        seekBarModeLabel = view.findViewById(R.id.seekBarModeLabel);
        seekBarModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change, including the restore toggles below, updates the static flag and
                // the mode label.
                seekBarModeSwitchChecked = isChecked;
                seekBarModeLabel.setText(getString(isChecked ? R.string.config_steering_valve_test : R.string.config_steering_wheel_manual_steering));
            }
        });

        // Restore the shared switch state; when it already matches, toggle through the opposite state so the listener updates the label
        if (seekBarModeSwitchChecked == seekBarModeSwitch.isChecked()) {
            boolean checked = seekBarModeSwitchChecked;
            // Each setChecked call here differs from the current state, so the listener runs twice
            // and leaves the flag and label at the saved value.
            seekBarModeSwitch.setChecked(!checked);
            seekBarModeSwitch.setChecked(checked);
        } else {
            seekBarModeSwitch.setChecked(seekBarModeSwitchChecked);
        }

        return view;
    }

    @Override
    protected void runRefreshRequests() {
        // Sends the same six requests that onResume sends directly.
        connectionService.sendRequest("VA");
        connectionService.sendRequest("VB");
        connectionService.sendRequest("VM");
        connectionService.sendRequest("VP");
        connectionService.sendRequest("VC");
        connectionService.sendRequest(manualSteeringDetectionCommand);
    }

    /**
     * The cast means the host must be MainActivity; all five edited values go into one confirmed
     * save.
     */
    @Override
    protected void saveData() {
        ((MainActivity) getActivity()).saveWithConfirmation(aMinData, bMinData, abMaxData, pGainData, hydraulicCircuitSwitchData);
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Polls through sendRequestIfNotBusy rather than sendRequest, unlike the one-off requests
        // in onResume.
        manualSteeringDetectionRequest = new Runnable() {
            @Override
            public void run() {
                connectionService.sendRequestIfNotBusy(manualSteeringDetectionCommand);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        connectionService.sendRequest("VA");
        connectionService.sendRequest("VB");
        connectionService.sendRequest("VM");
        connectionService.sendRequest("VP");
        connectionService.sendRequest("VC");
        connectionService.sendRequest(manualSteeringDetectionCommand);
        if (executorService == null || executorService.isShutdown()) {
            // Two threads let the 500 ms "WM" poll and the 100 ms seek bar sender run alongside
            // each other.
            executorService = Executors.newScheduledThreadPool(2);
        }
        executorService.scheduleWithFixedDelay(manualSteeringDetectionRequest, manualSteeringDetectionPeriod, manualSteeringDetectionPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling and any active seek bar sender; the next onResume builds a new
        // executor.
        executorService.shutdownNow();
    }

    @Override
    public boolean hasUnsavedValue() {
        // True if any of the five edited values is unsaved.
        return aMinData.isValueUnsaved() || bMinData.isValueUnsaved() || abMaxData.isValueUnsaved() ||
                pGainData.isValueUnsaved() || hydraulicCircuitSwitchData.isValueUnsaved();
    }

    @Override
    public void onRead(Message m) {
        if (manualSteeringDetectionCommand.equals(m.command)) {
            // The "WM" reply is read with the inherited getBoolean at index 0; true shows the on
            // image.
            manualSteeringDetection.setImageDrawable(getBoolean(m.value, 0) ? stateOn : stateOff);
        } else
        if ("VA".equals(m.command)) {
            aMinData.onMessageValueReceived(m.value, noValue);
        } else
        if ("VB".equals(m.command)) {
            bMinData.onMessageValueReceived(m.value, noValue);
        } else
        if ("VM".equals(m.command)) {
            abMaxData.onMessageValueReceived(m.value, noValue);
        } else
        if ("VP".equals(m.command)) {
            pGainData.onMessageValueReceived(m.value, noValue);
        } else
        if ("VC".equals(m.command)) {
            hydraulicCircuitSwitchData.onMessageValueReceived(m.value, noValue);
        }
    }
}
