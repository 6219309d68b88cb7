/*
 * Holds the settings of one I/O module: its serial number, the function chosen for it, and nested
 * hydraulic joystick settings. Action maps integer codes to string resource ids and can be
 * resolved in either direction, by code through valueOf or by resource id through forNameId.
 * equals and hashCode compare all three fields, and the joystick settings are compared through
 * their own equals.
 */
package com.pelrevex.configuration.model.settings;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.pelrevex.configuration.R;

import java.util.Objects;

@JsonPropertyOrder({"serialNumber", "action", "hydraulicJoystickSettings" })
public class IoModuleSettings {
    // The constants are not declared in code order, so ordinal() differs from value, for example
    // PTO_SWITCH_B has ordinal 2 but value 11. Codes 0 through 22 each appear once across the 23
    // constants.
    public enum Action {
        NOT_SET(0, R.string.config_io_module_function_0),
        PTO_SWITCH_A(1, R.string.config_io_module_function_1),
        PTO_SWITCH_B(11, R.string.config_io_module_function_11),
        PTO_SWITCH_CLAAS(8, R.string.config_io_module_function_8),
        EHR_SWITCH_A(2, R.string.config_io_module_function_2),
        EHR_SWITCH_B(9, R.string.config_io_module_function_9),
        HI_LO_BUTTONS_A(3, R.string.config_io_module_function_3),
        HI_LO_BUTTONS_B(10, R.string.config_io_module_function_10),
        SEAT_SENSOR(4, R.string.config_io_module_function_4),
        SEAT_AND_PTO(12, R.string.config_io_module_function_12),
        SEAT_AND_HI_LO_KUBOTA_M5(13, R.string.config_io_module_function_13),
        SEAT_NH_T4(15, R.string.config_io_module_function_15),
        SEAT_AND_EHR_NH_T4_MY25(21, R.string.config_io_module_function_21),
        FUEL_LEVEL(5, R.string.config_io_module_function_5),
        ACCELERATION_LEVER_LANDINI_REX_4_080S(6, R.string.config_io_module_function_6),
        CLUTCH_BUTTON(7, R.string.config_io_module_function_7),
        PTO_SWITCH_CASE(16, R.string.config_io_module_function_16),
        HYDRAULIC_JOYSTICK_A(17, R.string.config_io_module_function_17),
        HYDRAULIC_JOYSTICK_B(18, R.string.config_io_module_function_18),
        MODULE_SELF_TEST(14, R.string.config_io_module_function_14),
        PTO_SWITCH_DF5080TTV(19, R.string.config_io_module_function_19),
        EHR_SWITCH_DF5080TTV(20, R.string.config_io_module_function_20),
        EHR_SWITCH_SAME_FRUTTETO_105(22, R.string.config_io_module_function_22);

        public final int value;
        public final int nameId;

        Action(int value, int nameId) {
            this.value = value;
            this.nameId = nameId;
        }

        /**
         * Matches on the stored code, not on position. For example, 21 gives
         * SEAT_AND_EHR_NH_T4_MY25, while 23 or null gives null.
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

        /**
         * A reverse lookup from a string resource id to its action. It returns the first constant
         * in declaration order whose nameId matches, or null for a null or unmatched id.
         */
        public static Action forNameId(Integer v) {
            if (v == null) return null;

            for (Action e : Action.values()) {
                if (e.nameId == v.intValue()) {
                    return e;
                }
            }
            return null;
        }
    }

    // A primitive int, unlike the other fields, so it cannot be null and defaults to 0. It is
    // compared with == in equals.
    public int serialNumber = 0;
    public Action action = null;
    // Nested joystick values. They stay null unless set, and they take part in equals and
    // hashCode.
    public HydraulicJoystickSettings hydraulicJoystickSettings = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IoModuleSettings that = (IoModuleSettings) o;
        return serialNumber == that.serialNumber &&
                action == that.action &&
                Objects.equals(hydraulicJoystickSettings, that.hydraulicJoystickSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serialNumber, action, hydraulicJoystickSettings);
    }
}
