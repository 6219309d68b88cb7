/*
 * Edits three angle-sensor settings on a connected device: a left position (AL), a dead band (DB)
 * and a reverse-reading flag (RR). sendRequests asks the device for all three, and onMessage fills
 * both the working value and the original value from each reply. The click-and-hold buttons and
 * the switch change only the working value, and its text turns to the status colour while it
 * differs from the original. onSave runs on the base class executor: it saves centralData first,
 * then sends each setting that has a value with a saving-interval pause before each send, and
 * resets the originals.
 */
package com.pelrevex.configuration.view;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.tools.ButtonClickAndHoldListener;
import com.pelrevex.configuration.view.base.AngleSensorBaseFragment;

public class AngleSensorLaFragment extends AngleSensorBaseFragment {

    private final String leftPositionCommand = "AL";
    private final String deadBandCommand = "DB";
    private final String reversReadingCommand = "RR";

    private Button leftDown;
    private Button leftUp;
    private TextView left;
    /**
     * Last value read from or sent to the device. It is null until a parseable AL reply arrives;
     * while null, the step buttons do nothing and the value counts as saved.
     */
    private Integer leftOriginalValue;
    /**
     * Working value shown in left; each parsed reply makes it equal to leftOriginalValue.
     */
    private Integer leftValue;
    private Button deadBandDown;
    private Button deadBandUp;
    private TextView deadBand;
    /**
     * Same roles as the left pair, for the DB setting.
     */
    private Integer deadBandOriginalValue;
    private Integer deadBandValue;
    private Switch reversReading;
    private TextView reversReadingText;
    /**
     * Device state of the switch. While null, the switch never counts as unsaved.
     */
    private Boolean reversReadingOriginalValue;
    /**
     * Kept in a field so onMessage can call it directly after setChecked.
     */
    private CompoundButton.OnCheckedChangeListener reversReadingCheckedListener;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_angle_sensor_la;
    }

    @Override
    protected void createViews(View view) {
        leftDown = view.findViewById(R.id.leftDown);
        leftUp = view.findViewById(R.id.leftUp);
        left = view.findViewById(R.id.left);
        // Values are cleared each time the views are built, so edits wait for fresh replies.
        leftOriginalValue = null;
        leftValue = null;

        deadBandDown = view.findViewById(R.id.deadBandDown);
        deadBandUp = view.findViewById(R.id.deadBandUp);
        deadBand = view.findViewById(R.id.deadBand);
        deadBandOriginalValue = null;
        deadBandValue = null;

        reversReading = view.findViewById(R.id.reversReading);
        reversReadingText = view.findViewById(R.id.reversReadingText);
        reversReadingOriginalValue = null;

        // The switch stays disabled until the first parseable RR reply; onSave also uses isEnabled
        // to decide whether RR is sent at all.
        reversReading.setEnabled(false);
        reversReadingCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reversReadingText.setText(getString(reversReading.isChecked() ? R.string.on : R.string.off));
                // The status colour marks an unsaved change; the accent colour marks a value
                // matching the device.
                reversReadingText.setTextColor(getResources().getColor(isReversReadingUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        };
        reversReading.setOnCheckedChangeListener(reversReadingCheckedListener);

        // The click handler is wrapped in a ButtonClickAndHoldListener, which is registered as the
        // touch listener.
        leftDown.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value stops at 0. For example, with an original of 100, one press gives 99
                // and the text turns to the status colour until it is saved or stepped back to
                // 100.
                if (leftValue != null && leftValue > 0) {
                    leftValue--;
                    left.setText(String.valueOf(leftValue));
                    left.setTextColor(getResources().getColor(isLeftUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                }
            }
        }));
        leftUp.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upper bound for the left position is 4096.
                if (leftValue != null && leftValue < 4096) {
                    leftValue++;
                    left.setText(String.valueOf(leftValue));
                    left.setTextColor(getResources().getColor(isLeftUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                }
            }
        }));

        deadBandDown.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dead band steps between 0 and 200 in the same way.
                if (deadBandValue != null && deadBandValue > 0) {
                    deadBandValue--;
                    deadBand.setText(String.valueOf(deadBandValue));
                    deadBand.setTextColor(getResources().getColor(isDeadBandUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                }
            }
        }));
        deadBandUp.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deadBandValue != null && deadBandValue < 200) {
                    deadBandValue++;
                    deadBand.setText(String.valueOf(deadBandValue));
                    deadBand.setTextColor(getResources().getColor(isDeadBandUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                }
            }
        }));
    }

    @Override
    protected void onSave() {
        // The activity is kept, as the task may end after this screen has been left.
        final MainActivity activity = (MainActivity) getActivity();
        // The overlay stays until the finally block hides it, whether or not a send throws.
        activity.showBarOverlay();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The central value is saved first; afterwards its original is set to the
                    // saved value, so it no longer reads as unsaved.
                    centralData.save(connectionService);
                    centralData.saveVerifying = false;
                    centralData.originalValue = centralData.value;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            centralData.textValue.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                        }
                    });

                    // Skipped while no AL reply has been parsed, since there is nothing to send.
                    if(leftValue != null) {
                        try {
                            // Each following command first waits the activity's saving interval.
                            // An interrupt only ends the wait early; the command is still sent.
                            Thread.sleep(activity.getSavingInterval());
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                        // The value is read once, so the recorded original is the value sent.
                        connectionService.sendCommand(leftPositionCommand, leftOriginalValue = leftValue);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                left.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }

                    if (deadBandValue != null) {
                        try {
                            Thread.sleep(activity.getSavingInterval());
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                        connectionService.sendCommand(deadBandCommand, deadBandOriginalValue = deadBandValue);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deadBand.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }

                    // RR is sent only once a reply has enabled the switch, as 1 when checked and 0
                    // otherwise.
                    if (reversReading.isEnabled()) {
                        try {
                            Thread.sleep(activity.getSavingInterval());
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                        connectionService.sendCommand(reversReadingCommand, reversReading.isChecked() ? 1 : 0);
                        // Recording the sent state as the original keeps isReversReadingUnsaved
                        // false until the switch is toggled again.
                        reversReadingOriginalValue = reversReading.isChecked();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reversReadingText.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }
                } finally {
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
    protected void sendRequests() {
        // Replies arrive through onMessage, which matches them by these same command strings.
        connectionService.sendRequest(leftPositionCommand);
        connectionService.sendRequest(deadBandCommand);
        connectionService.sendRequest(reversReadingCommand);
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_angle_sensor_help_la);
    }

    private boolean isLeftUnsaved() {
        // intValue compares the numbers rather than Integer object identity; a null on either side
        // counts as saved.
        return leftOriginalValue != null && leftValue != null && (leftOriginalValue.intValue() != leftValue.intValue());
    }

    private boolean isDeadBandUnsaved() {
        return deadBandOriginalValue != null && deadBandValue != null && (deadBandOriginalValue.intValue() != deadBandValue.intValue());
    }

    private boolean isReversReadingUnsaved() {
        // The Boolean is unboxed for the comparison with the switch state.
        return reversReadingOriginalValue != null && (reversReadingOriginalValue != reversReading.isChecked());
    }

    @Override
    protected boolean hasUnsavedValues() {
        // True when any of the three settings differs from its device value.
        return isLeftUnsaved()
                || isDeadBandUnsaved()
                || isReversReadingUnsaved();
    }

    @Override
    protected void onMessage(Message message) {
        if (leftPositionCommand.equals(message.command)) {
            // A missing or empty value shows noValue but keeps the previous numbers.
            if (message.value != null && message.value.length() != 0) {
                try {
                    // Assigning the same parsed number to both makes a fresh value read as saved;
                    // for example, an AL reply of 350 sets both to 350.
                    leftValue = leftOriginalValue = Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    // A non-numeric reply clears both numbers, which disables the step buttons and
                    // the unsaved check for this setting.
                    leftOriginalValue = null;
                    leftValue = null;
                    left.setText(noValue);
                    left.setTextColor(getResources().getColor(R.color.colorAccentLight));
                    return;
                }
                left.setText(message.value);
                left.setTextColor(getResources().getColor(R.color.colorAccentLight));
            } else {
                left.setText(noValue);
            }
        } else if (deadBandCommand.equals(message.command)) {
            if (message.value != null && message.value.length() != 0) {
                try {
                    deadBandValue = deadBandOriginalValue = Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    deadBandOriginalValue = null;
                    deadBandValue = null;
                    deadBand.setText(noValue);
                    deadBand.setTextColor(getResources().getColor(R.color.colorAccentLight));
                    return;
                }
                deadBand.setText(message.value);
                deadBand.setTextColor(getResources().getColor(R.color.colorAccentLight));
            } else {
                deadBand.setText(noValue);
            }
        } else if (reversReadingCommand.equals(message.command)) {
            try {
                // Any nonzero number means checked. A null or non-numeric value makes parseInt
                // throw, which leaves the switch as it was and the original null.
                reversReadingOriginalValue = Integer.parseInt(message.value) != 0;
                reversReading.setEnabled(true);
                reversReading.setChecked(reversReadingOriginalValue);
                // Called directly because setChecked notifies the listener only when the checked
                // state changes, and the on or off text must still be shown when it does not.
                reversReadingCheckedListener.onCheckedChanged(reversReading, reversReading.isChecked());
            }catch (NumberFormatException e){
                reversReadingOriginalValue = null;
            }
        }
    }
}
