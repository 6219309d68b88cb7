/*
 * Holds the voltages that a hydraulic joystick produces on two lines, A and B, at three positions
 * each: maximum minus, neutral and maximum plus. All six values start null. equals and hashCode
 * compare all six.
 */
package com.pelrevex.configuration.model.settings;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

/**
 * Serialized order is the full line A triple followed by the line B triple, the same order as the
 * fields.
 */
@JsonPropertyOrder({"voltageOnLineAForJoystickMaxMinus", "voltageOnLineAForJoystickNeutral",
        "voltageOnLineAForJoystickMaxPlus","voltageOnLineBForJoystickMaxMinus",
        "voltageOnLineBForJoystickNeutral", "voltageOnLineBForJoystickMaxPlus"})
public class HydraulicJoystickSettings {
    // A single-letter command prefix for these joystick values.
    public static final String hydraulicJoystickSettingsCommand = "V";

    public Double voltageOnLineAForJoystickMaxMinus = null;
    public Double voltageOnLineAForJoystickNeutral = null;
    public Double voltageOnLineAForJoystickMaxPlus = null;
    public Double voltageOnLineBForJoystickMaxMinus = null;
    public Double voltageOnLineBForJoystickNeutral = null;
    public Double voltageOnLineBForJoystickMaxPlus = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HydraulicJoystickSettings that = (HydraulicJoystickSettings) o;
        // Double values are compared with Double.equals through Objects.equals, so NaN matches
        // NaN, -0.0 does not match 0.0, and two nulls match.
        return Objects.equals(voltageOnLineAForJoystickMaxMinus, that.voltageOnLineAForJoystickMaxMinus) &&
                Objects.equals(voltageOnLineAForJoystickNeutral, that.voltageOnLineAForJoystickNeutral) &&
                Objects.equals(voltageOnLineAForJoystickMaxPlus, that.voltageOnLineAForJoystickMaxPlus) &&
                Objects.equals(voltageOnLineBForJoystickMaxMinus, that.voltageOnLineBForJoystickMaxMinus) &&
                Objects.equals(voltageOnLineBForJoystickNeutral, that.voltageOnLineBForJoystickNeutral) &&
                Objects.equals(voltageOnLineBForJoystickMaxPlus, that.voltageOnLineBForJoystickMaxPlus);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares.
        return Objects.hash(voltageOnLineAForJoystickMaxMinus, voltageOnLineAForJoystickNeutral, voltageOnLineAForJoystickMaxPlus, voltageOnLineBForJoystickMaxMinus, voltageOnLineBForJoystickNeutral, voltageOnLineBForJoystickMaxPlus);
    }
}
