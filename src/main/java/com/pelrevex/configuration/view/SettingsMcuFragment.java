/*
 * Shows and edits two on/off MCU settings and a live state indicator through the connection
 * service. onCreateView binds the "AF" and "KC" values to on/off widgets. onResume requests all
 * three values, then polls "KS" on a background executor every 500 ms until onPause shuts that
 * executor down. Replies arrive in onRead, which sends each command to its widget. Edited values
 * are reported through hasUnsavedValue and handed to the host activity for a confirmed save.
 */
package com.pelrevex.configuration.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.BinaryValueData;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SettingsMcuFragment extends SettingsFragment implements SettingsView {
    private BinaryValueData autoPowerOff;
    private BinaryValueData keyswitchCheck;
    /**
     * Shows the "KS" reply: the off image for a zero first byte, the on image for any other value.
     */
    private ImageView checkState;
    private final String checkStateCommand = "KS";
    /**
     * Recreated in onResume after each onPause shutdown, because a shut-down executor cannot
     * accept new tasks.
     */
    private ScheduledExecutorService executorService;
    private Runnable checkStateRequest;
    /**
     * Milliseconds used both as the initial delay and as the gap between "KS" polls.
     */
    private final long checkStateRequestPeriod = 500;
    private Drawable stateOn;
    private Drawable stateOff;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_mcu, container, false);

        ((TextView) view.findViewById(R.id.selectedDevice)).setText("MCU -> " + getString(R.string.config_settings));

        initBottomBar(view);

        // Binds the "AF" command to its switch and label, which show the on/off string resources;
        // the last argument is passed as null.
        autoPowerOff = new BinaryValueData(view.findViewById(R.id.autoPowerOff), view.findViewById(R.id.autoPowerOffText),
                "AF", getResources(), R.string.on, R.string.off, null);

        keyswitchCheck = new BinaryValueData(view.findViewById(R.id.keyswitchCheck), view.findViewById(R.id.keyswitchCheckText),
                "KC", getResources(), R.string.on, R.string.off, null);


        checkState = view.findViewById(R.id.checkState);
        stateOn = getResources().getDrawable(R.drawable.ic_state_on);
        stateOff = getResources().getDrawable(R.drawable.ic_state_off);

        return view;
    }

    @Override
    protected void runRefreshRequests() {
        // Reads the indicator at once, so it does not have to wait for the first poll after its
        // 500 ms delay.
        connectionService.sendRequest(checkStateCommand);

        connectionService.sendRequest("AF");
        connectionService.sendRequest("KC");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here rather than in onResume, so every new executor reuses one task object;
        // onCreate always runs before onResume in the fragment lifecycle.
        checkStateRequest = new Runnable() {
            @Override
            public void run() {
                connectionService.sendRequest(checkStateCommand);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        runRefreshRequests();
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // With a fixed delay, each poll starts 500 ms after the previous send returns, so slow
        // sends stretch the interval instead of piling up.
        executorService.scheduleWithFixedDelay(checkStateRequest, checkStateRequestPeriod, checkStateRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // shutdownNow drops the pending poll and interrupts a running one, which stops the traffic
        // while the screen is hidden.
        executorService.shutdownNow();
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_settings_help);
    }

    @Override
    public boolean hasUnsavedValue() {
        // True if either setting was changed and not yet saved.
        return autoPowerOff.isValueUnsaved() || keyswitchCheck.isValueUnsaved();
    }

    /**
     * The cast means this fragment must be hosted by MainActivity; both settings go into one
     * confirmed save.
     */
    @Override
    protected void saveData() {
        ((MainActivity) getActivity()).saveWithConfirmation(autoPowerOff, keyswitchCheck);
    }

    @Override
    public void onRead(Message m) {
        if (checkStateCommand.equals(m.command)) {
            // A null or empty payload leaves the previous image in place, and only the first byte
            // is checked, so 0x01 and 0xFF both show on.
            if(m.valueBytes != null && m.valueBytes.length >= 1) {
                checkState.setImageDrawable(m.valueBytes[0] == 0x00 ? stateOff : stateOn);
            }
        } else
        if ("AF".equals(m.command)) {
            autoPowerOff.onMessageValueReceived(m.value, noValue);
        } else
        if ("KC".equals(m.command)) {
            keyswitchCheck.onMessageValueReceived(m.value, noValue);
        }
    }
}
