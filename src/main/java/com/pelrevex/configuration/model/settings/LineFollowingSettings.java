/*
 * Holds the line following settings, meaning the axle distance, the look-ahead distance and the
 * values for left and right 15-degree turns. Each field has its own two-letter command and starts
 * null.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class LineFollowingSettings {
    public static final String axlesDistanceCommand = "ZD";
    public static final String laDistanceCommand = "ZA";
    /**
     * ZR goes with rightTurn15Degree and ZL with leftTurn15Degree, even though the constants and
     * the fields list them in opposite order.
     */
    public static final String rightTurnCommand = "ZR";
    public static final String leftTurnCommand = "ZL";

    public Integer axlesDistance = null;
    public Integer lookAheadDistance = null;
    public Integer leftTurn15Degree = null;
    public Integer rightTurn15Degree = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LineFollowingSettings that = (LineFollowingSettings) o;
        // Compares all four fields with null-tolerant equality. hashCode hashes the same four.
        return Objects.equals(axlesDistance, that.axlesDistance) &&
                Objects.equals(lookAheadDistance, that.lookAheadDistance) &&
                Objects.equals(leftTurn15Degree, that.leftTurn15Degree) &&
                Objects.equals(rightTurn15Degree, that.rightTurn15Degree);
    }

    @Override
    public int hashCode() {
        return Objects.hash(axlesDistance, lookAheadDistance, leftTurn15Degree, rightTurn15Degree);
    }
}
