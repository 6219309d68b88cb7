/*
 * Holds the line assist settings: gain, characteristic, blank-space time and whether the
 * correction potentiometer is enabled. Each field has its own two-letter command and starts null.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class LineAssistSettings {

    /**
     * Each command pairs with the field of the same meaning below, with PC for
     * potentiometerForCorrectionEnabled.
     */
    public static final String gainCommand = "GN";
    public static final String characteristicCommand = "CH";
    public static final String blankSpaceTimeCommand = "BS";
    public static final String potentiometerEnableCommand = "PC";

    public Integer gain = null;
    public Integer characteristic = null;
    public Integer blankSpaceTime = null;
    public Boolean potentiometerForCorrectionEnabled = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LineAssistSettings that = (LineAssistSettings) o;
        // All four nullable fields are compared with Objects.equals, so two unset fields count as
        // equal.
        return Objects.equals(gain, that.gain) &&
                Objects.equals(characteristic, that.characteristic) &&
                Objects.equals(blankSpaceTime, that.blankSpaceTime) &&
                Objects.equals(potentiometerForCorrectionEnabled, that.potentiometerForCorrectionEnabled);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gain, characteristic, blankSpaceTime, potentiometerForCorrectionEnabled);
    }
}
