/*
 * Describes how vehicle speed is read from the CAN bus: a frame id string, the positions of the
 * most and least significant bytes, a scale, and a SpeedLimit choice, each with its own command
 * key. All fields start as null, and all five are used by equals and hashCode.
 */
package com.pelrevex.configuration.model.settings;

import com.pelrevex.configuration.R;

import java.util.Objects;

public class CanBusVehicleSpeedSettings {
    public static final String frameIdCommand = "VF";
    public static final String mostByteCommand = "VH";
    public static final String leastByteCommand = "VL";
    public static final String speedScaleCommand = "VK";
    public static final String speedLimitCommand = "VR";

    public String frameId = null;
    public Integer leastSignificantByte = null;
    public Integer mostSignificantByte = null;
    public Integer scale = null;
    public SpeedLimit speedLimit = null;

    public CanBusVehicleSpeedSettings() {
    }

    /**
     * Codes 0 to 3 map in order to NOT_SET and three limit presets, each with a display string
     * resource. NOT_SET is a stored choice, whereas a null speedLimit field means no value at all.
     */
    public enum SpeedLimit {
        NOT_SET(0, R.string.config_can_bus_speed_limit_0),
        FORWARD_4_REVERS_3(1, R.string.config_can_bus_speed_limit_1),
        FORWARD_6_REVERS_3(2, R.string.config_can_bus_speed_limit_2),
        FORWARD_8_REVERS_3(3, R.string.config_can_bus_speed_limit_3);

        public final int value;

        public final int nameId;

        SpeedLimit(final int value, final int nameId) {
            this.value = value;
            this.nameId = nameId;
        }

        /**
         * Searches the constants by code, so 3 returns FORWARD_8_REVERS_3. A null argument, a
         * negative code or any code above 3 returns null.
         */
        public static SpeedLimit valueOf(Integer value) {
            if (value == null) {
                return null;
            }
            for (SpeedLimit val : values()) {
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
        CanBusVehicleSpeedSettings that = (CanBusVehicleSpeedSettings) o;

        return Objects.equals(frameId, that.frameId)
                && Objects.equals(leastSignificantByte, that.leastSignificantByte)
                && Objects.equals(mostSignificantByte, that.mostSignificantByte)
                && Objects.equals(scale, that.scale)
                && Objects.equals(speedLimit, that.speedLimit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(frameId, leastSignificantByte, mostSignificantByte, scale, speedLimit);
    }
}
