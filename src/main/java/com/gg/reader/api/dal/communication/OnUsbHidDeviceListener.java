/*
 * Callbacks telling the listener whether an AndroidUsbHidClient device connected or failed.
 */
package com.gg.reader.api.dal.communication;

public interface OnUsbHidDeviceListener {
    void onDeviceConnected(AndroidUsbHidClient device);

    void onDeviceConnectFailed(AndroidUsbHidClient device);
}
