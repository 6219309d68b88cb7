/*
 * Holds which function is assigned to each of four buttons, A to D, as a mutable settings record
 * that is tied to a single command key. Each button field starts as null, which means no value
 * yet; that is different from NOT_SET, which is a real stored choice. ButtonFunction converts
 * between the integer code stored in the settings data and an enum constant that carries a display
 * string resource. The equals and hashCode methods cover all four assignments.
 */
package com.pelrevex.configuration.model.settings;

import com.pelrevex.configuration.R;

import java.util.Objects;

public class AbcdButtonsSettings {
    /**
     * This is the only command key for the button fields, and it serves all four of them together;
     * the class declares no separate key per button.
     */
    public static final String buttonsCommand = "KX";
    public ButtonFunction buttonAFunction = null;
    public ButtonFunction buttonBFunction = null;
    public ButtonFunction buttonCFunction = null;
    public ButtonFunction buttonDFunction = null;

    public AbcdButtonsSettings() {
    }

    /**
     * Each constant pairs the integer code used in the settings data with the string resource id
     * shown for it. The codes run from 0 to 17 with no gaps and follow declaration order.
     */
    public enum ButtonFunction {
        NOT_SET(0, R.string.config_abcd_buttons_function_0),
        HI_GEAR(1, R.string.config_abcd_buttons_function_1),
        LO_GEAR(2, R.string.config_abcd_buttons_function_2),
        PTO_ON(3, R.string.config_abcd_buttons_function_3),
        PTO_OFF(4, R.string.config_abcd_buttons_function_4),
        HITCH_WORK_POSITION(5, R.string.config_abcd_buttons_function_5),
        HITCH_TRANSPORT_POSITION(6, R.string.config_abcd_buttons_function_6),
        FENDT_HYD_YELLOW_PLUS(7, R.string.config_abcd_buttons_function_7),
        FENDT_HYD_YELLOW_MINUS(8, R.string.config_abcd_buttons_function_8),
        FENDT_HYD_BLUE_PLUS(9, R.string.config_abcd_buttons_function_9),
        FENDT_HYD_BLUE_MINUS(10, R.string.config_abcd_buttons_function_10),
        RPM_MEMORY_1(11, R.string.config_abcd_buttons_function_11),
        RPM_MEMORY_2(12, R.string.config_abcd_buttons_function_12),
        HST_RATIO_MEMORY_1(13, R.string.config_abcd_buttons_function_13),
        HST_RATIO_MEMORY_2(14, R.string.config_abcd_buttons_function_14),
        HST_RATIO_PLUS(15, R.string.config_abcd_buttons_function_15),
        HST_RATIO_MINUS(16, R.string.config_abcd_buttons_function_16),
        MANUAL_WORK_MODE(17, R.string.config_abcd_buttons_function_17);

        public final int value;

        public final int nameId;

        ButtonFunction(final int value, final int nameId) {
            this.value = value;
            this.nameId = nameId;
        }

        /**
         * Searches the constants in order by code, so an argument of 5 returns
         * HITCH_WORK_POSITION. A null argument, or any code outside 0 to 17, returns null instead
         * of throwing. Passing a bare null literal would be ambiguous with the built-in
         * valueOf(String), so callers must pass a typed Integer.
         */
        public static ButtonFunction valueOf(Integer value) {
            if (value == null) {
                return null;
            }
            for (ButtonFunction val : values()) {
                if (val.value == value) {
                    return val;
                }
            }
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AbcdButtonsSettings that = (AbcdButtonsSettings) o;

        return Objects.equals(buttonAFunction, that.buttonAFunction)&& Objects.equals(buttonBFunction, that.buttonBFunction)
                && Objects.equals(buttonCFunction, that.buttonCFunction)&& Objects.equals(buttonDFunction, that.buttonDFunction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(buttonAFunction, buttonBFunction, buttonCFunction, buttonDFunction);
    }
}
