/*
 * Callback notified when a connection is present or absent.
 */
package com.pelrevex.configuration.model;

public interface ConnectionMonitoringCallback {
    void onHasConnection();
    void onHasNoConnection();
}
