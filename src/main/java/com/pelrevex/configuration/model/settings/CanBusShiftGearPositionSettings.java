/*
 * Describes how the shift gear position is read from the CAN bus: a frame id string, the index of
 * the byte to read, and four byte values for half gears 1 to 4. Each field has its own command
 * key. All fields start as null, and all six are used by equals and hashCode.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class CanBusShiftGearPositionSettings {
    public static final String frameIdCommand = "HF";
    public static final String readByteCommand = "HB";
    /**
     * The keys named gear1ByteCommand through gear4ByteCommand carry the digits 2 to 5. This means
     * the digit in each key is one higher than the half gear number in its name.
     */
    public static final String gear1ByteCommand = "H2";
    public static final String gear2ByteCommand = "H3";
    public static final String gear3ByteCommand = "H4";
    public static final String gear4ByteCommand = "H5";

    public String frameId = null;
    public Integer byteToRead = null;
    public Integer halfGear1 = null;
    public Integer halfGear2 = null;
    public Integer halfGear3 = null;
    public Integer halfGear4 = null;

    public CanBusShiftGearPositionSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CanBusShiftGearPositionSettings that = (CanBusShiftGearPositionSettings) o;
        return Objects.equals(frameId, that.frameId)
                && Objects.equals(byteToRead, that.byteToRead)
                && Objects.equals(halfGear1, that.halfGear1)
                && Objects.equals(halfGear2, that.halfGear2)
                && Objects.equals(halfGear3, that.halfGear3)
                && Objects.equals(halfGear4, that.halfGear4);
    }

    @Override
    public int hashCode() {
        return Objects.hash(frameId, byteToRead, halfGear1, halfGear2, halfGear3, halfGear4);
    }
}
