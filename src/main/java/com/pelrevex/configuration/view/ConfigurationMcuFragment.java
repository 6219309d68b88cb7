/*
 * Shows the MCU configuration menu and updates parts of it from the device's replies. On creation
 * it registers a SerialListener with the connection service and requests the error count, device
 * type and tractor type, and the listener requests them again on every connect. Replies set the
 * error badge, choose between the steering wheel and steering valve buttons, show or hide the two
 * LF buttons, or raise a warning dialog. While the fragment is resumed, a single-thread scheduled
 * executor requests the error count again every 750 ms, and onPause shuts it down. Every button
 * goes through goTo, which navigates only in demo mode or while connected.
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
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SerialListener;
import com.pelrevex.configuration.service.ConnectionService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConfigurationMcuFragment extends Fragment {
    /**
     * Each reply's command is matched against these codes. The first three are also sent as
     * requests, while EO is only handled when a reply with that code arrives.
     */
    private final String deviceTypeCommand = "DT";
    private final String tractorTypeCommand = "TX";
    private final String errorsAmountCommand = "EA";
    private final String ehrControllerMaxPowerCommand = "EO";
    /**
     * In milliseconds, this is both the wait before the first scheduled error-count request and
     * the gap between the end of one run and the start of the next.
     */
    private final long errorsRequestPeriod = 750;
    /**
     * Created in onResume and shut down in onPause; a shut-down executor rejects new tasks, so
     * onResume makes a new one.
     */
    private ScheduledExecutorService executorService;
    /**
     * Built once in onCreate and scheduled again on each resume; it runs on the executor's thread,
     * not the main thread.
     */
    private Runnable errorsRequest;
    private ConnectionService connectionService;
    private Button angleSensor;
    private Button steeringWheel;
    private Button steeringValve;
    private Button lineAssist;
    private Button safetyZone;
    private Button lidar;
    private Button tractorType;
    private Button drives;
    private Button mcu;
    private Button canBus;
    private Button lfParameters;
    private Button lfAlgorithm;
    private Button ioModules;
    private Button ehrController;
    private ViewGroup errors;
    private TextView errorsAmount;

    /**
     * Registered from onCreate until onDestroy, so it can receive replies while no view exists or
     * the fragment is detached; onRead checks for these cases before touching views.
     */
    private SerialListener typeListener = new SerialListener() {
        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnect() {
            // After each connect the three values are requested again, so the menu follows the
            // device that just connected.
            connectionService.sendRequest(errorsAmountCommand);
            connectionService.sendRequest(deviceTypeCommand);
            connectionService.sendRequest(tractorTypeCommand);
        }

        @Override
        public void onConnectError(Exception e) {
        }

        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onRead(Message data) {
            // getHost() is null once the fragment is detached from its activity. Replies that
            // arrive then are dropped before any view, getActivity() or getString() is used.
            if (getHost() == null) {
                return;
            }

            // For the error count, a nonzero number is shown in the badge, for example "3" shows
            // "3". A value of "0" or non-numeric text such as "x" clears the badge and hides it.
            if (errorsAmountCommand.equals(data.command)) {
                try {
                    if (Integer.parseInt(data.value) != 0) {
                        errorsAmount.setText(data.value);
                        errorsAmount.setVisibility(View.VISIBLE);
                    } else {
                        errorsAmount.setText(null);
                        errorsAmount.setVisibility(View.GONE);
                    }
                } catch (NumberFormatException ex) {
                    errorsAmount.setText(null);
                    errorsAmount.setVisibility(View.GONE);
                }
            } else if (steeringWheel != null && steeringValve != null && deviceTypeCommand.equals(data.command)) {
                // For the device type, a nonzero value shows the valve button and hides the wheel
                // button, while zero or an unparseable value does the reverse. The null checks on
                // the two buttons skip replies that arrive before onCreateView has found them.
                try {
                    if (Integer.parseInt(data.value) != 0) {
                        steeringWheel.setVisibility(View.GONE);
                        steeringValve.setVisibility(View.VISIBLE);
                    } else {
                        steeringValve.setVisibility(View.GONE);
                        steeringWheel.setVisibility(View.VISIBLE);
                    }
                } catch (NumberFormatException ex) {
                    steeringValve.setVisibility(View.GONE);
                    steeringWheel.setVisibility(View.VISIBLE);
                }
            } else if (tractorTypeCommand.equals(data.command)) {
                // Only the exact string "LA" shows lfParameters, so "la" hides it. lfAlgorithm
                // copies that visibility, so the two are always shown or hidden together.
                lfParameters.setVisibility("LA".equals(data.value) ? View.VISIBLE : View.GONE);
                lfAlgorithm.setVisibility(lfParameters.getVisibility());
            } else if (ehrControllerMaxPowerCommand.equals(data.command)) {
                // Any EO reply shows the max-power warning; its value is not read.
                InfoDialog.show(getActivity(), getString(R.string.config_ehr_controller_max_power_warning), false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the host is MainActivity.
        connectionService = ((MainActivity) getActivity()).getConnectionService();

        // Created once and reused by every onResume that schedules it.
        errorsRequest = new Runnable() {
            @Override
            public void run() {
                connectionService.sendRequest(errorsAmountCommand);
            }
        };

        // The listener is registered before the requests go out, so replies to them find it
        // already in place.
        connectionService.addListener(typeListener);
        connectionService.sendRequest(errorsAmountCommand);
        connectionService.sendRequest(deviceTypeCommand);
        connectionService.sendRequest(tractorTypeCommand);
    }

    @Override
    public void onResume() {
        super.onResume();

        // After onPause the old executor is shut down, and scheduling on it would throw
        // RejectedExecutionException, so a new one is made here.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }

        // The first periodic request goes out 750 ms after resume, and each later one 750 ms after
        // the previous run ends.
        executorService.scheduleWithFixedDelay(errorsRequest, errorsRequestPeriod, errorsRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();

        // shutdownNow cancels the pending periodic task, so no error-count requests are sent while
        // the fragment is paused.
        executorService.shutdownNow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Added in onCreate, so a destroyed menu no longer reacts to replies and reconnects.
        connectionService.removeListener(typeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mcu_configuration, container, false);

        // The demo label replaces the device name, as in the LA menu.
        if (((MainActivity) getActivity()).isDemoMode()) {
            ((TextView) view.findViewById(R.id.selectedDevice)).setText("MCU demo");
        } else {
            ((TextView) view.findViewById(R.id.selectedDevice))
                    .setText(String.format(getResources().getString(R.string.selected_device), connectionService.getDevice() != null ? connectionService.getDevice().getName() : ""));
        }

        angleSensor = view.findViewById(R.id.angleSensor);
        steeringWheel = view.findViewById(R.id.steeringWheel);
        steeringValve = view.findViewById(R.id.steeringValve);
        lineAssist = view.findViewById(R.id.lineAssist);
        safetyZone = view.findViewById(R.id.safetyZone);
        lidar = view.findViewById(R.id.lidar);
        tractorType = view.findViewById(R.id.tractorType);
        drives = view.findViewById(R.id.drives);
        mcu = view.findViewById(R.id.mcu);
        canBus = view.findViewById(R.id.canBus);
        lfParameters = view.findViewById(R.id.lfParameters);
        lfAlgorithm = view.findViewById(R.id.lfAlgorithm);
        ioModules = view.findViewById(R.id.ioModules);
        ehrController = view.findViewById(R.id.ehrController);
        errors = view.findViewById(R.id.errors);
        errorsAmount = view.findViewById(R.id.errorsAmount);

        // State before any reply arrives: badge hidden, wheel shown instead of valve, both LF
        // buttons hidden. typeListener's replies change these later.
        errorsAmount.setVisibility(View.GONE);
        steeringValve.setVisibility(View.GONE);
        steeringWheel.setVisibility(View.VISIBLE);
        lfParameters.setVisibility(View.GONE);
        lfAlgorithm.setVisibility(View.GONE);

        angleSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.ANGLE_SENSOR_MCU);
            }
        });

        steeringWheel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.STEERING_WHEEL);
            }
        });

        steeringValve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.STEERING_VALVE);
            }
        });

        lineAssist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.LINE_ASSIST_MCU);
            }
        });

        safetyZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.SAFETY_ZONE_MCU);
            }
        });

        lidar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.LIDAR_MCU);
            }
        });

        tractorType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.TRACTOR_TYPE);
            }
        });

        drives.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.DRIVES);
            }
        });

        mcu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.MCU);
            }
        });

        canBus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CAN_BUS);
            }
        });

        lfParameters.setVisibility(View.GONE);
        lfParameters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.LF_PARAMETERS);
            }
        });

        lfAlgorithm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.LF_ALGORITHM);
            }
        });

        ioModules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.IO_MODULES);
            }
        });

        ehrController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.EHR_CONTROLLER);
            }
        });

        // The whole errors group is clickable and opens the MCU errors view.
        errors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.ERRORS_MCU);
            }
        });

        return view;
    }

    /**
     * Demo mode skips the connection test; outside it, a disconnected service gives the
     * not-connected dialog instead of navigation.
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
