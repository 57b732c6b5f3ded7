/*
 * Drives BleDevice and GClient through Robolectric's Bluetooth shadows. A fake GATT service with
 * write and notify characteristics is attached each time the shadow device connects. In the first
 * test, opening with the init parameter "0A0B" leads, once connected, to writing an init frame and
 * enabling notifications. A request is then sent in MTU-sized writes, and the request completes
 * when the reply arrives as a notification. The second test checks that a characteristic offering
 * only write-without-response is written that way. frame builds the expected bytes for each check.
 */
package com.quarirex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.gg.reader.api.dal.GClient;
import com.gg.reader.api.protocol.gx.MsgTestWorkModeInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The BLE reader is played through Robolectric's BluetoothDevice and BluetoothGatt shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {

    @Test
    public void connectsSendsInitAndExchangesFramesSplitByMtu() throws Exception {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 00002902 is the standard Client Characteristic Configuration descriptor, written to
        // switch notifications on.
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
        notify.addDescriptor(ccc);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);

        BluetoothCentralManager central = new BluetoothCentralManager(RuntimeEnvironment.getApplication());
        BluetoothPeripheral peripheral = central.getPeripheral("00:11:22:AA:BB:CC");
        BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        // Runs on each GATT connection, making the service discoverable and letting the notify
        // characteristic deliver notifications.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notify);
        });
        BleDevice ble = new BleDevice(central, peripheral);
        ble.setServiceUuid(service.getUuid().toString());
        GClient client = new GClient();
        // Opening succeeds before any link exists; the init frame is only written once the
        // connection below is simulated.
        assertTrue(client.openBleDevice(ble, "0A0B"));

        // The simulated connection triggers discovery, the choice of write and notify
        // characteristics by their properties, and the init write.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt reader = shadowOf(gatt);
        assertSame(write, ble.getWriteCharacteristic());
        assertSame(notify, ble.getNotifyCharacteristic());
        assertArrayEquals(frame("0A0B", 0), write.getValue());
        // after the connection update
        assertTrue(ble.isNotifying());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.getValue());

        // An MTU of 30 leaves 27 bytes of payload per write.
        assertTrue(ble.setMtu(30));
        BluetoothGattCallback toBle = reader.getGattCallback();
        List<byte[]> chunks = new CopyOnWriteArrayList<>();
        // Records each chunk, then forwards the callback so BleDevice still sees every write
        // complete.
        reader.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                chunks.add(c.getValue());
                toBle.onCharacteristicWrite(g, c, status);
            }
        });
        String param = "00112233445566778899AABBCCDDEEFF0011223344556677";
        MsgTestWorkModeInit request = new MsgTestWorkModeInit(param, 1);
        // sendSynMsg blocks until the reply or the 5000 ms timeout, so it runs on its own thread
        // while the test plays the reader.
        Thread sender = new Thread(() -> client.sendSynMsg(request, 5000));
        sender.start();
        // Waits up to about five seconds for both chunks to arrive.
        for (int i = 0; i < 500 && chunks.size() < 2; i++) {
            Thread.sleep(10);
        }
        // a 34-byte frame in writes of MTU - 3 = 27 bytes
        assertEquals(27, chunks.get(0).length);
        // The remaining 34 - 27 = 7 bytes.
        assertEquals(7, chunks.get(1).length);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] c : chunks) {
            sent.write(c);
        }
        assertArrayEquals(frame(param, 1), sent.toByteArray());

        // A reply carrying result byte 0, framed the same way the reader would send it.
        MsgTestWorkModeInit reply = new MsgTestWorkModeInit();
        reply.cData = new byte[]{0};
        reply.dataLen = 1;
        // the reader notifies its reply
        toBle.onCharacteristicChanged(gatt, notify, reply.toBytes(false));
        sender.join(5000);
        assertEquals(0, request.getRtCode());
        assertEquals("Success.", request.getRtMsg());
        client.close();
    }

    @Test
    public void writesWithoutResponseToACharacteristicThatTakesOnlyThose() throws Exception {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic offers only write-without-response.
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        service.addCharacteristic(write);
        BluetoothCentralManager central = new BluetoothCentralManager(RuntimeEnvironment.getApplication());
        BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("00:11:22:AA:BB:CD");
        shadowOf(device).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(service));
        BleDevice ble = new BleDevice(central, central.getPeripheral("00:11:22:AA:BB:CD"));
        ble.setServiceUuid(service.getUuid().toString());
        assertTrue(new GClient().openBleDevice(ble, "0A0B"));

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertArrayEquals(frame("0A0B", 0), write.getValue());
        // The write type is taken from the characteristic's properties.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, write.getWriteType());
    }

    /**
     * Builds the full frame for a MsgTestWorkModeInit with the given hex parameter and type,
     * without RS-485 framing.
     */
    private static byte[] frame(String param, int type) {
        MsgTestWorkModeInit msg = new MsgTestWorkModeInit(param, type);
        msg.pack();
        return msg.toBytes(false);
    }
}
