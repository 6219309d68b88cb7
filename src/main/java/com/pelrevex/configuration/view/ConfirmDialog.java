/*
 * A yes/no confirmation dialog kept as one static instance, which show reuses as long as the
 * caller's activity stays the same. show stores the message and callbacks on the instance, shows
 * it, and then sets the root layout to full width and 330 dp high, or 435 dp for a big dialog.
 * Each button marks the dialog closed, dismisses it and then runs its callback: action for yes,
 * onCancel for no. The message is kept in a field so that onCreate can apply it when the layout is
 * inflated on the first show.
 */
package com.pelrevex.configuration.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrevex.configuration.R;

public class ConfirmDialog extends Dialog {
    private LinearLayout layout;
    /**
     * Stays null until onCreate inflates the layout; setText stores the text so onCreate can apply
     * it later.
     */
    private TextView info = null;
    private CharSequence text = null;

    private Runnable action = null;
    private Runnable onCancel = null;

    /**
     * True until a show succeeds and set back to true by either button; isShown needs isShowing
     * and not closed.
     */
    private boolean closed = true;
    /**
     * Shared by all callers, so only one confirmation exists at a time, and each show overwrites
     * the previous callbacks.
     */
    private static ConfirmDialog instance = null;

    private ConfirmDialog(Activity parent) {
        super(parent);
        setOwnerActivity(parent);
    }

    public static void show(Activity parent, CharSequence info, Runnable action) {
        show(parent, info, action, null);
    }

    public static void show(Activity parent, CharSequence info, Runnable action, Runnable onCancel) {
        show(parent, info, action, onCancel, false);
    }

    public static void show(Activity parent, CharSequence info, Runnable action, Runnable onCancel, boolean bigDialog) {
        // Allows a single retry. If showing a reused instance throws, the instance is dropped and
        // show runs once more with a new one. That inner call started with no instance, so a
        // second failure is not retried.
        boolean instance_exist = instance != null;

        // A dialog of another activity would show on that activity's window, not this one.
        if (instance == null || parent != null && instance.getOwnerActivity() != parent) {
            instance = new ConfirmDialog(parent);
        } else if (isShown()) {
            // A dialog that is already visible is hidden before its message and callbacks are
            // replaced.
            instance.hide();
        }

        instance.action = action;
        instance.onCancel = onCancel;
        instance.setText(info);
        instance.setCanceledOnTouchOutside(false);

        try {
            instance.show();
            instance.closed = false;
        } catch (WindowManager.BadTokenException | IllegalStateException ex) {
            if (instance_exist) {
                instance = null;

                show(parent, info, action, onCancel);
            }
        }

        // The height in dp is converted to pixels using the display density; for example, 330 dp
        // at density 2.0 gives 660 px. layout is set in onCreate, which the first instance.show()
        // triggers.
        int height = bigDialog ? 435 : 330;
        ViewGroup.LayoutParams params = instance.layout.getLayoutParams();
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, instance.getContext().getResources().getDisplayMetrics());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        instance.layout.setLayoutParams(params);
    }

    public static boolean isShown() {
        if (instance == null) {
            return false;
        }

        return instance.isShowing() && !instance.closed;
    }

    protected void setText(CharSequence text) {
        this.text = text;

        if (info != null) {
            info.setText(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);

        layout = findViewById(R.id.layout);
        info = findViewById(R.id.info);
        if (text != null) {
            info.setText(text);
        }

        View button = findViewById(R.id.no);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // closed is set before dismiss and the callback runs after it, so a callback that
                // calls show again finds no visible confirmation.
                closed = true;

                dismiss();

                if (onCancel != null) {
                    onCancel.run();
                }
            }
        });

        button = findViewById(R.id.yes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closed = true;

                dismiss();

                if (action != null) {
                    action.run();
                }
            }
        });
    }
}
