/*
 * Screen that shows a live potentiometer position and button state and lets the user adjust a
 * central position between 0 and 255. While the screen is resumed, a single-thread scheduler polls
 * the status command every 200 ms through sendRequestIfNotBusy, and onPause shuts it down. onRead
 * slices each status reply into the two readouts. The central position is read on resume and held
 * as an original and an edited value. The hold-to-repeat down and up buttons change the edited
 * value, and saveData sends it and makes it the new original.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.tools.ButtonClickAndHoldListener;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PotentiometerAndButtonFragment extends SettingsFragment implements SettingsView {

    /**
     * Replaced in onResume when absent or shut down, since a shut-down executor accepts no new
     * tasks.
     */
    private ScheduledExecutorService executorService;
    private Runnable statusRequest;
    /**
     * Delay in milliseconds between the end of one status poll and the start of the next.
     */
    private final long statusRequestPeriod = 200;

    private final String statusCommand = "SC";
    private final String centralPositionCommand = "CP";

    private TextView potentiometerPosition;
    private TextView buttonState;
    private Button centralPositionDown;
    private Button centralPositionUp;
    private TextView centralPosition;
    /**
     * The last value read from or sent to the device, and the value being edited; both stay null
     * until a valid reply arrives.
     */
    private Integer centralPositionOriginalValue;
    private Integer centralPositionValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statusRequest = new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions are swallowed because a throwing task would stop
                    // scheduleWithFixedDelay from running it again.
                    connectionService.sendRequestIfNotBusy(statusCommand);
                } catch (Exception e) {}
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_potentiometer_and_button, container, false);
        TextView deviceName = view.findViewById(R.id.selectedDevice);
        deviceName.setText(getString(R.string.config_potentiometer_and_button));

        initBottomBar(view);

        potentiometerPosition = view.findViewById(R.id.potentiometerPosition);
        buttonState = view.findViewById(R.id.buttonState);
        centralPositionDown = view.findViewById(R.id.centralPositionDown);
        centralPositionUp = view.findViewById(R.id.centralPositionUp);
        centralPosition = view.findViewById(R.id.centralPosition);

        centralPositionOriginalValue = null;
        centralPositionValue = null;

        centralPositionDown.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button does nothing until a value has been read. The value stops at 0: for
                // example 1 becomes 0, and further presses are ignored.
                if (centralPositionValue == null || centralPositionValue <= 0) {
                    return;
                }
                centralPositionValue--;
                centralPosition.setText(String.valueOf(centralPositionValue));
                // Recoloured after each step, so the label shows whether the edited value differs
                // from the original.
                centralPosition.setTextColor(getResources().getColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        }));
        centralPositionUp.setOnTouchListener(new ButtonClickAndHoldListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value stops at 255: for example 254 becomes 255, and further presses are
                // ignored.
                if (centralPositionValue == null || centralPositionValue >= 255) {
                    return;
                }
                centralPositionValue++;
                centralPosition.setText(String.valueOf(centralPositionValue));
                centralPosition.setTextColor(getResources().getColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight));
            }
        }));

        return view;
    }

    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest(centralPositionCommand);
    }

    @Override
    protected void saveData() {
        // Nothing is sent before a value has been read.
        if (centralPositionValue == null) {
            return;
        }
        connectionService.sendCommand(centralPositionCommand, centralPositionValue);

        // The sent value becomes the original, so hasUnsavedValue turns false and the label
        // returns to the accent colour.
        centralPositionOriginalValue = centralPositionValue;
        centralPosition.setTextColor(getResources().getColor(R.color.colorAccentLight));
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_potentiometer_and_button_help);
    }
    @Override
    public void onResume() {
        super.onResume();

        // Requested here directly, in addition to runRefreshRequests, so the value is read on
        // every resume.
        connectionService.sendRequest(centralPositionCommand);

        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }

        // The initial delay of 0 starts polling at once.
        executorService.scheduleWithFixedDelay(statusRequest, 0, statusRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();

        // shutdownNow interrupts a running poll and drops pending ones; the next onResume creates
        // a new executor.
        executorService.shutdownNow();
    }

    @Override
    public boolean hasUnsavedValue() {
        // The values are compared as ints because != on Integer objects compares references. Two
        // Integers of 200 lie outside the small-value cache and could differ as objects while
        // being equal in value.
        return centralPositionOriginalValue != null && centralPositionValue != null
                && centralPositionOriginalValue.intValue() != centralPositionValue.intValue();
    }

    @Override
    public void onRead(Message message) {
        if (statusCommand.equals(message.command)) {
            // getMessageValue is given the ranges 4 to 8 and 8 to 9 of the status reply for the
            // two readouts.
            potentiometerPosition.setText(getMessageValue(message.value, 4, 8));
            buttonState.setText(getMessageValue(message.value, 8, 9));
        } else if (centralPositionCommand.equals(message.command)) {
            // An empty or null reply shows noValue but keeps the stored values.
            if (message.value == null || message.value.length() == 0) {
                centralPosition.setText(noValue);
                return;
            }
            try {
                centralPositionOriginalValue = Integer.parseInt(message.value);
                centralPositionValue = centralPositionOriginalValue;
                centralPosition.setText(message.value);
                centralPosition.setTextColor(getResources().getColor(R.color.colorAccentLight));
            } catch (NumberFormatException e) {
                centralPositionOriginalValue = null;
                centralPositionValue = null;
                centralPosition.setText(noValue);
                centralPosition.setTextColor(getResources().getColor(R.color.colorAccentLight));
            }
        }
    }
}
