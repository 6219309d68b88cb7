/*
 * Stores the minimum and maximum positions of the acceleration drive as nullable integers, each
 * bound to its own command key. Equality compares both fields, and a null field equals only
 * another null field.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class AccelerationDriveSettings {
    public static final String firstPosCommand = "G1";
    public static final String secondPosCommand = "G2";

    public Integer minimumPosition = null;
    public Integer maximumPosition = null;

    public AccelerationDriveSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AccelerationDriveSettings that = (AccelerationDriveSettings) o;

        return Objects.equals(minimumPosition, that.minimumPosition)
                && Objects.equals(maximumPosition, that.maximumPosition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(minimumPosition, maximumPosition);
    }
}
