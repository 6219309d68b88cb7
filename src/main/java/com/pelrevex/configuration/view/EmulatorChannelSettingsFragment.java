/*
 * Edits the stored configuration of a single emulator channel and shows its live state.
 * onCreateView builds the screen from the fragment arguments. The same arguments bundle also
 * carries the choices made in the shared selector screen, so it outlives each trip to the selector
 * and back. onResume clears the fields and requests the configuration with "Y" plus the channel
 * number, and onRead turns the reply into baseline values and fills any field the user has not
 * set. Typed edits and "present as" copies update the EmulatorChannel model. saveData encodes that
 * model on the executor, sends it, and then makes the saved values the new baselines.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.EmulatorChannel;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.settings.EmulatorChannelSettings;
import com.pelrevex.configuration.model.settings.EmulatorChannelsSettings;
import com.pelrevex.configuration.tools.EditTextWithKeyboardEvents;
import com.pelrevex.configuration.tools.SettingsReaderWriter;




/**
 * The *OriginalValue fields hold the last values reported by or saved to the device, while the
 * matching channel fields hold what will be sent. A field is drawn in colorAccentLight while the
 * two agree within 0.005 and in colorStatusText otherwise, so colorStatusText marks an unsaved
 * change.
 */
public class EmulatorChannelSettingsFragment extends EmulatorBaseFragment {
  /**
   * Model for the shown channel, created in onCreateView from the "channel" argument. The polling
   * runnable, runRefreshRequests and onRead all read it, so none of them may run before
   * onCreateView has set it.
   */
  private EmulatorChannel channel;

  /**
   * Polling task built in onCreate that sends channel.command; it is handed out together with
   * emulatorsRequestPeriod through the overridden getters.
   */
  private Runnable emulatorRequest;
  private final long emulatorsRequestPeriod = 300;

  /**
   * Action code last read from the device or last saved, 0 until then; it is compared with
   * channel.action to color the action button.
   */
  private int actionOriginalValue;

  private Button action;

  /**
   * Settings panels for action codes 1 to 6 in this order: reversSettings, hitch, acceleration,
   * hitchFendt, accelerationThreshold, seatSensor. Both onCreateView and onRead show at most one
   * of them, chosen by the action code.
   */
  private LinearLayout reversSettings;
  private EditTextWithKeyboardEvents nValueEdit;
  private EditTextWithKeyboardEvents fValueEdit;
  private EditTextWithKeyboardEvents rValueEdit;
  /**
   * Baselines for the three reverse voltages, set to NaN by onResume and filled from the
   * configuration reply.
   */
  private double nValueOriginalValue;
  private double fValueOriginalValue;
  private double rValueOriginalValue;
  private Button neutralPositionCheck;
  /**
   * Two labels indexed by the check state: 0 shows the disabled label and 1 the enabled label,
   * matching bit 0 of byte 7 in the configuration reply.
   */
  private String[] neutralPositionCheckStates = null;
  /**
   * Check state last read or saved, either 0 or 1.
   */
  private int neutralPositionCheckStateOriginalValue;
  private Button specialExecution;
  /**
   * Starts at -1 and is replaced by a real special execution value from a configuration reply or a
   * save.
   */
  private int specialExecutionOriginalValue = -1;
  /**
   * Parallel arrays filled in onCreateView: entry i holds the label shown in the selector and its
   * SpecialExecution value, so an index picked in the selector maps back to a value.
   */
  private String[] specialExecutions = null;
  private int[] specialExecutionValues = null;

  private LinearLayout hitch;
  private EditTextWithKeyboardEvents hitchLow;
  private EditTextWithKeyboardEvents hitchHigh;
  /**
   * Hitch, acceleration, hitchFendt, threshold and seat baselines all follow the same rule as the
   * reverse ones: NaN after onResume, device value after a reply, saved value after saveData.
   */
  private double lowValueOriginalValue;
  private double highValueOriginalValue;

  private LinearLayout acceleration;
  private EditTextWithKeyboardEvents accelerationLowRpm;
  private EditTextWithKeyboardEvents accelerationHighRpm;
  private double lowRpmOriginalValue;
  private double highRpmOriginalValue;

  private LinearLayout hitchFendt;
  private EditTextWithKeyboardEvents hitchUp;
  private EditTextWithKeyboardEvents hitchStop;
  private EditTextWithKeyboardEvents hitchDown;
  private double upValueOriginalValue;
  private double stopValueOriginalValue;
  private double downValueOriginalValue;
  private LinearLayout accelerationThreshold;
  private EditTextWithKeyboardEvents thresholdVoltage;
  private EditTextWithKeyboardEvents underThresholdVoltage;
  private EditTextWithKeyboardEvents aboveThresholdVoltage;
  private double accelerationThresholdVoltageOriginalValue;
  private double accelerationUnderThresholdVoltageOriginalValue;
  private double accelerationAboveThresholdVoltageOriginalValue;
  private LinearLayout seatSensor;
  private EditTextWithKeyboardEvents seatedVoltage;
  private EditTextWithKeyboardEvents notSeatedVoltage;
  private double seatedVoltageOriginalValue;
  private double notSeatedVoltageOriginalValue;

  /**
   * Buttons that copy the live switch side reading into the matching voltage field; their
   * listeners are set in onCreateView.
   */
  private ImageButton presentAsNPosition;
  private ImageButton presentAsFPosition;
  private ImageButton presentAsRPosition;
  private ImageButton presentAsLowValue;
  private ImageButton presentAsHighValue;
  private ImageButton presentAsLowRpm;
  private ImageButton presentAsHighRpm;
  private ImageButton presentAsUpValue;
  private ImageButton presentAsStopValue;
  private ImageButton presentAsDownValue;
  private ImageButton presentAsThresholdVoltage;
  private ImageButton presentAsUnderThresholdVoltage;
  private ImageButton presentAsAboveThresholdVoltage;
  private ImageButton presentAsSeatedVoltage;
  private ImageButton presentAsNotSeatedVoltage;


  public EmulatorChannelSettingsFragment() {
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragmentLayout = inflater.inflate(R.layout.fragment_emulator_channel_settings, container, false);

    // The channel number comes from the arguments, so getArguments() must be non-null here; the
    // same bundle is reused below as the store for selector results.
    channel = new EmulatorChannel(getArguments().getInt("channel"));

    ((TextView) fragmentLayout.findViewById(R.id.selectedDevice)).setText("MCU -> " + getString(R.string.config_emulator) + " -> Channel " + channel.number);

    initBottomBar(fragmentLayout);

    setUpActionTexts();

    {
      neutralPositionCheckStates = new String[2];
      neutralPositionCheckStates[0] = getString(R.string.config_emulator_neutral_position_disable);
      neutralPositionCheckStates[1] = getString(R.string.config_emulator_neutral_position_enable);
    }

    {
      specialExecutions = new String[EmulatorChannelSettings.SpecialExecution.appliedValues.length];
      specialExecutionValues = new int[EmulatorChannelSettings.SpecialExecution.appliedValues.length];

      // i is advanced when the label is stored, so the value goes to i - 1, which is the same
      // slot. For the first entry, both the label and the value land at index 0 and i ends at 1.
      int i = 0;
      for (EmulatorChannelSettings.SpecialExecution e : EmulatorChannelSettings.SpecialExecution.appliedValues) {
        specialExecutions[i++] = getString(e.nameId);
        specialExecutionValues[i - 1] = e.value;
      }
    }


    // Binds the model's view references to this layout, so later calls that take the channel, such
    // as setUpLayoutListener and handleEmulatorCommand, receive it with these views set.
    channel.emulator = fragmentLayout.findViewById(R.id.emulator1);
    channel.switchSide = fragmentLayout.findViewById(R.id.switchSide1);
    channel.vehicleSide = fragmentLayout.findViewById(R.id.vehicleSide1);
    channel.channel = fragmentLayout.findViewById(R.id.canal1);
    channel.state = fragmentLayout.findViewById(R.id.emulatorState1);
    channel.switchConnector = fragmentLayout.findViewById(R.id.switchConnector1);
    channel.vehicleConnector = fragmentLayout.findViewById(R.id.vehicleConnector1);

    // Connector labels are shown exactly as passed in the arguments.
    channel.switchConnector.setText(getArguments().getString("switch-connector"));
    channel.vehicleConnector.setText(getArguments().getString("vehicle-connector"));


    action = fragmentLayout.findViewById(R.id.action);

    reversSettings = fragmentLayout.findViewById(R.id.reversSettings);
    // Every action panel starts hidden; at most one is shown once the action is known, either from
    // the arguments below or from the device reply in onRead.
    reversSettings.setVisibility(View.GONE);

    hitch = fragmentLayout.findViewById(R.id.hitch);
    hitch.setVisibility(View.GONE);

    acceleration = fragmentLayout.findViewById(R.id.acceleration);
    acceleration.setVisibility(View.GONE);

    hitchFendt = fragmentLayout.findViewById(R.id.hitchFendt);
    hitchFendt.setVisibility(View.GONE);
    accelerationThreshold = fragmentLayout.findViewById(R.id.accelerationThreshold);
    accelerationThreshold.setVisibility(View.GONE);
    seatSensor = fragmentLayout.findViewById(R.id.seatSensor);
    seatSensor.setVisibility(View.GONE);

    nValueEdit = fragmentLayout.findViewById(R.id.nValue);
    // Each voltage field gets the same check. Once its text parses to a number, that number
    // replaces the channel value and the field is recolored. Example: baseline 2.50 and input
    // 2.504 differ by 0.004, which is below 0.005, so the field shows as unchanged; input 2.51
    // differs by 0.01 and shows as changed. A NaN baseline makes the difference NaN, the
    // comparison false, and the field shows as changed.
    prepareEditText(nValueEdit, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        // Empty or unparsable text leaves both the channel value and the color as they were.
        if (tmp != null) {
          channel.nValue = tmp;
          nValueEdit.setTextColor(getResources().getColor(Math.abs(nValueOriginalValue - channel.nValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    fValueEdit = fragmentLayout.findViewById(R.id.fValue);
    prepareEditText(fValueEdit, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.fValue = tmp;
          fValueEdit.setTextColor(getResources().getColor(Math.abs(fValueOriginalValue - channel.fValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    rValueEdit = fragmentLayout.findViewById(R.id.rValue);
    prepareEditText(rValueEdit, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.rValue = tmp;
          rValueEdit.setTextColor(getResources().getColor(Math.abs(rValueOriginalValue - channel.rValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    // The neutral check and the special execution open the selector instead of taking typed input;
    // their click listeners are set near the end of this method.
    neutralPositionCheck = fragmentLayout.findViewById(R.id.neutralPositionCheck);

    specialExecution = fragmentLayout.findViewById(R.id.specialExecution);

    hitchLow = fragmentLayout.findViewById(R.id.lowValue);
    // Hitch low and high values belong to the panel shown for action code 2.
    prepareEditText(hitchLow, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.hitchLowPositionValue = tmp;
          hitchLow.setTextColor(getResources().getColor(Math.abs(lowValueOriginalValue - channel.hitchLowPositionValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    hitchHigh = fragmentLayout.findViewById(R.id.highValue);
    prepareEditText(hitchHigh, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.hitchHighPositionValue = tmp;
          hitchHigh.setTextColor(getResources().getColor(Math.abs(highValueOriginalValue - channel.hitchHighPositionValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    accelerationLowRpm = fragmentLayout.findViewById(R.id.lowRpm);
    // Low and high rpm values belong to the panel shown for action code 3.
    prepareEditText(accelerationLowRpm, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.accelerationLowRpmValue = tmp;
          accelerationLowRpm.setTextColor(getResources().getColor(Math.abs(lowRpmOriginalValue - channel.accelerationLowRpmValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    accelerationHighRpm = fragmentLayout.findViewById(R.id.highRpm);
    prepareEditText(accelerationHighRpm, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.accelerationHighRpmValue = tmp;
          accelerationHighRpm.setTextColor(getResources().getColor(Math.abs(highRpmOriginalValue - channel.accelerationHighRpmValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    hitchUp = fragmentLayout.findViewById(R.id.upValue);
    // Up, stop and down values belong to the panel shown for action code 4.
    prepareEditText(hitchUp, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.hitchFendtUpValue = tmp;
          hitchUp.setTextColor(getResources().getColor(Math.abs(upValueOriginalValue - channel.hitchFendtUpValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    hitchStop = fragmentLayout.findViewById(R.id.stopValue);
    prepareEditText(hitchStop, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.hitchFendtStopValue = tmp;
          hitchStop.setTextColor(getResources().getColor(Math.abs(stopValueOriginalValue - channel.hitchFendtStopValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    hitchDown = fragmentLayout.findViewById(R.id.downValue);
    prepareEditText(hitchDown, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.hitchFendtDownValue = tmp;
          hitchDown.setTextColor(getResources().getColor(Math.abs(downValueOriginalValue - channel.hitchFendtDownValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    thresholdVoltage = fragmentLayout.findViewById(R.id.thresholdVoltage);
    // The three threshold voltages belong to the panel shown for action code 5.
    prepareEditText(thresholdVoltage, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.accelerationThresholdVoltage = tmp;
          thresholdVoltage.setTextColor(getResources().getColor(Math.abs(accelerationThresholdVoltageOriginalValue - channel.accelerationThresholdVoltage) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    underThresholdVoltage = fragmentLayout.findViewById(R.id.underThresholdVoltage);
    prepareEditText(underThresholdVoltage, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.accelerationUnderThresholdVoltage = tmp;
          underThresholdVoltage.setTextColor(getResources().getColor(Math.abs(accelerationUnderThresholdVoltageOriginalValue - channel.accelerationUnderThresholdVoltage) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    aboveThresholdVoltage = fragmentLayout.findViewById(R.id.aboveThresholdVoltage);
    prepareEditText(aboveThresholdVoltage, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.accelerationAboveThresholdVoltage = tmp;
          aboveThresholdVoltage.setTextColor(getResources().getColor(Math.abs(accelerationAboveThresholdVoltageOriginalValue - channel.accelerationAboveThresholdVoltage) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    seatedVoltage = fragmentLayout.findViewById(R.id.seatedVoltage);
    // Seated and not seated voltages belong to the panel shown for action code 6.
    prepareEditText(seatedVoltage, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.seatedVoltage = tmp;
          seatedVoltage.setTextColor(getResources().getColor(Math.abs(seatedVoltageOriginalValue - channel.seatedVoltage) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    notSeatedVoltage = fragmentLayout.findViewById(R.id.notSeatedVoltage);
    prepareEditText(notSeatedVoltage, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Double tmp = getValue((EditTextWithKeyboardEvents) v);
        if (tmp != null) {
          channel.notSeatedVoltage = tmp;
          notSeatedVoltage.setTextColor(getResources().getColor(Math.abs(notSeatedVoltageOriginalValue - channel.notSeatedVoltage) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      }
    });

    presentAsNPosition = fragmentLayout.findViewById(R.id.presentAsNPosition);
    presentAsFPosition = fragmentLayout.findViewById(R.id.presentAsFPosition);
    presentAsRPosition = fragmentLayout.findViewById(R.id.presentAsRPosition);
    presentAsLowValue = fragmentLayout.findViewById(R.id.presentAsLowValue);
    presentAsHighValue = fragmentLayout.findViewById(R.id.presentAsHighValue);
    presentAsLowRpm = fragmentLayout.findViewById(R.id.presentAsLowRpm);
    presentAsHighRpm = fragmentLayout.findViewById(R.id.presentAsHighRpm);
    presentAsUpValue = fragmentLayout.findViewById(R.id.presentAsUpValue);
    presentAsStopValue = fragmentLayout.findViewById(R.id.presentAsStopValue);
    presentAsDownValue = fragmentLayout.findViewById(R.id.presentAsDownValue);
    presentAsThresholdVoltage = fragmentLayout.findViewById(R.id.presentAsThresholdVoltage);
    presentAsUnderThresholdVoltage = fragmentLayout.findViewById(R.id.presentAsUnderThresholdVoltage);
    presentAsAboveThresholdVoltage = fragmentLayout.findViewById(R.id.presentAsAboveThresholdVoltage);
    presentAsSeatedVoltage = fragmentLayout.findViewById(R.id.presentAsSeatedVoltage);
    presentAsNotSeatedVoltage = fragmentLayout.findViewById(R.id.presentAsNotSeatedVoltage);

    // "Present as" buttons copy the currently measured switch side voltage into the field
    presentAsNPosition.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // NaN means no switch side reading has arrived yet, so nothing is copied and the field
        // keeps its text.
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.nValue = channel.switchSideValue;
        // Formatting rounds to two decimals, so 3.456 becomes "3.46 V". String.format uses the
        // default locale, so the separator may be a comma, which getValue turns back into a point.
        nValueEdit.setText(String.format("%.2f V", channel.nValue));
        // Hands the new text to the field's suffix-append listener, the hook registered in
        // prepareEditText. If that hook runs the check, it re-parses the rounded text, so
        // channel.nValue ends up 3.46 rather than 3.456, and the field is recolored against its
        // baseline.
        nValueEdit.callOnSuffixAppendListener();
      }
    });

    presentAsFPosition.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.fValue = channel.switchSideValue;
        fValueEdit.setText(String.format("%.2f V", channel.fValue));
        fValueEdit.callOnSuffixAppendListener();
      }
    });

    presentAsRPosition.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.rValue = channel.switchSideValue;
        rValueEdit.setText(String.format("%.2f V", channel.rValue));
        rValueEdit.callOnSuffixAppendListener();
      }
    });

    presentAsHighValue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.hitchHighPositionValue = channel.switchSideValue;
        hitchHigh.setText(String.format("%.2f V", channel.hitchHighPositionValue));
        hitchHigh.callOnSuffixAppendListener();
      }
    });

    presentAsLowValue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.hitchLowPositionValue = channel.switchSideValue;
        hitchLow.setText(String.format("%.2f V", channel.hitchLowPositionValue));
        hitchLow.callOnSuffixAppendListener();
      }
    });

    presentAsHighRpm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.accelerationHighRpmValue = channel.switchSideValue;
        accelerationHighRpm.setText(String.format("%.2f V", channel.accelerationHighRpmValue));
        accelerationHighRpm.callOnSuffixAppendListener();
      }
    });

    presentAsLowRpm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.accelerationLowRpmValue = channel.switchSideValue;
        accelerationLowRpm.setText(String.format("%.2f V", channel.accelerationLowRpmValue));
        accelerationLowRpm.callOnSuffixAppendListener();
      }
    });

    presentAsUpValue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.hitchFendtUpValue = channel.switchSideValue;
        hitchUp.setText(String.format("%.2f V", channel.hitchFendtUpValue));
        hitchUp.callOnSuffixAppendListener();
      }
    });

    presentAsStopValue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.hitchFendtStopValue = channel.switchSideValue;
        hitchStop.setText(String.format("%.2f V", channel.hitchFendtStopValue));
        hitchStop.callOnSuffixAppendListener();
      }
    });

    presentAsDownValue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.hitchFendtDownValue = channel.switchSideValue;
        hitchDown.setText(String.format("%.2f V", channel.hitchFendtDownValue));
        hitchDown.callOnSuffixAppendListener();
      }
    });

    presentAsThresholdVoltage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.accelerationThresholdVoltage = channel.switchSideValue;
        thresholdVoltage.setText(String.format("%.2f V", channel.accelerationThresholdVoltage));
        thresholdVoltage.callOnSuffixAppendListener();
      }
    });

    presentAsUnderThresholdVoltage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.accelerationUnderThresholdVoltage = channel.switchSideValue;
        underThresholdVoltage.setText(String.format("%.2f V", channel.accelerationUnderThresholdVoltage));
        underThresholdVoltage.callOnSuffixAppendListener();
      }
    });

    presentAsAboveThresholdVoltage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.accelerationAboveThresholdVoltage = channel.switchSideValue;
        aboveThresholdVoltage.setText(String.format("%.2f V", channel.accelerationAboveThresholdVoltage));
        aboveThresholdVoltage.callOnSuffixAppendListener();
      }
    });

    presentAsSeatedVoltage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.seatedVoltage = channel.switchSideValue;
        seatedVoltage.setText(String.format("%.2f V", channel.seatedVoltage));
        seatedVoltage.callOnSuffixAppendListener();
      }
    });

    presentAsNotSeatedVoltage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Double.isNaN(channel.switchSideValue)) {
          return;
        }

        channel.notSeatedVoltage = channel.switchSideValue;
        notSeatedVoltage.setText(String.format("%.2f V", channel.notSeatedVoltage));
        notSeatedVoltage.callOnSuffixAppendListener();
      }
    });


    // stateOn and stateOff are inherited drawables, loaded here before setUpLayoutListener
    // receives the channel.
    stateOn = getResources().getDrawable(R.drawable.emulator_on);
    stateOff = getResources().getDrawable(R.drawable.emulator_off);

    channel.background = fragmentLayout.findViewById(R.id.emulatorBackground1);

    setUpLayoutListener(channel);


    // This branch handles a return from the selector after an action was picked, when the
    // arguments hold value_label "channel_action" and the picked index. The result of
    // Action.valueOf is saved as action_new, so it survives later returns from the other
    // selectors, which overwrite value_label.
    if (getArguments().containsKey("value_label") && "channel_action".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
      channel.action = EmulatorChannelSettings.Action.valueOf(getArguments().getInt("selected_item_index"));
      // -1 is stored when valueOf finds no action for the index.
      getArguments().putInt("action_new", channel.action != null ? channel.action.value : -1);
    } else {
      // Without a new pick, the earlier one is reused. With none at all, -1 is passed to valueOf,
      // and a null result lets onRead adopt the device's action.
      channel.action = EmulatorChannelSettings.Action.valueOf(getArguments().containsKey("action_new") ? getArguments().getInt("action_new") : -1);
    }

    // Action codes 1 to 6 each show exactly one settings panel; any other code keeps all panels
    // hidden.
    if (channel.action != null) {
      action.setText(getString(channel.action.nameId));

      reversSettings.setVisibility(channel.action.value == 1 ? View.VISIBLE : View.GONE);
      hitch.setVisibility(channel.action.value == 2 ? View.VISIBLE : View.GONE);
      acceleration.setVisibility(channel.action.value == 3 ? View.VISIBLE : View.GONE);
      hitchFendt.setVisibility(channel.action.value == 4 ? View.VISIBLE : View.GONE);
      accelerationThreshold.setVisibility(channel.action.value == 5 ? View.VISIBLE : View.GONE);
      seatSensor.setVisibility(channel.action.value == 6 ? View.VISIBLE : View.GONE);
    }


    // The neutral check follows the same pattern: any index above 0 means enabled, and the state
    // is kept as neutral_position_check_new.
    if (getArguments().containsKey("value_label") && "neutral_position_check".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
      channel.neutralPositionCheckEnabled = getArguments().getInt("selected_item_index") > 0;
      getArguments().putInt("neutral_position_check_new", channel.neutralPositionCheckEnabled ? 1 : 0);
    } else {
      // A null Boolean marks the check as not chosen by the user, which lets onRead adopt the
      // device state.
      channel.neutralPositionCheckEnabled = getArguments().containsKey("neutral_position_check_new") ? (getArguments().getInt("neutral_position_check_new") > 0) : null;
    }

    if (channel.neutralPositionCheckEnabled != null) {
      neutralPositionCheck.setText(neutralPositionCheckStates[channel.neutralPositionCheckEnabled ? 1 : 0]);
    }


    // The selector returns a list position, which specialExecutionValues maps to the enum value
    // before the lookup.
    if (getArguments().containsKey("value_label") && "special_execution".equals(getArguments().getString("value_label")) && getArguments().containsKey("selected_item_index")) {
      channel.specialExecution = EmulatorChannelSettings.SpecialExecution.valueOf(specialExecutionValues[getArguments().getInt("selected_item_index")]);
      getArguments().putInt("special_execution_new", channel.specialExecution.value);

      // The field shows as unchanged only when the pick equals the device value; since
      // specialExecutionOriginalValue starts at -1, it shows as changed until a reply or save sets
      // the baseline.
      specialExecution.setTextColor(getResources().getColor(channel.specialExecution != null && channel.specialExecution.value == specialExecutionOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
    } else {
      // Otherwise an earlier pick is restored, or null is kept so that onRead can adopt the device
      // value.
      channel.specialExecution = getArguments().containsKey("special_execution_new") ? EmulatorChannelSettings.SpecialExecution.valueOf(getArguments().getInt("special_execution_new")) : null;
    }

    if (channel.specialExecution != null) {
      specialExecution.setText(getString(channel.specialExecution.nameId));
    }


    channel.channel.setText(String.format(getString(R.string.config_emulator_settings_title), channel.number));


    // The fragment's own arguments bundle goes to the selector together with the choices and a
    // label, and backView returns the user here. onCreateView then reads the result from that same
    // bundle. backView is static, so every screen that opens the selector shares it.
    action.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle bundle = getArguments();
        bundle.putStringArray("values", actions);
        bundle.putString("value_label", "channel_action");

        SelectorFragment.backView = Views.EMULATOR_CHANNEL_SETTINGS;
        ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, bundle);
      }
    });

    neutralPositionCheck.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle bundle = getArguments();
        // Labels are indexed 0 for disabled and 1 for enabled, so the index the selector returns
        // maps straight to the state.
        bundle.putStringArray("values", neutralPositionCheckStates);
        bundle.putString("value_label", "neutral_position_check");

        SelectorFragment.backView = Views.EMULATOR_CHANNEL_SETTINGS;
        ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, bundle);
      }
    });

    specialExecution.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle bundle = getArguments();
        // Labels are passed in the order of specialExecutionValues, which keeps each returned
        // index aligned with its value.
        bundle.putStringArray("values", specialExecutions);
        bundle.putString("value_label", "special_execution");

        SelectorFragment.backView = Views.EMULATOR_CHANNEL_SETTINGS;
        ((MainActivity) getActivity()).launchFragment(Views.SELECTOR, bundle);
      }
    });


    return fragmentLayout;
  }

  /**
   * Sets up one voltage field: all text is selected on focus, " V" is appended as a suffix, and
   * checkValueListener is registered on the suffix-append hook. getValue strips that suffix again
   * before parsing.
   */
  private void prepareEditText(EditTextWithKeyboardEvents et, View.OnClickListener checkValueListener) {
    et.setSelectAllOnFocus(true);
    et.setTextSuffix(" V");
    et.setOnSuffixAppendListener(checkValueListener);
    // Only channels numbered 3 or lower get the field's own numeric keyboard with these labeled
    // entries.
    if (channel.number <= 3) {
      et.setUseOwnNumericKeyboard(true, "Sink to GND", "163.84", "Sink to +", "327.68");
    }
  }

  @Override
  protected void runRefreshRequests() {
    // Requests live values for the channel, the same request that the polling runnable sends.
    connectionService.sendRequest(channel.command);
  }

  @Override
  protected CharSequence getHelpText() {
    return null;
  }


  /**
   * Shows the overlay on the calling thread, then encodes and sends the model on executorService.
   * After sending, the values of the saved action become the new baselines, and their fields are
   * repainted on the UI thread as unchanged. The baseline fields are written from the executor
   * thread, while onRead and the field listeners read them on the UI thread.
   */
  @Override
  protected void saveData() {
    ((MainActivity) getActivity()).showBarOverlay();

    executorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // Encoding reads the whole channel model, including values that onRead filled from the
          // device where the user had not edited them.
          byte[] data = SettingsReaderWriter.createEmulatorChannelValue(channel);

          // When encoding yields null there is nothing to send; the finally block still hides the
          // overlay.
          if (data == null) {
            return;
          }

          // The bytes go out under "Y" plus the channel number, the same command whose reply
          // onRead parses as the stored configuration.
          connectionService.sendCommand("Y" + channel.number, data);

          // Only the baselines of the saved action are updated, and the other panels keep their
          // old baselines. With NOT_SET there are no values, so only the action baseline and the
          // button color change. An action matched by none of these branches updates no baseline.
          if (channel.action == EmulatorChannelSettings.Action.NOT_SET) {
            actionOriginalValue = channel.action.value;

            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                action.setTextColor(getResources().getColor(R.color.colorAccentLight));
              }
            });
          } else if (channel.action == EmulatorChannelSettings.Action.ELECTRIC_REVERS) {
            actionOriginalValue = channel.action.value;
            nValueOriginalValue = channel.nValue;
            fValueOriginalValue = channel.fValue;
            rValueOriginalValue = channel.rValue;
            // Null means neither the user nor a reply has set the check, so its baseline is left
            // unchanged; the special execution below works the same way.
            if (channel.neutralPositionCheckEnabled != null) {
              neutralPositionCheckStateOriginalValue = channel.neutralPositionCheckEnabled ? 1 : 0;
            }
            if (channel.specialExecution != null) {
              specialExecutionOriginalValue = channel.specialExecution.value;
            }

            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                action.setTextColor(getResources().getColor(R.color.colorAccentLight));
                nValueEdit.setTextColor(getResources().getColor(R.color.colorAccentLight));
                fValueEdit.setTextColor(getResources().getColor(R.color.colorAccentLight));
                rValueEdit.setTextColor(getResources().getColor(R.color.colorAccentLight));
                neutralPositionCheck.setTextColor(getResources().getColor(R.color.colorAccentLight));
                specialExecution.setTextColor(getResources().getColor(R.color.colorAccentLight));
              }
            });
          } else if (channel.action == EmulatorChannelSettings.Action.REAR_HITCH) {
            actionOriginalValue = channel.action.value;
            lowValueOriginalValue = channel.hitchLowPositionValue;
            highValueOriginalValue = channel.hitchHighPositionValue;

            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                action.setTextColor(getResources().getColor(R.color.colorAccentLight));
                hitchLow.setTextColor(getResources().getColor(R.color.colorAccentLight));
                hitchHigh.setTextColor(getResources().getColor(R.color.colorAccentLight));
              }
            });
          } else if (channel.action == EmulatorChannelSettings.Action.ACCELERATION_LEVER) {
            actionOriginalValue = channel.action.value;
            lowRpmOriginalValue = channel.accelerationLowRpmValue;
            highRpmOriginalValue = channel.accelerationHighRpmValue;

            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                action.setTextColor(getResources().getColor(R.color.colorAccentLight));
                accelerationLowRpm.setTextColor(getResources().getColor(R.color.colorAccentLight));
                accelerationHighRpm.setTextColor(getResources().getColor(R.color.colorAccentLight));
              }
            });
          } else if (channel.action == EmulatorChannelSettings.Action.REAR_HITCH_LEVER_FENDT) {
            actionOriginalValue = channel.action.value;
            upValueOriginalValue = channel.hitchFendtUpValue;
            stopValueOriginalValue = channel.hitchFendtStopValue;
            downValueOriginalValue = channel.hitchFendtDownValue;

            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                action.setTextColor(getResources().getColor(R.color.colorAccentLight));
                hitchUp.setTextColor(getResources().getColor(R.color.colorAccentLight));
                hitchStop.setTextColor(getResources().getColor(R.color.colorAccentLight));
                hitchDown.setTextColor(getResources().getColor(R.color.colorAccentLight));
              }
            });
          } else if (channel.action == EmulatorChannelSettings.Action.ACCELERATION_LEVER_THRESHOLD) {
            actionOriginalValue = channel.action.value;
            accelerationThresholdVoltageOriginalValue = channel.accelerationThresholdVoltage;
            accelerationUnderThresholdVoltageOriginalValue = channel.accelerationUnderThresholdVoltage;
            accelerationAboveThresholdVoltageOriginalValue = channel.accelerationAboveThresholdVoltage;

            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                action.setTextColor(getResources().getColor(R.color.colorAccentLight));
                thresholdVoltage.setTextColor(getResources().getColor(R.color.colorAccentLight));
                underThresholdVoltage.setTextColor(getResources().getColor(R.color.colorAccentLight));
                aboveThresholdVoltage.setTextColor(getResources().getColor(R.color.colorAccentLight));
              }
            });
          } else if (channel.action == EmulatorChannelSettings.Action.SEAT_SENSOR) {
            actionOriginalValue = channel.action.value;
            seatedVoltageOriginalValue = channel.seatedVoltage;
            notSeatedVoltageOriginalValue = channel.notSeatedVoltage;

            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                action.setTextColor(getResources().getColor(R.color.colorAccentLight));
                seatedVoltage.setTextColor(getResources().getColor(R.color.colorAccentLight));
                notSeatedVoltage.setTextColor(getResources().getColor(R.color.colorAccentLight));
              }
            });
          }
        } finally {
          // Runs after the early return and after any exception from encoding or sending, so the
          // overlay is hidden after each save attempt.
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              ((MainActivity) getActivity()).hideBarOverlay();
            }
          });
        }
      }
    });
  }

  /**
   * Parses a field's text as volts, returning null for null, empty or unparsable text. Every "V"
   * is removed, the rest is trimmed, and a comma becomes a point: "2,35 V" becomes "2.35" and
   * parses to 2.35.
   */
  private Double getValue(EditTextWithKeyboardEvents et) {
    Double tmp = null;

    if (et.getText() != null && et.getTextAsString() != null && !et.getText().toString().isEmpty()) {
      try {
        tmp = Double.parseDouble(et.getTextAsString().replace("V", "").trim().replace(",", "."));
      } catch (NumberFormatException e) {
        // unparsable input is treated as no value
      }
    }

    return tmp;
  }

  @Override
  public Runnable getEmulatorRequest() {
    return emulatorRequest;
  }

  @Override
  public long getEmulatorsRequestPeriod() {
    // The fixed period returned to the base class together with emulatorRequest.
    return emulatorsRequestPeriod;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The runnable reads channel only when it runs, so it depends on onCreateView having set
    // channel before the first run.
    emulatorRequest = new Runnable() {
      @Override
      public void run() {
        connectionService.sendRequest(channel.command);
      }
    };
  }

  /**
   * Starts each visit from a clean state: the model values are reset, every baseline is set to
   * NaN, every field is emptied, and then the configuration is requested. Until the reply comes,
   * any entered value shows as changed, because comparisons with NaN are false.
   */
  @Override
  public void onResume() {
    channel.resetValues();
    nValueOriginalValue = Double.NaN;
    fValueOriginalValue = Double.NaN;
    rValueOriginalValue = Double.NaN;
    lowValueOriginalValue = Double.NaN;
    highValueOriginalValue = Double.NaN;
    lowRpmOriginalValue = Double.NaN;
    highRpmOriginalValue = Double.NaN;
    upValueOriginalValue = Double.NaN;
    stopValueOriginalValue = Double.NaN;
    downValueOriginalValue = Double.NaN;
    accelerationThresholdVoltageOriginalValue = Double.NaN;
    accelerationUnderThresholdVoltageOriginalValue = Double.NaN;
    accelerationAboveThresholdVoltageOriginalValue = Double.NaN;
    seatedVoltageOriginalValue = Double.NaN;
    notSeatedVoltageOriginalValue = Double.NaN;

    super.onResume();

    nValueEdit.setText(null);
    fValueEdit.setText(null);
    rValueEdit.setText(null);
    hitchLow.setText(null);
    hitchHigh.setText(null);
    accelerationLowRpm.setText(null);
    accelerationHighRpm.setText(null);
    hitchUp.setText(null);
    hitchStop.setText(null);
    hitchDown.setText(null);
    thresholdVoltage.setText(null);
    underThresholdVoltage.setText(null);
    aboveThresholdVoltage.setText(null);
    seatedVoltage.setText(null);
    notSeatedVoltage.setText(null);

    // Asks the device for the stored configuration; onRead handles the reply under the same
    // command.
    connectionService.sendRequest("Y" + channel.number);
  }

  /**
   * Routes replies by command: channel.command carries live values for handleEmulatorCommand,
   * while "Y" plus the channel number carries the stored configuration. For a configuration reply,
   * the device values become the baselines and fill only those channel fields the user has not
   * set, so pending edits survive repeated replies.
   */
  @Override
  public void onRead(final Message message) {
    if (channel.command.equals(message.command)) {
      handleEmulatorCommand(message, channel);
    } else if (("Y" + channel.number).equals(message.command)) {
      // A reply without bytes has no action byte and is ignored.
      if (message.valueBytes == null || message.valueBytes.length < 1) {
        return;
      }

      // lower nibble of the first byte holds the configured action
      int newActionValue = byteToUnsignedInt((byte) (message.valueBytes[0] & EmulatorChannelsSettings.actionMask));

      if (newActionValue == 1) {
        // Action 1 reads three values at offsets 1, 3 and 5, two bytes apart after the action
        // byte, so 7 bytes are needed; a shorter reply is ignored as a whole.
        if (message.valueBytes.length < 7) {
          return;
        }

        // setVoltageText receives the old baseline and returns the new one; the channel value is
        // filled only while it is still null or NaN.
        nValueOriginalValue = setVoltageText(nValueEdit, getValue(message.valueBytes, 1), nValueOriginalValue);
        if (channel.nValue == null || Double.isNaN(channel.nValue)) {
          channel.nValue = nValueOriginalValue;
        }
        nValueEdit.setTextColor(getResources().getColor(Math.abs(nValueOriginalValue - channel.nValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));

        fValueOriginalValue = setVoltageText(fValueEdit, getValue(message.valueBytes, 3), fValueOriginalValue);
        if (channel.fValue == null || Double.isNaN(channel.fValue)) {
          channel.fValue = fValueOriginalValue;
        }
        fValueEdit.setTextColor(getResources().getColor(Math.abs(fValueOriginalValue - channel.fValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));

        rValueOriginalValue = setVoltageText(rValueEdit, getValue(message.valueBytes, 5), rValueOriginalValue);
        if (channel.rValue == null || Double.isNaN(channel.rValue)) {
          channel.rValue = rValueOriginalValue;
        }
        rValueEdit.setTextColor(getResources().getColor(Math.abs(rValueOriginalValue - channel.rValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));

        // A 7-byte reply has no byte 7, so the neutral check and the special execution cannot be
        // shown and are disabled.
        if (message.valueBytes.length < 8) {
          neutralPositionCheck.setEnabled(false);
          neutralPositionCheck.setText(R.string.live_view_no_value);
          neutralPositionCheck.setTextColor(getResources().getColor(R.color.colorAccentLight));

          specialExecution.setEnabled(false);
          specialExecution.setText(R.string.live_view_no_value);
          specialExecution.setTextColor(getResources().getColor(R.color.colorAccentLight));
        } else {
          // byte 7: bit 0 is the neutral position check, bits 1-3 the special execution
          neutralPositionCheckStateOriginalValue = byteToUnsignedInt((byte) (message.valueBytes[7] & 0x01));
          // A user's pick is kept; otherwise the device state is shown and adopted.
          if (channel.neutralPositionCheckEnabled == null) {
            if (neutralPositionCheckStateOriginalValue >= 0 && neutralPositionCheckStateOriginalValue < neutralPositionCheckStates.length) {
              neutralPositionCheck.setText(neutralPositionCheckStates[neutralPositionCheckStateOriginalValue]);
            } else {
              neutralPositionCheck.setText(R.string.live_view_no_value);
            }

            channel.neutralPositionCheckEnabled = neutralPositionCheckStateOriginalValue > 0;
          }
          neutralPositionCheck.setEnabled(true);
          // Example: a byte 7 of 0x0B has bit 0 set, so the device state is 1, and a user choice
          // of enabled matches it and shows as unchanged.
          neutralPositionCheck.setTextColor(getResources().getColor((channel.neutralPositionCheckEnabled ? 1 : 0) == neutralPositionCheckStateOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));

          // Continuing the example, 0x0B & 0x0E gives 0x0A, and shifting right by one gives a
          // special execution value of 5.
          specialExecutionOriginalValue = byteToUnsignedInt((byte) ((message.valueBytes[7] & 0x0E) >> 1));
          if (channel.specialExecution == null) {
            // An unknown value yields null, which shows the no-value label; a later reply retries
            // the lookup because the field is still null.
            channel.specialExecution = EmulatorChannelSettings.SpecialExecution.valueOf(specialExecutionOriginalValue);
            if (channel.specialExecution == null) {
              specialExecution.setText(R.string.live_view_no_value);
            } else {
              specialExecution.setText(getString(channel.specialExecution.nameId));
            }
          }
          specialExecution.setEnabled(true);
          // Shows as unchanged only when a special execution is set and its value equals the
          // device's value.
          specialExecution.setTextColor(getResources().getColor(channel.specialExecution != null && channel.specialExecution.value == specialExecutionOriginalValue ? R.color.colorAccentLight : R.color.colorStatusText));
        }
      } else if (newActionValue == 2) {
        // Actions 2, 3 and 6 carry two values and need 5 bytes, while actions 4 and 5 carry three
        // values and need 7 bytes.
        if (message.valueBytes.length < 5) {
          return;
        }

        lowValueOriginalValue = setVoltageText(hitchLow, getValue(message.valueBytes, 1), lowValueOriginalValue);
        // As with action 1, an unset channel value adopts the device value, and an edited value is
        // kept and compared.
        if (Double.isNaN(channel.hitchLowPositionValue)) {
          channel.hitchLowPositionValue = lowValueOriginalValue;
        }
        hitchLow.setTextColor(getResources().getColor(Math.abs(lowValueOriginalValue - channel.hitchLowPositionValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));

        highValueOriginalValue = setVoltageText(hitchHigh, getValue(message.valueBytes, 3), highValueOriginalValue);
        if (Double.isNaN(channel.hitchHighPositionValue)) {
          channel.hitchHighPositionValue = highValueOriginalValue;
        }
        hitchHigh.setTextColor(getResources().getColor(Math.abs(highValueOriginalValue - channel.hitchHighPositionValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
      } else if (newActionValue == 3) {
        if (message.valueBytes.length < 5) {
          return;
        }

        lowRpmOriginalValue = setVoltageText(accelerationLowRpm, getValue(message.valueBytes, 1), lowRpmOriginalValue);
        if (Double.isNaN(channel.accelerationLowRpmValue)) {
          channel.accelerationLowRpmValue = lowRpmOriginalValue;
        }
        accelerationLowRpm.setTextColor(getResources().getColor(Math.abs(lowRpmOriginalValue - channel.accelerationLowRpmValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));

        highRpmOriginalValue = setVoltageText(accelerationHighRpm, getValue(message.valueBytes, 3), highRpmOriginalValue);
        if (Double.isNaN(channel.accelerationHighRpmValue)) {
          channel.accelerationHighRpmValue = highRpmOriginalValue;
        }
        accelerationHighRpm.setTextColor(getResources().getColor(Math.abs(highRpmOriginalValue - channel.accelerationHighRpmValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
      } else if (newActionValue == 4) {
        if (message.valueBytes.length < 7) {
          return;
        }

        upValueOriginalValue = setVoltageText(hitchUp, getValue(message.valueBytes, 1), upValueOriginalValue);
        if (Double.isNaN(channel.hitchFendtUpValue)) {
          channel.hitchFendtUpValue = upValueOriginalValue;
        }
        hitchUp.setTextColor(getResources().getColor(Math.abs(upValueOriginalValue - channel.hitchFendtUpValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));

        stopValueOriginalValue = setVoltageText(hitchStop, getValue(message.valueBytes, 3), stopValueOriginalValue);
        if (Double.isNaN(channel.hitchFendtStopValue)) {
          channel.hitchFendtStopValue = stopValueOriginalValue;
        }
        hitchStop.setTextColor(getResources().getColor(Math.abs(stopValueOriginalValue - channel.hitchFendtStopValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));

        downValueOriginalValue = setVoltageText(hitchDown, getValue(message.valueBytes, 5), downValueOriginalValue);
        if (Double.isNaN(channel.hitchFendtDownValue)) {
          channel.hitchFendtDownValue = downValueOriginalValue;
        }
        hitchDown.setTextColor(getResources().getColor(Math.abs(downValueOriginalValue - channel.hitchFendtDownValue) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
      } else if (newActionValue == 5) {
        if (message.valueBytes.length < 7) {
          return;
        }

        accelerationThresholdVoltageOriginalValue = setVoltageText(thresholdVoltage, getValue(message.valueBytes, 1), accelerationThresholdVoltageOriginalValue);
        if (Double.isNaN(channel.accelerationThresholdVoltage)) {
          channel.accelerationThresholdVoltage = accelerationThresholdVoltageOriginalValue;
        }
        thresholdVoltage.setTextColor(getResources().getColor(Math.abs(accelerationThresholdVoltageOriginalValue - channel.accelerationThresholdVoltage) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));

        accelerationUnderThresholdVoltageOriginalValue = setVoltageText(underThresholdVoltage, getValue(message.valueBytes, 3), accelerationUnderThresholdVoltageOriginalValue);
        if (Double.isNaN(channel.accelerationUnderThresholdVoltage)) {
          channel.accelerationUnderThresholdVoltage = accelerationUnderThresholdVoltageOriginalValue;
        }
        underThresholdVoltage.setTextColor(getResources().getColor(Math.abs(accelerationUnderThresholdVoltageOriginalValue - channel.accelerationUnderThresholdVoltage) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));

        accelerationAboveThresholdVoltageOriginalValue = setVoltageText(aboveThresholdVoltage, getValue(message.valueBytes, 5), accelerationAboveThresholdVoltageOriginalValue);
        if (Double.isNaN(channel.accelerationAboveThresholdVoltage)) {
          channel.accelerationAboveThresholdVoltage = accelerationAboveThresholdVoltageOriginalValue;
        }
        aboveThresholdVoltage.setTextColor(getResources().getColor(Math.abs(accelerationAboveThresholdVoltageOriginalValue - channel.accelerationAboveThresholdVoltage) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
      } else if (newActionValue == 6) {
        // The seat sensor carries two values, 5 bytes as written by createEmulatorChannelValue.
        if (message.valueBytes.length < 5) {
          return;
        }

        // The seat sensor values at offsets 1 and 3 follow the same adopt-if-unset rule.
        seatedVoltageOriginalValue = setVoltageText(seatedVoltage, getValue(message.valueBytes, 1), seatedVoltageOriginalValue);
        if (Double.isNaN(channel.seatedVoltage)) {
          channel.seatedVoltage = seatedVoltageOriginalValue;
        }
        seatedVoltage.setTextColor(getResources().getColor(Math.abs(seatedVoltageOriginalValue - channel.seatedVoltage) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));

        notSeatedVoltageOriginalValue = setVoltageText(notSeatedVoltage, getValue(message.valueBytes, 3), notSeatedVoltageOriginalValue);
        if (Double.isNaN(channel.notSeatedVoltage)) {
          channel.notSeatedVoltage = notSeatedVoltageOriginalValue;
        }
        notSeatedVoltage.setTextColor(getResources().getColor(Math.abs(notSeatedVoltageOriginalValue - channel.notSeatedVoltage) < 0.005 ? R.color.colorAccentLight : R.color.colorStatusText));
      } else if (newActionValue == 0 || newActionValue == 7 || newActionValue == 8) {
        // these actions carry no additional values
      } else {
        return;
      }

      actionOriginalValue = newActionValue;

      // The device action is applied only when the user has not chosen one; it then selects the
      // panel the same way onCreateView does for a chosen action.
      if (channel.action == null) {
        action.setText(getActionText(actionOriginalValue));

        reversSettings.setVisibility(actionOriginalValue == 1 ? View.VISIBLE : View.GONE);
        hitch.setVisibility(actionOriginalValue == 2 ? View.VISIBLE : View.GONE);
        acceleration.setVisibility(actionOriginalValue == 3 ? View.VISIBLE : View.GONE);
        hitchFendt.setVisibility(actionOriginalValue == 4 ? View.VISIBLE : View.GONE);
        accelerationThreshold.setVisibility(actionOriginalValue == 5 ? View.VISIBLE : View.GONE);
        seatSensor.setVisibility(actionOriginalValue == 6 ? View.VISIBLE : View.GONE);

        channel.action = EmulatorChannelSettings.Action.valueOf(actionOriginalValue);
      }
      // The action button is enabled once a valid reply has arrived, and it is colored as changed
      // when the model's action differs from the device's.
      action.setEnabled(true);
      action.setTextColor(getResources().getColor(channel.action == null || channel.action.value != actionOriginalValue ? R.color.colorStatusText : R.color.colorAccentLight));
    }
  }
}
