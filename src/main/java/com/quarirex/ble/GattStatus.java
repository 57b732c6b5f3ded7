/*
 * Folds a raw GATT status into SUCCESS or FAILURE for the user callbacks.
 */
package com.quarirex.ble;

import android.bluetooth.BluetoothGatt;

public enum GattStatus {
    SUCCESS,
    // any other GATT status
    FAILURE;

    public static GattStatus fromValue(int status) {
        return status == BluetoothGatt.GATT_SUCCESS ? SUCCESS : FAILURE;
    }
}
