/*
 * Pairs a command with its text value, and optionally with raw value bytes and confirmation bytes;
 * the two-argument constructor leaves both byte arrays null.
 */
package com.pelrevex.configuration.model;

/**
 * The message storage.
 */
public class Message {

    public final String command;
    public final String value;
    public final byte[] valueBytes;
    public final byte[] confirmationBytes;

    public Message(String command, String value) {
        this.command = command;
        this.value = value;
        this.valueBytes = null;
        this.confirmationBytes = null;
    }

    public Message(String command, String value, byte[] valueBytes, byte[] confirmationBytes) {
        this.command = command;
        this.value = value;
        this.valueBytes = valueBytes;
        this.confirmationBytes = confirmationBytes;
    }
}
