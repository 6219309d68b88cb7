/*
 * Drives a clutch actuator from a settings screen. The user jogs it with two hold-to-move buttons
 * while its live position is polled, copies that position into one of three stored positions (C1
 * to C3), tests them, resets an overload counter and toggles the drive's run status. onResume
 * requests all stored values and starts a single-thread scheduler running currentPositionRequest;
 * onPause stops it. Touch listeners on the UI thread set volatile jog flags that the scheduler
 * thread reads, and onRead routes each device reply to its widget by command code. Saving hands
 * the three position editors to MainActivity.saveWithConfirmation.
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

public class ClutchDriveFragment extends SettingsFragment implements SettingsView {

    /**
     * Command codes: CP reads the live position, and C- and C+ are sent while a jog button is
     * held. CT carries a stored position from a Test button, C4 reads or sets the drive status, C5
     * reads the overload counter and C6 resets it.
     */
    private final String currentPositionCommand = "CP";
    private final String currentPositionDownCommand = "C-";
    private final String currentPositionUpCommand = "C+";
    private final String testPositionCommand = "CT";
    private final String statusCommand = "C4";
    private final String overloadCounterCommand = "C5";
    private final String overloadCounterResetCommand = "C6";

    /**
     * Delay in milliseconds between poll runs; with scheduleWithFixedDelay it is counted from the
     * end of one run to the start of the next.
     */
    private final long currentPositionRequestPeriod = 35;

    private Button currentPositionDown;
    /**
     * Jog flags are written by touch listeners on the UI thread and read by the scheduler thread,
     * so they are volatile to keep each write visible across threads.
     */
    private volatile boolean currentPositionDownPressed;
    private Button currentPositionUp;
    private volatile boolean currentPositionUpPressed;
    private TextView currentPosition;
    private ContentLoadingProgressBar currentPositionProgress;
    /**
     * Last parsed live position, or null when none is known; the Set buttons copy it into a stored
     * position.
     */
    private Integer currentPositionValue;

    private NumericValueData firstPosData;
    private Button firstPosSet;
    private Button firstPosTest;

    private NumericValueData secondPosData;
    private Button secondPosSet;
    private Button secondPosTest;

    private NumericValueData thirdPosData;
    private Button thirdPosSet;
    private Button thirdPosTest;

    private TextView overloadCounter;
    private Button overloadCounterReset;

    private TextView driveStatus;
    private Button driveStatusUpdate;
    /**
     * Last parsed status number, or null when unknown; the status button sends it back with C4.
     */
    private Integer driveStatusValue;

    private Runnable currentPositionRequest;
    private ScheduledExecutorService executorService;

    public ClutchDriveFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so its odd and cyclesCounter state carries over
        // between pause and resume.
        currentPositionRequest = new Runnable() {
            private boolean odd = false;
            private int cyclesCounter = 0;

            @Override
            public void run() {
                // Every exception is swallowed, because a task run by scheduleWithFixedDelay that
                // throws is never run again, which would end polling for good.
                try {
                    // Ticks alternate. Odd ticks send a jog step if a button is held, and even
                    // ticks poll the live position, so with 35 ms between runs each happens about
                    // every 70 ms plus run time.
                    odd = !odd;

                    if (odd) {
                        if (currentPositionDownPressed) {
                            connectionService.sendCommand(currentPositionDownCommand, (String) null);
                        } else if (currentPositionUpPressed) {
                            connectionService.sendCommand(currentPositionUpCommand, (String) null);
                        }
                    } else {
                        connectionService.sendRequestIfNotBusy(currentPositionCommand);
                    }

                    // Every 13th tick also polls C4, roughly every 455 ms (13 × 35) plus run time.
                    if (++cyclesCounter >= 13) {
                        cyclesCounter = 0;
                        connectionService.sendRequestIfNotBusy(statusCommand);
                    }
                } catch (Exception ignored) {
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_clutch_drive, container, false);
        ((TextView) layoutView.findViewById(R.id.selectedDevice)).setText("Drives -> " + getString(R.string.config_clutch_drive));
        initBottomBar(layoutView);

        currentPositionDown = layoutView.findViewById(R.id.currentPositionDown);
        // The flags are reset with each new view, so a press left over from an earlier view cannot
        // keep jogging.
        currentPositionDownPressed = false;
        currentPositionUp = layoutView.findViewById(R.id.currentPositionUp);
        currentPositionUpPressed = false;
        currentPosition = layoutView.findViewById(R.id.currentPosition);
        currentPositionProgress = layoutView.findViewById(R.id.currentPositionProgress);
        currentPositionProgress.setProgress(0);
        // The live position is unknown until the first CP reply.
        currentPositionValue = null;

        // The position editors have no up/down buttons and accept -1000..1000; they are filled
        // from C1..C3 replies or from the Set buttons.
        firstPosData = new NumericValueData(
                layoutView.findViewById(R.id.firstPos),
                null, null,
                layoutView.findViewById(R.id.firstPosProgress),
                "C1", getResources(),
                -1000, 1000, 1
        );
        firstPosSet = layoutView.findViewById(R.id.firstPosSet);
        firstPosTest = layoutView.findViewById(R.id.firstPosTest);

        secondPosData = new NumericValueData(
                layoutView.findViewById(R.id.secondPos),
                null, null,
                layoutView.findViewById(R.id.secondPosProgress),
                "C2", getResources(),
                -1000, 1000, 1
        );
        secondPosSet = layoutView.findViewById(R.id.secondPosSet);
        secondPosTest = layoutView.findViewById(R.id.secondPosTest);

        thirdPosData = new NumericValueData(
                layoutView.findViewById(R.id.thirdPos),
                null, null,
                layoutView.findViewById(R.id.thirdPosProgress),
                "C3", getResources(),
                -1000, 1000, 1
        );
        thirdPosSet = layoutView.findViewById(R.id.thirdPosSet);
        thirdPosTest = layoutView.findViewById(R.id.thirdPosTest);

        driveStatusUpdate = layoutView.findViewById(R.id.driveStatusUpdate);
        // Enabled only once onRead parses a status of 0 or 1.
        driveStatusUpdate.setEnabled(false);
        driveStatus = layoutView.findViewById(R.id.driveStatus);
        driveStatusValue = null;
        driveStatusUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a parsed status there is nothing to send.
                if (driveStatusValue == null) {
                    return;
                }

                // Sends the last-read status number back with C4; the shown status changes only
                // when a later C4 reply is read.
                connectionService.sendCommand(statusCommand, driveStatusValue);
            }
        });

        thirdPosSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a live position has been read.
                if (currentPositionValue == null) {
                    return;
                }

                thirdPosData.setValue(currentPositionValue);
            }
        });
        thirdPosTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thirdPosData.value == null) {
                    return;
                }

                // Sends the editor's current value, which may be an edit not yet saved.
                connectionService.sendCommand(testPositionCommand, thirdPosData.value);
            }
        });

        secondPosSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPositionValue == null) {
                    return;
                }

                secondPosData.setValue(currentPositionValue);
            }
        });
        secondPosTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondPosData.value == null) {
                    return;
                }

                connectionService.sendCommand(testPositionCommand, secondPosData.value);
            }
        });

        firstPosSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPositionValue == null) {
                    return;
                }

                firstPosData.setValue(currentPositionValue);
            }
        });
        firstPosTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstPosData.value == null) {
                    return;
                }

                connectionService.sendCommand(testPositionCommand, firstPosData.value);
            }
        });

        overloadCounter = layoutView.findViewById(R.id.overloadCounter);
        overloadCounterReset = layoutView.findViewById(R.id.overloadCounterReset);
        overloadCounterReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter on screen changes only when a later C5 reply arrives.
                connectionService.sendCommand(overloadCounterResetCommand, (String) null);
            }
        });

        layoutView.findViewById(R.id.clutchContent).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting a finger on the content area clears both jog flags and turns status
                // monitoring back on.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    currentPositionDownPressed = false;
                    currentPositionUpPressed = false;

                    connectionService.setMonitoringStatusRequestEnabled(true);
                }

                // Returning false leaves the event to the views' normal handling.
                return false;
            }
        });
        currentPositionDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Status monitoring is off while a jog button is held and back on at
                    // ACTION_UP or ACTION_CANCEL.
                    connectionService.setMonitoringStatusRequestEnabled(false);
                    // While this flag is set, each odd poll tick sends one C- step.
                    currentPositionDownPressed = true;
                } else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    currentPositionDownPressed = false;
                    connectionService.setMonitoringStatusRequestEnabled(true);
                }

                // Returning false lets the button keep its normal pressed handling.
                return false;
            }
        });
        currentPositionUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectionService.setMonitoringStatusRequestEnabled(false);
                    currentPositionUpPressed = true;
                } else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    currentPositionUpPressed = false;
                    connectionService.setMonitoringStatusRequestEnabled(true);
                }

                return false;
            }
        });

        return layoutView;
    }

    /**
     * The same five requests as onResume: the three stored positions, the status and the overload
     * counter.
     */
    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest("C1");
        connectionService.sendRequest("C2");
        connectionService.sendRequest("C3");
        connectionService.sendRequest("C4");
        connectionService.sendRequest("C5");
    }

    @Override
    protected void saveData() {
        ((MainActivity) getActivity()).saveWithConfirmation(firstPosData, secondPosData, thirdPosData);
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_clutch_drive_help);
    }

    @Override
    public void onResume() {
        super.onResume();

        connectionService.sendRequest("C1");
        connectionService.sendRequest("C2");
        connectionService.sendRequest("C3");
        connectionService.sendRequest("C4");
        connectionService.sendRequest("C5");

        // A shut-down executor accepts no new tasks, so a fresh one is made after each onPause.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // Polling starts at once, with no initial delay.
        executorService.scheduleWithFixedDelay(currentPositionRequest, 0, currentPositionRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Re-enables status monitoring in case a jog button was still held when the screen paused.
        connectionService.setMonitoringStatusRequestEnabled(true);
        // Stops the poller, so no jog or poll commands are sent while paused.
        executorService.shutdownNow();
    }

    @Override
    public boolean hasUnsavedValue() {
        // True if any of the three position editors reports an unsaved value.
        return (firstPosData.isValueUnsaved() || secondPosData.isValueUnsaved() || thirdPosData.isValueUnsaved());
    }

    @Override
    public void onRead(Message message) {
        if (currentPositionCommand.equals(message.command)) {
            // An empty reply shows no value but keeps the last parsed position and progress bar.
            if (message.value == null || message.value.length() == 0) {
                currentPosition.setText(noValue);
                return;
            }

            try {
                currentPositionValue = Integer.parseInt(message.value);
            } catch (NumberFormatException ignored) {
                // A non-numeric reply clears the position, so the Set buttons do nothing until a
                // valid reply arrives.
                currentPositionValue = null;
                currentPositionProgress.setProgress(0);
                currentPosition.setText(noValue);
                return;
            }

            // Maps -1000..1000 onto 0..100 with integer division: -1000 gives 0, 0 gives 50, and
            // 250 gives 1250 × 100 / 2000 = 62.
            currentPositionProgress.setProgress((currentPositionValue + 1000) * 100 / 2000);
            currentPosition.setText(message.value);
            return;
        }

        if ("C1".equals(message.command)) {
            firstPosData.onMessageValueReceived(message.value, noValue);
            return;
        }

        if ("C2".equals(message.command)) {
            secondPosData.onMessageValueReceived(message.value, noValue);
            return;
        }

        if ("C3".equals(message.command)) {
            thirdPosData.onMessageValueReceived(message.value, noValue);
            return;
        }

        if ("C5".equals(message.command)) {
            // Shown as received, without parsing.
            overloadCounter.setText(message.value);
            return;
        }

        if ("C4".equals(message.command)) {
            try {
                driveStatusValue = Integer.parseInt(message.value);
                // 0 is shown as active, with the button offering stop. 1 is shown as stopped,
                // offering resume. 2 shows a warning and disables the button. Any other number
                // changes only driveStatusValue.
                switch (driveStatusValue) {
                    case 0:
                        driveStatusUpdate.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                        driveStatusUpdate.setText(R.string.config_drive_status_stop);
                        driveStatus.setText(R.string.config_drive_status_active);
                        driveStatusUpdate.setEnabled(true);
                        break;
                    case 1:
                        driveStatusUpdate.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                        driveStatusUpdate.setText(R.string.config_drive_status_resume);
                        driveStatus.setText(R.string.config_drive_status_stop);
                        driveStatusUpdate.setEnabled(true);
                        break;
                    case 2:
                        driveStatusUpdate.setEnabled(false);
                        // Case 2 keeps driveStatusValue and the previous driveStatus text; only
                        // the button is disabled.
                        WarningDialog.show(getActivity(), getText(R.string.config_drive_status_warning));
                }
            } catch (NumberFormatException ignored) {
                // A non-numeric status clears the display and disables the button, and the null
                // status also makes the click handler do nothing.
                driveStatusUpdate.setTextColor(getResources().getColor(R.color.colorAccentLight));
                driveStatusUpdate.setText(noValue);
                driveStatusUpdate.setEnabled(false);
                driveStatus.setText(noValue);
                driveStatusValue = null;
            }

            return;
        }
    }

}
