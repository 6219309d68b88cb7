/*
 * Stores depressedPosition, pressedPosition and softStartPosition for the clutch drive as nullable
 * integers, tied to the keys C1, C2 and C3 in that order. Equality covers all three fields, so two
 * records can be compared field by field to detect a change.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class ClutchDriveSettings {
    public static final String firstPosCommand = "C1";
    public static final String secondPosCommand = "C2";
    public static final String thirdPosCommand = "C3";

    public Integer depressedPosition = null;
    public Integer pressedPosition = null;
    public Integer softStartPosition = null;

    public ClutchDriveSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ClutchDriveSettings that = (ClutchDriveSettings) o;

        return Objects.equals(depressedPosition, that.depressedPosition)
                && Objects.equals(pressedPosition, that.pressedPosition)
                && Objects.equals(softStartPosition, that.softStartPosition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(depressedPosition, pressedPosition, softStartPosition);
    }
}
