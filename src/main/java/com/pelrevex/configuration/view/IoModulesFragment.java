/*
 * Lets the user view and edit the serial number and action of five IO modules on a connected
 * device, and shows each module's connection and on/off state. Device replies reach onRead and are
 * routed by command: S1 to S5 update the state and connection images, while M1 to M5 and F1 to F5
 * fill serial numbers and actions and record the device value as the original used by
 * hasUnsavedValue and the text colors. Edits are kept as keys in the fragment's arguments Bundle
 * and read back whenever the view is built, and the selector screen's choice is expected in that
 * same Bundle. A single-thread executor polls states with a 100 ms gap between onResume and
 * onPause and also runs saveData, which sends each changed value and waits on ioModules until an
 * echo is checked or 2000 ms pass.
 */
package com.pelrevex.configuration.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Consumer;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.settings.IoModuleSettings;
import com.pelrevex.configuration.model.settings.IoModulesSettings;
import com.pelrevex.configuration.tools.EditTextWithKeyboardEvents;
import com.pelrevex.configuration.tools.SettingsReaderWriter;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Supplies the hooks its base class and SettingsView call: runRefreshRequests, saveData,
 * hasUnsavedValue, getHelpText and onRead.
 */
public class IoModulesFragment extends SettingsFragment implements SettingsView {

    /**
     * Parallel to actionNames: index i holds the numeric code of the enum constant whose label is
     * actionNames[i], so an index picked in the selector maps back through this array.
     */
    private int[] actionValues;
    private String[] actionNames;

    /**
     * Builds both arrays from Action.values() in declaration order. It needs an attached context
     * for getString and must run before fetchActionIndexFromArguments, which indexes actionValues.
     */
    private void setUpActionNames() {
        actionValues = new int[IoModuleSettings.Action.values().length];
        actionNames = new String[IoModuleSettings.Action.values().length];

        for (int i = 0; i < actionValues.length; i++) {
            actionValues[i] = IoModuleSettings.Action.values()[i].value;
            actionNames[i] = getString(IoModuleSettings.Action.values()[i].nameId);
        }
    }

    //INPUTS
    private Button action1;
    private Button action2;
    private Button action3;
    private Button action4;
    private Button action5;

    /**
     * Action last reported by the device through F1 to F5 or confirmed by a save. It stays null
     * until that first reply, so a module whose action is already set counts as unsaved until
     * then.
     */
    private IoModuleSettings.Action action1OriginalValue;
    private IoModuleSettings.Action action2OriginalValue;
    private IoModuleSettings.Action action3OriginalValue;
    private IoModuleSettings.Action action4OriginalValue;
    private IoModuleSettings.Action action5OriginalValue;

    /**
     * Each field is limited to whole numbers from 0 to 65535 by prepareSerialValueEditText and
     * stays disabled until the first M reply for its module arrives.
     */
    private EditTextWithKeyboardEvents serialNumber1;
    private EditTextWithKeyboardEvents serialNumber2;
    private EditTextWithKeyboardEvents serialNumber3;
    private EditTextWithKeyboardEvents serialNumber4;
    private EditTextWithKeyboardEvents serialNumber5;

    /**
     * Serial number last reported by the device or confirmed by a save, with -1 meaning not read
     * yet. A current value equal to this paints the field in colorAccentLight, and any other value
     * paints it in colorStatusText.
     */
    private int serialNumber1OriginalValue;
    private int serialNumber2OriginalValue;
    private int serialNumber3OriginalValue;
    private int serialNumber4OriginalValue;
    private int serialNumber5OriginalValue;

    /**
     * Each button opens the module state screen with that module's current serial number and
     * action.
     */
    private ImageButton settings1;
    private ImageButton settings2;
    private ImageButton settings3;
    private ImageButton settings4;
    private ImageButton settings5;

    //STATES
    private ImageView state1;
    private ImageView state2;
    private ImageView state3;
    private ImageView state4;
    private ImageView state5;

    /**
     * stateOff serves both image kinds: it marks a module that is off and also one that is not
     * connected.
     */
    private Drawable stateOn;
    private Drawable stateConnected;
    private Drawable stateOff;

    /**
     * Shows stateConnected when the first byte of the module's S reply is non-zero.
     */
    private ImageView connection1;
    private ImageView connection2;
    private ImageView connection3;
    private ImageView connection4;
    private ImageView connection5;


    /**
     * The scheduled polls and saveData's task share this one thread, so they never overlap each
     * other. It is shut down in onPause and rebuilt in onResume.
     */
    private ScheduledExecutorService executorService;
    /**
     * Created once in onCreate and reused by every scheduled poll and by runRefreshRequests.
     */
    private Runnable stateRequest;
    private final String stateCommand = "S";
    /**
     * Milliseconds, used both as the first delay and as the gap between the end of one poll and
     * the start of the next.
     */
    private final long stateRequestPeriod = 100;
    /**
     * Holds the five modules' edited values. It also serves as the monitor that saveModule waits
     * on and that onActionCommand and onSerialNumberCommand notify.
     */
    private IoModulesSettings ioModules = new IoModulesSettings();
    /**
     * True while a save waits for the device's echo. During that time polls are skipped, and the
     * next F or M reply is treated as the echo instead of a normal read.
     */
    protected boolean saveVerifying = false;
    /**
     * Outcome of the last echo check. The finally block in saveData reads it to decide whether to
     * hide the overlay.
     */
    protected boolean savingSuccess = false;

    /**
     * On create view.
     *
     * @param inflater           the inflater
     * @param container          the container
     * @param savedInstanceState the saved instance state
     * @return the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_io_modules, container, false);
        ((TextView) view.findViewById(R.id.selectedDevice)).setText("MCU -> " + getString(R.string.config_io_modules));

        initBottomBar(view);

        // Must come before the fetchActionIndexFromArguments calls below, because they read
        // actionValues.
        setUpActionNames();

        // New module objects are made on every view creation, so only values restored from the
        // arguments carry over. Everything else is filled again by device replies.
        ioModules.module1 = new IoModuleSettings();
        ioModules.module2 = new IoModuleSettings();
        ioModules.module3 = new IoModuleSettings();
        ioModules.module4 = new IoModuleSettings();
        ioModules.module5 = new IoModuleSettings();

        state1 = view.findViewById(R.id.state1);
        state2 = view.findViewById(R.id.state2);
        state3 = view.findViewById(R.id.state3);
        state4 = view.findViewById(R.id.state4);
        state5 = view.findViewById(R.id.state5);

        connection1 = view.findViewById(R.id.connection1);
        connection2 = view.findViewById(R.id.connection2);
        connection3 = view.findViewById(R.id.connection3);
        connection4 = view.findViewById(R.id.connection4);
        connection5 = view.findViewById(R.id.connection5);

        stateOn = getResources().getDrawable(R.drawable.ic_state_on);
        stateConnected = getResources().getDrawable(R.drawable.ic_state_green);
        stateOff = getResources().getDrawable(R.drawable.ic_state_off);

        action1 = view.findViewById(R.id.action1);
        action2 = view.findViewById(R.id.action2);
        action3 = view.findViewById(R.id.action3);
        action4 = view.findViewById(R.id.action4);
        action5 = view.findViewById(R.id.action5);

        // null and -1 mark values not yet read; onActionCommand and onSerialNumberCommand replace
        // them when the device replies.
        action1OriginalValue = null;
        action2OriginalValue = null;
        action3OriginalValue = null;
        action4OriginalValue = null;
        action5OriginalValue = null;

        // -1 tells onSerialNumberCommand to copy the device value into the field. An edit restored
        // from the arguments in prepareSerialValueEditText replaces this marker first and is then
        // kept.
        ioModules.module1.serialNumber = -1;
        ioModules.module2.serialNumber = -1;
        ioModules.module3.serialNumber = -1;
        ioModules.module4.serialNumber = -1;
        ioModules.module5.serialNumber = -1;

        // Restores any chosen action from the arguments and wires each button to open the
        // selector.
        fetchActionIndexFromArguments(1, action1, ioModules.module1);
        fetchActionIndexFromArguments(2, action2, ioModules.module2);
        fetchActionIndexFromArguments(3, action3, ioModules.module3);
        fetchActionIndexFromArguments(4, action4, ioModules.module4);
        fetchActionIndexFromArguments(5, action5, ioModules.module5);

        serialNumber1OriginalValue = -1;
        serialNumber2OriginalValue = -1;
        serialNumber3OriginalValue = -1;
        serialNumber4OriginalValue = -1;
        serialNumber5OriginalValue = -1;

        serialNumber1 = view.findViewById(R.id.serialNumber1);
        // Runs when the edit text's suffix-append listener fires. It reads the typed value,
        // recolors the field against the device value, and stores the edit under
        // io_module_serial_number_1_new so the next view creation restores it. The listeners for
        // modules 2 to 5 below do the same.
        prepareSerialValueEditText(1, ioModules.module1, serialNumber1, serialNumber1OriginalValue, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the state is saved, setArguments is not allowed, so the edit is neither
                // applied nor stored.
                if (isStateSaved()) return;

                // getSerialNumberValue reads an empty field as 0.
                ioModules.module1.serialNumber = getSerialNumberValue((EditText) view);
                serialNumber1.setTextColor(getResources().getColor(
                        serialNumber1OriginalValue == ioModules.module1.serialNumber ?
                                R.color.colorAccentLight :
                                R.color.colorStatusText));

                // The Bundle is created on demand so the edit can be stored even when the fragment
                // was launched without arguments.
                if (getArguments() == null) setArguments(new Bundle());
                getArguments().putInt("io_module_serial_number_1_new", ioModules.module1.serialNumber);
            }
        });

        serialNumber2 = view.findViewById(R.id.serialNumber2);
        prepareSerialValueEditText(2, ioModules.module2, serialNumber2, serialNumber2OriginalValue, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isStateSaved()) return;

                ioModules.module2.serialNumber = getSerialNumberValue((EditText) view);
                serialNumber2.setTextColor(getResources().getColor(
                        serialNumber2OriginalValue == ioModules.module2.serialNumber ?
                                R.color.colorAccentLight :
                                R.color.colorStatusText));

                if (getArguments() == null) setArguments(new Bundle());
                getArguments().putInt("io_module_serial_number_2_new", ioModules.module2.serialNumber);
            }
        });

        serialNumber3 = view.findViewById(R.id.serialNumber3);
        prepareSerialValueEditText(3, ioModules.module3, serialNumber3, serialNumber3OriginalValue, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isStateSaved()) return;

                ioModules.module3.serialNumber = getSerialNumberValue((EditText) view);
                serialNumber3.setTextColor(getResources().getColor(
                        serialNumber3OriginalValue == ioModules.module3.serialNumber ?
                                R.color.colorAccentLight :
                                R.color.colorStatusText));

                if (getArguments() == null) setArguments(new Bundle());
                getArguments().putInt("io_module_serial_number_3_new", ioModules.module3.serialNumber);
            }
        });

        serialNumber4 = view.findViewById(R.id.serialNumber4);
        prepareSerialValueEditText(4, ioModules.module4, serialNumber4, serialNumber4OriginalValue, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isStateSaved()) return;

                ioModules.module4.serialNumber = getSerialNumberValue((EditText) view);
                serialNumber4.setTextColor(getResources().getColor(
                        serialNumber4OriginalValue == ioModules.module4.serialNumber ?
                                R.color.colorAccentLight :
                                R.color.colorStatusText));

                if (getArguments() == null) setArguments(new Bundle());
                getArguments().putInt("io_module_serial_number_4_new", ioModules.module4.serialNumber);
            }
        });

        serialNumber5 = view.findViewById(R.id.serialNumber5);
        prepareSerialValueEditText(5, ioModules.module5, serialNumber5, serialNumber5OriginalValue, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isStateSaved()) return;

                ioModules.module5.serialNumber = getSerialNumberValue((EditText) view);
                serialNumber5.setTextColor(getResources().getColor(
                        serialNumber5OriginalValue == ioModules.module5.serialNumber ?
                                R.color.colorAccentLight :
                                R.color.colorStatusText));

                if (getArguments() == null) setArguments(new Bundle());
                getArguments().putInt("io_module_serial_number_5_new", ioModules.module5.serialNumber);
            }
        });

        settings1 = view.findViewById(R.id.settings1);
        settings2 = view.findViewById(R.id.settings2);
        settings3 = view.findViewById(R.id.settings3);
        settings4 = view.findViewById(R.id.settings4);
        settings5 = view.findViewById(R.id.settings5);

        settings1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current, possibly unsaved values rather than the device originals.
                // The serial number is -1 if no value is known yet.
                goToState(1, ioModules.module1.serialNumber, ioModules.module1.action);
            }
        });

        settings2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToState(2, ioModules.module2.serialNumber, ioModules.module2.action);
            }
        });

        settings3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToState(3, ioModules.module3.serialNumber, ioModules.module3.action);
            }
        });

        settings4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToState(4, ioModules.module4.serialNumber, ioModules.module4.action);
            }
        });

        settings5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToState(5, ioModules.module5.serialNumber, ioModules.module5.action);
            }
        });

        return view;
    }

    /**
     * Disables the button, wires it to open the selector, and then takes this module's action
     * index from the arguments. A fresh selector result whose value_label names this module wins
     * and is copied under io_module_action_N_new; otherwise a stored _new index is used. Example:
     * after picking index 2 for module 3, the Bundle holds io_module_action_3 and 2, so module 3
     * gets Action.valueOf(actionValues[2]).
     */
    private void fetchActionIndexFromArguments(int module, Button actionButton, IoModuleSettings settings) {
        // The button is enabled again only once an action is known, either here or by an F reply
        // in onActionCommand.
        actionButton.setEnabled(false);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the fragment's own arguments so every stored _new key travels to the
                // selector along with the list and the label.
                Bundle args = getArguments();
                if (args == null) args = new Bundle();

                args.putStringArray("values", actionNames);
                // Tags the request so the returning result can be matched to this module.
                args.putString("value_label", "io_module_action_" + module);
                SelectorFragment.backView = Views.IO_MODULES;
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, args);
            }
        });

        // With no arguments there is nothing to restore, and the button stays disabled until the
        // device reports the action.
        if (getArguments() == null) return;

        int actionIndex = -1;

        if (getArguments().containsKey("value_label")
                && ("io_module_action_" + module).equals(getArguments().getString("value_label"))
                && getArguments().containsKey("selected_item_index")) {
            actionIndex = getArguments().getInt("selected_item_index");
            // Copied under its own key because value_label is replaced when another module's
            // selector is opened.
            getArguments().putInt("io_module_action_" + module + "_new", actionIndex);
        } else {
            if (getArguments().containsKey("io_module_action_" + module + "_new")) {
                actionIndex = getArguments().getInt("io_module_action_" + module + "_new");
            }
        }

        // -1 means no choice was found, and the model action and button text then stay as they
        // are.
        if (actionIndex >= 0) {
            settings.action = IoModuleSettings.Action.valueOf(actionValues[actionIndex]);
            actionButton.setText(settings.action.nameId);
            actionButton.setEnabled(true);
        }
    }

    /**
     * Sets up a serial field as disabled, numeric and limited by serialNumberFilter. It registers
     * onValueChange as the suffix-append listener and restores any edit stored under
     * io_module_serial_number_N_new.
     */
    private void prepareSerialValueEditText(int moduleN, IoModuleSettings module, EditTextWithKeyboardEvents serialNumber, int serialNumberOriginalValue, View.OnClickListener onValueChange) {
        // onSerialNumberCommand enables the field when the device's value arrives.
        serialNumber.setEnabled(false);
        serialNumber.setSelectAllOnFocus(true);
        serialNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        serialNumber.setFilters(new InputFilter[]{serialNumberFilter});
        serialNumber.setTextSuffix("");

        serialNumber.setOnSuffixAppendListener(onValueChange);

        if (getArguments() != null
                && getArguments().containsKey("io_module_serial_number_" + moduleN + "_new")) {
            // The restored value overrides the -1 marker set in onCreateView. A later device reply
            // then updates only the original value and the color, not the text.
            module.serialNumber = getArguments().getInt("io_module_serial_number_" + moduleN + "_new");
            serialNumber.setText("" + module.serialNumber);
        }
    }

    private InputFilter serialNumberFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // The candidate value is the current text with the replaced range dstart..dend taken
            // out and the inserted characters put in its place. Returning null accepts the edit
            // and returning empty text drops it. With "6553" already typed, "5" gives 65535 and is
            // kept, while "6" gives 65536 and is dropped. Non-digit input fails to parse and is
            // dropped as well.
            try {
                int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
                if (input >= 0 && input <= 65535) return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }
    };

    /**
     * Returns the field's number, or 0 when the field is empty or does not parse. Deletions always
     * pass serialNumberFilter, because the empty text it returns is exactly what a deletion
     * inserts. As a result, clearing the field gives 0.
     */
    private int getSerialNumberValue(EditText editText) {
        if (editText.getText() != null
                && editText.getText().toString() != null
                && !editText.getText().toString().isEmpty()) {
            try {
                return Integer.parseInt(editText.getText().toString());
            } catch (NumberFormatException e) {
            }
        }

        return 0;
    }

    /**
     * Go to state.
     */
    private void goToState(int module, int serialNumber, IoModuleSettings.Action action) {
        // action is stored as a Serializable and is null when no action is known yet.
        Bundle args = new Bundle();
        args.putInt("module", module);
        args.putInt("s_n", serialNumber);
        args.putSerializable("action", action);
        ((MainActivity) getActivity()).launchFragment(Views.IO_MODULE_STATE, args);
    }

    /**
     * Run refresh requests.
     */
    @Override
    protected void runRefreshRequests() {
        // Sends S1 to S5 once right away unless a save is being verified.
        stateRequest.run();

        // Requests each module's serial number (M) and action (F), 30 ms apart. Together with the
        // four 20 ms pauses in stateRequest, the calling thread sleeps up to about 380 ms.
        for (int i = 1; i < 6; i++) {
            try {
                Thread.sleep(30);
                connectionService.sendRequest("M" + i);
                Thread.sleep(30);
                connectionService.sendRequest("F" + i);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt stops the remaining requests.
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The poll body asks for the state of all five modules, 20 ms apart. runRefreshRequests
        // also runs it directly.
        stateRequest = new Runnable() {
            @Override
            public void run() {
                // No state requests are sent while a save waits for its echo.
                if (saveVerifying) return;

                try {
                    connectionService.sendRequest("S1");
                    Thread.sleep(20);
                    connectionService.sendRequest("S2");
                    Thread.sleep(20);
                    connectionService.sendRequest("S3");
                    Thread.sleep(20);
                    connectionService.sendRequest("S4");
                    Thread.sleep(20);
                    connectionService.sendRequest("S5");
                } catch (InterruptedException e) {
                    // An interrupt, such as the one from shutdownNow in onPause, ends this poll
                    // early.
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * On resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs on the thread that called onResume, before polling starts.
        runRefreshRequests();

        // onPause leaves the executor shut down, and a shut-down executor accepts no new tasks, so
        // a new one is built here.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // With a fixed delay, each poll starts 100 ms after the previous one ends. With about 80
        // ms of sleeps per poll, each module's state is requested roughly every 180 ms.
        executorService.scheduleWithFixedDelay(stateRequest, stateRequestPeriod, stateRequestPeriod, TimeUnit.MILLISECONDS);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Cancels further polls and interrupts any task in progress, including a save waiting in
        // saveModule.
        executorService.shutdownNow();
    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    @Override
    public boolean hasUnsavedValue() {
        // Enum values compare by identity, so != is exact here. Before any reply, both sides of
        // each serial check are -1 and count as saved, while a non-null module action against a
        // null original counts as unsaved.
        return ioModules.module1.serialNumber != serialNumber1OriginalValue
                || ioModules.module1.action != action1OriginalValue
                || ioModules.module2.serialNumber != serialNumber2OriginalValue
                || ioModules.module2.action != action2OriginalValue
                || ioModules.module3.serialNumber != serialNumber3OriginalValue
                || ioModules.module3.action != action3OriginalValue
                || ioModules.module4.serialNumber != serialNumber4OriginalValue
                || ioModules.module4.action != action4OriginalValue
                || ioModules.module5.serialNumber != serialNumber5OriginalValue
                || ioModules.module5.action != action5OriginalValue;
    }

    /**
     * Sends one module's changed serial number and then its changed action, each as its own
     * command checked against the device's echo. It blocks the executor thread up to 2000 ms per
     * command. At the first failed or unanswered command it hides the overlay, shows the failure
     * dialog and returns false. On success the consumers move the confirmed values into the
     * original fields.
     */
    private boolean saveModule(int moduleN,
                               IoModuleSettings module,
                               int serialNumberOriginalValue,
                               IoModuleSettings.Action actionOriginalValue,
                               EditText serialNumberText,
                               Button actionButton,
                               Consumer<Integer> serialNumberConsumer,
                               Consumer<IoModuleSettings.Action> actionConsumer) {

        // An unchanged serial number is not sent.
        if (module.serialNumber != serialNumberOriginalValue) {
            savingSuccess = false;
            // Set before sending so onSerialNumberCommand takes the M reply as the echo rather
            // than as a normal read.
            saveVerifying = true;
            connectionService.sendCommand("M" + moduleN, SettingsReaderWriter.getIoModuleSerialNumberBytes(module));
            // notify in onSerialNumberCommand wakes this wait. If no echo comes within 2000 ms,
            // wait returns with savingSuccess still false.
            synchronized (ioModules) {
                try {
                    ioModules.wait(2000);
                } catch (InterruptedException e) {
                }
            }
            if (!savingSuccess) {
                // Cleared here so that a late echo is handled as a normal read.
                saveVerifying = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).hideBarOverlay();
                        InfoDialog.show(getActivity(), getText(R.string.saving_failed), false);
                    }
                });
                return false;
            }
            // Makes the sent value the new original, so the field's color and hasUnsavedValue
            // treat it as saved.
            serialNumberConsumer.accept(module.serialNumber);
            // View changes go through the UI thread because this code runs on the executor thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serialNumberText.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            });
            try {
                // Waits 250 ms before the next command is sent.
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }

        // The action follows the same send, wait and check sequence, with F as the command and the
        // action code as one byte; onActionCommand gives the verdict.
        if (module.action != actionOriginalValue) {
            savingSuccess = false;
            saveVerifying = true;
            connectionService.sendCommand("F" + moduleN, new byte[]{(byte) module.action.value});
            synchronized (ioModules) {
                try {
                    ioModules.wait(2000);
                } catch (InterruptedException e) {
                }
            }
            if (!savingSuccess) {
                saveVerifying = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).hideBarOverlay();
                        InfoDialog.show(getActivity(), getText(R.string.saving_failed), false);
                    }
                });
                return false;
            }
            actionConsumer.accept(module.action);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionButton.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            });
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }

        return true;
    }

    /**
     * Save data.
     */
    @Override
    protected void saveData() {
        // When nothing has changed, no overlay is shown and no commands are sent.
        if (!hasUnsavedValue()) return;

        ((MainActivity) getActivity()).showBarOverlay();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starts true so the finally block hides the overlay when every saveModule
                    // call either succeeds or has nothing to send.
                    savingSuccess = true;

                    // Modules are saved in order from 1 to 5, and the first failure stops the
                    // rest. Each pair of consumers writes back to that module's original fields.
                    if (!saveModule(1,
                            ioModules.module1,
                            serialNumber1OriginalValue,
                            action1OriginalValue,
                            serialNumber1,
                            action1,
                            new Consumer<Integer>() {
                                @Override
                                public void accept(Integer value) {
                                    serialNumber1OriginalValue = value;
                                }
                            },
                            new Consumer<IoModuleSettings.Action>() {
                                @Override
                                public void accept(IoModuleSettings.Action action) {
                                    action1OriginalValue = action;
                                }
                            }))
                        return;

                    if (!saveModule(2,
                            ioModules.module2,
                            serialNumber2OriginalValue,
                            action2OriginalValue,
                            serialNumber2,
                            action2,
                            new Consumer<Integer>() {
                                @Override
                                public void accept(Integer value) {
                                    serialNumber2OriginalValue = value;
                                }
                            },
                            new Consumer<IoModuleSettings.Action>() {
                                @Override
                                public void accept(IoModuleSettings.Action action) {
                                    action2OriginalValue = action;
                                }
                            }))
                        return;

                    if (!saveModule(3,
                            ioModules.module3,
                            serialNumber3OriginalValue,
                            action3OriginalValue,
                            serialNumber3,
                            action3,
                            new Consumer<Integer>() {
                                @Override
                                public void accept(Integer value) {
                                    serialNumber3OriginalValue = value;
                                }
                            },
                            new Consumer<IoModuleSettings.Action>() {
                                @Override
                                public void accept(IoModuleSettings.Action action) {
                                    action3OriginalValue = action;
                                }
                            }))
                        return;

                    if (!saveModule(4,
                            ioModules.module4,
                            serialNumber4OriginalValue,
                            action4OriginalValue,
                            serialNumber4,
                            action4,
                            new Consumer<Integer>() {
                                @Override
                                public void accept(Integer value) {
                                    serialNumber4OriginalValue = value;
                                }
                            },
                            new Consumer<IoModuleSettings.Action>() {
                                @Override
                                public void accept(IoModuleSettings.Action action) {
                                    action4OriginalValue = action;
                                }
                            }))
                        return;

                    if (!saveModule(5,
                            ioModules.module5,
                            serialNumber5OriginalValue,
                            action5OriginalValue,
                            serialNumber5,
                            action5,
                            new Consumer<Integer>() {
                                @Override
                                public void accept(Integer value) {
                                    serialNumber5OriginalValue = value;
                                }
                            },
                            new Consumer<IoModuleSettings.Action>() {
                                @Override
                                public void accept(IoModuleSettings.Action action) {
                                    action5OriginalValue = action;
                                }
                            }))
                        return;

                } finally {
                    // After a failure, saveModule has already hidden the overlay and shown the
                    // dialog, so the overlay is hidden here only on success.
                    if (savingSuccess)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getActivity()).hideBarOverlay();
                            }
                        });
                }
            }
        });
    }

    /**
     * On read.
     *
     * @param message the message
     */
    @Override
    public void onRead(Message message) {
        // Routes each reply by its command: S goes to the state images, F to the action and M to
        // the serial number, and any other command is ignored. Each consumer writes the matching
        // module's original field.
        if ("S1".equals(message.command)) {
            onStateCommand(message.valueBytes, state1, connection1);
        } else if ("S2".equals(message.command)) {
            onStateCommand(message.valueBytes, state2, connection2);
        } else if ("S3".equals(message.command)) {
            onStateCommand(message.valueBytes, state3, connection3);
        } else if ("S4".equals(message.command)) {
            onStateCommand(message.valueBytes, state4, connection4);
        } else if ("S5".equals(message.command)) {
            onStateCommand(message.valueBytes, state5, connection5);
        } else if ("F1".equals(message.command)) {
            onActionCommand(message.valueBytes, ioModules.module1, action1, new Consumer<IoModuleSettings.Action>() {
                @Override
                public void accept(IoModuleSettings.Action action) {
                    action1OriginalValue = action;
                }
            });
        } else if ("F2".equals(message.command)) {
            onActionCommand(message.valueBytes, ioModules.module2, action2, new Consumer<IoModuleSettings.Action>() {
                @Override
                public void accept(IoModuleSettings.Action action) {
                    action2OriginalValue = action;
                }
            });
        } else if ("F3".equals(message.command)) {
            onActionCommand(message.valueBytes, ioModules.module3, action3, new Consumer<IoModuleSettings.Action>() {
                @Override
                public void accept(IoModuleSettings.Action action) {
                    action3OriginalValue = action;
                }
            });
        } else if ("F4".equals(message.command)) {
            onActionCommand(message.valueBytes, ioModules.module4, action4, new Consumer<IoModuleSettings.Action>() {
                @Override
                public void accept(IoModuleSettings.Action action) {
                    action4OriginalValue = action;
                }
            });
        } else if ("F5".equals(message.command)) {
            onActionCommand(message.valueBytes, ioModules.module5, action5, new Consumer<IoModuleSettings.Action>() {
                @Override
                public void accept(IoModuleSettings.Action action) {
                    action5OriginalValue = action;
                }
            });
        } else if ("M1".equals(message.command)) {
            onSerialNumberCommand(message.valueBytes, ioModules.module1, serialNumber1, new Consumer<Integer>() {
                @Override
                public void accept(Integer serialNumber) {
                    serialNumber1OriginalValue = serialNumber;
                }
            });
        } else if ("M2".equals(message.command)) {
            onSerialNumberCommand(message.valueBytes, ioModules.module2, serialNumber2, new Consumer<Integer>() {
                @Override
                public void accept(Integer serialNumber) {
                    serialNumber2OriginalValue = serialNumber;
                }
            });
        } else if ("M3".equals(message.command)) {
            onSerialNumberCommand(message.valueBytes, ioModules.module3, serialNumber3, new Consumer<Integer>() {
                @Override
                public void accept(Integer serialNumber) {
                    serialNumber3OriginalValue = serialNumber;
                }
            });
        } else if ("M4".equals(message.command)) {
            onSerialNumberCommand(message.valueBytes, ioModules.module4, serialNumber4, new Consumer<Integer>() {
                @Override
                public void accept(Integer serialNumber) {
                    serialNumber4OriginalValue = serialNumber;
                }
            });
        } else if ("M5".equals(message.command)) {
            onSerialNumberCommand(message.valueBytes, ioModules.module5, serialNumber5, new Consumer<Integer>() {
                @Override
                public void accept(Integer serialNumber) {
                    serialNumber5OriginalValue = serialNumber;
                }
            });
        }
    }

    /**
     * Shows stateOn when the module's state byte is non-zero.
     */
    private void setStateImage(ImageView imageView, boolean state) {
        imageView.setImageDrawable(state ? stateOn : stateOff);
    }

    private void setConnectionImage(ImageView imageView, boolean state) {
        imageView.setImageDrawable(state ? stateConnected : stateOff);
    }

    /**
     * Shows the label for a function code from 0 to 7. Any other code, such as 9 or -1, keeps the
     * live_view_no_value text.
     */
    public static void setFunctionText(TextView textView, int function) {
        int functionName = R.string.live_view_no_value;
        switch (function) {
            case 0:
                functionName = R.string.config_io_module_function_0;
                break;
            case 1:
                functionName = R.string.config_io_module_function_1;
                break;
            case 2:
                functionName = R.string.config_io_module_function_2;
                break;
            case 3:
                functionName = R.string.config_io_module_function_3;
                break;
            case 4:
                functionName = R.string.config_io_module_function_4;
                break;
            case 5:
                functionName = R.string.config_io_module_function_5;
                break;
            case 6:
                functionName = R.string.config_io_module_function_6;
                break;
            case 7:
                functionName = R.string.config_io_module_function_7;
                break;
        }

        textView.setText(functionName);
    }

    /**
     * Needs two bytes: the first drives the connection image and the second the state image, each
     * read only as zero or non-zero. Null or shorter replies are ignored.
     */
    private void onStateCommand(byte[] valueBytes, ImageView state, ImageView connection) {
        if (valueBytes == null || valueBytes.length < 2) return;

        setConnectionImage(connection, valueBytes[0] != 0);
        setStateImage(state, valueBytes[1] != 0);
    }

    /**
     * While a save awaits its echo, it only compares the reported action with the module's value
     * and wakes saveModule. Otherwise it records the device's action as the original, adopts it as
     * the current value only when none is set yet, and colors the button by whether the two match.
     */
    private void onActionCommand(byte[] valueBytes, IoModuleSettings moduleSettings, Button actionButton, Consumer<IoModuleSettings.Action> actionConsumer) {
        if (valueBytes == null || valueBytes.length < 1) return;

        if (saveVerifying) {
            // & 0xFF reads the byte as unsigned, so 0xFD gives 253 rather than -3.
            savingSuccess = moduleSettings.action == IoModuleSettings.Action.valueOf(valueBytes[0] & 0xFF);
            // Cleared before notify so that replies after this one are handled as normal reads.
            saveVerifying = false;
            synchronized (ioModules) {
                ioModules.notify();
            }
            return;
        }

        IoModuleSettings.Action action = IoModuleSettings.Action.valueOf(valueBytes[0] & 0xFF);
        // A null lookup result is shown as NOT_SET.
        if (action == null) action = IoModuleSettings.Action.NOT_SET;

        // An action the user already chose, restored from the arguments, is kept; only the
        // original changes.
        if (moduleSettings.action == null) {
            moduleSettings.action = action;
            actionButton.setText(moduleSettings.action.nameId);
        }

        actionConsumer.accept(action);
        // colorAccentLight means the device already has the shown action, and colorStatusText
        // means the shown action is still unsaved.
        actionButton.setTextColor(getResources().getColor(action == moduleSettings.action ? R.color.colorAccentLight : R.color.colorStatusText));

        // The first F reply enables a button that fetchActionIndexFromArguments left disabled.
        actionButton.setEnabled(true);
    }

    /**
     * Follows the same flow as onActionCommand for serial numbers, needing at least two bytes and
     * using -1 as the marker for no value yet.
     */
    private void onSerialNumberCommand(byte[] valueBytes, IoModuleSettings moduleSettings, EditText serialNumber, Consumer<Integer> serialNumberConsumer) {
        if (valueBytes == null || valueBytes.length < 2) return;

        if (saveVerifying) {
            // Decodes the echo as little-endian: the bytes 0x39 and 0x30 give 57 + 48 * 256 =
            // 12345.
            savingSuccess = moduleSettings.serialNumber == (valueBytes[0] & 0xFF) + (valueBytes[1] & 0xFF) * 256;
            saveVerifying = false;
            synchronized (ioModules) {
                ioModules.notify();
            }
            return;
        }

        // The normal read path decodes the value through SettingsReaderWriter instead.
        int serialNumberValue = SettingsReaderWriter.readIoModuleSerialNumber(valueBytes);
        // Only an unread field takes the device value; a restored edit stays in the field.
        if (moduleSettings.serialNumber == -1) {
            moduleSettings.serialNumber = serialNumberValue;
            serialNumber.setText(moduleSettings.serialNumber + "");
        }

        serialNumberConsumer.accept(serialNumberValue);
        serialNumber.setTextColor(getResources().getColor(serialNumberValue == moduleSettings.serialNumber ? R.color.colorAccentLight : R.color.colorStatusText));

        // Editing becomes possible only after a device value has arrived, even when an edit was
        // restored.
        serialNumber.setEnabled(true);
    }
}
