package com.gg.reader.api.dal;

import com.gg.reader.api.dal.communication.AndroidUsbHidClient;
import com.gg.reader.api.dal.communication.CommunicationInterface;
import com.gg.reader.api.protocol.gx.LogBaseEpcInfo;
import com.gg.reader.api.protocol.gx.LogBaseTLInfo;
import com.gg.reader.api.protocol.gx.LogBaseTLOver;
import com.gg.reader.api.protocol.gx.Message;
import com.gg.reader.api.utils.HexUtils;
import com.quarirex.ble.BleDevice;

/**
 * A reader seen through one communication link: synchronous requests, and the reader's uploads
 * handed to the handler fields.
 */
public class GClient {
    private static final int DEFAULT_TIMEOUT = 3000;

    public HandlerTagEpcLog onTagEpcLog;
    public HandlerTagTLLog onTagTLog;
    public HandlerTagTLOver onTagTLOver;
    public HandlerDisconnected onDisconnected;
    public HandlerDebugLog debugLog;

    private volatile CommunicationInterface communication;
    private String readerName;
    // One request at a time; pending is the request whose reply is awaited.
    private final Object lockSyn = new Object();
    private final Object lockReply = new Object();
    private Message pending;
    private boolean replied;

    public boolean openAndroidUsbHid(AndroidUsbHidClient usb) {
        readerName = usb.getUsbName();
        usb.setClient(this);
        if (!usb.open((String) null)) {
            return false;
        }
        communication = usb;
        return true;
    }

    /** Connecting goes on in the background; true once it was asked. */
    public boolean openBleDevice(BleDevice ble, String initParam) {
        readerName = "BLE";
        ble.setClient(this);
        communication = ble;
        ble.open(initParam);
        return true;
    }

    public void close() {
        CommunicationInterface c = communication;
        communication = null;
        if (c != null) {
            c.close();
        }
    }

    public void sendSynMsg(Message msg) {
        sendSynMsg(msg, DEFAULT_TIMEOUT);
    }

    /**
     * Sends msg and waits up to timeoutMs for the reply of the same category and id, then unpacks
     * it into msg. Without a link or a reply, msg keeps a non-zero return code and says why.
     */
    public void sendSynMsg(Message msg, int timeoutMs) {
        synchronized (lockSyn) {
            CommunicationInterface c = communication;
            if (c == null) {
                msg.setRtCode((byte) 0xFF);
                msg.setRtMsg("Not connected");
                return;
            }
            msg.pack();
            byte[] frame = msg.toBytes(c.isRs485());
            synchronized (lockReply) {
                pending = msg;
                replied = false;
            }
            if (debugLog != null) {
                debugLog.sendDebugLog(HexUtils.bytes2HexString(frame));
            }
            c.send(frame);
            boolean ok;
            synchronized (lockReply) {
                long end = System.nanoTime() + timeoutMs * 1_000_000L;
                try {
                    long left;
                    while (!replied && (left = (end - System.nanoTime()) / 1_000_000L) > 0) {
                        lockReply.wait(left);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ok = replied;
                pending = null;
            }
            if (!ok) {
                msg.setRtCode((byte) 0xFF);
                msg.setRtMsg("Timeout");
                return;
            }
            msg.ackUnpack();
        }
    }

    /** A frame from the link: a reply wakes the waiting request, an upload goes to its handler. */
    public void processMessage(Message msg) {
        if (msg.isUpload()) {
            if (!"0010".equals(msg.msgType.mt_8_11)) {
                return;
            }
            if (msg.msgType.msgId == LogBaseEpcInfo.MSG_ID && onTagEpcLog != null) {
                onTagEpcLog.log(readerName, new LogBaseEpcInfo(msg.cData));
            } else if (msg.msgType.msgId == LogBaseTLInfo.MSG_ID && onTagTLog != null) {
                onTagTLog.log(readerName, new LogBaseTLInfo(msg.cData));
            } else if (msg.msgType.msgId == LogBaseTLOver.MSG_ID && onTagTLOver != null) {
                onTagTLOver.log(readerName, new LogBaseTLOver(msg.cData));
            }
            return;
        }
        synchronized (lockReply) {
            Message p = pending;
            if (p != null && !replied && p.msgType.mt_8_11.equals(msg.msgType.mt_8_11)
                    && p.msgType.msgId == msg.msgType.msgId) {
                p.cData = msg.cData;
                p.dataLen = msg.dataLen;
                replied = true;
                lockReply.notifyAll();
            }
        }
    }

    /** Called by the link when the reader goes away. */
    public void disconnected() {
        if (onDisconnected != null) {
            onDisconnected.log(readerName);
        }
    }
}
