/*
 * Reads and writes a tractor controller's configuration over a ConnectionService by sending short
 * commands such as ZP and waiting for the reply that carries the same command name. Every exchange
 * goes through one shared slot: a method stores the pending command, sends it, and blocks on
 * synchObject until onRead stores the matching text or byte reply and wakes it, sending once more
 * if the first wait runs out. readMcuSettings and writeMcuSettings walk the settings groups of an
 * McuBackup in a fixed order, handing each group to its own read or write method. Multi-byte
 * values go through small encoders and decoders here, most of which pack hundredths of a value as
 * a low and a high byte in base 255. Because command, response and responseBytes hold a single
 * exchange, calls must run one after another and must not overlap.
 */
package com.pelrevex.configuration.tools;

import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SerialListener;
import com.pelrevex.configuration.model.settings.AbcdButtonsSettings;
import com.pelrevex.configuration.model.settings.AccelerationDriveSettings;
import com.pelrevex.configuration.model.settings.AngleSensorSettings;
import com.pelrevex.configuration.model.settings.BrakeDriveSettings;
import com.pelrevex.configuration.model.settings.CanBusEngineRpmSettings;
import com.pelrevex.configuration.model.settings.CanBusEngineTemperatureSettings;
import com.pelrevex.configuration.model.settings.CanBusFuelLevelSettings;
import com.pelrevex.configuration.model.settings.CanBusPtoSettings;
import com.pelrevex.configuration.model.settings.CanBusPtoStateSettings;
import com.pelrevex.configuration.model.settings.CanBusSettings;
import com.pelrevex.configuration.model.settings.CanBusShiftGearPositionSettings;
import com.pelrevex.configuration.model.settings.CanBusSteeringAngleSettings;
import com.pelrevex.configuration.model.settings.CanBusVehicleSpeedSettings;
import com.pelrevex.configuration.model.settings.ClutchDriveSettings;
import com.pelrevex.configuration.model.settings.DigitalInputSettings;
import com.pelrevex.configuration.model.settings.DigitalInputsSettings;
import com.pelrevex.configuration.model.settings.EhrControllerSettings;
import com.pelrevex.configuration.model.settings.EmulatorChannelSettings;
import com.pelrevex.configuration.model.settings.EmulatorChannelsSettings;
import com.pelrevex.configuration.model.settings.FuelLevelSettings;
import com.pelrevex.configuration.model.settings.HydraulicJoystickSettings;
import com.pelrevex.configuration.model.settings.IoModuleSettings;
import com.pelrevex.configuration.model.settings.IoModulesSettings;
import com.pelrevex.configuration.model.settings.LineAssistSettings;
import com.pelrevex.configuration.model.settings.LineFollowingSettings;
import com.pelrevex.configuration.model.settings.McuBackup;
import com.pelrevex.configuration.model.settings.McuSettings;
import com.pelrevex.configuration.model.settings.OpticalSensorSettings;
import com.pelrevex.configuration.model.settings.PowerOutputSettings;
import com.pelrevex.configuration.model.settings.PowerOutputsSettings;
import com.pelrevex.configuration.model.settings.SafetyZoneSettings;
import com.pelrevex.configuration.model.settings.SteeringValveSettings;
import com.pelrevex.configuration.model.settings.SteeringWheelDriveSettings;
import com.pelrevex.configuration.model.settings.SystemComponentsSettings;
import com.pelrevex.configuration.model.settings.TransmissionDriveSettings;
import com.pelrevex.configuration.service.ConnectionService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Acts as its own SerialListener: the read and write helpers add it to the connection's listeners
 * before sending and remove it in a finally block, and the five connection-state callbacks do
 * nothing, so onRead is the only event that drives any result.
 */
public class SettingsReaderWriter implements SerialListener {

    /**
     * Name of the command whose reply is awaited; onRead compares each incoming message's command
     * with it and ignores every message while it is null. Each exchange sets it before sending and
     * clears it in a finally block.
     */
    private String command = null;
    /**
     * Text of the last matching reply, parsed by requestIntegerValue and checked by
     * verifySavedValue; text requests and writes null it before sending so a reply to an earlier
     * request is not taken for a fresh one.
     */
    private String response = null;
    /**
     * Raw bytes of the last matching reply; the settings creators passed to readSettingsFromBytes
     * read this field directly, and readSettingsFromBytes and postValue null it before sending.
     */
    private byte[] responseBytes = null;
    /**
     * Milliseconds to wait for the first reply to a read request.
     */
    private final long waitTime = 500;
    /**
     * Milliseconds to wait after the single resend of a read request, so an unanswered read gives
     * up after about 1.2 s of waiting plus any pacing sleeps.
     */
    private final long waitLongTime = 700;
    /**
     * Milliseconds postValue waits after each of its two sends, so one unanswered write can block
     * for about 4 s.
     */
    private final long writingWaitTime = 2000;
    /**
     * Time of the last send in epoch milliseconds; it starts at 0, so the first send of an
     * instance is never delayed.
     */
    private long lastRequestTime;
    /**
     * Minimum gap in milliseconds between two sends, enforced by sendRequest and sendCommand.
     */
    private final long requestInterval = 80;
    /**
     * Monitor the request methods wait on and onRead notifies when a matching reply arrives.
     */
    private final Object synchObject = new Object();
    private final ConnectionService connectionService;

    /**
     * Only stores the connection; nothing is sent until a read or write method runs.
     */
    public SettingsReaderWriter(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    /**
     * Fills mcuBackup group by group with one blocking read each, in the order below. It returns
     * false early when the angle sensor or the brake drive group comes back with every field null,
     * meaning no value of that group was read; groups read before that point stay filled in
     * mcuBackup and later ones keep whatever it already held. firmwareVersionMajor only gates the
     * system components read.
     */
    public boolean readMcuSettings(McuBackup mcuBackup, int firmwareVersionMajor) {
        mcuBackup.angleSensor = readAngleSensorSettings();
        if (mcuBackup.angleSensor.centerPosition == null && mcuBackup.angleSensor.maxLeftPosition == null &&
                mcuBackup.angleSensor.maxRightPosition == null && mcuBackup.angleSensor.controlDeviceType == null &&
                mcuBackup.angleSensor.sensorType == null && mcuBackup.angleSensor.polarityConversion == null)
            return false; // at lead 1 value must be

        // The steering wheel, valve, line assist, safety zone, optical sensor and line following
        // groups have no presence check: a group whose requests all went unanswered is stored with
        // null fields and the read goes on.
        mcuBackup.steeringWheelDrive = readSteeringWheelDriveSettings();
        mcuBackup.steeringValve = readSteeringValveSettings();
        mcuBackup.lineAssist = readLineAssistSettings();
        mcuBackup.safetyZone = readSafetyZoneSettings();
        mcuBackup.opticalSensor = readOpticalSensorSettings();
        mcuBackup.lineFollowing = readLineFollowingSettings();
        // A new Drives container replaces any existing one, so drive groups from an earlier backup
        // do not survive a re-read; the Mcu and CanBus containers below are replaced the same way.
        mcuBackup.drives = new McuBackup.Drives();
        mcuBackup.drives.clutchDrive = readClutchDriveSettings();
        mcuBackup.drives.brakeDrive = readBrakeDriveSettings();
        // Brake drive is the second presence check; the clutch group read just before it stays in
        // mcuBackup even when this check fails.
        if (mcuBackup.drives.brakeDrive.depressedPosition == null && mcuBackup.drives.brakeDrive.pressedPosition == null &&
                mcuBackup.drives.brakeDrive.brakingSpeed == null)
            return false; // at lead 1 value must be
        mcuBackup.drives.transmissionDrive = readTransmissionDriveSettings();
        mcuBackup.drives.accelerationDrive = readAccelerationDriveSettings();

        mcuBackup.mcu = new McuBackup.Mcu();
        // The overload without arguments reads the AF, KC and VT group; this is not a recursive
        // call.
        mcuBackup.mcu.settings = readMcuSettings();

        mcuBackup.mcu.emulator = new EmulatorChannelsSettings();
        // Channels are read one by one with commands Y1 to Y6; a channel that does not answer, or
        // whose decoding throws, is stored as null.
        mcuBackup.mcu.emulator.channel1 = readEmulatorChannelSettings(1);
        mcuBackup.mcu.emulator.channel2 = readEmulatorChannelSettings(2);
        mcuBackup.mcu.emulator.channel3 = readEmulatorChannelSettings(3);
        mcuBackup.mcu.emulator.channel4 = readEmulatorChannelSettings(4);
        mcuBackup.mcu.emulator.channel5 = readEmulatorChannelSettings(5);
        mcuBackup.mcu.emulator.channel6 = readEmulatorChannelSettings(6);

        mcuBackup.mcu.abcdButtons = readAbcdButtonsSettings();
        mcuBackup.mcu.powerOutputs = readPowerOutputsSettings();
        mcuBackup.mcu.digitalInputs = readDigitalInputsSettings();
        // Stays null below firmware 17, since readSystemComponents sends nothing then.
        mcuBackup.mcu.systemComponents = readSystemComponents(firmwareVersionMajor);

        mcuBackup.canBus = new McuBackup.CanBus();
        // The CAN bus signals are read in this order; the write side handles engine RPM before
        // PTO.
        mcuBackup.canBus.settings = readCanBusSettings();
        mcuBackup.canBus.vehicleSpeed = readCanBusVehicleSpeedSettings();
        mcuBackup.canBus.steeringAngle = readCanBusSteeringAngleSettings();
        mcuBackup.canBus.pto = readCanBusPtoSettings();
        mcuBackup.canBus.engineRpm = readCanBusEngineRpmSettings();
        mcuBackup.canBus.engineTemperature = readCanBusEngineTemperatureSettings();
        mcuBackup.canBus.shiftGearPosition = readCanBusShiftGearPositionSettings();
        mcuBackup.canBus.ptoState = readCanBusPtoStateSettings();
        mcuBackup.canBus.fuelLevel = readCanBusFuelLevelSettings();

        mcuBackup.ioModules = new IoModulesSettings();
        // Modules 1 to 5 are probed with their M and F commands; a slot where neither command
        // answers is stored as null.
        mcuBackup.ioModules.module1 = readIoModuleSettings(1);
        mcuBackup.ioModules.module2 = readIoModuleSettings(2);
        mcuBackup.ioModules.module3 = readIoModuleSettings(3);
        mcuBackup.ioModules.module4 = readIoModuleSettings(4);
        mcuBackup.ioModules.module5 = readIoModuleSettings(5);

        // One FV byte request; a reply shorter than eleven bytes leaves this null.
        mcuBackup.fuelLevelSettings = readFuelLevelSettings();

        // Seven text requests; an unanswered one leaves only its own field null.
        mcuBackup.ehrControllerSettings = readEhrControllerSettings();

        mcuBackup.tractorType = readTractorType();

        return mcuBackup.tractorType != null; // tractorType is mandatory
    }

    /**
     * Writes each group of mcuBackup that is non-null and differs from the matching group of
     * mcuCurrentData by Objects.equals, in the order below, and collects one result per write:
     * true, null for partial, or false. A group whose write returns true is set to null in
     * mcuBackup, so afterwards the backup holds only groups that still need writing and a second
     * call retries just those. mcuCurrentData itself must be non-null; a null group inside it
     * counts as different, so that group is written.
     */
    public Boolean writeMcuSettings(McuBackup mcuBackup, McuBackup mcuCurrentData, int firmwareVersionMajor) {
        List<Boolean> results = new ArrayList<>(30);

        if (mcuBackup.angleSensor != null && !Objects.equals(mcuBackup.angleSensor, mcuCurrentData.angleSensor)) {
            results.add(writeAngleSensorSettings(mcuBackup.angleSensor));
            if (isLastResultFullSuccess(results)) mcuBackup.angleSensor = null;
        }

        if (mcuBackup.steeringWheelDrive != null && !Objects.equals(mcuBackup.steeringWheelDrive, mcuCurrentData.steeringWheelDrive)) {
            results.add(writeSteeringWheelDriveSettings(mcuBackup.steeringWheelDrive));
            if (isLastResultFullSuccess(results)) mcuBackup.steeringWheelDrive = null;
        }

        if (mcuBackup.steeringValve != null && !Objects.equals(mcuBackup.steeringValve, mcuCurrentData.steeringValve)) {
            results.add(writeSteeringValveSettings(mcuBackup.steeringValve));
            if (isLastResultFullSuccess(results)) mcuBackup.steeringValve = null;
        }

        if (mcuBackup.lineAssist != null && !Objects.equals(mcuBackup.lineAssist, mcuCurrentData.lineAssist)) {
            results.add(writeLineAssistSettings(mcuBackup.lineAssist));
            if (isLastResultFullSuccess(results)) mcuBackup.lineAssist = null;
        }

        if (mcuBackup.safetyZone != null && !Objects.equals(mcuBackup.safetyZone, mcuCurrentData.safetyZone)) {
            results.add(writeSafetyZoneSettings(mcuBackup.safetyZone));
            if (isLastResultFullSuccess(results)) mcuBackup.safetyZone = null;
        }

        if (mcuBackup.opticalSensor != null && !Objects.equals(mcuBackup.opticalSensor, mcuCurrentData.opticalSensor)) {
            results.add(writeOpticalSensorSettings(mcuBackup.opticalSensor));
            if (isLastResultFullSuccess(results)) mcuBackup.opticalSensor = null;
        }

        if (mcuBackup.lineFollowing != null && !Objects.equals(mcuBackup.lineFollowing, mcuCurrentData.lineFollowing)) {
            results.add(writeLineFollowingSettings(mcuBackup.lineFollowing));
            if (isLastResultFullSuccess(results)) mcuBackup.lineFollowing = null;
        }

        // The tractor type is compared as a String, so any difference in case or spacing triggers
        // a write.
        if (mcuBackup.tractorType != null && !Objects.equals(mcuBackup.tractorType, mcuCurrentData.tractorType)) {
            results.add(writeTractorType(mcuBackup.tractorType));
            if (isLastResultFullSuccess(results)) mcuBackup.tractorType = null;
        }

        // Inside each container, a null container in mcuCurrentData makes every non-null child of
        // the backup count as changed and be written.
        if (mcuBackup.drives != null) {
            if (mcuBackup.drives.clutchDrive != null && (mcuCurrentData.drives == null ||
                    !Objects.equals(mcuBackup.drives.clutchDrive, mcuCurrentData.drives.clutchDrive))) {
                results.add(writeClutchDriveSettings(mcuBackup.drives.clutchDrive));
                if (isLastResultFullSuccess(results)) mcuBackup.drives.clutchDrive = null;
            }

            if (mcuBackup.drives.brakeDrive != null && (mcuCurrentData.drives == null ||
                    !Objects.equals(mcuBackup.drives.brakeDrive, mcuCurrentData.drives.brakeDrive))) {
                results.add(writeBrakeDriveSettings(mcuBackup.drives.brakeDrive));
                if (isLastResultFullSuccess(results)) mcuBackup.drives.brakeDrive = null;
            }

            if (mcuBackup.drives.transmissionDrive != null && (mcuCurrentData.drives == null ||
                    !Objects.equals(mcuBackup.drives.transmissionDrive, mcuCurrentData.drives.transmissionDrive))) {
                results.add(writeTransmissionDriveSettings(mcuBackup.drives.transmissionDrive));
                if (isLastResultFullSuccess(results)) mcuBackup.drives.transmissionDrive = null;
            }

            if (mcuBackup.drives.accelerationDrive != null && (mcuCurrentData.drives == null ||
                    !Objects.equals(mcuBackup.drives.accelerationDrive, mcuCurrentData.drives.accelerationDrive))) {
                results.add(writeAccelerationDriveSettings(mcuBackup.drives.accelerationDrive));
                if (isLastResultFullSuccess(results)) mcuBackup.drives.accelerationDrive = null;
            }
        }

        if (mcuBackup.mcu != null) {
            if (mcuBackup.mcu.settings != null && (mcuCurrentData.mcu == null ||
                    !Objects.equals(mcuBackup.mcu.settings, mcuCurrentData.mcu.settings))) {
                results.add(writeMcuSettings(mcuBackup.mcu.settings));
                if (isLastResultFullSuccess(results)) mcuBackup.mcu.settings = null;
            }

            if (mcuBackup.mcu.emulator != null) {
                // Emulator channels need both mcuCurrentData.mcu and its emulator to be present
                // before the per-channel comparison is made; otherwise every non-null channel is
                // written.
                if (mcuBackup.mcu.emulator.channel1 != null && (mcuCurrentData.mcu == null ||
                        mcuCurrentData.mcu.emulator == null || !Objects.equals(mcuBackup.mcu.emulator.channel1, mcuCurrentData.mcu.emulator.channel1))) {
                    results.add(writeEmulatorChannelSettings(mcuBackup.mcu.emulator.channel1, 1));
                    if (isLastResultFullSuccess(results)) mcuBackup.mcu.emulator.channel1 = null;
                }

                if (mcuBackup.mcu.emulator.channel2 != null && (mcuCurrentData.mcu == null ||
                        mcuCurrentData.mcu.emulator == null || !Objects.equals(mcuBackup.mcu.emulator.channel2, mcuCurrentData.mcu.emulator.channel2))) {
                    results.add(writeEmulatorChannelSettings(mcuBackup.mcu.emulator.channel2, 2));
                    if (isLastResultFullSuccess(results)) mcuBackup.mcu.emulator.channel2 = null;
                }

                if (mcuBackup.mcu.emulator.channel3 != null && (mcuCurrentData.mcu == null ||
                        mcuCurrentData.mcu.emulator == null || !Objects.equals(mcuBackup.mcu.emulator.channel3, mcuCurrentData.mcu.emulator.channel3))) {
                    results.add(writeEmulatorChannelSettings(mcuBackup.mcu.emulator.channel3, 3));
                    if (isLastResultFullSuccess(results)) mcuBackup.mcu.emulator.channel3 = null;
                }

                if (mcuBackup.mcu.emulator.channel4 != null && (mcuCurrentData.mcu == null ||
                        mcuCurrentData.mcu.emulator == null || !Objects.equals(mcuBackup.mcu.emulator.channel4, mcuCurrentData.mcu.emulator.channel4))) {
                    results.add(writeEmulatorChannelSettings(mcuBackup.mcu.emulator.channel4, 4));
                    if (isLastResultFullSuccess(results)) mcuBackup.mcu.emulator.channel4 = null;
                }

                if (mcuBackup.mcu.emulator.channel5 != null && (mcuCurrentData.mcu == null ||
                        mcuCurrentData.mcu.emulator == null || !Objects.equals(mcuBackup.mcu.emulator.channel5, mcuCurrentData.mcu.emulator.channel5))) {
                    results.add(writeEmulatorChannelSettings(mcuBackup.mcu.emulator.channel5, 5));
                    if (isLastResultFullSuccess(results)) mcuBackup.mcu.emulator.channel5 = null;
                }

                if (mcuBackup.mcu.emulator.channel6 != null && (mcuCurrentData.mcu == null ||
                        mcuCurrentData.mcu.emulator == null || !Objects.equals(mcuBackup.mcu.emulator.channel6, mcuCurrentData.mcu.emulator.channel6))) {
                    results.add(writeEmulatorChannelSettings(mcuBackup.mcu.emulator.channel6, 6));
                    if (isLastResultFullSuccess(results)) mcuBackup.mcu.emulator.channel6 = null;
                }
            }

            if (mcuBackup.mcu.abcdButtons != null && (mcuCurrentData.mcu == null ||
                    !Objects.equals(mcuBackup.mcu.abcdButtons, mcuCurrentData.mcu.abcdButtons))) {
                results.add(writeAbcdButtonsSettings(mcuBackup.mcu.abcdButtons));
                if (isLastResultFullSuccess(results)) mcuBackup.mcu.abcdButtons = null;
            }

            if (mcuBackup.mcu.powerOutputs != null && (mcuCurrentData.mcu == null ||
                    !Objects.equals(mcuBackup.mcu.powerOutputs, mcuCurrentData.mcu.powerOutputs))) {
                // Power outputs take the firmware version because outputs 5 to 8 are only sent
                // from firmware 17 on.
                results.add(writePowerOutputSettings(mcuBackup.mcu.powerOutputs, firmwareVersionMajor));
                if (isLastResultFullSuccess(results)) mcuBackup.mcu.powerOutputs = null;
            }

            if (mcuBackup.mcu.digitalInputs != null && (mcuCurrentData.mcu == null ||
                    !Objects.equals(mcuBackup.mcu.digitalInputs, mcuCurrentData.mcu.digitalInputs))) {
                results.add(writeDigitalInputsSettings(mcuBackup.mcu.digitalInputs));
                if (isLastResultFullSuccess(results)) mcuBackup.mcu.digitalInputs = null;
            }

            // Below firmware 17 the system components group is skipped entirely and stays in
            // mcuBackup, untouched.
            if (firmwareVersionMajor >= 17 && mcuBackup.mcu.systemComponents != null && (mcuCurrentData.mcu == null ||
                    !Objects.equals(mcuBackup.mcu.systemComponents, mcuCurrentData.mcu.systemComponents))) {
                results.add(writeSystemComponentsSettings(mcuBackup.mcu.systemComponents));
                if (isLastResultFullSuccess(results)) mcuBackup.mcu.systemComponents = null;
            }
        }

        // Each CAN bus signal follows the same rule as the drives: written when the current
        // container is null or its own value differs.
        if (mcuBackup.canBus != null) {
            if (mcuBackup.canBus.settings != null && (mcuCurrentData.canBus == null ||
                    !Objects.equals(mcuBackup.canBus.settings, mcuCurrentData.canBus.settings))) {
                results.add(writeCanBusSettings(mcuBackup.canBus.settings));
                if (isLastResultFullSuccess(results)) mcuBackup.canBus.settings = null;
            }

            if (mcuBackup.canBus.vehicleSpeed != null && (mcuCurrentData.canBus == null ||
                    !Objects.equals(mcuBackup.canBus.vehicleSpeed, mcuCurrentData.canBus.vehicleSpeed))) {
                results.add(writeCanBusVehicleSpeedSettings(mcuBackup.canBus.vehicleSpeed));
                if (isLastResultFullSuccess(results)) mcuBackup.canBus.vehicleSpeed = null;
            }

            if (mcuBackup.canBus.steeringAngle != null && (mcuCurrentData.canBus == null ||
                    !Objects.equals(mcuBackup.canBus.steeringAngle, mcuCurrentData.canBus.steeringAngle))) {
                results.add(writeCanBusSteeringAngleSettings(mcuBackup.canBus.steeringAngle));
                if (isLastResultFullSuccess(results)) mcuBackup.canBus.steeringAngle = null;
            }

            if (mcuBackup.canBus.engineRpm != null && (mcuCurrentData.canBus == null ||
                    !Objects.equals(mcuBackup.canBus.engineRpm, mcuCurrentData.canBus.engineRpm))) {
                results.add(writeCanBusEngineRpmSettings(mcuBackup.canBus.engineRpm));
                if (isLastResultFullSuccess(results)) mcuBackup.canBus.engineRpm = null;
            }

            if (mcuBackup.canBus.pto != null && (mcuCurrentData.canBus == null ||
                    !Objects.equals(mcuBackup.canBus.pto, mcuCurrentData.canBus.pto))) {
                results.add(writeCanBusPtoSettings(mcuBackup.canBus.pto));
                if (isLastResultFullSuccess(results)) mcuBackup.canBus.pto = null;
            }

            if (mcuBackup.canBus.engineTemperature != null && (mcuCurrentData.canBus == null ||
                    !Objects.equals(mcuBackup.canBus.engineTemperature, mcuCurrentData.canBus.engineTemperature))) {
                results.add(writeCanBusEngineTemperatureSettings(mcuBackup.canBus.engineTemperature));
                if (isLastResultFullSuccess(results)) mcuBackup.canBus.engineTemperature = null;
            }

            if (mcuBackup.canBus.shiftGearPosition != null && (mcuCurrentData.canBus == null ||
                    !Objects.equals(mcuBackup.canBus.shiftGearPosition, mcuCurrentData.canBus.shiftGearPosition))) {
                results.add(writeCanBusShiftGearPositionSettings(mcuBackup.canBus.shiftGearPosition));
                if (isLastResultFullSuccess(results)) mcuBackup.canBus.shiftGearPosition = null;
            }

            if (mcuBackup.canBus.ptoState != null && (mcuCurrentData.canBus == null ||
                    !Objects.equals(mcuBackup.canBus.ptoState, mcuCurrentData.canBus.ptoState))) {
                results.add(writeCanBusPtoStateSettings(mcuBackup.canBus.ptoState));
                if (isLastResultFullSuccess(results)) mcuBackup.canBus.ptoState = null;
            }

            if (mcuBackup.canBus.fuelLevel != null && (mcuCurrentData.canBus == null ||
                    !Objects.equals(mcuBackup.canBus.fuelLevel, mcuCurrentData.canBus.fuelLevel))) {
                results.add(writeCanBusFuelLevelSettings(mcuBackup.canBus.fuelLevel));
                if (isLastResultFullSuccess(results)) mcuBackup.canBus.fuelLevel = null;
            }
        }

        // All five I/O modules are compared and written as one group, so a change in any module
        // rewrites every non-null module.
        if (mcuBackup.ioModules != null && !Objects.equals(mcuBackup.ioModules, mcuCurrentData.ioModules)) {
            results.add(writeIoModuleSettings(mcuBackup.ioModules));
            if (isLastResultFullSuccess(results)) mcuBackup.ioModules = null;
        }

        // Fuel level goes out as one FV byte command, so any difference rewrites all eleven bytes.
        if (mcuBackup.fuelLevelSettings != null && !Objects.equals(mcuBackup.fuelLevelSettings, mcuCurrentData.fuelLevelSettings)) {
            results.add(writeFuelLevelSettings(mcuBackup.fuelLevelSettings));
            if (isLastResultFullSuccess(results)) mcuBackup.fuelLevelSettings = null;
        }

        if (mcuBackup.ehrControllerSettings != null && !Objects.equals(mcuBackup.ehrControllerSettings, mcuCurrentData.ehrControllerSettings)) {
            results.add(writeEhrControllerSettings(mcuBackup.ehrControllerSettings));
            if (isLastResultFullSuccess(results)) mcuBackup.ehrControllerSettings = null;
        }

        // Calc overall write result: false at start, true - if all writes successful
        Boolean writeSuccess = false;

        // A null result, meaning partial success, counts as some success but not as full success.
        // Example: results true, null, false give allWritesSuccessful false and anySuccessWrite
        // true, so the method returns null; results false, false return false. With no results,
        // because nothing differed, the method returns true.
        boolean allWritesSuccessful = true;
        boolean anySuccessWrite = false;
        for (Boolean res : results) {
            allWritesSuccessful &= res != null && res;
            if (res == null || res) anySuccessWrite = true;
        }

        if (allWritesSuccessful) // all writes were success
            writeSuccess = true;
        else if (anySuccessWrite) // not all writs success and not all fails
            writeSuccess = null; // partially success

        return writeSuccess;
    }

    /**
     * Six text requests run in turn; an unanswered or non-numeric answer leaves only its own field
     * null rather than failing the whole group. The three enum fields are converted from the
     * integer replies.
     */
    public AngleSensorSettings readAngleSensorSettings() {
        return readSettings(() -> {
            AngleSensorSettings settings = new AngleSensorSettings();
            settings.centerPosition = requestIntegerValue("ZP");
            settings.maxLeftPosition = requestIntegerValue("ML");
            settings.maxRightPosition = requestIntegerValue("MR");
            settings.controlDeviceType = AngleSensorSettings.DeviceType.valueOf(requestIntegerValue("DT"));
            settings.sensorType = AngleSensorSettings.SensorType.valueOf(requestIntegerValue("ST"));
            settings.polarityConversion = AngleSensorSettings.PolarityConversion.valueOf(requestIntegerValue("RR"));
            return settings;
        });
    }

    /**
     * Same pattern as every group writer below: a null group counts as written, a null field is
     * skipped by postValue and counts as success, and enum fields go out as their numeric value.
     */
    public Boolean writeAngleSensorSettings(AngleSensorSettings src) {
        if (src == null) return true;
        // All six postValue calls run before getWriteResult combines them, so a failed field does
        // not stop the fields after it.
        return writeSettings(() -> getWriteResult(
                postValue("ZP", src.centerPosition),
                postValue("ML", src.maxLeftPosition),
                postValue("MR", src.maxRightPosition),
                postValue("DT", src.controlDeviceType != null ? src.controlDeviceType.value : null),
                postValue("ST", src.sensorType != null ? src.sensorType.value : null),
                postValue("RR", src.polarityConversion != null ? src.polarityConversion.value : null)
        ));
    }

    /**
     * Folds per-field outcomes into three states: true when every write succeeded, null when at
     * least one succeeded and at least one failed, false when none succeeded. Example: (true,
     * false, true) gives null; (false, false) gives false. With no arguments it returns true.
     */
    public Boolean getWriteResult(boolean... writesSuccess) {
        boolean allWritesSuccessful = true;
        boolean anySuccessWrite = false;
        for (boolean res : writesSuccess) {
            allWritesSuccessful &= res;
            if (res) anySuccessWrite = true;
        }

        // Calc overall write result: false at start
        Boolean writeSuccess = false;

        if (allWritesSuccessful) // all writes were success
            writeSuccess = true;
        else if (anySuccessWrite) // not all writs success and not all fails
            writeSuccess = null; // partially success

        return writeSuccess;
    }

    /**
     * True only when the newest entry is Boolean.TRUE; a null (partial) or false entry keeps the
     * group in mcuBackup for another attempt. An empty list gives false.
     */
    private boolean isLastResultFullSuccess(List<Boolean> results) {
        if (results == null || results.isEmpty()) return false;
        return results.get(results.size() - 1) != null && results.get(results.size() - 1);
    }

    public SteeringWheelDriveSettings readSteeringWheelDriveSettings() {
        return readSettings(() -> {
            SteeringWheelDriveSettings settings = new SteeringWheelDriveSettings();
            settings.driveSpeed = requestIntegerValue("PS");
            settings.driveTorqueLevel = requestIntegerValue("PA");
            settings.torqueOverloadLimit = requestIntegerValue("MP");
            return settings;
        });
    }

    public Boolean writeSteeringWheelDriveSettings(SteeringWheelDriveSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("PS", src.driveSpeed),
                postValue("PA", src.driveTorqueLevel),
                postValue("MP", src.torqueOverloadLimit)
        ));
    }

    /**
     * VC comes back as an integer and any non-zero value reads as true; the writer sends it as 1
     * or 0 and checks that the echo parses to the same digit.
     */
    public SteeringValveSettings readSteeringValveSettings() {
        return readSettings(() -> {
            SteeringValveSettings settings = new SteeringValveSettings();
            settings.aMin = requestIntegerValue("VA");
            settings.bMin = requestIntegerValue("VB");
            settings.abMax = requestIntegerValue("VM");
            settings.pGain = requestIntegerValue("VP");
            settings.hydraulicCircuitSwitchValveEnabled = requestBooleanValue("VC");
            return settings;
        });
    }

    public Boolean writeSteeringValveSettings(SteeringValveSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("VA", src.aMin),
                postValue("VB", src.bMin),
                postValue("VM", src.abMax),
                postValue("VP", src.pGain),
                postValue("VC", src.hydraulicCircuitSwitchValveEnabled)
        ));
    }

    public LineAssistSettings readLineAssistSettings() {
        return readSettings(() -> {
            LineAssistSettings settings = new LineAssistSettings();
            settings.gain = requestIntegerValue("GN");
            settings.characteristic = requestIntegerValue("CH");
            settings.blankSpaceTime = requestIntegerValue("BS");
            settings.potentiometerForCorrectionEnabled = requestBooleanValue("PC");
            return settings;
        });
    }

    public Boolean writeLineAssistSettings(LineAssistSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("GN", src.gain),
                postValue("CH", src.characteristic),
                postValue("BS", src.blankSpaceTime),
                postValue("PC", src.potentiometerForCorrectionEnabled)
        ));
    }

    public LineFollowingSettings readLineFollowingSettings() {
        return readSettings(() -> {
            LineFollowingSettings settings = new LineFollowingSettings();
            settings.axlesDistance = requestIntegerValue("ZD");
            settings.lookAheadDistance = requestIntegerValue("ZA");
            settings.leftTurn15Degree = requestIntegerValue("ZL");
            settings.rightTurn15Degree = requestIntegerValue("ZR");
            return settings;
        });
    }

    public Boolean writeLineFollowingSettings(LineFollowingSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("ZD", src.axlesDistance),
                postValue("ZA", src.lookAheadDistance),
                postValue("ZL", src.leftTurn15Degree),
                postValue("ZR", src.rightTurn15Degree)
        ));
    }

    public SafetyZoneSettings readSafetyZoneSettings() {
        return readSettings(() -> {
            SafetyZoneSettings settings = new SafetyZoneSettings();
            settings.alertZoneWidth = requestIntegerValue("AW");
            settings.alertZoneRange = requestIntegerValue("AR");
            settings.stopZoneWidth = requestIntegerValue("SW");
            settings.stopZoneRange = requestIntegerValue("SR");
            settings.obstacleSize = requestIntegerValue("OS");
            settings.enabled = requestBooleanValue("SZ");
            return settings;
        });
    }

    public Boolean writeSafetyZoneSettings(SafetyZoneSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("AW", src.alertZoneWidth),
                postValue("AR", src.alertZoneRange),
                postValue("SW", src.stopZoneWidth),
                postValue("SR", src.stopZoneRange),
                postValue("OS", src.obstacleSize),
                postValue("SZ", src.enabled)
        ));
    }

    public OpticalSensorSettings readOpticalSensorSettings() {
        return readSettings(() -> {
            OpticalSensorSettings settings = new OpticalSensorSettings();
            settings.reflectionThreshold = requestIntegerValue("LS");
            settings.sensorPositionOffset = requestIntegerValue("LO");
            settings.sensorAdaptationValue = requestIntegerValue("LD");
            return settings;
        });
    }

    public Boolean writeOpticalSensorSettings(OpticalSensorSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("LS", src.reflectionThreshold),
                postValue("LO", src.sensorPositionOffset),
                postValue("LD", src.sensorAdaptationValue)
        ));
    }

    public ClutchDriveSettings readClutchDriveSettings() {
        return readSettings(() -> {
            ClutchDriveSettings settings = new ClutchDriveSettings();
            settings.depressedPosition = requestIntegerValue("C1");
            settings.pressedPosition = requestIntegerValue("C2");
            settings.softStartPosition = requestIntegerValue("C3");
            return settings;
        });
    }

    public Boolean writeClutchDriveSettings(ClutchDriveSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("C1", src.depressedPosition),
                postValue("C2", src.pressedPosition),
                postValue("C3", src.softStartPosition)
        ));
    }

    /**
     * This is the group readMcuSettings checks for presence, so at least one of B1, B2 and B8 must
     * answer for a full read to go on.
     */
    public BrakeDriveSettings readBrakeDriveSettings() {
        return readSettings(() -> {
            BrakeDriveSettings settings = new BrakeDriveSettings();
            settings.depressedPosition = requestIntegerValue("B1");
            settings.pressedPosition = requestIntegerValue("B2");
            settings.brakingSpeed = requestIntegerValue("B8");
            return settings;
        });
    }

    public Boolean writeBrakeDriveSettings(BrakeDriveSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("B1", src.depressedPosition),
                postValue("B2", src.pressedPosition),
                postValue("B8", src.brakingSpeed)
        ));
    }

    public TransmissionDriveSettings readTransmissionDriveSettings() {
        return readSettings(() -> {
            TransmissionDriveSettings settings = new TransmissionDriveSettings();
            settings.unpressedPosition = requestIntegerValue("T1");
            settings.readyToGoPosition = requestIntegerValue("T2");
            settings.maxForwardPosition = requestIntegerValue("T3");
            settings.stoppingSpeed = requestIntegerValue("T7");
            return settings;
        });
    }

    public Boolean writeTransmissionDriveSettings(TransmissionDriveSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("T1", src.unpressedPosition),
                postValue("T2", src.readyToGoPosition),
                postValue("T3", src.maxForwardPosition),
                postValue("T7", src.stoppingSpeed)
        ));
    }

    public AccelerationDriveSettings readAccelerationDriveSettings() {
        return readSettings(() -> {
            AccelerationDriveSettings settings = new AccelerationDriveSettings();
            settings.minimumPosition = requestIntegerValue("G1");
            settings.maximumPosition = requestIntegerValue("G2");
            return settings;
        });
    }

    public Boolean writeAccelerationDriveSettings(AccelerationDriveSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("G1", src.minimumPosition),
                postValue("G2", src.maximumPosition)
        ));
    }

    /**
     * Mixes text replies for AF and KC with a byte reply for VT; the VT request is a nested
     * readSettingsFromBytes that runs inside this readSettings.
     */
    public McuSettings readMcuSettings() {
        return readSettings(() -> {
            McuSettings settings = new McuSettings();
            settings.automaticPowerOff = requestBooleanValue("AF");
            settings.tractorKeyswitchCheck = requestBooleanValue("KC");
            settings.minimumVoltageThreshold = readMinimumVoltageThresholdValue();
            return settings;
        });
    }

    /**
     * Decodes the first two reply bytes as base-255 hundredths; a one-byte reply gives null
     * through readDoubleValue.
     */
    public Double readMinimumVoltageThresholdValue() {
        return readSettingsFromBytes("VT", () -> readDoubleValue(responseBytes, 0));
    }

    /**
     * VT is sent as the two-byte encoding and checked against the echoed bytes; a null threshold
     * encodes to null and is not sent.
     */
    public Boolean writeMcuSettings(McuSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("AF", src.automaticPowerOff),
                postValue("KC", src.tractorKeyswitchCheck),
                postValue("VT", createMinimumVoltageThresholdValue(src))
        ));
    }

    /**
     * Method which uses for completing requests with byte values response
     *
     * @param command         tractor command
     * @param settingsCreator creator of setting class
     * @param <T>             type of tractor settings
     * @return new instance of type with read data or null on error
     */
    public <T> T readSettingsFromBytes(String command, Callable<T> settingsCreator) {
        // The creator reads the responseBytes field, so it must take what it needs from the reply
        // before any further request replaces it.
        this.command = command;
        // Only the byte reply is cleared here; response may still hold an older text reply.
        responseBytes = null;
        try {
            connectionService.addListener(this);

            // The listener is added before sending, so a reply that arrives quickly is still
            // delivered to onRead.
            sendRequest(command);
            synchronized (synchObject) {
                try {
                    // A reply that lands before this wait begins still sets responseBytes, so the
                    // check below finds it; only its notify is lost, and the thread waits out the
                    // timeout.
                    synchObject.wait(waitTime);
                } catch (InterruptedException ignored) {
                }
            }

            // Exactly one resend, with the longer wait; there are no further retries.
            if (responseBytes == null) {
                // repeat query
                sendRequest(command);
                synchronized (synchObject) {
                    try {
                        synchObject.wait(waitLongTime);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // An empty reply counts as no reply, so every creator can read byte 0 without a length
            // check.
            if (responseBytes == null || responseBytes.length < 1) return null;

            try {
                // Any exception from the creator, such as an index past the end of a short reply,
                // is swallowed and the read yields null.
                return settingsCreator.call();
            } catch (Exception ignored) {
            }
            return null;
        } finally {
            // Clearing command makes onRead drop late replies to this request.
            connectionService.removeListener(this);
            this.command = null;
        }
    }

    /**
     * Encodes the threshold in hundredths as a low byte (value mod 255) followed by a high byte
     * (value / 255). The base is 255, not 256, and readDoubleValue decodes with the same base. For
     * example, 11.5 V gives 1150, which becomes 130 and 4, and 130 + 4 × 255 = 1150. Hundredths
     * are rounded, so 10.2 V (1019.99… as a double) is sent as 1020.
     */
    public static byte[] createMinimumVoltageThresholdValue(McuSettings settings) {
        // A null group or threshold returns null, which postValue treats as nothing to send.
        if (settings == null || settings.minimumVoltageThreshold == null) return null;

        return new byte[]{
                (byte) ((int) Math.round(settings.minimumVoltageThreshold * 100) % 255),
                (byte) ((int) Math.round(settings.minimumVoltageThreshold * 100) / 255)
        };
    }

    /**
     * The low four bits of byte 0 carry the action; the bytes after it hold two or three values of
     * two bytes each, chosen by the numeric action value. Example: a reply 2, 44, 1, 15, 4 gives
     * action 2 with (44 + 1 × 255) / 100 = 2.99 and (15 + 4 × 255) / 100 = 10.35. A reply too
     * short for a value leaves that value null.
     */
    public EmulatorChannelSettings readEmulatorChannelSettings(int number) {
        return readSettingsFromBytes("Y" + number, () -> {
            EmulatorChannelSettings settings = new EmulatorChannelSettings();
            // The high four bits of byte 0 are masked away before the action is looked up.
            settings.action = EmulatorChannelSettings.Action.valueOf(byteToUnsignedInt((byte) (responseBytes[0] & 0xf)));

            // When valueOf yields null the channel is returned with only a null action.
            if (settings.action != null) {
                // Action values outside 1 to 6 match no case and leave every value field null.
                switch (settings.action.value) {
                    case 2: {
                        settings.hitchLowPositionValue = readDoubleValue(responseBytes, 1);
                        settings.hitchHighPositionValue = readDoubleValue(responseBytes, 3);
                    }
                    break;
                    case 3: {
                        settings.accelerationLowRpmValue = readDoubleValue(responseBytes, 1);
                        settings.accelerationHighRpmValue = readDoubleValue(responseBytes, 3);
                    }
                    break;
                    case 5: {
                        settings.accelerationThresholdVoltage = readDoubleValue(responseBytes, 1);
                        settings.accelerationUnderThresholdVoltage = readDoubleValue(responseBytes, 3);
                        settings.accelerationAboveThresholdVoltage = readDoubleValue(responseBytes, 5);
                    }
                    break;
                    case 4: {
                        settings.hitchFendtUpValue = readDoubleValue(responseBytes, 1);
                        settings.hitchFendtStopValue = readDoubleValue(responseBytes, 3);
                        settings.hitchFendtDownValue = readDoubleValue(responseBytes, 5);
                    }
                    break;
                    // Action 1 has an optional eighth byte: bit 0 is the neutral position check
                    // and bits 1 to 3 the special execution value. Example: byte 7 equal to 7
                    // gives check true and special execution 3. A reply of seven bytes or fewer
                    // leaves both null.
                    case 1: {
                        settings.nValue = readDoubleValue(responseBytes, 1);
                        settings.fValue = readDoubleValue(responseBytes, 3);
                        settings.rValue = readDoubleValue(responseBytes, 5);
                        settings.neutralPositionCheckEnabled = responseBytes.length > 7 ?
                                byteToUnsignedInt((byte) (responseBytes[7] & 1)) != 0 : null;
                        settings.specialExecution = responseBytes.length > 7 ?
                                EmulatorChannelSettings.SpecialExecution.valueOf(byteToUnsignedInt((byte) ((responseBytes[7] & 0xe) >> 1))) : null;
                    }
                    break;
                    case 6: {
                        settings.seatedVoltage = readDoubleValue(responseBytes, 1);
                        settings.notSeatedVoltage = readDoubleValue(responseBytes, 3);
                    }
                    break;
                }
            }

            return settings;
        });
    }

    /**
     * When createEmulatorChannelValue returns null, postValue sends nothing and returns true, so
     * the channel counts as fully written and writeMcuSettings removes it from the backup.
     */
    public Boolean writeEmulatorChannelSettings(EmulatorChannelSettings src, int number) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("Y" + number, createEmulatorChannelValue(src))
        ));
    }

    /**
     * Builds the Y command payload: byte 0 is the low four bits of the action value, followed by
     * one low/high base-255 pair of hundredths per value, in the order readEmulatorChannelSettings
     * decodes them. Actions that check their values return null when any is missing, so an
     * incomplete channel is not sent.
     */
    public static byte[] createEmulatorChannelValue(EmulatorChannelSettings settings) {
        if (settings == null || settings.action == null) return null;

        switch (settings.action) {
            case NOT_SET:
            case DETUZ_FAHR_TTV_JOY:
            case FENDT_GEN3_SEAT_SENSOR:
                // These three actions carry no values, so the payload is the single action byte.
                return new byte[]{(byte) (settings.action.value & 0xf)};
            case REAR_HITCH:
                // Example: a low position of 2.5 becomes 250, sent as 250 and 0; a high position
                // of 10.35 becomes 1035, sent as 15 and 4.
                if (missing(settings.hitchLowPositionValue) || missing(settings.hitchHighPositionValue)) return null;

                return new byte[]{
                        (byte) (settings.action.value & 0xf),
                        (byte) (settings.hitchLowPositionValue != null ? (int) Math.round(settings.hitchLowPositionValue * 100) % 255 : 0),
                        (byte) (settings.hitchLowPositionValue != null ? (int) Math.round(settings.hitchLowPositionValue * 100) / 255 : 0),
                        (byte) (settings.hitchHighPositionValue != null ? (int) Math.round(settings.hitchHighPositionValue * 100) % 255 : 0),
                        (byte) (settings.hitchHighPositionValue != null ? (int) Math.round(settings.hitchHighPositionValue * 100) / 255 : 0)
                };
            case ACCELERATION_LEVER:
                if (missing(settings.accelerationLowRpmValue) || missing(settings.accelerationHighRpmValue)) return null;

                return new byte[]{
                        (byte) (settings.action.value & 0xf),
                        (byte) (settings.accelerationLowRpmValue != null ? (int) Math.round(settings.accelerationLowRpmValue * 100) % 255 : 0),
                        (byte) (settings.accelerationLowRpmValue != null ? (int) Math.round(settings.accelerationLowRpmValue * 100) / 255 : 0),
                        (byte) (settings.accelerationHighRpmValue != null ? (int) Math.round(settings.accelerationHighRpmValue * 100) % 255 : 0),
                        (byte) (settings.accelerationHighRpmValue != null ? (int) Math.round(settings.accelerationHighRpmValue * 100) / 255 : 0)
                };
            // No missing check here: a null voltage goes out as 0, 0, and so does NaN, since
            // Math.round of NaN is 0.
            case ACCELERATION_LEVER_THRESHOLD:
                return new byte[]{
                        (byte) (settings.action.value & 0xf),
                        (byte) (settings.accelerationThresholdVoltage != null ? (int) Math.round(settings.accelerationThresholdVoltage * 100) % 255 : 0),
                        (byte) (settings.accelerationThresholdVoltage != null ? (int) Math.round(settings.accelerationThresholdVoltage * 100) / 255 : 0),
                        (byte) (settings.accelerationUnderThresholdVoltage != null ? (int) Math.round(settings.accelerationUnderThresholdVoltage * 100) % 255 : 0),
                        (byte) (settings.accelerationUnderThresholdVoltage != null ? (int) Math.round(settings.accelerationUnderThresholdVoltage * 100) / 255 : 0),
                        (byte) (settings.accelerationAboveThresholdVoltage != null ? (int) Math.round(settings.accelerationAboveThresholdVoltage * 100) % 255 : 0),
                        (byte) (settings.accelerationAboveThresholdVoltage != null ? (int) Math.round(settings.accelerationAboveThresholdVoltage * 100) / 255 : 0)
                };
            case REAR_HITCH_LEVER_FENDT:
                if (missing(settings.hitchFendtUpValue) || missing(settings.hitchFendtStopValue) || missing(settings.hitchFendtDownValue))
                    return null;

                return new byte[]{
                        (byte) (settings.action.value & 0xf),
                        (byte) (settings.hitchFendtUpValue != null ? (int) Math.round(settings.hitchFendtUpValue * 100) % 255 : 0),
                        (byte) (settings.hitchFendtUpValue != null ? (int) Math.round(settings.hitchFendtUpValue * 100) / 255 : 0),
                        (byte) (settings.hitchFendtStopValue != null ? (int) Math.round(settings.hitchFendtStopValue * 100) % 255 : 0),
                        (byte) (settings.hitchFendtStopValue != null ? (int) Math.round(settings.hitchFendtStopValue * 100) / 255 : 0),
                        (byte) (settings.hitchFendtDownValue != null ? (int) Math.round(settings.hitchFendtDownValue * 100) % 255 : 0),
                        (byte) (settings.hitchFendtDownValue != null ? (int) Math.round(settings.hitchFendtDownValue * 100) / 255 : 0)
                };
            // Electric reverse picks among three layouts: eight bytes with a flag byte built from
            // the neutral check and the special execution, eight bytes carrying only the special
            // execution when the check is null, or seven bytes when both are null.
            case ELECTRIC_REVERS:
                if (missing(settings.nValue) || missing(settings.fValue) || missing(settings.rValue)) return null;

                if (settings.neutralPositionCheckEnabled != null) {
                    // Flag byte: bit 0 is the check and bits 1 to 3 the special execution value
                    // masked to three bits. Example: check true and special execution 3 give 1 | 6
                    // = 7.
                    return new byte[]{
                            (byte) (settings.action.value & 0xf),
                            (byte) (settings.nValue != null ? (int) Math.round(settings.nValue * 100) % 255 : 0),
                            (byte) (settings.nValue != null ? (int) Math.round(settings.nValue * 100) / 255 : 0),
                            (byte) (settings.fValue != null ? (int) Math.round(settings.fValue * 100) % 255 : 0),
                            (byte) (settings.fValue != null ? (int) Math.round(settings.fValue * 100) / 255 : 0),
                            (byte) (settings.rValue != null ? (int) Math.round(settings.rValue * 100) % 255 : 0),
                            (byte) (settings.rValue != null ? (int) Math.round(settings.rValue * 100) / 255 : 0),
                            (byte) (((settings.neutralPositionCheckEnabled ? 1 : 0) & 1) |
                                    (settings.specialExecution != null ? ((settings.specialExecution.value & 7) << 1) : 0))
                    };
                } else if (settings.specialExecution != null) {
                    return new byte[]{
                            (byte) (settings.action.value & 0xf),
                            (byte) (settings.nValue != null ? (int) Math.round(settings.nValue * 100) % 255 : 0),
                            (byte) (settings.nValue != null ? (int) Math.round(settings.nValue * 100) / 255 : 0),
                            (byte) (settings.fValue != null ? (int) Math.round(settings.fValue * 100) % 255 : 0),
                            (byte) (settings.fValue != null ? (int) Math.round(settings.fValue * 100) / 255 : 0),
                            (byte) (settings.rValue != null ? (int) Math.round(settings.rValue * 100) % 255 : 0),
                            (byte) (settings.rValue != null ? (int) Math.round(settings.rValue * 100) / 255 : 0),
                            (byte) ((settings.specialExecution.value & 7) << 1)
                    };
                } else {
                    return new byte[]{
                            (byte) (settings.action.value & 0xf),
                            (byte) (settings.nValue != null ? (int) Math.round(settings.nValue * 100) % 255 : 0),
                            (byte) (settings.nValue != null ? (int) Math.round(settings.nValue * 100) / 255 : 0),
                            (byte) (settings.fValue != null ? (int) Math.round(settings.fValue * 100) % 255 : 0),
                            (byte) (settings.fValue != null ? (int) Math.round(settings.fValue * 100) / 255 : 0),
                            (byte) (settings.rValue != null ? (int) Math.round(settings.rValue * 100) % 255 : 0),
                            (byte) (settings.rValue != null ? (int) Math.round(settings.rValue * 100) / 255 : 0)
                    };
                }
            // Like the threshold case, the seat sensor voltages are not checked, so null or NaN is
            // sent as 0, 0.
            case SEAT_SENSOR:
                return new byte[]{
                        (byte) (settings.action.value & 0xf),
                        (byte) (settings.seatedVoltage != null ? (int) Math.round(settings.seatedVoltage * 100) % 255 : 0),
                        (byte) (settings.seatedVoltage != null ? (int) Math.round(settings.seatedVoltage * 100) / 255 : 0),
                        (byte) (settings.notSeatedVoltage != null ? (int) Math.round(settings.notSeatedVoltage * 100) % 255 : 0),
                        (byte) (settings.notSeatedVoltage != null ? (int) Math.round(settings.notSeatedVoltage * 100) / 255 : 0)
                };
        }

        // Any action not named in the switch yields null and is therefore not sent.
        return null;
    }

    /** The channel screen marks a value it has not read or been given as NaN: missing, as null. */
    private static boolean missing(Double value) {
        return value == null || value.isNaN();
    }

    /**
     * Needs at least four bytes, one per button in A to D order; a shorter reply returns a group
     * with all four functions null rather than null itself.
     */
    public AbcdButtonsSettings readAbcdButtonsSettings() {
        return readSettingsFromBytes("KX", () -> {
            AbcdButtonsSettings settings = new AbcdButtonsSettings();
            if (responseBytes.length >= 4) {
                settings.buttonAFunction = AbcdButtonsSettings.ButtonFunction.valueOf(byteToUnsignedInt(responseBytes[0]));
                settings.buttonBFunction = AbcdButtonsSettings.ButtonFunction.valueOf(byteToUnsignedInt(responseBytes[1]));
                settings.buttonCFunction = AbcdButtonsSettings.ButtonFunction.valueOf(byteToUnsignedInt(responseBytes[2]));
                settings.buttonDFunction = AbcdButtonsSettings.ButtonFunction.valueOf(byteToUnsignedInt(responseBytes[3]));
            }
            return settings;
        });
    }

    /**
     * A null function is sent as NOT_SET, so the command always carries four bytes and the echo is
     * compared on those four.
     */
    public Boolean writeAbcdButtonsSettings(AbcdButtonsSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("KX", new byte[]{
                        (byte) (src.buttonAFunction != null ? src.buttonAFunction : AbcdButtonsSettings.ButtonFunction.NOT_SET).value,
                        (byte) (src.buttonBFunction != null ? src.buttonBFunction : AbcdButtonsSettings.ButtonFunction.NOT_SET).value,
                        (byte) (src.buttonCFunction != null ? src.buttonCFunction : AbcdButtonsSettings.ButtonFunction.NOT_SET).value,
                        (byte) (src.buttonDFunction != null ? src.buttonDFunction : AbcdButtonsSettings.ButtonFunction.NOT_SET).value
                })
        ));
    }

    /**
     * Each output takes two bytes, up to eight pairs. Only when the reply has at least 16 bytes
     * are bits 6 and 7 of a pair's second byte added to its index, as 0, 4, 8 or 12; a shorter
     * reply uses just the low two bits of the first byte, so it can fill only outputs 1 to 4.
     * Example: the pair 0x05, 0x40 in a long reply gives 1 + 4 = 5, which lands in output6.
     */
    public PowerOutputsSettings readPowerOutputsSettings() {
        return readSettingsFromBytes("PX", () -> {
            PowerOutputsSettings groupSettings = new PowerOutputsSettings();
            boolean additionBytes = responseBytes.length >= 4 * 4;
            for (int i = 0; i < 4 * 4; i += 2) {
                // An odd trailing byte still reaches readPowerOutputSettings, which returns null
                // because its pair is incomplete.
                if (responseBytes.length <= i) break;

                int outputIndex;
                if (additionBytes)
                    outputIndex = ((responseBytes[i] & 3 & 0xFF) + ((responseBytes[i + 1] & 0xC0) >> 4 & 0xFF));
                else
                    outputIndex = (responseBytes[i] & 3 & 0xFF);

                // Indexes 8 to 15, possible only in the long form, match no case and are dropped.
                switch (outputIndex) {
                    case 0:
                        groupSettings.output1 = readPowerOutputSettings(responseBytes, i);
                        break;
                    case 1:
                        groupSettings.output2 = readPowerOutputSettings(responseBytes, i);
                        break;
                    case 2:
                        groupSettings.output3 = readPowerOutputSettings(responseBytes, i);
                        break;
                    case 3:
                        groupSettings.output4 = readPowerOutputSettings(responseBytes, i);
                        break;
                    case 4:
                        groupSettings.output5 = readPowerOutputSettings(responseBytes, i);
                        break;
                    case 5:
                        groupSettings.output6 = readPowerOutputSettings(responseBytes, i);
                        break;
                    case 6:
                        groupSettings.output7 = readPowerOutputSettings(responseBytes, i);
                        break;
                    case 7:
                        groupSettings.output8 = readPowerOutputSettings(responseBytes, i);
                        break;
                }
            }
            return groupSettings;
        });
    }


    /**
     * Sends each output that encodes as its own PX command with no echo check, outputs 5 to 8 only
     * from firmware 17, then reads the whole group back and compares each sent output with
     * Objects.equals; an output that was not sent counts as matching. The comparison runs inside
     * writeSettings, so if the read-back returns null while any output was sent, the resulting
     * exception becomes false.
     */
    public Boolean writePowerOutputSettings(PowerOutputsSettings src, int firmwareVersionMajor) {
        if (src == null) return true;
        boolean output1Exists = false, output2Exists = false, output3Exists = false, output4Exists = false,
                output5Exists = false, output6Exists = false, output7Exists = false, output8Exists = false;

        byte[] data;
        data = createPowerOutputsSettingsValue(src.output1, 1);
        if (data != null) {
            output1Exists = true;
            // The result of each individual send is discarded; only the read-back decides the
            // outcome.
            postValue("PX", data, false);
        }
        data = createPowerOutputsSettingsValue(src.output2, 2);
        if (data != null) {
            output2Exists = true;
            postValue("PX", data, false);
        }
        data = createPowerOutputsSettingsValue(src.output3, 3);
        if (data != null) {
            output3Exists = true;
            postValue("PX", data, false);
        }
        data = createPowerOutputsSettingsValue(src.output4, 4);
        if (data != null) {
            output4Exists = true;
            postValue("PX", data, false);
        }
        if (firmwareVersionMajor >= 17) {
            data = createPowerOutputsSettingsValue(src.output5, 5);
            if (data != null) {
                output5Exists = true;
                postValue("PX", data, false);
            }
            data = createPowerOutputsSettingsValue(src.output6, 6);
            if (data != null) {
                output6Exists = true;
                postValue("PX", data, false);
            }
            data = createPowerOutputsSettingsValue(src.output7, 7);
            if (data != null) {
                output7Exists = true;
                postValue("PX", data, false);
            }
            data = createPowerOutputsSettingsValue(src.output8, 8);
            if (data != null) {
                output8Exists = true;
                postValue("PX", data, false);
            }

            PowerOutputsSettings savedSettings = readPowerOutputsSettings();

            // Copied into final locals because the lambda below may only capture effectively final
            // variables.
            boolean finalOutput1Exists = output1Exists;
            boolean finalOutput2Exists = output2Exists;
            boolean finalOutput3Exists = output3Exists;
            boolean finalOutput4Exists = output4Exists;
            boolean finalOutput5Exists = output5Exists;
            boolean finalOutput6Exists = output6Exists;
            boolean finalOutput7Exists = output7Exists;
            boolean finalOutput8Exists = output8Exists;
            return writeSettings(() -> getWriteResult(
                    finalOutput1Exists ? Objects.equals(src.output1, savedSettings.output1) : true,
                    finalOutput2Exists ? Objects.equals(src.output2, savedSettings.output2) : true,
                    finalOutput3Exists ? Objects.equals(src.output3, savedSettings.output3) : true,
                    finalOutput4Exists ? Objects.equals(src.output4, savedSettings.output4) : true,
                    finalOutput5Exists ? Objects.equals(src.output5, savedSettings.output5) : true,
                    finalOutput6Exists ? Objects.equals(src.output6, savedSettings.output6) : true,
                    finalOutput7Exists ? Objects.equals(src.output7, savedSettings.output7) : true,
                    finalOutput8Exists ? Objects.equals(src.output8, savedSettings.output8) : true
            ));
        } else {
            // Below firmware 17 only outputs 1 to 4 are sent and compared.
            PowerOutputsSettings savedSettings = readPowerOutputsSettings();

            boolean finalOutput1Exists = output1Exists;
            boolean finalOutput2Exists = output2Exists;
            boolean finalOutput3Exists = output3Exists;
            boolean finalOutput4Exists = output4Exists;
            return writeSettings(() -> getWriteResult(
                    finalOutput1Exists ? Objects.equals(src.output1, savedSettings.output1) : true,
                    finalOutput2Exists ? Objects.equals(src.output2, savedSettings.output2) : true,
                    finalOutput3Exists ? Objects.equals(src.output3, savedSettings.output3) : true,
                    finalOutput4Exists ? Objects.equals(src.output4, savedSettings.output4) : true
            ));
        }
    }

    /**
     * Returns null, meaning do not send, unless action and both states are set. Byte 0 is the
     * action shifted left two bits plus the low two bits of outputNumber − 1, so action values
     * above 63 lose their high bits. Byte 1 has bits 6 and 7 from the upper bits of outputNumber −
     * 1 for outputs 5 to 8, the inactive state in bits 3 to 5 and the active state in bits 0 to 2.
     * Example: output 6 with action 9, active 1 and inactive 2 gives 0x25 and 0x51.
     */
    public static byte[] createPowerOutputsSettingsValue(PowerOutputSettings settings, int outputNumber) {
        if (settings == null || settings.action == null || settings.activeState == null || settings.inactiveState == null)
            return null;

        return new byte[]{
                (byte) (((byte) (settings.action.value << 2)) | ((byte) ((outputNumber - 1) & 3))),
                (byte) (((byte) (outputNumber > 4 ? (((outputNumber - 1) & 0xC) << 4) : 0)) |
                        ((byte) ((((settings.inactiveState != null ? settings.inactiveState.value : 0) & 7) << 3))) |
                        ((byte) ((settings.activeState != null ? settings.activeState.value : 0) & 7)
                        ))
        };
    }

    /**
     * True for the fifteen action values listed, compared by their numeric value; any other number
     * gives false.
     */
    public static boolean isChildPowerOutputActive(int action) {
        return action == PowerOutputSettings.Action.NOT_SET.value ||
                action == PowerOutputSettings.Action.A_BUTTON.value ||
                action == PowerOutputSettings.Action.B_BUTTON.value ||
                action == PowerOutputSettings.Action.C_BUTTON.value ||
                action == PowerOutputSettings.Action.D_BUTTON.value ||
                action == PowerOutputSettings.Action.HALF_GEAR_SLOW.value ||
                action == PowerOutputSettings.Action.HALF_GEAR_FAST.value ||
                action == PowerOutputSettings.Action.PTO_ON.value ||
                action == PowerOutputSettings.Action.PTO_OFF.value ||
                action == PowerOutputSettings.Action.REAR_HITCH_WORK.value ||
                action == PowerOutputSettings.Action.REAR_HITCH_TRANSPORT.value ||
                action == PowerOutputSettings.Action.HALF_GEAR_SLOW_PLUS_A_BTN.value ||
                action == PowerOutputSettings.Action.HALF_GEAR_FAST_PLUS_B_BTN.value ||
                action == PowerOutputSettings.Action.REAR_HITCH_WORK_1_SEC.value ||
                action == PowerOutputSettings.Action.REAR_HITCH_TRANSPORT_1_SEC.value;
    }

    /**
     * Each DX reply byte describes one input, its low two bits naming the slot, and slot value 3
     * is ignored. For each byte position i it then sends I7, I8 or I9 and stores the scale factor
     * on input i + 1, chosen by position rather than by the slot bits; when that input is null the
     * scale factor is dropped.
     */
    public DigitalInputsSettings readDigitalInputsSettings() {
        return readSettingsFromBytes("DX", () -> {
            DigitalInputsSettings groupSettings = new DigitalInputsSettings();
            // the scale factor requests below replace responseBytes, so keep the DX answer
            byte[] inputBytes = responseBytes;
            for (int i = 0; i < 3; i++) {
                // At most three bytes are used; a shorter reply ends the loop early, so no scale
                // factor is requested for positions it lacks.
                if (inputBytes.length <= i) break;

                switch (3 & inputBytes[i] & 0xFF) {
                    case 0:
                        groupSettings.input1 = readDigitalInputSettings(inputBytes, i);
                        break;
                    case 1:
                        groupSettings.input2 = readDigitalInputSettings(inputBytes, i);
                        break;
                    case 2:
                        groupSettings.input3 = readDigitalInputSettings(inputBytes, i);
                        break;
                }

                int finalI = i;
                // Nested exchange: its finally clears command and removes the listener, but the
                // outer reply is already copied to inputBytes, so the outer read needs nothing
                // more from the connection. Its null return value is discarded; the scale factor
                // arrives through groupSettings.
                readSettingsFromBytes("I" + (6 + i + 1), () -> { // I7-9)
                    if (responseBytes.length > 1) {
                        // Example: bytes 235 and 3 give 235 + 3 × 255 = 1000. A one-byte reply
                        // sets nothing.
                        int scaleFactor = byteToUnsignedInt(responseBytes[0]) + byteToUnsignedInt(responseBytes[1]) * 255;
                        switch (finalI) {
                            case 0:
                                if (groupSettings.input1 != null) groupSettings.input1.scaleFactor = scaleFactor;
                                break;
                            case 1:
                                if (groupSettings.input2 != null) groupSettings.input2.scaleFactor = scaleFactor;
                                break;
                            case 2:
                                if (groupSettings.input3 != null) groupSettings.input3.scaleFactor = scaleFactor;
                                break;
                        }
                    }
                    return null;
                });
            }
            return groupSettings;
        });
    }

    /**
     * Sends each encodable input as its own DX command without an echo check, then the scale
     * factors with a check. It then reads the whole group back and compares each sent input, scale
     * factor included. A null input, as the read leaves for an undecoded slot, is skipped.
     */
    public Boolean writeDigitalInputsSettings(DigitalInputsSettings src) {
        if (src == null) return true;
        boolean input1Exists = false, input2Exists = false, input3Exists = false;

        // createDigitalInputSettingsValue returns null when the action or the high-level flag is
        // null, and such an input is neither sent nor compared.
        byte[] data = src.input1 == null ? null : createDigitalInputSettingsValue(src.input1.action != null ? src.input1.action.value : null, src.input1.activeStateOnHighLevel, 1);
        if (data != null) {
            input1Exists = true;
            postValue("DX", data, false);
        }
        data = src.input2 == null ? null : createDigitalInputSettingsValue(src.input2.action != null ? src.input2.action.value : null, src.input2.activeStateOnHighLevel, 2);
        if (data != null) {
            input2Exists = true;
            postValue("DX", data, false);
        }
        data = src.input3 == null ? null : createDigitalInputSettingsValue(src.input3.action != null ? src.input3.action.value : null, src.input3.activeStateOnHighLevel, 3);
        if (data != null) {
            input3Exists = true;
            postValue("DX", data, false);
        }

        // The outcomes of these echo checks are not collected; only the read-back comparison below
        // counts.
        if (src.input1 != null && src.input1.scaleFactor != null) postValue("I7", createDigitalInputScaleFactorValue(src.input1.scaleFactor));
        if (src.input2 != null && src.input2.scaleFactor != null) postValue("I8", createDigitalInputScaleFactorValue(src.input2.scaleFactor));
        if (src.input3 != null && src.input3.scaleFactor != null) postValue("I9", createDigitalInputScaleFactorValue(src.input3.scaleFactor));

        DigitalInputsSettings savedSettings = readDigitalInputsSettings();

        boolean finalInput1Exists = input1Exists;
        boolean finalInput2Exists = input2Exists;
        boolean finalInput3Exists = input3Exists;
        return writeSettings(() -> getWriteResult(
                finalInput1Exists ? Objects.equals(src.input1, savedSettings.input1) : true,
                finalInput2Exists ? Objects.equals(src.input2, savedSettings.input2) : true,
                finalInput3Exists ? Objects.equals(src.input3, savedSettings.input3) : true
        ));
    }

    /**
     * One byte: bit 7 is the high-level flag, bits 2 to 6 the action masked to five bits, bits 0
     * and 1 inputNumber − 1. Example: action 5 on input 2, active on high level, gives 128 | 20 |
     * 1 = 149.
     */
    public static byte[] createDigitalInputSettingsValue(Integer action, Boolean activeStateOnHighLevel, int inputNumber) {
        if (action == null || activeStateOnHighLevel == null) return null;

        return new byte[]{
                (byte) (((byte) ((action & 0x1f) << 2)) | ((byte) (inputNumber - 1)) |
                        (byte) ((activeStateOnHighLevel != null && activeStateOnHighLevel ? 1 : 0) << 7))
        };
    }

    /**
     * Same base-255 low/high split as the voltage fields. Example: 1000 becomes 235 and 3, and 235
     * + 3 × 255 = 1000.
     */
    public static byte[] createDigitalInputScaleFactorValue(Integer scaleFactor) {
        if (scaleFactor == null) return null;

        return new byte[]{
                (byte) (scaleFactor % 255),
                (byte) (scaleFactor / 255)
        };
    }

    /**
     * Below firmware 17 this returns null without sending anything.
     */
    public SystemComponentsSettings readSystemComponents(int firmwareVersionMajor) {
        if (firmwareVersionMajor < 17) return null; // not expected command

        return readSettingsFromBytes("DL", () -> { // minimal firmware version for DL command is 17
            SystemComponentsSettings settings = new SystemComponentsSettings();
            updateSystemComponentsSettings(settings, responseBytes);
            return settings;
        });
    }

    /**
     * Bits 0 to 7 of the first byte set eight presence flags in the order listed; the aux emulator
     * flag is bit 0 of an optional second byte and is false when that byte is absent. A null or
     * empty array leaves settings unchanged.
     */
    public static void updateSystemComponentsSettings(SystemComponentsSettings settings, byte[] answerBytes) {
        if (answerBytes == null || answerBytes.length == 0) return;

        settings.clutchDrivePresent = (answerBytes[0] & 1) != 0;
        settings.brakeDrivePresent = (answerBytes[0] & 2) != 0;
        settings.transmissionDrivePresent = (answerBytes[0] & 4) != 0;
        settings.accelerationDrivePresent = (answerBytes[0] & 8) != 0;
        settings.ehrControllerPresent = (answerBytes[0] & 16) != 0;
        settings.steeringWheelDrivePresent = (answerBytes[0] & 32) != 0;
        settings.opticalSensorPresent = (answerBytes[0] & 64) != 0;
        settings.bumperControllerPresent = (answerBytes[0] & 128) != 0;
        settings.auxEmulatorPresent = answerBytes.length > 1 && (answerBytes[1] & 1) != 0;
    }

    /**
     * Both bytes go out as one DL command and the echo is compared on them.
     */
    public Boolean writeSystemComponentsSettings(SystemComponentsSettings src) {
        if (src == null) return true;
        byte[] data = createSystemComponentsSettingsValue(src);
        if (data == null || data.length == 0) return true;

        return writeSettings(() -> getWriteResult(
                postValue("DL", data)
        ));
    }

    /**
     * Inverse of updateSystemComponentsSettings. The shift binds tighter than |, so each flag
     * lands on its own bit; a null aux emulator flag is sent as 0. Example: only clutch and brake
     * present give 0x03 and 0x00.
     */
    public static byte[] createSystemComponentsSettingsValue(SystemComponentsSettings src) {
        if (src == null) return null;

        return new byte[]{
                (byte) (
                        (src.clutchDrivePresent ? 1 : 0) |
                                (src.brakeDrivePresent ? 1 : 0) << 1 |
                                (src.transmissionDrivePresent ? 1 : 0) << 2 |
                                (src.accelerationDrivePresent ? 1 : 0) << 3 |
                                (src.ehrControllerPresent ? 1 : 0) << 4 |
                                (src.steeringWheelDrivePresent ? 1 : 0) << 5 |
                                (src.opticalSensorPresent ? 1 : 0) << 6 |
                                (src.bumperControllerPresent ? 1 : 0) << 7
                ),
                (byte) (src.auxEmulatorPresent != null && src.auxEmulatorPresent ? 1 : 0)
        };
    }

    /**
     * Bus speed is exchanged through valueOfLabel and labelValue rather than valueOf and value
     * like the other two enums.
     */
    public CanBusSettings readCanBusSettings() {
        return readSettings(() -> {
            CanBusSettings settings = new CanBusSettings();
            settings.connectionChecking = CanBusSettings.CanBusConnectionChecking.valueOf(requestIntegerValue("CM"));
            settings.busSpeed = CanBusSettings.CanBusSpeed.valueOfLabel(requestIntegerValue("CS"));
            settings.idType = CanBusSettings.IdType.valueOf(requestIntegerValue("CI"));
            return settings;
        });
    }

    public Boolean writeCanBusSettings(CanBusSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("CM", src.connectionChecking != null ? src.connectionChecking.value : null),
                postValue("CS", src.busSpeed != null ? src.busSpeed.labelValue : null),
                postValue("CI", src.idType != null ? src.idType.value : null)
        ));
    }

    /**
     * The frame id comes from a byte request decoded to hex; the other fields are text integers.
     */
    public CanBusVehicleSpeedSettings readCanBusVehicleSpeedSettings() {
        return readSettings(() -> {
            CanBusVehicleSpeedSettings settings = new CanBusVehicleSpeedSettings();
            settings.frameId = readHexString("VF");
            settings.leastSignificantByte = requestIntegerValue("VL");
            settings.mostSignificantByte = requestIntegerValue("VH");
            settings.scale = requestIntegerValue("VK");
            settings.speedLimit = CanBusVehicleSpeedSettings.SpeedLimit.valueOf(requestIntegerValue("VR"));
            return settings;
        });
    }

    /**
     * A null speed limit is sent as NOT_SET instead of being skipped, so VR is always written.
     */
    public Boolean writeCanBusVehicleSpeedSettings(CanBusVehicleSpeedSettings src) {
        if (src == null) return true;
        // fromHexString turns a null or empty frame id into four zero bytes, so the frame id is
        // always sent; a non-hex character makes parseInt throw, and writeSettings then returns
        // false for the whole group. The other CAN bus writers below behave the same way.
        return writeSettings(() -> getWriteResult(
                postValue("VF", fromHexString(src.frameId)),
                postValue("VL", src.leastSignificantByte),
                postValue("VH", src.mostSignificantByte),
                postValue("VK", src.scale),
                postValue("VR", (src.speedLimit != null ? src.speedLimit : CanBusVehicleSpeedSettings.SpeedLimit.NOT_SET).value)
        ));
    }

    public CanBusFuelLevelSettings readCanBusFuelLevelSettings() {
        return readSettings(() -> {
            CanBusFuelLevelSettings settings = new CanBusFuelLevelSettings();
            settings.frameId = readHexString("LF");
            settings.leastSignificantByte = requestIntegerValue("LL");
            settings.mostSignificantByte = requestIntegerValue("HL");
            settings.scale = requestIntegerValue("LK");
            return settings;
        });
    }

    public Boolean writeCanBusFuelLevelSettings(CanBusFuelLevelSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("LF", fromHexString(src.frameId)),
                postValue("LL", src.leastSignificantByte),
                postValue("HL", src.mostSignificantByte),
                postValue("LK", src.scale)
        ));
    }

    public CanBusSteeringAngleSettings readCanBusSteeringAngleSettings() {
        return readSettings(() -> {
            CanBusSteeringAngleSettings settings = new CanBusSteeringAngleSettings();
            settings.frameId = readHexString("PF");
            settings.leastSignificantByte = requestIntegerValue("PL");
            settings.mostSignificantByte = requestIntegerValue("PH");
            return settings;
        });
    }

    public Boolean writeCanBusSteeringAngleSettings(CanBusSteeringAngleSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("PF", fromHexString(src.frameId)),
                postValue("PL", src.leastSignificantByte),
                postValue("PH", src.mostSignificantByte)
        ));
    }

    public CanBusPtoSettings readCanBusPtoSettings() {
        return readSettings(() -> {
            CanBusPtoSettings settings = new CanBusPtoSettings();
            settings.frameId = readHexString("WF");
            settings.leastSignificantByte = requestIntegerValue("WL");
            settings.mostSignificantByte = requestIntegerValue("WH");
            settings.scale = requestIntegerValue("WK");
            settings.stateRpmThreshold = CanBusPtoSettings.StateRpmThreshold.valueOf(requestIntegerValue("PT"));
            return settings;
        });
    }

    /**
     * A null threshold is sent as NOT_SET, so PT is always written.
     */
    public Boolean writeCanBusPtoSettings(CanBusPtoSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("WF", fromHexString(src.frameId)),
                postValue("WL", src.leastSignificantByte),
                postValue("WH", src.mostSignificantByte),
                postValue("WK", src.scale),
                postValue("PT", (src.stateRpmThreshold != null ? src.stateRpmThreshold : CanBusPtoSettings.StateRpmThreshold.NOT_SET).value)
        ));
    }

    public CanBusEngineRpmSettings readCanBusEngineRpmSettings() {
        return readSettings(() -> {
            CanBusEngineRpmSettings settings = new CanBusEngineRpmSettings();
            settings.frameId = readHexString("RF");
            settings.leastSignificantByte = requestIntegerValue("RL");
            settings.mostSignificantByte = requestIntegerValue("RH");
            settings.scale = requestIntegerValue("RK");
            return settings;
        });
    }

    public Boolean writeCanBusEngineRpmSettings(CanBusEngineRpmSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("RF", fromHexString(src.frameId)),
                postValue("RL", src.leastSignificantByte),
                postValue("RH", src.mostSignificantByte),
                postValue("RK", src.scale)
        ));
    }

    public CanBusEngineTemperatureSettings readCanBusEngineTemperatureSettings() {
        return readSettings(() -> {
            CanBusEngineTemperatureSettings settings = new CanBusEngineTemperatureSettings();
            settings.frameId = readHexString("TF");
            settings.leastSignificantByte = requestIntegerValue("TL");
            settings.mostSignificantByte = requestIntegerValue("TH");
            settings.offset = requestIntegerValue("TO");
            return settings;
        });
    }

    public Boolean writeCanBusEngineTemperatureSettings(CanBusEngineTemperatureSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("TF", fromHexString(src.frameId)),
                postValue("TL", src.leastSignificantByte),
                postValue("TH", src.mostSignificantByte),
                postValue("TO", src.offset)
        ));
    }

    public CanBusShiftGearPositionSettings readCanBusShiftGearPositionSettings() {
        return readSettings(() -> {
            CanBusShiftGearPositionSettings settings = new CanBusShiftGearPositionSettings();
            settings.frameId = readHexString("HF");
            settings.byteToRead = requestIntegerValue("HB");
            settings.halfGear1 = requestIntegerValue("H2");
            settings.halfGear2 = requestIntegerValue("H3");
            settings.halfGear3 = requestIntegerValue("H4");
            settings.halfGear4 = requestIntegerValue("H5");
            return settings;
        });
    }

    public Boolean writeCanBusShiftGearPositionSettings(CanBusShiftGearPositionSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("HF", fromHexString(src.frameId)),
                postValue("HB", src.byteToRead),
                postValue("H2", src.halfGear1),
                postValue("H3", src.halfGear2),
                postValue("H4", src.halfGear3),
                postValue("H5", src.halfGear4)
        ));
    }

    public CanBusPtoStateSettings readCanBusPtoStateSettings() {
        return readSettings(() -> {
            CanBusPtoStateSettings settings = new CanBusPtoStateSettings();
            settings.frameId = readHexString("XF");
            settings.byteToRead = requestIntegerValue("XB");
            settings.activeStateAByte = requestIntegerValue("X2");
            settings.activeStateBByte = requestIntegerValue("X3");
            return settings;
        });
    }

    public Boolean writeCanBusPtoStateSettings(CanBusPtoStateSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("XF", fromHexString(src.frameId)),
                postValue("XB", src.byteToRead),
                postValue("X2", src.activeStateAByte),
                postValue("X3", src.activeStateBByte)
        ));
    }

    /**
     * Reads the serial number with M<n> and the action with F<n>, and returns null only when
     * neither yields a value. An unread serial number is stored as 0, so 0 may mean either serial
     * 0 or no answer.
     */
    public IoModuleSettings readIoModuleSettings(int moduleIndex) {
        IoModuleSettings s = new IoModuleSettings();
        Integer sn = readSettingsFromBytes("M" + moduleIndex, () -> {
            // A one-byte reply counts as no serial number.
            if (responseBytes.length < 2) return null;
            return readIoModuleSerialNumber(responseBytes);
        });
        s.serialNumber = sn != null ? sn : 0;
        // Only the first byte of the F reply is used.
        s.action = readSettingsFromBytes("F" + moduleIndex, () -> IoModuleSettings.Action.valueOf(byteToUnsignedInt(responseBytes[0])));

        if (sn == null && s.action == null) return null; // module not exists

        // Calibration is fetched with V<n> only for the two joystick actions; any other action, or
        // a reply shorter than 12 bytes, leaves it null.
        if (s.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_A || s.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_B)
            s.hydraulicJoystickSettings = readSettingsFromBytes("V" + moduleIndex, () -> readHydraulicJoystick(responseBytes));

        return s;
    }

    /**
     * Per module, up to three commands: M with the serial number, F with the action byte when set,
     * and V with the joystick calibration for the joystick actions. Each skipped command
     * contributes true, so fifteen results in module order always reach getWriteResult.
     */
    public Boolean writeIoModuleSettings(IoModulesSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                src.module1 != null ? postValue("M1", getIoModuleSerialNumberBytes(src.module1), true) : true,
                src.module1 != null && src.module1.action != null ? postValue("F1", new byte[]{(byte) src.module1.action.value}, true) : true,
                src.module1 != null && (src.module1.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_A || src.module1.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_B) && src.module1.hydraulicJoystickSettings != null ?
                        postValue("V1", createHydraulicJoystickBytes(src.module1.hydraulicJoystickSettings)) : true,
                src.module2 != null ? postValue("M2", getIoModuleSerialNumberBytes(src.module2), true) : true,
                src.module2 != null && src.module2.action != null ? postValue("F2", new byte[]{(byte) src.module2.action.value}, true) : true,
                src.module2 != null && (src.module2.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_A || src.module2.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_B) && src.module2.hydraulicJoystickSettings != null ?
                        postValue("V2", createHydraulicJoystickBytes(src.module2.hydraulicJoystickSettings)) : true,
                src.module3 != null ? postValue("M3", getIoModuleSerialNumberBytes(src.module3), true) : true,
                src.module3 != null && src.module3.action != null ? postValue("F3", new byte[]{(byte) src.module3.action.value}, true) : true,
                src.module3 != null && (src.module3.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_A || src.module3.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_B) && src.module3.hydraulicJoystickSettings != null ?
                        postValue("V3", createHydraulicJoystickBytes(src.module3.hydraulicJoystickSettings)) : true,
                src.module4 != null ? postValue("M4", getIoModuleSerialNumberBytes(src.module4), true) : true,
                src.module4 != null && src.module4.action != null ? postValue("F4", new byte[]{(byte) src.module4.action.value}, true) : true,
                src.module4 != null && (src.module4.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_A || src.module4.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_B) && src.module4.hydraulicJoystickSettings != null ?
                        postValue("V4", createHydraulicJoystickBytes(src.module4.hydraulicJoystickSettings)) : true,
                src.module5 != null ? postValue("M5", getIoModuleSerialNumberBytes(src.module5), true) : true,
                src.module5 != null && src.module5.action != null ? postValue("F5", new byte[]{(byte) src.module5.action.value}, true) : true,
                src.module5 != null && (src.module5.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_A || src.module5.action == IoModuleSettings.Action.HYDRAULIC_JOYSTICK_B) && src.module5.hydraulicJoystickSettings != null ?
                        postValue("V5", createHydraulicJoystickBytes(src.module5.hydraulicJoystickSettings)) : true
        ));
    }

    /**
     * Little-endian base 256, unlike the base-255 hundredths used for voltages. Example: 4660
     * becomes 52 and 18.
     */
    public static byte[] getIoModuleSerialNumberBytes(IoModuleSettings src) {
        return new byte[]{
                (byte) (src.serialNumber % 256),
                (byte) (src.serialNumber / 256)
        };
    }

    /**
     * A null or one-byte array gives 0. Example: 52, 18 gives 52 + 18 × 256 = 4660.
     */
    public static int readIoModuleSerialNumber(byte[] valueBytes) {
        if (valueBytes == null || valueBytes.length < 2) return 0;
        return (valueBytes[0] & 0xFF) + (valueBytes[1] & 0xFF) * 256;
    }

    public FuelLevelSettings readFuelLevelSettings() {
        // Null when there is no reply or when it has fewer than 11 bytes.
        return readSettingsFromBytes("FV", () -> readFuelLevel(responseBytes));
    }

    public Boolean writeFuelLevelSettings(FuelLevelSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(postValue("FV", createFuelLevelBytes(src))));
    }

    /**
     * Eleven bytes: the voltage source, then five base-255 pairs of hundredths for 0, 25, 50, 75
     * and 100 %; a null value or source is sent as 0. src must be non-null.
     */
    public static byte[] createFuelLevelBytes(FuelLevelSettings src) {
        return new byte[]{
                (byte) (src.voltageSource != null ? src.voltageSource.value : 0),
                (byte) (src.value0Percent != null ? (int) Math.round(src.value0Percent * 100) % 255 : 0),
                (byte) (src.value0Percent != null ? (int) Math.round(src.value0Percent * 100) / 255 : 0),
                (byte) (src.value25Percent != null ? (int) Math.round(src.value25Percent * 100) % 255 : 0),
                (byte) (src.value25Percent != null ? (int) Math.round(src.value25Percent * 100) / 255 : 0),
                (byte) (src.value50Percent != null ? (int) Math.round(src.value50Percent * 100) % 255 : 0),
                (byte) (src.value50Percent != null ? (int) Math.round(src.value50Percent * 100) / 255 : 0),
                (byte) (src.value75Percent != null ? (int) Math.round(src.value75Percent * 100) % 255 : 0),
                (byte) (src.value75Percent != null ? (int) Math.round(src.value75Percent * 100) / 255 : 0),
                (byte) (src.value100Percent != null ? (int) Math.round(src.value100Percent * 100) % 255 : 0),
                (byte) (src.value100Percent != null ? (int) Math.round(src.value100Percent * 100) / 255 : 0)
        };
    }

    /**
     * Decodes the layout written by createFuelLevelBytes; bytes after the eleventh are ignored.
     */
    public static FuelLevelSettings readFuelLevel(byte[] valueBytes) {
        if (valueBytes.length < 11) return null;

        FuelLevelSettings s = new FuelLevelSettings();
        s.voltageSource = FuelLevelSettings.VoltageSource.valueOf(byteToUnsignedInt(valueBytes[0]));
        s.value0Percent = readDoubleValue(valueBytes, 1);
        s.value25Percent = readDoubleValue(valueBytes, 3);
        s.value50Percent = readDoubleValue(valueBytes, 5);
        s.value75Percent = readDoubleValue(valueBytes, 7);
        s.value100Percent = readDoubleValue(valueBytes, 9);
        return s;
    }


    /**
     * Twelve bytes: three line A voltages, then three line B voltages, each as a base-255 pair of
     * hundredths, with null sent as 0, 0. s must be non-null.
     */
    public static byte[] createHydraulicJoystickBytes(HydraulicJoystickSettings s) {
        return new byte[]{
                (byte) (s.voltageOnLineAForJoystickMaxMinus != null ? (int) Math.round(s.voltageOnLineAForJoystickMaxMinus * 100) % 255 : 0),
                (byte) (s.voltageOnLineAForJoystickMaxMinus != null ? (int) Math.round(s.voltageOnLineAForJoystickMaxMinus * 100) / 255 : 0),
                (byte) (s.voltageOnLineAForJoystickNeutral != null ? (int) Math.round(s.voltageOnLineAForJoystickNeutral * 100) % 255 : 0),
                (byte) (s.voltageOnLineAForJoystickNeutral != null ? (int) Math.round(s.voltageOnLineAForJoystickNeutral * 100) / 255 : 0),
                (byte) (s.voltageOnLineAForJoystickMaxPlus != null ? (int) Math.round(s.voltageOnLineAForJoystickMaxPlus * 100) % 255 : 0),
                (byte) (s.voltageOnLineAForJoystickMaxPlus != null ? (int) Math.round(s.voltageOnLineAForJoystickMaxPlus * 100) / 255 : 0),
                (byte) (s.voltageOnLineBForJoystickMaxMinus != null ? (int) Math.round(s.voltageOnLineBForJoystickMaxMinus * 100) % 255 : 0),
                (byte) (s.voltageOnLineBForJoystickMaxMinus != null ? (int) Math.round(s.voltageOnLineBForJoystickMaxMinus * 100) / 255 : 0),
                (byte) (s.voltageOnLineBForJoystickNeutral != null ? (int) Math.round(s.voltageOnLineBForJoystickNeutral * 100) % 255 : 0),
                (byte) (s.voltageOnLineBForJoystickNeutral != null ? (int) Math.round(s.voltageOnLineBForJoystickNeutral * 100) / 255 : 0),
                (byte) (s.voltageOnLineBForJoystickMaxPlus != null ? (int) Math.round(s.voltageOnLineBForJoystickMaxPlus * 100) % 255 : 0),
                (byte) (s.voltageOnLineBForJoystickMaxPlus != null ? (int) Math.round(s.voltageOnLineBForJoystickMaxPlus * 100) / 255 : 0)
        };
    }

    /**
     * Fewer than 12 bytes gives null; the offsets match createHydraulicJoystickBytes.
     */
    public static HydraulicJoystickSettings readHydraulicJoystick(byte[] valueBytes) {
        if (valueBytes.length < 12) return null;

        HydraulicJoystickSettings s = new HydraulicJoystickSettings();
        s.voltageOnLineAForJoystickMaxMinus = readDoubleValue(valueBytes, 0);
        s.voltageOnLineAForJoystickNeutral = readDoubleValue(valueBytes, 2);
        s.voltageOnLineAForJoystickMaxPlus = readDoubleValue(valueBytes, 4);
        s.voltageOnLineBForJoystickMaxMinus = readDoubleValue(valueBytes, 6);
        s.voltageOnLineBForJoystickNeutral = readDoubleValue(valueBytes, 8);
        s.voltageOnLineBForJoystickMaxPlus = readDoubleValue(valueBytes, 10);
        return s;
    }

    public EhrControllerSettings readEhrControllerSettings() {
        return readSettings(() -> {
            EhrControllerSettings settings = new EhrControllerSettings();
            settings.hitchLowestPosition = requestIntegerValue("EL");
            settings.hitchHighestPosition = requestIntegerValue("EH");
            settings.overloadCurrent = requestIntegerValue("EC");
            settings.proportionalGain = requestIntegerValue("EP");
            settings.startingPower = requestIntegerValue("EI");
            settings.deadBand = requestIntegerValue("EB");
            settings.controlMode = EhrControllerSettings.ControlMode.valueOf(requestIntegerValue("EM"));
            return settings;
        });
    }

    /**
     * EM is sent as the control mode's numeric value, or skipped when the mode is null.
     */
    public Boolean writeEhrControllerSettings(EhrControllerSettings src) {
        if (src == null) return true;
        return writeSettings(() -> getWriteResult(
                postValue("EL", src.hitchLowestPosition),
                postValue("EH", src.hitchHighestPosition),
                postValue("EC", src.overloadCurrent),
                postValue("EP", src.proportionalGain),
                postValue("EI", src.startingPower),
                postValue("EB", src.deadBand),
                postValue("EM", src.controlMode != null ? src.controlMode.value : null)
        ));
    }

    public String readTractorType() {
        // Plain text reply, stored as it comes; readMcuSettings treats null here as a failed read.
        return readSettings(() -> requestStringValue("TX"));
    }

    public Boolean writeTractorType(String src) {
        if (src == null) return true;
        // The echo must equal src exactly for the write to count as verified.
        return writeSettings(() -> getWriteResult(
                postValue("TX", src)
        ));
    }

    /**
     * Takes the first four reply bytes as a big-endian int and prints it in lower-case hex without
     * leading zeros. Example: 00 00 01 8F gives 18f, and a value with the top bit set prints as
     * all eight digits. Fewer than four bytes gives null.
     */
    public String readHexString(String action) {
        return readSettingsFromBytes(action, () -> {
            if (responseBytes == null || responseBytes.length < 4) return null;
            return Integer.toHexString(ByteBuffer.wrap(responseBytes).getInt());
        });
    }

    /**
     * Inverse of readHexString: keeps the last eight characters of a longer string, pads a shorter
     * one with leading zeros, then parses two hex digits per byte.
     */
    public static byte[] fromHexString(String src) {
        if (src == null || src.isEmpty()) return new byte[]{0, 0, 0, 0};

        if (src.length() > 8) src = src.substring(src.length() - 8);
        else if (src.length() < 8) src = ("00000000" + src).substring(src.length());

        byte[] result = new byte[4];
        for (int idx = 0; idx < 8; idx += 2) {
            result[idx / 2] = (byte) (Integer.parseInt(src.substring(idx, idx + 2), 16) & 0xFF);
        }
        return result;
    }

    /**
     * Keeps the listener registered across every request of one group and turns any exception from
     * the creator into a null group.
     */
    private <T> T readSettings(Callable<T> settingsCreator) {
        connectionService.addListener(this);
        T s;
        try {
            s = settingsCreator.call();
        } catch (Exception e) {
            return null;
        } finally {
            connectionService.removeListener(this);
        }

        return s;
    }

    /**
     * Same pattern for writes: an exception becomes false, and the Boolean from the callable,
     * including null for partial success, is passed through.
     */
    private Boolean writeSettings(Callable<Boolean> writingAction) {
        connectionService.addListener(this);
        Boolean isSuccess;
        try {
            isSuccess = writingAction.call();
        } catch (Exception e) {
            return false;
        } finally {
            connectionService.removeListener(this);
        }
        return isSuccess;
    }

    /**
     * requests value from the module and returns it as an integer or null if request failed
     *
     * @param action command to request
     */
    private Integer requestIntegerValue(String action) {
        // requestStringValue stores the reply in the response field, which is what is parsed here.
        requestStringValue(action);
        if (response == null) return null;

        try {
            // Non-numeric text gives null, the same as no reply.
            return Integer.parseInt(response);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Same send, wait and resend-once sequence as readSettingsFromBytes, but for the text reply;
     * it returns response, which is null when neither attempt was answered.
     */
    public String requestStringValue(String action) {
        command = action;
        // Only the text reply is cleared; responseBytes keeps any older byte reply.
        response = null;
        try {
            connectionService.addListener(this);

            sendRequest(command);
            synchronized (synchObject) {
                try {
                    synchObject.wait(waitTime);
                } catch (InterruptedException ignored) {
                }
            }

            if (response == null) {
                // repeat query
                sendRequest(command);
                synchronized (synchObject) {
                    try {
                        synchObject.wait(waitLongTime);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            return response;
        } finally {
            connectionService.removeListener(this);
            command = null;
        }
    }

    private boolean postValue(String action, Object value) {
        return postValue(action, value, true);
    }

    /**
     * A null value is not sent and counts as success. Otherwise it sends once, waits up to
     * writingWaitTime for an echo and resends once if nothing came. Any reply, text or bytes, is
     * checked by verifySavedValue when verify is true; with verify false a reply alone means
     * success. If neither attempt is answered it still returns true, so false comes only from an
     * echo that mismatches or cannot be parsed.
     */
    private boolean postValue(String action, Object value, boolean verify) {
        if (value == null) return true;

        // Unlike the read paths, this does not add the listener itself; it depends on the caller,
        // such as writeSettings, having registered it.
        command = action;
        response = null;
        responseBytes = null;
        try {
            sendCommand(command, value);

            synchronized (synchObject) {
                try {
                    synchObject.wait(writingWaitTime);
                } catch (InterruptedException ignored) {
                }
            }
            if (response != null || responseBytes != null) return verify ? verifySavedValue(value) : true;

            if (response == null && responseBytes == null) {
                sendCommand(command, value);

                synchronized (synchObject) {
                    try {
                        synchObject.wait(writingWaitTime);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            if (response != null || responseBytes != null) return verify ? verifySavedValue(value) : true;

            // failed to read value
            return true;
        } finally {
            // Only command is cleared; the reply fields stay until the next exchange clears them.
            command = null;
        }
    }

    /**
     * Compares the echo with what was sent, by type: an Integer against the parsed text, a Boolean
     * against 1 or 0, a String by equality, and bytes against responseBytes, cut to the sent
     * length when the echo is longer. Example: sending 4 bytes and receiving 6 compares only the
     * first 4. Any other type passes.
     */
    private boolean verifySavedValue(Object value) {
        if (value instanceof Integer) {
            try {
                return value.equals(Integer.parseInt(response));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (value instanceof Boolean) {
            try {
                return Integer.parseInt(response) == (((Boolean) value) ? 1 : 0);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (value instanceof String) return value.equals(response);
        if (value instanceof byte[]) {
            if (responseBytes.length > ((byte[]) value).length) {
                byte[] respBytes = new byte[((byte[]) value).length];
                for (int i = 0; i < respBytes.length; i++) {
                    respBytes[i] = responseBytes[i];
                }
                return Arrays.equals((byte[]) value, respBytes);
            }
            return Arrays.equals(responseBytes, (byte[]) value);
        }
        return true;
    }

    /**
     * requests value from the module and returns it as a boolean or null if request failed
     *
     * @param action command to request
     */
    private Boolean requestBooleanValue(String action) {
        return integerToBoolean(requestIntegerValue(action));
    }

    private Boolean integerToBoolean(Integer value) {
        // Zero is false, any other number true, and null stays null.
        return value == null ? null : value != 0;
    }

    private static int byteToUnsignedInt(byte x) {
        // Turns a signed byte into 0 to 255. Example: (byte) 0x8F, held by Java as −113, gives
        // 143.
        return x & 0xFF;
    }

    private static Double readDoubleValue(byte[] bytes, int index) {
        // Reads low + high × 255 in hundredths, the inverse of the encoders' % 255 and / 255
        // split, so results run from 0 to 652.8. Null when the two bytes at index do not both fit
        // in the array.
        if (bytes == null || index < 0 || index + 1 >= bytes.length) {
            return null;
        }
        int low = byteToUnsignedInt(bytes[index]);
        int high = byteToUnsignedInt(bytes[index + 1]);
        return (low + high * 255) / 100.0;
    }

    private PowerOutputSettings readPowerOutputSettings(byte[] valueBytes, int index) {
        // Inverse of createPowerOutputsSettingsValue for one pair: action from bits 2 to 7 of the
        // first byte, active state from bits 0 to 2 and inactive state from bits 3 to 5 of the
        // second. The index bits are read by the caller.
        if (valueBytes == null || index < 0 || index + 1 >= valueBytes.length) {
            return null;
        }
        PowerOutputSettings s = new PowerOutputSettings();
        s.action = PowerOutputSettings.Action.valueOf((valueBytes[index] & 0xFC) >> 2 & 0xFF);
        s.activeState = PowerOutputSettings.State.valueOf(valueBytes[index + 1] & 0x07 & 0xFF);
        s.inactiveState = PowerOutputSettings.State.valueOf((valueBytes[index + 1] & 0x38) >> 3 & 0xFF);
        return s;
    }

    private DigitalInputSettings readDigitalInputSettings(byte[] valueBytes, int index) {
        // Action from bits 2 to 6 and the high-level flag from bit 7; bits 0 and 1, the slot, are
        // read by the caller. Example: 149 gives action 5 with the flag set.
        if (valueBytes == null || index < 0 || index >= valueBytes.length) {
            return null;
        }
        DigitalInputSettings s = new DigitalInputSettings();
        s.action = DigitalInputSettings.Action.valueOf((valueBytes[index] & 0x7C) >> 2 & 0xFF);
        s.activeStateOnHighLevel = ((valueBytes[index] & 0x80) >> 7) != 0;
        return s;
    }

    private void sendRequest(String command) {
        // If the previous send was under 80 ms ago it sleeps a full requestInterval, not just the
        // remainder. Example: a send 30 ms ago means an 80 ms sleep and a 110 ms gap.
        if (System.currentTimeMillis() - lastRequestTime < requestInterval) {
            try {
                Thread.sleep(requestInterval);
            } catch (InterruptedException ignored) {
            }
        }
        connectionService.sendRequest(command);
        // The timestamp is taken after the send returns, so the next gap is measured from then.
        lastRequestTime = System.currentTimeMillis();
    }

    private void sendCommand(String command, Object value) {
        // A null value returns before pacing and leaves lastRequestTime unchanged.
        if (value == null) return;

        if (System.currentTimeMillis() - lastRequestTime < requestInterval) {
            try {
                Thread.sleep(requestInterval);
            } catch (InterruptedException ignored) {
            }
        }

        // Booleans go out as 1 or 0 and byte arrays as raw bytes; a value of any other type sends
        // nothing but still updates lastRequestTime below.
        if (value instanceof Integer) connectionService.sendCommand(command, (Integer) value);
        else if (value instanceof Boolean)
            connectionService.sendCommand(command, ((Boolean) value) ? 1 : 0);
        else if (value instanceof String) connectionService.sendCommand(command, (String) value);
        else if (value instanceof byte[])
            connectionService.sendCommand(command, (byte[]) value);

        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * The connection-state callbacks need no handling here; a lost connection shows up as
     * unanswered requests that time out.
     */
    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onConnectError(Exception e) {
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onDisconnect() {
    }

    /**
     * Handles the incoming message from device
     * notifies the caller of the incoming message
     *
     * @param data the data from the device
     */
    @Override
    public void onRead(Message data) {
        // Reads the field once into a local, so a clear in another thread's finally block cannot
        // turn it null between the check and the comparison.
        String command = this.command;
        if (command == null) return;

        // Replies for any other command are ignored.
        if (command.equals(data.command)) {
            response = data.value;
            // Both fields are stored whatever the reply type; each caller reads the one it
            // expects.
            responseBytes = data.valueBytes;
            synchronized (synchObject) {
                synchObject.notify();
            }
        }
    }
}
