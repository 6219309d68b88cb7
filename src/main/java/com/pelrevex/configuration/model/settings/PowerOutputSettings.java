/*
 * Describes one configurable power output as a function (Action) plus the output level while that
 * function is active and while it is inactive. Both enums carry a numeric code, which
 * valueOf(Integer) uses to map integers back to constants, and an Android string resource id for
 * the label. Equality compares the three enum fields by identity.
 */
package com.pelrevex.configuration.model.settings;

import com.pelrevex.configuration.R;

import java.util.Objects;

public class PowerOutputSettings {
    /**
     * Lookup goes through the value field rather than ordinal(), so constants can be reordered
     * without changing which code maps to which state.
     */
    public enum State {
        DC_12V(0, R.string.config_power_outputs_state_0),
        GND_0V(1, R.string.config_power_outputs_state_1),
        HIGH_IMPEDANCE(2, R.string.config_power_outputs_state_2),
        PWM_25(3, R.string.config_power_outputs_state_3),
        PWM_50(4, R.string.config_power_outputs_state_4),
        PWM_75(5, R.string.config_power_outputs_state_5);

        State(int value, int nameId) {
            this.value = value;
            this.nameId = nameId;
        }

        /**
         * Overloads the generated valueOf(String) by scanning all constants for a matching code.
         * For example, 4 gives PWM_50, while null or an unknown code such as 6 gives null instead
         * of throwing.
         */
        public static State valueOf(Integer value) {
            if (value == null) return null;

            for (State constant : State.values()) {
                // The Integer argument is unboxed here, so this is a numeric comparison, not a
                // reference check.
                if (constant.value == value) return constant;
            }
            return null;
        }

        public final int value;
        /**
         * Resource id of the display label, resolved through the generated R class.
         */
        public final int nameId;
    }

    public enum Action {
        NOT_SET(0, R.string.config_power_outputs_function_0),
        EXTERNAL_BUZZER(1, R.string.config_power_outputs_function_1),
        SEAT_EMULATION(2, R.string.config_power_outputs_function_2),
        PTO_emulation(3, R.string.config_power_outputs_function_3),
        MUX_VALVE_FOR_STEERING(4, R.string.config_power_outputs_function_4),
        EXTERNAL_DEVICE_1(5, R.string.config_power_outputs_function_5),
        HALF_GEAR_SLOW(6, R.string.config_power_outputs_function_6),
        HALF_GEAR_FAST(7, R.string.config_power_outputs_function_7),
        ELECTRIC_REVERS_R_POSITION(8, R.string.config_power_outputs_function_8),
        ELECTRIC_REVERS_N_POSITION(9, R.string.config_power_outputs_function_9),
        ELECTRIC_REVERS_F_POSITION(10, R.string.config_power_outputs_function_10),
        A_BUTTON(11, R.string.config_power_outputs_function_11),
        B_BUTTON(12, R.string.config_power_outputs_function_12),
        C_BUTTON(13, R.string.config_power_outputs_function_13),
        D_BUTTON(14, R.string.config_power_outputs_function_14),
        GEAR_RATIO_ENCODER_A(15, R.string.config_power_outputs_function_15),
        GEAR_RATIO_ENCODER_B(16, R.string.config_power_outputs_function_16),
        HALF_GEAR_SLOW_PLUS_A_BTN(17, R.string.config_power_outputs_function_17),
        HALF_GEAR_FAST_PLUS_B_BTN(18, R.string.config_power_outputs_function_18),

        REAR_HITCH_WORK(19, R.string.config_power_outputs_function_19),
        REAR_HITCH_TRANSPORT(20, R.string.config_power_outputs_function_20),
        PTO_ON(21, R.string.config_power_outputs_function_21),
        PTO_OFF(22, R.string.config_power_outputs_function_22),
        ELECTRIC_REVERS_F_OR_R(23, R.string.config_power_outputs_function_23),
        REAR_HITCH_WORK_1_SEC(24, R.string.config_power_outputs_function_24),
        REAR_HITCH_TRANSPORT_1_SEC(25, R.string.config_power_outputs_function_25),
        REAR_HITCH_WO_OR_TR_1_SEC(26, R.string.config_power_outputs_function_26),
        PTO_ON_OR_OFF(27, R.string.config_power_outputs_function_27),
        ELECTRIC_REVERS_F_1SEC(28, R.string.config_power_outputs_function_28),
        ELECTRIC_REVERS_N_1SEC(29, R.string.config_power_outputs_function_29),
        ELECTRIC_REVERS_R_1SEC(30, R.string.config_power_outputs_function_30),
        ELECTRIC_REVERS_FOR_R_1SEC(31, R.string.config_power_outputs_function_31),

        HALF_GEAR_ONE_PLUS_CAN(32, R.string.config_power_outputs_function_32);

        Action(int value, int nameId) {
            this.value = value;
            this.nameId = nameId;
        }

        /**
         * Same scan as State.valueOf: 32 returns HALF_GEAR_ONE_PLUS_CAN, while 33 or null returns
         * null. Callers must handle a null result for any code outside 0 to 32.
         */
        public static Action valueOf(Integer value) {
            if (value == null) return null;

            for (Action constant : Action.values()) {
                if (constant.value == value) return constant;
            }
            return null;
        }

        public final int value;
        public final int nameId;
    }

    /**
     * These fields are left null until set, and equals treats two nulls in the same field as
     * matching.
     */
    public Action action;
    public State activeState;
    public State inactiveState;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PowerOutputSettings that = (PowerOutputSettings) o;
        // Enum constants are singletons, so == is a correct equality test here, and it also
        // matches null against null.
        return action == that.action &&
                activeState == that.activeState &&
                inactiveState == that.inactiveState;
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, activeState, inactiveState);
    }
}
