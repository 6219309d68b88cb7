package com.pelrevex.configuration.model;

/**
 * The PelreVex device types (LA or MCU).
 */
public enum PelreVexDeviceType {

    LA,

    MCU
}
