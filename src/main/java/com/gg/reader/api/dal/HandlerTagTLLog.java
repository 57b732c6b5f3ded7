/*
 * Receives each parsed TL tag upload with the reader's name.
 */
package com.gg.reader.api.dal;

import com.gg.reader.api.protocol.gx.LogBaseTLInfo;

public interface HandlerTagTLLog {
    void log(String readerName, LogBaseTLInfo info);
}
