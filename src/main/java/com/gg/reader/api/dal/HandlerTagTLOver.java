/*
 * Receives each TL-over upload, which has no parsed fields, with the reader's name.
 */
package com.gg.reader.api.dal;

import com.gg.reader.api.protocol.gx.LogBaseTLOver;

public interface HandlerTagTLOver {
    void log(String readerName, LogBaseTLOver info);
}
