/*
 * Holds three integer optical sensor values, each preceded by its two-letter string constant, with
 * equality and hashing over all three.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class OpticalSensorSettings {

    public static final String sensitivityCommand = "LS";
    /**
     * This field pairs with the constant named sensitivityCommand, so the constant and field names
     * differ here. Integer values compare by value in equals, so two separately boxed 300s are
     * equal.
     */
    public Integer reflectionThreshold = null;

    public static final String positionOffsetCommand = "LO";
    public Integer sensorPositionOffset = null;

    public static final String adaptationCommand = "LD";
    public Integer sensorAdaptationValue = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OpticalSensorSettings that = (OpticalSensorSettings) o;
        return Objects.equals(reflectionThreshold, that.reflectionThreshold) &&
                Objects.equals(sensorPositionOffset, that.sensorPositionOffset) &&
                Objects.equals(sensorAdaptationValue, that.sensorAdaptationValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reflectionThreshold, sensorPositionOffset, sensorAdaptationValue);
    }

}
