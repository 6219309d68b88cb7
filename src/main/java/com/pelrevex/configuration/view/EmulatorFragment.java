/*
 * Live view of six emulator channels. onCreateView binds each channel to its labels, state image,
 * settings button and background, and gives every background the base class's layout listener. On
 * resume every channel is reset, then each gets its reading request and its "Y" plus number action
 * request in turn. After that the base class polls one channel per tick through emulatorsRequest,
 * cycling through the list. onRead matches each reply's command against these requests and passes
 * it either to the base reading handler or to the action handler.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.EmulatorChannel;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.settings.EmulatorChannelsSettings;

import java.util.ArrayList;
import java.util.List;

public class EmulatorFragment extends EmulatorBaseFragment {

    /**
     * Prefix of the per-channel action request; the channel number is appended, giving "Y1" to
     * "Y6", and onRead matches replies against the same strings.
     */
    private final String channelSettingsRequest = "Y";

    /**
     * Poll delay in milliseconds; with one channel per tick, each channel is polled about every
     * 360 ms.
     */
    private final long emulatorsRequestPeriod = 60;
    private Runnable emulatorsRequest;


    /**
     * The channel numbers 1 to 6 feed the action request strings and the settings arguments.
     */
    private EmulatorChannel channel1 = new EmulatorChannel(1);
    private EmulatorChannel channel2 = new EmulatorChannel(2);
    private EmulatorChannel channel3 = new EmulatorChannel(3);
    private EmulatorChannel channel4 = new EmulatorChannel(4);
    private EmulatorChannel channel5 = new EmulatorChannel(5);
    private EmulatorChannel channel6 = new EmulatorChannel(6);

    /**
     * Order used by the polling Runnable; filled in onCreateView.
     */
    private List<EmulatorChannel> channels = new ArrayList<>();
    /**
     * Index of the channel polled last; it is bumped before each send, so the first tick polls
     * index 1 and the order runs 1, 2, 3, 4, 5, 0, 1 and on.
     */
    private int sentChannelIndex = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_emulator, container, false);
        ((TextView) rootView.findViewById(R.id.selectedDevice)).setText("MCU -> " + getString(R.string.config_emulator));

        initBottomBar(rootView);
        // The save button is hidden, matching the empty saveData, and the virtual controller
        // button is shown.
        save.setVisibility(View.INVISIBLE);
        virtualController.setVisibility(View.VISIBLE);

        // Must run before any action reply reaches onRead, since getActionText reads the array it
        // fills.
        setUpActionTexts();

        channels.add(channel1);
        channels.add(channel2);
        channels.add(channel3);
        channels.add(channel4);
        channels.add(channel5);
        channels.add(channel6);

        channel1.emulator = (TextView) rootView.findViewById(R.id.emulator1);
        channel1.switchSide = (TextView) rootView.findViewById(R.id.switchSide1);
        channel1.vehicleSide = (TextView) rootView.findViewById(R.id.vehicleSide1);
        channel1.channel = (TextView) rootView.findViewById(R.id.canal1);
        channel1.state = (ImageView) rootView.findViewById(R.id.emulatorState1);
        channel1.switchConnector = (TextView) rootView.findViewById(R.id.switchConnector1);
        channel1.vehicleConnector = (TextView) rootView.findViewById(R.id.vehicleConnector1);
        channel1.channelSettings = (ImageButton) rootView.findViewById(R.id.channelSettings1);
        channel1.function = (TextView) rootView.findViewById(R.id.action1);

        channel2.emulator = (TextView) rootView.findViewById(R.id.emulator2);
        channel2.switchSide = (TextView) rootView.findViewById(R.id.switchSide2);
        channel2.vehicleSide = (TextView) rootView.findViewById(R.id.vehicleSide2);
        channel2.channel = (TextView) rootView.findViewById(R.id.canal2);
        channel2.state = (ImageView) rootView.findViewById(R.id.emulatorState2);
        channel2.switchConnector = (TextView) rootView.findViewById(R.id.switchConnector2);
        channel2.vehicleConnector = (TextView) rootView.findViewById(R.id.vehicleConnector2);
        channel2.channelSettings = (ImageButton) rootView.findViewById(R.id.channelSettings2);
        channel2.function = (TextView) rootView.findViewById(R.id.action2);

        channel3.emulator = (TextView) rootView.findViewById(R.id.emulator3);
        channel3.switchSide = (TextView) rootView.findViewById(R.id.switchSide3);
        channel3.vehicleSide = (TextView) rootView.findViewById(R.id.vehicleSide3);
        channel3.channel = (TextView) rootView.findViewById(R.id.canal3);
        channel3.state = (ImageView) rootView.findViewById(R.id.emulatorState3);
        channel3.switchConnector = (TextView) rootView.findViewById(R.id.switchConnector3);
        channel3.vehicleConnector = (TextView) rootView.findViewById(R.id.vehicleConnector3);
        channel3.channelSettings = (ImageButton) rootView.findViewById(R.id.channelSettings3);
        channel3.function = (TextView) rootView.findViewById(R.id.action3);

        channel4.emulator = (TextView) rootView.findViewById(R.id.emulator4);
        channel4.switchSide = (TextView) rootView.findViewById(R.id.switchSide4);
        channel4.vehicleSide = (TextView) rootView.findViewById(R.id.vehicleSide4);
        channel4.channel = (TextView) rootView.findViewById(R.id.canal4);
        channel4.state = (ImageView) rootView.findViewById(R.id.emulatorState4);
        channel4.switchConnector = (TextView) rootView.findViewById(R.id.switchConnector4);
        channel4.vehicleConnector = (TextView) rootView.findViewById(R.id.vehicleConnector4);
        channel4.channelSettings = (ImageButton) rootView.findViewById(R.id.channelSettings4);
        channel4.function = (TextView) rootView.findViewById(R.id.action4);

        channel5.emulator = (TextView) rootView.findViewById(R.id.emulator5);
        channel5.switchSide = (TextView) rootView.findViewById(R.id.switchSide5);
        channel5.vehicleSide = (TextView) rootView.findViewById(R.id.vehicleSide5);
        channel5.channel = (TextView) rootView.findViewById(R.id.canal5);
        channel5.state = (ImageView) rootView.findViewById(R.id.emulatorState5);
        channel5.switchConnector = (TextView) rootView.findViewById(R.id.switchConnector5);
        channel5.vehicleConnector = (TextView) rootView.findViewById(R.id.vehicleConnector5);
        channel5.channelSettings = (ImageButton) rootView.findViewById(R.id.channelSettings5);
        channel5.function = (TextView) rootView.findViewById(R.id.action5);

        channel6.emulator = (TextView) rootView.findViewById(R.id.emulator6);
        channel6.switchSide = (TextView) rootView.findViewById(R.id.switchSide6);
        channel6.vehicleSide = (TextView) rootView.findViewById(R.id.vehicleSide6);
        channel6.channel = (TextView) rootView.findViewById(R.id.canal6);
        channel6.state = (ImageView) rootView.findViewById(R.id.emulatorState6);
        channel6.switchConnector = (TextView) rootView.findViewById(R.id.switchConnector6);
        channel6.vehicleConnector = (TextView) rootView.findViewById(R.id.vehicleConnector6);
        channel6.channelSettings = (ImageButton) rootView.findViewById(R.id.channelSettings6);
        channel6.function = (TextView) rootView.findViewById(R.id.action6);

        // Loaded before any reading is handled, since setStateImage uses them.
        stateOn = getResources().getDrawable(R.drawable.emulator_on);
        stateOff = getResources().getDrawable(R.drawable.emulator_off);

        // Each background must be set before setUpLayoutListener, which attaches its listener to
        // it.
        channel1.background = (ImageView) rootView.findViewById(R.id.emulatorBackground1);
        setUpLayoutListener(channel1);

        channel2.background = (ImageView) rootView.findViewById(R.id.emulatorBackground2);
        setUpLayoutListener(channel2);

        channel3.background = (ImageView) rootView.findViewById(R.id.emulatorBackground3);
        setUpLayoutListener(channel3);

        channel4.background = (ImageView) rootView.findViewById(R.id.emulatorBackground4);
        setUpLayoutListener(channel4);

        channel5.background = (ImageView) rootView.findViewById(R.id.emulatorBackground5);
        setUpLayoutListener(channel5);

        channel6.background = (ImageView) rootView.findViewById(R.id.emulatorBackground6);
        setUpLayoutListener(channel6);

        // Each settings button opens its own channel's settings screen.
        setUpSettingsButton(channel1);
        setUpSettingsButton(channel2);
        setUpSettingsButton(channel3);
        setUpSettingsButton(channel4);
        setUpSettingsButton(channel5);
        setUpSettingsButton(channel6);

        return rootView;
    }

    private void setUpSettingsButton(final EmulatorChannel channel) {
        channel.channelSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSettings(channel);
            }
        });
    }

    /**
     * Passes the channel number and the current texts of the two connector labels; the host
     * activity must be a MainActivity, as launchFragment is called on it.
     */
    private void goToSettings(EmulatorChannel channel) {
        Bundle args = new Bundle();
        args.putInt("channel", channel.number);
        args.putString("switch-connector", channel.switchConnector.getText().toString());
        args.putString("vehicle-connector", channel.vehicleConnector.getText().toString());
        ((MainActivity) getActivity()).launchFragment(Views.EMULATOR_CHANNEL_SETTINGS, args);
    }

    /**
     * Sends, for each channel in order, its reading command and then its action request, with 40
     * ms pauses between sends; the eleven pauses hold the calling thread for about 440 ms.
     */
    protected void runRefreshRequests() {
        connectionService.sendRequest(channel1.command);
        pause();
        connectionService.sendRequest(channelSettingsRequest + channel1.number);
        pause();

        connectionService.sendRequest(channel2.command);
        pause();
        connectionService.sendRequest(channelSettingsRequest + channel2.number);
        pause();

        connectionService.sendRequest(channel3.command);
        pause();
        connectionService.sendRequest(channelSettingsRequest + channel3.number);
        pause();

        connectionService.sendRequest(channel4.command);
        pause();
        connectionService.sendRequest(channelSettingsRequest + channel4.number);
        pause();

        connectionService.sendRequest(channel5.command);
        pause();
        connectionService.sendRequest(channelSettingsRequest + channel5.number);
        pause();

        connectionService.sendRequest(channel6.command);
        pause();
        connectionService.sendRequest(channelSettingsRequest + channel6.number);
    }

    /**
     * An interruption just ends the wait early.
     */
    private void pause() {
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
        }

    }

    protected void saveData() {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here so it exists before onResume schedules it; it runs on the base class's
        // executor thread and sends the next channel's reading command.
        emulatorsRequest = new Runnable() {
            @Override
            public void run() {
                sentChannelIndex++;
                // Wraps back to the first channel after the last.
                if (sentChannelIndex == channels.size()) {
                    sentChannelIndex = 0;
                }
                connectionService.sendRequest(channels.get(sentChannelIndex).command);
            }
        };
    }

    @Override
    public Runnable getEmulatorRequest() {
        return emulatorsRequest;
    }

    @Override
    public long getEmulatorsRequestPeriod() {
        return emulatorsRequestPeriod;
    }

    /**
     * Resets each channel before super.onResume sends the refresh requests and restarts polling.
     */
    public void onResume() {
        for (EmulatorChannel channel : channels) {
            channel.resetValues();
        }
        super.onResume();
    }

    protected CharSequence getHelpText() {
        return null;
    }

    /**
     * Replies for channel n come under either channel n's reading command or "Y" plus n; the first
     * match handles the message and returns, and any other command is ignored.
     */
    public void onRead(Message message) {
        if (channel1.command.equals(message.command)) {
            handleEmulatorCommand(message, channel1);
            return;
        }
        if ((channelSettingsRequest + channel1.number).equals(message.command)) {
            handleChanelActionCommand(message, channel1);
            return;
        }
        if (channel2.command.equals(message.command)) {
            handleEmulatorCommand(message, channel2);
            return;
        }
        if ((channelSettingsRequest + channel2.number).equals(message.command)) {
            handleChanelActionCommand(message, channel2);
            return;
        }
        if (channel3.command.equals(message.command)) {
            handleEmulatorCommand(message, channel3);
            return;
        }
        if ((channelSettingsRequest + channel3.number).equals(message.command)) {
            handleChanelActionCommand(message, channel3);
            return;
        }
        if (channel4.command.equals(message.command)) {
            handleEmulatorCommand(message, channel4);
            return;
        }
        if ((channelSettingsRequest + channel4.number).equals(message.command)) {
            handleChanelActionCommand(message, channel4);
            return;
        }
        if (channel5.command.equals(message.command)) {
            handleEmulatorCommand(message, channel5);
            return;
        }
        if ((channelSettingsRequest + channel5.number).equals(message.command)) {
            handleChanelActionCommand(message, channel5);
            return;
        }
        if (channel6.command.equals(message.command)) {
            handleEmulatorCommand(message, channel6);
            return;
        }
        if ((channelSettingsRequest + channel6.number).equals(message.command)) {
            handleChanelActionCommand(message, channel6);
            return;
        }
    }

    /**
     * Shows the action name for the index carried in the reply; an index outside the action list
     * shows the no-value text.
     */
    private void handleChanelActionCommand(Message message, EmulatorChannel channel) {
        // A missing or empty payload leaves the shown text as it was.
        if (message.valueBytes == null || message.valueBytes.length < 1) return;
        // the low nibble of the first byte selects the channel action
        channel.function.setText(getActionText(byteToUnsignedInt((byte) (message.valueBytes[0] & EmulatorChannelsSettings.actionMask))));
    }
}
