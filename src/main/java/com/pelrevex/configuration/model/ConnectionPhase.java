package com.pelrevex.configuration.model;

/**
 * The application connection state.
 */
public enum ConnectionPhase  {

    /**
     * PelreVex device is disconnected.
     */
    DISCONNECTED,

    /**
     * Waits for PelreVex device connection.
     */
    PENDING,

    /**
     * PelreVex device is connected.
     */
    CONNECTED
}
