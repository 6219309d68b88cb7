/*
 * Lets the user steer by hand with three press-and-hold buttons while showing the angle sensor
 * reading. From onResume to onPause, a scheduled executor polls the device with the status
 * command. onRead copies the angle out of each status reply. Each button sends an enable command
 * on touch down and the matching disable command on release or cancel, using the same executor.
 * The executor is rebuilt in onResume after onPause has shut it down.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.view.base.FragmentWithConnectionService;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ManualSteeringFragment extends FragmentWithConnectionService {

    /**
     * Shared by the status poll and the button commands; with two threads a button command can run
     * while a poll is in progress.
     */
    private ScheduledExecutorService executorService;
    private Button left;
    private Button center;
    private Button right;
    private TextView angleSensorPosition;
    private ImageButton help;

    /**
     * Used as a delay rather than a rate: each poll starts 200 ms after the previous one has
     * finished.
     */
    private final long statusRequestPeriod = 200; // period between status requests in milliseconds
    private final String statusCommand = "SC";

    private Runnable statusRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment instance and scheduled again on each onResume.
        statusRequest = new Runnable() {
            @Override
            public void run() {
                // request is skipped while the connection is busy
                try { connectionService.sendRequestIfNotBusy(statusCommand); } catch(Exception ignored) {}
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_manual_steering, container, false);
        TextView title = view.findViewById(R.id.selectedDevice);
        title.setText(getString(R.string.config_manual_steering));

        left = view.findViewById(R.id.manualLeft);
        center = view.findViewById(R.id.manualCenter);
        right = view.findViewById(R.id.manualRight);
        angleSensorPosition = view.findViewById(R.id.angleSensorPosition);
        help = view.findViewById(R.id.help);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialog.show(getActivity(), getText(R.string.config_manual_steering_help),  true);
            }
        });


        // Each button is paired with its own command string. The same string is passed to both
        // sendEnableCommand and sendDisableCommand.
        setUpCommandButton(left, "VL");
        setUpCommandButton(center, "VC");
        setUpCommandButton(right, "VR");

        return view;
    }

    /**
     * The touch listener holds both runnables, so each touch only queues an existing object on the
     * executor.
     */
    private void setUpCommandButton(Button button, String command) {
        button.setOnTouchListener(new View.OnTouchListener() {

                    // runnable that sends a command when button is pressed
                    private Runnable downAction = new Runnable() {
                        @Override
                        public void run() {
            connectionService.sendEnableCommand(command);
                        }
                    };

                    // runnable that sends disable command when button is released
                    private Runnable upAction = new Runnable() {
                        @Override
                        public void run() {
                            connectionService.sendDisableCommand(command);
                        }
                    };

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // On ACTION_DOWN a rejection is ignored, so after onPause a new press
                        // sends no enable command.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            try {
                                executorService.execute(downAction);
                            }
                            catch(RejectedExecutionException ignored) {}
                        }
                        else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            try {
                                executorService.execute(upAction);
                            }
                            // A release after onPause is sent at once, so the valve is not left on.
                            catch(RejectedExecutionException e) { upAction.run(); }
                        }
                        // Returning false leaves the event unconsumed, so the button's own touch
                        // handling still runs.
                        return false;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        if(executorService == null || executorService.isShutdown()) {
            // A shut-down executor rejects all new tasks, so a new pool is needed after each
            // onPause; it is null before the first resume.
            executorService = Executors.newScheduledThreadPool(2);
        }

        // send status requests over and over again with a fixed delay
        executorService.scheduleWithFixedDelay(statusRequest, 0, statusRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This stops polling; button commands already queued, such as a pending release, still run.
        executorService.shutdown();
    }

    @Override
    public void onRead(Message message) {
        // The angle sits at offsets 0–4 of the status value, the same layout the live view uses.
        if ("SC".equals(message.command)) {
            angleSensorPosition.setText(getMessageValue(message.value, 0, 4));
        }
    }
}
