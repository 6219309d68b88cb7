/*
 * Lists error and warning messages received as "ER" replies. Each resume or refresh clears the
 * list and sends the "ER" request, and every reply with that command appends one coloured line.
 * The list therefore shows the replies received since the last request. The bottom bar's save
 * button is relabelled to clear the errors: after a confirmation it sends the "ER" command with no
 * value and empties the list.
 */
package com.pelrevex.configuration.view;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.view.base.SettingsFragment;

public class ErrorsMcuFragment extends SettingsFragment {
    private LinearLayout errorsList;
    /**
     * Used both as the request that lists errors and, sent as a command with a null value, to
     * clear them.
     */
    private final String errorCommand = "ER";

    /**
     * Background for lines starting with e or E; wColor is for lines starting with w or W.
     */
    private int eColor = Color.rgb(255, 102, 0);
    private int wColor = Color.rgb(102, 101, 254);


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_errors, container, false);
        ((TextView) rootView.findViewById(R.id.selectedDevice)).setText(getString(R.string.config_errors));
        initBottomBar(rootView);

        errorsList = rootView.findViewById(R.id.errorsList);

        return rootView;
    }

    public void onResume() {
        super.onResume();
        // Relabels the inherited save button, so saveData acts as the clear action.
        save.setText(R.string.config_errors_clear);
        // Clearing before the request stops the new round of replies from adding to the old list.
        errorsList.removeAllViews();
        connectionService.sendRequest(errorCommand);
    }

    protected void runRefreshRequests() {
        errorsList.removeAllViews();
        connectionService.sendRequest(errorCommand);
    }

    @Override
    protected void saveData() {
        // Nothing is sent unless the user confirms; No just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.config_errors_clear_confirm)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                connectionService.sendCommand(errorCommand, (String) null);
                                errorsList.removeAllViews();
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .show();
    }


    protected CharSequence getHelpText() {
        return null;
    }

    public void onRead(Message message) {
        if (errorCommand.equals(message.command)) {
            TextView errorText = new TextView(errorsList.getContext());
            errorText.setText(message.value);
            errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // Padding and margins are plain pixels, not dp, unlike the 20 sp text size.
            errorText.setPadding(18, 12, 18, 15);
            // The first non-blank letter picks the colour, and other lines get no background;
            // message.value must not be null here.
            if (message.value.trim().startsWith("w") || message.value.trim().startsWith("W")) {
                errorText.setBackgroundColor(wColor);
            } else if (message.value.trim().startsWith("e") || message.value.trim().startsWith("E")) {
                errorText.setBackgroundColor(eColor);
            }

            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);

            margin.setMargins(0, 0, 0, 15);
            errorsList.addView(errorText, margin);
        }
    }
}
