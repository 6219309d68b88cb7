/*
 * Holds the settings of one digital input: the function assigned to it, whether it counts as
 * active on a high level, and a scale factor. Each field stays null until it is filled in. Action
 * maps the integer codes to string resource ids for display. equals and hashCode compare all three
 * fields, so settings objects compare by value.
 */
package com.pelrevex.configuration.model.settings;

import com.pelrevex.configuration.R;

import java.util.Objects;

public class DigitalInputSettings {
    public enum Action {
        NOT_SET(0, R.string.config_digital_inputs_function_0),
        PTO_STATE(1, R.string.config_digital_inputs_function_1),
        REVERS_LEVER_N_POSITION(2, R.string.config_digital_inputs_function_2),
        AUX_SAFETY_BUTTON(3, R.string.config_digital_inputs_function_3),
        PRESSURE_SWITCH(4, R.string.config_digital_inputs_function_4),
        EHR_SWITCH_STATE(5, R.string.config_digital_inputs_function_5),
        ENGINE_RPM_PULSES(6, R.string.config_digital_inputs_function_6),
        TRACTOR_SPEED_PULSES(7, R.string.config_digital_inputs_function_7);

        public final int value;
        public final int nameId;

        Action(int value, int nameId) {
            this.value = value;
            this.nameId = nameId;
        }

        /**
         * Overloads the built-in valueOf(String) by scanning values() for a matching code. It
         * returns null for a null argument or an unknown code, for example 5 gives
         * EHR_SWITCH_STATE and 9 gives null.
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

    /**
     * Null marks a field that has not been set; equals treats two nulls as equal.
     */
    public Action action = null;
    public Boolean activeStateOnHighLevel = null;
    public Integer scaleFactor = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DigitalInputSettings that = (DigitalInputSettings) o;
        // Enum constants are singletons, so == is enough for action and also matches two nulls.
        return action == that.action &&
                Objects.equals(activeStateOnHighLevel, that.activeStateOnHighLevel) &&
                Objects.equals(scaleFactor, that.scaleFactor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, activeStateOnHighLevel, scaleFactor);
    }
}
