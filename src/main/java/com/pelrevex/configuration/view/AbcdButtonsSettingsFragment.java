/*
 * Android screen for choosing the actions of four buttons, A to D, on a connected device: it reads
 * their current settings with a "KX" request and writes changed settings back with a "KX" command.
 * Each button keeps two ints: the value chosen on screen and the value last reported by the
 * device, where -1 means unknown. Picks are made on the selector screen. A click stores the action
 * names and a label in this fragment's arguments. onCreateView later reads a "selected_item_index"
 * for the labelled button and copies it under a per-button key, so it survives later rebuilds.
 * onRead fills the device values, and saveData's worker thread waits on buttonA's monitor until
 * onRead confirms the written values.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.settings.AbcdButtonsSettings;
import com.pelrevex.configuration.view.base.SettingsFragment;

public class AbcdButtonsSettingsFragment extends SettingsFragment implements SettingsView {

    /**
     * Display names of AbcdButtonsSettings.ButtonFunction in declaration order; an index into this
     * array is the value exchanged with the device.
     */
    private String[] actionNames;
    private Button buttonA;
    /**
     * Last value the device reported for button A, or -1 before any reply; the B, C and D pairs
     * below follow the same scheme.
     */
    private int buttonAOriginalValue;
    /**
     * Value currently chosen and shown for button A; it differs from the original while a change
     * is unsaved.
     */
    private int buttonAValue;
    private Button buttonB;
    private int buttonBOriginalValue;
    private int buttonBValue;
    private Button buttonC;
    private int buttonCOriginalValue;
    private int buttonCValue;
    private Button buttonD;
    private int buttonDOriginalValue;
    private int buttonDValue;

    /**
     * True while the save thread waits, so onRead treats the next KX reply as a confirmation
     * rather than a refresh.
     */
    private boolean saveVerifying = false;
    /**
     * Written by onRead and by the save thread and read by the save thread after waking; the two
     * threads share it without locking.
     */
    private boolean savingSuccess = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_abcd_buttons, container, false);

        ((TextView) view.findViewById(R.id.selectedDevice)).setText("MCU -> " + getString(R.string.config_abcd_buttons));

        initBottomBar(view);

        setUpActionNames();

        buttonA = view.findViewById(R.id.buttonA);
        // Stays disabled until a value is known from the arguments or the device; onRead uses
        // isEnabled to decide whether to overwrite the shown value.
        buttonA.setEnabled(false);
        buttonAValue = -1;
        buttonAOriginalValue = -1;
        buttonB = view.findViewById(R.id.buttonB);
        buttonB.setEnabled(false);
        buttonBValue = -1;
        buttonBOriginalValue = -1;
        buttonC = view.findViewById(R.id.buttonC);
        buttonC.setEnabled(false);
        buttonCValue = -1;
        buttonCOriginalValue = -1;
        buttonD = view.findViewById(R.id.buttonD);
        buttonD.setEnabled(false);
        buttonDValue = -1;
        buttonDOriginalValue = -1;

        // Load values
        if (getArguments() != null) {
            // When the selector's result is for button A, record it under "button_a_new" in the
            // same arguments bundle so a later rebuild, after a pick for another button, still
            // shows it.
            if (getArguments().containsKey("value_label") && "button_a".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
                buttonAValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("button_a_new", buttonAValue);
            } else {
                // Example: pick A = 2, then pick B = 5; on that rebuild value_label is "button_b",
                // so A is restored as 2 from "button_a_new".
                buttonAValue = getArguments().containsKey("button_a_new") ? getArguments().getInt("button_a_new") : -1;
            }
        }
        if (buttonAValue >= 0) {
            buttonA.setText(getText(actionNames, buttonAValue));
            // The original was just reset to -1, so any restored pick shows colorStatusText until
            // a KX reply reports the same value.
            buttonA.setTextColor(getResources().getColor(buttonAValue == buttonAOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
            buttonA.setEnabled(true);
        }

        if (getArguments() != null) {
            if (getArguments().containsKey("value_label") && "button_b".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
                buttonBValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("button_b_new", buttonBValue);
            } else {
                buttonBValue = getArguments().containsKey("button_b_new") ? getArguments().getInt("button_b_new") : -1;
            }
        }
        if (buttonBValue >= 0) {
            buttonB.setText(getText(actionNames, buttonBValue));
            buttonB.setTextColor(getResources().getColor(buttonBValue == buttonBOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
            buttonB.setEnabled(true);
        }

        if (getArguments() != null) {
            if (getArguments().containsKey("value_label") && "button_c".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
                buttonCValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("button_c_new", buttonCValue);
            } else {
                buttonCValue = getArguments().containsKey("button_c_new") ? getArguments().getInt("button_c_new") : -1;
            }
        }
        if (buttonCValue >= 0) {
            buttonC.setText(getText(actionNames, buttonCValue));
            buttonC.setTextColor(getResources().getColor(buttonCValue == buttonCOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
            buttonC.setEnabled(true);
        }

        if (getArguments() != null) {
            if (getArguments().containsKey("value_label") && "button_d".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
                buttonDValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("button_d_new", buttonDValue);
            } else {
                buttonDValue = getArguments().containsKey("button_d_new") ? getArguments().getInt("button_d_new") : -1;
            }
        }
        if (buttonDValue >= 0) {
            buttonD.setText(getText(actionNames, buttonDValue));
            buttonD.setTextColor(getResources().getColor(buttonDValue == buttonDOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
            buttonD.setEnabled(true);
        }

        // Each label must match the one checked in the loading steps above so the selector's
        // answer lands on the right button.
        createButtonActionClickListener(buttonA, "button_a");
        createButtonActionClickListener(buttonB, "button_b");
        createButtonActionClickListener(buttonC, "button_c");
        createButtonActionClickListener(buttonD, "button_d");

        return view;
    }

    private void createButtonActionClickListener(Button button, final String valueLabel) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses this fragment's own arguments bundle so the stored "button_x_new" picks
                // travel with the selector request; a new bundle is used only when none exists.
                Bundle extras = AbcdButtonsSettingsFragment.this.getArguments();
                if (extras == null) {
                    extras = new Bundle();
                }
                extras.putStringArray("values", actionNames);
                extras.putString("value_label", valueLabel);
                // Static field telling the selector which view to return to.
                SelectorFragment.backView = Views.ABCD_BUTTONS;
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, extras);
            }
        });
    }

    @Override
    protected void runRefreshRequests() {
        // Asks the device for the four current values; the reply is handled in onRead.
        connectionService.sendRequest("KX");
        runSpecificRequests();
    }

    /**
     * Empty hook that subclasses can override to send more requests after KX.
     */
    protected void runSpecificRequests() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the device values are read again after returning from the
        // selector.
        runRefreshRequests();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean hasUnsavedValue() {
        // An unknown value on both sides (-1 and -1) counts as saved.
        return buttonBValue != buttonBOriginalValue
                || buttonAValue != buttonAOriginalValue
                || buttonCValue != buttonCOriginalValue
                || buttonDValue != buttonDOriginalValue;
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    @Override
    protected void saveData() {
        if (!hasUnsavedValue()) {
            return;
        }

        // Kept for the thread below, since getActivity() gives null once the user leaves the screen.
        final MainActivity activity = (MainActivity) getActivity();
        // Hidden again either in the failure branch or in the finally block below, never both.
        activity.showBarOverlay();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set true before the recheck so that the early return still reaches the
                    // overlay-hiding step in finally.
                    savingSuccess = true;
                    if (!hasUnsavedValue()) {
                        return;
                    }
                    savingSuccess = false;
                    // Raised before the command goes out, so the device's reply is taken as a
                    // confirmation and not as a refresh.
                    saveVerifying = true;
                    // Each int is narrowed to one byte, so a value from 128 to 255 is sent as a
                    // negative byte; onRead turns the reply back into 0 to 255 with
                    // byteToUnsignedInt.
                    connectionService.sendCommand("KX", new byte[]{(byte) buttonAValue, (byte) buttonBValue, (byte) buttonCValue, (byte) buttonDValue});

                    // buttonA's monitor is shared with onRead, whose notify ends this wait early;
                    // otherwise the thread resumes after 2000 ms.
                    synchronized (buttonA) {
                        try {
                            buttonA.wait(2000);
                        } catch (InterruptedException e) {
                            // Nothing to do
                        }
                    }
                    // Without a reply in time, the next KX reply is a refresh again.
                    saveVerifying = false;

                    // True only when onRead saw a reply matching all four values before the wait
                    // ended.
                    if (savingSuccess) {
                        // The sent values become the device values, so hasUnsavedValue turns
                        // false.
                        buttonAOriginalValue = buttonAValue;
                        buttonBOriginalValue = buttonBValue;
                        buttonCOriginalValue = buttonCValue;
                        buttonDOriginalValue = buttonDValue;

                        // Turn accent on
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buttonA.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                                buttonB.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                                buttonC.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                                buttonD.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });

                        try {
                            // Keeps the overlay up for about 500 ms so the accent change is
                            // visible before finally hides it.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // Nothing to do
                        }
                    } else {
                        // On failure the overlay is hidden here together with the dialog, because
                        // finally hides it only when savingSuccess is true.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideBarOverlay();

                                InfoDialog.show(activity, activity.getText(R.string.saving_failed), false);
                            }
                        });
                    }
                } finally {
                    // Reached on success and on the early return, whose savingSuccess was set true
                    // before returning.
                    if (savingSuccess) {
                        // Hide overlay
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideBarOverlay();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Falls back to the no-value text for -1 or any index past the table; for example, 7 with five
     * names gives that text.
     */
    private String getText(String[] values, int value) {
        if (value < 0 || value >= values.length) {
            return getString(R.string.live_view_no_value);
        } else {
            return values[value];
        }
    }

    private void setUpActionNames() {
        // One entry per ButtonFunction, so the array length bounds the valid values in getText.
        actionNames = new String[AbcdButtonsSettings.ButtonFunction.values().length];

        int index = 0;
        for (AbcdButtonsSettings.ButtonFunction function : AbcdButtonsSettings.ButtonFunction.values()) {
            actionNames[index++] = getString(function.nameId);
        }
    }

    /*
        Handle responses from Tracker
     */
    @Override
    public void onRead(Message msg) {
        // Messages without a command are ignored.
        if (msg.command == null) {
            return;
        }

        switch (msg.command) {
            case "KX":
                // A reply with fewer than four bytes is dropped, leaving the button state
                // unchanged and any waiting save to time out.
                if (msg.valueBytes == null || msg.valueBytes.length < 4) {
                    return;
                }

                if (saveVerifying) {
                    // All four echoed bytes must equal the pending choices; one mismatch marks the
                    // save as failed.
                    savingSuccess = buttonAValue == byteToUnsignedInt(msg.valueBytes[0])
                            && buttonBValue == byteToUnsignedInt(msg.valueBytes[1])
                            && buttonCValue == byteToUnsignedInt(msg.valueBytes[2])
                            && buttonDValue == byteToUnsignedInt(msg.valueBytes[3]);
                    saveVerifying = false;
                    // Wakes the save thread waiting in saveData.
                    synchronized (buttonA) {
                        buttonA.notify();
                    }
                } else {
                    try {
                        // The device value is read as unsigned, 0 to 255. A disabled button has no
                        // value yet, so it takes the device value. An enabled one keeps its shown
                        // value, whether it came from the arguments or an earlier reply, and is
                        // only recolored.
                        buttonAOriginalValue = byteToUnsignedInt(msg.valueBytes[0]);
                    } catch (NumberFormatException e) {
                        buttonAOriginalValue = -1;
                    }
                    // Just keep value selected by user, but turn font to accent (or set unspecified if default value)
                    if (!buttonA.isEnabled()) {
                        buttonA.setText(getText(actionNames, buttonAOriginalValue));
                        buttonAValue = buttonAOriginalValue;
                    }
                    // Enabling here marks the value as known, so later refreshes leave the shown
                    // value alone.
                    buttonA.setEnabled(true);
                    // Accent when the shown value equals the device value, status color when it is
                    // a pending change.
                    buttonA.setTextColor(getResources().getColor(buttonAValue == buttonAOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));

                    try {
                        // Button B follows the same steps as A using the second byte.
                        buttonBOriginalValue = byteToUnsignedInt(msg.valueBytes[1]);
                    } catch (NumberFormatException e) {
                        buttonBOriginalValue = -1;
                    }
                    // Just keep value selected by user, but turn font to accent (or set unspecified if default value)
                    if (!buttonB.isEnabled()) {
                        buttonB.setText(getText(actionNames, buttonBOriginalValue));
                        buttonBValue = buttonBOriginalValue;
                    }
                    buttonB.setEnabled(true);
                    buttonB.setTextColor(getResources().getColor(buttonBValue == buttonBOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));

                    try {
                        // Button C uses the third byte.
                        buttonCOriginalValue = byteToUnsignedInt(msg.valueBytes[2]);
                    } catch (NumberFormatException e) {
                        buttonCOriginalValue = -1;
                    }
                    // Just keep value selected by user, but turn font to accent (or set unspecified if default value)
                    if (!buttonC.isEnabled()) {
                        buttonC.setText(getText(actionNames, buttonCOriginalValue));
                        buttonCValue = buttonCOriginalValue;
                    }
                    buttonC.setEnabled(true);
                    buttonC.setTextColor(getResources().getColor(buttonCValue == buttonCOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
                    try {
                        // Button D uses the fourth byte.
                        buttonDOriginalValue = byteToUnsignedInt(msg.valueBytes[3]);
                    } catch (NumberFormatException e) {
                        buttonDOriginalValue = -1;
                    }
                    // Just keep value selected by user, but turn font to accent (or set unspecified if default value)
                    if (!buttonD.isEnabled()) {
                        buttonD.setText(getText(actionNames, buttonDOriginalValue));
                        buttonDValue = buttonDOriginalValue;
                    }
                    buttonD.setEnabled(true);
                    buttonD.setTextColor(getResources().getColor(buttonDValue == buttonDOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
                }
                break;
        }
    }

    protected int byteToUnsignedInt(byte b) {
        // Masks away sign extension, for example byte -56 becomes 200.
        return 0xFF & b;
    }
}
