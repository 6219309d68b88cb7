/*
 * Shows which of nine system components are present as switches, reads their state from the device
 * under the DL code and writes it back on save. The switches stay disabled until a DL reply with a
 * non-empty byte payload arrives. SettingsReaderWriter then parses that payload into
 * originalValues, and the switches are set from it and enabled. originalValues is the baseline
 * every switch is compared against: a switch that differs has its label drawn in the status
 * colour, and any such difference makes hasUnsavedValue true. Saving copies the switch states into
 * the baseline, serialises it and sends it under DL, after which all labels return to the normal
 * colour.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.settings.SystemComponentsSettings;
import com.pelrevex.configuration.tools.SettingsReaderWriter;
import com.pelrevex.configuration.view.base.SettingsFragment;

public class SystemComponentsFragment extends SettingsFragment implements SettingsView {

  /**
   * Last values read from or saved to the device; any field still null counts as unchanged, both
   * for label colouring and for hasUnsavedValue.
   */
  private SystemComponentsSettings originalValues;

  /**
   * Label beside the clutch switch; its colour marks whether the switch differs from
   * originalValues.
   */
  private TextView clutchDriveText;

  private Switch clutchDrive;

  private TextView brakeDriveText;

  private Switch brakeDrive;

  private TextView transmissionDriveText;

  private Switch transmissionDrive;

  private TextView accelerationDriveText;

  private Switch accelerationDrive;

  private TextView ehrControllerText;

  private Switch ehrController;

  private TextView steeringWheelDriveText;

  private Switch steeringWheelDrive;

  private TextView opticalSensorText;

  private Switch opticalSensor;

  private TextView bumperControllerText;

  private Switch bumperController;

  private TextView auxText;

  private Switch aux;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_system_components, container, false);

    ((TextView) view.findViewById(R.id.selectedDevice)).setText("MCU -> " + getString(R.string.config_system_components));
    initBottomBar(view);
    
    clutchDrive = view.findViewById(R.id.clutch);
    brakeDrive = view.findViewById(R.id.brake);
    transmissionDrive = view.findViewById(R.id.transmission);
    accelerationDrive = view.findViewById(R.id.acceleration);
    ehrController = view.findViewById(R.id.ehr);
    steeringWheelDrive = view.findViewById(R.id.steering);
    opticalSensor = view.findViewById(R.id.optical);
    bumperController = view.findViewById(R.id.bumper);
    aux = view.findViewById(R.id.aux);

    // Disabled until onRead has loaded device values, so the user cannot toggle a switch before a
    // baseline exists.
    clutchDrive.setEnabled(false);
    brakeDrive.setEnabled(false);
    transmissionDrive.setEnabled(false);
    accelerationDrive.setEnabled(false);
    ehrController.setEnabled(false);
    steeringWheelDrive.setEnabled(false);
    opticalSensor.setEnabled(false);
    bumperController.setEnabled(false);
    aux.setEnabled(false);


    // Each of the nine listeners recolours only its own switch's label, on every state change,
    // whether made by the user or by setChecked in onRead.
    clutchDrive.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // The Boolean field is unboxed because isChecked is primitive, so values are compared,
          // not references. Example: original true and the switch turned off gives true != false,
          // so the label takes colorStatusText; turning it back on restores colorAccentLight.
          clutchDriveText.setTextColor(getResources().getColor(originalValues.clutchDrivePresent != null && originalValues.clutchDrivePresent != isChecked ? R.color.colorStatusText : R.color.colorAccentLight));
      }
    });

    brakeDrive.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            brakeDriveText.setTextColor(getResources().getColor(originalValues.brakeDrivePresent != null && originalValues.brakeDrivePresent != isChecked ? R.color.colorStatusText : R.color.colorAccentLight));
        }
    });

    transmissionDrive.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            transmissionDriveText.setTextColor(getResources().getColor(originalValues.transmissionDrivePresent != null && originalValues.transmissionDrivePresent != isChecked ? R.color.colorStatusText : R.color.colorAccentLight));
        }
    });

    accelerationDrive.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            accelerationDriveText.setTextColor(getResources().getColor(originalValues.accelerationDrivePresent != null && originalValues.accelerationDrivePresent != isChecked ? R.color.colorStatusText : R.color.colorAccentLight));
        }
    });

    ehrController.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ehrControllerText.setTextColor(getResources().getColor(originalValues.ehrControllerPresent != null && originalValues.ehrControllerPresent != isChecked ? R.color.colorStatusText : R.color.colorAccentLight));
        }
    });

    steeringWheelDrive.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            steeringWheelDriveText.setTextColor(getResources().getColor(originalValues.steeringWheelDrivePresent != null && originalValues.steeringWheelDrivePresent != isChecked ? R.color.colorStatusText : R.color.colorAccentLight));
        }
    });

    opticalSensor.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            opticalSensorText.setTextColor(getResources().getColor(originalValues.opticalSensorPresent != null && originalValues.opticalSensorPresent != isChecked ? R.color.colorStatusText : R.color.colorAccentLight));
        }
    });

    bumperController.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            bumperControllerText.setTextColor(getResources().getColor(originalValues.bumperControllerPresent != null && originalValues.bumperControllerPresent != isChecked ? R.color.colorStatusText : R.color.colorAccentLight));
        }
    });

    aux.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            auxText.setTextColor(getResources().getColor(originalValues.auxEmulatorPresent != null && originalValues.auxEmulatorPresent != isChecked ? R.color.colorStatusText : R.color.colorAccentLight));
        }
    });

    // The listeners read these fields when they run, not when they are attached, so assigning the
    // labels after attaching them works as long as no switch changes before this point.
    clutchDriveText = view.findViewById(R.id.clutchText);
    brakeDriveText = view.findViewById(R.id.brakeText);
    transmissionDriveText = view.findViewById(R.id.transmissionText);
    accelerationDriveText = view.findViewById(R.id.accelerationText);
    ehrControllerText = view.findViewById(R.id.ehrText);
    steeringWheelDriveText = view.findViewById(R.id.steeringText);
    opticalSensorText = view.findViewById(R.id.opticalText);
    bumperControllerText = view.findViewById(R.id.bumperText);
    auxText = view.findViewById(R.id.auxText);

    // A fresh baseline for each view creation, so values from an earlier view are not carried over
    // and the screen waits for a new DL reply.
    originalValues = new SystemComponentsSettings();

    return view;
  }

  /**
   * Only sends the request; the reply is handled later in onRead.
   */
  protected void runRefreshRequests() {
    connectionService.sendRequest("DL");
  }

  @Override
  public void onResume() {
    super.onResume();
    
    // Requests the component list again on each resume, so the switches reflect the device after
    // returning to the screen.
    runRefreshRequests();
  }

  protected CharSequence getHelpText() {
	  return null;
  }

  @Override
  public boolean hasUnsavedValue() {
    // Uses the same per-switch test as the listeners, so the result agrees with the label
    // colouring.
    if((originalValues.clutchDrivePresent != null && originalValues.clutchDrivePresent != clutchDrive.isChecked()) ||
      (originalValues.brakeDrivePresent != null && originalValues.brakeDrivePresent != brakeDrive.isChecked()) ||
      (originalValues.transmissionDrivePresent != null && originalValues.transmissionDrivePresent != transmissionDrive.isChecked()) ||
      (originalValues.accelerationDrivePresent != null && originalValues.accelerationDrivePresent != accelerationDrive.isChecked()) ||
      (originalValues.ehrControllerPresent != null && originalValues.ehrControllerPresent != ehrController.isChecked()) ||
      (originalValues.steeringWheelDrivePresent != null && originalValues.steeringWheelDrivePresent != steeringWheelDrive.isChecked()) ||
      (originalValues.opticalSensorPresent != null && originalValues.opticalSensorPresent != opticalSensor.isChecked()) ||
      (originalValues.bumperControllerPresent != null && originalValues.bumperControllerPresent != bumperController.isChecked()) ||
      (originalValues.auxEmulatorPresent != null && originalValues.auxEmulatorPresent != aux.isChecked())) {
        return true;
    }
    return false;
  }

  @Override
  protected void saveData() {
    // The baseline is updated without waiting for any reply, so from here on hasUnsavedValue is
    // false and the listeners compare against the saved state.
    originalValues.clutchDrivePresent = clutchDrive.isChecked();
    originalValues.brakeDrivePresent = brakeDrive.isChecked();
    originalValues.transmissionDrivePresent = transmissionDrive.isChecked();
    originalValues.accelerationDrivePresent = accelerationDrive.isChecked();
    originalValues.ehrControllerPresent = ehrController.isChecked();
    originalValues.steeringWheelDrivePresent = steeringWheelDrive.isChecked();
    originalValues.opticalSensorPresent = opticalSensor.isChecked();
    originalValues.bumperControllerPresent = bumperController.isChecked();
    originalValues.auxEmulatorPresent = aux.isChecked();

    // All nine flags are serialised into one DL value, so every component is written together, not
    // only the changed ones.
    connectionService.sendCommand("DL", SettingsReaderWriter.createSystemComponentsSettingsValue(originalValues));

    // Every label is reset because every switch now equals the new baseline; the listeners do not
    // run here because no switch changes state.
    clutchDriveText.setTextColor(getResources().getColor(R.color.colorAccentLight));
    brakeDriveText.setTextColor(getResources().getColor(R.color.colorAccentLight));
    transmissionDriveText.setTextColor(getResources().getColor(R.color.colorAccentLight));
    accelerationDriveText.setTextColor(getResources().getColor(R.color.colorAccentLight));
    ehrControllerText.setTextColor(getResources().getColor(R.color.colorAccentLight));
    steeringWheelDriveText.setTextColor(getResources().getColor(R.color.colorAccentLight));
    opticalSensorText.setTextColor(getResources().getColor(R.color.colorAccentLight));
    bumperControllerText.setTextColor(getResources().getColor(R.color.colorAccentLight));
    auxText.setTextColor(getResources().getColor(R.color.colorAccentLight));
  }

  @Override
  public void onRead(Message message) {
    // Replies with another code, or with no payload bytes, are ignored and leave the switches as
    // they were.
    if("DL".equals(message.command) && message.valueBytes != null && message.valueBytes.length > 0) {
      // Fills the baseline in place from the raw bytes; the setChecked calls below then read from
      // it.
      SettingsReaderWriter.updateSystemComponentsSettings(originalValues, message.valueBytes);

      // setChecked triggers a listener only when a switch's state actually changes, and that
      // listener compares against the just-updated baseline; switches that keep their state fire
      // nothing, hence the explicit recolouring below.
      clutchDrive.setChecked(originalValues.clutchDrivePresent);
      brakeDrive.setChecked(originalValues.brakeDrivePresent);
      transmissionDrive.setChecked(originalValues.transmissionDrivePresent);
      accelerationDrive.setChecked(originalValues.accelerationDrivePresent);
      ehrController.setChecked(originalValues.ehrControllerPresent);
      steeringWheelDrive.setChecked(originalValues.steeringWheelDrivePresent);
      opticalSensor.setChecked(originalValues.opticalSensorPresent);
      bumperController.setChecked(originalValues.bumperControllerPresent);
      aux.setChecked(originalValues.auxEmulatorPresent);

      // Clears any status colour left from earlier edits, since every switch now equals the device
      // value.
      clutchDriveText.setTextColor(getResources().getColor(R.color.colorAccentLight));
      brakeDriveText.setTextColor(getResources().getColor(R.color.colorAccentLight));
      transmissionDriveText.setTextColor(getResources().getColor(R.color.colorAccentLight));
      accelerationDriveText.setTextColor(getResources().getColor(R.color.colorAccentLight));
      ehrControllerText.setTextColor(getResources().getColor(R.color.colorAccentLight));
      steeringWheelDriveText.setTextColor(getResources().getColor(R.color.colorAccentLight));
      opticalSensorText.setTextColor(getResources().getColor(R.color.colorAccentLight));
      bumperControllerText.setTextColor(getResources().getColor(R.color.colorAccentLight));
      auxText.setTextColor(getResources().getColor(R.color.colorAccentLight));

      // Enabled only now, after the first valid reply, and not disabled again anywhere in this
      // class.
      clutchDrive.setEnabled(true);
      brakeDrive.setEnabled(true);
      transmissionDrive.setEnabled(true);
      accelerationDrive.setEnabled(true);
      ehrController.setEnabled(true);
      steeringWheelDrive.setEnabled(true);
      opticalSensor.setEnabled(true);
      bumperController.setEnabled(true);
      aux.setEnabled(true);
    }
  }

}
