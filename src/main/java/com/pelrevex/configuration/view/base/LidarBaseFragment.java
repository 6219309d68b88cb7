/*
 * Builds the lidar settings screen from a fixed layout with three numeric values: sensitivity
 * "LS", position offset "LO" and adaptation "LD". A live sensor status and beams quality come from
 * "SC" replies, which are polled every 200 ms while the fragment is resumed. Subclasses only tell
 * onRead where the status and quality fields sit inside the "SC" value. The adaptation can be
 * reset from its own button, which sends a command right away.
 */
package com.pelrevex.configuration.view.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.SettingsView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class LidarBaseFragment extends SettingsFragment implements SettingsView {
    private final long statusRequestPeriod = 200;
    private final String statusCommand = "SC";
    private Runnable statusRequest;
    protected ScheduledExecutorService executorService;
    private TextView sensorStatus;
    private TextView beamsQuality;
    protected NumericValueData sensitivityData;
    protected NumericValueData positionOffsetData;
    protected NumericValueData adaptationData;
    protected Button adaptationReset;
    /**
     * Suffix appended to every beams quality text, including the placeholder.
     */
    private final String beamsQualityUnit = " %";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once and reused by each executor from onResume; swallowing the exception keeps one
        // failed send from stopping the repeated polling.
        statusRequest = new Runnable() {
            @Override
            public void run() {
                try {
                    connectionService.sendRequestIfNotBusy(statusCommand);
                } catch (Exception e) {
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lidar, container, false);

        TextView selectedDevice = view.findViewById(R.id.selectedDevice);
        selectedDevice.setText(getString(R.string.config_lidar));

        initBottomBar(view);

        sensorStatus = view.findViewById(R.id.lidarSensorStatus);
        beamsQuality = view.findViewById(R.id.lidarBeamsQuality);
        // onCreateView runs before onResume, where the base class sets noValue, so the placeholder
        // is loaded here if it is still null; the quality field then starts as the placeholder
        // followed by " %".
        if(noValue == null) {
            noValue = getString(R.string.live_view_no_value);
        }
        beamsQuality.setText(noValue + beamsQualityUnit);

        // The sensitivity is bound to "LS" with the numeric arguments 1, 5 and 1.
        sensitivityData = new NumericValueData(
                view.findViewById(R.id.sensitivity),
                view.findViewById(R.id.sensitivityDown),
                view.findViewById(R.id.sensitivityUp),
                view.findViewById(R.id.sensitivityProgress),
                "LS",
                getResources(),
                1, 5,
                1);

        // The position offset is bound to "LO" with the numeric arguments -50, 50 and 1.
        positionOffsetData = new NumericValueData(
                view.findViewById(R.id.positionOffset),
                view.findViewById(R.id.positionOffsetDown),
                view.findViewById(R.id.positionOffsetUp),
                view.findViewById(R.id.positionOffsetProgress),
                "LO",
                getResources(),
                -50, 50,
                1);

        // The adaptation gets null for its down and up views and is bound to "LD" with the
        // arguments -100, 100 and 1.
        adaptationData = new NumericValueData(
                view.findViewById(R.id.adaptation),
                null,
                null,
                view.findViewById(R.id.adaptationProgress),
                "LD",
                getResources(),
                -100, 100,
                1);
        adaptationReset = view.findViewById(R.id.adaptationReset);
        adaptationReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset sends "LD" with 0 straight to the device instead of going through
                // adaptationData.
                connectionService.sendCommand("LD", 0);
            }
        });

        return view;
    }

    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest("LS");
        connectionService.sendRequest("LO");
        connectionService.sendRequest("LD");
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_lidar_help);
    }

    @Override
    public void onResume() {
        super.onResume();
        connectionService.sendRequest("LS");
        connectionService.sendRequest("LO");
        connectionService.sendRequest("LD");
        // onPause shuts the executor down, and it cannot be reused, so a new one is created on
        // each resume when the old one is missing or stopped.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        executorService.scheduleWithFixedDelay(statusRequest, 0, statusRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // shutdownNow stops the status polling while the fragment is paused.
        executorService.shutdownNow();
    }

    @Override
    public boolean hasUnsavedValue() {
        // Only sensitivity and position offset count as unsaved; the adaptation is changed only by
        // the reset command, which is sent at once.
        return sensitivityData.isValueUnsaved() || positionOffsetData.isValueUnsaved();
    }

    @Override
    public void onRead(Message message) {
        if (statusCommand.equals(message.command)) {
            // The sensor status is the single character at the position the subclass gives.
            String newSensorStatus = getMessageValue(message.value, lidarStatusIndex(), lidarStatusIndex() + 1);
            // getString needs a host, and a status reply can arrive when there is none, so in that
            // case the raw character is shown.
            if(getHost() != null) {
                try {
                    // "0" shows disconnected and any other integer shows connected; text that does
                    // not parse, such as the placeholder, is shown as received.
                    boolean isConnected = Integer.parseInt(newSensorStatus) != 0;
                    sensorStatus.setText(getString(isConnected ? R.string.config_lidar_sensor_status_connected : R.string.config_lidar_sensor_status_disconnected));
                } catch (NumberFormatException e){
                    sensorStatus.setText(newSensorStatus);
                }
            } else {
                sensorStatus.setText(newSensorStatus);
            }
            // Beams quality is the three characters starting at the subclass's position plus the
            // unit, so "087" is shown as "087 %".
            beamsQuality.setText(getMessageValue(message.value, beamsQualityStatusIndex(), beamsQualityStatusIndex() + 3) + beamsQualityUnit);
        } else if ("LS".equals(message.command)) {
            sensitivityData.onMessageValueReceived(message.value, noValue);
        } else if ("LO".equals(message.command)) {
            positionOffsetData.onMessageValueReceived(message.value, noValue);
        } else if ("LD".equals(message.command)) {
            adaptationData.onMessageValueReceived(message.value, noValue);
        }
    }

    /**
     * Start position of the three-character beams quality field within the "SC" value.
     */
    protected abstract int beamsQualityStatusIndex();

    /**
     * Position of the single status character within the "SC" value.
     */
    protected abstract int lidarStatusIndex();
}
