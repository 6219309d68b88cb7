/*
 * Contract for a device setting: report unsaved changes, send them through a ConnectionService,
 * report the save result and apply device replies.
 */
package com.pelrevex.configuration.model;

import com.pelrevex.configuration.service.ConnectionService;

public interface ValueData {
    boolean isValueUnsaved();
    boolean save(ConnectionService connector);
    boolean isSavingSuccess();
    void onMessageValueReceived(String messageValue, String noValueText);
}
