/*
 * Binds a two-state button, and an optional label, to one device setting that is read as a zero or
 * nonzero integer. Values arriving through onMessageValueReceived become originalValue and set the
 * button; a user toggle then differs from it and is shown in the status color. save sends the
 * checked state as 1 or 0 and sets saveVerifying. The next received value then decides
 * savingSuccess and wakes any thread waiting on this object's monitor.
 */
package com.pelrevex.configuration.model;

import android.content.res.Resources;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.service.ConnectionService;

public class BinaryValueData implements ValueData {

    public final CompoundButton button;
    public final TextView text;
    public final String command;
    public final Resources resources;
    public int onText;
    public int offText;
    public final Runnable onCheckedChange;

    public CompoundButton.OnCheckedChangeListener checkedListener;

    /**
     * null means no value has been parsed yet, so no state counts as unsaved.
     */
    public Boolean originalValue;

    /**
     * Set by save and cleared by the next received message, which is taken as the echo of the
     * save.
     */
    public boolean saveVerifying;
    public boolean savingSuccess;

    /**
     * @param text only TextView is allowed
     */
    public BinaryValueData(View button, View text, String command, Resources resources, int onText, int offText, Runnable onCheckedChange) {
        // The casts throw ClassCastException for other view types; text may be null, and then the
        // button's own text gets the status color.
        this.button = (CompoundButton) button;
        this.text = (TextView) text;
        this.checkedListener = null;
        this.command = command;
        this.resources = resources;
        this.onText = onText;
        this.offText = offText;
        this.onCheckedChange = onCheckedChange;
        this.originalValue = null;

        this.saveVerifying = false;
        this.savingSuccess = false;

        initButtons();
    }

    private void initButtons() {
        this.button.setEnabled(false); // Disabled until first value is received.

        // Runs the callback first, then updates the label text only when both resource ids are
        // nonzero, and colors it as unsaved while the state differs from originalValue.
        this.checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (onCheckedChange != null) {
                    onCheckedChange.run();
                }

                if (text != null) {
                    if ((onText != 0) && (offText != 0)) {
                        text.setText(resources.getString((button.isChecked()) ? onText : offText));
                    }
                    text.setTextColor(resources.getColor(isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                } else {
                    button.setTextColor(resources.getColor(isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                }
            }
        };
        this.button.setOnCheckedChangeListener(this.checkedListener);
        // Called once by hand to apply the initial text and color, which also runs onCheckedChange
        // during construction; with no value yet the accent color is used.
        this.checkedListener.onCheckedChanged(this.button, this.button.isChecked());
    }

    @Override
    public boolean isValueUnsaved() {
        return (this.originalValue != null) && (this.originalValue != button.isChecked());
    }

    @Override
    public boolean save(ConnectionService connectionService) {
        savingSuccess = false;

        // A disabled button means no value has been received, so nothing is sent; with
        // originalValue null any state is sent. Returns whether a command went out.
        if (button.isEnabled() && ((this.originalValue == null) || (this.originalValue != button.isChecked()))) {
            saveVerifying = true;
            connectionService.sendCommand(this.command, (button.isChecked()) ? 1 : 0);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isSavingSuccess() {
        return savingSuccess;
    }

    // UI thread execution is necessary !!!
    // Be aware that onCheckedChange in not prevented to execute !!!
    @Override
    public void onMessageValueReceived(String messageValue, String noValue) {
        if (saveVerifying) {
            // The echoed value counts as success when its zero or nonzero meaning matches the
            // current checked state; an unparsable echo leaves savingSuccess false.
            try {
                savingSuccess = button.isChecked() ?
                        (Integer.parseInt(messageValue) != 0) : (Integer.parseInt(messageValue) == 0);
            } catch (NumberFormatException e) {
            }
            saveVerifying = false;

            synchronized (this) {
                notify();
            }
        }

        try {
            // Any nonzero integer counts as on, e.g. "2" gives true; an unparsable value clears
            // originalValue but leaves the button's state and enabled flag as they were.
            originalValue = Integer.parseInt(messageValue) != 0;
            button.setEnabled(true);
            button.setChecked(originalValue);

            // UI thread execution is necessary.
            // Without the checked listener execution, the isValueUnsaved state will not be correct.
            if (forcedCheckedListenerExecutionOnEachMessage) {
                // CompoundButton.setChecked notifies only when the state changes, so when the
                // received value equals the current state this call still refreshes the color.
                checkedListener.onCheckedChanged(button, button.isChecked());
            }
        } catch (NumberFormatException e) {
            originalValue = null;
        }
    }

    public boolean forcedCheckedListenerExecutionOnEachMessage = true;
}
