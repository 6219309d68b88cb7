/*
 * Holds the settings of six emulator channels, together with a request command and a mask for the
 * action code.
 */
package com.pelrevex.configuration.model.settings;

public class EmulatorChannelsSettings {
    public static final String channelSettingsRequest = "Y";

    /**
     * Keeps the low four bits, which is room for codes 0 to 15.
     */
    public static final byte actionMask = (byte) 0x0F;

    public EmulatorChannelSettings channel1 = null;
    public EmulatorChannelSettings channel2 = null;
    public EmulatorChannelSettings channel3 = null;
    public EmulatorChannelSettings channel4 = null;
    public EmulatorChannelSettings channel5 = null;
    public EmulatorChannelSettings channel6 = null;
}
