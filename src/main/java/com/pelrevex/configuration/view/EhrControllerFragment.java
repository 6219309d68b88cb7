/*
 * Shows the live state of an EHR controller decoded from a fixed-layout byte reply to the state
 * command. onResume sends one state request at once and then repeats it every 200 ms on a
 * single-thread executor that onPause shuts down; the refresh button sends one more on demand.
 * onRead writes each state reply into the text fields and the connection icon, blanking all of
 * them when the reply is too short to decode. Other buttons open the virtual controller or the
 * settings screen through MainActivity.
 */
package com.pelrevex.configuration.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.view.base.FragmentWithConnectionService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EhrControllerFragment extends FragmentWithConnectionService {

    private final String stateCommand = "ES";
    private final long stateRequestPeriod = 200; // ms

    private ScheduledExecutorService executorService;
    private Runnable stateRequest;
    private TextView firmwareVer, hardwareVer, actuatorPosition, actuatorCurrent, mode, workPosition, transportPosition, speed, externalButtonState, errorCode;
    private ImageButton settings, refresh, help;
    private ImageView connection;
    /**
     * Both icons are loaded once in onCreateView and swapped by setConnectionImage.
     */
    private Drawable stateConnected, stateOff;
    private Button save;

    public EhrControllerFragment() {
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ehr_controller, container, false);

        ((TextView) v.findViewById(R.id.selectedDevice))
                .setText(getString(R.string.config_ehr_controller));

        v.findViewById(R.id.virtualController).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ((MainActivity) getActivity()).showOrHideVirtualControllerAtBottom();
            }
        });

        help = v.findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

            }
        });
        refresh = v.findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                runRefreshRequests();
            }
        });

        firmwareVer = v.findViewById(R.id.firmwareVer);
        hardwareVer = v.findViewById(R.id.hardwareVer);
        actuatorPosition = v.findViewById(R.id.actuatorPosition);
        actuatorCurrent = v.findViewById(R.id.actuatorCurrent);
        mode = v.findViewById(R.id.mode);
        workPosition = v.findViewById(R.id.workPosition);
        transportPosition = v.findViewById(R.id.transportPosition);
        speed = v.findViewById(R.id.speed);
        externalButtonState = v.findViewById(R.id.externalButtonState);
        errorCode = v.findViewById(R.id.errorCode);

        stateConnected = getResources().getDrawable(R.drawable.ic_state_green);
        stateOff = getResources().getDrawable(R.drawable.ic_state_off);
        connection = v.findViewById(R.id.connection);

        settings = v.findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((MainActivity) getActivity()).launchFragment(Views.EHR_CONTROLLER_SETTINGS);
            }
        });

        return v;
    }

    protected void runRefreshRequests() {
        // Runs the request on the calling thread, the UI thread when called from onResume or the
        // refresh button.
        stateRequest.run();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateRequest = new Runnable() { @Override public void run() {
            connectionService.sendRequest(stateCommand);
        }};

    }

    @Override public void onResume() {
        super.onResume();
        // An immediate request fills the screen without waiting; the scheduled one therefore
        // starts only after the first 200 ms delay.
        runRefreshRequests();
        if (executorService == null || executorService.isShutdown())
            executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleWithFixedDelay(stateRequest, stateRequestPeriod, stateRequestPeriod, TimeUnit.MILLISECONDS);
    }

    @Override public void onPause() {
        super.onPause();
        executorService.shutdownNow();
    }

    @Override public void onRead(Message message) {
        if (stateCommand.equals(message.command)) {
            // Fewer than 9 bytes cannot hold the state fields, so every field shows the inherited
            // noValue and the icon shows off.
            if (message.valueBytes == null || message.valueBytes.length < 9) {
                setConnectionImage(connection, false);
                firmwareVer.setText(noValue);
                hardwareVer.setText(noValue);
                actuatorPosition.setText(noValue);
                actuatorCurrent.setText(noValue);
                mode.setText(noValue);
                workPosition.setText(noValue);
                transportPosition.setText(noValue);
                speed.setText(noValue);
                externalButtonState.setText(noValue);
                errorCode.setText(noValue);
            }
            else {
                int offset = 0;
                // An 11-byte or longer reply carries firmware and hardware versions in bytes 0 and
                // 1, shifting the state fields by 2; a 9- or 10-byte reply has no versions and
                // starts at byte 0.
                if (message.valueBytes.length >= 11) {
                    offset = 2;
                    firmwareVer.setText(""+toUnsignedInt(message.valueBytes[0]));
                    hardwareVer.setText(""+toUnsignedInt(message.valueBytes[1]));
                }
                else {
                    firmwareVer.setText(noValue);
                    hardwareVer.setText(noValue);
                }

                // Any non-zero connection byte counts as connected.
                setConnectionImage(connection, message.valueBytes[0+offset] != 0);
                actuatorPosition.setText(""+toUnsignedInt(message.valueBytes[1+offset])+"%");
                // Byte holds tenths of an ampere: 25 shows as 2.5A.
                actuatorCurrent.setText(""+(double) toUnsignedInt(message.valueBytes[2+offset])/10+"A");
                // Values other than 1 to 3 show noValue.
                switch (toUnsignedInt(message.valueBytes[3+offset])) {
                    case 1:mode.setText(R.string.config_ehr_controller_mode_work);break;
                    case 2:mode.setText(R.string.config_ehr_controller_mode_stop);break;
                    case 3:mode.setText(R.string.config_ehr_controller_mode_transport);break;
                    default:mode.setText(noValue);break;
                }
                workPosition.setText(""+toUnsignedInt(message.valueBytes[4+offset])+"%");
                transportPosition.setText(""+toUnsignedInt(message.valueBytes[5+offset])+"%");
                speed.setText(""+toUnsignedInt(message.valueBytes[6+offset])+"%");
                // 0, 1 and 2 map to not pressed, pressed up and pressed down; anything else shows
                // noValue.
                switch (toUnsignedInt(message.valueBytes[7+offset])) {
                    case 0:externalButtonState.setText(R.string.config_ehr_controller_external_button_state_not_pressed);break;
                    case 1:externalButtonState.setText(R.string.config_ehr_controller_external_button_state_pressed_up);break;
                    case 2:externalButtonState.setText(R.string.config_ehr_controller_external_button_state_pressed_down);break;
                    default:externalButtonState.setText(noValue);break;
                }
                int errorCodeValue = toUnsignedInt(message.valueBytes[8+offset]);
                String errorDescription = "";
                // Only codes 14, 23 and 31 have a description; any other code, including 0, is
                // shown as the bare number.
                switch (errorCodeValue) {
                    case 14: errorDescription = " - "+getString(R.string.config_ehr_controller_error_code_14);break;
                    case 23: errorDescription = " - "+getString(R.string.config_ehr_controller_error_code_23);break;
                    case 31: errorDescription = " - "+getString(R.string.config_ehr_controller_error_code_31);break;
                }
                // For code 23 the text is "23 - " followed by that code's string.
                errorCode.setText(errorCodeValue+errorDescription);
            }
        }
    }

    private void setConnectionImage(ImageView connection, boolean connected) {
        connection.setImageDrawable(connected ? stateConnected : stateOff);
    }

    private int toUnsignedInt(byte x) {
        // Java bytes are signed, so masking maps a byte of -56 to 200 instead of a negative value.
        return x & 0xff;
    }
}
