/*
 * Builds a five-row keypad in code and turns key taps into edits on whichever InputConnection was
 * last set, so the host must call setInputConnection when a field gains focus before the typing
 * keys have any effect. The top row holds two function keys, which stay unlabelled until
 * setFunc1Name and setFunc2Name name them; their taps go to the listener. Digit, minus and
 * separator keys commit their own label. Del removes a selection or one character. OK clears the
 * focus found from the root view and hides the keyboard.
 */
package com.pelrevex.configuration;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.DecimalFormatSymbols;

/**
 * On-screen numeric keyboard declared in activity_main. Its keys are built here, so it needs no
 * layout of its own. Keys type into the InputConnection of the field it serves; the two function
 * keys are reported to the listener, and OK ends editing by clearing the current focus.
 */
public class NumericKeyboard extends LinearLayout {

    public interface FunctionsSelectListener {
        void onFunc1();

        void onFunc2();
    }

    private InputConnection inputConnection;
    private FunctionsSelectListener functionsSelectListener;
    private final Button func1;
    private final Button func2;

    public NumericKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // A background set by XML attributes is kept; only a view without one gets the dark grey
        // default.
        if (getBackground() == null) {
            setBackgroundColor(Color.DKGRAY);
        }

        LinearLayout row = addRow();
        func1 = addKey(row, "", v -> {
            if (functionsSelectListener != null) functionsSelectListener.onFunc1();
        });
        func2 = addKey(row, "", v -> {
            if (functionsSelectListener != null) functionsSelectListener.onFunc2();
        });

        // The decimal key uses the default locale's separator, read once at construction: ","
        // under a German locale and "." under US English. A locale change while the view exists
        // does not relabel the key.
        String separator = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
        String[][] keys = {{"7", "8", "9", "-"}, {"4", "5", "6", separator}, {"1", "2", "3", "0"}};
        for (String[] labels : keys) {
            row = addRow();
            for (String label : labels) {
                // Each lambda captures its own label, so a key commits exactly the text it shows.
                // The 1 places the cursor after the inserted text.
                addKey(row, label, v -> {
                    if (inputConnection != null) inputConnection.commitText(label, 1);
                });
            }
        }

        row = addRow();
        addKey(row, "Del", v -> {
            if (inputConnection == null) return;
            // A selection is deleted whole, otherwise the character before the cursor.
            CharSequence selected = inputConnection.getSelectedText(0);
            // Committing empty text replaces the selection. deleteSurroundingText(1, 0) removes
            // one character before the cursor and none after it.
            if (selected != null && selected.length() > 0) inputConnection.commitText("", 1);
            else inputConnection.deleteSurroundingText(1, 0);
        });
        addKey(row, "OK", v -> {
            // Losing focus makes the field end editing and hide this keyboard.
            View focus = getRootView().findFocus();
            if (focus != null) focus.clearFocus();
            // Hidden even when no view had focus, so OK always closes the keyboard.
            setVisibility(GONE);
        });
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private Button addKey(LinearLayout row, String label, View.OnClickListener listener) {
        Button key = new Button(getContext());
        key.setText(label);
        key.setAllCaps(false);
        key.setOnClickListener(listener);
        // Width 0 with weight 1 shares each row equally: four equal keys in a digit row, two in
        // the top and bottom rows.
        row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return key;
    }

    public InputConnection getInputConnection() {
        return inputConnection;
    }

    public void setInputConnection(InputConnection inputConnection) {
        this.inputConnection = inputConnection;
    }

    public void setFunc1Name(String name) {
        func1.setText(name);
    }

    public void setFunc2Name(String name) {
        func2.setText(name);
    }

    public void setFunctionsSelectListener(FunctionsSelectListener listener) {
        functionsSelectListener = listener;
    }
}
