/*
 * Gets the hex text of frames sent, received, or failing their CRC check.
 */
package com.gg.reader.api.dal;

public interface HandlerDebugLog {
    void sendDebugLog(String msg);

    void receiveDebugLog(String msg);

    void crcErrorLog(String msg);
}
