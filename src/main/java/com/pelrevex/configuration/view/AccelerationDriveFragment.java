/*
 * Screen for tuning a drive's two target positions over a command link. A task on one scheduled
 * thread alternates between polling the live position with GP and, while the down or up button is
 * held, sending G- or G+ jog commands. Touch listeners on the UI thread set the volatile held
 * flags that the task reads, and turn off the service's status monitoring for the length of a
 * hold. Replies arrive through onRead, which shows the live position, hands G1 and G2 values to
 * their NumericValueData holders, and turns the G4 status into the stop/resume button's state. The
 * Set buttons copy the last live position into a holder, the Test buttons send the held value with
 * GT, and saving passes both holders to the activity.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.Value;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AccelerationDriveFragment extends SettingsFragment implements SettingsView {
    private final String currentPositionCommand = "GP";
    private final String currentPositionDownCommand = "G-";
    private final String currentPositionUpCommand = "G+";
    private final String testPositionCommand = "GT";
    private final String statusCommand = "G4";
    private NumericValueData firstPosData;
    private NumericValueData secondPosData;
    private EditText currentPosition;
    private Button currentPositionUp;
    /**
     * Volatile because touch listeners write it on the UI thread while the scheduled task reads it
     * on its own thread; the same holds for the down flag.
     */
    private volatile boolean currentPositionUpPressed;
    private Button currentPositionDown;
    private volatile boolean currentPositionDownPressed;
    private ContentLoadingProgressBar currentPositionProgress;
    /**
     * Last position parsed from a GP reply, or null before the first valid reply or after an
     * unparsable one; the Set buttons do nothing while it is null.
     */
    private Integer currentPositionValue;

    private Button firstPosSet;
    private Button firstPosTest;
    private Button secondPosSet;
    private Button secondPosTest;

    private Button driveStatusUpdate;
    private TextView driveStatus;
    /**
     * Status from the last parsable G4 reply, which the status button sends back; null disables
     * that click.
     */
    private Integer driveStatusValue;

    private ScheduledExecutorService executorService;
    private Runnable currentPositionRequest;
    /**
     * Delay in milliseconds between runs of currentPositionRequest, measured from the end of one
     * run to the start of the next.
     */
    private final long currentPositionRequestPeriod = 35;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create runnable to periodically request or move the drive depending on state
        currentPositionRequest = new Runnable() {
            // Flips on every run, so odd runs carry jog commands and even runs poll the position;
            // with the 35 ms delay each kind goes out roughly every 70 ms.
            private boolean odd = false;

            @Override
            public void run() {
                // Any exception is swallowed because an exception escaping a task run by
                // scheduleWithFixedDelay cancels all its later runs, which would stop both polling
                // and jogging.
                try {
                    odd = !odd; // toggle odd variable
                    if (odd) {
                        // Down wins if both buttons are somehow held; if neither is held an odd
                        // run sends nothing.
                        if (currentPositionDownPressed) {
                            connectionService.sendCommand(currentPositionDownCommand, (String) null);
                        } else if (currentPositionUpPressed) {
                            connectionService.sendCommand(currentPositionUpCommand, (String) null);
                        }
                    } else {
                        connectionService.sendRequestIfNotBusy(currentPositionCommand);
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_acceleration_drive, container, false);

        ((TextView) v.findViewById(R.id.selectedDevice)).setText("Drives -> " + getString(R.string.config_acceleration_drive));

        initBottomBar(v);

        currentPositionDown = v.findViewById(R.id.currentPositionDown);
        currentPositionDownPressed = false;
        currentPositionUp = v.findViewById(R.id.currentPositionUp);
        currentPositionUpPressed = false;
        currentPosition = v.findViewById(R.id.currentPosition);
        currentPositionProgress = v.findViewById(R.id.currentPositionProgress);
        // The bar and value start empty on every new view; the first GP reply fills them in.
        currentPositionProgress.setProgress(0);
        currentPositionValue = null;

        firstPosData = new NumericValueData(v.findViewById(R.id.firstPos), null, null,
                v.findViewById(R.id.firstPosProgress), "G1", getResources(), 0, 0xFF, 1);
        firstPosSet = v.findViewById(R.id.firstPosSet);
        firstPosTest = v.findViewById(R.id.firstPosTest);
        secondPosData = new NumericValueData(v.findViewById(R.id.secondPos), null, null,
                v.findViewById(R.id.secondPosProgress), "G2", getResources(), 0, 0xFF, 1);
        secondPosSet = v.findViewById(R.id.secondPosSet);
        secondPosTest = v.findViewById(R.id.secondPosTest);

        driveStatusUpdate = v.findViewById(R.id.driveStatusUpdate);
        // Stays disabled until onRead gets a G4 status of 0 or 1.
        driveStatusUpdate.setEnabled(false);
        driveStatus = v.findViewById(R.id.driveStatus);
        driveStatusValue = null;

        // set listeners
        driveStatusUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (driveStatusValue == null) return;

                // Sends the current status back with G4, e.g. 0 while active when the button reads
                // stop, or 1 while released when it reads resume.
                connectionService.sendCommand(statusCommand, driveStatusValue);
            }
        });

        secondPosSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPositionValue == null) return;
                // Copies the last polled position, for example 128, into the second holder; it
                // goes to the device only when saveData runs.
                secondPosData.setValue(currentPositionValue);
            }
        });
        secondPosTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondPosData.value == null) return;
                connectionService.sendCommand(testPositionCommand, secondPosData.value);
            }
        });
        firstPosSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPositionValue == null) return;
                firstPosData.setValue(currentPositionValue);
            }
        });
        firstPosTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstPosData.value == null) return;
                connectionService.sendCommand(testPositionCommand, firstPosData.value);
            }
        });

        // Any release seen by the content area clears both held flags and restores monitoring, as
        // a backstop to the buttons' own listeners; returning false lets the touch pass on as
        // normal.
        v.findViewById(R.id.accelerationContent).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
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
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Monitoring is turned off before the flag is set, so it is already off when
                    // the task sends the first jog command.
                    connectionService.setMonitoringStatusRequestEnabled(false);
                    currentPositionDownPressed = true;
                } else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    currentPositionDownPressed = false;
                    connectionService.setMonitoringStatusRequestEnabled(true);
                }
                // Returning false keeps the button's own press handling and visual state working.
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

        return v;
    }

    /**
     * Wires a numeric field to a holder: the field starts disabled, refills the no-value text when
     * it loses focus while empty, and clamps typed input into minValue to maxValue.
     */
    private void prepareEditText(final EditText editText,
                                 final ContentLoadingProgressBar progress,
                                 final Value<Integer> value,
                                 final int minValue, final int maxValue) {
        editText.setEnabled(false);
        editText.setSelectAllOnFocus(true);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && (editText.getText() == null || editText.getText().length() == 0)) {
                    editText.setText(getResources().getString(R.string.live_view_no_value));
                }
            }
        });
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.addTextChangedListener(new TextWatcher() {

            private String beforeText = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only edits made while the field has focus are tracked, so programmatic setText
                // calls from onRead do not touch the holder.
                if (!editText.isFocused()) return;
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!editText.isFocused()) return;
                if (s.length() == 0 || noValue.equals(s.toString())) {
                    progress.setProgress(0);
                    value.set(null);
                } else {
                    double i;
                    try {
                        i = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        // Restoring the previous text fires this watcher again, which parses the
                        // old text, so the holder keeps its last valid number.
                        editText.setText(beforeText);
                        return;
                    }

                    // The parsed double is cut to int before the checks, so "3.7" becomes 3. An
                    // out-of-range entry such as "300" with a maximum of 255 is replaced by "255";
                    // that setText runs this watcher again, which stores 255 and moves the bar to
                    // 100.
                    if ((int) i < minValue) {
                        editText.setText("" + minValue);
                        editText.setSelection(editText.getText().length());
                    } else if ((int) i > maxValue) {
                        editText.setText("" + maxValue);
                        editText.setSelection(editText.getText().length());
                    } else {
                        value.set((int) i);
                        // Scales the value to 0 to 100 with integer division, e.g. 128 in 0..255
                        // gives 12800 / 255 = 50.
                        progress.setProgress(((value.get() - minValue) * 100) / (maxValue-minValue));
                    }
                }
            }
        });
    }

    @Override
    protected void runRefreshRequests() {
        // Asks for both stored positions and the drive status; the replies come back through
        // onRead.
        connectionService.sendRequest("G1");
        connectionService.sendRequest("G2");
        connectionService.sendRequest(statusCommand);
    }

    @Override
    protected void saveData() {
        ((MainActivity)getActivity()).saveWithConfirmation(firstPosData, secondPosData);
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        connectionService.sendRequest("G1");
        connectionService.sendRequest("G2");
        connectionService.sendRequest(statusCommand);

        // A new executor is needed after onPause, because shutdownNow leaves the old one unable to
        // accept new tasks.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        executorService.scheduleWithFixedDelay(currentPositionRequest,
                0, currentPositionRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores monitoring in case the screen is paused while a jog button is still held, since
        // no release event may arrive afterwards.
        connectionService.setMonitoringStatusRequestEnabled(true);
        // Stops the polling task and interrupts a run in progress; onResume starts a fresh one.
        executorService.shutdownNow();
    }

    @Override
    public boolean hasUnsavedValue() {
        // True when either position holder has a value that has not been saved yet.
        return firstPosData.isValueUnsaved() || secondPosData.isValueUnsaved();
    }

    @Override
    public void onRead(Message message) {
        if (currentPositionCommand.equals(message.command)) {
            if (message.value == null || message.value.length() == 0) {
                // Only the text is cleared here, so currentPositionValue and the bar keep the last
                // valid reading and the Set buttons still use it.
                currentPosition.setText(noValue);
                return;
            }
            try {
                currentPositionValue = Integer.parseInt(message.value);
            } catch (NumberFormatException e) {
                currentPositionValue = null;
                currentPositionProgress.setProgress(0);
                currentPosition.setText(noValue);
                return;
            }
            // The live position is scaled against 255 with integer division, e.g. 200 gives 20000
            // / 255 = 78.
            currentPositionProgress.setProgress(currentPositionValue * 100 / 255);
            currentPosition.setText(message.value);
            // The position field is enabled only after a reply has parsed as a number.
            currentPosition.setEnabled(true);
        } else if ("G1".equals(message.command)) {
            firstPosData.onMessageValueReceived(message.value, noValue);
        } else if ("G2".equals(message.command)) {
            secondPosData.onMessageValueReceived(message.value, noValue);
        } else if (statusCommand.equals(message.command)) {
            try {
                // A null or non-numeric value makes parseInt throw NumberFormatException, which
                // resets the button and status text and clears the stored status.
                this.driveStatusValue = Integer.parseInt(message.value);
                switch (this.driveStatusValue) {
                    case 0: // 0 - activated - red stop button, active status text
                        driveStatusUpdate.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        driveStatusUpdate.setText(R.string.config_drive_status_stop);
                        driveStatus.setText(R.string.config_drive_status_active);
                        driveStatusUpdate.setEnabled(true);
                        break;
                    case 1: // 1 - released - green resume button, stop status text
                        driveStatusUpdate.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                        driveStatusUpdate.setText(R.string.config_drive_status_resume);
                        driveStatus.setText(R.string.config_drive_status_stop);
                        driveStatusUpdate.setEnabled(true);
                        break;
                    // Shows a warning and disables the button, so the stored 2 is never sent.
                    // Other numbers change nothing.
                    case 2: // 2 - error indicator is active - warning message
                        driveStatusUpdate.setEnabled(false);
                        WarningDialog.show(getActivity(), getText(R.string.config_drive_status_warning));
                        break;
                }

            } catch (NumberFormatException e) {
                driveStatusUpdate.setTextColor(getResources().getColor(R.color.colorAccentLight));
                driveStatusUpdate.setText(noValue);
                driveStatusUpdate.setEnabled(false);
                driveStatus.setText(noValue);
                driveStatusValue = null;
            }
        }
    }
}
