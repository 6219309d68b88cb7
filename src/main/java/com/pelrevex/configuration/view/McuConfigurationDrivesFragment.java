/*
 * Shows a menu of drive screens and enables each drive button from the device's replies. onResume
 * disables the drive buttons unless in demo mode, registers a one-off listener for the status
 * reply and sends the DL request. The listener sets the clutch, brake and transmission buttons
 * from flags in a status reply, then removes itself through the executor. It sets the acceleration
 * button from the DL reply's first byte. onPause removes the listener and stops the executor, so
 * each resume starts the exchange again.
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

public class McuConfigurationDrivesFragment extends Fragment {

    private Button drivesAdaptation;
    private Button clutchDrive;
    private Button brakeDrive;
    private Button transmissionDrive;
    private Button accelerationDrive;
    /**
     * Created here and again in the listener after onPause has shut it down; only the listener's
     * self-removal runs on it.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private ConnectionService connectionService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mcu_configuration_drives, container, false);
        TextView title = view.findViewById(R.id.selectedDevice);
        // Unlike the other titles, this one is a fixed literal, not a string resource.
        title.setText("Drives");

        drivesAdaptation = view.findViewById(R.id.drivesAdaptation);
        clutchDrive = view.findViewById(R.id.clutchDrive);
        brakeDrive = view.findViewById(R.id.brakeDrive);
        transmissionDrive = view.findViewById(R.id.transmissionDrive);
        accelerationDrive = view.findViewById(R.id.accelerationDrive);

        drivesAdaptation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.DRIVES_ADAPTATION);
            }
        });

        clutchDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.CLUTCH_DRIVE);
            }
        });

        brakeDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.BRAKE_DRIVE);
            }
        });

        transmissionDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.TRANSMISSION_DRIVE);
            }
        });

        accelerationDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(Views.ACCELERATION_DRIVE);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionService = ((MainActivity)getActivity()).getConnectionService();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!((MainActivity)getActivity()).isDemoMode()) {
            // Stay disabled until a reply enables them; drivesAdaptation is never disabled here.
            clutchDrive.setEnabled(false);
            brakeDrive.setEnabled(false);
            transmissionDrive.setEnabled(false);
            accelerationDrive.setEnabled(false);

            // listen for status
            connectionService.addListener(statusListener);
        } else {
            // In demo mode no listener is added, so all four stay enabled.
            clutchDrive.setEnabled(true);
            brakeDrive.setEnabled(true);
            transmissionDrive.setEnabled(true);
            accelerationDrive.setEnabled(true);
        }

        // Sent in demo mode too. The listener handles the DL reply only while it is registered.
        connectionService.sendRequest("DL");
    }

    @Override
    public void onPause() {
        super.onPause();
        // No status reply may have come yet; onResume adds the listener again.
        connectionService.removeListener(statusListener);
        // shutdownNow also drops a self-removal that is still queued; the removal on the line
        // above covers that case.
        if (executorService != null)
            executorService.shutdownNow();
    }

    /**
     * Only onRead does anything; the connection callbacks are left empty.
     */
    private SerialListener statusListener = new SerialListener() {
        @Override
        public void onConnecting() {}

        @Override
        public void onConnect() {}

        @Override
        public void onConnectError(Exception e) {}

        @Override
        public void onDisconnect() {}

        @Override
        public void onError(Exception e) {}

        @Override
        public void onRead(Message message) {
            // string resources are only available while attached to a host
            if (getHost() == null) return;

            // status response
            if (clutchDrive != null && "SC".equals(message.command)) {
                // Passed to getBoolean as its third argument.
                String noValue = getString(R.string.live_view_no_value);

                // Flags at positions 4, 5 and 6 of the status value set clutch, brake and
                // transmission. Acceleration is set by the DL reply instead.
                clutchDrive.setEnabled(connectionService.getBoolean(message.value, 4, noValue));
                brakeDrive.setEnabled(connectionService.getBoolean(message.value, 5, noValue));
                transmissionDrive.setEnabled(connectionService.getBoolean(message.value, 6, noValue));

                // onPause may have shut the executor down, and a shut-down executor rejects
                // execute.
                if (executorService == null || executorService.isShutdown())
                    executorService = Executors.newSingleThreadScheduledExecutor();

                // stop listening once the status has been received
                executorService.execute(new Runnable() {
                    public void run() {
                        connectionService.removeListener(statusListener);
                    }
                });
            }
            else if (clutchDrive != null && "DL".equals(message.command)) {
                // With no bytes, the acceleration button stays disabled instead of the index
                // throwing.
                if (message.valueBytes == null || message.valueBytes.length == 0)
                    accelerationDrive.setEnabled(false);
                else {
                    byte data = message.valueBytes[0];
                    // Only the bit with mask 0x08 of the first byte counts. For example 0x0C
                    // enables the button and 0x04 disables it.
                    accelerationDrive.setEnabled((data & 0x08) != 0);
                }
            }
        }
    };

    /**
     * Demo mode skips the connection check. Otherwise a disconnected service shows a dialog and
     * nothing launches.
     */
    private void goTo(Views view) {

        if (!((MainActivity)getActivity()).isDemoMode() && !connectionService.isConnected()) {
            InfoDialog.show(getActivity(), getText(R.string.not_connected), false);
            return;
        }
        ((MainActivity)getActivity()).launchFragment(view);
    }
}
