/*
 * Binds a numeric device setting to a text field, optional down and up buttons and an optional
 * horizontal progress bar. The value is kept in raw device units while the field shows it divided
 * by valueMultiplier; min and max are raw, and step is scaled to raw at construction. Values from
 * onMessageValueReceived become both originalValue and value. Edits through the buttons, typing or
 * setValue change value only, and the text turns the status color while the two differ. save sends
 * the integer part of value, and the next received value decides savingSuccess and wakes any
 * thread waiting on this object's monitor.
 */
package com.pelrevex.configuration.model;

import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.service.ConnectionService;
import com.pelrevex.configuration.tools.ButtonClickAndHoldListener;

/**
 * A numeric value interface component.
 */
public class NumericDoubleValueData implements ValueData {

    /**
     * Replaces the min and max clamping of button steps. It gets the stepped raw value and returns
     * the value to keep, and returning the unchanged value makes the press do nothing. Typed
     * values and setValue do not pass through it.
     */
    public interface ValueLimiter {
        double getLimited(double v);
    }

    public final TextView textValue;
    public final Button down;
    public final Button up;
    public final ContentLoadingProgressBar progress;
    public final String command;
    public final Resources resources;
    /**
     * Raw bounds in device units, compared with value directly and shown divided by
     * valueMultiplier.
     */
    public final double min;
    public final double max;
    /**
     * Already multiplied by valueMultiplier, so a step of 0.01 with multiplier 100 moves value by
     * 1.
     */
    public final double step;
    /**
     * Raw current value; null means no value, which stops button steps and clears the unsaved
     * state.
     */
    public Double value;
    public double valueMultiplier = 1;

    public ValueLimiter valueLimiter;

    /**
     * Last value received from the device; save compares value with it, and isValueUnsaved
     * compares integer parts.
     */
    public Double originalValue;

    public boolean saveVerifying;
    public boolean savingSuccess;

    /**
     * @param textValue only TextView, EditText is allowed.
     */
    public NumericDoubleValueData(View textValue, View down, View up,
                                  String command, Resources resources, double min, double max, double step) {
        this(textValue, down, up, null, command, resources, min, max, step);
    }

    /**
     * @param textValue only TextView, EditText is allowed.
     * @param progress only horizontal ProgressBar is allowed.
     */
    public NumericDoubleValueData(View textValue, View down, View up, View progress,
                                  String command, Resources resources, double min, double max, double step) {
        this(textValue, down, up, progress, command, resources, min, max, step, 1);
    }

    /**
     * @param textValue only TextView, EditText is allowed.
     * @param progress only horizontal ProgressBar is allowed.
     */
    public NumericDoubleValueData(View textValue, View down, View up, View progress,
                                  String command, Resources resources,
                                  double min, double max, double step,
                                  double valueMultiplier) {
        // The casts throw ClassCastException for other view types; down, up and progress may be
        // null, but textValue is used without null checks.
        this.textValue = (TextView) textValue;
        this.down = (Button) down;
        this.up = (Button) up;
        this.progress = (ContentLoadingProgressBar) progress;
        this.command = command;
        this.resources = resources;
        this.min = min;
        this.max = max;
        this.step = step * valueMultiplier;
        this.valueMultiplier = valueMultiplier;
        this.value = null;
        this.valueLimiter = null;
        this.originalValue = null;

        this.saveVerifying = false;
        this.savingSuccess = false;

        // Only an EditText gets typed input handling; a plain TextView only displays values.
        initButtons();

        if (textValue instanceof EditText) {
            prepareEditText();
        }
    }

    private void initButtons() {
        if (this.down != null) {
            this.down.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No step without a value or at min; e.g. value 5, step 2, min 4 gives max(4,
                    // 3) = 4, and the next press stops here.
                    if ((value == null) || (value <= min)) {
                        return;
                    }
                    // With a limiter, its result replaces the clamping and is not checked against
                    // min or max.
                    if (valueLimiter != null) {
                        final double prevVal = value;
                        value = valueLimiter.getLimited(value - step);
                        if (value == prevVal) {
                            return;
                        }
                    } else {
                        value = Math.max(min, value - step);
                    }
                    updateProgressbar();
                    // Shown in display units, e.g. raw 125 with multiplier 100 shows "1.25".
                    textValue.setText(String.valueOf(value / valueMultiplier));
                    textValue.setTextColor(resources.getColor(isValueUnsaved() ?
                            R.color.colorStatusText : R.color.colorAccentLight));
                }
            }));
        }
        if (this.up != null) {
            this.up.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the down button: no step without a value or at max, and the result
                    // is clamped to max unless a limiter decides it.
                    if ((value == null) || (value >= max)) {
                        return;
                    }
                    if (valueLimiter != null) {
                        final double prevVal = value;
                        value = valueLimiter.getLimited(value + step);
                        if (value == prevVal) {
                            return;
                        }
                    } else {
                        value = Math.min(max, value + step);
                    }
                    updateProgressbar();
                    textValue.setText(String.valueOf(value / valueMultiplier));
                    textValue.setTextColor(resources.getColor(isValueUnsaved() ?
                            R.color.colorStatusText : R.color.colorAccentLight));
                }
            }));
        }
        if (this.progress != null) {
            // The bar stays at 0 until a value arrives.
            this.progress.setProgress(0);
        }
    }

    private void prepareEditText() {
        if (!(this.textValue instanceof EditText)) {
            return;
        }

        this.textValue.setEnabled(false); // Disabled until first value is received.
        this.textValue.setSelectAllOnFocus(true);
        this.textValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A field left empty when it loses focus shows the no-value text; the watcher
                // ignores that change because it only reacts while the field is focused.
                if (!hasFocus &&
                        ((textValue.getText() == null) || (textValue.getText().length() == 0))) {
                    textValue.setText(resources.getString(R.string.live_view_no_value));
                }
            }
        });

        // Signed input only when min is negative; decimal input only when values are scaled, e.g.
        // multiplier 10 allows "1.5".
        int inputType = InputType.TYPE_CLASS_NUMBER;
        inputType |= min < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0;
        inputType |= valueMultiplier == 1 ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL;

        this.textValue.setInputType(inputType);
        this.textValue.addTextChangedListener(new TextWatcher() {
            private final String noValue = resources.getString(R.string.live_view_no_value);
            private String beforeText = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeText keeps the last focused text so a rejected edit can be restored;
                // unfocused changes, such as text set from received messages, are skipped here and
                // in afterTextChanged.
                if (!textValue.isFocused()) {
                    return;
                }
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!textValue.isFocused()) {
                    return;
                }

                // An empty field, a lone minus sign or decimal separator that starts a number, or
                // the no-value placeholder clears the value, which also clears the unsaved state.
                if (s.toString().matches("-?\\.?") || noValue.equals(s.toString())) {
                    value = null;
                    updateProgressbar();
                    textValue.setTextColor(resources.getColor(isValueUnsaved() ?
                            R.color.colorStatusText : R.color.colorAccentLight));
                } else {
                    try {
                        // Rounded to the nearest raw unit, so "0.29" with multiplier 100 gives 29
                        // although the product falls just below it.
                        final double parsedValue = (int) Math.rint(Double.parseDouble(s.toString()) * valueMultiplier);
                        // With multiplier 100 the limit is (int) log10(100) + 1 = 3 characters
                        // from the separator on, so "1.23" (4 - 1 = 3) passes and "1.234" (5 - 1 =
                        // 4) is rejected.
                        if (valueMultiplier > 1
                                && ((s.toString().contains(",")
                                && s.toString().length() - s.toString().indexOf(",") > (int) Math.log10(valueMultiplier) + 1)
                                || s.toString().contains(".")
                                && s.toString().length() - s.toString().indexOf(".") > (int) Math.log10(valueMultiplier) + 1)) {
                            // Reject more decimal places than the multiplier allows.
                            textValue.setText(beforeText);
                            ((EditText) textValue).setSelection(textValue.getText().length());
                            return;
                        }
                        // A number below a positive min may still be typed digit by digit, e.g.
                        // the "1" of "150" with min 100, so it holds no value until it is in range.
                        if ((parsedValue < min) && (parsedValue >= 0)) {
                            value = null;
                            updateProgressbar();
                            textValue.setTextColor(resources.getColor(isValueUnsaved() ?
                                    R.color.colorStatusText : R.color.colorAccentLight));
                            return;
                        }
                        // A negative value below min is replaced with min as text, e.g. min -50
                        // with multiplier 10 gives "-5.0"; setting the text runs this watcher
                        // again, which then stores min.
                        if (parsedValue < min) {
                            textValue.setText(min / valueMultiplier + "");
                            ((EditText) textValue).setSelection(textValue.getText().length());
                            return;
                        }
                        // A value above max is replaced with max as text, and the watcher runs
                        // again on it and stores max.
                        if (parsedValue > max) {
                            textValue.setText(max / valueMultiplier + "");
                            ((EditText) textValue).setSelection(textValue.getText().length());
                            return;
                        }
                        // Stored only once the value is within min and max.
                        value = parsedValue;

                        updateProgressbar();
                        textValue.setTextColor(resources.getColor(isValueUnsaved() ?
                                R.color.colorStatusText : R.color.colorAccentLight));
                    } catch (NumberFormatException e) {
                        // Unparsable text restores the previous focused text, and the watcher runs
                        // again on it.
                        textValue.setText(beforeText);
                    }
                }
            }
        });
    }

    /**
     * Sets the value, limited to the min and max.
     *
     * @param value the value.
     */
    public void setValue(int value) {
        // Clamped in raw units, e.g. 250 with max 200 gives 200; the limiter is not applied here.
        this.value = Math.max(min, Math.min(value, max));
        updateProgressbar();
        this.textValue.setText(String.valueOf(this.value / valueMultiplier));
        this.textValue.setTextColor(resources.getColor(isValueUnsaved() ?
                R.color.colorStatusText : R.color.colorAccentLight));
    }

    private void updateProgressbar() {
        if (this.progress == null) {
            return;
        }

        if (this.value == null) {
            this.progress.setProgress(0);
        } else {
            // Percent of the range, e.g. min 0, max 200 and value 50 give 25.
            this.progress.setProgress((int) (100 * (this.value - this.min) / (this.max - this.min)));
        }
    }

    @Override
    public boolean isValueUnsaved() {
        // Only integer parts are compared, so 12.7 and 12 count as saved; with either value
        // missing nothing is unsaved.
        return (this.originalValue != null) && (this.value != null) &&
                !(this.originalValue.intValue() == this.value.intValue());
    }

    @Override
    public boolean save(ConnectionService connectionService) {
        savingSuccess = false;

        // Sends only when a value exists and either nothing has been received yet or its integer
        // part differs from originalValue; returns whether a command went out.
        if ((this.value != null) && ((this.originalValue == null) || !(this.originalValue == this.value.intValue()))) {
            saveVerifying = true;
            connectionService.sendCommand(this.command, this.value.intValue());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isSavingSuccess() {
        return savingSuccess;
    }

    @Override
    public void onMessageValueReceived(String messageValue, String noValue) {
        // The first message after save is taken as its echo, whatever it holds.
        if (saveVerifying) {
            // The echo is compared with the raw integer that was sent, e.g. "125".
            savingSuccess = String.valueOf(value.intValue()).equals(messageValue);
            saveVerifying = false;

            synchronized (this) {
                this.notify();
            }
        }

        // An empty message shows the no-value text but keeps value and originalValue as they were.
        if ((messageValue == null) || (messageValue.length() == 0)) {
            textValue.setText(noValue);
            if (this.progress != null) {
                progress.setProgress(0);
            }
        } else {
            try {
                originalValue = Double.parseDouble(messageValue);
                value = originalValue;

                updateProgressbar();
                // With multiplier 1 the message is shown as received; otherwise it is scaled, e.g.
                // "125" with multiplier 100 shows "1.25".
                textValue.setText((valueMultiplier == 1) ? messageValue : String.valueOf(originalValue / valueMultiplier));
                textValue.setTextColor(resources.getColor(R.color.colorAccentLight));
                textValue.setEnabled(true); // Enabled for EditText.
            } catch (NumberFormatException e) {
                // An unparsable message clears both values, so nothing counts as unsaved and save
                // sends nothing.
                originalValue = null;
                value = null;
                updateProgressbar();
                textValue.setText(noValue);
                textValue.setTextColor(resources.getColor(R.color.colorAccentLight));
            }
        }
    }
}
