/*
 * Shows one reusable dialog where the user enters a name, prefilled with a given file name, and an
 * optional comment, then passes both to a BackupDetailsConsumer. The static show method keeps a
 * single instance across calls. It makes a new one when none exists or when the owner activity
 * differs. Otherwise it hides a visible instance, stores the new file name and consumer on it, and
 * shows it. onCreate builds the views and wires the save button; onStart refills the fields when
 * the dialog starts.
 */
package com.pelrevex.configuration.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.BackupDetailsConsumer;

public class NameBackupDialog extends Dialog {

    /**
     * Shared across calls of show, so repeated requests reuse one dialog instead of stacking
     * several.
     */
    private static NameBackupDialog instance = null;

    private EditText name = null;

    private EditText comment;

    private String fileName = null;

    /** consumes name and comment provided by user */
    private BackupDetailsConsumer nameConsumer = null;


    private NameBackupDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
    }

    static public void show(
            Activity activity,
            String fileName,
            BackupDetailsConsumer nameConsumer) {
        // Captured before any replacement. The retry in the catch below runs only when this is
        // true, and because the retry clears instance first, the nested call sees false and cannot
        // retry again.
        boolean instancePresent = NameBackupDialog.instance != null;
       // A dialog of another activity would show on that activity's window, not this one.
       if (NameBackupDialog.instance == null || activity != null && NameBackupDialog.instance.getOwnerActivity() != activity) {
           NameBackupDialog.instance = new NameBackupDialog(activity);
       } else if (NameBackupDialog.isShown()) {
           // Hiding keeps the same dialog object, which is then shown again with the values of
           // this call.
           NameBackupDialog.instance.hide();
       }

        // Set before show() so that onStart and the save handler read the file name and consumer
        // of this call.
        instance.fileName = fileName;
        instance.nameConsumer = nameConsumer;
        // If showing a reused instance fails, one retry is made with a freshly created dialog; a
        // failure on a new instance is dropped silently.
        try {
            instance.show();
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            // try to recreate dialog
            if (instancePresent) {
                NameBackupDialog.instance = null;
                show(activity, fileName, nameConsumer);
            }
        }
    }

    /**
     * Reports false when no dialog has been created yet.
     */
    static public boolean isShown() {
        return NameBackupDialog.instance == null ? false : NameBackupDialog.instance.isShowing();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The file name is put back and the comment cleared, so text typed on an earlier start
        // does not carry over.
        name.setText(fileName);
        comment.setText(null);
        name.requestFocus();

        // Asks for the soft keyboard to appear so the user can type into the focused name field at
        // once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.name_backup_dialog);

        name = findViewById(R.id.name);
        if (name == null) {
            dismiss();
        }

        comment = findViewById(R.id.comment);

        View saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name keeps the dialog open and moves focus back to the name field. Only
                // a non-empty name closes the dialog and reaches the consumer.
                if (name.getText() == null || name.getText().toString() == null || name.getText().toString().isEmpty()) {
                    name.requestFocus();
                } else {
                    // The dialog is dismissed before the consumer runs, so the consumer sees it
                    // already closed.
                    dismiss();
                    if (nameConsumer != null) {
                        nameConsumer.accept(name.getText().toString(), comment.getText().toString());
                    }
                }
            }
        });
    }
}
