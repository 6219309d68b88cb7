/*
 * Shows a live readout of one device's status replies. onCreateView puts the connected device's
 * name in the title and keeps a reference to each readout field. The host then delivers every
 * incoming Message to onRead. onRead acts only on status replies and cuts the reply's value into
 * fixed position ranges, one per field. The single-digit working-status field is mapped to a
 * string resource.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.view.base.LiveViewBaseFragment;

public class LiveViewLaFragment extends LiveViewBaseFragment {
    private TextView angleSensorPosition;
    private TextView potentiometerPosition;
    private TextView buttonState;
    private TextView leftValve;
    private TextView rightValve;
    private TextView lidarReadingQuality;
    private TextView lidarStatus;
    private TextView safetyZoneObstacle;
    private TextView workingStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_live_view_la, container, false);

        TextView title = view.findViewById(R.id.selectedDevice);
        // When the service has no device, an empty name goes into the selected-device format
        // string, so the title still shows without a name.
        title.setText(String.format(getResources().getString(R.string.selected_device),
                (connectionService.getDevice() != null ? connectionService.getDevice().getName() : "")));

        angleSensorPosition = view.findViewById(R.id.angleSensorPosition);
        potentiometerPosition = view.findViewById(R.id.potentiometerPosition);
        buttonState = view.findViewById(R.id.buttonState);
        leftValve = view.findViewById(R.id.leftValve);
        rightValve = view.findViewById(R.id.rightValve);
        lidarReadingQuality = view.findViewById(R.id.lidarReadingQuality);
        lidarStatus = view.findViewById(R.id.lidarStatus);
        safetyZoneObstacle = view.findViewById(R.id.safetyZoneObstacle);
        workingStatus = view.findViewById(R.id.workingStatus);
        return view;
    }

    @Override
    public void onRead(Message message) {
        // Replies to any other command are ignored and leave every field unchanged.
        if (!"SC".equals(message.command))
            return;

        // The value has a fixed layout: offsets 0–4 angle sensor, 4–8 potentiometer, then 8, 9, 10
        // as one position each, 11–14 lidar quality, and 14, 15 and 16 as one position each.
        angleSensorPosition.setText(getMessageValue(message.value, 0, 4));
        potentiometerPosition.setText(getMessageValue(message.value, 4, 8));
        buttonState.setText(getMessageValue(message.value, 8, 9));
        leftValve.setText(getMessageValue(message.value, 9, 10));
        rightValve.setText(getMessageValue(message.value, 10, 11));
        lidarReadingQuality.setText(getMessageValue(message.value, 11, 14));
        lidarStatus.setText(getMessageValue(message.value, 14, 15));
        safetyZoneObstacle.setText(getMessageValue(message.value, 15, 16));

        // string resources are only available while attached to a host
        if (getHost() != null) {
            try {
                // Only position 16 is parsed. For example "2" shows the right-line text. "7" falls
                // to the default branch and a non-digit such as "x" throws NumberFormatException,
                // and both show noValue.
                int status = Integer.parseInt(getMessageValue(message.value, 16, 17));
                switch (status) {
                    case 0:
                        workingStatus.setText(getString(R.string.live_view_working_status_stopped));
                        break;
                    case 1:
                        workingStatus.setText(getString(R.string.live_view_working_status_left_line));
                        break;
                    case 2:
                        workingStatus.setText(getString(R.string.live_view_working_status_right_line));
                        break;
                    case 3:
                        workingStatus.setText(getString(R.string.live_view_working_status_both_lines));
                        break;
                    default:
                        workingStatus.setText(noValue);
                        break;
                }
            }
            catch (NumberFormatException e) {
                workingStatus.setText(noValue);
            }
        } else
            workingStatus.setText(noValue);
    }
}
