/*
 * Stores the depressedPosition, pressedPosition and brakingSpeed values of the brake drive as
 * nullable integers, each tied to its own command key. Equality compares all three fields.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class BrakeDriveSettings {
    public static final String firstPosCommand = "B1";
    public static final String secondPosCommand = "B2";
    public static final String brakingSpeedCommand = "B8";

    public Integer depressedPosition = null;
    public Integer pressedPosition = null;
    public Integer brakingSpeed = null;

    public BrakeDriveSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BrakeDriveSettings that = (BrakeDriveSettings) o;

        // Objects.equals treats two null values as equal, so two newly constructed records with no
        // values set compare equal.
        return Objects.equals(depressedPosition, that.depressedPosition)
                && Objects.equals(pressedPosition, that.pressedPosition)
                && Objects.equals(brakingSpeed, that.brakingSpeed);
    }

    @Override
    public int hashCode() {
        return Objects.hash(depressedPosition, pressedPosition, brakingSpeed);
    }
}
