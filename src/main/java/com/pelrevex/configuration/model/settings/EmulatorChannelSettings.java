/*
 * Holds the settings of one emulator channel. Action selects the channel's function, and the
 * Double fields carry the voltage or position values used by the different actions.
 * SpecialExecution is a second coded option, and appliedValues is a narrower set of it. Both enums
 * map integer codes to string resource ids and resolve them through a null-returning
 * valueOf(Integer). equals and hashCode cover every field, including those missing from the JSON
 * property order.
 */
package com.pelrevex.configuration.model.settings;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.pelrevex.configuration.R;

import java.util.Objects;

/**
 * Jackson writes these properties first, in this order. Properties not listed here, such as
 * specialExecution, seatedVoltage and notSeatedVoltage, follow after them.
 */
@JsonPropertyOrder({"action", "nValue", "fValue", "rValue", "neutralPositionCheckEnabled", "momentaryExecution", "hitchLowPositionValue", "hitchHighPositionValue",
        "accelerationLowRpmValue", "accelerationHighRpmValue", "hitchFendtUpValue", "hitchFendtStopValue", "hitchFendtDownValue", "accelerationThresholdVoltage",
        "accelerationUnderThresholdVoltage", "accelerationAboveThresholdVoltage"})
public class EmulatorChannelSettings {

    public enum Action {
        NOT_SET(0, R.string.config_emulator_action_0),
        ELECTRIC_REVERS(1, R.string.config_emulator_action_1),
        REAR_HITCH(2, R.string.config_emulator_action_2),
        ACCELERATION_LEVER(3, R.string.config_emulator_action_3),
        REAR_HITCH_LEVER_FENDT(4, R.string.config_emulator_action_4),
        ACCELERATION_LEVER_THRESHOLD(5, R.string.config_emulator_action_5),
        SEAT_SENSOR(6, R.string.config_emulator_action_6),
        DETUZ_FAHR_TTV_JOY(7, R.string.config_emulator_action_7),
        FENDT_GEN3_SEAT_SENSOR(8, R.string.config_emulator_action_8);

        public final int value;
        public final int nameId;

        Action (int value, int nameId) {
            this.value = value;
            this.nameId = nameId;
        }

        /**
         * Finds the constant with the given code. Null or an unknown code yields null, for example
         * 8 gives FENDT_GEN3_SEAT_SENSOR and 9 gives null.
         */
        public static Action valueOf(Integer v) {
            if (v == null) return null;

            for (Action e : Action.values()) {
                if (e.value == v.intValue()) {
                    return e;
                }
            }
            return null;
        }
    }
    public Action action = null;
    // Each value is a nullable Double, and null means not set. The same applies to every Double
    // field below.
    public Double nValue = null;
    public Double fValue = null;
    public Double rValue = null;
    public Boolean neutralPositionCheckEnabled = null;
    // Codes run from 0 to 4. Declaration order matches code order here, so each ordinal equals its
    // value.
    public enum SpecialExecution {
        OFF(0, R.string.config_emulator_special_execution_off),
        ONE_SEC_PRESS_N(1, R.string.config_emulator_special_execution_one_sec_n),
        CLUTCH_ADVANCE_PRESS(2, R.string.config_emulator_special_execution_clutch),
        MS_1500(3, R.string.config_emulator_special_execution_1500_ms),
        MS_2000(4, R.string.config_emulator_special_execution_2000_ms);

        /**
         * A subset of three constants that leaves out the two timed ones. valueOf still resolves
         * all five codes, for example 4 gives MS_2000.
         */
        public static SpecialExecution[] appliedValues = {OFF, ONE_SEC_PRESS_N, CLUTCH_ADVANCE_PRESS};

        /**
         * A linear scan over all five constants, not just appliedValues. A null argument or a code
         * outside 0 to 4 returns null.
         */
        public static SpecialExecution valueOf(Integer v) {
            if (v == null) return null;

            for (SpecialExecution e : SpecialExecution.values()) {
                if (e.value == v.intValue()) {
                    return e;
                }
            }
            return null;
        }
        public final int value;
        public final int nameId;

        SpecialExecution (int value, int nameId) {
            this.value = value;
            this.nameId = nameId;
        }
    }
    public SpecialExecution specialExecution = null;
    public Double hitchLowPositionValue = null;
    public Double hitchHighPositionValue = null;
    public Double accelerationLowRpmValue = null;
    public Double accelerationHighRpmValue = null;
    public Double hitchFendtUpValue = null;
    public Double hitchFendtStopValue = null;
    public Double hitchFendtDownValue = null;
    public Double accelerationThresholdVoltage = null;
    public Double accelerationUnderThresholdVoltage = null;
    public Double accelerationAboveThresholdVoltage = null;
    // These two voltages are compared in equals and hashed in hashCode even though the JSON order
    // list leaves them out.
    public Double seatedVoltage = null;
    public Double notSeatedVoltage = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmulatorChannelSettings that = (EmulatorChannelSettings) o;
        // All eighteen fields take part. The Double comparisons use Double.equals, so NaN equals
        // NaN and 0.0 differs from -0.0.
        return action == that.action &&
                Objects.equals(nValue, that.nValue) &&
                Objects.equals(fValue, that.fValue) &&
                Objects.equals(rValue, that.rValue) &&
                Objects.equals(neutralPositionCheckEnabled, that.neutralPositionCheckEnabled) &&
                Objects.equals(specialExecution, that.specialExecution) &&
                Objects.equals(hitchLowPositionValue, that.hitchLowPositionValue) &&
                Objects.equals(hitchHighPositionValue, that.hitchHighPositionValue) &&
                Objects.equals(accelerationLowRpmValue, that.accelerationLowRpmValue) &&
                Objects.equals(accelerationHighRpmValue, that.accelerationHighRpmValue) &&
                Objects.equals(hitchFendtUpValue, that.hitchFendtUpValue) &&
                Objects.equals(hitchFendtStopValue, that.hitchFendtStopValue) &&
                Objects.equals(hitchFendtDownValue, that.hitchFendtDownValue) &&
                Objects.equals(accelerationThresholdVoltage, that.accelerationThresholdVoltage) &&
                Objects.equals(accelerationUnderThresholdVoltage, that.accelerationUnderThresholdVoltage) &&
                Objects.equals(accelerationAboveThresholdVoltage, that.accelerationAboveThresholdVoltage) &&
                Objects.equals(seatedVoltage, that.seatedVoltage) &&
                Objects.equals(notSeatedVoltage, that.notSeatedVoltage);
    }

    @Override
    public int hashCode() {
        // Hashes the same eighteen fields that equals compares, so equal objects always get equal
        // hash codes.
        return Objects.hash(action, nValue, fValue, rValue, neutralPositionCheckEnabled, specialExecution, hitchLowPositionValue, hitchHighPositionValue, accelerationLowRpmValue, accelerationHighRpmValue, hitchFendtUpValue, hitchFendtStopValue, hitchFendtDownValue, accelerationThresholdVoltage, accelerationUnderThresholdVoltage, accelerationAboveThresholdVoltage, seatedVoltage, notSeatedVoltage);
    }
}
