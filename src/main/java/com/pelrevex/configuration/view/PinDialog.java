/*
 * Shows one reusable PIN prompt that runs an unlock action as soon as the typed text equals a
 * reference PIN. The static show method reuses or recreates the single instance the same way the
 * other singleton dialogs do, storing the reference and action on it before showing. There is no
 * confirm button: a text watcher compares the whole field with the reference after every edit, and
 * the close button only dismisses. onStart clears the field when the dialog starts.
 */
package com.pelrevex.configuration.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.pelrevex.configuration.R;

public class PinDialog extends Dialog {

    private static PinDialog instance = null;

    private EditText pin = null;

    /**
     * Compared with the full field text on every change, so it must be non-null once the user
     * starts typing.
     */
    private String referencePin = null;

    /** runs after valid pin entered */
    private Runnable unlockAction = null;

    private PinDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
    }

    static public void show(
            Activity activity,
            String referencePin,
            Runnable unlockAction) {
        // Captured before any replacement; the single retry below depends on it and cannot repeat,
        // because the retry clears instance first.
        boolean instancePresent = PinDialog.instance != null;
       // A dialog of another activity would show on that activity's window, not this one.
       if (PinDialog.instance == null || activity != null && PinDialog.instance.getOwnerActivity() != activity) {
           PinDialog.instance = new PinDialog(activity);
       } else if (PinDialog.isShown()) {
           PinDialog.instance.hide();
       }

        // Set before show() so that the text watcher reads the PIN and action of this call.
        instance.referencePin = referencePin;
        instance.unlockAction = unlockAction;
        try {
            // If showing a reused instance fails, one retry is made with a new dialog; a failure
            // on a new instance is dropped silently.
            instance.show();
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            // try to recreate dialog
            if (instancePresent) {
                PinDialog.instance = null;
                show(activity, referencePin, unlockAction);
            }
        }
    }

    static public boolean isShown() {
        return PinDialog.instance == null ? false : PinDialog.instance.isShowing();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears any earlier entry so that a new attempt starts from an empty field.
        pin.setText(null);
        pin.requestFocus();

        // Asks for the soft keyboard so the PIN can be typed into the focused field at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pin_dialog);

        pin = findViewById(R.id.pin);
        if (pin == null) {
            dismiss();
        }
        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole text must equal the reference. With reference "1234", typing the
                // fourth digit unlocks at once, while "12345" never matches.
                if (s != null && referencePin.contentEquals(s.toString())) {
                    // Dismissed before the action runs, so the action sees the prompt already
                    // closed.
                    dismiss();
                    if (unlockAction != null) {
                        unlockAction.run();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        View closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing this way never runs unlockAction.
                dismiss();
            }
        });
    }
}
