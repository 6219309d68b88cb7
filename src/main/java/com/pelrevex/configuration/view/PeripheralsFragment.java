/*
 * Settings screen for two on/off peripherals. Each peripheral is held by a BinaryValueData that
 * ties a view and its label to a two-letter command and to on and off texts. Values are requested
 * on resume and through runRefreshRequests, and onRead routes each reply by its command to the
 * matching BinaryValueData. The screen is unsaved when either value is, and saveData hands both
 * objects to MainActivity's saveWithConfirmation. getHelpText and saveData fill in hooks of the
 * base class, whose bottom bar is set up by initBottomBar.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.BinaryValueData;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.view.base.SettingsFragment;

public class PeripheralsFragment extends SettingsFragment implements SettingsView {

    private final String seatSensorCommand = "SE";
    private final String externalBuzzerCommand = "EB";

    private BinaryValueData seatSensor;
    private BinaryValueData externalBuzzer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_peripherals, container, false);
        TextView deviceName = (TextView) view.findViewById(R.id.selectedDevice);
        // The title is the configuration label prefixed with "MCU -> ".
        deviceName.setText("MCU -> " + getString(R.string.config_peripherals));

        // Sets up the base class's bottom bar from this layout before the value holders are built.
        initBottomBar(view);

        seatSensor = new BinaryValueData(
                view.findViewById(R.id.seatSensor), view.findViewById(R.id.seatSensorText),
                // command
                seatSensorCommand,
                getResources(),
                // text if enabled
                R.string.on,
                // text if disabled
                R.string.off,
                // enabled and disabled convertions
                null
        );
        externalBuzzer = new BinaryValueData(
                view.findViewById(R.id.externalBuzzer), view.findViewById(R.id.externalBuzzerText),
                // command
                externalBuzzerCommand,
                getResources(),
                // text if enabled
                R.string.on,
                // text if disabled
                R.string.off,
                // enabled and disabled convertions
                null
        );

        return view;
    }

    @Override
    protected void runRefreshRequests() {
        // Each command is sent as a plain request; the replies come back through onRead.
        connectionService.sendRequest(seatSensorCommand);
        connectionService.sendRequest(externalBuzzerCommand);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values are read again each time the screen resumes.
        runRefreshRequests();
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_peripherals_help);
    }

    @Override
    public boolean hasUnsavedValue() {
        // A pending change in either peripheral marks the whole screen as unsaved.
        return seatSensor.isValueUnsaved() || externalBuzzer.isValueUnsaved();
    }

    @Override
    protected void saveData() {
        ((MainActivity)getActivity()).saveWithConfirmation(seatSensor, externalBuzzer);
    }

    @Override
    public void onRead(Message message) {
        // Replies are matched by command code; any other command is ignored.
        if (seatSensorCommand.equals(message.command)) {
            seatSensor.onMessageValueReceived(message.value, noValue);
        } else if (externalBuzzerCommand.equals(message.command)) {
            externalBuzzer.onMessageValueReceived(message.value, noValue);
        }
    }
}
