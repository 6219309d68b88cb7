/*
 * Callback taking one key and value string pair per accept call.
 */
package com.pelrevex.configuration.model;

public interface BackupDetailsConsumer {
    void accept(String key, String value);
}
