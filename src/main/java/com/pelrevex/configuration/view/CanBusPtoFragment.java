/*
 * Configures the CAN bus PTO reading: the overrides give CanBusValueBaseFragment its command
 * codes, layout, title and selector back view, and the screen adds an integer scale under WK and a
 * threshold choice under PT. The threshold is picked in SelectorFragment, which gets labels built
 * from CanBusPtoSettings.StateRpmThreshold and this fragment's own arguments bundle; the pick
 * comes back as selected_item_index. Pending edits travel in the arguments under rpm_scale_new and
 * read_state_rpm_new so they survive the trip. runSpecificRequests asks for WK and PT,
 * onSpecificCommandRead fills in device values, and saveSpecificData writes the scale first and
 * then the threshold, each time waiting up to 2 s.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.settings.CanBusPtoSettings;
import com.pelrevex.configuration.view.base.CanBusValueBaseFragment;

public class CanBusPtoFragment extends CanBusValueBaseFragment {
    /**
     * Selector labels in StateRpmThreshold order, so an index into this array is also the value
     * sent with PT.
     */
    private String[] stateRpmThresholdValues;
    private NumericValueData rpmScale;
    private Button readStateRpm;
    /**
     * The selected and the device threshold index; -1 means none is known, and any difference
     * between the two counts as an unsaved change.
     */
    private int readStateRpmValue, readStateRpmOriginalValue;

    @Override
    protected String getPresentReadingCommand() {
        return "WC";
    }

    @Override
    protected String getFrameIdCommand() {
        return "WF";
    }

    @Override
    protected String getFrameIdDetectionCommand() {
        return "W0";
    }

    @Override
    protected String getLeastByteCommand() {
        return "WL";
    }

    @Override
    protected String getLeastByteReadingCommand() {
        return "W1";
    }

    @Override
    protected String getMostByteCommand() {
        return "WH";
    }

    @Override
    protected String getMostByteReadingCommand() {
        return "W2";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_can_bus_pto;
    }

    @Override
    protected int getTitleTextId() {
        return R.string.config_can_bus_pto;
    }

    @Override
    protected Views getSelectorBackView() {
        return Views.CAN_BUS_PTO;
    }

    @Override
    protected void createSpecificViews(View view) {
        setUpStateRpmThresholdValues();

        // Handled like the fuel level scale: disabled until the device answers WK or a pending
        // value is restored from rpm_scale_new.
        rpmScale = new NumericValueData(view.findViewById(R.id.rpmScale), view.findViewById(R.id.rpmScaleDown), view.findViewById(R.id.rpmScaleUp), view.findViewById(R.id.rpmScaleProgress), "WK", getResources(), 0, 1000, 1);
        rpmScale.textValue.setEnabled(false);
        if (getArguments() != null && getArguments().containsKey("rpm_scale_new")) {
            rpmScale.onMessageValueReceived(String.valueOf(getArguments().getInt("rpm_scale_new")), getString(R.string.live_view_no_value));
            rpmScale.textValue.setEnabled(true);
        }

        readStateRpm = view.findViewById(R.id.readStateRpm);
        readStateRpm.setEnabled(false);
        // Both start at -1, so nothing counts as changed before a selection or a PT reply.
        readStateRpmValue = readStateRpmOriginalValue = -1;
        if (getArguments() != null) {
            // Returning from the selector with a pick for this field makes the index the pending
            // value and also writes it to read_state_rpm_new, the key the else branch reads.
            if (getArguments().containsKey("value_label") && "read_state_rpm".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
                readStateRpmValue = getArguments().getInt("selected_item_index");
                getArguments().putInt("read_state_rpm_new", readStateRpmValue);
            }
            else {
                readStateRpmValue = getArguments().containsKey("read_state_rpm_new") ? getArguments().getInt("read_state_rpm_new") : -1;
            }
        }
        // readStateRpmOriginalValue is still -1 here, so a restored choice such as index 2 always
        // shows in the status colour until the PT reply brings the device value.
        if (readStateRpmValue >= 0) {
            readStateRpm.setText(this.getText(stateRpmThresholdValues, readStateRpmValue));
            readStateRpm.setTextColor(getResources().getColor((readStateRpmValue == readStateRpmOriginalValue) ? R.color.colorAccentLight : R.color.colorStatusText));
            readStateRpm.setEnabled(true);
        }
        readStateRpm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment's own arguments are reused, so pending keys already in them are
                // passed to the selector as well.
                Bundle selectorArguments = getArguments();
                if (selectorArguments == null) {
                    selectorArguments = new Bundle();
                }
                selectorArguments.putStringArray("values", stateRpmThresholdValues);
                selectorArguments.putString("value_label", "read_state_rpm");
                // Stores a pending scale edit in the same bundle before leaving.
                onGoingToSelector(selectorArguments);
                SelectorFragment.backView = getSelectorBackView();
                ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, selectorArguments);
            }
        });
    }

    @Override
    protected void onGoingToSelector(Bundle arguments) {
        if (rpmScale.isValueUnsaved()) {
            arguments.putInt("rpm_scale_new", rpmScale.value);
        }
    }

    @Override
    protected void runSpecificRequests() {
        connectionService.sendRequest("WK");
        connectionService.sendRequest("PT");
    }

    @Override
    protected boolean hasSpecificUnsavedValue() {
        return rpmScale.isValueUnsaved() || readStateRpmValue != readStateRpmOriginalValue;
    }

    @Override
    protected void saveSpecificData() {
        // The scale is written first, as on the fuel level screen; a failure returns before the
        // threshold is written.
        if (rpmScale.isValueUnsaved()) {
            savingSuccess = false;
            saveVerifying = true;
            rpmScale.save(connectionService);
            synchronized (rpmScale) {
                try {
                    rpmScale.wait(2000);
                } catch (InterruptedException ignored) {
                }
            }
            savingSuccess = rpmScale.isSavingSuccess();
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
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }

        if (readStateRpmValue != readStateRpmOriginalValue) {
            savingSuccess = false;
            saveVerifying = true;
            // Sends the selected index; the PT reply in onSpecificCommandRead sets savingSuccess
            // and notifies readStateRpm. If no reply comes within 2000 ms, savingSuccess stays
            // false and the failure dialog is shown.
            connectionService.sendCommand("PT", readStateRpmValue);
            synchronized (readStateRpm) {
                try {
                    readStateRpm.wait(2000);
                } catch (InterruptedException ignored) {
                }
            }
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
            // Once confirmed, the device value equals the selection, so the field no longer counts
            // as unsaved and returns to the accent colour.
            readStateRpmOriginalValue = readStateRpmValue;
            savingActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    readStateRpm.setTextColor(savingActivity.getResources().getColor(R.color.colorAccentLight));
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
        if ("WK".equals(message.command)) {
            // Same rules as the fuel level LK handling, with an integer baseline.
            if (rpmScale.textValue.isEnabled() && !saveVerifying) {
                try {
                    rpmScale.originalValue = Integer.parseInt(message.value);
                    rpmScale.textValue.setTextColor(getResources().getColor(rpmScale.isValueUnsaved() ? R.color.colorStatusText : R.color.colorAccentLight));
                } catch (NumberFormatException e) {
                    rpmScale.originalValue = null;
                    rpmScale.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
                }
            }
            else {
                rpmScale.onMessageValueReceived(message.value, getString(R.string.live_view_no_value));
                rpmScale.textValue.setEnabled(true);
            }
        }
        else if ("PT".equals(message.command)) {
            // During a save the reply only confirms it: the write succeeds only when the device
            // echoes the sent index, a non-number counts as failure, and notify wakes the waiting
            // saveSpecificData.
            if (saveVerifying) {
                try {
                    savingSuccess = (readStateRpmValue == Integer.parseInt(message.value));
                } catch (NumberFormatException e) {
                    savingSuccess = false;
                }
                saveVerifying = false;
                synchronized (readStateRpm) {
                    readStateRpm.notify();
                }
                return;
            }
            // Outside a save the reply is the device baseline, and a non-number becomes -1.
            try {
                readStateRpmOriginalValue = Integer.parseInt(message.value);
            } catch (NumberFormatException e) {
                readStateRpmOriginalValue = -1;
            }
            // A disabled button means no choice was made or restored, so the device value is shown
            // and adopted as the selection; an enabled button keeps the user's choice.
            if (!readStateRpm.isEnabled()) {
                readStateRpm.setText(this.getText(stateRpmThresholdValues, readStateRpmOriginalValue));
                readStateRpmValue = readStateRpmOriginalValue;
            }
            readStateRpm.setEnabled(true);
            // For example, selection 2 against device value 1 shows the status colour as an
            // unsaved change, and equal values show the accent colour.
            readStateRpm.setTextColor(getResources().getColor((readStateRpmValue == readStateRpmOriginalValue) ? R.color.colorAccentLight : R.color.colorStatusText));
        }
    }

    private void setUpStateRpmThresholdValues() {
        // Labels come from string resources in enum declaration order, one per constant.
        stateRpmThresholdValues = new String[CanBusPtoSettings.StateRpmThreshold.values().length];
        int i = 0;
        for (CanBusPtoSettings.StateRpmThreshold value : CanBusPtoSettings.StateRpmThreshold.values()) {
            stateRpmThresholdValues[i++] = getString(value.nameId);
        }
    }
}
