/*
 * Screen with two on/off switches, each tied to a two-letter device command, that reads their
 * current states from the connection service and writes the user's choices back. onResume requests
 * both values. onRead parses each reply as an integer, stores nonzero as on in the matching
 * original-value field, then enables and sets the switch. Each change listener relabels its switch
 * and colours the label by comparing the switch with its original value, the same comparison
 * hasUnsavedValue reports. Save sends the enabled switches on a background thread, pausing for the
 * activity's saving interval before the second, and shows a bar overlay until the work ends.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.view.base.FragmentWithConnectionService;

public class OutputsFragment extends FragmentWithConnectionService implements SettingsView {

    /**
     * Each code is used to request a value, to set it with 1 or 0, and by onRead to match replies.
     */
    private final String auxCommand = "DP";
    private final String babCustomCommand = "BB";

    private ImageButton help;
    private Switch aux;
    private TextView auxText;
    /**
     * Null until a valid reply arrives. While it is null the switch never counts as unsaved,
     * whatever its position. After a save it holds the state that was sent.
     */
    private Boolean auxOriginalValue;
    private CompoundButton.OnCheckedChangeListener auxCheckedListener;
    private Switch babCustom;
    private TextView babCustomText;
    private Boolean babCustomOriginalValue;
    private CompoundButton.OnCheckedChangeListener babCustomCheckedListener;
    private Button save;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_outputs, container, false);
        TextView deviceName = (TextView) view.findViewById(R.id.selectedDevice);
        deviceName.setText(getString(R.string.config_outputs));

        aux = (Switch)view.findViewById(R.id.aux);
        auxText = (TextView)view.findViewById(R.id.auxText);
        // The original value starts as null and the switch starts disabled, so the user cannot
        // change it before the device's value is known; onRead enables it.
        auxOriginalValue = null;
        aux.setEnabled(false);
        auxCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                auxText.setText(getString(aux.isChecked() ? R.string.on : R.string.off));
                // Status-text colour marks a change not yet saved; the accent colour marks a match
                // with the last value read or sent.
                auxText.setTextColor(getResources().getColor(isAuxUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        };
        aux.setOnCheckedChangeListener(auxCheckedListener);

        babCustom = (Switch)view.findViewById(R.id.babCustom);
        babCustomText = (TextView)view.findViewById(R.id.babCustomText);
        babCustomOriginalValue = null;
        babCustom.setEnabled(false);
        babCustomCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                babCustomText.setText(getString(babCustom.isChecked() ? R.string.on : R.string.off));
                babCustomText.setTextColor(getResources().getColor(isBabCustomUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        };
        babCustom.setOnCheckedChangeListener(babCustomCheckedListener);

        help = (ImageButton)view.findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialog.show(getActivity(), getText(R.string.config_outputs_help), true);
            }
        });

        save = (Button)view.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept for the thread below, since getActivity() gives null once the user leaves
                // the screen.
                final MainActivity activity = (MainActivity) getActivity();
                // The overlay stays up until the finally block below hides it on the UI thread,
                // which happens even if a send throws.
                activity.showBarOverlay();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only switches enabled by a received value are sent, so a switch
                            // whose state never arrived is not written.
                            if (aux.isEnabled()) {
                                final boolean auxChecked = aux.isChecked();

                                // Sending from this thread keeps any wait inside sendCommand off
                                // the UI thread.
                                connectionService.sendCommand(auxCommand, auxChecked ? 1 : 0);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Recording the sent state as the original clears the
                                        // unsaved marking for this switch. It is recorded here,
                                        // on the thread that reads it.
                                        auxOriginalValue = auxChecked;
                                        // Moves the unsaved-change colour back to the accent
                                        // colour now that the sent state matches the switch.
                                        auxText.setTextColor(activity.getResources().getColor(isAuxUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                                    }
                                });
                            }
                            if (babCustom.isEnabled()) {
                                try {
                                    // The pause runs whenever the second switch is sent, even if
                                    // the first one was skipped. An interrupt only ends the pause
                                    // early.
                                    Thread.sleep(activity.getSavingInterval());
                                } catch (InterruptedException e) {}

                                final boolean babCustomChecked = babCustom.isChecked();
                                connectionService.sendCommand(babCustomCommand, babCustomChecked ? 1 : 0);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same bookkeeping as for the first switch: the sent state
                                        // becomes the original.
                                        babCustomOriginalValue = babCustomChecked;
                                        babCustomText.setTextColor(activity.getResources().getColor(isBabCustomUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                                    }
                                });
                            }
                        } finally {
                            // Runs whether the sends succeed or throw, so the overlay is always
                            // removed.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.hideBarOverlay();
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asked again on each resume; the replies arrive later through onRead.
        connectionService.sendRequest(auxCommand);
        connectionService.sendRequest(babCustomCommand);
    }

    private boolean isAuxUnsaved() {
        // Example: original true with the switch off gives unsaved; original null gives false. The
        // Boolean is unboxed, so values are compared, not references.
        return auxOriginalValue != null && auxOriginalValue != aux.isChecked();
    }
    private boolean isBabCustomUnsaved() {
        return babCustomOriginalValue != null && babCustomOriginalValue != babCustom.isChecked();
    }

    @Override
    public boolean hasUnsavedValue() {
        return isAuxUnsaved() || isBabCustomUnsaved();
    }

    @Override
    public void onRead(Message message) {
        // Replies for any other command are ignored.
        if (auxCommand.equals(message.command)) {
            try {
                // Any nonzero integer counts as on, so "2" gives true and "0" false. A
                // non-numeric, empty or null value throws NumberFormatException.
                auxOriginalValue = Integer.parseInt(message.value) != 0;
                aux.setEnabled(true);
                // setChecked notifies the listener only when the state changes, so the listener is
                // also called directly to refresh the label when the switch already matched.
                aux.setChecked(auxOriginalValue);
                auxCheckedListener.onCheckedChanged(aux, aux.isChecked());
            } catch (NumberFormatException e) {
                // The switch keeps its previous enabled and checked state but no longer shows as
                // unsaved.
                auxOriginalValue = null;
            }
        } else if (babCustomCommand.equals(message.command)) {
            try {

                babCustomOriginalValue = Integer.parseInt(message.value) != 0;

                babCustom.setEnabled(true);
                babCustom.setChecked(babCustomOriginalValue);
                babCustomCheckedListener.onCheckedChanged(babCustom, babCustom.isChecked());
            } catch (NumberFormatException e) {
                babCustomOriginalValue = null;
            }
        }
    }

}
