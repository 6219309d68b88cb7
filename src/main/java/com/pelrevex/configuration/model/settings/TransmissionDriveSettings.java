/*
 * Holds three integer positions of the transmission drive plus a stopping speed, each with a
 * two-letter string constant, and compares them by value.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class TransmissionDriveSettings {

    /**
     * Начальное положение
     */
    public static final String firstPosCommand = "T1";
    /**
     * The constants are named by position number (first, second, third) while the fields are named
     * by meaning; this one pairs with unpressedPosition.
     */
    public Integer unpressedPosition = null;

    /**
     * Позиция готовы ехать
     */
    public static final String secondPosCommand = "T2";
    public Integer readyToGoPosition = null;

    /**
     * Позиция максимальной форвардной скорости
     */
    public static final String thirdPosCommand = "T3";
    public Integer maxForwardPosition = null;
    /**
     * stoppingSpeed pairs with this constant and is the only field here not described as a
     * position.
     */
    public static final String stoppingSpeedCommand = "T7";
    public Integer stoppingSpeed = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TransmissionDriveSettings that = (TransmissionDriveSettings) o;
        return Objects.equals(unpressedPosition, that.unpressedPosition) &&
                Objects.equals(readyToGoPosition, that.readyToGoPosition) &&
                Objects.equals(maxForwardPosition, that.maxForwardPosition) &&
                Objects.equals(stoppingSpeed, that.stoppingSpeed);
    }

    @Override
    public int hashCode() {
        return Objects.hash(unpressedPosition, readyToGoPosition, maxForwardPosition, stoppingSpeed);
    }
}
