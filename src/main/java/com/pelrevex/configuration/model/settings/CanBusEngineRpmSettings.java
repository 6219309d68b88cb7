/*
 * Describes where engine RPM is read on the CAN bus: a frame id kept as a string, the positions of
 * the most and least significant bytes, and a scale. Each field has its own command key and starts
 * as null.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class CanBusEngineRpmSettings {
    public static final String frameIdCommand = "RF";
    public static final String mostByteCommand = "RH";
    public static final String leastByteCommand = "RL";
    public static final String rpmScaleCommand = "RK";

    public String frameId = null;
    public Integer leastSignificantByte = null;
    public Integer mostSignificantByte = null;
    public Integer scale = null;

    public CanBusEngineRpmSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CanBusEngineRpmSettings that = (CanBusEngineRpmSettings) o;

        return Objects.equals(frameId, that.frameId)
                && Objects.equals(leastSignificantByte, that.leastSignificantByte)
                && Objects.equals(mostSignificantByte, that.mostSignificantByte)
                && Objects.equals(scale, that.scale);
    }

    @Override
    public int hashCode() {
        // Only the frame id and the two byte positions go into the hash. Records that differ only
        // in scale get the same hash but are still unequal under equals, so the two methods stay
        // consistent.
        return Objects.hash(frameId, leastSignificantByte, mostSignificantByte);
    }
}
