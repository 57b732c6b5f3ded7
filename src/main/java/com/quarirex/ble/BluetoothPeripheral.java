/*
 * Wraps one remote device's GATT connection. connect opens it with gattCallback, which discovers
 * services once connected and then forwards services, connection updates, reads and notifications
 * to the user's BluetoothPeripheralCallback. The public request methods check the connection under
 * the object's lock and push a BooleanSupplier onto commands. nextCommand starts one whenever none
 * is running, and the MTU, descriptor-write, read and write callbacks each call completedCommand
 * to start the next. currentMtu and the notifying set are updated from those callbacks and read
 * without the lock. cancelConnection empties the queue and the state, then closes the connection.
 */
package com.quarirex.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A BLE peripheral over android.bluetooth.BluetoothGatt. Android takes one GATT request at a time,
 * so MTU requests, descriptor writes, reads and writes wait in a queue; each starts when the
 * previous one's callback has come.
 */
public class BluetoothPeripheral {

    private static final String TAG = "BluetoothPeripheral";
    // Client Characteristic Configuration descriptor, which turns notifications on and off
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Set by connect and cleared by cancelConnection; every request method checks it under the
     * lock before queueing.
     */
    private BluetoothGatt gatt;
    /**
     * Set in connect just before connectGatt, so it is in place before any GATT event can arrive.
     */
    private BluetoothPeripheralCallback callback;
    // 23 is the ATT MTU until a larger one is agreed
    private volatile int currentMtu = 23;
    /**
     * Holds the characteristics whose CCC write last succeeded with an enabling value. It is
     * synchronized because GATT callbacks write it and isNotifying reads it from any thread.
     */
    private final Set<BluetoothGattCharacteristic> notifying = Collections.synchronizedSet(new HashSet<BluetoothGattCharacteristic>());
    /**
     * Pending requests in call order; each supplier starts one Android request and returns whether
     * Android accepted it. Touched only under the object's lock.
     */
    private final Queue<BooleanSupplier> commands = new ArrayDeque<>();
    /**
     * True from when a request is handed to Android until its callback reaches completedCommand;
     * while it is true, nextCommand starts nothing.
     */
    private boolean commandRunning;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Only a successful connect leads on to service discovery; a failed attempt or a
            // disconnect is not passed to the user callback here.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // On failure the user is not told, and no priority request follows.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.e(TAG, "discoverServices: " + status);
                return;
            }
            callback.onServicesDiscovered(BluetoothPeripheral.this);
            // Asks for a short connection interval; the stack answers with onConnectionUpdated.
            g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        // Hidden in the SDK (API 26+), hence no @Override; called when the connection parameters change.
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            // The raw status is folded into SUCCESS or FAILURE; interval, latency and timeout are
            // passed on unchanged.
            callback.onConnectionUpdated(BluetoothPeripheral.this, interval, latency, timeout, GattStatus.fromValue(status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // A failed exchange keeps the old value, so 23 stays after a refused request for 185.
            // The queue moves on either way.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                currentMtu = mtu;
            }
            completedCommand();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The written value decides membership: the disable value removes the
                // characteristic, and either enabling value adds it. A failed write changes
                // nothing but still frees the queue.
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    notifying.remove(descriptor.getCharacteristic());
                } else {
                    notifying.add(descriptor.getCharacteristic());
                }
            }
            completedCommand();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.e(TAG, "write " + characteristic.getUuid() + ": " + status);
            }
            completedCommand();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // A failed read is not reported to the user; only the queue moves on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, GattStatus.SUCCESS);
            }
            completedCommand();
        }

        // before API 33
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The older callback form takes the value from the characteristic and goes through the
            // same path, so both API levels behave alike.
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications are not queued requests, so they never call completedCommand.
            callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, GattStatus.SUCCESS);
        }

        // before API 33
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    };

    BluetoothPeripheral(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    synchronized void connect(BluetoothPeripheralCallback callback) {
        this.callback = callback;
        // autoConnect is false, so Android makes a direct connection attempt; its result arrives
        // in onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public synchronized List<BluetoothGattService> getServices() {
        // Empty before connect or after cancelConnection; otherwise it is the list Android built
        // during discovery.
        return gatt == null ? Collections.<BluetoothGattService>emptyList() : gatt.getServices();
    }

    public synchronized boolean requestMtu(final int mtu) {
        if (gatt == null) {
            return false;
        }
        enqueue(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // gatt is read when the command runs, not when it is queued. Commands are queued
                // only while gatt is set, and cancelConnection empties the queue under the same
                // lock, so gatt is still set here.
                return gatt.requestMtu(mtu);
            }
        });
        // True means queued, not done: a later refusal by Android is only logged, and the agreed
        // size shows up in getCurrentMtu.
        return true;
    }

    public int getCurrentMtu() {
        return currentMtu;
    }

    public boolean isNotifying(BluetoothGattCharacteristic characteristic) {
        return notifying.contains(characteristic);
    }

    /** Turns notifications (or indications) on or off here and, through the CCC descriptor, on the peripheral. */
    public synchronized boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
        // Fails without queueing when there is no connection, no CCC descriptor, or Android
        // refuses the local notification switch.
        if (gatt == null || descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        final byte[] value;
        if (!enable) {
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        } else if (CharacteristicProperty.isNOTIFY(characteristic.getProperties())) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        enqueue(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                descriptor.setValue(value);
                return gatt.writeDescriptor(descriptor);
            }
        });
        return true;
    }

    /** Asks for a read when no other request is under way; the value comes to onCharacteristicUpdate. */
    public synchronized boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Unlike the other requests, a read is refused while anything is running or waiting, so
        // the caller gets false instead of a queued read.
        if (gatt == null || commandRunning || !commands.isEmpty()) {
            return false;
        }
        enqueue(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return gatt.readCharacteristic(characteristic);
            }
        });
        return true;
    }

    public synchronized boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value, final WriteType writeType) {
        if (gatt == null) {
            return false;
        }
        enqueue(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The pre-API 33 form, which all supported versions have; the queue keeps the value
                // from being overwritten before it is sent.
                characteristic.setWriteType(writeType.value);
                characteristic.setValue(value);
                return gatt.writeCharacteristic(characteristic);
            }
        });
        return true;
    }

    public synchronized void cancelConnection() {
        // Clearing the queue and the running flag means no pending request runs against the closed
        // connection, and a later connect starts with an empty queue.
        commands.clear();
        commandRunning = false;
        notifying.clear();
        if (gatt != null) {
            // disconnect drops the link and close frees Android's GATT client. Nulling gatt makes
            // every request return false until the next connect.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private synchronized void enqueue(BooleanSupplier command) {
        commands.add(command);
        // Starts the command at once when nothing is running; otherwise it waits for
        // completedCommand.
        nextCommand();
    }

    private synchronized void completedCommand() {
        commandRunning = false;
        nextCommand();
    }

    private synchronized void nextCommand() {
        // The loop continues only past refused requests: with three queued and the first refused,
        // the second starts at once and the loop stops there.
        while (!commandRunning && !commands.isEmpty()) {
            commandRunning = true;
            // A request that Android refused gets no callback: go on with the next one.
            if (!commands.poll().getAsBoolean()) {
                Logger.e(TAG, "GATT request refused");
                commandRunning = false;
            }
        }
    }
}
