/*
 * Builds an abstract settings screen for one CAN bus value. It shows a live reading, an editable
 * hex frame ID, a frame detection state and two byte selectors, and subclasses supply the layout
 * and every command string. On resume it sends one-off refresh requests and schedules a poll of
 * the live readings on a single-thread executor. Replies come back through onRead, which routes
 * each one by its command to the matching view. Values that differ from the device's (the
 * *OriginalValue fields) are shown in the status color and kept in the fragment arguments.
 * saveData writes each changed value on the executor thread and waits for onRead to confirm the
 * reply before going on.
 */
package com.pelrevex.configuration.view.base;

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
import com.pelrevex.configuration.tools.SettingsReaderWriter;
import com.pelrevex.configuration.view.InfoDialog;
import com.pelrevex.configuration.view.SelectorFragment;
import com.pelrevex.configuration.view.Views;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class CanBusValueBaseFragment extends SettingsFragment implements SettingsView {

    /**
     * Labels for the two byte selectors, filled by setUpByteValues; a selection is stored as its
     * index into this array.
     */
    private String[] byteValues;
    private TextView presentReading;
    private EditText frameId;
    private TextView frameDetection;
    private Button leastByte;
    /**
     * Index the user chose, or -1 when unknown. It is compared with leastByteOriginalValue, the
     * last value the device reported or confirmed, to pick the button color and to detect an
     * unsaved change.
     */
    private int leastByteValue;
    private int leastByteOriginalValue;
    private TextView leastByteReading;
    private Button mostByte;
    /**
     * Same roles as the least byte fields, for the most byte selector.
     */
    private int mostByteValue;
    private int mostByteOriginalValue;
    private TextView mostByteReading;

    /**
     * Sent in runRefreshRequests; its reply sets frameIdLength through the type mapping in onRead.
     */
    private final String typeCommand = "CI";

    /**
     * Frame ID as last read from or confirmed by the device, padded or trimmed to frameIdLength.
     * It is null until the first frame ID reply, and while null the frame ID never counts as
     * changed.
     */
    private String frameIdOriginalValue;

    /**
     * Single-thread executor shared by the poll and by saveData, so a save and a poll never run at
     * the same time.
     */
    protected ScheduledExecutorService executorService;

    /**
     * Delay in milliseconds from the end of one poll to the start of the next, since the task is
     * scheduled with a fixed delay, not a fixed rate.
     */
    private final long requestPeriod = 320;
    private Runnable request;

    /**
     * Number of hex digits the frame ID field holds, 3 or 8. It is null before a valid type reply,
     * and while it is null the text watcher leaves the field as typed.
     */
    private Integer frameIdLength = null;
    /**
     * True while the save thread waits for one command's reply, so onRead takes that reply as the
     * check instead of as a fresh device value.
     */
    protected boolean saveVerifying = false;
    /**
     * The command of the base field being written; only its reply is taken as the check.
     */
    private String saveVerifyingCommand = null;

    /**
     * Result of the save; onRead sets it from each checked reply, and a wait that times out leaves
     * it false.
     */
    protected boolean savingSuccess = false;
    /**
     * The activity the save started with, kept for its task and saveSpecificData, since
     * getActivity() gives null once the user leaves the screen.
     */
    protected MainActivity savingActivity;

    /**
     * Each get*Command hook returns a string that onRead matches replies against;
     * getFrameIdDetectionCommand may return null, which skips both its poll and its reply
     * handling.
     */
    protected abstract int getLayoutId();
    protected abstract int getTitleTextId();
    protected abstract String getPresentReadingCommand();
    protected abstract String getFrameIdCommand();
    protected abstract String getFrameIdDetectionCommand();
    protected abstract String getLeastByteCommand();
    protected abstract String getLeastByteReadingCommand();
    protected abstract String getMostByteCommand();
    protected abstract String getMostByteReadingCommand();
    /**
     * Screen that SelectorFragment goes back to after a byte is picked.
     */
    protected abstract Views getSelectorBackView();

    /**
     * The present reading is parsed as an integer, divided by this value and formatted with
     * getPresentReadingValueFormat. With the defaults, a reply of 1234 shows as 1234; a subclass
     * returning 10 with "%.1f" would show 123.4.
     */
    protected double getPresentReadingValueDivider() {
        return 1.0;
    }
    protected String getPresentReadingValueFormat() {
        return "%.0f";
    }

    /**
     * Builds the view and resets the cached device values, so only replies that arrive after this
     * point count. It then restores pending edits from the arguments. The byte buttons and the
     * frame ID field stay disabled until a value is either restored here or first read in onRead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(getLayoutId(), container, false);

        TextView selectedDevice = v.findViewById(R.id.selectedDevice);
        selectedDevice.setText("MCU -> " + getString(R.string.config_can_bus) + " -> " + getString(getTitleTextId()));

        initBottomBar(v);

        setUpByteValues();

        presentReading = v.findViewById(R.id.presentReading);
        frameId = v.findViewById(R.id.frameId);
        frameId.setEnabled(false);
        // Cleared so that a reply must arrive again before the field is filled and fitted to its
        // length.
        frameIdOriginalValue = null;
        frameIdLength = null;
        // Keeps the field at exactly frameIdLength hex digits and records the text as the pending
        // frame ID. Calling setText inside afterTextChanged runs this watcher again; the nested
        // pass finds the right length, so it only stores the text and recolors.
        frameId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Until the frame ID type is known the length can't be enforced, and nothing is
                // stored.
                if (frameIdLength == null)
                    return;
                String frameIdStr = frameId.getText().toString();
                int cursorPos = frameId.getSelectionEnd();
                // When the text is too long, one leading zero is dropped, so digits shift left.
                // For length 3, typing B after 01A gives 01AB, which becomes 1AB with the cursor
                // moved from 4 to 3. Without a leading zero, the extra tail is cut off.
                if (frameIdStr.length() > frameIdLength) {
                    if (frameIdStr.startsWith("0")) {
                        frameId.setText(frameIdStr.substring(1, frameIdStr.length()));
                        frameId.setSelection(Math.min(frameIdLength, cursorPos - 1));
                    } else {
                        frameId.setText(frameIdStr.substring(0, frameIdLength));
                        frameId.setSelection(Math.min(frameIdLength, cursorPos));
                    }
                } else if (frameIdStr.length() < frameIdLength) {
                    // When the text is too short, it is left-padded with zeros. For length 3 and
                    // text 1A, "00000000" plus 1A is 10 chars, and substring(8 - 3 + 2 = 7) leaves
                    // 01A. The cursor moves right by the one added zero.
                    frameId.setText(("00000000" + frameIdStr).substring(8 - frameIdLength + frameIdStr.length()));
                    frameId.setSelection(Math.min(frameIdLength, frameIdLength - frameIdStr.length() + cursorPos));
                }
                // The pending text is kept in the arguments so it outlives this view across a trip
                // to the selector screen.
                Bundle bundle = getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                    setArguments(bundle);
                }
                bundle.putString("frame_id_new", frameId.getText().toString());
                // Accent light marks a value equal to the device's; status text marks a pending
                // change.
                frameId.setTextColor(getResources().getColor(frameIdOriginalValue != null && frameIdOriginalValue.equals(frameId.getText().toString()) ? R.color.colorAccentLight : R.color.colorStatusText));
            }
        });
        // A frame ID edited before leaving for the selector is restored and the field enabled, so
        // a later device reply won't overwrite it.
        if (getArguments() != null && getArguments().containsKey("frame_id_new")) {
            frameId.setText(getArguments().getString("frame_id_new"));
            frameId.setEnabled(true);
        }
        frameDetection = v.findViewById(R.id.frameDetection);
        frameDetection.setText(null);
        leastByte = v.findViewById(R.id.leastByte);
        leastByte.setEnabled(false);
        // -1 means no value yet. The original is reset too, so a restored choice shows as changed
        // until the device's value arrives.
        leastByteValue = -1;
        leastByteOriginalValue = -1;
        leastByteReading = v.findViewById(R.id.leastByteReading);
        leastByteReading.setText(null);
        mostByte = v.findViewById(R.id.mostByte);
        mostByte.setEnabled(false);
        mostByteValue = -1;
        mostByteOriginalValue = -1;
        mostByteReading = v.findViewById(R.id.mostByteReading);
        mostByteReading.setText(null);

        // Subclasses add their own views here, before the arguments are restored below.
        createSpecificViews(v);

        if (getArguments() != null) {
            // A return from the selector carries value_label and selected_item_index. The chosen
            // index becomes the pending least byte and is stored under its own key, so it survives
            // later trips. Otherwise any pending value stored earlier is used.
            if (getArguments().containsKey("value_label") && ("can_least_byte".equals(getArguments().getString("value_label"))) && getArguments().containsKey("selected_item_index")) {
                leastByteValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("can_least_byte_new", leastByteValue);
            } else
                leastByteValue = getArguments().containsKey("can_least_byte_new") ? getArguments().getInt("can_least_byte_new") : -1;
        }
        // Only a pending choice enables the button here; without one, the button waits for the
        // device reply.
        if (leastByteValue >= 0) {
            leastByte.setText(getText(byteValues, leastByteValue));
            leastByte.setTextColor(getResources().getColor(leastByteValue == leastByteOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
            leastByte.setEnabled(true);
        }
        if (getArguments() != null) {
            // Same restore as for the least byte. Only the selector result whose label matches is
            // taken, so a pick for one byte leaves the other alone.
            if (getArguments().containsKey("value_label") && ("can_most_byte".equals(getArguments().getString("value_label"))) && getArguments().containsKey("selected_item_index")) {
                mostByteValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("can_most_byte_new", mostByteValue);
            } else
                mostByteValue = getArguments().containsKey("can_most_byte_new") ? getArguments().getInt("can_most_byte_new") : -1;
        }
        if (mostByteValue >= 0) {
            mostByte.setText(getText(byteValues, mostByteValue));
            mostByte.setTextColor(getResources().getColor(mostByteValue == mostByteOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
            mostByte.setEnabled(true);
        }

        // Opens the selector with the byte labels and passes the arguments bundle, so pending
        // edits travel along. When there are no arguments, a new bundle is used without being set
        // on this fragment.
        leastByte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = getArguments();
                if (bundle == null)
                    bundle = new Bundle();
                bundle.putStringArray("values", byteValues);
                bundle.putString("value_label", "can_least_byte");
                onGoingToSelector(bundle);
                // backView is a static field, set just before launching so the selector returns to
                // this screen.
                SelectorFragment.backView = getSelectorBackView();
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, bundle);
            }
        });
        mostByte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = getArguments();
                if (bundle == null)
                    bundle = new Bundle();
                bundle.putStringArray("values", byteValues);
                bundle.putString("value_label", "can_most_byte");
                onGoingToSelector(bundle);
                SelectorFragment.backView = getSelectorBackView();
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, bundle);
            }
        });

        return v;
    }

    /**
     * Hook for subclasses to look up their own views, called on each onCreateView.
     */
    protected void createSpecificViews(View view) {
    }
    /**
     * Hook to add extra entries to the bundle before the selector opens.
     */
    protected void onGoingToSelector(Bundle args) {};

    /**
     * Asks once for the stored settings. The type request goes first, but onRead handles either
     * reply order: a frame ID that arrives before the type is stored unpadded, then fitted to
     * length when the type reply comes.
     */
    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest(typeCommand);
        connectionService.sendRequest(getLeastByteCommand());
        connectionService.sendRequest(getMostByteCommand());
        connectionService.sendRequest(getFrameIdCommand());
        runSpecificRequests();
    }

    /**
     * Hook for one-off subclass requests, sent after the base ones.
     */
    protected void runSpecificRequests() {
    }

    /**
     * Builds the poll task once; onResume schedules it. The task sends the live-value requests
     * with 50 ms gaps and skips the detection request when the subclass has none. An interrupted
     * sleep just moves on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = new Runnable() {
            @Override
            public void run() {
                connectionService.sendRequest(getPresentReadingCommand());
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                if (getFrameIdDetectionCommand() != null)
                    connectionService.sendRequest(getFrameIdDetectionCommand());
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                connectionService.sendRequest(getLeastByteReadingCommand());
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                connectionService.sendRequest(getMostByteReadingCommand());
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // shutdown in onPause leaves the executor unusable, so a new one is made on each
        // resume.
        if (executorService == null || executorService.isShutdown())
            executorService = Executors.newSingleThreadScheduledExecutor();
        runRefreshRequests();
        // With an initial delay of 0 the first poll runs at once. Because the executor has one
        // thread, a save queued by saveData runs between polls and holds them off until it ends.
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
        // A frame ID edit counts only once the device's value is known. Byte selections compare
        // indexes, so a restored choice set against an unread original of -1 also counts as
        // unsaved.
        return (frameIdOriginalValue != null && !frameIdOriginalValue.equals(frameId.getText().toString())) || mostByteValue != mostByteOriginalValue || leastByteValue != leastByteOriginalValue || hasSpecificUnsavedValue();
    }

    /**
     * Hook for subclasses with more fields; its result is ORed into hasUnsavedValue.
     */
    protected boolean hasSpecificUnsavedValue() {
        return false;
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    /**
     * Writes changed values one at a time on the executor thread, in the order least byte, most
     * byte, frame ID, then subclass data. For each, it sends the command and waits up to 2000 ms
     * on that field's view as a monitor. onRead sets savingSuccess and calls notify when the
     * matching reply arrives.
     */
    @Override
    protected void saveData() {

        if (!hasUnsavedValue())
            return;
        savingActivity = (MainActivity) getActivity();
        savingActivity.showBarOverlay();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starts true, so when no base field changed the save counts as successful and
                    // the overlay is hidden at the end, unless saveSpecificData sets it false.
                    savingSuccess = true;
                    if (leastByteValue != leastByteOriginalValue) {
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = getLeastByteCommand();
                        connectionService.sendCommand(getLeastByteCommand(), leastByteValue);
                        synchronized (leastByte) {
                            try {
                                leastByte.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }
                        // When a reply fails or never comes, the overlay is hidden here with a
                        // failure dialog and the remaining fields are not sent. The finally block
                        // then skips its own hide because savingSuccess is false.
                        if (!savingSuccess) {
                            savingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    savingActivity.hideBarOverlay();
                                    InfoDialog.show(savingActivity, savingActivity.getText(R.string.saving_failed), false);
                                }
                            });
                            return;
                        } else {
                            // The written value becomes the device's value, so hasUnsavedValue
                            // stops counting it and the color turns accent light.
                            leastByteOriginalValue = leastByteValue;
                            savingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    leastByte.setTextColor(savingActivity.getResources().getColor(R.color.colorAccentLight));
                                }
                            });
                            // Pauses 500 ms before the next field is written.
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {

                            }
                        }
                    }
                    // Same write-and-check cycle for the most byte.
                    if (mostByteValue != mostByteOriginalValue) {
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = getMostByteCommand();
                        connectionService.sendCommand(getMostByteCommand(), mostByteValue);
                        synchronized (mostByte) {
                            try {
                                mostByte.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (!savingSuccess) {
                            savingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    savingActivity.hideBarOverlay();
                                    InfoDialog.show(savingActivity, savingActivity.getText(R.string.saving_failed), false);
                                }
                            });
                            return;
                        } else {
                            mostByteOriginalValue = mostByteValue;
                            savingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mostByte.setTextColor(savingActivity.getResources().getColor(R.color.colorAccentLight));
                                }
                            });
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {

                            }
                        }
                    }
                    // The frame ID is sent as the value fromHexString gives for the field text;
                    // onRead fits the reply to length the same way before comparing it with the
                    // field.
                    if (frameIdOriginalValue != null && !frameIdOriginalValue.equals(frameId.getText().toString())) {
                        savingSuccess = false;
                        saveVerifying = true;
                        saveVerifyingCommand = getFrameIdCommand();
                        connectionService.sendCommand(getFrameIdCommand(), SettingsReaderWriter.fromHexString(frameId.getText().toString()));
                        synchronized (frameId) {
                            try {
                                frameId.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (!savingSuccess) {
                            savingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    savingActivity.hideBarOverlay();
                                    InfoDialog.show(savingActivity, savingActivity.getText(R.string.saving_failed), false);
                                }
                            });
                            return;
                        } else {
                            // The field text becomes the new original; the check has already found
                            // it equal to the reply.
                            frameIdOriginalValue = frameId.getText().toString();
                            savingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    frameId.setTextColor(savingActivity.getResources().getColor(R.color.colorAccentLight));
                                }
                            });
                        }
                    }
                    // Cleared so that no base command matches as the checked one while
                    // saveSpecificData runs.
                    saveVerifyingCommand = null;
                    saveSpecificData();
                } finally {
                    // Runs on every exit, including the early returns, so onRead goes back to
                    // taking replies as device values.
                    saveVerifying = false;
                    if (savingSuccess)
                        savingActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                savingActivity.hideBarOverlay();
                            }
                        });
                }
            }
        });
    }

    /**
     * Runs on the save thread after every changed base field succeeds; afterwards the overlay is
     * hidden only if savingSuccess is still true.
     */
    protected void saveSpecificData() {}

    /**
     * Index 0 is the no-value label and 1 to 8 show their digit; the selected index itself is what
     * saveData sends.
     */
    private void setUpByteValues() {
        byteValues = new String[]{getString(R.string.live_view_no_value), "1", "2", "3", "4", "5", "6", "7", "8"};
    }

    /**
     * Out-of-range indexes, including the -1 used for unknown, show the no-value label.
     */
    protected String getText(String[] descriptions, int index) {
        if (index >= 0 && index < descriptions.length)
            return descriptions[index];
        return getString(R.string.live_view_no_value);
    }

    /**
     * Routes a reply by its command to one branch, and commands the base doesn't handle go to
     * onSpecificCommandRead. For the byte and frame ID commands, a reply that matches
     * saveVerifyingCommand during a save is taken as the check; any other is taken as the device's
     * current value.
     */
    @Override
    public void onRead(Message message) {
        if (message.command == null)
            return;
        if (getPresentReadingCommand().equals(message.command)) {
            // A non-integer value shows the no-value label instead.
            try {
                presentReading.setText(String.format(getPresentReadingValueFormat(), Integer.parseInt(message.value) / getPresentReadingValueDivider()));
            } catch (NumberFormatException e) {
                presentReading.setText(getString(R.string.live_view_no_value));
            }
        } else if (getFrameIdCommand().equals(message.command) && message.valueBytes != null && message.valueBytes.length == 4 || getFrameIdDetectionCommand() != null && getFrameIdDetectionCommand().equals(message.command)) {
            // This branch takes a frame ID reply only with exactly 4 value bytes, or any detection
            // reply. During a frame ID save, the reply is fitted to length and compared with the
            // field. For example, bytes 00 00 00 7F give 7f, which pads to 07f for length 3.
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                String frameIdStr = toHexString(message.valueBytes);
                if (frameIdLength != null) {
                    if (frameIdStr.length() > frameIdLength) {
                        // A reply that is too long loses one leading zero, as in the text watcher;
                        // otherwise only its first frameIdLength digits are kept.
                        if (frameIdStr.startsWith("0"))
                            frameIdStr = frameIdStr.substring(1, frameIdStr.length());
                        else
                            frameIdStr = frameIdStr.substring(0, frameIdLength);
                    } else if (frameIdStr.length() < frameIdLength) {
                        frameIdStr = ("00000000" + frameIdStr).substring(8 - frameIdLength + frameIdStr.length());
                    }
                }
                // The save counts as done only if the fitted reply equals the field text exactly.
                savingSuccess = frameId.getText().toString().equals(frameIdStr);
                saveVerifying = false;
                // Wakes the save thread waiting on this same view in saveData.
                synchronized (frameId) {
                    frameId.notify();
                }
            } else {
                if (getFrameIdDetectionCommand() != null && getFrameIdDetectionCommand().equals(message.command)) {
                    try {
                        // Any nonzero value counts as detected; a non-integer value clears the
                        // text.
                        boolean detected = Integer.parseInt(message.value) != 0;
                        frameDetection.setText(detected ? R.string.config_can_bus_frame_id_detected : R.string.config_can_bus_frame_id_not_detected);
                        frameDetection.setTextColor(getResources().getColor(detected ? R.color.good : R.color.bad));
                    } catch (NumberFormatException e) {
                        frameDetection.setText(null);
                    }
                } else {
                    // A device value that is too long keeps its last frameIdLength digits, unlike
                    // the check above; with length 3, 12a45 becomes a45.
                    frameIdOriginalValue = toHexString(message.valueBytes);
                    if (frameIdLength != null) {
                        if (frameIdOriginalValue.length() > frameIdLength) {
                            frameIdOriginalValue = frameIdOriginalValue.substring(frameIdOriginalValue.length() - frameIdLength, frameIdOriginalValue.length());
                        } else if (frameIdOriginalValue.length() < frameIdLength) {
                            frameIdOriginalValue = ("00000000" + frameIdOriginalValue).substring(8 - frameIdLength + frameIdOriginalValue.length());
                        }
                        // The field is filled only while disabled, so a pending edit is kept.
                        // Without a known length it stays disabled and the value is only stored.
                        if (!frameId.isEnabled()) {
                            frameId.setText(frameIdOriginalValue);
                            frameId.setEnabled(true);
                        }
                    }
                    frameId.setTextColor(getResources().getColor(frameIdOriginalValue == null || !frameIdOriginalValue.equals(frameId.getText().toString()) ? R.color.colorStatusText : R.color.colorAccentLight));
                }
            }
        } else if (typeCommand.equals(message.command)) {
            try {
                // A non-integer reply, or a code other than 0 or 1 below, leaves frameIdLength
                // null.
                this.frameIdLength = Integer.parseInt(message.value);
            } catch (NumberFormatException e) {
                this.frameIdLength = null;
            }
            if (frameIdLength != null) {
                // Frame ID type: 0 -> 3 hex digits, 1 -> 8 hex digits
                if (frameIdLength == 0)
                    frameIdLength = 3;
                else if (frameIdLength == 1)
                    frameIdLength = 8;
                else
                    frameIdLength = null;
                // A frame ID that arrived before the type is fitted to length now and, if no edit
                // is pending, shown in the field.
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
                    frameId.setTextColor(getResources().getColor(frameIdOriginalValue == null || !frameIdOriginalValue.equals(frameId.getText().toString()) ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        } else if (getLeastByteCommand().equals(message.command)) {
            // Check for a least byte save: it succeeds only if the device echoes the index that
            // was sent.
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                try {
                    savingSuccess = leastByteValue == Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (leastByte) {
                    leastByte.notify();
                }
            } else {
                try {
                    // Device value, or -1 when unreadable, which shows the no-value label.
                    leastByteOriginalValue = Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    leastByteOriginalValue = -1;
                }
                // Taken as the displayed choice only while the button is still disabled, meaning
                // no choice is pending.
                if (!leastByte.isEnabled()) {
                    leastByte.setText(getText(byteValues, leastByteOriginalValue));
                    leastByteValue = leastByteOriginalValue;
                }
                leastByte.setEnabled(true);
                leastByte.setTextColor(getResources().getColor(leastByteValue != leastByteOriginalValue ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        } else if (getLeastByteReadingCommand().equals(message.command)) {
            // Raw reading: the text value when no bytes come, else the first 4 bytes as hex, or
            // empty with fewer than 4.
            if (message.valueBytes == null || message.valueBytes.length <= 0) {
                leastByteReading.setText(message.value);
            } else {
                leastByteReading.setText(toHexString(message.valueBytes));
            }
        } else if (getMostByteCommand().equals(message.command)) {
            // Same check and update as for the least byte, applied to the most byte.
            if (saveVerifying && message.command.equals(saveVerifyingCommand)) {
                try {
                    savingSuccess = mostByteValue == Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (mostByte) {
                    mostByte.notify();
                }
            } else {
                try {
                    mostByteOriginalValue = Integer.parseInt(message.value);
                } catch (NumberFormatException e) {
                    mostByteOriginalValue = -1;
                }
                if (!mostByte.isEnabled()) {
                    mostByte.setText(getText(byteValues, mostByteOriginalValue));
                    mostByteValue = mostByteOriginalValue;
                }
                mostByte.setEnabled(true);
                mostByte.setTextColor(getResources().getColor(mostByteValue != mostByteOriginalValue ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        } else if (getMostByteReadingCommand().equals(message.command)) {
            // Shown the same way as the least byte reading.
            if (message.valueBytes == null || message.valueBytes.length <= 0)
                mostByteReading.setText(message.value);
            else {
                mostByteReading.setText(toHexString(message.valueBytes));
            }
        } else {
            // Any reply that no branch above took goes to the subclass hook.
            onSpecificCommandRead(message);
        }
    }

    /**
     * By default such replies are ignored.
     */
    protected void onSpecificCommandRead(Message message) {}

    /**
     * Reads the first 4 bytes as a big-endian int, ByteBuffer's default order, and prints it as
     * lowercase hex with no leading zeros; 00 00 01 2A gives 12a. Fewer than 4 bytes give an empty
     * string, and a value with the top bit set gives 8 digits.
     */
    private String toHexString(byte[] bytes) {
        if (bytes == null || bytes.length < 4)
            return "";
        int value = ByteBuffer.wrap(bytes).getInt();
        return Integer.toHexString(value);
    }
}
