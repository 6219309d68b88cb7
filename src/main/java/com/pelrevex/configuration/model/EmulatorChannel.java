/*
 * Holds one emulator channel's views, its live measured values and, through
 * EmulatorChannelSettings, its settings. NaN, null and -1 mark values not yet known. resetValues
 * returns each measured and settings field it lists to that state and leaves number, command and
 * the views untouched.
 */
package com.pelrevex.configuration.model;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrevex.configuration.model.settings.EmulatorChannelSettings;

public class EmulatorChannel extends EmulatorChannelSettings {
    public final int number;
    public final String command;
    // The active command cell.
    public ImageView background;
    // Command UI components.
    public TextView channel;
    public ImageView state;
    public TextView emulator;
    public TextView function;
    public TextView vehicleSide;
    public TextView switchSide;
    public TextView switchConnector;
    public TextView vehicleConnector;
    public ImageButton channelSettings;

    public double emulatorValue;
    public double switchSideValue;
    public double vehicleSideValue;
    /**
     * null means the state is not known yet.
     */
    public Boolean stateValue;
    /**
     * -1 means the switch-side state is not known yet.
     */
    public int switchSideState;

    public EmulatorChannel(int number) {
        emulatorValue = Double.NaN;
        switchSideValue = Double.NaN;
        vehicleSideValue = Double.NaN;
        stateValue = null;
        switchSideState = -1;
        this.number = number;
        // The number is appended to "E", e.g. channel 3 gives "E3".
        this.command = "E" + number;
    }

    public void resetValues() {
        this.emulatorValue = Double.NaN;
        this.switchSideValue = Double.NaN;
        this.vehicleSideValue = Double.NaN;
        this.stateValue = null;
        this.switchSideState = -1;
        this.nValue = Double.NaN;
        this.fValue = Double.NaN;
        this.rValue = Double.NaN;
        this.hitchLowPositionValue = Double.NaN;
        this.hitchHighPositionValue = Double.NaN;
        this.accelerationLowRpmValue = Double.NaN;
        this.accelerationHighRpmValue = Double.NaN;
        this.hitchFendtUpValue = Double.NaN;
        this.hitchFendtStopValue = Double.NaN;
        this.hitchFendtDownValue = Double.NaN;
        this.accelerationThresholdVoltage = Double.NaN;
        this.accelerationUnderThresholdVoltage = Double.NaN;
        this.accelerationAboveThresholdVoltage = Double.NaN;
        this.seatedVoltage = Double.NaN;
        this.notSeatedVoltage = Double.NaN;
    }
}
