/*
 * Configures how the device reads vehicle speed from the CAN bus. It supplies the command codes,
 * layout and title that CanBusValueBaseFragment uses for the shared frame and byte settings, and
 * adds two settings of its own: a numeric speed scale under VK and a speed limit picked from a
 * list under VR. Unsaved edits survive a trip to SelectorFragment because they are kept in the
 * fragment's argument Bundle, which createSpecificViews reads back when the view is rebuilt.
 * Device replies reach onSpecificCommandRead, which both fills the widgets and confirms saves.
 * saveSpecificData writes the two settings one after the other, blocking until each is confirmed
 * or times out.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.settings.CanBusVehicleSpeedSettings;
import com.pelrevex.configuration.view.base.CanBusValueBaseFragment;

public class CanBusVehicleSpeedFragment extends CanBusValueBaseFragment {

    /**
     * Speed scale editor bound to the VK command, limited to 0..1000 in steps of 1.
     */
    private NumericValueData speedScale;

    /**
     * Display labels for the speed-limit choices; a position in this array is the number exchanged
     * with the device under VR.
     */
    private String[] speedLimitValues;

    private Button speedLimit;
    /**
     * speedLimitValue is the choice on screen and speedLimitOriginalValue the one last read from
     * the device. -1 means none is known, and the two differing is what counts as an unsaved speed
     * limit.
     */
    private int speedLimitValue;
    private int speedLimitOriginalValue;

    @Override
    protected String getPresentReadingCommand() {
        return "VC";
    }

    @Override
    protected double getPresentReadingValueDivider() {
        return 10.;
    }

    @Override
    protected String getPresentReadingValueFormat() {
        return "%.1f km/h";
    }

    @Override
    protected String getFrameIdCommand() {
        return "VF";
    }

    @Override
    protected String getFrameIdDetectionCommand() {
        return "V0";
    }

    @Override
    protected String getLeastByteCommand() {
        return "VL";
    }

    @Override
    protected String getLeastByteReadingCommand() {
        return "V1";
    }

    @Override
    protected String getMostByteCommand() {
        return "VH";
    }

    @Override
    protected String getMostByteReadingCommand() {
        return "V2";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_can_bus_vehicle_speed;
    }

    @Override
    protected int getTitleTextId() {
        return R.string.config_can_bus_speed;
    }

    @Override
    protected Views getSelectorBackView() {
        return Views.CAN_BUS_VEHICLE_SPEED;
    }

    @Override
    protected void createSpecificViews(View layoutView) {
        setUpSpeedLimitValues();

        speedScale = new NumericValueData(
                layoutView.findViewById(R.id.speedScale),
                layoutView.findViewById(R.id.speedScaleDown),
                layoutView.findViewById(R.id.speedScaleUp),
                layoutView.findViewById(R.id.speedScaleProgress),
                "VK",
                getResources(),
                0, 1000,
                1
        );
        // The scale field stays disabled until a value is known, either restored below or read
        // from a VK reply; onSpecificCommandRead uses that enabled state to tell a first load from
        // a later refresh.
        speedScale.textValue.setEnabled(false);
        if (getArguments() != null && getArguments().containsKey("speed_scale_new")) {
            // An edit made before going to the selector is restored from the arguments, so it is
            // not lost when the view is rebuilt.
            speedScale.onMessageValueReceived(String.valueOf(getArguments().getInt("speed_scale_new")), getString(R.string.live_view_no_value));
            speedScale.textValue.setEnabled(true);
        }

        speedLimit = layoutView.findViewById(R.id.speedLimit);
        speedLimit.setEnabled(false);
        speedLimitValue = -1;
        speedLimitOriginalValue = -1;
        if (getArguments() != null) {
            // Returning from the selector with a speed-limit pick: the chosen index is also stored
            // as speed_limit_new, so the else branch finds it on later rebuilds.
            if (getArguments().containsKey("value_label") && "speed_limit".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
                speedLimitValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("speed_limit_new", speedLimitValue);
            } else {
                speedLimitValue = getArguments().containsKey("speed_limit_new") ? getArguments().getInt("speed_limit_new") : -1;
            }
        }
        // The original is still -1 here and is set only by a VR reply, so a restored choice shows
        // in the unsaved colour until the device's value arrives and onSpecificCommandRead
        // recolours it.
        if (speedLimitValue >= 0) {
            speedLimit.setText(getText(speedLimitValues, speedLimitValue));
            speedLimit.setTextColor(getResources().getColor(
                    ((speedLimitValue == speedLimitOriginalValue) ? R.color.colorAccentLight : R.color.colorStatusText))
            );
            speedLimit.setEnabled(true);
        }
        speedLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the fragment's own argument Bundle so keys such as speed_limit_new and
                // speed_scale_new travel with it to the selector and back.
                Bundle args = getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                args.putStringArray("values", speedLimitValues);
                args.putString("value_label", "speed_limit");

                // Stores a pending scale edit before leaving, then points the selector's back
                // target at this screen.
                onGoingToSelector(args);
                SelectorFragment.backView = getSelectorBackView();
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, args);
            }
        });
    }

    @Override
    protected void onGoingToSelector(Bundle args) {
        if (speedScale.isValueUnsaved()) {
            args.putInt("speed_scale_new", speedScale.value);
        }
    }

    @Override
    protected void runSpecificRequests() {
        // Asks for both specific settings; the replies are handled in onSpecificCommandRead.
        connectionService.sendRequest("VK");
        connectionService.sendRequest("VR");
    }

    @Override
    protected boolean hasSpecificUnsavedValue() {
        return (speedScale.isValueUnsaved() || (speedLimitValue != speedLimitOriginalValue));
    }

    @Override
    protected void saveSpecificData() {
        // Blocks its caller. Each step waits at most 2 s for confirmation, and a failed step shows
        // an error dialog through savingActivity.runOnUiThread and skips the remaining steps.
        if (speedScale.isValueUnsaved()) {
            savingSuccess = false;
            saveVerifying = true;
            speedScale.save(connectionService);

            // Waits at most 2000 ms on speedScale's monitor; the result is then taken from
            // speedScale.isSavingSuccess(), whether or not a wake-up came.
            synchronized (speedScale) {
                try {
                    speedScale.wait(2000);
                } catch (InterruptedException ignored) {
                }
            }

            savingSuccess = speedScale.isSavingSuccess();
            if (!savingSuccess) {
                savingActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        savingActivity.hideBarOverlay();
                        InfoDialog.show(savingActivity, savingActivity.getText(R.string.saving_failed), false);
                    }
                });

                // A failed scale save stops here, so the speed limit is not written.
                return;
            }

            try {
                // A 500 ms pause before the next command or the end of the save.
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }

        if (speedLimitValue != speedLimitOriginalValue) {
            savingSuccess = false;
            saveVerifying = true;
            // The VR reply that confirms this write is matched in onSpecificCommandRead, which
            // sets savingSuccess and notifies speedLimit.
            connectionService.sendCommand("VR", speedLimitValue);

            synchronized (speedLimit) {
                try {
                    speedLimit.wait(2000);
                } catch (InterruptedException ignored) {
                }
            }

            // If 2 s pass without a reply, savingSuccess is still false from above and the save is
            // reported as failed.
            if (!savingSuccess) {
                savingActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        savingActivity.hideBarOverlay();
                        InfoDialog.show(savingActivity, savingActivity.getText(R.string.saving_failed), false);
                    }
                });

                return;
            }

            // Adopting the written value as the device value makes hasSpecificUnsavedValue false
            // for the speed limit; the label turns to the saved colour.
            speedLimitOriginalValue = speedLimitValue;
            savingActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speedLimit.setTextColor(savingActivity.getResources().getColor(R.color.colorAccentLight));
                }
            });

            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    protected void onSpecificCommandRead(Message message) {
        if ("VK".equals(message.command)) {
            // On the first value, or on a reply read back during a save, the value is loaded into
            // the field. Otherwise only the device value is updated, so an edit in progress stays
            // on screen and the colour shows whether it still differs.
            if (!speedScale.textValue.isEnabled() || saveVerifying) {
                speedScale.onMessageValueReceived(message.value, getString(R.string.live_view_no_value));
                speedScale.textValue.setEnabled(true);
            } else {
                try {
                    speedScale.originalValue = Integer.parseInt(message.value);
                    speedScale.textValue.setTextColor(
                            getResources().getColor(speedScale.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight)
                    );
                } catch (NumberFormatException ignored) {
                    // A non-numeric reply leaves no device value to compare with, so the field is
                    // shown in the saved colour.
                    speedScale.originalValue = null;
                    speedScale.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            }
        } else if ("VR".equals(message.command)) {
            // During a save the reply only confirms the write. It succeeds when the device echoes
            // the chosen index, and waking speedLimit ends the wait in saveSpecificData early.
            if (saveVerifying) {
                try {
                    savingSuccess = (speedLimitValue == Integer.parseInt(message.value));
                } catch (NumberFormatException ignored) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (speedLimit) {
                    speedLimit.notify();
                }
                return;
            }

            try {
                speedLimitOriginalValue = Integer.parseInt(message.value);
            } catch (NumberFormatException ignored) {
                speedLimitOriginalValue = -1;
            }
            // If no pending choice was restored, the button is still disabled, so the device's
            // choice is shown and adopted. Otherwise the pending choice stays and only the colour
            // changes.
            if (!speedLimit.isEnabled()) {
                speedLimit.setText(getText(speedLimitValues, speedLimitOriginalValue));
                speedLimitValue = speedLimitOriginalValue;
            }
            speedLimit.setEnabled(true);

            speedLimit.setTextColor(getResources().getColor((speedLimitValue == speedLimitOriginalValue) ? R.color.colorAccentLight : R.color.colorStatusText));
        }
    }

    private void setUpSpeedLimitValues() {
        // Labels follow the enum's declaration order, so a selector index is an index into
        // SpeedLimit.values().
        speedLimitValues = new String[CanBusVehicleSpeedSettings.SpeedLimit.values().length];

        int index = 0;
        for (CanBusVehicleSpeedSettings.SpeedLimit e : CanBusVehicleSpeedSettings.SpeedLimit.values()) {
            // nameId is a string resource id, resolved to the label text in the current locale.
            speedLimitValues[index++] = getString(e.nameId);
        }
    }

}
