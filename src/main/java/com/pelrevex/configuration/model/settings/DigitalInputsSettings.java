/*
 * Groups the settings of three digital inputs and holds the command strings and offset constant
 * that belong to them. Equality is by value: two holders are equal when each input pair is equal
 * or both are null.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class DigitalInputsSettings {
    /**
     * The two-letter and one-letter command prefixes are kept as constants so that callers share
     * one spelling.
     */
    public static final String inputsSettingsCommand = "DX";
    public static final String inputsRpmSpeedCommand = "I";
    public DigitalInputSettings input1 = null;
    public DigitalInputSettings input2 = null;
    public DigitalInputSettings input3 = null;

    public static final int inputsScaleFactorChannelShift = 6;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DigitalInputsSettings that = (DigitalInputsSettings) o;
        return Objects.equals(input1, that.input1) &&
                Objects.equals(input2, that.input2) &&
                Objects.equals(input3, that.input3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(input1, input2, input3);
    }
}
