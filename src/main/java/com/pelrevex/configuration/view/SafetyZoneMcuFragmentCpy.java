/*
 * Lets the user view and adjust four numeric safety-zone settings (alert width, alert range, stop
 * width, stop range) plus an obstacle size, and exchanges them with a device through the base
 * class's connectionService. Each of the four keeps two values: an original, taken from the last
 * reply or the last save, and an edited value. onResume and runRefreshRequests send one request
 * per command code, and onRead parses each reply into both values. The up and down buttons change
 * only the edited value, and saveData sends the edited values and makes them the new originals. A
 * label is drawn in colorStatusText while its edited and original values differ and in
 * colorAccentLight once they match. hasUnsavedValue reports whether any setting is still unsaved,
 * including the obstacle size and the base class's enable state.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.tools.ButtonClickAndHoldListener;
import com.pelrevex.configuration.view.base.SafetyZoneBaseFragment;

/**
 * Obstacle size is handed to NumericValueData, while the other four settings are handled here with
 * parallel fields, so each of the four repeats the same button, parse and save pattern.
 */
public class SafetyZoneMcuFragmentCpy extends SafetyZoneBaseFragment {

    private Button alertWidthDown;
    private Button alertWidthUp;
    private TextView alertWidth;
    /**
     * Value from the last parsed reply or the last save. It is null until a numeric reply arrives
     * and again after a reply fails to parse, which keeps isAlertWidthUnsaved false.
     */
    private Integer alertWidthOriginalValue;
    /**
     * Value shown in the label and changed by the buttons. While it is null the buttons do nothing
     * and saveData skips this setting.
     */
    private Integer alertWidthValue;

    /**
     * The alert range, stop width and stop range groups below follow the same original and edited
     * pattern as alert width.
     */
    private Button alertRangeDown;
    private Button alertRangeUp;
    private TextView alertRange;
    private Integer alertRangeOriginalValue;
    private Integer alertRangeValue;

    private Button stopWidthDown;
    private Button stopWidthUp;
    private TextView stopWidth;
    private Integer stopWidthOriginalValue;
    private Integer stopWidthValue;

    private Button stopRangeDown;
    private Button stopRangeUp;
    private TextView stopRange;
    private Integer stopRangeOriginalValue;
    private Integer stopRangeValue;

    /**
     * Groups the obstacle size label, its two buttons and its command code. Its reply handling,
     * saving and unsaved check go through onMessageValueReceived, save and isValueUnsaved.
     */
    NumericValueData obstacleSizeData;
    /**
     * Each command code is sent alone to request a setting, sent with a value to write it, and
     * compared with message.command in onRead to route replies.
     */
    private final String alertWidthCommand = "AW";
    private final String alertRangeCommand = "AR";
    private final String stopWidthCommand = "SW";
    private final String stopRangeCommand = "SR";
    private final String obstacleSizeCommand = "OS";

    @Override
    protected int getLayout() {
        return R.layout.fragment_safety_zone_mcu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every widget is looked up in the root view returned by the base class, so that view must
        // contain all the ids used below. A missing id leaves a null field, and the following
        // setOnTouchListener call then fails.
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        alertWidthDown = ret.findViewById(R.id.alertWidthDown);
        alertWidthUp = ret.findViewById(R.id.alertWidthUp);
        alertWidth = ret.findViewById(R.id.alertWidth);
        // Both values are cleared each time the view is created. Until the device answers the
        // request sent in onResume, nothing counts as unsaved and the buttons do nothing.
        alertWidthOriginalValue = null;
        alertWidthValue = null;

        // The click logic is wrapped in ButtonClickAndHoldListener and installed as a touch
        // listener rather than as a click listener.
        alertWidthDown.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertWidthValue != null) {
                    // Steps down by 10 while the value is above 0. From 10 one press gives 0, and
                    // later presses then do nothing.
                    if (alertWidthValue > 0) {
                        alertWidthValue -= 10;
                        alertWidth.setText(String.valueOf(alertWidthValue));
                        // Recolors after every step: colorStatusText while the value differs from
                        // the original, and colorAccentLight once stepping has brought it back to
                        // the original.
                        alertWidth.setTextColor(getResources().getColor((isAlertWidthUnsaved()) ? R.color.colorStatusText : R.color.colorAccentLight));
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }));
        alertWidthUp.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertWidthValue != null) {
                    // Steps up by 10 while the value is below 400. From 390 one press gives 400,
                    // and the next press is ignored.
                    if ((alertWidthValue < 400)) {
                        alertWidthValue += 10;
                        alertWidth.setText(String.valueOf(alertWidthValue));
                        alertWidth.setTextColor(getResources().getColor((isAlertWidthUnsaved()) ? R.color.colorStatusText : R.color.colorAccentLight));
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }));

        alertRangeDown = ret.findViewById(R.id.alertRangeDown);
        alertRangeUp = ret.findViewById(R.id.alertRangeUp);
        alertRange = ret.findViewById(R.id.alertRange);
        alertRangeOriginalValue = null;
        alertRangeValue = null;

        alertRangeDown.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertRangeValue != null) {
                    if (alertRangeValue > 0) {
                        alertRangeValue -= 10;
                        alertRange.setText(String.valueOf(alertRangeValue));
                        alertRange.setTextColor(getResources().getColor((isAlertRangeUnsaved()) ? R.color.colorStatusText : R.color.colorAccentLight));
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }));
        alertRangeUp.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertRangeValue != null) {
                    // The range settings stop at 700 instead of the widths' 400. From 690 one
                    // press gives 700.
                    if ((alertRangeValue < 700)) {
                        alertRangeValue += 10;
                        alertRange.setText(String.valueOf(alertRangeValue));
                        alertRange.setTextColor(getResources().getColor((isAlertRangeUnsaved()) ? R.color.colorStatusText : R.color.colorAccentLight));
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }));

        stopWidthDown = ret.findViewById(R.id.stopWidthDown);
        stopWidthUp = ret.findViewById(R.id.stopWidthUp);
        stopWidth = ret.findViewById(R.id.stopWidth);
        stopWidthOriginalValue = null;
        stopWidthValue = null;

        stopWidthDown.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stopWidthValue != null) {
                    if (stopWidthValue > 0) {
                        stopWidthValue -= 10;
                        stopWidth.setText(String.valueOf(stopWidthValue));
                        stopWidth.setTextColor(getResources().getColor((isStopWidthUnsaved()) ? R.color.colorStatusText : R.color.colorAccentLight));
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }));
        stopWidthUp.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stopWidthValue != null) {
                    if ((stopWidthValue < 400)) {
                        stopWidthValue += 10;
                        stopWidth.setText(String.valueOf(stopWidthValue));
                        stopWidth.setTextColor(getResources().getColor((isStopWidthUnsaved()) ? R.color.colorStatusText : R.color.colorAccentLight));
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }));

        stopRangeDown = ret.findViewById(R.id.stopRangeDown);
        stopRangeUp = ret.findViewById(R.id.stopRangeUp);
        stopRange = ret.findViewById(R.id.stopRange);
        stopRangeOriginalValue = null;
        stopRangeValue = null;

        stopRangeDown.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stopRangeValue != null) {
                    if (stopRangeValue > 0) {
                        stopRangeValue -= 10;
                        stopRange.setText(String.valueOf(stopRangeValue));
                        stopRange.setTextColor(getResources().getColor((isStopRangeUnsaved()) ? R.color.colorStatusText : R.color.colorAccentLight));
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }));
        stopRangeUp.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stopRangeValue != null) {
                    if ((stopRangeValue < 700)) {
                        stopRangeValue += 10;
                        stopRange.setText(String.valueOf(stopRangeValue));
                        stopRange.setTextColor(getResources().getColor((isStopRangeUnsaved()) ? R.color.colorStatusText : R.color.colorAccentLight));
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }));

        // The obstacle size is built from its own label, its down and up buttons, its command
        // code, the resources and the numbers 1, 5 and 1, which are passed through to
        // NumericValueData.
        obstacleSizeData = new NumericValueData(
                ret.findViewById(R.id.obstacleSize),
                ret.findViewById(R.id.obstacleSizeDown),
                ret.findViewById(R.id.obstacleSizeUp),
                obstacleSizeCommand,
                getResources(),
                1,
                5,
                1);

        return ret;
    }

    @Override
    protected void runRefreshRequests() {
        // Runs after the base class's own refresh and asks the device for all five settings. Each
        // reply reaches onRead, which overwrites both the original and the edited value, so any
        // pending edit is replaced by the device's value.
        super.runRefreshRequests();
        connectionService.sendRequest(alertWidthCommand);
        connectionService.sendRequest(alertRangeCommand);
        connectionService.sendRequest(stopWidthCommand);
        connectionService.sendRequest(stopRangeCommand);
        connectionService.sendRequest(obstacleSizeCommand);
    }

    @Override
    protected void saveData() {
        // A setting is written only if it has a value. After sending, the edited value becomes the
        // original, so the setting no longer counts as unsaved and its label returns to
        // colorAccentLight. The original changes when the command is sent, not when the device
        // confirms it.
        if (alertWidthValue != null) {
            connectionService.sendCommand(alertWidthCommand, alertWidthValue);
            alertWidthOriginalValue = alertWidthValue;
            alertWidth.setTextColor(getResources().getColor(R.color.colorAccentLight));
        }
        if (alertRangeValue != null) {
            connectionService.sendCommand(alertRangeCommand, alertRangeValue);
            alertRangeOriginalValue = alertRangeValue;
            alertRange.setTextColor(getResources().getColor(R.color.colorAccentLight));
        }
        if (stopWidthValue != null) {
            connectionService.sendCommand(stopWidthCommand, stopWidthValue);
            stopWidthOriginalValue = stopWidthValue;
            stopWidth.setTextColor(getResources().getColor(R.color.colorAccentLight));
        }
        if (stopRangeValue != null) {
            connectionService.sendCommand(stopRangeCommand, stopRangeValue);
            stopRangeOriginalValue = stopRangeValue;
            stopRange.setTextColor(getResources().getColor(R.color.colorAccentLight));
        }
        obstacleSizeData.save(connectionService);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends the same five requests as runRefreshRequests each time the fragment resumes.
        connectionService.sendRequest(alertWidthCommand);
        connectionService.sendRequest(alertRangeCommand);
        connectionService.sendRequest(stopWidthCommand);
        connectionService.sendRequest(stopRangeCommand);
        connectionService.sendRequest(obstacleSizeCommand);
    }

    private boolean isAlertWidthUnsaved() {
        // True only when both values are known and differ. A null on either side, before the first
        // reply or after a parse failure, counts as saved. intValue makes the comparison by number
        // rather than by Integer reference.
        return (alertWidthOriginalValue != null && alertWidthValue != null && alertWidthOriginalValue.intValue() != alertWidthValue.intValue());
    }

    private boolean isAlertRangeUnsaved() {
        return (alertRangeOriginalValue != null && alertRangeValue != null && alertRangeOriginalValue.intValue() != alertRangeValue.intValue());
    }

    private boolean isStopWidthUnsaved() {
        return (stopWidthOriginalValue != null && stopWidthValue != null && stopWidthOriginalValue.intValue() != stopWidthValue.intValue());
    }

    private boolean isStopRangeUnsaved() {
        return (stopRangeOriginalValue != null && stopRangeValue != null && stopRangeOriginalValue.intValue() != stopRangeValue.intValue());
    }

    @Override
    public boolean hasUnsavedValue() {
        // Combines the four checks kept here with the obstacle size's own check and the base
        // class's isEnableUnsaved. Any one of them being true makes the whole fragment unsaved.
        return isAlertWidthUnsaved() || isAlertRangeUnsaved() || isStopWidthUnsaved() || isStopRangeUnsaved() || obstacleSizeData.isValueUnsaved() || isEnableUnsaved();
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    @Override
    protected int obstacleStatusIndex() {
        return 12;
    }

    @Override
    public void onRead(Message message) {
        // The base class handles the message first. This method then acts only on the five codes
        // it knows and ignores any other command.
        super.onRead(message);

        if (alertWidthCommand.equals(message.command)) {
            // An empty or missing value shows noValue but keeps the stored values, so an earlier
            // reading can still be edited and saved.
            if (message.value == null || message.value.length() == 0) {
                alertWidth.setText(noValue);
            } else {
                try {
                    // A numeric reply sets the original and edited values to the same number, so
                    // the setting reads as saved. The label shows the raw reply text: a reply of
                    // "050" is shown as 050 but stored as 50.
                    alertWidthOriginalValue = Integer.parseInt(message.value);
                    alertWidthValue = alertWidthOriginalValue;
                    alertWidth.setText(message.value);
                    alertWidth.setTextColor(getResources().getColor(R.color.colorAccentLight));
                } catch (NumberFormatException e) {
                    // A non-numeric reply clears both values. This stops the buttons and makes
                    // saveData skip the setting until a valid reply arrives.
                    alertWidthOriginalValue = null;
                    alertWidthValue = null;
                    alertWidth.setText(noValue);
                    alertWidth.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            }
        } else if (alertRangeCommand.equals(message.command)) {
            if (message.value == null || message.value.length() == 0) {
                alertRange.setText(noValue);
            } else {
                try {
                    alertRangeOriginalValue = Integer.parseInt(message.value);
                    alertRangeValue = alertRangeOriginalValue;
                    alertRange.setText(message.value);
                    alertRange.setTextColor(getResources().getColor(R.color.colorAccentLight));
                } catch (NumberFormatException e) {
                    alertRangeOriginalValue = null;
                    alertRangeValue = null;
                    alertRange.setText(noValue);
                    alertRange.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            }
        } else if (stopWidthCommand.equals(message.command)) {
            if (message.value == null || message.value.length() == 0) {
                stopWidth.setText(noValue);
            } else {
                try {
                    stopWidthOriginalValue = Integer.parseInt(message.value);
                    stopWidthValue = stopWidthOriginalValue;
                    stopWidth.setText(message.value);
                    stopWidth.setTextColor(getResources().getColor(R.color.colorAccentLight));
                } catch (NumberFormatException e) {
                    stopWidthOriginalValue = null;
                    stopWidthValue = null;
                    stopWidth.setText(noValue);
                    stopWidth.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            }
        } else if (stopRangeCommand.equals(message.command)) {
            if (message.value == null || message.value.length() == 0) {
                stopRange.setText(noValue);
            } else {
                try {
                    stopRangeOriginalValue = Integer.parseInt(message.value);
                    stopRangeValue = stopRangeOriginalValue;
                    stopRange.setText(message.value);
                    stopRange.setTextColor(getResources().getColor(R.color.colorAccentLight));
                } catch (NumberFormatException e){
                    stopRangeOriginalValue = null;
                    stopRangeValue = null;
                    stopRange.setText(noValue);
                    stopRange.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            }
        } else if (obstacleSizeCommand.equals(message.command)) {
            // Obstacle size replies are passed to NumericValueData together with the noValue
            // placeholder text.
            obstacleSizeData.onMessageValueReceived(message.value, noValue);
        }
    }
}
