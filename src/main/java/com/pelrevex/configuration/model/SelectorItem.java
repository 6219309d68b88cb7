/*
 * Immutable pair of a display name and the integer value behind it.
 */
package com.pelrevex.configuration.model;

public class SelectorItem {
    public final String name;
    public final int value;

    public SelectorItem(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
