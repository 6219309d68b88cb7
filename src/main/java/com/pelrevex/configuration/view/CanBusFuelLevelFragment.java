/*
 * Configures the CAN bus fuel level reading by giving CanBusValueBaseFragment its two-letter
 * device command codes, layout, title and selector back view, and adds one editable scale value
 * under the LK command. The scale starts disabled until the device answers the LK request sent
 * from runSpecificRequests, or until a pending edit is restored from the fragment arguments.
 * onGoingToSelector stores that edit under level_scale_new, createSpecificViews reads it back, and
 * saveSpecificData writes it and waits for the result.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.View;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericDoubleValueData;
import com.pelrevex.configuration.view.base.CanBusValueBaseFragment;

public class CanBusFuelLevelFragment extends CanBusValueBaseFragment {
    /**
     * Scale value bound to the LK command; textValue stays disabled until a value is known, and
     * that enabled flag decides how later LK replies are handled.
     */
    private NumericDoubleValueData levelScale;

    @Override
    protected String getPresentReadingCommand() {
        return "LC";
    }

    @Override
    protected double getPresentReadingValueDivider() {
        return 10.;
    }

    @Override
    protected String getPresentReadingValueFormat() {
        // One decimal and a litre suffix, so a value of 25.3 is shown as "25.3 l".
        return "%.1f l";
    }

    @Override
    protected String getFrameIdCommand() {
        return "LF";
    }

    @Override
    protected String getFrameIdDetectionCommand() {
        // Fuel level has no detection command, unlike the PTO screen, which returns W0.
        return null;
    }

    @Override
    protected String getLeastByteCommand() {
        return "LL";
    }

    @Override
    protected String getLeastByteReadingCommand() {
        return "L1";
    }

    @Override
    protected String getMostByteCommand() {
        return "HL";
    }

    @Override
    protected String getMostByteReadingCommand() {
        return "L2";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_can_bus_fuel_level;
    }

    @Override
    protected int getTitleTextId() {
        return R.string.config_can_bus_fuel_level;
    }

    @Override
    protected Views getSelectorBackView() {
        return Views.CAN_BUS_FUEL_LEVEL;
    }

    @Override
    protected void createSpecificViews(View view) {
        levelScale = new NumericDoubleValueData(view.findViewById(R.id.levelScale), view.findViewById(R.id.levelScaleDown), view.findViewById(R.id.levelScaleUp), view.findViewById(R.id.levelScaleProgress), "LK", getResources(), 0., 1000., 0.1, 10.);
        levelScale.textValue.setEnabled(false);
        // A value edited before opening the selector comes back here; showing it and enabling the
        // field makes the later LK reply only update originalValue instead of overwriting the
        // edit.
        if (getArguments() != null && getArguments().containsKey("level_scale_new")) {
            levelScale.onMessageValueReceived(String.valueOf(getArguments().getDouble("level_scale_new")), getString(R.string.live_view_no_value));
            levelScale.textValue.setEnabled(true);
        }
    }

    @Override
    protected void onGoingToSelector(Bundle arguments) {
        // Only a value that differs from the device one is carried over, so returning without
        // edits leaves the field disabled and the next LK reply fills it from the device.
        if (levelScale.isValueUnsaved()) {
            arguments.putDouble("level_scale_new", levelScale.value);
        }
    }

    @Override
    protected void runSpecificRequests() {
        connectionService.sendRequest("LK");
    }

    @Override
    protected boolean hasSpecificUnsavedValue() {
        return levelScale.isValueUnsaved();
    }

    @Override
    protected void saveSpecificData() {
        // savingSuccess and saveVerifying are set before save so the LK reply that follows goes to
        // the else branch of onSpecificCommandRead; the wait on levelScale ends after 2000 ms at
        // the latest, and isSavingSuccess decides the outcome either way.
        if (levelScale.isValueUnsaved()) {
            savingSuccess = false;
            saveVerifying = true;
            levelScale.save(connectionService);
            synchronized (levelScale) {
                try {
                    levelScale.wait(2000);
                } catch (InterruptedException ignored) {
                }
            }
            savingSuccess = levelScale.isSavingSuccess();
            if (!savingSuccess) {
                // The failure UI is posted with runOnUiThread because this method blocks its
                // thread, and the return skips the pause below.
                savingActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        savingActivity.hideBarOverlay();
                        InfoDialog.show(savingActivity, savingActivity.getText(R.string.saving_failed), false);
                    }
                });
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    protected void onSpecificCommandRead(Message message) {
        if ("LK".equals(message.command)) {
            // An enabled field already shows a value from the device or from the arguments, so
            // outside a save only the device baseline is refreshed: the text takes the status
            // colour when the shown value differs from it and the accent colour when they match or
            // the reply is not a number.
            if (levelScale.textValue.isEnabled() && !saveVerifying) {
                try {
                    levelScale.originalValue = Double.parseDouble(message.value);
                    levelScale.textValue.setTextColor(getResources().getColor(levelScale.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                } catch (NumberFormatException e) {
                    levelScale.originalValue = null;
                    levelScale.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            }
            else {
                // The first reply, or any reply during save verification, goes to
                // onMessageValueReceived, which fills the field, and the field is then enabled.
                levelScale.onMessageValueReceived(message.value, getString(R.string.live_view_no_value));
                levelScale.textValue.setEnabled(true);
            }
        }
    }
}
