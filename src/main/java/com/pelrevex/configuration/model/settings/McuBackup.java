/*
 * Holds a complete MCU configuration as one tree of public fields that Jackson can write to JSON
 * and read back. The top-level and nested property orders are fixed by @JsonPropertyOrder, so
 * saved files list their sections in a stable sequence. Each field starts as null and is filled
 * section by section from the per-component settings classes. The nested Drives, Mcu and CanBus
 * classes only group related sections under one JSON object each.
 */
package com.pelrevex.configuration.model.settings;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Mcu Config
 */
@JsonPropertyOrder({"comment", "serialNumber", "mcuSoftwareVersion", "configurationAppSoftwareVersion",
        "angleSensor", "steeringWheelDrive", "steeringValve", "lineAssist", "safetyZone",  "opticalSensor",
        "tractorType", "lineFollowing", "drives", "mcu", "canBus", "ioModules", "fuelLevelSettings",
        "hydraulicJoystickSettings", "ehrControllerSettings"})
public class McuBackup {

    // These four plain strings lead the property order, so they are written before any settings
    // section.
    public String comment = null;

    public String serialNumber = null;

    public String mcuSoftwareVersion = null;

    public String configurationAppSoftwareVersion = null;

    /**
     * Параметры AngleSensor'a
     */
    public AngleSensorSettings angleSensor = null;

    /**
     * Параметры SteeringWheelDrive'a
     */
    public SteeringWheelDriveSettings steeringWheelDrive = null;

    /**
     * Параметры SteeringValve'a
     */
    public SteeringValveSettings steeringValve = null;

    /**
     * Параметры LineAssist'a
     */
    public LineAssistSettings lineAssist = null;

    /**
     * Параметры SafetyZone'a
     */
    public SafetyZoneSettings safetyZone = null;

    /**
     * Параметры OpticalSensor'a
     */
    public OpticalSensorSettings opticalSensor = null;

    /**
     * Тип трактора
     */
    public static final String tractorTypeCommand = "TX";
    // Unlike the other sections this is a bare string. The static constant above it is not part of
    // the JSON, because Jackson skips static fields.
    public String tractorType = null;

    /**
     * Параметры LineFollowingSettings'a
     */
    public LineFollowingSettings lineFollowing = null;

    public Drives drives = null;

    public Mcu mcu = null;

    /**
     * Параметры CanBus'a
     */
    public CanBus canBus = null;

    public IoModulesSettings ioModules = null;

    public FuelLevelSettings fuelLevelSettings = null;

    public EhrControllerSettings ehrControllerSettings = null;


    // Groups the four drive sections under one "drives" object, in the order given here.
    @JsonPropertyOrder({"clutchDrive", "brakeDrive", "transmissionDrive", "accelerationDrive"})
    public static class Drives {

        public ClutchDriveSettings clutchDrive = null;

        public BrakeDriveSettings brakeDrive = null;

        public TransmissionDriveSettings transmissionDrive = null;

        public AccelerationDriveSettings accelerationDrive = null;
    }

    // Groups the MCU-level sections, including the power outputs and system component flags, under
    // a single "mcu" object.
    @JsonPropertyOrder({"settings", "emulator", "abcdButtons", "powerOutputs", "digitalInputs", "systemComponents"})
    public static class Mcu {

        public McuSettings settings = null;

        public EmulatorChannelsSettings emulator = null;

        public AbcdButtonsSettings abcdButtons = null;

        public PowerOutputsSettings powerOutputs = null;

        public DigitalInputsSettings digitalInputs = null;


        public SystemComponentsSettings systemComponents = null;
    }

    @JsonPropertyOrder({"settings", "vehicleSpeed", "steeringAngle",
            "pto", "engineRpm", "engineTemperature", "shiftGearPosition", "ptoState"})
    public static class CanBus {

        public CanBusSettings settings = null;

        public CanBusVehicleSpeedSettings vehicleSpeed = null;

        public CanBusSteeringAngleSettings steeringAngle = null;

        public CanBusPtoSettings pto = null;

        public CanBusEngineRpmSettings engineRpm = null;

        public CanBusEngineTemperatureSettings engineTemperature = null;

        public CanBusShiftGearPositionSettings shiftGearPosition = null;

        public CanBusPtoStateSettings ptoState = null;

        // fuelLevel is absent from this class's property order, so Jackson writes it after the
        // eight listed properties.
        public CanBusFuelLevelSettings fuelLevel = null;

    }
}
