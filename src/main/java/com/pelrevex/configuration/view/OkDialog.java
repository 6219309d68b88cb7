/*
 * Shows a non-cancelable alert with a title, a message and an OK button, and reports RESULT_OK to
 * a target fragment through onActivityResult. The static show puts the title and message into the
 * arguments bundle, and onCreateDialog reads them back from there. The target is the first
 * fragment of the given manager, with request code 10.
 */
package com.pelrevex.configuration.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class OkDialog extends DialogFragment {

    public static final String ARG_TITLE = "OkDialog.Title";
    public static final String ARG_MESSAGE = "OkDialog.Message";

    public static void show(String title, String message, FragmentManager fragmentManager) {
        DialogFragment dialog = new OkDialog();
        Bundle args = new Bundle();
        args.putString(OkDialog.ARG_TITLE, title);
        args.putString(OkDialog.ARG_MESSAGE, message);
        dialog.setArguments(args);
        // get(0) throws when the manager holds no fragments.
        dialog.setTargetFragment(fragmentManager.getFragments().get(0), 10);
        dialog.show(fragmentManager, "tag");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        // With cancelable set to false, back presses and outside touches do not close the dialog,
        // so it closes only through OK or a programmatic dismiss.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Runs on every dismissal, including the one that follows pressing OK, so
                        // the target can receive RESULT_OK from this listener and from the button.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                })
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                });
        return builder.create();
    }
}
