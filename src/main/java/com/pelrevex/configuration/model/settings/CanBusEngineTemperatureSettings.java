/*
 * Describes where engine temperature is read on the CAN bus: a frame id stored as a string, the
 * positions of the most and least significant bytes, and an offset. Each field has its own command
 * key. All four fields are nullable and are used by both equals and hashCode.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class CanBusEngineTemperatureSettings {
    public static final String frameIdCommand = "TF";
    public static final String mostByteCommand = "TH";
    public static final String leastByteCommand = "TL";
    public static final String tempOffsetCommand = "TO";

    /**
     * The frame id is stored as a String, so equality compares the text exactly rather than a
     * numeric value.
     */
    public String frameId = null;
    public Integer leastSignificantByte = null;
    public Integer mostSignificantByte = null;
    public Integer offset = null;

    public CanBusEngineTemperatureSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CanBusEngineTemperatureSettings that = (CanBusEngineTemperatureSettings) o;

        return Objects.equals(frameId, that.frameId)
                && Objects.equals(leastSignificantByte, that.leastSignificantByte)
                && Objects.equals(mostSignificantByte, that.mostSignificantByte)
                && Objects.equals(offset, that.offset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(frameId, leastSignificantByte, mostSignificantByte, offset);
    }
}
