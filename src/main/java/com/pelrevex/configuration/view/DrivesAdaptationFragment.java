/*
 * Shows which of four drives (clutch, brake, transmission, hitch) the connected device reports as
 * present, and lets the user assign one of them. While the screen is resumed, a single-thread
 * scheduled executor sends the status command every 200 ms. onRead turns each status reply into
 * the four switches and enables the assign buttons only while at most one drive is present. An
 * assign button sends its command on that same executor and blocks it until onRead sees the echo
 * or the verification timeout passes, with an overlay bar shown meanwhile. onCreate must build the
 * status runnable before onResume schedules it, and onPause shuts the executor down.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.view.base.FragmentWithConnectionService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DrivesAdaptationFragment extends FragmentWithConnectionService {

    /**
     * Fixed delay between the end of one status request and the start of the next.
     */
    private final long statusRequestPeriod = 200; // ms

    private Switch clutchPresent, brakePresent, transmissionPresent, hitchPresent;
    private Button clutchAssign, brakeAssign, transmissionAssign, hitchAssign;

    private final String statusCommand = "SC";
    private final long verificationTimeout = 2500; // ms
    /**
     * Command still awaiting its echo, or null when no save is pending; it is also the monitor
     * that onRead notifies, so it must be the same String instance the save task waits on.
     */
    private String saveCommand = null;

    private ScheduledExecutorService executorService;
    private Runnable statusRequest;

    public DrivesAdaptationFragment() {
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exceptions are swallowed because an exception escaping a scheduleWithFixedDelay task
        // would cancel every later run.
        statusRequest = new Runnable() { @Override public void run() {
            try {
                connectionService.sendRequestIfNotBusy(statusCommand);
            }
            catch (Exception e) {}
        }};

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_drives_adaptation, container, false);

        ((TextView) v.findViewById(R.id.selectedDevice))
            .setText("Drives -> " + getString(R.string.config_drives_adaptation));

        clutchPresent = v.findViewById(R.id.clutchPresent);
        brakePresent = v.findViewById(R.id.brakePresent);
        transmissionPresent = v.findViewById(R.id.transmissionPresent);
        hitchPresent = v.findViewById(R.id.hitchPresent);

        clutchAssign = v.findViewById(R.id.clutchAssign);
        brakeAssign = v.findViewById(R.id.brakeAssign);
        transmissionAssign = v.findViewById(R.id.transmissionAssign);
        hitchAssign = v.findViewById(R.id.hitchAssign);
        // Buttons start enabled until the first status reply decides.
        setButtonsEnabled(true);
        clutchAssign.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            sendSaveCommand("A2");
        }});
        brakeAssign.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            sendSaveCommand("A3");
        }});
        transmissionAssign.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            sendSaveCommand("A4");
        }});
        hitchAssign.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            sendSaveCommand("A5");
        }});

        v.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            InfoDialog.show(getActivity(), getText(R.string.config_drives_adaptation_help), true);
        }});

        return v;
    }

    private void sendSaveCommand(final String command) {
        // Set before the task is queued so that an echo arriving early is still matched in onRead.
        saveCommand = command;
        // The activity is kept, as the task may end after this screen has been left.
        final MainActivity activity = (MainActivity) getActivity();
        activity.showBarOverlay();
        // Runs on the same single thread as the status polls, so polling pauses until this task
        // ends; executorService exists only after onResume has run.
        executorService.execute(new Runnable() { @Override public void run() {
            connectionService.sendEnableCommand(command, true);
            try {
                synchronized (command) {
                    // An echo that came before this wait has already cleared saveCommand.
                    try { if (saveCommand != null) command.wait(verificationTimeout); }
                    catch (InterruptedException e) {}
                }
            }
            finally {
                // Reached whether the wait ends by notify, by timeout or by interrupt, so the
                // overlay bar is hidden in each of these cases.
                connectionService.finishVerificationsPause();
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    activity.hideBarOverlay();
                }});
            }
        }});
    }

    @Override public void onResume() {
        super.onResume();
        if (executorService == null || executorService.isShutdown())
            executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleWithFixedDelay(statusRequest, 0, statusRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override public void onPause() {
        super.onPause();
        // shutdownNow interrupts a save task blocked in its wait, which then goes straight to its
        // finally block.
        executorService.shutdownNow();
    }

    private void setButtonsEnabled(boolean enabled) {
        clutchAssign.setEnabled(enabled);
        brakeAssign.setEnabled(enabled);
        transmissionAssign.setEnabled(enabled);
        hitchAssign.setEnabled(enabled);
    }

    @Override public void onRead(Message message) {
        // A reply matching the pending save is its echo: the waiting task is woken, the pending
        // command is cleared, and the reply is not treated as status.
        if (saveCommand != null && saveCommand.equals(message.command)) {
            synchronized (saveCommand) {
                saveCommand.notify();
                saveCommand = null;
            }
            return;
        }

        if (!statusCommand.equals(message.command)) return;

        // Bits 4 to 7 of the status value, read through the inherited getBoolean, give the four
        // drives in order.
        clutchPresent.setChecked(getBoolean(message.value, 4));
        brakePresent.setChecked(getBoolean(message.value, 5));
        transmissionPresent.setChecked(getBoolean(message.value, 6));
        hitchPresent.setChecked(getBoolean(message.value, 7));
        // Assigning is allowed with no drive or one drive present; with, say, clutch and hitch
        // both present all four buttons are disabled.
        setButtonsEnabled(isAtMostOneTrue(clutchPresent.isChecked(), brakePresent.isChecked(), transmissionPresent.isChecked(), hitchPresent.isChecked()));
    }

    private boolean isAtMostOneTrue(boolean first, boolean second,
                                 boolean third, boolean fourth) {
        // Each true argument requires all later ones to be false; for (false, true, false, true)
        // the second branch yields !false && !true, which is false.
        return (first) ? !second && !third && !fourth : (second) ? !third && !fourth : (third) ? !fourth : true;
    }
}
