/*
 * Keeps one shared warning dialog that shows a message and can run an action once when it is
 * dismissed. show reuses the instance for the same activity, or when activity is null, and
 * otherwise builds a new dialog owned by the given activity. The text is stored so it can be
 * applied once onCreate inflates the layout. If showing throws BadTokenException or
 * IllegalStateException and an instance existed before the call, the instance is dropped and show
 * retries once with a new one.
 */
package com.pelrevex.configuration.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrevex.configuration.R;

public class WarningDialog extends Dialog {

    /**
     * Static, so it outlives the activity that created it until a different activity replaces it.
     */
    private static WarningDialog instance = null;
    private TextView info = null;
    /**
     * Replaced on every show call.
     */
    private Runnable action = null;
    private CharSequence text = null;

    private WarningDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
    }

    public static void show(Activity activity, CharSequence text) {
        show(activity, text, null);
    }

    public static void show(Activity activity, CharSequence text, Runnable action) {
        // The retry below happens only when an instance existed before the call, so the recursive
        // call cannot retry again.
        boolean instanceExisted = instance != null;

        // A dialog of another activity would show on that activity's window, not this one.
        if (instance == null || activity != null && instance.getOwnerActivity() != activity) {
            instance = new WarningDialog(activity);
            instance.setOnDismissListener(dialog -> {
                // The action is run and then cleared, so it runs at most once.
                if (instance.action != null) {
                    instance.action.run();
                    instance.action = null;
                }
            });
        } else if (isShown())
            instance.hide();

        // A reused dialog that was showing was only hidden, not dismissed, so its dismiss action
        // did not run.
        instance.setText(text);
        instance.action = action;

        try {
            instance.show();
        } catch (WindowManager.BadTokenException | IllegalStateException ignored) {
            // a stale dialog bound to a dead window is dropped and recreated once
            if (instanceExisted) {
                instance = null;
                show(activity, text, action);
            }
        }
    }

    public static boolean isShown() {
        if (instance == null)
            return false;

        return instance.isShowing();
    }

    /**
     * Before the first show, info is still null; the text is kept and applied in onCreate.
     */
    protected void setText(CharSequence text) {
        this.text = text;
        if (info != null)
            info.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This has to come before setContentView for the no-title feature to apply.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.warning_dialog);

        info = findViewById(R.id.info);
        if (text != null)
            info.setText(text);

        // Closing dismisses the dialog, which triggers the dismiss listener and its pending
        // action.
        findViewById(R.id.close).setOnClickListener(v -> {
            dismiss();
        });
    }
}
