/*
 * Holds the fuel level calibration: which voltage source to read and the value expected at 0, 25,
 * 50, 75 and 100 percent. VoltageSource maps codes 1 to 5 to their display labels. equals and
 * hashCode compare the source and all five points.
 */
package com.pelrevex.configuration.model.settings;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

/**
 * Serialized order is the source first, then the points in ascending percentage order.
 */
@JsonPropertyOrder({"voltageSource", "value0Percent", "value25Percent",
        "value50Percent", "value75Percent", "value100Percent"})
public class FuelLevelSettings {
    public enum VoltageSource {
        A(1, "A"),
        HASH_A(2, "#A"),
        COM(3, "COM"),
        B(4, "B"),
        HASH_B(5, "#B");

        public final int value;
        /**
         * This field is distinct from the enum's built-in name(). For example, HASH_A.name is "#A"
         * while HASH_A.name() is "HASH_A".
         */
        public final String name;

        VoltageSource (int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * No constant has code 0, so 0 returns null, just as null and codes above 5 do.
         */
        public static VoltageSource valueOf(Integer v) {
            if (v == null) return null;

            for (VoltageSource e : VoltageSource.values()) {
                if (e.value == v.intValue()) {
                    return e;
                }
            }
            return null;
        }
    }
    public static final String fuelLevelSettingsCommand = "FV";

    public VoltageSource voltageSource = null;
    // The five calibration points are nullable Doubles, each null until it is set.
    public Double value0Percent = null;
    public Double value25Percent = null;
    public Double value50Percent = null;
    public Double value75Percent = null;
    public Double value100Percent = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FuelLevelSettings that = (FuelLevelSettings) o;
        // voltageSource is compared with ==, and the points with Objects.equals, which matches two
        // nulls.
        return voltageSource == that.voltageSource &&
                Objects.equals(value0Percent, that.value0Percent) &&
                Objects.equals(value25Percent, that.value25Percent) &&
                Objects.equals(value50Percent, that.value50Percent) &&
                Objects.equals(value75Percent, that.value75Percent) &&
                Objects.equals(value100Percent, that.value100Percent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(voltageSource, value0Percent, value25Percent, value50Percent, value75Percent, value100Percent);
    }
}
