/*
 * Records a sent message that awaits confirmation, keyed by its command and by its last two bytes,
 * kept as the CRC. matches checks an incoming confirmation against the command and those two bytes
 * only. equals also compares waitingTo and the request flag. Neither compares the rest of the
 * message bytes.
 */
package com.pelrevex.configuration.model;

/**
 * Storage to waiting message bytes confirmation.
 */
public class PelreVexCommandConfirmation {

    private final long waitingTo;
    private final String command;
    private final byte[] crc;
    private final byte[] message;
    private final boolean request;

    public PelreVexCommandConfirmation(long waitingTo, String command, byte[] message, boolean request) {
        this.waitingTo = waitingTo;
        this.command = command;
        // The message must hold at least two bytes; the array is kept by reference, not copied.
        this.crc = new byte[]{message[message.length - 2], message[message.length - 1]};
        this.message = message;
        this.request = request;
    }

    public boolean matches(String command, byte crc0, byte crc1) {
        if (command == null) {
            return false;
        }

        return command.equals(this.command) && (crc0 == this.crc[0]) && (crc1 == this.crc[1]);
    }

    public long getWaitingTo() {
        return waitingTo;
    }

    public String getCommand() {
        return command;
    }

    public byte[] getMessage() {
        return message;
    }

    public boolean isRequest() {
        return request;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PelreVexCommandConfirmation)) {
            return false;
        }

        return (((PelreVexCommandConfirmation) obj).waitingTo == this.waitingTo) &&
                (((PelreVexCommandConfirmation) obj).command.equals(this.command)) &&
                (((PelreVexCommandConfirmation) obj).crc[0] == this.crc[0]) &&
                (((PelreVexCommandConfirmation) obj).crc[1] == this.crc[1]) &&
                (((PelreVexCommandConfirmation) obj).request == this.request);
    }

    @Override
    public String toString() {
        return this.command + " CRC=[0x" +
                Integer.toHexString(toUnsignedInt(this.crc[0])) + " 0x" +
                Integer.toHexString(toUnsignedInt(this.crc[1])) + "] " +
                this.waitingTo;
    }

    private int toUnsignedInt(byte x) {
        // Masks the sign extension, so byte -85 prints as "ab" rather than "ffffffab".
        return x & 0xff;
    }
}
