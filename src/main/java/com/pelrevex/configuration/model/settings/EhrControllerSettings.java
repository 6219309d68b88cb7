/*
 * Holds the EHR controller values, one Integer per command code, plus a ControlMode looked up from
 * its integer code. All fields start null, and equals and hashCode compare all seven of them. The
 * JSON property order matches the order of the field declarations, so serialized output follows
 * the same sequence.
 */
package com.pelrevex.configuration.model.settings;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.pelrevex.configuration.R;

import java.util.Objects;

/**
 * Jackson writes the listed properties in exactly this order, whatever order it would otherwise
 * find them in.
 */
@JsonPropertyOrder({"hitchLowestPosition", "hitchHighestPosition","overloadCurrent", "proportionalGain", "startingPower", "deadBand", "controlMode" })
public class EhrControllerSettings {
    public enum ControlMode {
        NOT_SET(0, R.string.config_io_module_function_0),
        ELECTRIC_ACTUATOR(1, R.string.config_ehr_controller_control_mode_1),
        HYDRAULIC_VALVE(2, R.string.config_ehr_controller_control_mode_2);

        public final int value;
        public final int nameId;

        ControlMode (int value, int nameId) {
            this.value = value;
            this.nameId = nameId;
        }

        /**
         * Linear lookup by code. A null or unmatched code returns null rather than throwing, for
         * example 2 gives HYDRAULIC_VALVE and 3 gives null.
         */
        public static ControlMode valueOf(Integer v) {
            if (v == null) return null;

            for (ControlMode e : ControlMode.values()) {
                if (e.value == v.intValue()) {
                    return e;
                }
            }
            return null;
        }
    }

    // Each command code corresponds to the field of the same meaning below, from EL for
    // hitchLowestPosition to EM for controlMode.
    public static final String hitchLowestPosCommand = "EL";
    public static final String hitchHighestPosCommand = "EH";
    public static final String overloadCurrentCommand = "EC";
    public static final String proportionalGainCommand = "EP";
    public static final String startingPowerCommand = "EI";
    public static final String deadBandCommand = "EB";
    public static final String controlModeCommand = "EM";

    public Integer hitchLowestPosition = null;
    public Integer hitchHighestPosition = null;
    public Integer overloadCurrent = null;
    public Integer proportionalGain = null;
    public Integer startingPower = null;
    public Integer deadBand = null;
    public ControlMode controlMode = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EhrControllerSettings that = (EhrControllerSettings) o;
        return Objects.equals(hitchLowestPosition, that.hitchLowestPosition) &&
                Objects.equals(hitchHighestPosition, that.hitchHighestPosition) &&
                Objects.equals(overloadCurrent, that.overloadCurrent) &&
                Objects.equals(proportionalGain, that.proportionalGain) &&
                Objects.equals(startingPower, that.startingPower) &&
                Objects.equals(deadBand, that.deadBand) &&
                Objects.equals(controlMode, that.controlMode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hitchLowestPosition, hitchHighestPosition, overloadCurrent, proportionalGain, startingPower, deadBand, controlMode);
    }
}
