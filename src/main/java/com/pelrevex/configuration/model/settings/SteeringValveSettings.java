/*
 * Holds steering valve tuning: a gain, three integer limits and a circuit switch flag, each next
 * to a two-letter string constant, with value equality over all five.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class SteeringValveSettings {

    public static final String pGainCommand = "VP";
    /**
     * Коэффициент усиления
     */
    public Integer pGain = null;

    public static final String aMinCommand = "VA";
    public Integer aMin = null;

    public static final String bMinCommand = "VB";
    public Integer bMin = null;

    public static final String abMaxCommand = "VM";
    public Integer abMax = null;

    public static final String hydraulicCircuitSwitchCommand = "VC";
    public Boolean hydraulicCircuitSwitchValveEnabled = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SteeringValveSettings that = (SteeringValveSettings) o;
        // Fields are checked in a different order from their declarations, which does not change
        // the result. equals and hashCode cover the same five fields, so a new field needs adding
        // to both.
        return Objects.equals(aMin, that.aMin) &&
                Objects.equals(bMin, that.bMin) &&
                Objects.equals(abMax, that.abMax) &&
                Objects.equals(pGain, that.pGain) &&
                Objects.equals(hydraulicCircuitSwitchValveEnabled, that.hydraulicCircuitSwitchValveEnabled);
    }

    @Override
    public int hashCode() {
        return Objects.hash(aMin, bMin, abMax, pGain, hydraulicCircuitSwitchValveEnabled);
    }
}
