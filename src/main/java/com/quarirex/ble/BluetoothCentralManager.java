/*
 * Gets the Bluetooth adapter from the context's system service and wraps remote devices, looked up
 * by address, in BluetoothPeripheral objects. Connecting hands the callback to the peripheral,
 * which opens the GATT link.
 */
package com.quarirex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/** Gives peripherals by address and connects them. */
public class BluetoothCentralManager {

    private final Context context;
    private final BluetoothAdapter adapter;

    public BluetoothCentralManager(Context context) {
        this.context = context;
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** address like "00:11:22:AA:BB:CC" */
    public BluetoothPeripheral getPeripheral(String address) {
        // Each call makes a new BluetoothPeripheral, so two calls for one address give separate
        // objects with separate request queues.
        return new BluetoothPeripheral(context, adapter.getRemoteDevice(address));
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback callback) {
        peripheral.connect(callback);
    }
}
