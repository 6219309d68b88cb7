/*
 * Shows a menu of CAN bus configuration screens, each opened by its own button. Every active
 * button calls goTo with its screen. goTo checks the connection first, unless the host activity is
 * in demo mode, then asks the host to launch the screen. The connection service is taken from the
 * host activity in onCreate, which runs before onCreateView, where the buttons use it.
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

public class McuConfigurationCanBusFragment extends Fragment {

    /**
     * Taken from the host activity, which must be a MainActivity or the cast in onCreate fails.
     */
    private ConnectionService connectionService;
    private Button settings;
    private Button speed;
    private Button steeringAngle;
    private Button isobusSteering;
    private Button hitch;
    private Button pto;
    private Button engineRpm;
    private Button engineTemp;
    private Button shiftGear;
    private Button reversLever;
    private Button ptoState;
    private Button fuelLevel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mcu_configuration_can_bus, container, false);

        // The title text comes from a string resource; the button labels come from the layout.
        TextView title = view.findViewById(R.id.selectedDevice);
        title.setText(getString(R.string.config_can_bus) );

        settings = view.findViewById(R.id.settings);
        speed = view.findViewById(R.id.speed);
        steeringAngle = view.findViewById(R.id.steeringAngle);
        isobusSteering = view.findViewById(R.id.isobusSteering);
        hitch = view.findViewById(R.id.hitch);
        pto = view.findViewById(R.id.pto);
        engineRpm = view.findViewById(R.id.engineRpm);
        engineTemp = view.findViewById(R.id.engineTemp);
        shiftGear = view.findViewById(R.id.shiftGear);
        reversLever = view.findViewById(R.id.reversLever);
        ptoState = view.findViewById(R.id.ptoState);
        fuelLevel = view.findViewById(R.id.fuelLevel);

        // Each listener below passes one screen to goTo; goTo does the connection check.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CAN_BUS_SETTINGS);
            }
        });

        speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CAN_BUS_VEHICLE_SPEED);
            }
        });

        isobusSteering.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CAN_BUS_ISOBUS);
            }
        });

        steeringAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CAN_BUS_STEERING_ANGLE);
            }
        });

        // This listener has an empty body, so a click on the hitch button opens nothing.
        hitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        pto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CAN_BUS_PTO);
            }
        });

        engineRpm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CAN_BUS_ENGINE_RPM);
            }
        });

        engineTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CAN_BUS_ENGINE_TEMPERATURE);
            }
        });

        shiftGear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CAN_BUS_SHIFT_GEAR_POSITION);
            }
        });

        // reverse lever is hidden
        reversLever.setVisibility(View.GONE);
        // Like the hitch button, this listener does nothing.
        reversLever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ptoState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CAN_BUS_PTO_STATE);
            }
        });

        fuelLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CAN_BUS_FUEL_LEVEL);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionService = ((MainActivity)getActivity()).getConnectionService();
    }

    /**
     * Used only by this fragment's buttons. For example, with demo mode off and no connection,
     * only a not-connected dialog shows. With demo mode on, the screen launches whatever the
     * connection state.
     */
    private void goTo(Views view) {

        if (!((MainActivity)getActivity()).isDemoMode() && !connectionService.isConnected()) {
            InfoDialog.show(getActivity(), getText(R.string.not_connected), false);
            return;
        }
        ((MainActivity)getActivity()).launchFragment(view);
    }
}
