/*
 * Tests one bit each of a characteristic's properties mask against Android's PROPERTY_ constants.
 * The bits are independent, so properties 0x12 (READ 0x02 plus NOTIFY 0x10) make isREAD and
 * isNOTIFY true and the rest false. BluetoothPeripheral.setNotify uses isNOTIFY to choose
 * notifications over indications.
 */
package com.quarirex.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/** Tests on the property bits of a GATT characteristic. */
public final class CharacteristicProperty {

    private CharacteristicProperty() {
    }

    public static boolean isREAD(int properties) {
        return (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    public static boolean isWRITE(int properties) {
        return (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
    }

    public static boolean isWRITE_NO_RESPONSE(int properties) {
        return (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    public static boolean isNOTIFY(int properties) {
        return (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    public static boolean isINDICATE(int properties) {
        return (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }
}
