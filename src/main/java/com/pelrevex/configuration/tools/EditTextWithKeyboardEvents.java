/*
 * An EditText for numeric entry that can replace the system soft keyboard with the activity's
 * NumericKeyboard and appends a unit suffix when editing ends. It also offers two presets:
 * switching one on shows its name in the field, while getTextAsString returns its value. Focus and
 * touch open the custom keyboard and shift the fragment frame so the field stays visible. Back or
 * focus loss formats the text and hides the keyboard. setUseOwnNumericKeyboard must be called
 * before the keyboard or presets take effect.
 */
package com.pelrevex.configuration.tools;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.NumericKeyboard;

public class EditTextWithKeyboardEvents extends AppCompatEditText {
    private String textSuffix = null;
    private View.OnClickListener onSuffixAppendListener;
    private boolean dotCommaSeparator = false;
    private boolean useOwnNumericKeyboard = false;
    private InputConnection inputConnection = null;
    private String func1Name = null;
    private String func1Value;
    private String func2Name = null;
    private String func2Value;
    /**
     * Holds the text typed before a preset was switched on, so switching the preset off again can
     * put it back.
     */
    private String typedValue = "0";
    private boolean func1Enabled  = false;
    private boolean func2Enabled  = false;
    /**
     * Set only while onRestoreInstanceState runs, so the first setText made during the restore is
     * dropped.
     */
    private boolean viewRestoring = false;

    public EditTextWithKeyboardEvents(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Formats 1.1 in the default locale, giving "1.1" or "1,1", to learn whether the decimal
        // separator is a dot. appendSuffix uses this to convert separators to that form.
        dotCommaSeparator = String.format("%.1f", 1.1).contains(".");
    }
    
    public void setTextSuffix(final String textSuffix) {
        this.textSuffix = textSuffix;
    }

    public void setOnSuffixAppendListener(final View.OnClickListener listener) {
        this.onSuffixAppendListener = listener;
    }
    
    /**
     * Each call registers another TextWatcher, so repeated calls stack watchers.
     */
    public void setUseOwnNumericKeyboard(final boolean value, final String func1Name, final String func1Value, final String func2Name, final String func2Value) { 
        useOwnNumericKeyboard = value;
        this.func1Name = func1Name;
        this.func1Value = func1Value;
        this.func2Name = func2Name;
        this.func2Value = func2Value;
        
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                // While exactly one preset is on, any edit is reverted to that preset's name.
                // super.setText bypasses this class's setText, so the text is not matched against
                // preset values again. The second pass sees the name already in place and stops.
                if (func1Enabled && !func2Enabled && !e.toString().equals(func1Name)) {
                    EditTextWithKeyboardEvents.super.setText(func1Name, BufferType.NORMAL);
                } else if (!func1Enabled && func2Enabled && !e.toString().equals(func2Name)) {
                    EditTextWithKeyboardEvents.super.setText(func2Name, BufferType.NORMAL);
                }
            }
        });
    }

    public void callOnSuffixAppendListener() {
        if (onSuffixAppendListener != null)
            onSuffixAppendListener.onClick(this);
    }
    
    /**
     * Hides the system IME and then attaches the custom keyboard. The returned early case covers
     * fields without their own keyboard, a missing keyboard, or a keyboard already showing for
     * this field.
     */
    private void showNumericKeyboard() {
        if (!useOwnNumericKeyboard)
            return;
        
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);

        // The InputConnection is created once and cached, so the identity comparison below can
        // tell whether the keyboard is already bound to this field.
        if (inputConnection == null)
            inputConnection = onCreateInputConnection(new EditorInfo());
        
        final NumericKeyboard keyboard = ((MainActivity)getContext()).getNumericKeyboard();
        if (keyboard == null || (keyboard.getVisibility() == View.VISIBLE && keyboard.getInputConnection() == inputConnection))
            return;

        // The active preset's key is labelled "Value", because pressing it again returns to the
        // typed value.
        keyboard.setFunc1Name(func1Enabled ? "Value" : func1Name);
        keyboard.setFunc2Name(func2Enabled ? "Value" : func2Name);
        keyboard.setInputConnection(inputConnection);
        keyboard.setVisibility(View.VISIBLE);
        keyboard.setFunctionsSelectListener(new NumericKeyboard.FunctionsSelectListener() {
            @Override
            public void onFunc1() {
                // Example: typed "12", press func1: typedValue becomes "12" and the field shows
                // func1Name. Press func2: typedValue stays "12", because the field held a name,
                // and func1 switches off. Press func2 again: the field shows "12".
                func1Enabled = !func1Enabled;
                keyboard.setFunc1Name(func1Enabled ? "Value" : func1Name);

                if (func1Enabled) {
                    if (!func2Enabled)
                        typedValue = getText().toString();
                    
                    EditTextWithKeyboardEvents.super.setText(func1Name, BufferType.NORMAL);
                } else {
                    EditTextWithKeyboardEvents.super.setText(typedValue, BufferType.NORMAL);
                    // The restored value is fully selected, so the next key press replaces it.
                    setSelection(0, getText().toString().length());
                }
                
                if (!func1Enabled)
                    requestFocus();

                // Only one preset can be on, so switching this one clears the other's flag and
                // label.
                if (func2Enabled) {
                    func2Enabled = false;
                    keyboard.setFunc2Name(func2Name);
                }
                    
                callOnSuffixAppendListener();
            }

            @Override
            public void onFunc2() {
                // Mirror of onFunc1 with the two presets swapped.
                func2Enabled = !func2Enabled;
                keyboard.setFunc2Name(func2Enabled ? "Value" : func2Name);

                if (func2Enabled) {
                    if (!func1Enabled)
                        typedValue = getText().toString();
                    
                    EditTextWithKeyboardEvents.super.setText(func2Name, BufferType.NORMAL);
                } else {
                    EditTextWithKeyboardEvents.super.setText(typedValue, BufferType.NORMAL);
                    setSelection(0, getText().toString().length());
                }
                
                if (!func2Enabled)
                    requestFocus();

                if (func1Enabled) {
                    func1Enabled = false;
                    keyboard.setFunc1Name(func1Name);
                }

                callOnSuffixAppendListener();
            }
        });

        positionViewForKeyboard();
    }
    
    private void positionViewForKeyboard() {
        // The listener runs once, after the next layout pass, and then removes itself, so the
        // measurements below use the laid-out positions.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                NumericKeyboard keyboard = ((MainActivity)getContext()).getNumericKeyboard();
                int[] outLocation = new int[2];

                getLocationOnScreen(outLocation);

                DisplayMetrics dm = new DisplayMetrics();
                ((MainActivity)getContext())
                        .getWindowManager()
                        .getDefaultDisplay()
                        .getMetrics(dm);

                // Space on screen below the field. The frame's current Y is added back, so an
                // earlier shift does not count. Example: screen 1920, field height 100, field top
                // 1500, frame Y 0, gives 320.
                int heightUnderInput = dm.heightPixels - getMeasuredHeight() - outLocation[1] + (int) ((MainActivity)getContext()).getFragmentFrame().getY();

                // Zero specs are UNSPECIFIED, so the keyboard reports its natural height even
                // while it is not laid out. With a keyboard of 600 and 320 below the field, the
                // frame moves to Y -280.
                keyboard.measure(0,0);

                // Shift the fragment frame up when the keyboard would cover this field
                if (heightUnderInput < keyboard.getMeasuredHeight())
                    ((MainActivity)getContext()).getFragmentFrame().animate().y(-keyboard.getMeasuredHeight() + heightUnderInput);
                else
                    ((MainActivity)getContext()).getFragmentFrame().animate().y(0);
            }
        });
    }
    
    /**
     * Returns true only when it actually hid a visible keyboard, so callers know whether to
     * consume the event.
     */
    private boolean hideNumericKeyboard() {
        if (!useOwnNumericKeyboard)
            return false;

        final NumericKeyboard keyboard = ((MainActivity)getContext()).getNumericKeyboard();
        if (keyboard == null || keyboard.getVisibility() == View.GONE)
            return false;
        
        if (((MainActivity)getContext()).getFragmentFrame().getY() != 0) {
            ((MainActivity)getContext()).getFragmentFrame().animate().y(0);
        }

        keyboard.setInputConnection(null);
        keyboard.setVisibility(View.GONE);

        return true;
    }

    // Activated when back key is pressed
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // On back-key release the text is formatted first. The key is consumed only if it closed
        // the custom keyboard.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            appendSuffix();
            if (hideNumericKeyboard())
                return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onSelectionChanged (int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
    }

    // Activated when clicked
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN and fields without the custom keyboard use the default handling. The custom
        // logic runs on the other actions, such as the release.
        if (event.getAction() == MotionEvent.ACTION_DOWN || !useOwnNumericKeyboard)
            return super.onTouchEvent(event);

        final NumericKeyboard keyboard = ((MainActivity)getContext()).getNumericKeyboard();
        // If the keyboard is already bound to this field, the touch is handled normally and the
        // system IME is hidden again.
        if (keyboard == null || (keyboard.getVisibility() == View.VISIBLE && keyboard.getInputConnection() == inputConnection)) {
            boolean res = super.onTouchEvent(event);
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
            return res;
        }

        final int currentInputType = getInputType();
        // The input type is TYPE_NULL only during the default handling, so that handling does not
        // request the system keyboard. The type is restored right after.
        setInputType(InputType.TYPE_NULL);
        boolean res = super.onTouchEvent(event);
        setInputType(currentInputType);
        
        showNumericKeyboard();

        return res;
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Losing focus formats the value and hides the keyboard. Gaining focus opens it and strips
        // the suffix for editing.
        if (!focused) {
            appendSuffix();
            hideNumericKeyboard();
        } else {
            showNumericKeyboard();

            if (textSuffix != null && getText() != null && getText().toString().endsWith(textSuffix)) {
                // Example: with suffix " mm", "25 mm" becomes "25" and is selected whole.
                super.setText(getText().toString().substring(0, getText().toString().length() - textSuffix.length()), BufferType.NORMAL);
                setSelection(0, getText().toString().length());
            }
        }
    }

    /**
     * While a preset is on, the field displays its name, but callers get the preset value.
     */
    public String getTextAsString() {
        if (func1Enabled)
            return func1Value;
        
        if (func2Enabled) 
            return func2Value;
        
        return super.getText().toString();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Ignore the text set while the saved state is being restored
        if (viewRestoring) {
            viewRestoring = false;
            return;
        }

        // null clears both presets and reaches super.setText unchanged.
        if (text == null) {
            func1Enabled  = false;
            func2Enabled  = false;
        } else if (func1Value != null && func1Value.equals((textSuffix != null ? text.toString().replace(textSuffix, "") : text.toString()).trim().replace(",", "."))) {
            func1Enabled = true;
            func2Enabled = false;

            super.setText(func1Name, BufferType.NORMAL);

            return;
        } else if (func2Value != null && func2Value.equals((textSuffix != null ? text.toString().replace(textSuffix, "") : text.toString()).trim().replace(",", "."))) {
            func1Enabled = false;
            func2Enabled = true;

            super.setText(func2Name, BufferType.NORMAL);

            return;
        }
        else {
            func1Enabled = false;
            func2Enabled = false;
        }

        if (func1Enabled || func2Enabled)
            return;

        super.setText(text, type);
    }
    
    /**
     * Skipped while a preset is on, so a preset name never gets a suffix.
     */
    private void appendSuffix() {
        if (func1Enabled || func2Enabled)
            return;

        // Adds the suffix unless the text already ends with it, also comparing with whitespace
        // trimmed on both sides. Empty text stays empty.
        if (textSuffix != null && getText().toString() != null && !getText().toString().isEmpty() && !getText().toString().endsWith(textSuffix) && !getText().toString().trim().endsWith(textSuffix.trim()))
            super.setText(getText().toString().trim() + textSuffix, BufferType.NORMAL);

        // A leading separator gets a zero. Example: with a dot separator and suffix " V", ".5"
        // becomes ".5 V", then "0.5 V".
        if (getText() != null && getText().toString() != null && (getText().toString().startsWith(".") || getText().toString().startsWith(",")))
            super.setText("0" + getText().toString(), BufferType.NORMAL);

        if (getText() != null && getText().toString() != null && !getText().toString().isEmpty()) {
            // Separators are converted to the locale's form, across the whole text, suffix
            // included.
            if (dotCommaSeparator)
                super.setText(getText().toString().replace(",", "."), BufferType.NORMAL);
            else
                super.setText(getText().toString().replace(".", ","), BufferType.NORMAL);
        }

        callOnSuffixAppendListener();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The flag makes the setText issued by the default restore be ignored. It is cleared
        // afterwards in case no setText happened.
        viewRestoring = true;

        super.onRestoreInstanceState(state);

        viewRestoring = false;
    }
}
