/*
 * Callback that receives incoming raw data as one string through onRead.
 */
package com.pelrevex.configuration.model;

public interface RawDataListener {
    void onRead(String data);
}
