/*
 * Defines the app's screen tree as enum constants, each tied to one fragment class, and answers
 * navigation questions from it: which view back returns to, whether one view lies under another,
 * which view a drawer item opens for a device type, and which view a fragment belongs to.
 * Fragments are created lazily by reflection and cached in their constant, so a view reuses one
 * fragment instance for the life of the process. Children take their parent's device type through
 * the two-argument constructor, so a whole subtree belongs to one device type.
 */
package com.pelrevex.configuration.view;

import androidx.fragment.app.Fragment;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.PelreVexDeviceType;

/**
 * Every screen of the app: its fragment class, the view back goes to (parent), its drawer menu item
 * and the device type it belongs to (null means any). Only top-level views (no parent) have a menu
 * item. Parents are declared before their children.
 */
public enum Views {
    /**
     * The device list is the root: it has no drawer item and serves any device type.
     */
    DEVICES(BluetoothDevicesFragment.class, null, null, null),
    /**
     * Two views share nav_configuration, and getByIdentifier chooses between them by the connected
     * device's type.
     */
    CONFIGURATION_MCU(ConfigurationMcuFragment.class, null, R.id.nav_configuration, PelreVexDeviceType.MCU),
    CONFIGURATION_LA(ConfigurationLaFragment.class, null, R.id.nav_configuration, PelreVexDeviceType.LA),
    VIRTUAL_CONTROLLER(VirtualControllerFragment.class, null, R.id.nav_virtual_controller, PelreVexDeviceType.MCU),
    LIVE_VIEW_LA(LiveViewLaFragment.class, null, R.id.nav_live_view, PelreVexDeviceType.LA),
    TERMINAL(TerminalFragment.class, null, R.id.nav_terminal, null),

    /**
     * Two-argument entries get no drawer item and copy the parent's device type, so every view
     * under CONFIGURATION_MCU is MCU-only.
     */
    BACKUP_FILES_LIST(BackupFilesListFragment.class, CONFIGURATION_MCU),
    SELECTOR(SelectorFragment.class, CONFIGURATION_MCU),

    ANGLE_SENSOR_MCU(AngleSensorMcuFragment.class, CONFIGURATION_MCU),
    STEERING_WHEEL(SteeringWheelFragment.class, CONFIGURATION_MCU),
    STEERING_VALVE(SteeringValveFragment.class, CONFIGURATION_MCU),
    LINE_ASSIST_MCU(LineAssistMcuFragment.class, CONFIGURATION_MCU),
    SAFETY_ZONE_MCU(SafetyZoneMcuFragment.class, CONFIGURATION_MCU),
    LIDAR_MCU(LidarMcuFragment.class, CONFIGURATION_MCU),
    TRACTOR_TYPE(TractorTypeFragment.class, CONFIGURATION_MCU),
    DRIVES(McuConfigurationDrivesFragment.class, CONFIGURATION_MCU),
    MCU(McuConfigurationMcuFragment.class, CONFIGURATION_MCU),
    CAN_BUS(McuConfigurationCanBusFragment.class, CONFIGURATION_MCU),
    LF_PARAMETERS(LineFollowingParametersFragment.class, CONFIGURATION_MCU),
    LF_ALGORITHM(LineFollowingAlgorithmFragment.class, CONFIGURATION_MCU),
    IO_MODULES(IoModulesFragment.class, CONFIGURATION_MCU),
    EHR_CONTROLLER(EhrControllerFragment.class, CONFIGURATION_MCU),
    ERRORS_MCU(ErrorsMcuFragment.class, CONFIGURATION_MCU),

    /**
     * For CLUTCH_DRIVE the chain runs DRIVES, then CONFIGURATION_MCU, then null, so
     * isChild(CONFIGURATION_MCU) is true for it.
     */
    DRIVES_ADAPTATION(DrivesAdaptationFragment.class, DRIVES),
    CLUTCH_DRIVE(ClutchDriveFragment.class, DRIVES),
    BRAKE_DRIVE(BrakeDriveFragment.class, DRIVES),
    TRANSMISSION_DRIVE(TransmissionDriveFragment.class, DRIVES),
    ACCELERATION_DRIVE(AccelerationDriveFragment.class, DRIVES),

    POWER_MANAGEMENT(PowerManagementFragment.class, MCU),
    SETTINGS_MCU(SettingsMcuFragment.class, MCU),
    EMULATOR(EmulatorFragment.class, MCU),
    ABCD_BUTTONS(AbcdButtonsSettingsFragment.class, MCU),
    POWER_OUTPUTS(PowerOutputsFragment.class, MCU),
    DIGITAL_INPUTS(DigitalInputsFragment.class, MCU),
    SYSTEM_COMPONENTS(SystemComponentsFragment.class, MCU),
    STATISTICS_MCU(StatisticsMcuFragment.class, MCU),

    POWER_MANAGEMENT_MINIMUM_VOLTAGE_THRESHOLD(PowerManagementVoltageThresholdFragment.class, POWER_MANAGEMENT),
    EMULATOR_CHANNEL_SETTINGS(EmulatorChannelSettingsFragment.class, EMULATOR),
    POWER_OUTPUT_SETTINGS(PowerOutputSettingsFragment.class, POWER_OUTPUTS),
    IO_MODULE_STATE(IoModuleStateFragment.class, IO_MODULES),
    EHR_CONTROLLER_SETTINGS(EhrControllerSettingsFragment.class, EHR_CONTROLLER),

    CAN_BUS_SETTINGS(CanBusSettingsFragment.class, CAN_BUS),
    CAN_BUS_VEHICLE_SPEED(CanBusVehicleSpeedFragment.class, CAN_BUS),
    CAN_BUS_ISOBUS(CanBusIsobusFragment.class, CAN_BUS),
    CAN_BUS_STEERING_ANGLE(CanBusSteeringAngleFragment.class, CAN_BUS),
    CAN_BUS_PTO(CanBusPtoFragment.class, CAN_BUS),
    CAN_BUS_ENGINE_RPM(CanBusEngineRpmFragment.class, CAN_BUS),
    CAN_BUS_ENGINE_TEMPERATURE(CanBusEngineTemperatureFragment.class, CAN_BUS),
    CAN_BUS_SHIFT_GEAR_POSITION(CanBusShiftGearPositionFragment.class, CAN_BUS),
    CAN_BUS_PTO_STATE(CanBusPtoStateFragment.class, CAN_BUS),
    CAN_BUS_FUEL_LEVEL(CanBusFuelLevelFragment.class, CAN_BUS),

    LINE_ASSIST_LA(LineAssistLaFragment.class, CONFIGURATION_LA),
    ANGLE_SENSOR_LA(AngleSensorLaFragment.class, CONFIGURATION_LA),
    LIDAR_LA(LidarLaFragment.class, CONFIGURATION_LA),
    POTENTIOMETER_AND_BUTTON(PotentiometerAndButtonFragment.class, CONFIGURATION_LA),
    MANUAL_STEERING(ManualSteeringFragment.class, CONFIGURATION_LA),
    SAFETY_ZONE_LA(SafetyZoneLaFragment.class, CONFIGURATION_LA),
    OUTPUTS(OutputsFragment.class, CONFIGURATION_LA),
    STATISTICS(StatisticsFragment.class, CONFIGURATION_LA);

    private final Class<? extends Fragment> fragmentClass;
    private final Views parent;
    private final Integer menuItemIdentifier;
    /**
     * Null means any device type.
     */
    private final PelreVexDeviceType deviceType;
    /**
     * Created on first use and then reused, so callers always get the same instance.
     */
    private Fragment fragment;

    Views(Class<? extends Fragment> fragmentClass, Views parent) {
        // Needs a non-null parent declared earlier; its deviceType is already set when this runs.
        this(fragmentClass, parent, null, parent.deviceType);
    }

    Views(Class<? extends Fragment> fragmentClass, Views parent, Integer menuItemIdentifier,
          PelreVexDeviceType deviceType) {
        this.fragmentClass = fragmentClass;
        this.parent = parent;
        this.menuItemIdentifier = menuItemIdentifier;
        this.deviceType = deviceType;
    }

    public Fragment getFragment() {
        if (fragment == null) {
            try {
                // The fragment class needs an accessible no-argument constructor. Any reflective
                // failure is rethrown as IllegalStateException.
                fragment = fragmentClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return fragment;
    }

    public Views getParent() {
        return parent;
    }

    /**
     * Null for views without a drawer item.
     */
    public Integer getMenuItemIdentifier() {
        return menuItemIdentifier;
    }

    /**
     * True if ancestor is anywhere up this view's parent chain.
     */
    public boolean isChild(Views ancestor) {
        // The walk starts at the parent, so a view is never its own child, and a top-level view
        // returns false at once.
        for (Views v = parent; v != null; v = v.parent) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }

    public static Views getByFragmentClass(Class<?> fragmentClass) {
        for (Views v : values()) {
            // Compares class identity, so a subclass of a listed fragment class gives null.
            if (v.fragmentClass == fragmentClass) {
                return v;
            }
        }
        return null;
    }

    /**
     * The top-level view with this drawer item for the device type. An unknown (null) type is
     * taken as MCU, the type a device is connected as when its name cannot be read.
     */
    public static Views getByIdentifier(int menuItemId, PelreVexDeviceType type) {
        PelreVexDeviceType t = type != null ? type : PelreVexDeviceType.MCU;
        for (Views v : values()) {
            // menuItemIdentifier is an Integer, and the == with an int unboxes it, so the null
            // check must come first. Declaration order settles shared items: for nav_configuration
            // with type LA, CONFIGURATION_MCU fails the type test and CONFIGURATION_LA is
            // returned. TERMINAL's null type matches any device.
            if (v.parent == null && v.menuItemIdentifier != null && v.menuItemIdentifier == menuItemId
                    && (v.deviceType == null || v.deviceType == t)) {
                return v;
            }
        }
        // Null when no top-level view has that item for the type, as with nav_live_view for MCU.
        return null;
    }
}
