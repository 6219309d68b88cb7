/*
 * Holds the settings of five I/O modules, together with the serial number and action command
 * prefixes shared by all of them. Two holders are equal when each module pair is equal or both are
 * null.
 */
package com.pelrevex.configuration.model.settings;

import java.util.Objects;

public class IoModulesSettings {
    public static final String serialNumberCommand = "M";
    public static final String actionCommand = "F";

    public IoModuleSettings module1 = null;
    public IoModuleSettings module2 = null;
    public IoModuleSettings module3 = null;
    public IoModuleSettings module4 = null;
    public IoModuleSettings module5 = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IoModulesSettings that = (IoModulesSettings) o;
        // Compares the modules slot by slot, so the same modules in different slots are not equal.
        return Objects.equals(module1, that.module1) &&
                Objects.equals(module2, that.module2) &&
                Objects.equals(module3, that.module3) &&
                Objects.equals(module4, that.module4) &&
                Objects.equals(module5, that.module5);
    }

    @Override
    public int hashCode() {
        return Objects.hash(module1, module2, module3, module4, module5);
    }
}
