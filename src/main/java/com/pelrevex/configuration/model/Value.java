/*
 * Generic holder with a getter and setter for one value of type T.
 */
package com.pelrevex.configuration.model;

public interface Value<T> {
    T get();
    void set(T val);
}
