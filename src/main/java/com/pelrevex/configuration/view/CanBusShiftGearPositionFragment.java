/*
 * Shows and edits a set of hardware settings: a frame ID typed as hex digits, a read byte chosen
 * on a selector screen, and four gear byte values, plus three live readings polled on a timer.
 * Each hardware reply reaches onRead, which stores it as the setting's hardware value and fills
 * the control on the first reading, while user edits are held separately and colored when they
 * differ. Edits survive a trip to the selector by being packed into the fragment arguments, which
 * onCreateView and onResume read back. saveData writes each changed value in a fixed order on the
 * polling executor and waits for onRead to confirm each echoed reply through the shared
 * saveVerifying fields and a wait/notify on that control.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Each setting keeps two values, one last read from or written to the hardware and one being
 * edited. A control is drawn in colorAccentLight when the two agree and in colorStatusText when
 * they differ, and hasUnsavedValue compares the same pairs.
 */
public class CanBusShiftGearPositionFragment extends SettingsFragment implements SettingsView {
    // commands sent to the hardware
    private final String presentReadingCommand = "HC";
    private final String frameIdDetectionCommand = "H0";
    private final String readByteReadingCommand = "H1";
    // request period, when data from the hardware is refreshed
    private final long requestPeriod = 320;

    // thread service for scheduled refreshing data from the hardware
    private ScheduledExecutorService executorService;
    // periodical request being run by the executor service
    private Runnable request;

    // temporary data to handle the change of values in controls
    private Integer frameIdLength = null;

    // text view with present reading
    private TextView presentReading;
    // text view with frame detection result
    private TextView frameDetection;
    // input field with frame ID
    private EditText frameId;
    // original value of the frame ID (as hex string with the current length of frame ID fetched from the hardware)
    private String frameIdOriginalValue;
    // button which allows selecting the readByte
    private Button readByte;
    // selected item index value of the readByte
    private int readByteValue;
    // original selected item index value of the readByte
    private int readByteOriginalValue;
    // text view with the readByte reading
    private TextView readByteReading;
    // predefined values to select in the readByte button
    private String[] byteValues;

    // edit text for the gear 1 byte
    private GearByte gear1ByteValue;
    // edit text for the gear 2 byte
    private GearByte gear2ByteValue;
    // edit text for the gear 3 byte
    private GearByte gear3ByteValue;
    // edit text for the gear 4 byte
    private GearByte gear4ByteValue;

    // if frame ID/byte value has been correctly saved
    private boolean saveVerifying = false;
    // command whose reply is awaited as the confirmation while saveVerifying is set
    private String saveVerifyingCommand = null;
    /**
     * Outcome of the save step in progress. Each step sets it false before writing, and only
     * onRead sets it back from a matching reply. The finally block in saveData reads it to decide
     * whether to hide the overlay, because on failure the dialog runnable hides it instead.
     */
    private boolean savingSuccess = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_can_bus_shift_gear_position, container, false);

        ((TextView) rootView.findViewById(R.id.selectedDevice)).setText(
                "MCU -> " + getString(R.string.config_can_bus) + " -> " + getString(R.string.config_can_bus_shift_gear));

        initBottomBar(rootView);

        // Must run before the read byte label is set further down, since getText indexes into
        // byteValues.
        setUpByteValues();

        presentReading = rootView.findViewById(R.id.presentReading);

        frameId = rootView.findViewById(R.id.frameId);
        frameId.setEnabled(false);
        // Both are reset so a rebuilt view starts with no known frame ID until the arguments or a
        // hardware reply supply one. With the length null, the watcher leaves the text restored
        // from the arguments untouched.
        frameIdOriginalValue = null;
        frameIdLength = null;
        // Keeps the field at exactly frameIdLength hex digits while the user types, and moves the
        // cursor to match.
        frameId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Until the digit count is known, no padding or trimming is done.
                if (frameIdLength == null) return;
                String frameIdStr = frameId.getText().toString();

                int sel = frameId.getSelectionEnd();
                // When the text is too long, a leading zero is dropped, so a digit typed in front
                // shifts the padded digits left; otherwise the extra characters at the end are
                // cut. With length 3, "01F" plus "4" typed at the end gives "01F4", which becomes
                // "1F4" with the cursor at min(3, 4-1)=3. "1F4" plus "5" gives "1F45", which is
                // cut to "1F4".
                if (frameIdStr.length() > frameIdLength) {
                    if (frameIdStr.startsWith("0")) {
                        // setText re-enters this watcher. The second pass finds the right length
                        // and only updates the argument and the color.
                        frameId.setText(frameIdStr.substring(1, frameIdStr.length()));
                        frameId.setSelection(Math.min(frameIdLength, sel - 1));
                    } else {
                        frameId.setText(frameIdStr.substring(0, frameIdLength));
                        frameId.setSelection(Math.min(frameIdLength, sel));
                    }
                } else if (frameIdStr.length() < frameIdLength) {
                    // When the text is too short, it is left-padded with zeros. With length 3 and
                    // text "1F", "000000001F".substring(8-3+2=7) gives "01F", and the cursor moves
                    // right by the one added digit.
                    frameId.setText(("00000000" + frameIdStr).substring(8 - frameIdLength + frameIdStr.length()));
                    frameId.setSelection(Math.min(frameIdLength, frameIdLength - frameIdStr.length() + sel));
                }

                Bundle args = getArguments();
                if (args == null) args = new Bundle();
                // The typed text is kept under frame_id_new so that onCreateView can put it back
                // when the view is rebuilt after the selector.
                args.putString("frame_id_new", frameId.getText().toString());
                frameId.setTextColor(getResources().getColor(
                        (frameIdOriginalValue != null && frameIdOriginalValue.equals(frameId.getText().toString()))
                                ? R.color.colorAccentLight
                                : R.color.colorStatusText));
            }
        });

        // frameIdLength is still null here, so the watcher leaves this restored text exactly as it
        // was stored.
        if (getArguments() != null && getArguments().containsKey("frame_id_new")) {
            frameId.setText(getArguments().getString("frame_id_new"));
            frameId.setEnabled(true);
        }

        frameDetection = rootView.findViewById(R.id.frameDetection);
        frameDetection.setText(null);

        // The hardware value and the digit count are restored only as a pair. Once both are set,
        // the color compares the restored text with the hardware value.
        if (getArguments() != null && getArguments().containsKey("frame_id_ori") && getArguments().containsKey("frame_id_len")) {
            frameIdOriginalValue = getArguments().getString("frame_id_ori");
            frameIdLength = getArguments().getInt("frame_id_len");
            frameId.setEnabled(true);
            frameId.setTextColor(getResources().getColor((frameIdOriginalValue != null && frameIdOriginalValue.equals(frameId.getText().toString()))
                    ? R.color.colorAccentLight
                    : R.color.colorStatusText));
        }

        readByte = rootView.findViewById(R.id.readByte);
        readByte.setEnabled(false);
        // -1 means no value is known. hasUnsavedValue compares these as plain ints, so both at -1
        // counts as unchanged.
        readByteValue = -1;
        readByteOriginalValue = -1;

        readByteReading = rootView.findViewById(R.id.readByteReading);
        readByteReading.setText(null);
        if (getArguments() != null) {
            // A returned selection is recognized by value_label can_read_byte and copied to
            // can_read_byte_new, so later rebuilds from the same arguments keep it. Otherwise an
            // earlier edit stored under can_read_byte_new is used, if there is one.
            if (getArguments().containsKey("value_label") && "can_read_byte".equals(getArguments().getString("value_label"))
                    && getArguments().containsKey("selected_item_index")) {
                readByteValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("can_read_byte_new", readByteValue);
            } else {
                readByteValue = getArguments().containsKey("can_read_byte_new")
                        ? getArguments().getInt("can_read_byte_new")
                        : -1;
            }
            if (getArguments().containsKey("can_read_byte_ori")) {
                readByteOriginalValue = getArguments().getInt("can_read_byte_ori");
            }
        }
        // Only a known value enables the button here; otherwise it stays disabled until the first
        // HB reply reaches onRead.
        if (readByteValue >= 0) {
            readByte.setText(getText(byteValues, readByteValue));
            readByte.setTextColor(getResources().getColor(readByteValue != readByteOriginalValue ? R.color.colorStatusText : R.color.colorAccentLight));
            readByte.setEnabled(true);
        }
        readByte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Everything entered so far is packed into the arguments, because this fragment is
                // replaced by the selector and rebuilt from them on return. Gear values are
                // included only for fields already filled from the hardware; a cleared field,
                // which saves nothing, is stored as its hardware value.
                Bundle args = getArguments();
                if (args == null) args = new Bundle();
                args.putStringArray("values", byteValues);
                args.putString("value_label", "can_read_byte");
                args.putInt("can_read_byte_ori", readByteOriginalValue);
                args.putInt("can_read_byte_new", readByteValue);
                // The hardware frame ID and its length are stored only when known, so a rebuild
                // restores them only as a pair.
                if (frameIdOriginalValue != null) {
                    args.putString("frame_id_ori", frameIdOriginalValue);
                }
                if (frameIdLength != null) {
                    args.putInt("frame_id_len", frameIdLength);
                }
                // Being enabled is the test for a filled field: onRead enables a gear field only
                // after a parsable reading, and onResume only when a value was restored for it.
                if (gear1ByteValue.textValue.isEnabled()) {
                    args.putInt("gear_1_new", gear1ByteValue.value != null ? gear1ByteValue.value : gear1ByteValue.originalValue);
                    args.putInt("gear_1_ori", gear1ByteValue.originalValue);
                }
                if (gear2ByteValue.textValue.isEnabled()) {
                    args.putInt("gear_2_new", gear2ByteValue.value != null ? gear2ByteValue.value : gear2ByteValue.originalValue);
                    args.putInt("gear_2_ori", gear2ByteValue.originalValue);
                }
                if (gear3ByteValue.textValue.isEnabled()) {
                    args.putInt("gear_3_new", gear3ByteValue.value != null ? gear3ByteValue.value : gear3ByteValue.originalValue);
                    args.putInt("gear_3_ori", gear3ByteValue.originalValue);
                }
                if (gear4ByteValue.textValue.isEnabled()) {
                    args.putInt("gear_4_new", gear4ByteValue.value != null ? gear4ByteValue.value : gear4ByteValue.originalValue);
                    args.putInt("gear_4_ori", gear4ByteValue.originalValue);
                }
                // Records this view in SelectorFragment.backView, then opens the selector with the
                // packed arguments.
                SelectorFragment.backView = Views.CAN_BUS_SHIFT_GEAR_POSITION;
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, args);
            }
        });

        // The holders must exist before onResume and onRead touch them. The click listener above
        // reads them only when clicked, so creating them after it is fine.
        gear1ByteValue = new GearByte(rootView.findViewById(R.id.gear1Byte));
        gear2ByteValue = new GearByte(rootView.findViewById(R.id.gear2Byte));
        gear3ByteValue = new GearByte(rootView.findViewById(R.id.gear3Byte));
        gear4ByteValue = new GearByte(rootView.findViewById(R.id.gear4Byte));

        prepareEditText(gear1ByteValue);
        prepareEditText(gear2ByteValue);
        prepareEditText(gear3ByteValue);
        prepareEditText(gear4ByteValue);

        return rootView;
    }

    /**
     * Sets up one gear field. It starts disabled until a hardware value arrives, and each user
     * edit is parsed into byteValue.value, clamped to 0..255.
     */
    private void prepareEditText(final GearByte byteValue) {
        byteValue.textValue.setEnabled(false);

        byteValue.textValue.setSelectAllOnFocus(true);

        byteValue.textValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving an empty field shows the no-value text. The watcher treats that text
                // like an empty field, so value is null and nothing is saved for the field.
                if (!hasFocus && (byteValue.textValue.getText() == null || byteValue.textValue.getText().length() == 0)) {
                    byteValue.textValue.setText(getResources().getString(R.string.live_view_no_value));
                }
            }
        });

        byteValue.textValue.addTextChangedListener(new TextWatcher() {
            // Read once when the watcher is built, so it can be compared with the field text on
            // every edit.
            private final String noValue = getResources().getString(R.string.live_view_no_value);
            private String beforeText = null;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Only edits in a focused field are tracked. Text that onRead sets on an unfocused
                // field does not change value, which is why onRead assigns value itself.
                if (!byteValue.textValue.isFocused()) return;
                beforeText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!byteValue.textValue.isFocused()) return;

                if (editable.length() != 0 && !noValue.equals(editable.toString())) {
                    int newIntValue;
                    try {
                        // Parsing as a double accepts input such as "12.5", which the cast
                        // truncates to 12. Any unparsable text, such as a lone "-", is replaced by
                        // the text seen before the edit.
                        newIntValue = (int)Double.parseDouble(editable.toString());
                    } catch (NumberFormatException e) {
                        byteValue.textValue.setText(beforeText);
                        return;
                    }
                    // Out-of-range input is replaced by the nearest bound, and the cursor goes to
                    // the end. That setText re-enters this watcher, which then stores the bound.
                    // For example, typing "300" gives "255" and a value of 255.
                    if (newIntValue < 0) {
                        byteValue.textValue.setText("0");
                        byteValue.textValue.setSelection(byteValue.textValue.getText().length());
                    } else if (newIntValue > 255) {
                        byteValue.textValue.setText("255");
                        byteValue.textValue.setSelection(byteValue.textValue.getText().length());
                    } else {
                        byteValue.value = newIntValue;
                        byteValue.textValue.setTextColor(getResources().getColor(
                                byteValue.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                    }
                } else {
                    // A null value makes isValueUnsaved false, so a cleared field keeps its
                    // hardware value and is skipped by saveData.
                    byteValue.value = null;
                    byteValue.textValue.setTextColor(getResources().getColor(
                            byteValue.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                }
            }
        });
    }

    /**
     * Asks once for every stored setting; each reply is handled by onRead. CI gives the frame ID
     * digit count, HF the frame ID, HB the read byte selection, and H2 to H5 the four gear bytes.
     * If an HF reply is handled before the CI one, the CI branch pads or trims the stored frame ID
     * afterwards.
     */
    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest("CI");
        connectionService.sendRequest("HF");
        connectionService.sendRequest("HB");
        connectionService.sendRequest("H2");
        connectionService.sendRequest("H3");
        connectionService.sendRequest("H4");
        connectionService.sendRequest("H5");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // periodical requests, run later with ScheduledExecutorService
        request = new Runnable() {
            // Requests the three live readings with 50 ms gaps between them. Their replies are
            // shown by onRead and never count as saved values.
            public void run() {
                connectionService.sendRequest(presentReadingCommand);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                connectionService.sendRequest(frameIdDetectionCommand);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                connectionService.sendRequest(readByteReadingCommand);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause shuts the executor down, and a shut-down executor accepts no new tasks, so each
        // resume after a pause makes a new one.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // With no arguments, the visit starts fresh: the gear fields are emptied and every setting
        // is read from the hardware. With arguments, the view is coming back from the selector and
        // the gear edits are restored from them; no refresh is requested in that branch.
        if (getArguments() == null) {
            gear1ByteValue.clear();
            gear2ByteValue.clear();
            gear3ByteValue.clear();
            gear4ByteValue.clear();
            runRefreshRequests();
        } else {
            if (getArguments().containsKey("gear_1_new")) {
                // An entry under gear_1_new exists only for a field that was enabled when the
                // arguments were packed, so the field is enabled again.
                gear1ByteValue.value = getArguments().getInt("gear_1_new");
                gear1ByteValue.textValue.setEnabled(true);
            }
            if (getArguments().containsKey("gear_1_ori")) {
                // The new value is restored before this, so the color compares both restored
                // values.
                gear1ByteValue.originalValue = getArguments().getInt("gear_1_ori");
                gear1ByteValue.textValue.setTextColor(getResources().getColor(
                        gear1ByteValue.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
            if (getArguments().containsKey("gear_2_new")) {
                gear2ByteValue.value = getArguments().getInt("gear_2_new");
                gear2ByteValue.textValue.setEnabled(true);
            }
            if (getArguments().containsKey("gear_2_ori")) {
                gear2ByteValue.originalValue = getArguments().getInt("gear_2_ori");
                gear2ByteValue.textValue.setTextColor(getResources().getColor(
                        gear2ByteValue.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
            if (getArguments().containsKey("gear_3_new")) {
                gear3ByteValue.value = getArguments().getInt("gear_3_new");
                gear3ByteValue.textValue.setEnabled(true);
            }
            if (getArguments().containsKey("gear_3_ori")) {
                gear3ByteValue.originalValue = getArguments().getInt("gear_3_ori");
                gear3ByteValue.textValue.setTextColor(getResources().getColor(
                        gear3ByteValue.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
            if (getArguments().containsKey("gear_4_new")) {
                gear4ByteValue.value = getArguments().getInt("gear_4_new");
                gear4ByteValue.textValue.setEnabled(true);
            }
            if (getArguments().containsKey("gear_4_ori")) {
                gear4ByteValue.originalValue = getArguments().getInt("gear_4_ori");
                gear4ByteValue.textValue.setTextColor(getResources().getColor(
                        gear4ByteValue.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        }
        // Polling starts at once and repeats requestPeriod ms after each run ends. A save
        // submitted by saveData runs on this same single thread, so polling runs and save steps
        // never run at the same time.
        executorService.scheduleWithFixedDelay(request, 0, requestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling. A save already queued or running still goes to its end, with its
        // pauses between commands.
        executorService.shutdown();
    }

    @Override
    public boolean hasUnsavedValue() {
        // The frame ID counts as changed only once its hardware value is known. A gear counts only
        // when both of its values are known and differ, as GearByte.isValueUnsaved requires.
        return (frameIdOriginalValue != null && !frameIdOriginalValue.equals(frameId.getText().toString()))
                || readByteValue != readByteOriginalValue
                || gear1ByteValue.isValueUnsaved()
                || gear2ByteValue.isValueUnsaved()
                || gear3ByteValue.isValueUnsaved()
                || gear4ByteValue.isValueUnsaved();
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    @Override
    protected void saveData() {
        // With nothing to write, no overlay is shown and no task is started.
        if (!hasUnsavedValue()) return;
        // Kept for the task below, since getActivity() gives null once the user leaves the screen.
        final MainActivity activity = (MainActivity) getActivity();
        // The overlay stays up until the task hides it: in the finally block after success, or in
        // the failure dialog runnable.
        activity.showBarOverlay();
        // Runs off the UI thread because each step blocks while waiting for its reply. The order
        // is read byte, frame ID, then gears 1 to 4, and the first failed step ends the run.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starts true so that a run in which no step applies ends as a success. Each
                    // step that writes sets it false first.
                    savingSuccess = true;
                    if (readByteValue != readByteOriginalValue) {
                        // The flags and the command are set before the command is sent, so the
                        // reply to that command, and to no other, is treated as a verification and
                        // not as a fresh hardware reading.
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = "HB";
                        connectionService.sendCommand("HB", readByteValue);
                        // wait needs the lock on the same object that onRead notifies after
                        // checking the HB reply. A timeout after 2000 ms with no matching reply
                        // leaves savingSuccess false.
                        synchronized (readByte) {
                            try {
                                readByte.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }
                        // A failed step returns at once, so later values are not written. The
                        // finally block then clears saveVerifying and, with savingSuccess false,
                        // leaves hiding the overlay to the dialog runnable.
                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity,
                                            activity.getText(R.string.saving_failed),
                                            false);
                                }
                            });
                            return;
                        } else {
                            // Taking the written value as the hardware value makes hasUnsavedValue
                            // false for this setting.
                            readByteOriginalValue = readByteValue;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    readByte.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                                }
                            });
                        }
                        try {
                            // Leaves 500 ms before the next write. The gear steps pause the same
                            // way before their own writes.
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // The text is written as four bytes built by fromHexString. onRead confirms
                    // the step by normalizing the echoed bytes to frameIdLength digits and
                    // comparing them with the field text.
                    if (frameIdOriginalValue != null && !frameIdOriginalValue.equals(frameId.getText().toString())) {
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = "HF";
                        connectionService.sendCommand("HF", fromHexString(frameId.getText().toString()));
                        synchronized (frameId) {
                            try {
                                frameId.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity,
                                            activity.getText(R.string.saving_failed),
                                            false);
                                }
                            });
                            return;
                        } else {
                            // Read from the field again, so the stored value is the same text that
                            // onRead compared.
                            frameIdOriginalValue = frameId.getText().toString();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    frameId.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                                }
                            });
                        }
                    }
                    // Example: with only gear 2 changed, the read byte, frame ID and gear 1 steps
                    // are skipped. After a 500 ms pause, H3 is sent with the new value and the
                    // task waits up to 2000 ms for the H3 reply.
                    if (gear1ByteValue.isValueUnsaved()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = "H2";
                        // value is not null here, because isValueUnsaved requires both values to
                        // be known.
                        connectionService.sendCommand("H2", gear1ByteValue.value);
                        synchronized (gear1ByteValue.textValue) {
                            try {
                                gear1ByteValue.textValue.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity,
                                            activity.getText(R.string.saving_failed),
                                            false);
                                }
                            });
                            return;
                        } else {
                            // After this, the gear counts as saved, and a later reading from the
                            // hardware will set the same value again.
                            gear1ByteValue.originalValue = gear1ByteValue.value;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    gear1ByteValue.textValue.setTextColor(activity.getResources().getColor(
                                            R.color.colorAccentLight));
                                }
                            });
                        }
                    }
                    if (gear2ByteValue.isValueUnsaved()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = "H3";
                        connectionService.sendCommand("H3", gear2ByteValue.value);
                        synchronized (gear2ByteValue.textValue) {
                            try {
                                gear2ByteValue.textValue.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity,
                                            activity.getText(R.string.saving_failed),
                                            false);
                                }
                            });
                            return;
                        } else {
                            gear2ByteValue.originalValue = gear2ByteValue.value;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    gear2ByteValue.textValue.setTextColor(activity.getResources().getColor(
                                            R.color.colorAccentLight));
                                }
                            });
                        }
                    }
                    if (gear3ByteValue.isValueUnsaved()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = "H4";
                        connectionService.sendCommand("H4", gear3ByteValue.value);
                        synchronized (gear3ByteValue.textValue) {
                            try {
                                gear3ByteValue.textValue.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity,
                                            activity.getText(R.string.saving_failed),
                                            false);
                                }
                            });
                            return;
                        } else {
                            gear3ByteValue.originalValue = gear3ByteValue.value;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    gear3ByteValue.textValue.setTextColor(activity.getResources().getColor(
                                            R.color.colorAccentLight));
                                }
                            });
                        }
                    }
                    if (gear4ByteValue.isValueUnsaved()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = "H5";
                        connectionService.sendCommand("H5", gear4ByteValue.value);
                        synchronized (gear4ByteValue.textValue) {
                            try {
                                gear4ByteValue.textValue.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity,
                                            activity.getText(R.string.saving_failed),
                                            false);
                                }
                            });
                            return;
                        } else {
                            gear4ByteValue.originalValue = gear4ByteValue.value;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    gear4ByteValue.textValue.setTextColor(activity.getResources().getColor(
                                            R.color.colorAccentLight));
                                }
                            });
                        }
                    }
                    // call saving specific config data of the view extending this class
                    saveSpecificData();
                } finally {
                    // Cleared on every exit, including a failure or an exception, so later replies
                    // are taken as plain hardware readings again.
                    saveVerifying = false;
                    // unblock the user which started the saving process, in case of success
                    if (savingSuccess) activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.hideBarOverlay();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the executor thread after every listed write has succeeded and before the overlay is
     * hidden. It is empty here.
     */
    protected void saveSpecificData() {
    }

    private void setUpByteValues() {
        // Index 0 is the no-value text and indexes 1 to 8 hold the digits 1 to 8, so the stored
        // selection index equals the digit shown.
        byteValues = new String[]{getString(R.string.live_view_no_value), "1", "2", "3", "4", "5", "6", "7", "8"};
    }

    /**
     * An out-of-range index, such as -1 for no known value, falls back to the no-value text, the
     * same text as index 0.
     */
    private String getText(String[] values, int index) {
        if (index >= 0 && index < values.length) {
            return values[index];
        } else {
            return getString(R.string.live_view_no_value);
        }
    }

    @Override
    public void onRead(Message message) {
        // For the commands a save writes, a reply whose command matches saveVerifyingCommand while
        // saveVerifying is set is a confirmation: it sets savingSuccess, clears saveVerifying and
        // notifies the waiting save task. Any other reply is taken as a fresh hardware value.
        if (message.command == null) return;
        if (presentReadingCommand.equals(message.command)) {
            try {
                // The reply is parsed and reformatted as a decimal integer, so "042" shows as
                // "42". Unparsable text shows the no-value string.
                presentReading.setText(String.format("%d", Integer.parseInt(message.value)));
            } catch (NumberFormatException e) {
                presentReading.setText(getString(R.string.live_view_no_value));
            }
        } else if ("HF".equals(message.command)
                && message.valueBytes != null && message.valueBytes.length == 4) {
            // HF replies are used only when they carry exactly four value bytes.
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                // Example: the bytes 00 00 01 F4 give "1f4" from toHexString, which is padded to
                // "000001f4" when frameIdLength is 8. The trimming follows the same rule as the
                // watcher in onCreateView.
                String frameIdNew = toHexString(message.valueBytes);
                if (frameIdLength != null) {
                    if (frameIdNew.length() > frameIdLength) {
                        if (frameIdNew.startsWith("0")) {
                            frameIdNew = frameIdNew.substring(1, frameIdNew.length());
                        } else {
                            frameIdNew = frameIdNew.substring(0, frameIdLength);
                        }
                    } else if (frameIdNew.length() < frameIdLength) {
                        frameIdNew = ("00000000" + frameIdNew).substring(8 - frameIdLength + frameIdNew.length());
                    }
                }
                // The comparison is between strings, so it is case-sensitive, and toHexString
                // yields lowercase digits.
                savingSuccess = frameId.getText().toString().equals(frameIdNew);
                saveVerifying = false;
                synchronized (frameId) {
                    frameId.notify();
                }
            } else {
                // Trimming here keeps the last frameIdLength digits. The field is filled and
                // enabled only while it is still disabled, so later readings update the hardware
                // value and the color but never overwrite an edit.
                frameIdOriginalValue = toHexString(message.valueBytes);
                if (frameIdLength != null) {
                    if (frameIdOriginalValue.length() > frameIdLength) {
                        frameIdOriginalValue = frameIdOriginalValue.substring(
                                frameIdOriginalValue.length() - frameIdLength,
                                frameIdOriginalValue.length());
                    } else if (frameIdOriginalValue.length() < frameIdLength) {
                        frameIdOriginalValue = ("00000000" + frameIdOriginalValue).substring(8 - frameIdLength + frameIdOriginalValue.length());
                    }
                    if (!frameId.isEnabled()) {
                        frameId.setText(frameIdOriginalValue);
                        frameId.setEnabled(true);
                    }
                }
                frameId.setTextColor(getResources().getColor((frameIdOriginalValue != null && frameIdOriginalValue.equals(frameId.getText().toString()))
                        ? R.color.colorAccentLight
                        : R.color.colorStatusText));
            }
        } else if (frameIdDetectionCommand.equals(message.command)) {
            try {
                // Any non-zero number counts as detected. Unparsable text blanks the label.
                boolean detected = Integer.parseInt(message.value) != 0;
                frameDetection.setText(detected ? R.string.config_can_bus_frame_id_detected : R.string.config_can_bus_frame_id_not_detected);
                frameDetection.setTextColor(getResources().getColor(detected ? R.color.good : R.color.bad));
            } catch (NumberFormatException e) {
                frameDetection.setText(null);
            }
        } else if ("CI".equals(message.command)) {
            try {
                // The reply is read as a code: 0 sets 3 hex digits and 1 sets 8. Any other number,
                // or unparsable text, leaves the length null, which turns off padding in the
                // watcher.
                frameIdLength = Integer.parseInt(message.value);
            } catch (NumberFormatException e) {
                frameIdLength = null;
            }
            if (frameIdLength != null) {
                if (frameIdLength == 0) {
                    frameIdLength = 3;
                } else if (frameIdLength == 1) {
                    frameIdLength = 8;
                } else {
                    frameIdLength = null;
                }

                // A frame ID stored before the length was known is brought to that length here,
                // and the field is filled if it is still disabled. For example, "1f4" with a
                // length of 8 becomes "000001f4".
                if (frameIdLength != null && frameIdOriginalValue != null) {
                    if (frameIdOriginalValue.length() > frameIdLength) {
                        frameIdOriginalValue = frameIdOriginalValue.substring(frameIdOriginalValue.length() - frameIdLength, frameIdOriginalValue.length());
                    } else if (frameIdOriginalValue.length() < frameIdLength) {
                        frameIdOriginalValue = ("00000000" + frameIdOriginalValue).substring(8 - frameIdLength + frameIdOriginalValue.length());
                    }
                    if (!frameId.isEnabled()) {
                        frameId.setText(frameIdOriginalValue);
                        frameId.setEnabled(true);
                    }
                }

                if (frameIdOriginalValue != null) {
                    frameId.setTextColor(getResources().getColor((frameIdOriginalValue != null && frameIdOriginalValue.equals(frameId.getText().toString()))
                            ? R.color.colorAccentLight
                            : R.color.colorStatusText));
                }
            }

        } else if ("HB".equals(message.command)) {
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                try {
                    // Success only when the echoed number equals the selection index that was
                    // written. An unparsable reply counts as failure.
                    savingSuccess = readByteValue == Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (readByte) {
                    readByte.notify();
                }
            } else {
                try {
                    // An unparsable reply gives -1, which getText shows as the no-value text.
                    readByteOriginalValue = Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    readByteOriginalValue = -1;
                }
                // The button is disabled only until the first reading, so the edited value and the
                // label are taken from the hardware just once.
                if (!readByte.isEnabled()) {
                    readByte.setText(getText(byteValues, readByteOriginalValue));
                    readByteValue = readByteOriginalValue;
                }
                readByte.setEnabled(true);
                readByte.setTextColor(getResources().getColor(
                        readByteValue == readByteOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
            }
        } else if (readByteReadingCommand.equals(message.command)) {
            // With bytes present, they are shown through toHexString, which gives an empty string
            // for fewer than four bytes. Without bytes, the raw reply text is shown.
            if (message.valueBytes != null && message.valueBytes.length > 0) {
                readByteReading.setText(toHexString(message.valueBytes));
            } else {
                readByteReading.setText(message.value);
            }
        } else if ("H2".equals(message.command)) {
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                try {
                    // value is an Integer and parseInt returns an int, so == unboxes value and
                    // compares numbers.
                    savingSuccess = gear1ByteValue.value == Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (gear1ByteValue.textValue) {
                    gear1ByteValue.textValue.notify();
                }
            } else {
                try {
                    // Each such reading replaces both the field text and value with the hardware
                    // value. value is assigned directly because the watcher ignores text set on an
                    // unfocused field.
                    gear1ByteValue.originalValue = Integer.parseInt(message.value);
                    gear1ByteValue.textValue.setEnabled(true);
                    gear1ByteValue.textValue.setText(message.value);
                    gear1ByteValue.value = gear1ByteValue.originalValue;
                } catch (NumberFormatException e) {
                    // An unparsable reading leaves originalValue null, so isValueUnsaved is false
                    // and saveData skips this gear. value itself is left as it was.
                    gear1ByteValue.originalValue = null;
                    gear1ByteValue.textValue.setText(null);
                    gear1ByteValue.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            }
        } else if ("H3".equals(message.command)) {
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                try {
                    // Same confirmation rule as gear 1, checked against gear 2's value and
                    // notified on gear 2's field.
                    savingSuccess = gear2ByteValue.value == Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (gear2ByteValue.textValue) {
                    gear2ByteValue.textValue.notify();
                }
            } else {
                try {
                    gear2ByteValue.originalValue = Integer.parseInt(message.value);
                    gear2ByteValue.textValue.setEnabled(true);
                    gear2ByteValue.textValue.setText(message.value);
                    gear2ByteValue.value = gear2ByteValue.originalValue;
                } catch (NumberFormatException e) {
                    gear2ByteValue.originalValue = null;
                    gear2ByteValue.textValue.setText(null);
                    gear2ByteValue.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            }
        } else if ("H4".equals(message.command)) {
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                try {
                    // Same confirmation rule as gear 1, checked against gear 3's value and
                    // notified on gear 3's field.
                    savingSuccess = gear3ByteValue.value == Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (gear3ByteValue.textValue) {
                    gear3ByteValue.textValue.notify();
                }
            } else {
                try {
                    gear3ByteValue.originalValue = Integer.parseInt(message.value);
                    gear3ByteValue.textValue.setEnabled(true);
                    gear3ByteValue.textValue.setText(message.value);
                    gear3ByteValue.value = gear3ByteValue.originalValue;
                } catch (NumberFormatException e) {
                    gear3ByteValue.originalValue = null;
                    gear3ByteValue.textValue.setText(null);
                    gear3ByteValue.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            }
        } else if ("H5".equals(message.command)) {
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                try {
                    // Same confirmation rule as gear 1, checked against gear 4's value and
                    // notified on gear 4's field.
                    savingSuccess = gear4ByteValue.value == Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (gear4ByteValue.textValue) {
                    gear4ByteValue.textValue.notify();
                }
            } else {
                try {
                    gear4ByteValue.originalValue = Integer.parseInt(message.value);
                    gear4ByteValue.textValue.setEnabled(true);
                    gear4ByteValue.textValue.setText(message.value);
                    gear4ByteValue.value = gear4ByteValue.originalValue;
                } catch (NumberFormatException e) {
                    gear4ByteValue.originalValue = null;
                    gear4ByteValue.textValue.setText(null);
                    gear4ByteValue.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            }
        }
    }

    private String toHexString(byte[] valueBytes) {
        // Reads the first four bytes as a big-endian int. Integer.toHexString gives lowercase
        // digits with no leading zeros and two's-complement form for negatives: {0,0,1,0xF4} gives
        // "1f4" and {0x80,0,0,0} gives "80000000". Null input or fewer than four bytes gives "".
        return valueBytes != null && valueBytes.length >= 4 ? Integer.toHexString(ByteBuffer.wrap(valueBytes).getInt()) : "";
    }

    private byte[] fromHexString(String frameIDHex) {
        // Null or empty text becomes four zero bytes.
        if (frameIDHex == null || frameIDHex.isEmpty()) {
            return new byte[]{0, 0, 0, 0};
        } else {
            // Longer text keeps its last eight digits. Shorter text is left-padded: for "1F4",
            // "000000001F4".substring(3) gives "000001F4".
            if (frameIDHex.length() > 8) {
                frameIDHex = frameIDHex.substring(frameIDHex.length() - 8);
            } else if (frameIDHex.length() < 8) {
                frameIDHex = ("00000000" + frameIDHex).substring(frameIDHex.length());
            }
            byte[] ret = new byte[4];
            for (int i = 0; i < 8; i += 2) {
                // Each pair of hex digits becomes one byte, most significant first, so "000001F4"
                // gives {0x00, 0x00, 0x01, 0xF4}. A pair such as "F4" parses to 244, and the byte
                // cast stores it as -12.
                ret[i / 2] = (byte) (0xFF & Integer.parseInt(frameIDHex.substring(i, i + 2), 16));
            }
            return ret;
        }
    }

    /**
     * Pairs one gear field with the value typed (value) and the value last read or written
     * (originalValue). A null in either means unknown or empty.
     */
    private static class GearByte {
        final EditText textValue;
        Integer value;
        Integer originalValue;

        GearByte(EditText textValue) {
            this.textValue = textValue;
            this.value = null;
            this.originalValue = null;
        }

        boolean isValueUnsaved() {
            // Comparing intValue() results compares numbers, not Integer references. A null on
            // either side counts as unchanged.
            return originalValue != null && value != null && originalValue.intValue() != value.intValue();
        }

        /**
         * Used in onResume when a visit starts without arguments, before fresh readings arrive.
         * The field's enabled state is left as it is.
         */
        void clear() {
            this.value = null;
            this.originalValue = null;
            this.textValue.setText(null);
        }
    }
}
