/*
 * Holds three general CAN bus options: connection checking, bus speed and identifier type. Each is
 * stored as an enum and bound to its own command key. Every enum keeps the integer code used in
 * the settings data alongside a display label, and a valueOf(Integer) lookup turns a code back
 * into a constant, returning null for null or unknown input. CanBusSpeed also offers a second
 * lookup by its displayed number.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class CanBusSettings {
    public static final String connectionCheckingCommand = "CM";
    public static final String speedCommand = "CS";
    public static final String typeCommand = "CI";

    public CanBusConnectionChecking connectionChecking = null;
    public CanBusSpeed busSpeed = null;
    public IdType idType = null;

    public CanBusSettings() {
    }

    /**
     * The code and the displayed number are different values: KBPS_250 has code 0 and label value
     * 250, while KBPS_500 has code 1 and label value 500.
     */
    public enum CanBusSpeed {
        KBPS_250(0, "250", 250), KBPS_500(1, "500", 500);

        public final int value;

        public final String label;

        /**
         * The label as a number. valueOfLabel uses it so that 250 or 500 can be mapped back to a
         * constant.
         */
        public final int labelValue;

        CanBusSpeed(final int value, final String label, final int labelValue) {
            this.value = value;
            this.label = label;
            this.labelValue = labelValue;
        }

        public static CanBusSpeed valueOf(Integer value) {
            if (value == null) {
                return null;
            }
            for (CanBusSpeed val : values()) {
                if (val.value == value) {
                    return val;
                }
            }
            return null;
        }

        /**
         * Matches on labelValue rather than value, so valueOfLabel(500) returns KBPS_500 while
         * valueOfLabel(1) returns null. By contrast, valueOf(250) also returns null, because 250
         * is a label value and not a code.
         */
        public static CanBusSpeed valueOfLabel(Integer value) {
            if (value == null) {
                return null;
            }
            for (CanBusSpeed val : values()) {
                if (val.labelValue == value) {
                    return val;
                }
            }
            return null;
        }
    }

    public enum CanBusConnectionChecking {
        INACTIVE(0, "Inactive"), ACTIVE(1, "Active");

        public final int value;

        public final String label;

        CanBusConnectionChecking(final int value, final String label) {
            this.value = value;
            this.label = label;
        }

        public static CanBusConnectionChecking valueOf(Integer value) {
            if (value == null) {
                return null;
            }
            for (CanBusConnectionChecking val : values()) {
                if (val.value == value) {
                    return val;
                }
            }
            return null;
        }
    }

    public enum IdType {
        NORMAL(0, "Normal"), EXTENDED(1, "Extended");

        public final int value;

        public final String label;

        IdType(final int value, final String label) {
            this.value = value;
            this.label = label;
        }

        public static IdType valueOf(Integer value) {
            if (value == null) {
                return null;
            }
            for (IdType val : values()) {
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
        CanBusSettings that = (CanBusSettings) o;

        // All three fields are enums, so == compares them directly, and two null fields count as
        // equal.
        return connectionChecking == that.connectionChecking
                && busSpeed == that.busSpeed
                && idType == that.idType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionChecking, busSpeed, idType);
    }
}
