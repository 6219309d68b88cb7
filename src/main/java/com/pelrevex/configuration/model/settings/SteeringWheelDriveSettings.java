/*
 * Holds three integer settings of the steering wheel drive, each paired with the two-letter string
 * constant declared above it, with equality and hashing over all three.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class SteeringWheelDriveSettings {

    /**
     * Ограничение крутящего момента?
     */
    public static final String torqueOverloadLimitCommand = "MP";
    public Integer torqueOverloadLimit = null;

    public static final String driveTorqueLevelCommand = "PA";
    public Integer driveTorqueLevel = null;

    /**
     * Скорость?
     */
    public static final String driveSpeedCommand = "PS";
    public Integer driveSpeed = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SteeringWheelDriveSettings that = (SteeringWheelDriveSettings) o;
        // Any field left null on one side and set on the other makes the objects unequal, for
        // example driveSpeed null versus 0.
        return Objects.equals(torqueOverloadLimit, that.torqueOverloadLimit) &&
                Objects.equals(driveTorqueLevel, that.driveTorqueLevel) &&
                Objects.equals(driveSpeed, that.driveSpeed);
    }

    @Override
    public int hashCode() {
        return Objects.hash(torqueOverloadLimit, driveTorqueLevel, driveSpeed);
    }
}
