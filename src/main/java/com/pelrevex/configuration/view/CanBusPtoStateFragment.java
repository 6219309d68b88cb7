/*
 * Lets the user view and edit four device settings through the connection service: a hex frame id,
 * a read byte chosen from a list, and two active state bytes from 0 to 255. It also polls three
 * live readings. runRefreshRequests asks for the stored settings, and a repeating task on a
 * single-thread executor sends the polling commands; every reply comes back through onRead, which
 * dispatches on the command name. Each setting keeps a device value and an edited value, text
 * colors show whether they differ, and hasUnsavedValue compares them. saveData writes changed
 * values one at a time on the same executor and waits for onRead to confirm each, while the
 * arguments bundle carries edits across a visit to the selector fragment.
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

public class CanBusPtoStateFragment extends SettingsFragment implements SettingsView {

    /**
     * Labels offered by the selector for the read byte: index 0 is the no-value string and indexes
     * 1 to 8 show their own number, so a stored index is shown by direct lookup.
     */
    private String[] byteValues;

    private TextView presentReading;
    private TextView frameDetection;
    private TextView readByteReading;
    private EditText frameId;
    private Button readByte;
    /**
     * Editors for the two active state bytes; each pairs its text field with a device value and an
     * edited value, see StateByte.
     */
    private StateByte activeStateByteAValue;
    private StateByte activeStateByteBValue;

    /**
     * Single-thread executor that runs the polling task and save tasks one after another; it is
     * shut down in onPause and replaced in onResume.
     */
    private ScheduledExecutorService executorService;
    private Runnable request;
    /**
     * Commands sent by the polling task; onRead matches replies against these same strings.
     */
    private final String presentReadingCommand = "XC";
    private final String frameIdDetectionCommand = "X0";
    private final String readByteReadingCommand = "X1";
    /**
     * Delay between the end of one polling run and the start of the next, as used with
     * scheduleWithFixedDelay.
     */
    private final long requestPeriod = 320; //ms

    /**
     * Device frame id as hex text, normalized to frameIdLength characters once the length is
     * known. It stays null until an XF reply or the arguments give it, and while null the frame id
     * never counts as unsaved.
     */
    private String frameIdOriginalValue;
    /**
     * Number of hex digits in the frame id, set from the CI reply (0 gives 3, 1 gives 8, anything
     * else null) or from the arguments; while null, the frame id watcher leaves the text
     * unchanged.
     */
    private Integer frameIdLength = null;
    /**
     * Index into byteValues for the edited and the device read byte; -1 means none is known.
     */
    private int readByteValue;
    private int readByteOriginalValue;

    /**
     * Save handshake shared between the save task and onRead: saveVerifying marks a write that is
     * waiting, saveVerifyingCommand names the command whose reply confirms it, and savingSuccess
     * carries the comparison result back to the waiting thread.
     */
    private boolean saveVerifying = false;
    private String saveVerifyingCommand = null;
    private boolean savingSuccess = false;

    /**
     * Builds the view and restores state from the arguments bundle, which holds values stored
     * before the selector was opened; live values arrive later through onRead. Fields start
     * disabled and are enabled once a value is known from a reply or from the bundle.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_can_bus_pto_state, container, false);
        // The header shows the path to this screen, built from fixed text and two string
        // resources.
        TextView tv = view.findViewById(R.id.selectedDevice);
        tv.setText("MCU" + " -> " + getString(R.string.config_can_bus) + " -> " + getString(R.string.config_can_bus_pto_state));
        initBottomBar(view);
        // Must run before the read byte is shown below, since getText looks up byteValues.
        setUpByteValues();

        presentReading = view.findViewById(R.id.presentReading);

        frameId = view.findViewById(R.id.frameId);
        frameId.setEnabled(false); //enable after value received
        // Reset so that a rebuilt view starts without a stale device value or length; the bundle
        // checks below restore them.
        frameIdOriginalValue = null;
        frameIdLength = null;
        frameId.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Keeps the frame id at exactly frameIdLength characters. If too long, a leading "0"
            // is dropped, otherwise the tail is cut; with length 3, "01A5" becomes "1A5" and
            // "1A5F" becomes "1A5". If too short, zeros are added in front, so "A" becomes "00A".
            // Each setText calls this watcher again, which then finds the right length and goes on
            // to store and color the text.
            @Override
            public void afterTextChanged(Editable s) {
                if (frameIdLength == null)
                    return;

                String newFrameId = frameId.getText().toString();
                int selectionPos = frameId.getSelectionEnd();
                if (newFrameId.length() > frameIdLength) {
                    if (newFrameId.startsWith("0")) {
                        frameId.setText(newFrameId.substring(1, newFrameId.length()));
                        // Dropping the leading zero shifts the text left by one, so the cursor
                        // moves back one to stay after the same character.
                        frameId.setSelection(Math.min(frameIdLength, selectionPos - 1));
                    }
                    else {
                        frameId.setText(newFrameId.substring(0, frameIdLength));
                        frameId.setSelection(Math.min(frameIdLength, selectionPos));
                    }
                }
                else if (newFrameId.length() < frameIdLength) {
                    // The padded string has 8 plus the text length characters, so starting at 8 -
                    // frameIdLength + length leaves frameIdLength characters; this holds for the
                    // lengths 3 and 8 that the CI mapping gives.
                    frameId.setText(("00000000" + newFrameId).substring(8 - frameIdLength + newFrameId.length()));
                    // Moves the cursor right by the number of added zeros so it stays after the
                    // same typed character; "A" with the cursor at 1 and length 3 gives position
                    // 3.
                    frameId.setSelection(Math.min(frameIdLength, frameIdLength - newFrameId.length() + selectionPos));
                }

                // The typed text is stored under frame_id_new in the arguments, so it can be put
                // back below when the view is rebuilt.
                Bundle args = getArguments();
                if (args == null)
                    args = new Bundle();
                args.putString("frame_id_new", frameId.getText().toString());
                // Accent color when the text matches the device value; status color when it
                // differs or the device value is unknown.
                frameId.setTextColor(getResources().getColor(frameIdOriginalValue != null && frameIdOriginalValue.equals(frameId.getText().toString()) ? R.color.colorAccentLight : R.color.colorStatusText));
            }
        });
        // frameIdLength is still null here, so the watcher returns early and the restored text is
        // taken as it is.
        if (getArguments() != null && getArguments().containsKey("frame_id_new")) {
            frameId.setText(getArguments().getString("frame_id_new"));
            frameId.setEnabled(true);
        }

        frameDetection = view.findViewById(R.id.frameDetection);
        frameDetection.setText(null);
        // Device frame id and length are stored together; both must be present for the field to be
        // enabled from the bundle.
        if (getArguments() != null && getArguments().containsKey("frame_id_ori") && getArguments().containsKey("frame_id_len")) {
            frameIdOriginalValue = getArguments().getString("frame_id_ori");
            frameIdLength = getArguments().getInt("frame_id_len");

            frameId.setEnabled(true);
            frameId.setTextColor(getResources().getColor(frameIdOriginalValue != null && frameIdOriginalValue.equals(frameId.getText().toString()) ? R.color.colorAccentLight : R.color.colorStatusText));
        }

        readByte = view.findViewById(R.id.readByte);
        readByte.setEnabled(false); //enable after value received
        // -1 means no selection until a bundle value or an XB reply arrives.
        readByteValue = -1;
        readByteOriginalValue = -1;
        readByteReading = view.findViewById(R.id.readByteReading);
        readByteReading.setText(null);

        if (getArguments() != null) {
            // When returning from the selector with value_label can_read_byte, the chosen index
            // becomes the edited value and is written back as can_read_byte_new, so a later
            // rebuild keeps it. Otherwise any earlier stored edit is used.
            if (getArguments().containsKey("value_label") && "can_read_byte".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
                readByteValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("can_read_byte_new", readByteValue);
            }
            else {
                readByteValue = getArguments().containsKey("can_read_byte_new") ? getArguments().getInt("can_read_byte_new") : -1;
            }

            if (getArguments().containsKey("can_read_byte_ori")) {
                readByteOriginalValue = getArguments().getInt("can_read_byte_ori");
            }
        }

        // Only a known selection is shown. An edit equal to the device value gets the accent
        // color; an edit of 3 against a device value of -1 counts as changed.
        if (readByteValue >= 0) {
            readByte.setText(getText(byteValues, readByteValue));
            readByte.setTextColor(getResources().getColor(readByteValue != readByteOriginalValue ? R.color.colorStatusText : R.color.colorAccentLight));
            readByte.setEnabled(true);
        }

        // This fragment is replaced by the selector and rebuilt from its arguments on return. All
        // current device and edited values are therefore stored here first. A cleared state field,
        // which saves nothing, is stored as its device value.
        readByte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = getArguments();
                if (args == null)
                    args = new Bundle();

                args.putStringArray("values", byteValues);
                args.putString("value_label", "can_read_byte"); //it will be returned back in this value_label
                args.putInt("can_read_byte_ori", readByteOriginalValue);
                args.putInt("can_read_byte_new", readByteValue);

                if (frameIdOriginalValue != null)
                    args.putString("frame_id_ori", frameIdOriginalValue);

                if (frameIdLength != null)
                    args.putInt("frame_id_len", frameIdLength);

                // Only state bytes whose field is enabled, meaning a value was received or
                // restored, are stored; the others stay empty on return.
                if (activeStateByteAValue.textValue.isEnabled()) {
                    args.putInt("active_state_a_new", activeStateByteAValue.value != null ? activeStateByteAValue.value : activeStateByteAValue.originalValue);
                    args.putInt("active_state_a_ori", activeStateByteAValue.originalValue);
                }

                if (activeStateByteBValue.textValue.isEnabled()) {
                    args.putInt("active_state_b_new", activeStateByteBValue.value != null ? activeStateByteBValue.value : activeStateByteBValue.originalValue);
                    args.putInt("active_state_b_ori", activeStateByteBValue.originalValue);
                }

                // backView is a static field on SelectorFragment, so it is set before launching to
                // tell the selector which view to return to.
                SelectorFragment.backView = Views.CAN_BUS_PTO_STATE;
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, args);
            }
        });

        // Built after the click listener is set; the listener reads them only when clicked, by
        // which time they exist.
        activeStateByteAValue = new StateByte(view.findViewById(R.id.activeStateByteA));
        activeStateByteBValue = new StateByte(view.findViewById(R.id.activeStateByteB));

        prepareEditText(activeStateByteAValue);
        prepareEditText(activeStateByteBValue);

        return view;
    }

    /**
     * Prepare editText to handle proper text values
     * @param byteValue - value
     */
    private void prepareEditText(final StateByte byteValue) {
        // The field stays disabled until an X2 or X3 reply, or a restored bundle value, enables
        // it.
        byteValue.textValue.setEnabled(false); //enabled after value receipt
        byteValue.textValue.setSelectAllOnFocus(true); //automatically select all when clicked (the focus is set when onClick is called)
        byteValue.textValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field empty puts the no-value string in. The text watcher ignores
                // this change because the field no longer has focus, and value was already set to
                // null when the text was emptied.
                if (!hasFocus) {
                    if (byteValue.textValue.getText() == null || byteValue.textValue.getText().length() == 0)
                        byteValue.textValue.setText(getResources().getString(R.string.live_view_no_value));
                }
            }
        });
        byteValue.textValue.addTextChangedListener(new TextWatcher() {
            // The no-value text is read once, when the watcher is built; text matching it is
            // treated like an empty field.
            private final String noValue = getResources().getString(R.string.live_view_no_value);
            private String beforeText = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only edits on a focused field are tracked. Text set by onRead or on focus loss
                // arrives while unfocused, so it neither records beforeText nor changes value
                // here; onRead sets value itself.
                if (!byteValue.textValue.isFocused())
                    return;
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!byteValue.textValue.isFocused())
                    return;

                int val;
                String text = s.toString();

                // An emptied field clears the edit; with value null, isValueUnsaved is false, so
                // the accent color is used.
                if (text.length() == 0 || noValue.equals(s.toString())) {
                    byteValue.value = null;
                    byteValue.textValue.setTextColor(getResources().getColor(byteValue.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                    return;
                }

                try {
                    // Parsed as a double and truncated, so "12.7" gives 12 and "1e2" gives 100.
                    // Text that the parse rejects is replaced by the text from before the edit.
                    val = (int) Double.parseDouble(s.toString());
                } catch (NumberFormatException nfe) {
                    byteValue.textValue.setText(beforeText); //return the old text
                    return;
                }

                // Out-of-range entries are clamped in the text: "-5" becomes "0" and "300" becomes
                // "255". The setText re-enters this watcher, which then stores the clamped number
                // as value.
                if (val < 0) {
                    byteValue.textValue.setText("0");
                    byteValue.textValue.setSelection(byteValue.textValue.getText().length()); //set cursor at end

                    return;
                }

                if (val > 255) {
                    byteValue.textValue.setText("255");
                    byteValue.textValue.setSelection(byteValue.textValue.getText().length()); //set cursor at end
                    return;
                }

                // The color marks an edit that differs from a known device value, for example 10
                // against a device value of 12.
                byteValue.value = val;
                byteValue.textValue.setTextColor(getResources().getColor(byteValue.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        });
    }

    @Override
    protected void runRefreshRequests() {
        // Requests the stored settings, whose replies onRead handles: CI sets the frame id length,
        // XF the frame id, XB the read byte, and X2 and X3 the two state bytes. CI and XF replies
        // may arrive in either order, and whichever branch runs second normalizes and shows the
        // frame id.
        connectionService.sendRequest("CI");
        connectionService.sendRequest("XF");
        connectionService.sendRequest("XB");
        connectionService.sendRequest("X2");
        connectionService.sendRequest("X3");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The polling task is built once per fragment instance and reused by every executor
        // created in onResume. It runs on the executor thread, and each run spends about 100 ms in
        // pauses plus send time before the fixed delay begins.
        request = new Runnable() {
            @Override
            public void run() {
                //short delay between consecutive requests
                connectionService.sendRequest(presentReadingCommand);
                try {
                    // An interrupted sleep is ignored, and the next send goes ahead either way.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                connectionService.sendRequest(frameIdDetectionCommand);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                connectionService.sendRequest(readByteReadingCommand);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // A shut-down executor accepts no new tasks, so a fresh one is made after each pause.
        if (executorService == null || executorService.isShutdown())
            executorService = Executors.newSingleThreadScheduledExecutor();

        // No arguments means a first open: the state bytes are cleared and all stored settings are
        // requested. With arguments the fragment is returning from the selector, so the stored
        // state bytes are restored from the bundle and no refresh is sent.
        if (getArguments() == null) {
            activeStateByteAValue.clear();
            activeStateByteBValue.clear();
            runRefreshRequests();
        }
        else {
            if (getArguments().containsKey("active_state_a_new")) {
                // A stored edit enables the field. The stored device value then sets the color
                // through isValueUnsaved; an edit of 10 against a device value of 12 gives the
                // status color.
                activeStateByteAValue.value = getArguments().getInt("active_state_a_new");
                activeStateByteAValue.textValue.setEnabled(true);
            }
            if (getArguments().containsKey("active_state_a_ori")) {
                activeStateByteAValue.originalValue = getArguments().getInt("active_state_a_ori");
                activeStateByteAValue.textValue.setTextColor(getResources().getColor(activeStateByteAValue.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }

            if (getArguments().containsKey("active_state_b_new")) {
                activeStateByteBValue.value = getArguments().getInt("active_state_b_new");
                activeStateByteBValue.textValue.setEnabled(true);
            }
            if (getArguments().containsKey("active_state_b_ori")) {
                activeStateByteBValue.originalValue = getArguments().getInt("active_state_b_ori");
                activeStateByteBValue.textValue.setTextColor(getResources().getColor(activeStateByteBValue.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        }

        // Starts at once and repeats until onPause shuts the executor down.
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
        // True if any of the four settings differs from its device value. The frame id counts only
        // once a device value is known. The read byte compares indexes, so an edit of 2 against an
        // unknown device value of -1 counts. The state bytes follow isValueUnsaved, under which an
        // empty field never counts.
        return (frameIdOriginalValue != null && !frameIdOriginalValue.equals(frameId.getText().toString())) || readByteValue != readByteOriginalValue || activeStateByteAValue.isValueUnsaved() || activeStateByteBValue.isValueUnsaved();
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    @Override
    protected void saveData() {
        // With nothing changed, no task is queued and the overlay is never shown.
        if (!hasUnsavedValue())
            return;

        // Kept for the task below, since getActivity() gives null once the user leaves the screen.
        final MainActivity activity = (MainActivity) getActivity();
        activity.showBarOverlay();

        // Runs on the same single-thread executor as the polling task, so polling pauses while a
        // save waits, and the UI thread is never blocked. Fields are written in a fixed order:
        // read byte, frame id, active state A, then B. Each write sets saveVerifying and its
        // command, sends the command and waits up to 2000 ms on that field's widget monitor.
        // onRead notifies that monitor once it has compared the echoed reply of that command. The
        // first field not confirmed stops the whole save.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starts true so that a run with no changed field still hides the overlay in
                    // the finally block; each write sets it to false until onRead confirms.
                    savingSuccess = true;

                    if (readByteValue != readByteOriginalValue) {
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = "XB";
                        // Sent only after saveVerifying and its command are set, so even a fast
                        // reply is taken by onRead as the confirmation.
                        connectionService.sendCommand("XB", readByteValue);
                        synchronized (readByte) {
                            try {
                                // Returns on notify or after 2000 ms; a timeout leaves
                                // savingSuccess false, which the check below treats as a failed
                                // write.
                                readByte.wait(2000);
                            }
                            catch (InterruptedException e) {
                            }
                        }

                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity, activity.getText(R.string.saving_failed), false);
                                }
                            });
                            // The return still runs the finally block, which clears saveVerifying;
                            // the overlay is hidden here because savingSuccess is false there.
                            return;
                        }

                        // Once confirmed, the edit becomes the device value, so hasUnsavedValue no
                        // longer counts this field.
                        readByteOriginalValue = readByteValue;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                readByte.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });

                        try {
                            // Pause before the next write; the state byte writes pause before
                            // sending, so a frame id write followed by a state byte write is also
                            // spaced by 500 ms.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }

                    if (frameIdOriginalValue != null && !frameIdOriginalValue.equals(frameId.getText().toString())) {
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = "XF";
                        // The frame id is sent as four bytes built from its hex text; "1A5"
                        // becomes 00 00 01 A5.
                        connectionService.sendCommand("XF", fromHexString(frameId.getText().toString()));
                        synchronized (frameId) {
                            try {
                                frameId.wait(2000);
                            }
                            catch (InterruptedException e) {
                            }
                        }

                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity, activity.getText(R.string.saving_failed), false);
                                }
                            });
                            return;
                        }

                        // The device value is taken from the confirmed field text, so both stay in
                        // the same normalized form.
                        frameIdOriginalValue = frameId.getText().toString();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                frameId.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }

                    // Same steps as the read byte, with command X2; it runs only if every earlier
                    // write was confirmed.
                    if (activeStateByteAValue.isValueUnsaved()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = "X2";
                        connectionService.sendCommand("X2", activeStateByteAValue.value);
                        synchronized (activeStateByteAValue.textValue) {
                            try {
                                activeStateByteAValue.textValue.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }

                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity, activity.getText(R.string.saving_failed), false);
                                }
                            });
                            return;
                        }

                        // The confirmed edit becomes the device value, which makes isValueUnsaved
                        // false for this field.
                        activeStateByteAValue.originalValue = activeStateByteAValue.value;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activeStateByteAValue.textValue.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }

                    // Same steps as state byte A, with command X3.
                    if (activeStateByteBValue.isValueUnsaved()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = "X3";
                        connectionService.sendCommand("X3", activeStateByteBValue.value);
                        synchronized (activeStateByteBValue.textValue) {
                            try {
                                activeStateByteBValue.textValue.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }

                        if (!savingSuccess) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.hideBarOverlay();
                                    InfoDialog.show(activity, activity.getText(R.string.saving_failed), false);
                                }
                            });
                            return;
                        }

                        activeStateByteBValue.originalValue = activeStateByteBValue.value;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activeStateByteBValue.textValue.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                            }
                        });
                    }

                    // Runs on the executor thread only after every changed field was confirmed; an
                    // exception from it still reaches the finally block.
                    saveSpecificData();
                }
                finally {
                    // Cleared on every exit so that later replies are handled as plain updates in
                    // onRead; on failure the overlay was already hidden along with the dialog.
                    saveVerifying = false;
                    //all saving actions are done
                    if (savingSuccess) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideBarOverlay();
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * This method is called inside try-finally statement in overlay in saveData().
     */
    protected void saveSpecificData() {
    }

    /**
     * Fills byteValues with the no-value label at index 0 and the labels 1 to 8 at indexes 1 to 8.
     */
    private void setUpByteValues() {
        byteValues = new String[9];
        byteValues[0] = getString(R.string.live_view_no_value);
        byteValues[1] = "1";
        byteValues[2] = "2";
        byteValues[3] = "3";
        byteValues[4] = "4";
        byteValues[5] = "5";
        byteValues[6] = "6";
        byteValues[7] = "7";
        byteValues[8] = "8";
    }

    /**
     * Get text value from string array "values" at index "index".
     */
    private String getText(String[] values, int index) {
        // Out-of-range indexes, such as -1 or anything from 9 up, fall back to the no-value label.
        if (index >= 0 && index < values.length)
            return values[index];
        else
            return getString(R.string.live_view_no_value);
    }

    /**
     * Dispatches on message.command; each branch handles one command and returns. During a save, a
     * reply to saveVerifyingCommand is compared with the edited value and wakes the save task
     * through notify on the same object the task waits on; any other reply updates the device
     * value and the fields.
     */
    @Override
    public void onRead(final Message message) {
        if (message.command == null)
            return;

        if (presentReadingCommand.equals(message.command)) {
            try {
                // The reply text is parsed and printed as an integer, so "0042" shows as 42;
                // non-numeric text shows the no-value label.
                presentReading.setText(String.format("%d", Integer.parseInt(message.value)));
            }
            catch (NumberFormatException e) {
                presentReading.setText(getString(R.string.live_view_no_value));
            }
            return;
        }

        // Frame id replies are used only when they carry exactly four bytes; other XF replies
        // match no later branch and are dropped.
        if ("XF".equals(message.command) && message.valueBytes != null && message.valueBytes.length == 4) {

            // While a save of the frame id is waiting, this reply is its confirmation. It is normalized exactly
            // like the text watcher does and then compared to the field text; the result wakes the
            // waiting save thread.
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                // The reply is normalized the same way the text watcher normalizes typed text, so
                // the comparison below sees both in one form.
                String newFrameId = toHexString(message.valueBytes);
                if (frameIdLength != null) {
                    if (newFrameId.length() > frameIdLength) {
                        if (newFrameId.startsWith("0"))
                            newFrameId = newFrameId.substring(1, newFrameId.length());
                        else
                            newFrameId = newFrameId.substring(0, frameIdLength);
                    } else if (newFrameId.length() < frameIdLength) {
                        newFrameId = ("00000000" + newFrameId).substring(8 - frameIdLength + newFrameId.length());
                    }
                }

                savingSuccess = frameId.getText().toString().equals(newFrameId);
                saveVerifying = false;
                synchronized (frameId) {
                    frameId.notify();
                }
                return;
            }

            // A plain reply sets the device value to the hex of the four bytes, with no leading
            // zeros. With a known length, extra leading characters are cut and short values are
            // padded: bytes 00 00 01 A5 give "1a5" for length 3 and "000001a5" for length 8.
            frameIdOriginalValue = toHexString(message.valueBytes);
            // While the length is unknown, the value stays unnormalized and the field stays
            // disabled until the CI branch handles it.
            if (frameIdLength != null) {
                if (frameIdOriginalValue.length() > frameIdLength) {
                    frameIdOriginalValue = frameIdOriginalValue.substring(frameIdOriginalValue.length() - frameIdLength, frameIdOriginalValue.length());
                } else if (frameIdOriginalValue.length() < frameIdLength) {
                    frameIdOriginalValue = ("00000000" + frameIdOriginalValue).substring(8 - frameIdLength + frameIdOriginalValue.length());
                }

                // The device value fills the field only the first time. After that the user's text
                // is kept, and only its color follows the device value.
                if (!frameId.isEnabled()) {
                    frameId.setText(frameIdOriginalValue);
                    frameId.setEnabled(true);
                }
            }
            frameId.setTextColor(getResources().getColor(frameIdOriginalValue != null && frameIdOriginalValue.equals(frameId.getText().toString()) ? R.color.colorAccentLight : R.color.colorStatusText));
            return;
        }

        if (frameIdDetectionCommand.equals(message.command)) {
            try {
                // Any nonzero number shows the detected text in the good color, zero shows the
                // not-detected text in the bad color, and non-numeric text clears the field.
                boolean detected = Integer.parseInt(message.value) != 0;
                frameDetection.setText(detected ? R.string.config_can_bus_frame_id_detected : R.string.config_can_bus_frame_id_not_detected);
                frameDetection.setTextColor(getResources().getColor(detected ? R.color.good : R.color.bad));
            }
            catch (NumberFormatException e) {
                frameDetection.setText(null);
            }
            return;
        }

        if ("CI".equals(message.command)) {
            try {
                // A reply of 0 gives 3 hex digits and 1 gives 8; any other number, or non-numeric
                // text, leaves the length null.
                frameIdLength = Integer.parseInt(message.value);
            }
            catch (NumberFormatException e) {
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

                // A frame id that arrived before the length is normalized and shown now, the same
                // way as in the XF branch.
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
                if (frameIdOriginalValue != null)
                    frameId.setTextColor(getResources().getColor(frameIdOriginalValue != null && frameIdOriginalValue.equals(frameId.getText().toString()) ? R.color.colorAccentLight : R.color.colorStatusText));
            }
            return;
        }

        if ("XB".equals(message.command)) {
            // Confirmed only when the echoed number equals the selected index.
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                try {
                    savingSuccess = readByteValue == Integer.parseInt(message.value);
                }
                catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (readByte) {
                    readByte.notify();
                }
                return;
            }

            // A plain reply sets the device read byte index; non-numeric text gives -1, which is
            // shown as the no-value label.
            try {
                readByteOriginalValue = Integer.parseInt(message.value);
            }
            catch (NumberFormatException e) {
                readByteOriginalValue = -1;
            }

            // The device value becomes the edit only while the button is still disabled, that is,
            // before a first value was received or restored; an edit kept from the selector is not
            // overwritten.
            if (!readByte.isEnabled()) {
                readByte.setText(getText(byteValues, readByteOriginalValue));
                readByteValue = readByteOriginalValue;
            }

            readByte.setEnabled(true);
            readByte.setTextColor(getResources().getColor(readByteValue == readByteOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
            return;
        }

        if (readByteReadingCommand.equals(message.command)) {
            // A reading with bytes is shown as the hex of a four-byte int, and fewer than four
            // bytes give an empty string from toHexString; a reading without bytes shows its text
            // value as it is.
            if (message.valueBytes != null && message.valueBytes.length > 0)
                readByteReading.setText(toHexString(message.valueBytes));
            else
                readByteReading.setText(message.value);
            return;
        }

        if ("X2".equals(message.command)) {
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                try {
                    // Confirmed only when the echoed number equals the edited value.
                    savingSuccess = activeStateByteAValue.value == Integer.parseInt(message.value);
                }
                catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (activeStateByteAValue.textValue) {
                    activeStateByteAValue.textValue.notify();
                }
                return;
            }

            // A plain reply sets the device value, enables the field and shows the number. value
            // is then set directly, because the watcher ignores text changes while the field is
            // unfocused.
            try {
                activeStateByteAValue.originalValue = Integer.parseInt(message.value);
                activeStateByteAValue.textValue.setEnabled(true);
                activeStateByteAValue.textValue.setText(message.value);
                activeStateByteAValue.value = activeStateByteAValue.originalValue;
            }
            catch (NumberFormatException e) {
                // Non-numeric text leaves the device value unknown and the field empty, so
                // isValueUnsaved stays false for it.
                activeStateByteAValue.originalValue = null;
                activeStateByteAValue.textValue.setText(null);
                activeStateByteAValue.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
            }
            return;
        }

        if ("X3".equals(message.command)) {
            // Same handling as X2, for the second state byte.
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                try {
                    savingSuccess = activeStateByteBValue.value == Integer.parseInt(message.value);
                }
                catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (activeStateByteBValue.textValue) {
                    activeStateByteBValue.textValue.notify();
                }
                return;
            }

            try {
                activeStateByteBValue.originalValue = Integer.parseInt(message.value);
                activeStateByteBValue.textValue.setEnabled(true);
                activeStateByteBValue.textValue.setText(message.value);
                activeStateByteBValue.value = activeStateByteBValue.originalValue;
            }
            catch (NumberFormatException e) {
                activeStateByteBValue.originalValue = null;
                activeStateByteBValue.textValue.setText(null);
                activeStateByteBValue.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
            }
            return;
        }
    }

    /**
     * Reads the first four bytes as a big-endian int and prints it as lowercase hex without
     * leading zeros, so FF FF FF FF gives "ffffffff". Null or fewer than four bytes give "", and
     * bytes past the fourth are ignored.
     */
    private String toHexString(byte[] bytes) {
        if (bytes == null || bytes.length < 4)
            return "";
        else
            return Integer.toHexString(ByteBuffer.wrap(bytes).getInt());
    }

    /**
     * Turns the frame id text into four bytes: keeps the last 8 hex digits or pads with zeros to
     * 8, then turns each pair into one byte, most significant first. "1A5" gives 00 00 01 A5, and
     * null or empty text gives four zero bytes. A pair that is not hex makes Integer.parseInt
     * throw NumberFormatException.
     */
    private byte[] fromHexString(String hexValue) {
        if (hexValue == null || hexValue.isEmpty())
            return new byte[] {0, 0, 0, 0};

        if (hexValue.length() > 8) {
            hexValue = hexValue.substring(hexValue.length() - 8);
        } else if (hexValue.length() < 8) {
            // The zeros plus the text make 8 + n characters, so dropping the first n leaves
            // exactly 8.
            hexValue = ("00000000" + hexValue).substring(hexValue.length());
        }

        byte[] v = new byte[4];
        for (int i = 0; i < 8; i += 2) {
            int b = Integer.parseInt(hexValue.substring(i, i + 2), 16);
            v[i / 2] = (byte) (b & 0xFF);
        }

        return v;
    }

    /**
     * Pairs an editor with two numbers: value is the edit and originalValue is the device value,
     * each null when unknown or empty.
     */
    private static class StateByte {
        final EditText textValue;
        Integer value;
        Integer originalValue;

        StateByte(EditText textValue) {
            this.textValue = textValue;
            this.value = null;
            this.originalValue = null;
        }

        /**
         * An edit counts as unsaved only when both values are known and differ: 12 against 12 is
         * false, 12 against null is false, and 10 against 12 is true.
         */
        boolean isValueUnsaved() {
            return originalValue != null && value != null && originalValue.intValue() != value.intValue();
        }

        /**
         * Used on a first open so that no value survives from an earlier visit.
         */
        void clear() {
            value = null;
            originalValue = null;
            textValue.setText(null);
        }
    }
}
