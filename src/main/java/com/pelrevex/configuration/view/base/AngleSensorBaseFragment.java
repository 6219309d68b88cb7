/*
 * Builds the angle sensor settings screen around one center value, sent and read under the "ZP"
 * command, and a live present reading polled with "SC" every 200 ms while the fragment is resumed.
 * Subclasses supply the layout, add their own views in createViews, request their own values in
 * sendRequests, save in onSave and report their own unsaved state. Incoming messages are routed in
 * onRead: "SC" updates the reading, "ZP" feeds centralData, and anything else goes to the
 * subclass's onMessage.
 */
package com.pelrevex.configuration.view.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.SettingsView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AngleSensorBaseFragment extends SettingsFragment implements SettingsView {
    /**
     * Delay in milliseconds between the end of one status poll and the start of the next, since
     * the task is scheduled with a fixed delay.
     */
    private final long statusRequestPeriod = 200;
    private final String statusCommand = "SC";
    private Runnable statusRequest;
    protected ScheduledExecutorService executorService;
    protected NumericValueData centralData;
    protected TextView presentReading;
    protected abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once here and reused by each executor created in onResume; the exception is
        // swallowed so that a failing send cannot throw out of run, which would stop the scheduled
        // executor from running the task again.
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
        View view = inflater.inflate(getLayoutId(), container, false);

        TextView selectedDevice = view.findViewById(R.id.selectedDevice);
        selectedDevice.setText(getString(R.string.config_angle_sensor));

        initBottomBar(view);

        presentReading = view.findViewById(R.id.angleSensorPresentReading);
        // The center value is bound to the "ZP" command and given the numeric arguments 0, 4096
        // and 1 after the resources.
        centralData = new NumericValueData(
                view.findViewById(R.id.central),
                view.findViewById(R.id.centralDown),
                view.findViewById(R.id.centralUp),
                view.findViewById(R.id.centerProgress),
                "ZP",
                getResources(),
                0, 4096,
                1);

        // Runs after presentReading and centralData are assigned, so subclass views can rely on
        // both fields.
        createViews(view);

        return view;
    }

    protected abstract void createViews(View view);

    @Override
    protected void saveData() {
        onSave();
    }

    protected abstract void onSave();

    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest("ZP");
        sendRequests();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The center value and the subclass's values are requested on every resume, before status
        // polling starts.
        connectionService.sendRequest("ZP");
        sendRequests();
        // onPause shuts the executor down, and a shut-down executor accepts no new tasks, so a
        // fresh one is created whenever the old one is missing or stopped.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // An initial delay of 0 sends the first status request at once.
        executorService.scheduleWithFixedDelay(statusRequest, 0, statusRequestPeriod, TimeUnit.MILLISECONDS);
    }

    protected abstract void sendRequests();

    @Override
    public void onPause() {
        super.onPause();
        // shutdownNow stops the polling while the fragment is not visible and interrupts a send
        // that is in progress.
        executorService.shutdownNow();
    }

    private boolean isCentralUnsaved() {
        return centralData.isValueUnsaved();
    }

    @Override
    public boolean hasUnsavedValue() {
        // The screen counts as unsaved if either the center value or any subclass value is
        // unsaved.
        return isCentralUnsaved() || hasUnsavedValues();
    }

    protected abstract boolean hasUnsavedValues();

    @Override
    public void onRead(Message message) {
        if (statusCommand.equals(message.command)) {
            // The reading is taken from characters 0 to 4 of the status value, with noValue as the
            // fallback.
            String newPresentReading = getMessageValue(message.value, 0, 4);
            try {
                // The text is trimmed before parsing, so "   3" parses to 3 and shows the
                // not-connected string, while " 812" is shown as received; non-numeric text, such
                // as the noValue placeholder, falls to the catch and is shown unchanged.
                int value = Integer.parseInt(newPresentReading.trim());
                // readings of 5 or less are shown as "not connected"
                if(value <= 5){
                    presentReading.setText(getString(R.string.config_angle_sensor_not_connected));
                } else {
                    presentReading.setText(newPresentReading);
                }
            } catch (NumberFormatException e){
                presentReading.setText(newPresentReading);
            }
        } else if (("ZP").equals(message.command)) {
            centralData.onMessageValueReceived(message.value, noValue);
        } else {
            // Replies this class does not handle go to the subclass.
            onMessage(message);
        }
    }

    protected abstract void onMessage(Message message);
}
