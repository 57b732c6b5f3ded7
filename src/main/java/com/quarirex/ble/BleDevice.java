/*
 * Adapts a Bluetooth LE peripheral to the reader's CommunicationInterface. open connects through
 * the central manager with peripheralCallback. Once services are discovered, the service whose
 * UUID string equals serviceUuid supplies the read, write and notify characteristics. A successful
 * connection update then turns on notifications and starts processing. Incoming notification bytes
 * go into the inherited ring buffer under lockRingBuffer, while send splits outgoing bytes into
 * MTU-sized writes. close stops receiving, forgets the characteristics, cancels the connection and
 * wakes any thread blocked on the buffer lock.
 */
package com.quarirex.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.gg.reader.api.dal.communication.CommunicationInterface;
import com.gg.reader.api.protocol.gx.Message;
import com.gg.reader.api.protocol.gx.MsgTestWorkModeInit;
import com.gg.reader.api.utils.ThreadPoolUtils;

import java.net.Socket;
import java.util.Arrays;

public class BleDevice extends CommunicationInterface {

    private BluetoothCentralManager central;
    private BluetoothPeripheral mPeripheral;
    private BleServiceCallback serviceCallback;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private ScanResult scanResult;
    /**
     * Compared with the text form of each discovered service UUID, so it must match that form
     * exactly; left null, no characteristics are chosen and send writes nothing.
     */
    private String serviceUuid = null;
    /**
     * When set by open(String), it is sent as a work-mode init message as soon as the
     * characteristics are found.
     */
    private String initParam;
    private BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            // Discovery handling runs before the external callback, so the callback already sees
            // the chosen characteristics.
            if (serviceUuid != null) {
                for (BluetoothGattService service : peripheral.getServices()) {
                    if (service.getUuid().toString().equals(serviceUuid)) {
                        findCharacteristic(service);
                    }
                }
            }
            if (serviceCallback != null) {
                serviceCallback.onServicesDiscovered(peripheral);
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
            try {
                synchronized (lockRingBuffer) {
                    // Caps the buffer at 1 MiB (1048576 bytes). The callback thread blocks,
                    // rechecking every 10 s, until the consumer has drained enough room for the
                    // whole packet, or close() has stopped the consumer.
                    while (keepReceived && value.length + ringBuffer.getDataCount() > 1024 * 1024) {
                        lockRingBuffer.wait(10 * 1000);
                    }
                    ringBuffer.WriteBuffer(value, 0, value.length);
                    // Wakes one thread waiting on the same lock, such as one waiting for the bytes
                    // just written.
                    lockRingBuffer.notify();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionUpdated(BluetoothPeripheral peripheral, int interval, int latency, int timeout, GattStatus status) {
            if (serviceCallback != null) {
                serviceCallback.onConnectionUpdated(peripheral, status);
            }
            // Only a successful update enables notifications, skipping the request when they are
            // already on, and then starts processing.
            if (status == GattStatus.SUCCESS) {
                if (!isNotifying()) {
                    setNotify(true);
                }
                setDataDispose();
            }
        }
    };

    public BleDevice(BluetoothCentralManager central, BluetoothPeripheral peripheral) {
        this.central = central;
        this.mPeripheral = peripheral;
    }

    public boolean setMtu(int mtu) {
        if (mPeripheral != null) {
            return mPeripheral.requestMtu(mtu);
        }
        return false;
    }

    public boolean isNotifying() {
        if (mPeripheral != null && notifyCharacteristic != null) {
            return mPeripheral.isNotifying(notifyCharacteristic);
        }
        return false;
    }

    public boolean setNotify(boolean enabled) {
        if (mPeripheral != null && notifyCharacteristic != null) {
            return mPeripheral.setNotify(notifyCharacteristic, enabled);
        }
        return false;
    }

    public void setDataDispose() {
        // The flag makes this idempotent: repeated connection updates start processing only once
        // until close clears keepReceived.
        if (!keepReceived) {
            keepReceived = true;
            startProcess();
        }
    }

    public void findCharacteristic(BluetoothGattService service) {
        // Each role keeps the first matching characteristic, and one characteristic can fill
        // several roles when it has several properties. Because close nulls all three, a reconnect
        // picks them afresh.
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

            if (CharacteristicProperty.isREAD(characteristic.getProperties()) && readCharacteristic == null) {
                Logger.e(characteristic.getUuid().toString(), "READ");
                readCharacteristic = characteristic;
            }

            if ((CharacteristicProperty.isWRITE(characteristic.getProperties()) ||
                    CharacteristicProperty.isWRITE_NO_RESPONSE(characteristic.getProperties()))
                    && writeCharacteristic == null) {
                Logger.e(characteristic.getUuid().toString(), "WRITE");
                writeCharacteristic = characteristic;
            }

            if ((CharacteristicProperty.isNOTIFY(characteristic.getProperties()) ||
                    CharacteristicProperty.isINDICATE(characteristic.getProperties()))
                    && notifyCharacteristic == null) {
                Logger.e(characteristic.getUuid().toString(), "NOTIFY,INDICATE");
                notifyCharacteristic = characteristic;
            }
        }
        // The init message goes out through send after the write characteristic is known; if none
        // was found, send does nothing.
        if (initParam != null) {
            send(new MsgTestWorkModeInit(initParam, 0));
        }
    }

    @Override
    public boolean open(String param) {
        if (null != param)
            initParam = param;
        central.connectPeripheral(mPeripheral, peripheralCallback);
        // Always returns false; the connection outcome is reported later through
        // peripheralCallback and serviceCallback.
        return false;
    }

    @Override
    public void open() {
        central.connectPeripheral(mPeripheral, peripheralCallback);
    }

    @Override
    public void close() {
        // keepReceived is cleared first so the buffer writer's wait loop and the startReceive loop
        // end. notifyAll then wakes every thread parked on the buffer lock instead of leaving it
        // for the 10 s timeout.
        keepReceived = false;
        writeCharacteristic = null;
        readCharacteristic = null;
        notifyCharacteristic = null;
        if (mPeripheral != null) {
            mPeripheral.cancelConnection();
        }
        synchronized (lockRingBuffer) {
            lockRingBuffer.notifyAll();
        }
    }


    @Override
    public void send(byte[] value) {
        // The class-wide lock keeps chunks of concurrent sends, across all instances, from
        // interleaving.
        synchronized (BleDevice.class) {
            try {
                if (writeCharacteristic != null && mPeripheral != null) {
                    // payload per write is the MTU minus the 3-byte ATT header
                    int chunkSize = mPeripheral.getCurrentMtu() - 3;

                    // A characteristic that takes only writes without response gets that type.
                    WriteType type = CharacteristicProperty.isWRITE(writeCharacteristic.getProperties())
                            ? WriteType.WITH_RESPONSE : WriteType.WITHOUT_RESPONSE;

                    // Rounds up to whole writes. With an MTU of 23, chunks are 20 bytes, and a
                    // 45-byte message takes three writes of 20, 20 and 5 bytes; an empty array
                    // makes no writes.
                    int writes = value.length / chunkSize;
                    if (value.length % chunkSize != 0) {
                        writes++;
                    }
                    for (int i = 0; i < writes; i++) {
                        int start = i * chunkSize;
                        byte[] chunk = Arrays.copyOfRange(value, start, Math.min(start + chunkSize, value.length));
                        mPeripheral.writeCharacteristic(writeCharacteristic, chunk, type);
                    }
                }
            } catch (Exception e) {
                // Any failure is printed and dropped, so callers get no sign that a write did not
                // happen.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public void send(Message msg) {
        try {
            // Packing or serialization errors are printed, and the message is then not sent.
            msg.pack();
            send(msg.toBytes(isRs485));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startReceive() {
        // Polls the read characteristic on a pool thread while keepReceived is true. It pauses 50
        // ms when no characteristic is set or a read cannot start, and 3 s after any exception.
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (keepReceived) {
                    try {
                        if (mPeripheral != null && readCharacteristic != null) {
                            if (!mPeripheral.readCharacteristic(readCharacteristic)) {
                                Thread.sleep(50);
                            }
                        } else {
                            Thread.sleep(50);
                        }
                    } catch (Exception e) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public int receive(byte[] data) {
        // Returns 0 with no data; incoming bytes reach the ring buffer only through
        // onCharacteristicUpdate.
        return 0;
    }

    @Override
    public boolean setBufferSize(int size) {
        return false;
    }

    /**
     * Address and socket opens are not supported here and return false.
     */
    @Override
    public boolean open(String ip, int port) {
        return false;
    }

    @Override
    public boolean open(String ip, int port, int localport) {
        return false;
    }

    @Override
    public boolean open(Socket socket) {
        return false;
    }

    public BluetoothCentralManager getCentral() {
        return central;
    }

    public void setCentral(BluetoothCentralManager central) {
        this.central = central;
    }

    public BluetoothPeripheral getmPeripheral() {
        return mPeripheral;
    }

    public void setmPeripheral(BluetoothPeripheral mPeripheral) {
        this.mPeripheral = mPeripheral;
    }

    public BleServiceCallback getServiceCallback() {
        return serviceCallback;
    }

    /**
     * Receives discovery events after the characteristics are chosen, and connection updates
     * before notifications are enabled.
     */
    public void setServiceCallback(BleServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
    }

    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }

    public void setWriteCharacteristic(BluetoothGattCharacteristic writeCharacteristic) {
        this.writeCharacteristic = writeCharacteristic;
    }

    public BluetoothGattCharacteristic getReadCharacteristic() {
        return readCharacteristic;
    }

    public void setReadCharacteristic(BluetoothGattCharacteristic readCharacteristic) {
        this.readCharacteristic = readCharacteristic;
    }

    public BluetoothGattCharacteristic getNotifyCharacteristic() {
        return notifyCharacteristic;
    }

    public void setNotifyCharacteristic(BluetoothGattCharacteristic notifyCharacteristic) {
        this.notifyCharacteristic = notifyCharacteristic;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    /**
     * Has to be set before open, since it is read when services are discovered.
     */
    public void setServiceUuid(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }


}
