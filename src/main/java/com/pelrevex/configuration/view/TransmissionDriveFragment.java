/*
 * Shows and edits the settings of a single transmission drive: three stored positions (T1–T3), a
 * stopping speed (T7), a drive status (T4) and an overload counter (T5, reset with T6). onResume
 * requests every value and starts a single-thread scheduler running currentPositionRequest. That
 * task alternates jog commands, driven by volatile flags that the touch listeners set on the UI
 * thread, with polls of the live position (TP). Replies come back through onRead, which routes
 * them by command to the matching NumericValueData or view. saveData hands the four editable
 * values to MainActivity, and onPause stops the scheduler.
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
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Represent transmission/drive/speed configuration for single drive.
 */
public class TransmissionDriveFragment extends SettingsFragment implements SettingsView {
    private TextView currentPosition;
    private ContentLoadingProgressBar currentPositionProgress;
    private Button currentPositionDown;
    private Button currentPositionUp;
    private Button firstPosSet;
    private Button firstPosTest;
    private Button secondPosSet;
    private Button secondPosTest;
    private Button thirdPosSet;
    private Button thirdPosTest;
    private NumericValueData firstPosData;
    private NumericValueData secondPosData;
    private NumericValueData thirdPosData;
    private NumericValueData stoppingSpeedData;

    /**
     * Last position parsed from a TP reply, or null until one parses; the three Set buttons do
     * nothing while it is null.
     */
    private Integer currentPositionValue;
    private ScheduledExecutorService executorService;
    /**
     * Delay in milliseconds between runs. Because the task alternates, a jog command and a
     * position poll each go out only every other run, at least 70 ms apart.
     */
    private final long currentPositionRequestPeriod = 35L;
    private Runnable currentPositionRequest;
    /**
     * Volatile because the touch listeners write these flags on the UI thread and the scheduler
     * thread reads them.
     */
    private volatile boolean currentPositionDownPressed;
    private volatile boolean currentPositionUpPressed;
    private final String currentPositionCommand = "TP";
    private final String currentPositionDownCommand = "T-";
    private final String currentPositionUpCommand = "T+";
    private final String testPositionCommand = "TT";
    private final String statusCommand = "T4";
    private final String overloadCounterCommand = "T5";
    private final String overloadCounterResetCommand = "T6";
    private TextView overloadCounter;
    private Button overloadCounterReset;
    private TextView driveStatus;
    private Button driveStatusUpdate;
    private Integer driveStatusValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once in onCreate rather than onResume, so its odd and cyclesCounter state carries
        // over from one resume to the next.
        currentPositionRequest = new Runnable() {

            private boolean odd = false;
            private int cyclesCounter = 0;

            @Override
            public void run() {
                // Every exception is swallowed here. An exception escaping a task scheduled with
                // scheduleWithFixedDelay would cancel all of its later runs and stop the polling.
                try {
                    odd = !odd;
                    if (odd) {
                        // If both flags are somehow set, down wins and the up command is not sent.
                        if (currentPositionDownPressed) {
                            connectionService.sendCommand(currentPositionDownCommand, (String) null);
                        }
                        else if (currentPositionUpPressed) {
                            connectionService.sendCommand(currentPositionUpCommand, (String) null);
                        }
                    }
                    else {
                        connectionService.sendRequestIfNotBusy(currentPositionCommand);
                    }

                    // Every 13th run also requests the status, so the status is polled at most
                    // once per 13 × 35 = 455 ms.
                    if (++cyclesCounter >= 13){
                        cyclesCounter = 0;

                        connectionService.sendRequestIfNotBusy(statusCommand);
                    }
                }
                catch (Exception ex){}
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transmission_drive, container, false);

        TextView selectedDevice = view.findViewById(R.id.selectedDevice);
        selectedDevice.setText("Drives -> " + getString(R.string.config_transmission_drive));

        initBottomBar(view);

        currentPositionDown = view.findViewById(R.id.currentPositionDown);
        // Both flags are cleared whenever the view is rebuilt, so a hold from an earlier view
        // cannot keep jogging the drive.
        currentPositionDownPressed = false;
        currentPositionUp = view.findViewById(R.id.currentPositionUp);
        currentPositionUpPressed = false;
        currentPosition = view.findViewById(R.id.currentPosition);
        currentPositionProgress = view.findViewById(R.id.currentPositionProgress);
        currentPositionProgress.setProgress(0);
        currentPositionValue = null;
        // Positions have no down/up buttons (null) and use the same -1000 and 1000 bounds as the
        // progress mapping in onRead.
        firstPosData = new NumericValueData(
                view.findViewById(R.id.firstPos),
                null,
                null,
                view.findViewById(R.id.firstPosProgress),
                "T1",
                getResources(),
                -1000,
                1000,
                1
        );
        firstPosSet = view.findViewById(R.id.firstPosSet);
        firstPosTest = view.findViewById(R.id.firstPosTest);
        secondPosData = new NumericValueData(
                view.findViewById(R.id.secondPos),
                null,
                null,
                view.findViewById(R.id.secondPosProgress),
                "T2",
                getResources(),
                -1000,
                1000,
                1
        );
        secondPosSet = view.findViewById(R.id.secondPosSet);
        secondPosTest = view.findViewById(R.id.secondPosTest);
        thirdPosData = new NumericValueData(
                view.findViewById(R.id.thirdPos),
                null,
                null,
                view.findViewById(R.id.thirdPosProgress),
                "T3",
                getResources(),
                -1000,
                1000,
                1
        );
        thirdPosSet = view.findViewById(R.id.thirdPosSet);
        thirdPosTest = view.findViewById(R.id.thirdPosTest);
        // Stopping speed is the only value with step buttons, and its bounds are 1 and 9.
        stoppingSpeedData = new NumericValueData(
                view.findViewById(R.id.stoppingSpeed),
                view.findViewById(R.id.stoppingSpeedDown),
                view.findViewById(R.id.stoppingSpeedUp),
                view.findViewById(R.id.stoppingSpeedProgress),
                "T7",
                getResources(),
                1,
                9,
                1
        );

        driveStatusUpdate = view.findViewById(R.id.driveStatusUpdate);
        // Kept disabled until a T4 reply of 0 or 1 enables it in onRead.
        driveStatusUpdate.setEnabled(false);
        driveStatus = view.findViewById(R.id.driveStatus);
        driveStatusValue = null;
        driveStatusUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(driveStatusValue == null) {
                    return;
                }

                // Sends T4 back with the last status received. onRead labels this button stop or
                // resume from that same value.
                connectionService.sendCommand(statusCommand, driveStatusValue);
            }
        });

        thirdPosSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentPositionValue == null) {
                    return;
                }

                // Copies the last polled live position into the field. The device gets it only
                // when the value is saved.
                thirdPosData.setValue(currentPositionValue);
            }
        });
        thirdPosTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(thirdPosData.value == null) {
                    return;
                }

                // Sends TT with the field's current value, which may be an edited value that has
                // not been saved yet.
                connectionService.sendCommand(testPositionCommand, thirdPosData.value);
            }
        });
        secondPosSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentPositionValue == null) {
                    return;
                }

                secondPosData.setValue(currentPositionValue);
            }
        });
        secondPosTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(secondPosData.value == null) {
                    return;
                }

                connectionService.sendCommand(testPositionCommand, secondPosData.value);
            }
        });
        firstPosSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentPositionValue == null) {
                    return;
                }

                firstPosData.setValue(currentPositionValue);
            }
        });
        firstPosTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(firstPosData.value == null) {
                    return;
                }

                connectionService.sendCommand(testPositionCommand, firstPosData.value);
            }
        });
        overloadCounter = view.findViewById(R.id.overloadCounter);
        overloadCounterReset = view.findViewById(R.id.overloadCounterReset);
        overloadCounterReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // T6 carries no value. The counter text changes only when a later T5 reply
                // arrives.
                connectionService.sendCommand(overloadCounterResetCommand, (String) null);
            }
        });

        // Any release that reaches the content container clears both jog flags and re-enables
        // monitoring status requests. Returning false leaves normal touch handling in place.
        view.findViewById(R.id.transmissionContent).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(MotionEvent.ACTION_UP == event.getAction()) {
                    currentPositionDownPressed = false;
                    currentPositionUpPressed = false;
                    connectionService.setMonitoringStatusRequestEnabled(true);
                }

                return false;
            }
        });
        currentPositionDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Monitoring status requests are turned off while a jog button is held and turned
                // back on when it is released. ACTION_CANCEL is handled too, so a gesture taken
                // over by a parent view also stops jogging.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectionService.setMonitoringStatusRequestEnabled(false);
                    currentPositionDownPressed = true;
                }
                else if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    currentPositionDownPressed = false;
                    connectionService.setMonitoringStatusRequestEnabled(true);
                }

                // Returning false lets the button keep its own press handling.
                return false;
            }
        });
        currentPositionUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectionService.setMonitoringStatusRequestEnabled(false);
                    currentPositionUpPressed = true;
                }
                else if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    currentPositionUpPressed = false;
                    connectionService.setMonitoringStatusRequestEnabled(true);
                }

                return false;
            }
        });

        return view;
    }

    /**
     * Requests the same six values as onResume, including the read-only status and counter.
     */
    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest("T1");
        connectionService.sendRequest("T2");
        connectionService.sendRequest("T3");
        connectionService.sendRequest("T7");
        connectionService.sendRequest("T4");
        connectionService.sendRequest("T5");
    }

    @Override
    protected void saveData() {
        ((MainActivity)getActivity()).saveWithConfirmation(
                firstPosData,
                secondPosData,
                thirdPosData,
                stoppingSpeedData
        );
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        connectionService.sendRequest("T1");
        connectionService.sendRequest("T2");
        connectionService.sendRequest("T3");
        connectionService.sendRequest("T7");
        connectionService.sendRequest("T4");
        connectionService.sendRequest("T5");

        // A new executor is needed after onPause, because calling scheduleWithFixedDelay on one
        // that was shut down with shutdownNow throws RejectedExecutionException.
        if(executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // With an initial delay of 0, the first run starts at once, sending any jog command that
        // is pending.
        executorService.scheduleWithFixedDelay(currentPositionRequest, 0, currentPositionRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Re-enabled here in case the fragment is paused while a jog button is still held.
        connectionService.setMonitoringStatusRequestEnabled(true);
        // shutdownNow interrupts the running task and cancels the scheduled repeats.
        executorService.shutdownNow();
    }

    @Override
    public boolean hasUnsavedValue() {
        // True as soon as any one of the four editable values reports it is unsaved.
        return firstPosData.isValueUnsaved()
                || secondPosData.isValueUnsaved()
                || thirdPosData.isValueUnsaved()
                || stoppingSpeedData.isValueUnsaved();
    }

    @Override
    public void onRead(Message msg) {
        if(currentPositionCommand.equals(msg.command)) {
            // An empty or null reply changes only the text; the last parsed value and the progress
            // bar are kept.
            if(msg.value == null || msg.value.length() == 0) {
                currentPosition.setText(noValue);
                return;
            }

            try {
                // A reply that is not an integer clears the value, so the Set buttons do nothing
                // until a valid reply arrives.
                currentPositionValue = Integer.parseInt(msg.value);
            }
            catch (NumberFormatException e) {
                currentPositionValue = null;
                currentPositionProgress.setProgress(0);
                currentPosition.setText(noValue);
                return;
            }
            // Maps -1000..1000 onto 0..100, multiplying before dividing to keep integer precision.
            // For example, -1000 gives 0, 0 gives 50, and 250 gives 1250 * 100 / 2000 = 62.
            currentPositionProgress.setProgress((currentPositionValue + 1000) * 100 / 2000);
            currentPosition.setText(msg.value);
            return;
        }
        else if("T1".equals(msg.command)) {
            firstPosData.onMessageValueReceived(msg.value, noValue);
            return;
        }
        else if("T2".equals(msg.command)) {
            secondPosData.onMessageValueReceived(msg.value, noValue);
            return;
        }
        else if("T3".equals(msg.command)) {
            thirdPosData.onMessageValueReceived(msg.value, noValue);
            return;
        }
        else if("T7".equals(msg.command)) {
            stoppingSpeedData.onMessageValueReceived(msg.value, noValue);
            return;
        }
        else if("T5".equals(msg.command)) {
            // The raw reply is shown as is, with no parsing.
            overloadCounter.setText(msg.value);
            return;
        }
        else if("T4".equals(msg.command)) try {
            // The parsed status is stored before the switch, so even values not matched by a case
            // are kept for the status button. A null reply makes Integer.parseInt throw
            // NumberFormatException and ends up in the catch.
            switch (driveStatusValue = Integer.parseInt(msg.value)) {
                // Status 0 shows the drive as active, with a red stop label on the button.
                case 0:
                    driveStatusUpdate.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                    driveStatusUpdate.setText(R.string.config_drive_status_stop);
                    driveStatus.setText(R.string.config_drive_status_active);
                    driveStatusUpdate.setEnabled(true);
                    break;
                // Status 1 shows the drive as stopped, with a green resume label on the button.
                case 1:
                    driveStatusUpdate.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                    driveStatusUpdate.setText(R.string.config_drive_status_resume);
                    driveStatus.setText(R.string.config_drive_status_stop);
                    driveStatusUpdate.setEnabled(true);
                    break;
                // Status 2 shows a warning and disables the button, leaving its text and colour
                // as they were.
                case 2:
                    driveStatusUpdate.setEnabled(false);
                    WarningDialog.show(getActivity(), getText(R.string.config_drive_status_warning));
                    break;
            }
        }
        catch (NumberFormatException e) {
            // A status that is not an integer resets the display to noValue, clears the stored
            // value and disables the button, so it cannot send a stale status.
            driveStatusUpdate.setTextColor(getResources().getColor(R.color.colorAccentLight));
            driveStatusUpdate.setText(noValue);
            driveStatusUpdate.setEnabled(false);
            driveStatus.setText(noValue);
            driveStatusValue = null;
        }
    }
}
