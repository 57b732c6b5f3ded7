/*
 * Finds USB HID readers and carries reader frames over their interrupt endpoints. enumerate builds
 * one client for each attached device that has a HID interface with interrupt endpoints in both
 * directions. open claims that interface and starts the shared frame parser and a receive loop on
 * the thread pool. The loop queues one 64-byte report at a time, writes its counted payload into
 * the ring buffer under lockRingBuffer, and wakes the parser; send cuts each frame into such
 * reports. A read failure while keepReceived is still set closes the link and tells the client the
 * reader went away, but close clears the flag first, so a requested close raises no disconnect.
 */
package com.gg.reader.api.dal.communication;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.gg.reader.api.dal.GClient;
import com.gg.reader.api.protocol.gx.Message;
import com.gg.reader.api.utils.ThreadPoolUtils;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reader on a USB HID interface. Frames travel in 64-byte reports whose first byte counts the
 * frame bytes that follow; a frame may span reports.
 */
public class AndroidUsbHidClient extends CommunicationInterface {
    /**
     * Each report holds one count byte and up to 63 frame bytes, so a 20-byte frame fits one
     * report and a 100-byte frame needs two (63 + 37).
     */
    private static final int REPORT_SIZE = 64;
    /**
     * Milliseconds each outgoing report may take in bulkTransfer before send stops.
     */
    private static final int WRITE_TIMEOUT = 1000;

    private final UsbManager manager;
    private final UsbDevice device;
    private final UsbInterface hid;
    private final UsbEndpoint endpointIn;
    private final UsbEndpoint endpointOut;
    /**
     * Set only after a successful open and cleared by close; send drops the frame while it is
     * null.
     */
    private volatile UsbDeviceConnection connection;
    private volatile UsbRequest request;
    /**
     * Told by open(String) whether opening worked; may be null.
     */
    public OnUsbHidDeviceListener deviceListener;

    private AndroidUsbHidClient(UsbManager manager, UsbDevice device, UsbInterface hid, UsbEndpoint in, UsbEndpoint out) {
        this.manager = manager;
        this.device = device;
        this.hid = hid;
        this.endpointIn = in;
        this.endpointOut = out;
    }

    /** Attached devices with a HID interface that has interrupt IN and OUT endpoints, by device name. */
    public static Map<String, AndroidUsbHidClient> enumerate(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, AndroidUsbHidClient> found = new LinkedHashMap<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface hid = device.getInterface(i);
                if (hid.getInterfaceClass() != UsbConstants.USB_CLASS_HID) {
                    continue;
                }
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int j = 0; j < hid.getEndpointCount(); j++) {
                    UsbEndpoint e = hid.getEndpoint(j);
                    // Only interrupt endpoints count; if several share a direction, the last one
                    // seen is kept.
                    if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                        continue;
                    }
                    if (e.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = e;
                    } else {
                        out = e;
                    }
                }
                if (in != null && out != null) {
                    found.put(device.getDeviceName(), new AndroidUsbHidClient(manager, device, hid, in, out));
                    // Only the first HID interface with both endpoints is kept for each device;
                    // the break skips the rest.
                    break;
                }
            }
        }
        return found;
    }

    public String getUsbName() {
        // Uses the device path name when the product string is null.
        return device.getProductName() != null ? device.getProductName() : device.getDeviceName();
    }

    public UsbDevice getUsbDevice() {
        return device;
    }

    /** Claims the HID interface and starts reading; deviceListener hears the outcome. */
    @Override
    public boolean open(String param) {
        UsbDeviceConnection conn = manager.openDevice(device);
        UsbRequest req = new UsbRequest();
        // Any failing step closes the half-opened connection, reports failure to the listener and
        // returns false.
        if (conn == null || !conn.claimInterface(hid, true) || !req.initialize(conn, endpointIn)) {
            if (conn != null) {
                conn.close();
            }
            if (deviceListener != null) {
                deviceListener.onDeviceConnectFailed(this);
            }
            return false;
        }
        connection = conn;
        request = req;
        // Must be set before both loops start, since each loop runs only while it is true.
        keepReceived = true;
        startProcess();
        // startProcess parses what this loop writes into the ring buffer.
        startReceive(conn, req);
        if (deviceListener != null) {
            deviceListener.onDeviceConnected(this);
        }
        return true;
    }

    @Override
    public void open() {
        // Same as open with a null parameter, which open does not use.
        open((String) null);
    }

    private void startReceive(UsbDeviceConnection conn, UsbRequest req) {
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                // One buffer serves every report; clear resets its position before each queue.
                ByteBuffer report = ByteBuffer.allocate(REPORT_SIZE);
                while (keepReceived) {
                    try {
                        report.clear();
                        // A failed queue, or requestWait returning some other request, ends the
                        // loop as a read failure.
                        if (!req.queue(report) || conn.requestWait() != req) {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                    byte[] data = report.array();
                    // The first byte counts payload bytes and is capped at 63 so it cannot reach
                    // past the report; for example, a count byte of 0xFF gives 63.
                    int n = Math.min(data[0] & 0xFF, REPORT_SIZE - 1);
                    synchronized (lockRingBuffer) {
                        ringBuffer.WriteBuffer(data, 1, n);
                        // Wakes the parser waiting on lockRingBuffer.
                        lockRingBuffer.notifyAll();
                    }
                }
                // Reading failed while the link was meant to be open: the reader went away.
                if (keepReceived) {
                    // close clears keepReceived and frees the USB resources before the client is
                    // told.
                    close();
                    GClient c = client;
                    if (c != null) {
                        c.disconnected();
                    }
                }
            }
        });
    }

    @Override
    public void close() {
        // Clearing the flag first stops both loops and lets the receive loop tell a requested
        // close from a lost reader.
        keepReceived = false;
        // Wakes a parser blocked in wait so it sees the flag and exits.
        synchronized (lockRingBuffer) {
            lockRingBuffer.notifyAll();
        }
        UsbRequest req = request;
        UsbDeviceConnection conn = connection;
        // Fields are nulled before release so later sends find no connection.
        request = null;
        connection = null;
        if (req != null) {
            // Cancels the report the receive loop has queued.
            req.cancel();
            req.close();
        }
        if (conn != null) {
            conn.releaseInterface(hid);
            conn.close();
        }
    }

    @Override
    public synchronized void send(byte[] data) {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            return;
        }
        // Example: a 100-byte frame goes out at offsets 0 and 63 with counts 63 and 37; the unused
        // tail of the last report stays zero.
        for (int off = 0; off < data.length; off += REPORT_SIZE - 1) {
            int n = Math.min(REPORT_SIZE - 1, data.length - off);
            byte[] report = new byte[REPORT_SIZE];
            report[0] = (byte) n;
            System.arraycopy(data, off, report, 1, n);
            // A failed transfer stops sending the rest of the frame.
            if (conn.bulkTransfer(endpointOut, report, REPORT_SIZE, WRITE_TIMEOUT) < 0) {
                return;
            }
        }
    }

    @Override
    public void send(Message msg) {
        // Packs the payload first, then frames it with the link's RS485 setting.
        msg.pack();
        send(msg.toBytes(isRs485));
    }

    @Override
    public void dispose() {
        close();
    }

    @Override
    public int receive(byte[] data) {
        // Received data reaches the client through the ring buffer, not this method.
        return 0;
    }

    @Override
    public boolean setBufferSize(int size) {
        return false;
    }

    /**
     * TCP and socket opens do not apply to USB HID and always return false.
     */
    @Override
    public boolean open(String ip, int port) {
        return false;
    }

    @Override
    public boolean open(String ip, int port, int localPort) {
        return false;
    }

    @Override
    public boolean open(Socket socket) {
        return false;
    }
}
