/*
 * Lets a settings screen report whether it holds any unsaved value.
 */
package com.pelrevex.configuration.model;

public interface SettingsView {
    boolean hasUnsavedValue();
}
