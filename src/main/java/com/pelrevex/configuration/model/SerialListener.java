/*
 * Callbacks for connection lifecycle events, errors and each received Message.
 */
package com.pelrevex.configuration.model;

public interface SerialListener {
    void onConnect();
    void onConnectError(Exception e);
    void onDisconnect();
    void onConnecting();
    void onError(Exception e);
    void onRead(Message msg);
}
