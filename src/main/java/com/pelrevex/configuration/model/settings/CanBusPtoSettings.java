/*
 * Describes how PTO speed is read from the CAN bus: a frame id string, the positions of the most
 * and least significant bytes, a scale, and a StateRpmThreshold choice. Every field starts as
 * null, and equals and hashCode both cover all five fields.
 */
package com.pelrevex.configuration.model.settings;

import com.pelrevex.configuration.R;

import java.util.Objects;

public class CanBusPtoSettings {
    public static final String frameIdCommand = "WF";
    public static final String mostByteCommand = "WH";
    public static final String leastByteCommand = "WL";
    public static final String rpmScaleCommand = "WK";
    public static final String readByteCommand = "WB";
    public static final String activeStateByteCommand = "W2";
    public static final String inactiveStateByteCommand = "W3";
    /**
     * Command key for the stateRpmThreshold field. That field holds one of the StateRpmThreshold
     * constants rather than a free integer.
     */
    public static final String stateRpmThresholdCommand = "PT";

    public String frameId = null;
    public Integer leastSignificantByte = null;
    public Integer mostSignificantByte = null;
    public Integer scale = null;
    public StateRpmThreshold stateRpmThreshold = null;

    public CanBusPtoSettings() {
    }

    /**
     * Defines three choices with codes 0, 1 and 2, each paired with a display string resource.
     * NOT_SET is a stored choice with code 0, which is different from a null field meaning no
     * value.
     */
    public enum StateRpmThreshold {
        NOT_SET(0, R.string.config_can_bus_pto_read_state_0), RPM_100(1, R.string.config_can_bus_pto_read_state_1), RPM_200(2, R.string.config_can_bus_pto_read_state_2);

        public final int value;

        public final int nameId;

        StateRpmThreshold(final int value, final int nameId) {
            this.value = value;
            this.nameId = nameId;
        }

        /**
         * Searches the constants by code, so 2 returns RPM_200. A null argument, or any code below
         * 0 or above 2, returns null instead of throwing.
         */
        public static StateRpmThreshold valueOf(Integer value) {
            if (value == null) {
                return null;
            }
            for (StateRpmThreshold val : values()) {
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
        CanBusPtoSettings that = (CanBusPtoSettings) o;

        return Objects.equals(frameId, that.frameId)
                && Objects.equals(leastSignificantByte, that.leastSignificantByte)
                && Objects.equals(mostSignificantByte, that.mostSignificantByte)
                && Objects.equals(scale, that.scale)
                && Objects.equals(stateRpmThreshold, that.stateRpmThreshold);
    }

    @Override
    public int hashCode() {
        return Objects.hash(frameId, leastSignificantByte, mostSignificantByte, scale, stateRpmThreshold);
    }
}
