/*
 * Drives an ISOBUS controller live from two controls: a button that sends IO with value 1, and a
 * seek bar whose centred position is streamed as the IC curvature every 100 ms while it is
 * touched. Touch handling schedules the periodic send on a single-thread executor that onResume
 * creates and onPause shuts down, so a touch only works between those two calls. Nothing is
 * requested, read or saved: the refresh, save and read overrides are empty, getHelpText returns
 * null, and hasUnsavedValue always returns false.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.tools.ButtonClickAndHoldListener;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CanBusIsobusFragment extends SettingsFragment implements SettingsView {
    private Button onController;
    private SeekBar curvature;
    private TextView curvatureValue;
    private final String nullValue = null;
    private final String onControllerCommand = "IO";
    private final String curvatureCommand = "IC";
    /**
     * Period in milliseconds, used both for the first send after touch-down and between later
     * sends.
     */
    private final long curvaturePeriod = 100;
    private final int curvatureMin = -32768;
    private final int curvatureMax = 32767;
    /**
     * Created in onResume and shut down in onPause; a new one is made on resume because a
     * shut-down executor cannot be reused.
     */
    private ScheduledExecutorService executorService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_can_bus_isobus, container, false);

        TextView selectedDevice = view.findViewById(R.id.selectedDevice);
        selectedDevice.setText("MCU -> " + getString(R.string.config_can_bus) + " -> " + getString(R.string.config_can_bus_isobus));

        onController = view.findViewById(R.id.onController);
        curvature = view.findViewById(R.id.curvature);
        // The bar runs from 0 to 65535, and every value shown or sent subtracts 32768, mapping it
        // onto the signed 16-bit range -32768..32767; progress 32768 is the centre and reads 0.
        curvature.setMax(65535);
        curvature.setProgress(32768);
        curvatureValue = view.findViewById(R.id.curvatureValue);
        curvatureValue.setText("" + (curvature.getProgress() - 32768));

        // Refreshes the label; it is posted to the UI thread because the periodic send runs on the
        // executor thread.
        final Runnable manualSteeringValueRunnable = new Runnable() {
            @Override
            public void run() {
                curvatureValue.setText("" + (curvature.getProgress() - 32768));
            }
        };

        curvature.setOnTouchListener(new View.OnTouchListener() {
            private Runnable sendManualSteering = new Runnable() {
                @Override
                public void run() {
                    connectionService.sendCommand(curvatureCommand, curvature.getProgress() - 32768);
                    getActivity().runOnUiThread(manualSteeringValueRunnable);
                }
            };
            private ScheduledFuture<?> sendManualSteeringHandle = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The first send comes 100 ms after touch-down, then each one 100 ms after
                        // the previous one ends, always with the bar's position at that moment.
                        sendManualSteeringHandle = executorService.scheduleWithFixedDelay(sendManualSteering, curvaturePeriod, curvaturePeriod, TimeUnit.MILLISECONDS);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (sendManualSteeringHandle != null) {
                            // cancel(false) stops further runs without interrupting a run in
                            // progress; get() on a cancelled future throws CancellationException
                            // at once, which is ignored along with the others.
                            sendManualSteeringHandle.cancel(false);
                            try {
                                sendManualSteeringHandle.get();
                            } catch (InterruptedException | ExecutionException | CancellationException ignored) {
                            }
                            sendManualSteeringHandle = null;
                            // The released position is sent once more, after any send in progress,
                            // so it reaches the device even when released between periodic sends.
                            // A screen being left cancels the touch after onPause shut the executor.
                            if (!executorService.isShutdown()) executorService.execute(sendManualSteering);
                        }
                        // The label is set directly on release because touch listeners run on the
                        // UI thread.
                        curvatureValue.setText("" + (curvature.getProgress() - 32768));
                        break;
                }
                // Returning false leaves the event to the SeekBar itself, so the thumb still
                // follows the finger.
                return false;
            }
        });

        // Press handling is left to ButtonClickAndHoldListener; each click it reports sends IO
        // with value 1.
        onController.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionService.sendCommand(onControllerCommand, 1);
            }
        }));

        return view;
    }

    @Override
    protected void runRefreshRequests() {

    }

    /**
     * Values reach the device as they change, so this override has nothing to write.
     */
    @Override
    protected void saveData() {

    }

    @Override
    protected CharSequence getHelpText() {
        return null;
    }

    @Override
    public void onRead(Message message) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh executor is needed before any touch, because ACTION_DOWN schedules on it.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // shutdownNow stops the periodic send even while a finger is still down, and it interrupts
        // a send that is running.
        executorService.shutdownNow();
    }

    @Override
    public boolean hasUnsavedValue() {
        return false;
    }
}
