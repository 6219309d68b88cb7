/*
 * Describes how a PTO state is read from the CAN bus: a frame id string, the index of the byte to
 * read, and two active-state byte values, A and B. Each field has its own command key, and a null
 * field means the value is not set.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class CanBusPtoStateSettings {
    public static final String frameIdCommand = "XF";
    public static final String readByteCommand = "XB";
    public static final String activeStateByteACommand = "X2";
    public static final String activeStateByteBCommand = "X3";

    public String frameId = null;
    public Integer byteToRead = null;
    public Integer activeStateAByte = null;
    public Integer activeStateBByte = null;


    public CanBusPtoStateSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CanBusPtoStateSettings that = (CanBusPtoStateSettings) o;

        // Two records are equal only when all four fields match, with null matching only null. The
        // hash covers the same four fields, so it agrees with this check.
        return Objects.equals(frameId, that.frameId)
                && Objects.equals(byteToRead, that.byteToRead)
                && Objects.equals(activeStateAByte, that.activeStateAByte)
                && Objects.equals(activeStateBByte, that.activeStateBByte);
    }

    @Override
    public int hashCode() {
        return Objects.hash(frameId, byteToRead, activeStateAByte, activeStateBByte);
    }
}
