/*
 * Shows and edits two integer settings, a width and a range, that travel over the connection
 * service as "ZW" and "ZR" replies, next to the enabled toggle that the base class manages.
 * Refresh and resume send requests for both values, and onRead parses each reply into both a
 * current value and an original value. Hold-to-repeat buttons step the current value within fixed
 * bounds and colour it by whether it differs from the original. saveData works on the executor: it
 * saves the enabled state, then sends each known value after the activity's saving interval and
 * records it as the new original, and it hides the bar overlay at the end in every case.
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
import com.pelrevex.configuration.tools.ButtonClickAndHoldListener;
import com.pelrevex.configuration.view.base.SafetyZoneBaseFragment;

public class SafetyZoneLaFragment extends SafetyZoneBaseFragment {
    /**
     * Each setting has its own command key, buttons and text view, plus a current value (stepped
     * by the buttons) and an original value (last read or sent); null in either means no valid
     * number is known, which disables stepping and saving for that setting.
     */
    private final String widthCommand = "ZW";
    private final String rangeCommand = "ZR";
    private Button widthDown;
    private Button widthUp;
    private TextView width;
    private Integer widthOriginalValue;
    private Integer widthValue;
    private Button rangeDown;
    private Button rangeUp;
    private TextView range;
    private Integer rangeOriginalValue;
    private Integer rangeValue;

    @Override
    protected int getLayout() {
        return R.layout.fragment_safety_zone_la;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        widthDown = view.findViewById(R.id.widthDown);
        widthUp = view.findViewById(R.id.widthUp);
        width = view.findViewById(R.id.width);
        // Both values are reset on every view creation, so the buttons do nothing until onRead
        // delivers a parsed reply.
        widthOriginalValue = null;
        widthValue = null;

        rangeDown = view.findViewById(R.id.rangeDown);
        rangeUp = view.findViewById(R.id.rangeUp);
        range = view.findViewById(R.id.range);
        rangeOriginalValue = null;
        rangeValue = null;

        widthDown.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check ignores presses before the first reply, and the lower bound stops
                // at 0: pressing down at 0 leaves 0.
                if (widthValue == null || widthValue <= 0) return;

                --widthValue;
                width.setText(String.valueOf(widthValue));
                // The colour is picked after each step: with original 120, stepping to 121 shows
                // colorStatusText, and stepping back to 120 restores colorAccentLight.
                width.setTextColor(getResources().getColor(
                    isWidthUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        }));

        widthUp.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Width is capped at 400; range uses the same pattern with a cap of 500.
                if (widthValue == null || widthValue >= 400) return;

                ++widthValue;
                width.setText(String.valueOf(widthValue));
                width.setTextColor(getResources().getColor(
                    isWidthUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        }));

        rangeDown.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rangeValue == null || rangeValue <= 0) return;

                --rangeValue;
                range.setText(String.valueOf(rangeValue));
                range.setTextColor(getResources().getColor(
                    isRangeUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        }));

        rangeUp.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rangeValue == null || rangeValue >= 500) return;

                ++rangeValue;
                range.setText(String.valueOf(rangeValue));
                range.setTextColor(getResources().getColor(
                    isRangeUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        }));

        return view;
    }

    @Override
    protected void runRefreshRequests() {
        super.runRefreshRequests();

        // These requests come in addition to the base class's own; the replies come back through
        // onRead.
        connectionService.sendRequest(widthCommand);
        connectionService.sendRequest(rangeCommand);
    }

    @Override
    protected void saveData() {
        // The activity is kept, as the task may end after this screen has been left.
        final MainActivity activity = (MainActivity) getActivity();
        activity.showBarOverlay();
        // The work runs on the executor because it sleeps between commands, so every view change
        // is posted back with runOnUiThread.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The enabled state is saved first, and its original is set from the checkbox
                    // so that isEnableUnsaved reads false afterwards.
                    enabledData.save(connectionService);
                    enabledData.saveVerifying = false;
                    enabledData.originalValue = enabledData.button.isChecked();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (enabledData.text != null) enabledData.text.setTextColor(
                                activity.getResources().getColor(R.color.colorAccentLight));
                            else enabledData.button.setTextColor(
                                activity.getResources().getColor(R.color.colorAccentLight));
                        }
                    });

                    // A setting with no valid value is skipped entirely, and the sleep before each
                    // command spaces the sends by getSavingInterval.
                    if (widthValue != null) {
                        try {
                            Thread.sleep(activity.getSavingInterval());
                        } catch (InterruptedException e) {
                            // do nothing
                        }

                        // Recording the sent value as the original makes isWidthUnsaved false
                        // until the user steps again. The value is read once, so the two match.
                        connectionService.sendCommand(widthCommand, widthOriginalValue = widthValue);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                width.setTextColor(
                                    activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }

                    // Range follows the same pattern as width, so it goes out one interval after
                    // width, or one interval after the enabled save if width is null.
                    if (rangeValue != null) {
                        try {
                            Thread.sleep(activity.getSavingInterval());
                        } catch (InterruptedException e) {
                            // do nothing
                        }

                        connectionService.sendCommand(rangeCommand, rangeOriginalValue = rangeValue);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                range.setTextColor(
                                    activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }
                } finally {
                    // Hiding the overlay sits in finally, so it is hidden even when a save call
                    // throws.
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
    public void onResume() {
        super.onResume();

        // Fresh values are requested each time the screen resumes, and each reply overwrites both
        // the current value and the original one.
        connectionService.sendRequest(widthCommand);
        connectionService.sendRequest(rangeCommand);
    }

    /**
     * A setting counts as unsaved only when both values are known and differ; a null on either
     * side counts as saved. intValue is used so that the numbers are compared, not the Integer
     * objects.
     */
    private boolean isWidthUnsaved() {
        return widthOriginalValue != null && widthValue != null &&
            widthOriginalValue.intValue() != widthValue.intValue();
    }

    private boolean isRangeUnsaved() {
        return rangeOriginalValue != null && rangeValue != null &&
            rangeOriginalValue.intValue() != rangeValue.intValue();
    }

    @Override
    public boolean hasUnsavedValue() {
        // The screen is unsaved if either number or the enabled state differs from what was last
        // read or saved.
        return isWidthUnsaved() || isRangeUnsaved() || isEnableUnsaved();
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_safety_zone_la_help);
    }

    @Override
    protected int obstacleStatusIndex() {
        return 15;
    }

    @Override
    public void onRead(Message message) {
        // The base class handles its own messages first; only the width and range commands are
        // handled here.
        super.onRead(message);

        if (widthCommand.equals(message.command)) {
            // A missing or empty value only shows noValue and leaves the stored numbers as they
            // were.
            if (message.value != null && message.value.length() != 0) {
                try {
                    // A parsed reply sets the current and original values together, which discards
                    // any step not yet saved.
                    widthValue = widthOriginalValue = Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    // An unparseable reply clears both values, so stepping and saving skip this
                    // setting until a valid reply arrives.
                    widthValue = widthOriginalValue = null;
                    width.setText(noValue);
                    width.setTextColor(getResources().getColor(R.color.colorAccentLight));
                    return;
                }

                // The raw reply text is shown; for a parsed number it matches widthValue.
                width.setText(message.value);
                width.setTextColor(getResources().getColor(R.color.colorAccentLight));
            } else width.setText(noValue);
        } else if (rangeCommand.equals(message.command)) {
            // Range replies go through the same checks as width replies.
            if (message.value != null && message.value.length() != 0) {
                try {
                    rangeValue = rangeOriginalValue = Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    rangeValue = rangeOriginalValue = null;
                    range.setText(noValue);
                    range.setTextColor(getResources().getColor(R.color.colorAccentLight));
                    return;
                }

                range.setText(message.value);
                range.setTextColor(getResources().getColor(R.color.colorAccentLight));
            } else range.setText(noValue);
        }
    }
}
