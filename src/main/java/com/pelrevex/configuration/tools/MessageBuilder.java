/*
 * Builds byte frames for the layout in MessageDescriptor. A command frame holds a start byte, a
 * length byte, a read or write mode, a two-character command and an optional value. A controller
 * frame holds a fixed 'S' and a three-byte value. Both end in a two-byte checksum from Crc16.
 */
package com.pelrevex.configuration.tools;

public class MessageBuilder extends MessageDescriptor {
    /**
     * Each character is cast to a byte, keeping only its low 8 bits. A null value builds a frame
     * with no value bytes.
     */
    public byte[] build(boolean reading, String command, String value) {
        byte[] bytesValue = null;

        if (value != null) {
            bytesValue = new byte[value.length()];
            for (int i = 0; i < value.length(); i++)
                bytesValue[i] = (byte)value.charAt(i);
        }

        return build(reading, command, bytesValue);
    }

    public byte[] build(boolean reading, String command, final byte[] value) {
        if (command == null || command.length() != messageCommandLength)
            throw new IllegalArgumentException();

        // Example: command "AB", value of 2 bytes: a 9-byte frame with the value at 5–6 and the
        // checksum at 7–8. The length byte becomes 7. Lengths above 127 wrap to negative when
        // cast.
        byte[] message = new byte[(value != null ? value.length : 0) + messageFixedElementsCount];

        // Start
        message[messageStartIndex] = messageStartByte;

        // Length
        message[messageLengthIndex] = (byte)(message.length - messageHeaderLength);

        // Mode
        message[messageModeIndex] = reading ? messageReadModeByte : messageWriteModeByte;

        // Command
        message[messageCommand1Index] = (byte)command.charAt(0);
        message[messageCommand2Index] = (byte)command.charAt(1);

        // Value
        if (value != null)
            for (int i = 0; i < value.length; i++)
                message[messageValueIndex + i] = value[i];

        // Checksum
        byte[] checksum = Crc16.generateControlSum(message, message.length - messageChecksumLength);
        message[message.length - messageChecksumLength] = checksum[0];
        message[message.length - (messageChecksumLength - 1)] = checksum[1];

        return message;
    }

    public byte[] buildControllerMessage(final byte[] value) {
        if (value == null || value.length != 3)
            throw new IllegalArgumentException();

        // Eight bytes: '@', length 6, 'S', the value at 3–5, and the checksum at 6–7.
        byte[] message = new byte[controllerMessageLength + messageChecksumLength];

        // Start
        message[messageStartIndex] = controllerMessageStartByte;

        // Length
        message[messageLengthIndex] = 6;

        // Command
        message[messageModeIndex] = 'S';

        // Value
        for (int i = 0; i < value.length; i++)
            message[messageCommand1Index + i] = value[i];

        // Checksum
        byte[] checksum = Crc16.generateControlSum(message, message.length - messageChecksumLength);
        message[message.length - messageChecksumLength] = checksum[0];
        message[message.length - (messageChecksumLength - 1)] = checksum[1];

        return message;
    }
}
