/*
 * Reads, edits and writes the MCU's minimum voltage threshold. onResume marks both the original
 * and the edited value as unknown (NaN), clears the field and sends a "VT" request. onRead decodes
 * the reply into the field, records it as the original and enables editing. The suffix listener
 * parses each entry into the settings object. hasUnsavedValue compares it with the original, and
 * saveData sends the encoded value on a background thread behind an overlay.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.settings.McuSettings;
import com.pelrevex.configuration.tools.EditTextWithKeyboardEvents;
import com.pelrevex.configuration.tools.SettingsReaderWriter;
import com.pelrevex.configuration.view.base.SettingsFragment;

public class PowerManagementVoltageThresholdFragment extends SettingsFragment implements SettingsView {

	private EditTextWithKeyboardEvents minimumThreshold;

	/**
	 * NaN until the first "VT" reply; after a save it holds the value just sent.
	 */
	private Double minimumThresholdOriginalValue;

	private McuSettings settings = new McuSettings();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_power_management_voltage_threshold, container, false);

		TextView selectedDevice = (TextView)rootView.findViewById(R.id.selectedDevice);
        selectedDevice.setText("MCU -> " + getString(R.string.config_power_management_voltage_threshold));

		initBottomBar(rootView);

		minimumThreshold = (EditTextWithKeyboardEvents)rootView.findViewById(R.id.minimumThreshold);

		// Stays disabled until the first reply, so there is no edit before a reference value
		// exists.
		minimumThreshold.setEnabled(false);

		minimumThreshold.setSelectAllOnFocus(true);
		minimumThreshold.setTextSuffix(" V");
		minimumThreshold.setOnSuffixAppendListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Double enteredValue = getValue((EditText) view);
				if (enteredValue != null) {
					settings.minimumVoltageThreshold = enteredValue;
					// Neutral colour when the entry matches the device value within 0.005, and
					// status colour when it differs.
					minimumThreshold.setTextColor(getResources().getColor((Math.abs(minimumThresholdOriginalValue - settings.minimumVoltageThreshold) < 0.005) ? R.color.colorAccentLight : R.color.colorStatusText));
				}
			}
		});
		return rootView;
	}

	@Override
	protected void runRefreshRequests() {
		connectionService.sendRequest("VT");
	}


	@Override
	public void onResume() {
		// NaN marks both values as not yet read, so the next reply seeds them.
		minimumThresholdOriginalValue = settings.minimumVoltageThreshold = Double.NaN;
		super.onResume();
		minimumThreshold.setText(null);
		runRefreshRequests();
	}

	@Override
	protected CharSequence getHelpText() {
		return null;
	}

	@Override
	public boolean hasUnsavedValue() {
		// True only when an entry exists and either no device value is known or the two differ by
		// at least 0.005. For example, 11.50 against 11.504 is not unsaved.
		return !Double.isNaN(settings.minimumVoltageThreshold) &&
				(Double.isNaN(minimumThresholdOriginalValue) || Math.abs(minimumThresholdOriginalValue - settings.minimumVoltageThreshold) >= 0.005);
	}

	@Override
	protected void saveData() {
		((MainActivity)getActivity()).showBarOverlay();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] dataBytes = SettingsReaderWriter.createMinimumVoltageThresholdValue(settings);
					// Returning here still runs the finally block, so the overlay is always
					// hidden.
					if (dataBytes == null) {
						return;
					}
					connectionService.sendCommand("VT", dataBytes);
					// Updated only after sendCommand returns, so a failed send leaves the change
					// counted as unsaved.
					minimumThresholdOriginalValue = settings.minimumVoltageThreshold;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							minimumThreshold.setTextColor(getResources().getColor(R.color.colorAccentLight));
						}
					});
				} finally {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((MainActivity) getActivity()).hideBarOverlay();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Rewrites the text only when nothing was saved or the value moved by 0.001 or more, and
	 * returns the value to keep as the original. For example, a saved value of 11.50 and a reply
	 * of 11.5004 leave the text and return 11.50.
	 */
	protected double setVoltageText(TextView voltageText, double voltage, double savedVoltage) {
		if (Double.isNaN(savedVoltage) || !(Math.abs(savedVoltage - voltage) < 0.001)) {
			//value changed, update display also ignore if values are change less than ~0.001
			voltageText.setText(String.format("%.2f V", voltage));
			return voltage;
		}
		return savedVoltage;
	}

	/**
	 * Strips the "V" suffix and accepts a comma decimal, so "11,8 V" gives 11.8. Empty or
	 * unparsable text returns null.
	 */
	private Double getValue(EditText edit) {
		Double value = null;

		if (edit.getText() != null && edit.getText().toString() != null && !edit.getText().toString().isEmpty()) {
			try {
				//use . for decimal separator
				value = Double.parseDouble(edit.getText().toString().replace("V", "").trim().replace(",", "."));
			} catch (NumberFormatException nfex) {
				//ignore
			}
		}
		if (value != null) {
			return value;
		}

		return null;
	}

    /**
     * Combines the byte at startIndex with the next one, each read as unsigned, and divides by 100
     * to get volts.
     */
    protected double getValue(byte[] voltage, int startIndex) {
        return (byteToUnsignedInt(voltage[startIndex]) + 255* byteToUnsignedInt(voltage[startIndex + 1])) / 100d;
    }

    protected int byteToUnsignedInt(byte x)
    {
        return x & 0xff;
    }

	@Override
	public void onRead(Message message) {
        if ("VT".equals(message.command)){
            minimumThresholdOriginalValue = setVoltageText(minimumThreshold, getValue(message.valueBytes, 0), minimumThresholdOriginalValue);
            // Seeds the edited value only when the user has entered nothing, so later replies do
            // not overwrite an entry.
            if (Double.isNaN(settings.minimumVoltageThreshold)){
                settings.minimumVoltageThreshold = minimumThresholdOriginalValue;
            }
            minimumThreshold.setEnabled(true);
            minimumThreshold.setTextColor(getResources().getColor((Math.abs(minimumThresholdOriginalValue - settings.minimumVoltageThreshold) < 0.005) ? R.color.colorAccentLight : R.color.colorStatusText));
        }
	}
}
