/*
 * Receives each parsed EPC tag upload with the reader's name.
 */
package com.gg.reader.api.dal;

import com.gg.reader.api.protocol.gx.LogBaseEpcInfo;

public interface HandlerTagEpcLog {
    void log(String readerName, LogBaseEpcInfo info);
}
