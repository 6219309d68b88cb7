/*
 * Lidar screen variant that reads its status at indices 14 and 11 and writes its two values itself
 * instead of through the activity's confirmation flow. Saving runs on the inherited
 * executorService. Sensitivity is written first, then position offset after the activity's saving
 * interval. Each value's text turns accent-light once written. The overlay shown before the task
 * starts is hidden in a finally block, whether or not the writes throw.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.view.base.LidarBaseFragment;

public class LidarLaFragment extends LidarBaseFragment {

    @Override
    protected int lidarStatusIndex() {
        return 14;
    }

    @Override
    protected int beamsQualityStatusIndex() {
        return 11;
    }

    @Override
    protected void saveData() {
        // The activity is kept, as the task may end after this screen has been left.
        final MainActivity activity = (MainActivity) getActivity();
        activity.showBarOverlay();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If this write throws, position offset is not written and keeps its flags,
                    // but the finally block still hides the overlay.
                    sensitivityData.save(connectionService);
                    sensitivityData.saveVerifying = false;
                    // After a write that did not throw, clearing saveVerifying and copying value
                    // into originalValue records the device's new state in the model.
                    sensitivityData.originalValue = sensitivityData.value;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sensitivityData.textValue.setTextColor(activity.getResources().getColor(R.color.colorAccentLight));
                        }
                    });
                    try {
                        // Spaces the two writes by the activity's saving interval; an interrupt
                        // only ends the pause early, and the second write still runs.
                        Thread.sleep(activity.getSavingInterval());
                    } catch (InterruptedException exc) { }
                    positionOffsetData.save(connectionService);
                    positionOffsetData.saveVerifying = false;
                    positionOffsetData.originalValue = positionOffsetData.value;
                    activity.runOnUiThread(() -> positionOffsetData.textValue.setTextColor(activity.getResources().getColor(R.color.colorAccentLight)));
                } finally {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideBarOverlay();
                        }
                    });
                }
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base class builds both values' progress views; this variant hides them.
        this.sensitivityData.progress.setVisibility(View.GONE);
        this.positionOffsetData.progress.setVisibility(View.GONE);
    	return view;
    }
}
