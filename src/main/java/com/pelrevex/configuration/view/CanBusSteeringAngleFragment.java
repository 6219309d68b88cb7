/*
 * Supplies the steering angle command codes, layout, title and back view to
 * CanBusValueBaseFragment, which works with them to read the present value, the frame id and its
 * detection, and the least and most significant bytes.
 */
package com.pelrevex.configuration.view;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.view.base.CanBusValueBaseFragment;

public class CanBusSteeringAngleFragment extends CanBusValueBaseFragment {
    @Override
    protected String getPresentReadingCommand() {
        return "PC";
    }

    @Override
    protected String getFrameIdCommand() {
        return "PF";
    }

    @Override
    protected String getFrameIdDetectionCommand() {
        return "P0";
    }

    @Override
    protected String getLeastByteCommand() {
        return "PL";
    }

    @Override
    protected String getLeastByteReadingCommand() {
        return "P1";
    }

    @Override
    protected String getMostByteCommand() {
        return "PH";
    }

    @Override
    protected String getMostByteReadingCommand() {
        return "P2";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_can_bus_vehicle_value;
    }

    @Override
    protected int getTitleTextId() {
        return R.string.config_can_bus_steering_angle;
    }

    @Override
    protected Views getSelectorBackView() {
        // View that selector screens opened from here can return to, as CanBusSettingsFragment
        // does with its own view.
        return Views.CAN_BUS_STEERING_ANGLE;
    }
}
