/*
 * Shows the MCU settings menu, where each button opens one configuration screen through goTo. goTo
 * launches the screen through the host activity, but only if the connection service is connected
 * or the host is in demo mode. The peripherals button is always hidden. The system components
 * button shows only when the host reports a firmware major version of 17 or higher. The connection
 * service comes from the host MainActivity in onCreate, before any button can be clicked.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.service.ConnectionService;

public class McuConfigurationMcuFragment extends Fragment {

    private Button peripherals;
    private Button powerManagement;
    private Button settings;
    private Button emulator;
    private Button abcdButtons;
    private Button outputs;
    private Button inputs;
    private Button systemComponents;
    private Button statistics;
    private ConnectionService connectionService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mcu_configuration_mcu, container, false);
        TextView title = view.findViewById(R.id.selectedDevice);
        // This title is a fixed literal, not a string resource.
        title.setText("MCU");

        peripherals = view.findViewById(R.id.peripherals);
        powerManagement = view.findViewById(R.id.powerManagement);
        settings = view.findViewById(R.id.settings);
        emulator = view.findViewById(R.id.emulator);
        abcdButtons = view.findViewById(R.id.abcdButtons);
        outputs = view.findViewById(R.id.outputs);
        inputs = view.findViewById(R.id.inputs);
        systemComponents = view.findViewById(R.id.systemComponents);
        statistics = view.findViewById(R.id.statistics);


        // Hidden and given no listener, so it can never start navigation.
        peripherals.setVisibility(View.GONE);

        powerManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.POWER_MANAGEMENT);
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.SETTINGS_MCU);
            }
        });

        emulator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.EMULATOR);
            }
        });

        abcdButtons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.ABCD_BUTTONS);
            }
        });

        outputs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.POWER_OUTPUTS);
            }
        });

        inputs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.DIGITAL_INPUTS);
            }
        });

        // Read once per view creation. A major version of 16 hides the button, while 17 or 18
        // shows it, and it does not change until the view is created again.
        systemComponents.setVisibility(((MainActivity)getActivity()).getFirmwareVersionMajor() < 17 ? View.GONE : View.VISIBLE);
        systemComponents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.SYSTEM_COMPONENTS);
            }
        });

        statistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.STATISTICS_MCU);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity or this cast throws.
        connectionService = ((MainActivity)getActivity()).getConnectionService();
    }

    /**
     * For example, with demo mode off and the service disconnected, only the not-connected dialog
     * appears. With demo mode on, the screen opens even without a connection.
     */
    private void goTo(Views view) {

        if (!((MainActivity)getActivity()).isDemoMode() && !connectionService.isConnected()) {
            InfoDialog.show(getActivity(), getText(R.string.not_connected), false);
            return;
        }
        ((MainActivity)getActivity()).launchFragment(view);
    }
}
