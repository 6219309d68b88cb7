/*
 * Constants for the frame layouts that MessageBuilder fills in.
 */
package com.pelrevex.configuration.tools;

public abstract class MessageDescriptor {
    protected final byte messageStartByte = '#';
    protected final byte messageReadModeByte = '?';
    protected final byte messageWriteModeByte = '!';
    protected final int messageCommandLength = 2;
    protected final int messageChecksumLength = 2;
    /**
     * The start and length bytes are not counted in the frame's length byte.
     */
    protected final int messageHeaderLength = 2;
    /**
     * Seven fixed bytes: start, length, mode, two command bytes and two checksum bytes.
     */
    protected final int messageFixedElementsCount = 7;
    protected final int messageStartIndex = 0;
    protected final int messageLengthIndex = 1;
    protected final int messageModeIndex = 2;
    protected final int messageCommand1Index = 3;
    protected final int messageCommand2Index = 4;
    protected final int messageValueIndex = 5;
    protected final byte controllerMessageStartByte = '@';
    protected final byte controllerMessageLengthByte = 4;
    protected final byte controllerMessageCommandByte = 'R';
    protected final int controllerMessageLength = 6;
}
