/*
 * Holds three MCU-wide options, each paired with the two-letter string constant declared above it,
 * and compares instances by value across all three.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class McuSettings {

    public static final String autoPowerOffCommand = "AF";
    public Boolean automaticPowerOff = null;

    public static final String keyswitchCheckCommand = "KC";
    public Boolean tractorKeyswitchCheck = null;

    public static final String minimumVoltageThresholdCommand = "VT";
    public Double minimumVoltageThreshold = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        McuSettings that = (McuSettings) o;
        // minimumVoltageThreshold goes through Double.equals, which compares bit patterns: 0.0 and
        // -0.0 differ, NaN equals NaN, and null matches only null.
        return Objects.equals(automaticPowerOff, that.automaticPowerOff) &&
                Objects.equals(tractorKeyswitchCheck, that.tractorKeyswitchCheck) &&
                Objects.equals(minimumVoltageThreshold, that.minimumVoltageThreshold);
    }

    @Override
    public int hashCode() {
        return Objects.hash(automaticPowerOff, tractorKeyswitchCheck,
                minimumVoltageThreshold);
    }

}
