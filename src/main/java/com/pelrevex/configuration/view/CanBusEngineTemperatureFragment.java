/*
 * Engine temperature page built on CanBusValueBaseFragment. Its overrides supply the T-prefixed
 * command codes, a display format, the layout, the title and the selector view, and add one
 * editable temperature offset on code TO. The offset field stays disabled until a value arrives,
 * either from the device or from an unsaved edit passed in the fragment arguments.
 * onGoingToSelector stores such an edit under temp_offset_new and createSpecificViews reads it
 * back, so the edit survives a visit to the selector. Saving writes the offset and waits for its
 * read-back before it reports failure.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.view.base.CanBusValueBaseFragment;

public class CanBusEngineTemperatureFragment extends CanBusValueBaseFragment {
	private NumericValueData tempOffset;

	@Override
	protected String getPresentReadingCommand() {
		return "TC";
	}

	@Override
	protected String getPresentReadingValueFormat() {
		// Format pattern for the present reading, with one decimal and a degree Celsius suffix.
		// For example, 90.04 formatted with it gives 90.0 °C.
		return "%.1f \u00b0C";
	}

	@Override
	protected String getFrameIdCommand() {
		return "TF";
	}

	@Override
	protected String getFrameIdDetectionCommand() {
		return "T0";
	}

	@Override
	protected String getLeastByteCommand() {
		return "TL";
	}

	@Override
	protected String getLeastByteReadingCommand() {
		return "T1";
	}

	@Override
	protected String getMostByteCommand() {
		return "TH";
	}

	@Override
	protected String getMostByteReadingCommand() {
		return "T2";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_can_bus_vehicle_temperature;
	}

	@Override
	protected int getTitleTextId() {
		return R.string.config_can_bus_engine_temp;
	}

	@Override
	protected Views getSelectorBackView() {
		return Views.CAN_BUS_ENGINE_TEMPERATURE;
	}

	@Override
	protected void createSpecificViews(@NonNull View rootView) {
		// The offset is bounded by 0 and 100 and has its own down/up buttons.
		tempOffset=new NumericValueData(rootView.findViewById(R.id.tempOffset),rootView.findViewById(R.id.tempOffsetDown),rootView.findViewById(R.id.tempOffsetUp),rootView.findViewById(R.id.tempOffsetProgress),"TO",getResources(),0,100,1);
		tempOffset.textValue.setEnabled(false);

		if (getArguments()!=null && getArguments().containsKey("temp_offset_new")) {
			tempOffset.onMessageValueReceived(String.valueOf(getArguments().getInt("temp_offset_new")),getString(R.string.live_view_no_value));
			tempOffset.textValue.setEnabled(true);
		}
	}

	@Override
	protected void onGoingToSelector(@NonNull Bundle arguments) {
		if (tempOffset.isValueUnsaved()) arguments.putInt("temp_offset_new",tempOffset.value);
	}

	@Override
	protected void runSpecificRequests() {
		connectionService.sendRequest("TO");
	}

	@Override
	protected boolean hasSpecificUnsavedValue() {
		return tempOffset.isValueUnsaved();
	}

	@Override
	protected void saveSpecificData() {
		//Save temperature offset
		if (tempOffset.isValueUnsaved()) {
			savingSuccess=false;
			// With saveVerifying set, the TO read-back goes through onMessageValueReceived, so the
			// shown value is replaced rather than only originalValue being updated.
			saveVerifying=true;

			tempOffset.save(connectionService);

			// wait must hold the monitor of tempOffset. It returns on a notify on that object or
			// after 2 s, and an interrupt falls through to the success check.
			synchronized (tempOffset) {
				try {
					tempOffset.wait(2000); //Wait at most 2 seconds for the read confirmation
				} catch (InterruptedException e) {
				}
			}

			savingSuccess=tempOffset.isSavingSuccess();
			if (!savingSuccess) {
				// The dialog is posted to the main thread with runOnUiThread, since this method
				// blocks with wait and sleep.
				savingActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						savingActivity.hideBarOverlay();
						InfoDialog.show(savingActivity,savingActivity.getText(R.string.saving_failed),false);
					}
				});
				return;
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	protected void onSpecificCommandRead(@NonNull Message message) {
		if ("TO".equals(message.command)) {
			// If an edit is already shown and no save is pending, only originalValue changes, so
			// the user's value stays and is coloured as unsaved while it differs from the device
			// value. If the parse fails, the original is cleared and the accent colour is shown.
			if (tempOffset.textValue.isEnabled() && !saveVerifying) {
				try {
					tempOffset.originalValue=Integer.parseInt(message.value);
					tempOffset.textValue.setTextColor(getResources().getColor(tempOffset.isValueUnsaved()? R.color.colorStatusText : R.color.colorAccentLight));
				} catch (NumberFormatException e) {
					tempOffset.originalValue=null;
					tempOffset.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
				}
			} else {
				tempOffset.onMessageValueReceived(message.value,getString(R.string.live_view_no_value));
				tempOffset.textValue.setEnabled(true);
			}
		}
	}
}
