/*
 * Records which optional components are present as nine Boolean flags sharing one two-letter
 * string constant. Two instances are equal only when all nine flags match.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class SystemComponentsSettings {

    /**
     * This constant is the only string constant in the class and sits above all nine flags.
     */
    public static final String systemComponentsCommand = "DL";

    public Boolean clutchDrivePresent = null;
    public Boolean brakeDrivePresent = null;
    public Boolean transmissionDrivePresent = null;
    public Boolean accelerationDrivePresent = null;
    public Boolean ehrControllerPresent = null;
    public Boolean steeringWheelDrivePresent = null;
    public Boolean opticalSensorPresent = null;
    public Boolean bumperControllerPresent = null;
    public Boolean auxEmulatorPresent = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SystemComponentsSettings that = (SystemComponentsSettings) o;
        // Objects.equals on Boolean keeps null apart from false. With clutchDrivePresent null on
        // one side and false on the other, the result is false even if the other eight flags
        // agree.
        return Objects.equals(clutchDrivePresent, that.clutchDrivePresent) &&
                Objects.equals(brakeDrivePresent, that.brakeDrivePresent) &&
                Objects.equals(transmissionDrivePresent, that.transmissionDrivePresent) &&
                Objects.equals(accelerationDrivePresent, that.accelerationDrivePresent) &&
                Objects.equals(ehrControllerPresent, that.ehrControllerPresent) &&
                Objects.equals(steeringWheelDrivePresent, that.steeringWheelDrivePresent) &&
                Objects.equals(opticalSensorPresent, that.opticalSensorPresent) &&
                Objects.equals(bumperControllerPresent, that.bumperControllerPresent) &&
                Objects.equals(auxEmulatorPresent, that.auxEmulatorPresent);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine flags that equals checks, in declaration order.
        return Objects.hash(clutchDrivePresent, brakeDrivePresent, transmissionDrivePresent, accelerationDrivePresent,
                ehrControllerPresent, steeringWheelDrivePresent, opticalSensorPresent, bumperControllerPresent, auxEmulatorPresent);
    }

}
