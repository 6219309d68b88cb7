/*
 * Keeps one numeric device setting in sync between a text field, step buttons, a progress bar and
 * the device link. Device replies arrive through onMessageValueReceived, which sets both
 * originalValue and value and enables the field. The buttons, typing and setValue change only
 * value, so isValueUnsaved becomes true once the two differ, and the text colour switches to show
 * it. save sends value with command only when it differs from the device's value, then sets
 * saveVerifying. The next reply records whether the device echoed the sent value and wakes a
 * thread waiting on this object.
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
 * Binds one numeric device setting to a text field, optional up/down buttons and an optional
 * progress bar. value, originalValue, min, max and step are raw units; the field shows value /
 * valueMultiplier, so with multiplier 10 a raw 253 shows as "25.3".
 */
public class NumericValueData implements ValueData {

    /**
     * Optional hook for the step buttons: it receives the stepped raw value and returns the value
     * to use. The min/max clamp is then not applied, and returning the current value makes the
     * press do nothing.
     */
    public interface ValueLimiter {
        int getLimited(int value);
    }

    /**
     * Either a plain TextView or an EditText; only an EditText gets the typing, focus and
     * input-type handling.
     */
    public final TextView textValue;
    public final Button up;
    public final Button down;
    public final Resources resources;
    /**
     * May be null; it is driven on a 0 to 100 scale by updateProgressbar.
     */
    public final ContentLoadingProgressBar progress;
    public final String command;
    /**
     * Raw limits; step is already scaled by the multiplier in the constructor.
     */
    public final int min, max, step;
    /**
     * Last value reported by the device; null until a parseable reply arrives, and null again
     * after an unparseable one.
     */
    public Integer originalValue;
    /**
     * Current raw value in the field; null while the field holds no usable number.
     */
    public Integer value;
    public int valueMultiplier = 1;
    /**
     * Set by save and cleared by the next received reply, which is then treated as the save check.
     */
    public boolean saveVerifying;
    public boolean savingSuccess;
    public ValueLimiter valueLimiter;

    /**
     * Shorthand with no progress bar and multiplier 1.
     */
    public NumericValueData(View textValue, View down, View up, String command, Resources resources,
                            int min, int max, int step) {
        this(textValue, down, up, null, command, resources, min, max, step);
    }

    public NumericValueData(View textValue, View down, View up, View progress, String command, Resources resources,
                            int min, int max, int step) {
        this(textValue, down, up, progress, command, resources, min, max, step, 1);
    }

    /**
     * The views are cast directly, so textValue must be a TextView and down/up must be Buttons or
     * null. The step is scaled: step 5 with multiplier 10 moves the raw value by 50, shown as a
     * change of 5.0.
     */
    public NumericValueData(View textValue, View down, View up, View progress, String command, Resources resources,
                            int min, int max, int step, int multiplier) {
        this.textValue = (TextView) textValue;
        this.down = (Button) down;
        this.up = (Button) up;
        this.progress = (ContentLoadingProgressBar) progress;
        this.command = command;
        this.resources = resources;
        this.min = min;
        this.max = max;
        this.step = step * multiplier;
        this.valueMultiplier = multiplier;
        this.value = null;
        this.valueLimiter = null;
        this.originalValue = null;
        this.saveVerifying = false;
        this.savingSuccess = false;

        initButtons();
        // An EditText starts disabled and stays so until the first valid device reply enables it.
        if (textValue instanceof EditText) {
            prepareEditText();
        }
    }

    /**
     * Each button wraps a click handler in ButtonClickAndHoldListener; every press steps value,
     * then refreshes the bar, the text and its colour.
     */
    private void initButtons() {
        if (down != null) {
            down.setOnTouchListener(
                    new ButtonClickAndHoldListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // With no value yet, or already at the limit, the press is
                                    // ignored.
                                    if ((value == null) || (value <= min)) {
                                        return;
                                    }
                                    if (valueLimiter != null) {
                                        int prevVal = value;
                                        value = valueLimiter.getLimited(value - step);
                                        if (value == prevVal) {
                                            return;
                                        }
                                    } else {
                                        // Clamped to min: value 3, step 5, min 0 gives 0 rather
                                        // than -2.
                                        value = Math.max(min, value - step);
                                    }
                                    updateProgressbar();
                                    // Shows a whole number with multiplier 1, otherwise a double:
                                    // raw 253 with multiplier 10 shows as 25.3.
                                    textValue.setText((valueMultiplier == 1) ? String.valueOf(value) : String.valueOf(value / (double) valueMultiplier));
                                    // An unsaved change gets the status colour; otherwise the
                                    // accent colour is used.
                                    textValue.setTextColor(NumericValueData.this.resources.getColor(
                                            NumericValueData.this.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight
                                    ));
                                }
                            })
            );
        }
        if (up != null) {
            up.setOnTouchListener(
                    new ButtonClickAndHoldListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if ((value == null) || (value >= max)) {
                                        return;
                                    }
                                    if (valueLimiter != null) {
                                        int prevVal = value;
                                        value = valueLimiter.getLimited(value + step);
                                        if (value == prevVal) {
                                            return;
                                        }
                                    } else {
                                        // Clamped to max: value 98, step 5, max 100 gives 100.
                                        value = Math.min(max, value + step);
                                    }
                                    updateProgressbar();
                                    textValue.setText((valueMultiplier == 1) ? String.valueOf(value) : String.valueOf(value / (double) valueMultiplier));
                                    textValue.setTextColor(NumericValueData.this.resources.getColor(
                                            NumericValueData.this.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight
                                    ));
                                }
                            })
            );
        }
        if (progress != null) {
            progress.setProgress(0);
        }
    }

    /**
     * Sets up typing: input type, select-all on focus, refilling the no-value text on blur, and a
     * watcher that parses, limits or reverts each user edit.
     */
    private void prepareEditText() {
        if (!(textValue instanceof EditText)){
            return;
        }
        textValue.setEnabled(false);
        textValue.setSelectAllOnFocus(true);
        textValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A field left blank gets the no-value text back, which the watcher reads as no
                // value.
                if (!hasFocus && ((textValue.getText() == null) || (textValue.getText().length() == 0))) {
                    textValue.setText(NumericValueData.this.resources.getString(R.string.live_view_no_value));
                }
            }
        });
        // The signed flag is set only when min is negative, and the decimal flag only when a
        // multiplier scales the display.
        textValue.setInputType(InputType.TYPE_CLASS_NUMBER
                | (min < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0)
                | ((valueMultiplier != 1) ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        textValue.addTextChangedListener(new TextWatcher() {
            // Text before the current edit, used to undo rejected input.
            private String beforeText = null;
            private final String noValue = NumericValueData.this.resources.getString(R.string.live_view_no_value);

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Changes made while the field is unfocused, such as setText from replies or
                // buttons, are neither recorded nor parsed.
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
                // Empty text, a lone minus sign or decimal point that starts a number, or the
                // no-value text means no value.
                if (s.toString().matches("-?\\.?") || (noValue.equals(s.toString()))) {
                    NumericValueData.this.value = null;
                    NumericValueData.this.updateProgressbar();
                    textValue.setTextColor(resources.getColor(
                            NumericValueData.this.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight
                    ));
                    return;
                }
                try {
                    // Digits after the separator may be at most log10(multiplier). With multiplier
                    // 100, "1.25" gives 4 - 1 = 3, which does not exceed 3 and passes, but "1.255"
                    // gives 4 and reverts to beforeText.
                    double d = Double.parseDouble(s.toString());
                    d *= NumericValueData.this.valueMultiplier;
                    // Rounded, so "2.5" with multiplier 10 becomes raw 25 and "0.29" with
                    // multiplier 100 raw 29, although that product falls just below 29.
                    int parsedValue = (int) Math.rint(d);
                    // reject more fractional digits than the multiplier allows
                    if ((valueMultiplier > 1)
                            && (
                            ((s.toString().contains(",")) && (s.toString().length() - s.toString().indexOf(",") > (int) Math.log10(valueMultiplier) + 1))
                                    || ((s.toString().contains(".")) && (s.toString().length() - s.toString().indexOf(".") > (int) Math.log10(valueMultiplier) + 1))
                    )
                    ) {
                        textValue.setText(beforeText);
                        ((EditText) textValue).setSelection(textValue.getText().length());
                    } else if ((parsedValue < min) && (parsedValue >= 0)) {
                        // A number below a positive min may still be typed digit by digit, e.g.
                        // the "1" of "150" with min 100, so it holds no value until it is in range.
                        NumericValueData.this.value = null;
                        NumericValueData.this.updateProgressbar();
                        textValue.setTextColor(NumericValueData.this.resources.getColor(
                                NumericValueData.this.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight
                        ));
                    } else if (parsedValue < min) {
                        // A negative number below min is replaced with min divided by the
                        // multiplier. The focused watcher then parses the new text again.
                        textValue.setText("" + (min / valueMultiplier));
                        ((EditText) textValue).setSelection(textValue.getText().length());
                    } else if (parsedValue > max) {
                        // An entry above the limit is replaced with max in display units: typing
                        // 150 with max 100 shows "100", which the next pass accepts.
                        textValue.setText("" + (max / valueMultiplier));
                        ((EditText) textValue).setSelection(textValue.getText().length());
                    } else {
                        NumericValueData.this.value = parsedValue;
                        NumericValueData.this.updateProgressbar();
                        textValue.setTextColor(NumericValueData.this.resources.getColor(
                                NumericValueData.this.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight
                        ));
                    }
                } catch (NumberFormatException e) {
                    // Unparseable text such as "1-" reverts to the text before the edit.
                    textValue.setText(beforeText);
                }
            }
        });
    }

    /**
     * Clamps into range (120 with max 100 gives 100) and leaves originalValue alone, so the result
     * may count as unsaved.
     */
    public void setValue(int val) {
        value = Math.max(min, Math.min(val, max));
        updateProgressbar();
        textValue.setText((valueMultiplier == 1) ? String.valueOf(value) : String.valueOf(value / (double) valueMultiplier));
        textValue.setTextColor(resources.getColor(
                NumericValueData.this.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight
        ));
    }

    private void updateProgressbar() {
        if (progress == null) {
            return;
        }
        if (value == null) {
            progress.setProgress(0);
            return;
        }
        // Percentage of the range in integer maths: min 0, max 200 and value 50 give 100 * 50 /
        // 200 = 25.
        progress.setProgress(100 * (value - min) / (max - min));
    }

    @Override
    public boolean isValueUnsaved() {
        // A change counts only when both values exist, so nothing is unsaved before the first
        // device value.
        return (originalValue != null) && (value != null) && (originalValue.intValue() != value.intValue());
    }

    @Override
    public boolean save(ConnectionService connector) {
        // Reset on each call so that a skipped save never reports an earlier success.
        savingSuccess = false;
        // Sends when a value exists and the device has reported none or a different one; the
        // return tells whether a command went out.
        if ((value != null) && ((originalValue == null) || (originalValue.intValue() != value.intValue()))) {
            saveVerifying = true;
            connector.sendCommand(command, value);
            return true;
        }
        return false;
    }

    @Override
    public boolean isSavingSuccess() {
        return savingSuccess;
    }

    @Override
    public void onMessageValueReceived(String messageValue, String noValueText) {
        // The first reply after save is taken as the device's answer to it.
        if (saveVerifying) {
            // Success means the device echoed exactly the raw value that was sent.
            savingSuccess = String.valueOf(value).equals(messageValue);
            saveVerifying = false;
            // wake up the thread waiting for save verification
            synchronized (this) {
                this.notify();
            }
        }
        // An empty reply shows noValueText but keeps value and originalValue as they were.
        if ((messageValue == null) || (messageValue.length() == 0)) {
            textValue.setText(noValueText);
            if (progress != null) {
                progress.setProgress(0);
            }
            return;
        }
        try {
            // The reply becomes both the baseline and the current value, so nothing is unsaved
            // afterwards.
            originalValue = Integer.parseInt(messageValue);
            value = originalValue;
            updateProgressbar();
            textValue.setText((valueMultiplier == 1) ? messageValue : String.valueOf(originalValue / (double) valueMultiplier));
            textValue.setTextColor(resources.getColor(R.color.colorAccentLight));
            textValue.setEnabled(true);
        } catch (NumberFormatException e) {
            // An unparseable reply clears both values and leaves the field's enabled state
            // unchanged.
            originalValue = null;
            value = null;
            updateProgressbar();
            textValue.setText(noValueText);
            textValue.setTextColor(resources.getColor(R.color.colorAccentLight));
        }
    }

    /**
     * Integer variant: verification compares raw values as numbers, and every call becomes the new
     * device value.
     */
    public void onMessageValueReceived(int value, String noValue) {
        if (saveVerifying) {
            // With no current value there is nothing to compare, so the save counts as failed.
            savingSuccess = (this.value != null) && (this.value == value);
            saveVerifying = false;
            synchronized (this) {
                this.notify();
            }
        }
        // Unlike the string variant, there is no empty case here, and the reported value is not
        // clamped to min/max.
        originalValue = value;
        this.value = value;
        updateProgressbar();
        textValue.setText((valueMultiplier == 1) ? String.valueOf(originalValue) : String.valueOf(originalValue / (double) valueMultiplier));
        textValue.setTextColor(resources.getColor(R.color.colorAccentLight));
        textValue.setEnabled(true);
    }

}
