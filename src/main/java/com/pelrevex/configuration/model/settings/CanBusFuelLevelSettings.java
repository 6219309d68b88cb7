/*
 * Describes where fuel level is read on the CAN bus: a frame id string, the positions of the least
 * and most significant bytes, and a scale. Each field is tied to its own command key, and equality
 * covers all four fields.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class CanBusFuelLevelSettings {
    public static final String frameIdCommand = "LF";
    /**
     * Here the least significant byte key is declared before the most significant one. The
     * declaration order of the constants has no effect on which field each key relates to.
     */
    public static final String leastByteCommand = "LL";
    public static final String mostByteCommand = "HL";
    public static final String levelScaleCommand = "LK";

    public String frameId = null;
    public Integer leastSignificantByte = null;
    public Integer mostSignificantByte = null;
    public Integer scale = null;

    public CanBusFuelLevelSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CanBusFuelLevelSettings that = (CanBusFuelLevelSettings) o;

        return Objects.equals(frameId, that.frameId)
                && Objects.equals(leastSignificantByte, that.leastSignificantByte)
                && Objects.equals(mostSignificantByte, that.mostSignificantByte)
                && Objects.equals(scale, that.scale);
    }

    @Override
    public int hashCode() {
        return Objects.hash(frameId, leastSignificantByte, mostSignificantByte, scale);
    }
}
