/*
 * Computes the CRC-16 of the first length bytes of an array bit by bit, with no lookup table.
 */
package com.pelrevex.configuration.tools;

/**
 * CRC-16/MODBUS: polynomial 0x8005 (reflected 0xA001), initial value 0xFFFF, input and output
 * reflected, no final XOR. The result is returned low byte first, as MODBUS sends it: [0] is the
 * low byte and goes first in the frame, [1] is the high byte.
 */
public class Crc16 {

    /**
     * The checksum covers data[0] up to, but not including, data[length].
     */
    public static byte[] generateControlSum(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF stops a negative byte from sign-extending into the high bits. The
            // nine ASCII bytes 123456789 give 0x4B37, returned as {0x37, 0x4B}. A length of 0
            // returns {0xFF, 0xFF}.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return new byte[] {(byte) crc, (byte) (crc >>> 8)};
    }
}
