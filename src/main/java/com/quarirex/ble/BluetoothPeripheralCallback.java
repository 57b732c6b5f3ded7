package com.quarirex.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/** Events of a connected peripheral; override the ones needed. */
public abstract class BluetoothPeripheralCallback {

    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }

    /** A notified, indicated or read value of a characteristic. */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
    }

    public void onConnectionUpdated(BluetoothPeripheral peripheral, int interval, int latency, int timeout, GattStatus status) {
    }
}
