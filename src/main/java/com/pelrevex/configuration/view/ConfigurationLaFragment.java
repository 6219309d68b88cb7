/*
 * Shows the LA configuration menu: a header naming the selected device, or a fixed demo label, and
 * eight buttons that each open one settings view through the host activity. The connection service
 * is taken from the host MainActivity in onCreate and is then used for the header text and for the
 * connection check. Every button goes through goTo, which opens its view only in demo mode or
 * while connected, and otherwise shows a not-connected info dialog.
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

public class ConfigurationLaFragment extends Fragment {
    /**
     * Set once in onCreate; onCreateView and goTo read it, so they depend on onCreate having run
     * first, which the fragment lifecycle ensures.
     */
    private ConnectionService connectionService;
    private Button lineAssit;
    private Button angleSensor;
    private Button lidar;
    private Button potentiometerAndButton;
    private Button manualSteering;
    private Button safetyZone;
    private Button outputs;
    private Button statistics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        MainActivity mainActivity = (MainActivity) getActivity();
        connectionService = mainActivity.getConnectionService();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_la_configuration, container, false);

        // In demo mode the header gets a fixed label and the connection service is not asked for a
        // device; otherwise the device name goes into the selected_device format string, or an
        // empty name if no device is set.
        if (((MainActivity) getActivity()).isDemoMode()) {
            ((TextView) view.findViewById(R.id.selectedDevice)).setText("LA demo");
        } else {
            ((TextView) view.findViewById(R.id.selectedDevice))
                    .setText(String.format(getResources().getString(R.string.selected_device), connectionService.getDevice() != null ? connectionService.getDevice().getName() : ""));
        }

        lineAssit = view.findViewById(R.id.lineAssit);
        angleSensor = view.findViewById(R.id.angleSensor);
        lidar = view.findViewById(R.id.lidar);
        potentiometerAndButton = view.findViewById(R.id.potentiometerAndButton);
        manualSteering = view.findViewById(R.id.manualSteering);
        safetyZone = view.findViewById(R.id.safetyZone);
        outputs = view.findViewById(R.id.outputs);
        statistics = view.findViewById(R.id.statistics);

        // No button navigates directly; each listener only passes its own Views constant to goTo.
        lineAssit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.LINE_ASSIST_LA);
            }
        });
        angleSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.ANGLE_SENSOR_LA);
            }
        });

        lidar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.LIDAR_LA);
            }
        });


        potentiometerAndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.POTENTIOMETER_AND_BUTTON);
            }
        });

        manualSteering.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.MANUAL_STEERING);
            }
        });

        safetyZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.SAFETY_ZONE_LA);
            }
        });

        outputs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.OUTPUTS);
            }
        });

        statistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.STATISTICS);
            }
        });

        return view;
    }

    /**
     * Demo mode skips the connection test. For example, outside demo mode with isConnected false,
     * the dialog appears and launchFragment is not called.
     */
    private void goTo(Views view) {
        if (!((MainActivity) getActivity()).isDemoMode() && !connectionService.isConnected()) {
            InfoDialog.show(getActivity(), getText(R.string.not_connected), false);
        } else {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.launchFragment(view);
        }
    }
}
