package com.quarirex.ble;

/** Lets the user of a BleDevice follow its connection. */
public interface BleServiceCallback {

    void onServicesDiscovered(BluetoothPeripheral peripheral);

    void onConnectionUpdated(BluetoothPeripheral peripheral, GattStatus status);
}
