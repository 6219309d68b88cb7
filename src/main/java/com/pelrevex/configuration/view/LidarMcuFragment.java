/*
 * Lidar screen variant that reads its status at indices 11 and 8, shows its own help text, and
 * saves sensitivity and position offset together through the activity's saveWithConfirmation.
 */
package com.pelrevex.configuration.view;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.view.base.LidarBaseFragment;

public class LidarMcuFragment extends LidarBaseFragment {

    @Override
    protected int lidarStatusIndex() {
        return 11;
    }

    @Override
    protected int beamsQualityStatusIndex() {
        return 8;
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_lidar_help_mcu);
    }

    @Override
    protected void saveData() {
        ((MainActivity)getActivity()).saveWithConfirmation(sensitivityData, positionOffsetData);
    }
}
