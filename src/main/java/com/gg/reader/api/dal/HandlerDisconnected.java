/*
 * Told the reader name when the link reports the reader gone.
 */
package com.gg.reader.api.dal;

public interface HandlerDisconnected {
    void log(String readerName);
}
