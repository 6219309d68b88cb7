/*
 * A two-option dialog kept as one static instance, which show reuses for the same activity. show
 * stores the message, both button labels and both actions, and sets an on-show listener that
 * reveals the close control only when both actions are non-null. Each option button dismisses the
 * dialog before running its action, while the close control only dismisses it. Texts are held in
 * fields so that onCreate can apply them once the layout is inflated on the first show.
 */
package com.pelrevex.configuration.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelrevex.configuration.R;

public class DecisionDialog extends Dialog {
    /**
     * These views stay null until onCreate; the setters always store the text but only update a
     * view once it exists.
     */
    private TextView info = null;

    private Button optionOne = null;
    private Button optionTwo = null;

    private Runnable firstOptAction = null;
    private Runnable secondOptAction = null;

    private CharSequence text = null;
    private CharSequence firstOptText = null;
    private CharSequence secondOptText = null;

    private static DecisionDialog instance = null;

    private DecisionDialog(Activity parent) {
        super(parent);
        setOwnerActivity(parent);
    }

    public static void show(Activity parent, CharSequence info, CharSequence optionOneText, CharSequence optionTwoText,
                            Runnable optionOneAction, Runnable optionTwoAction) {
        // Allows a single retry. If showing a reused instance throws, it is dropped and show
        // builds a new one; a failure with the new instance is not retried.
        boolean instance_exist = instance != null;

        // A dialog of another activity would show on that activity's window, not this one.
        if (instance == null || parent != null && instance.getOwnerActivity() != parent) {
            instance = new DecisionDialog(parent);
        } else if (isShown()) {
            // A visible dialog is hidden before its texts and actions are replaced.
            instance.hide();
        }

        instance.setText(info);
        instance.setFirstOptText(optionOneText);
        instance.setSecondOptText(optionTwoText);

        instance.firstOptAction = optionOneAction;
        instance.secondOptAction = optionTwoAction;

        // Replaced on every show and captures that call's actions. For example, if optionTwoAction
        // is null, the close control is hidden.
        instance.setOnShowListener(dialog -> {
            instance.findViewById(R.id.close).setVisibility(optionOneAction != null && optionTwoAction != null ? View.VISIBLE : View.GONE);
        });

        try {
            instance.show();
        } catch (WindowManager.BadTokenException | IllegalStateException ex) {
            if (instance_exist) {
                instance = null;

                show(parent, info, optionOneText, optionTwoText, optionOneAction, optionTwoAction);
            }
        }
    }

    /**
     * Depends only on isShowing; there is no separate closed flag.
     */
    public static boolean isShown() {
        if (instance == null) {
            return false;
        }

        return instance.isShowing();
    }

    protected void setText(CharSequence text) {
        this.text = text;

        if (info != null) {
            info.setText(text);
        }
    }

    protected void setFirstOptText(CharSequence text) {
        this.firstOptText = text;

        if (optionOne != null) {
            optionOne.setText(firstOptText);
        }
    }

    protected void setSecondOptText(CharSequence text) {
        this.secondOptText = text;

        if (optionTwo != null) {
            optionTwo.setText(secondOptText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.decision_dialog);

        info = findViewById(R.id.info);
        if (text != null) {
            info.setText(text);
        }

        // Closing runs neither action.
        findViewById(R.id.close).setOnClickListener(v -> this.dismiss());

        optionTwo = findViewById(R.id.optionTwo);
        optionOne = findViewById(R.id.optionOne);

        // The labels are set on every creation; a null label leaves the button empty.
        optionOne.setText(firstOptText);
        optionOne.setOnClickListener(v -> {
            dismiss();

            if (firstOptAction != null) {
                firstOptAction.run();
            }
        });

        optionTwo.setText(secondOptText);
        optionTwo.setOnClickListener(v -> {
            dismiss();

            if (secondOptAction != null) {
                secondOptAction.run();
            }
        });
    }
}
