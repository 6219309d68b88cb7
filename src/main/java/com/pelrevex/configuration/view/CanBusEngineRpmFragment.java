/*
 * Engine RPM page built on CanBusValueBaseFragment. Its overrides supply the R-prefixed command
 * codes, the layout, the title and the selector view, and add one editable RPM scale value on code
 * RK. The scale field stays disabled until a value arrives, either from the device or from an
 * unsaved edit carried in the fragment arguments. onGoingToSelector stores such an edit under
 * rpm_scale_new and createSpecificViews restores it, so the edit survives a trip to the selector
 * and back. Saving writes the scale and waits for its read-back before it reports failure.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.view.base.CanBusValueBaseFragment;

public class CanBusEngineRpmFragment extends CanBusValueBaseFragment {
	private NumericValueData rpmScale;

	@Override
	protected String getPresentReadingCommand() {
		return "RC";
	}

	@Override
	protected String getFrameIdCommand() {
		return "RF";
	}

	@Override
	protected String getFrameIdDetectionCommand() {
		return "R0";
	}

	@Override
	protected String getLeastByteCommand() {
		return "RL";
	}

	@Override
	protected String getLeastByteReadingCommand() {
		return "R1";
	}

	@Override
	protected String getMostByteCommand() {
		return "RH";
	}

	@Override
	protected String getMostByteReadingCommand() {
		return "R2";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_can_bus_vehicle_rpm;
	}

	@Override
	protected int getTitleTextId() {
		return R.string.config_can_bus_engine_rpm;
	}

	@Override
	protected Views getSelectorBackView() {
		return Views.CAN_BUS_ENGINE_RPM;
	}

	@Override
	protected void createSpecificViews(@NonNull View rootView) {
		rpmScale=new NumericValueData(rootView.findViewById(R.id.rpmScale),rootView.findViewById(R.id.rpmScaleDown),rootView.findViewById(R.id.rpmScaleUp),rootView.findViewById(R.id.rpmScaleProgress),"RK",getResources(),0,1000,1);
		rpmScale.textValue.setEnabled(false);

		if (getArguments()!=null && getArguments().containsKey("rpm_scale_new")) {
			rpmScale.onMessageValueReceived(String.valueOf(getArguments().getInt("rpm_scale_new")),getString(R.string.live_view_no_value));
			rpmScale.textValue.setEnabled(true);
		}
	}

	@Override
	protected void onGoingToSelector(@NonNull Bundle arguments) {
		if (rpmScale.isValueUnsaved()) arguments.putInt("rpm_scale_new",rpmScale.value);
	}

	@Override
	protected void runSpecificRequests() {
		connectionService.sendRequest("RK");
	}

	@Override
	protected boolean hasSpecificUnsavedValue() {
		return rpmScale.isValueUnsaved();
	}

	@Override
	protected void saveSpecificData() {
		//Save rpm scale
		if (rpmScale.isValueUnsaved()) {
			// Setting saveVerifying makes the RK read-back go through onMessageValueReceived, so
			// the shown value is replaced instead of only originalValue being updated.
			savingSuccess=false;
			saveVerifying=true;

			rpmScale.save(connectionService);

			// wait needs the monitor of rpmScale. It returns when that object is notified or after
			// 2 s, and an interrupt simply moves on to the success check.
			synchronized (rpmScale) {
				try {
					rpmScale.wait(2000); //Wait at most 2 seconds for the read confirmation
				} catch (InterruptedException e) {
				}
			}

			savingSuccess=rpmScale.isSavingSuccess();
			if (!savingSuccess) {
				// The failure dialog is posted with runOnUiThread because view work must run on
				// the main thread, while this method blocks with wait and sleep.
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
		if ("RK".equals(message.command)) {
			// When an edit is already shown, for example one restored from arguments, and no save
			// is pending, only originalValue is updated. The edit stays on screen and takes the
			// status colour while it still differs from the device value.
			if (rpmScale.textValue.isEnabled() && !saveVerifying) {
				try {
					rpmScale.originalValue=Integer.parseInt(message.value);
					rpmScale.textValue.setTextColor(getResources().getColor(rpmScale.isValueUnsaved()? R.color.colorStatusText : R.color.colorAccentLight));
				} catch (NumberFormatException e) {
					rpmScale.originalValue=null;
					rpmScale.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
				}
			} else {
				rpmScale.onMessageValueReceived(message.value,getString(R.string.live_view_no_value));
				rpmScale.textValue.setEnabled(true);
			}
		}
	}
}
