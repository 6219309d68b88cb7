/*
 * Holds the settings of eight power outputs, numbered 1 to 8, under a single two-letter string
 * constant, and compares two sets output by output.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class PowerOutputsSettings {
    public static final String outputsSettingsCommand = "PX";
    public PowerOutputSettings output1 = null;
    public PowerOutputSettings output2 = null;
    public PowerOutputSettings output3 = null;
    public PowerOutputSettings output4 = null;
    public PowerOutputSettings output5 = null;
    public PowerOutputSettings output6 = null;
    public PowerOutputSettings output7 = null;
    public PowerOutputSettings output8 = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PowerOutputsSettings settings = (PowerOutputsSettings) o;
        // Each Objects.equals delegates to PowerOutputSettings.equals, so two outputs match when
        // the action and both states match. A null output equals only another null output.
        return Objects.equals(output1, settings.output1) &&
                Objects.equals(output2, settings.output2) &&
                Objects.equals(output3, settings.output3) &&
                Objects.equals(output4, settings.output4) &&
                Objects.equals(output5, settings.output5) &&
                Objects.equals(output6, settings.output6) &&
                Objects.equals(output7, settings.output7) &&
                Objects.equals(output8, settings.output8);
    }

    @Override
    public int hashCode() {
        // Hashing follows the same eight slots that equals checks, which keeps equal objects on
        // equal hashes. A field added to one method must be added to the other.
        return Objects.hash(output1, output2, output3, output4, output5, output6, output7, output8);
    }
}
