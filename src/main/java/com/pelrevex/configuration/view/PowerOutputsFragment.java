package com.pelrevex.configuration.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.tools.SettingsReaderWriter;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Shows states and functions configured for all outputs. In addition let navigate to selected output configuration (move to new screen).
 */
public class PowerOutputsFragment extends SettingsFragment {
    /**
     * Period of time between requests of Power Outputs state.
     */
    private final long outputsStateRequestPeriod = 500;
    /**
     * Used for requesting state of power outputs periodically.
     */
    private ScheduledExecutorService executorService;
    /**
     * Requests state of power outputs. See {@link #outputsStateRequestPeriod} for info when it's called.
     */
    private Runnable outputsStateRequest;
    /**
     * Request command used for getting state of power outputs.
     */
    private final String outputsStateCommand = "PY";

    /**
     * Image used for visualisation of power output active state.
     */
    private Drawable stateOn;
    /**
     * Image used for visualisation of power output non active state.
     */
    private Drawable stateOff;

    /**
     * ImageView for power output 1 active state.
     */
    private ImageView out1State;
    /**
     * TextView showing name of power output 1 function.
     */
    private TextView out1Function;
    /**
     * ImageButton used for going to power output 1 setting screen.
     */
    private ImageButton out1Settings;
    /**
     * ImageView for power output 2 active state.
     */
    private ImageView out2State;
    /**
     * TextView showing name of power output 2 function.
     */
    private TextView out2Function;
    /**
     * ImageButton used for going to power output 2 setting screen.
     */
    private ImageButton out2Settings;
    /**
     * ImageView for power output 3 active state.
     */
    private ImageView out3State;
    /**
     * TextView showing name of power output 3 function.
     */
    private TextView out3Function;
    /**
     * ImageButton used for going to power output 3 setting screen.
     */
    private ImageButton out3Settings;
    /**
     * ImageView for power output 4 active state.
     */
    private ImageView out4State;
    /**
     * TextView showing name of power output 4 function.
     */
    private TextView out4Function;
    /**
     * ImageButton used for going to power output 4 setting screen.
     */
    private ImageButton out4Settings;
    /**
     * ImageView for power output 5 active state.
     */
    private ImageView out5State;
    /**
     * TextView showing name of power output 5 function.
     */
    private TextView out5Function;
    /**
     * ImageButton used for going to power output 5 setting screen.
     */
    private ImageButton out5Settings;
    /**
     * ImageView for power output 6 active state.
     */
    private ImageView out6State;
    /**
     * TextView showing name of power output 6 function.
     */
    private TextView out6Function;
    /**
     * ImageButton used for going to power output 6 setting screen.
     */
    private ImageButton out6Settings;
    /**
     * ImageView for power output 7 active state.
     */
    private ImageView out7State;
    /**
     * TextView showing name of power output 7 function.
     */
    private TextView out7Function;
    /**
     * ImageButton used for going to power output 7 setting screen.
     */
    private ImageButton out7Settings;
    /**
     * ImageView for power output 8 active state.
     */
    private ImageView out8State;
    /**
     * TextView showing name of power output 8 function.
     */
    private TextView out8Function;
    /**
     * ImageButton used for going to power output 8 setting screen.
     */
    private ImageButton out8Settings;

    // These variables save additional info about power output settings. They're passed to PowerOutputSettingsFragment when going to it.
    private int out1FunctionValue;
    private int out2FunctionValue;
    private int out3FunctionValue;
    private int out4FunctionValue;
    private int out5FunctionValue;
    private int out6FunctionValue;
    private int out7FunctionValue;
    private int out8FunctionValue;
    private int out1ActiveState;
    private int out2ActiveState;
    private int out3ActiveState;
    private int out4ActiveState;
    private int out5ActiveState;
    private int out6ActiveState;
    private int out7ActiveState;
    private int out8ActiveState;
    private int out1NonActiveState;
    private int out2NonActiveState;
    private int out3NonActiveState;
    private int out4NonActiveState;
    private int out5NonActiveState;
    private int out6NonActiveState;
    private int out7NonActiveState;
    private int out8NonActiveState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_power_outputs, container, false);

        ((TextView)v.findViewById(R.id.selectedDevice)).setText("MCU -> " + getString(R.string.config_power_outputs));
        initBottomBar(v);

        //nothing to save on this screen
        save.setVisibility(View.INVISIBLE);

        ViewGroup addtOuts = v.findViewById(R.id.additionalOuts);
        // This is the first of two gates. The container follows the firmware version, and the
        // out6..out8 rows inside it also wait for DL (see setOutputs6To8Visibility below).
        addtOuts.setVisibility(areAdditionalOutputsAvailable()? View.VISIBLE : View.GONE);

        out1State = v.findViewById(R.id.out1State);
        out2State = v.findViewById(R.id.out2State);
        out3State = v.findViewById(R.id.out3State);
        out4State = v.findViewById(R.id.out4State);
        out5State = v.findViewById(R.id.out5State);
        out6State = v.findViewById(R.id.out6State);
        out7State = v.findViewById(R.id.out7State);
        out8State = v.findViewById(R.id.out8State);
        stateOn = getResources().getDrawable(R.drawable.ic_state_on);
        stateOff = getResources().getDrawable(R.drawable.ic_state_off);

        out1Function = v.findViewById(R.id.out1Function);
        out2Function = v.findViewById(R.id.out2Function);
        out3Function = v.findViewById(R.id.out3Function);
        out4Function = v.findViewById(R.id.out4Function);
        out5Function = v.findViewById(R.id.out5Function);
        out6Function = v.findViewById(R.id.out6Function);
        out7Function = v.findViewById(R.id.out7Function);
        out8Function = v.findViewById(R.id.out8Function);

        // These are reset on each view creation, so a recreated view shows nothing usable until a
        // new PX reply arrives. The disabled buttons below keep these zeros from being passed on.
        out1FunctionValue = 0;
        out2FunctionValue = 0;
        out3FunctionValue = 0;
        out4FunctionValue = 0;
        out5FunctionValue = 0;
        out6FunctionValue = 0;
        out7FunctionValue = 0;
        out8FunctionValue = 0;
        out1ActiveState = 0;
        out2ActiveState = 0;
        out3ActiveState = 0;
        out4ActiveState = 0;
        out5ActiveState = 0;
        out6ActiveState = 0;
        out7ActiveState = 0;
        out8ActiveState = 0;
        out1NonActiveState = 0;
        out2NonActiveState = 0;
        out3NonActiveState = 0;
        out4NonActiveState = 0;
        out5NonActiveState = 0;
        out6NonActiveState = 0;
        out7NonActiveState = 0;
        out8NonActiveState = 0;

        out1Settings = v.findViewById(R.id.out1Settings);
        out2Settings = v.findViewById(R.id.out2Settings);
        out3Settings = v.findViewById(R.id.out3Settings);
        out4Settings = v.findViewById(R.id.out4Settings);
        out5Settings = v.findViewById(R.id.out5Settings);
        out6Settings = v.findViewById(R.id.out6Settings);
        out7Settings = v.findViewById(R.id.out7Settings);
        out8Settings = v.findViewById(R.id.out8Settings);

        out1Settings.setEnabled(false); //will be enabled after getting settings data (in result of running #runRefreshRequests())
        out1Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSettings(1, out1FunctionValue, out1ActiveState, out1NonActiveState);
            }
        });
        out2Settings.setEnabled(false); //will be enabled after getting settings data (in result of running #runRefreshRequests())
        out2Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSettings(2, out2FunctionValue, out2ActiveState, out2NonActiveState);
            }
        });
        out3Settings.setEnabled(false); //will be enabled after getting settings data (in result of running #runRefreshRequests())
        out3Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSettings(3, out3FunctionValue, out3ActiveState, out3NonActiveState);
            }
        });
        out4Settings.setEnabled(false); //will be enabled after getting settings data (in result of running #runRefreshRequests())
        out4Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSettings(4, out4FunctionValue, out4ActiveState, out4NonActiveState);
            }
        });
        out5Settings.setEnabled(false); //will be enabled after getting settings data (in result of running #runRefreshRequests())
        out5Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSettings(5, out5FunctionValue, out5ActiveState, out5NonActiveState);
            }
        });
        out6Settings.setEnabled(false); //will be enabled after getting settings data (in result of running #runRefreshRequests())
        out6Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSettings(6, out6FunctionValue, out6ActiveState, out6NonActiveState);
            }
        });
        out7Settings.setEnabled(false); //will be enabled after getting settings data (in result of running #runRefreshRequests())
        out7Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When out7's function allows a child, out8's current values go along as the
                // child, so both outputs are configured on one screen.
                if(SettingsReaderWriter.isChildPowerOutputActive(out7FunctionValue)) {
                    goToSettings(7, out7FunctionValue, out7ActiveState, out7NonActiveState, null,
                            8, out8FunctionValue, out8ActiveState, out8NonActiveState);
                }
                else {
                    //out8 isn't connected to out7
                    goToSettings(7, out7FunctionValue, out7ActiveState, out7NonActiveState);
                }
            }
        });
        // The out8 row starts dimmed, and onRead changes it whenever a PX reply arrives.
        out8Settings.setEnabled(false); //will be enabled after getting settings data (in result of running #runRefreshRequests())
        ((LinearLayout)out8Settings.getParent().getParent()).setAlpha(0.5f); //out8 is disabled by default
        out8Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Out8 always passes out7's function as its parent. The button is only enabled
                // while out7's function allows a child or before out7 has been read.
                goToSettings(8, out8FunctionValue, out8ActiveState, out8NonActiveState, out7FunctionValue, null, null, null, null); //out7 is parent
            }
        });
        // Rows 6..8 are hidden on every view creation. Only a DL reply can show them again, and DL
        // is sent only when the firmware check passes.
        setOutputs6To8Visibility(false); //out6,7,8 rows stay hidden until DL response says they're available

        return v;
    }

    /**
     * @return true if firmware version supports additional power outputs 6-8
     */
    private boolean areAdditionalOutputsAvailable(){
        MainActivity ma = (MainActivity) getActivity();
        // The firmware major version must be at least 17 (0x11). This needs the fragment to be
        // attached to a MainActivity, because getActivity() is cast without a check.
        return ma.getFirmwareVersionMajor() >= 0x11; //17d=0x11
    }

    /**
     * Calls {@link #goToSettings(int, int, int, int, Integer, Integer, Integer, Integer, Integer)} with default argument values (child power outputs info set as null)
     *
     * @param out output which settings is going to be configured
     * @param function output id of selected power output function in power outputs settings
     * @param activeState power output state which will be set in active state
     * @param nonActiveState power output state which will be set in non active state
     */
    private void goToSettings(int out, int function, int activeState, int nonActiveState){
        goToSettings(out, function, activeState, nonActiveState, null, null, null, null, null);
    }

    /**
     * Starts configuration for selected output. Runs {@link PowerOutputSettingsFragment}.
     *
     * @param out output which settings is going to be configured
     * @param function output id of selected power output function in power outputs settings
     * @param activeState power output state which will be set in active state
     * @param nonActiveState power output state which will be set in non active state
     * @param parentOutFunction optional parent's function value. Pass it only if current out is connected to parent out and such connection is allowed for selected function.
     * @param childOut optional child output which settings is going to be configured. Pass it only if selected function allows connection with child output and such connection should be configured.
     * @param childOutFunction optional child power output function in power outputs settings
     * @param childOutActiveState optional child power output state which will be set in active state
     * @param childOutNonActiveState optional child power output state which will be set in non active state
     */
    private void goToSettings(int out, int function, int activeState, int nonActiveState, Integer parentOutFunction,
                              Integer childOut, Integer childOutFunction, Integer childOutActiveState, Integer childOutNonActiveState){

        // The keys below must match the ones read by PowerOutputSettingsFragment.
        Bundle settingsBundle = new Bundle(); //regular arguments (for current out)
        settingsBundle.putInt("output", out);
        settingsBundle.putInt("function", function);
        settingsBundle.putInt("active_state", activeState);
        settingsBundle.putInt("non_active_state", nonActiveState);

        // The parent function is optional. The receiving screen can tell it is absent because the
        // key is not in the bundle.
        if(parentOutFunction != null){
            settingsBundle.putInt("parent_function", parentOutFunction);
        }
        else {
            settingsBundle.remove("parent_function");
        }

        // Child keys are written all together or not at all, so a partly filled child is never
        // passed on.
        if(childOut != null && childOutFunction != null && childOutActiveState != null && childOutNonActiveState != null){
            settingsBundle.putInt("child_output", childOut);
            settingsBundle.putInt("child_function", childOutFunction);
            settingsBundle.putInt("child_active_state", childOutActiveState);
            settingsBundle.putInt("child_non_active_state", childOutNonActiveState);
        }

        MainActivity ma = (MainActivity) getActivity();
        // Needs the fragment to be attached to a MainActivity. The bundle is handed over as the
        // new screen's arguments.
        ma.launchFragment(Views.POWER_OUTPUT_SETTINGS, settingsBundle);
    }

    @Override
    protected void runRefreshRequests() {
        // Requests go out in order DL, PY, PX. The settings buttons only become usable after the
        // PX reply is parsed in onRead.
        if(areAdditionalOutputsAvailable()) {
            //DL is run only if supported; without it out6,7,8 stay hidden
            connectionService.sendRequest("DL");
        }

        connectionService.sendRequest(outputsStateCommand); //current state of outputs
        connectionService.sendRequest("PX"); //read configuration to show function names
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outputsStateRequest = new Runnable() {
            @Override
            public void run() {
                // Runs on the executor's background thread, not the main thread.
                connectionService.sendRequest(outputsStateCommand);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        runRefreshRequests();
        // shutdownNow() in onPause leaves the executor unusable, and scheduling on it would throw
        // RejectedExecutionException. So a new executor is created on each resume after a pause.
        if(executorService == null || executorService.isShutdown()){
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // The first periodic request is sent 500 ms after the one in runRefreshRequests. Each
        // later request waits 500 ms after the previous run ends, so a slow send never overlaps
        // the next one.
        executorService.scheduleWithFixedDelay(outputsStateRequest, outputsStateRequestPeriod, outputsStateRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        // Relies on onResume having run first, which creates executorService. After shutdownNow()
        // no more periodic state requests are sent until the next resume.
        super.onPause();
        //stop periodic state requests
        executorService.shutdownNow();
    }

    @Override
    protected CharSequence getHelpText() {
        // No help text is given for this screen.
        return null;
    }

    @Override
    protected void saveData() {
        //this screen has no configuration to save
    }

    @Override
    public void onRead(Message message) {
        if(outputsStateCommand.equals(message.command)){
            if(message.valueBytes != null && message.valueBytes.length >= 1) {
                // Bit n of the first byte is the state of output n+1. Example: 0x05 lights out1
                // and out3 and shows all others as off. Bytes after the first are ignored, and an
                // empty or missing payload leaves the images unchanged.
                setStateImage(out1State, ((message.valueBytes[0] & 0x01) != 0));
                setStateImage(out2State, ((message.valueBytes[0] & 0x02) != 0));
                setStateImage(out3State, ((message.valueBytes[0] & 0x04) != 0));
                setStateImage(out4State, ((message.valueBytes[0] & 0x08) != 0));
                setStateImage(out5State, ((message.valueBytes[0] & 0x10) != 0));
                setStateImage(out6State, ((message.valueBytes[0] & 0x20) != 0));
                setStateImage(out7State, ((message.valueBytes[0] & 0x40) != 0));
                setStateImage(out8State, ((message.valueBytes[0] & 0x80) != 0));
            }
        }
        else if("PX".equals(message.command)){
            // A PX payload shorter than 8 bytes is ignored completely, so the settings buttons
            // stay disabled.
            if(message.valueBytes != null && message.valueBytes.length >= 8) {
                //two bytes per output; the second 8 bytes are read only when additional outputs are available
                int maxFunctions = (message.valueBytes.length < 16 || !areAdditionalOutputsAvailable())? 8:16;
                for(int i=0; i<maxFunctions; i+=2){
                    // Each PX entry is two bytes. The upper 6 bits of the first byte hold the
                    // function id (0..63). The low 3 bits of the second byte hold the active state
                    // and its bits 3..5 hold the non-active state. Masking first keeps a negative
                    // Java byte from sign-extending. Example: first byte 0x29 gives funcId (0x28
                    // >> 2) = 10; second byte 0x5A gives actState 2 and nonActState (0x18 >> 3) =
                    // 3.
                    int funcId = (((message.valueBytes[i] & 0xFC) >> 2) & 0xFF); //6msb bites
                    int actState = ((message.valueBytes[i+1] & 0x07) & 0xFF); //3 lsb bits
                    int nonActState = (((message.valueBytes[i+1] & 0x38) >> 3) & 0xFF); //next to lsb 3 bits
                    int output;
                    if(areAdditionalOutputsAvailable()) {
                        // With additional outputs, bits 6..7 of the second byte, shifted right by
                        // 4, add 0, 4, 8 or 12 to the low 2 bits of the first byte, so the index
                        // covers 0..15. Example: 0x5A & 0xC0 = 0x40, and 0x40 >> 4 = 4; plus 0x29
                        // & 0x03 = 1 gives index 5, which is out6.
                        output = (((message.valueBytes[i+1] & 0xC0) >> 4) & 0xFF) + ((message.valueBytes[i] & 0x03) & 0xFF);
                    }
                    else {
                        // Without additional outputs only the low 2 bits count, so the index stays
                        // within 0..3 and only out1..out4 can be filled from this message.
                        output = (message.valueBytes[i] & 0x03) & 0xFF;
                    }
                    // Indexes outside 0..7 match no case and are dropped. An entry only enables
                    // its own settings button, so outputs missing from the message keep their
                    // previous values and button state.
                    switch (output){
                        case 0:
                            out1FunctionValue = funcId;
                            setFunctionText(out1Function, funcId);
                            out1ActiveState = actState;
                            out1NonActiveState = nonActState;
                            out1Settings.setEnabled(true);
                            break;
                        case 1:
                            out2FunctionValue = funcId;
                            setFunctionText(out2Function, funcId);
                            out2ActiveState = actState;
                            out2NonActiveState = nonActState;
                            out2Settings.setEnabled(true);
                            break;
                        case 2:
                            out3FunctionValue = funcId;
                            setFunctionText(out3Function, funcId);
                            out3ActiveState = actState;
                            out3NonActiveState = nonActState;
                            out3Settings.setEnabled(true);
                            break;
                        case 3:
                            out4FunctionValue = funcId;
                            setFunctionText(out4Function, funcId);
                            out4ActiveState = actState;
                            out4NonActiveState = nonActState;
                            out4Settings.setEnabled(true);
                            break;
                        case 4:
                            out5FunctionValue = funcId;
                            setFunctionText(out5Function, funcId);
                            out5ActiveState = actState;
                            out5NonActiveState = nonActState;
                            out5Settings.setEnabled(true);
                            break;
                        case 5:
                            out6FunctionValue = funcId;
                            setFunctionText(out6Function, funcId);
                            out6ActiveState = actState;
                            out6NonActiveState = nonActState;
                            out6Settings.setEnabled(true);
                            break;
                        case 6:
                            out7FunctionValue = funcId;
                            setFunctionText(out7Function, funcId);
                            out7ActiveState = actState;
                            out7NonActiveState = nonActState;
                            out7Settings.setEnabled(true);
                            // When out7's function takes no child, out8 is cleared and greyed out
                            // here. This also undoes an out8 entry accepted earlier in the same
                            // message.
                            if(!SettingsReaderWriter.isChildPowerOutputActive(out7FunctionValue)){
                                //out8 is used only as child of out7, so it's inactive here
                                out8FunctionValue = 0; //no function
                                out8Function.setText(R.string.live_view_no_value);
                                out8ActiveState = 0; //no state
                                out8NonActiveState = 0; //no state
                                ((LinearLayout)out8Settings.getParent().getParent()).setAlpha(0.5f); //out8 is disabled by default
                                out8Settings.setEnabled(false);
                            }
                            break;
                        case 7:
                            // Out8 is taken only when out7 is not yet enabled or its function
                            // allows a child. Entries are handled in message order, so if out8
                            // comes before out7 in the first message, it is accepted and may then
                            // be reset by the out7 case. On later messages, out7 stays enabled, so
                            // the decision uses the out7 function from the latest entry handled so
                            // far.
                            if(!out7Settings.isEnabled() || SettingsReaderWriter.isChildPowerOutputActive(out7FunctionValue)){
                                out8FunctionValue = funcId;
                                setFunctionText(out8Function, funcId);
                                out8ActiveState = actState;
                                out8NonActiveState = nonActState;
                                ((LinearLayout)out8Settings.getParent().getParent()).setAlpha(1f); //out8 is paired to out7
                                out8Settings.setEnabled(true);
                            }
                            else{
                                //out8 is used only as child of out7, so it's inactive here
                                out8FunctionValue = 0; //no function
                                out8Function.setText(R.string.live_view_no_value);
                                out8ActiveState = 0; //no state
                                out8NonActiveState = 0; //no state
                                ((LinearLayout)out8Settings.getParent().getParent()).setAlpha(0.5f); //out8 is disabled by default
                                out8Settings.setEnabled(false);
                            }
                            break;
                    }
                }
            }
        }
        else if("DL".equals(message.command)){
            if(message.valueBytes != null && message.valueBytes.length > 0) {
                // Rows for out6..out8 are shown only when bit 0x08 of the first DL byte is clear.
                // An empty payload leaves the visibility set in onCreateView.
                boolean outputs6To8Available = (message.valueBytes[0] & 0x08) == 0;
                setOutputs6To8Visibility(outputs6To8Available);
            }
        }
    }

    /**
     * Show/hide out 6, 7 and 8 elements which are not available for some MCUs or combinations of device + MCU
     *
     * @param show true - show additional outputs 6,7,8; false - hide them
     */
    private void setOutputs6To8Visibility(boolean show){
        ((LinearLayout)out6Settings.getParent().getParent()).setVisibility(show? View.VISIBLE:View.GONE);
        ((LinearLayout)out7Settings.getParent().getParent()).setVisibility(show? View.VISIBLE:View.GONE);
        ((LinearLayout)out8Settings.getParent().getParent()).setVisibility(show? View.VISIBLE:View.GONE);

    }

    /**
     * Change image visible in ImageView to ON or OFF
     *
     * @param stateIV state image which is going to be changed
     * @param active true if stateIV state is going to be active
     */
    private void setStateImage(ImageView stateIV, boolean active){
        // Uses the drawables loaded in onCreateView, so it must not run before the view has been
        // created.
        stateIV.setImageDrawable(active? stateOn : stateOff);
    }

    /**
     * Set text from function resource id.
     *
     * @param tv TextView where texts is settled
     * @param functionID id of function. This value is read from MCU
     */
    public static void setFunctionText(TextView tv, int functionID){
        int resId;
        // A 6-bit function id can be 0..63, but only 0..32 have names. Example: id 40 falls to the
        // default and shows the no-value text.
        switch (functionID) {
            case 0:
                resId = R.string.config_power_outputs_function_0;
                break;
            case 1:
                resId = R.string.config_power_outputs_function_1;
                break;
            case 2:
                resId = R.string.config_power_outputs_function_2;
                break;
            case 3:
                resId = R.string.config_power_outputs_function_3;
                break;
            case 4:
                resId = R.string.config_power_outputs_function_4;
                break;
            case 5:
                resId = R.string.config_power_outputs_function_5;
                break;
            case 6:
                resId = R.string.config_power_outputs_function_6;
                break;
            case 7:
                resId = R.string.config_power_outputs_function_7;
                break;
            case 8:
                resId = R.string.config_power_outputs_function_8;
                break;
            case 9:
                resId = R.string.config_power_outputs_function_9;
                break;
            case 10:
                resId = R.string.config_power_outputs_function_10;
                break;
            case 11:
                resId = R.string.config_power_outputs_function_11;
                break;
            case 12:
                resId = R.string.config_power_outputs_function_12;
                break;
            case 13:
                resId = R.string.config_power_outputs_function_13;
                break;
            case 14:
                resId = R.string.config_power_outputs_function_14;
                break;
            case 15:
                resId = R.string.config_power_outputs_function_15;
                break;
            case 16:
                resId = R.string.config_power_outputs_function_16;
                break;
            case 17:
                resId = R.string.config_power_outputs_function_17;
                break;
            case 18:
                resId = R.string.config_power_outputs_function_18;
                break;
            case 19:
                resId = R.string.config_power_outputs_function_19;
                break;
            case 20:
                resId = R.string.config_power_outputs_function_20;
                break;
            case 21:
                resId = R.string.config_power_outputs_function_21;
                break;
            case 22:
                resId = R.string.config_power_outputs_function_22;
                break;
            case 23:
                resId = R.string.config_power_outputs_function_23;
                break;
            case 24:
                resId = R.string.config_power_outputs_function_24;
                break;
            case 25:
                resId = R.string.config_power_outputs_function_25;
                break;
            case 26:
                resId = R.string.config_power_outputs_function_26;
                break;
            case 27:
                resId = R.string.config_power_outputs_function_27;
                break;
            case 28:
                resId = R.string.config_power_outputs_function_28;
                break;
            case 29:
                resId = R.string.config_power_outputs_function_29;
                break;
            case 30:
                resId = R.string.config_power_outputs_function_30;
                break;
            case 31:
                resId = R.string.config_power_outputs_function_31;
                break;
            case 32:
                resId = R.string.config_power_outputs_function_32;
                break;
            // Any unknown id, including a negative one, shows the same text that is used for an
            // inactive out8.
            default:
                resId = R.string.live_view_no_value;
        }
        tv.setText(resId);

    }
}
