/*
 * Holds the safety zone parameters: alert and stop zone dimensions, a minimum obstacle size and an
 * on/off flag. Each has a two-letter string constant, and instances are compared by value across
 * all six fields.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class SafetyZoneSettings {

    /**
     * This constant belongs to the enabled flag declared at the end of the class, not to the field
     * directly below it.
     */
    public static final String enabledCommand = "SZ";

    /**
     * Ширина зоны оповещения
     */
    public static final String alertWidthCommand = "AW";
    public Integer alertZoneWidth = null;

    /**
     * Длинна зоны оповещения
     */
    public static final String alertRangeCommand = "AR";
    public Integer alertZoneRange = null;

    /**
     * Ширина зоны остановки
     */
    public static final String stopWidthCommand = "SW";
    public Integer stopZoneWidth = null;

    /**
     * Длинна зоны остановки
     */
    public static final String stopRangeCommand = "SR";
    public Integer stopZoneRange = null;

    /**
     * Минимальный размер препятствия?
     */
    public static final String obstacleSizeCommand = "OS";
    public Integer obstacleSize = null;

    /**
     * Null, true and false are three distinct states in equals, so a flag that is still null never
     * matches a flag set to false.
     */
    public Boolean enabled = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SafetyZoneSettings that = (SafetyZoneSettings) o;
        return Objects.equals(alertZoneWidth, that.alertZoneWidth) &&
                Objects.equals(alertZoneRange, that.alertZoneRange) &&
                Objects.equals(stopZoneWidth, that.stopZoneWidth) &&
                Objects.equals(stopZoneRange, that.stopZoneRange) &&
                Objects.equals(obstacleSize, that.obstacleSize) &&
                Objects.equals(enabled, that.enabled);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alertZoneWidth, alertZoneRange, stopZoneWidth, stopZoneRange, obstacleSize, enabled);
    }

}
