/*
 * Describes where the steering angle is read on the CAN bus: a frame id kept as a string, plus the
 * positions of its most and least significant bytes, each with its own command key. Unlike the
 * engine, fuel and speed records, this one has no scale or offset field. Equality and hashing both
 * cover all three fields.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class CanBusSteeringAngleSettings {
    public static final String frameIdCommand = "PF";
    public static final String mostByteCommand = "PH";
    public static final String leastByteCommand = "PL";

    public String frameId = null;
    public Integer leastSignificantByte = null;
    public Integer mostSignificantByte = null;

    public CanBusSteeringAngleSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CanBusSteeringAngleSettings that = (CanBusSteeringAngleSettings) o;

        return Objects.equals(frameId, that.frameId)
                && Objects.equals(leastSignificantByte, that.leastSignificantByte)
                && Objects.equals(mostSignificantByte, that.mostSignificantByte);
    }

    @Override
    public int hashCode() {
        return Objects.hash(frameId, leastSignificantByte, mostSignificantByte);
    }
}
