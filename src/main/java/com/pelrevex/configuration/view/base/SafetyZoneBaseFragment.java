/*
 * Builds the safety zone screen with an on/off toggle for the zone, bound to "SZ", and an obstacle
 * indicator that is polled with "SC" every 200 ms while the fragment is resumed. The toggle is
 * requested on each resume and when a refresh runs. onRead routes "SC" replies to the obstacle
 * text and "SZ" replies to enabledData. Subclasses give the layout and the obstacle field's
 * position, and they can check the toggle's unsaved state through isEnableUnsaved.
 */
package com.pelrevex.configuration.view.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.BinaryValueData;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class SafetyZoneBaseFragment extends SettingsFragment implements SettingsView {
    private final long statusRequestPeriod = 200;
    private final String statusCommand = "SC";
    private Runnable statusRequest;
    protected ScheduledExecutorService executorService;
    private TextView obstacle;
    protected BinaryValueData enabledData;

    protected abstract int getLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once and reused by each new executor; ignoring the exception keeps one failed send
        // from stopping the repeated polling.
        statusRequest = new Runnable() {
            @Override
            public void run() {
                try {
                    connectionService.sendRequestIfNotBusy(statusCommand);
                } catch (Exception ignore) {
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);

        TextView selectedDevice = view.findViewById(R.id.selectedDevice);
        selectedDevice.setText(getString(R.string.config_safety_zone));

        initBottomBar(view);

        obstacle = view.findViewById(R.id.obstacleInZone);

        // The toggle is bound to "SZ" and uses the on and off strings for its two states; its last
        // argument is null.
        enabledData = new BinaryValueData(
                view.findViewById(R.id.zoneEnabled),
                view.findViewById(R.id.zoneEnabledText),
                "SZ",
                getResources(),
                R.string.on,
                R.string.off,
                null);

        return view;
    }

    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest("SZ");
    }

    @Override
    public void onResume() {
        super.onResume();
        connectionService.sendRequest("SZ");
        // The executor is recreated after a pause because shutdownNow leaves it unable to accept
        // tasks.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // An initial delay of 0 sends the first obstacle poll right after resuming.
        executorService.scheduleWithFixedDelay(statusRequest, 0, statusRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        executorService.shutdownNow();
    }

    /**
     * Protected so that subclasses can combine it into their own unsaved check.
     */
    protected boolean isEnableUnsaved() {
        return enabledData.isValueUnsaved();
    }

    protected abstract int obstacleStatusIndex();

    @Override
    public void onRead(Message message) {
        if (statusCommand.equals(message.command)) {
            // The obstacle text is the single character at the subclass's position and is shown as
            // received, or as noValue when the service returns its fallback.
            obstacle.setText(getMessageValue(message.value, obstacleStatusIndex(), obstacleStatusIndex() + 1));
        } else if (("SZ").equals(message.command)) {
            enabledData.onMessageValueReceived(message.value, noValue);
        }
    }
}
