/*
 * Holds the angle sensor configuration: the controlled device type, the sensor type, three
 * calibration positions and a polarity setting, each with its own command key. Every field starts
 * as null until it is filled. The three nested enums each map a 0 or 1 code to a constant through
 * a valueOf(Integer) lookup, which returns null for null or unknown codes. The equals method
 * compares enum fields by identity and integer fields with Objects.equals.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class AngleSensorSettings {
    public static final String deviceTypeCommand = "DT";
    public static final String sensorTypeCommand = "ST";
    public static final String centralPositionCommand = "ZP";
    public static final String leftPositionCommand = "ML";
    public static final String rightPositionCommand = "MR";
    public static final String workingDirectionCommand = "RR";

    public DeviceType controlDeviceType = null;
    public SensorType sensorType = null;
    public Integer centerPosition = null;
    public Integer maxLeftPosition = null;
    public Integer maxRightPosition = null;
    public PolarityConversion polarityConversion = null;

    public AngleSensorSettings() {
    }

    /**
     * HYDRAULIC_VALVE is declared first but has code 1, and ELECTRIC_DRIVE has code 0. Because
     * ordinal() and value differ, conversions must go through value and never through the ordinal.
     */
    public enum DeviceType {
        HYDRAULIC_VALVE(1), ELECTRIC_DRIVE(0);

        public final int value;

        DeviceType(final int value) {
            this.value = value;
        }

        public static DeviceType valueOf(Integer value) {
            if (value == null) {
                return null;
            }
            for (DeviceType val : values()) {
                if (val.value == value) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * As in DeviceType, the constant declared first carries code 1, so ordinal() and value
     * disagree for both constants.
     */
    public enum SensorType {
        BUILD_IN_VEHICLE(1), EXTERNAL(0);

        public final int value;

        SensorType(final int value) {
            this.value = value;
        }

        public static SensorType valueOf(Integer value) {
            if (value == null) {
                return null;
            }
            for (SensorType val : values()) {
                if (val.value == value) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * BACKWARD has code 1 and FORWARD has code 0, so valueOf(1) returns BACKWARD. Any other code,
     * such as 2, returns null.
     */
    public enum PolarityConversion {
        BACKWARD(1), FORWARD(0);

        public final int value;

        PolarityConversion(final int value) {
            this.value = value;
        }

        public static PolarityConversion valueOf(Integer value) {
            if (value == null) {
                return null;
            }
            for (PolarityConversion val : values()) {
                if (val.value == value) {
                    return val;
                }
            }
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AngleSensorSettings that = (AngleSensorSettings) o;

        // Enum fields can be compared with == because each constant exists as a single instance. A
        // null field is equal only to another null field.
        return controlDeviceType == that.controlDeviceType
                && sensorType == that.sensorType
                && Objects.equals(centerPosition, that.centerPosition)
                && Objects.equals(maxLeftPosition, that.maxLeftPosition)
                && Objects.equals(maxRightPosition, that.maxRightPosition)
                && polarityConversion == that.polarityConversion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(controlDeviceType, sensorType, centerPosition, maxLeftPosition, maxRightPosition, polarityConversion);
    }
}
