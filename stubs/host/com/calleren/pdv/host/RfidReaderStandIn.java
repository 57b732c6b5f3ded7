/*
 * Stand-in for the USB RFID reader (a device on the till's USB port that speaks the reader's frames in 64-byte HID
 * reports): a HID device (interface class 3, interrupt IN and OUT) registered with Robolectric's UsbManager shadow.
 * It sees the app open it through the USB service of the context it was given, reads the app's OUT reports, decodes
 * the frames and answers each request with a success reply of the same category and id; it keeps the multi-match
 * rules it is sent and returns them, and while an inventory runs it uploads its EPCs as EPC upload frames until
 * stopped. Its host step (Page.whileWaiting) grants the USB permission the app asked for, as the user would.
 */
package com.calleren.pdv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.gg.reader.api.protocol.gx.LogBaseEpcInfo;
import com.gg.reader.api.protocol.gx.Message;
import com.gg.reader.api.protocol.gx.MsgAppGetLxAirPortParam;
import com.gg.reader.api.protocol.gx.MsgBaseGetMultiMatchRule;
import com.gg.reader.api.protocol.gx.MsgBaseInventoryEpc;
import com.gg.reader.api.protocol.gx.MsgBaseSetMultiMatchRule;
import com.gg.reader.api.protocol.gx.MsgBaseStop;
import com.gg.reader.api.protocol.gx.MsgType;
import com.gg.reader.api.utils.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public final class RfidReaderStandIn {
  public static final String NAME = "/dev/bus/usb/001/007";
  private static final int REPORT = 64;

  public final UsbDevice device;
  /** The EPCs (hex) uploaded in each inventory round. */
  public volatile List<String> epcs;
  /** When set, the reader reads the requests and answers none. */
  public volatile boolean silent;
  /** An inventory runs (from MsgBaseInventoryEpc until MsgBaseStop). */
  public volatile boolean inventory;
  private final Context context;
  private final UsbManager system;
  private final List<byte[]> rules = new ArrayList<>();
  private boolean rulesComplete = true;
  private volatile PendingIntent permissionRequest;

  /** Attaches the reader (not yet permitted) and puts its host's USB service on context. */
  public RfidReaderStandIn(Context context, String... epcs) {
    this.context = context;
    this.epcs = new ArrayList<>();
    for (String epc : epcs) if (!epc.isBlank()) this.epcs.add(epc.trim());
    UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1);
    UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1);
    UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
    hid.setEndpoints(new Parcelable[] {in, out});
    UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
    configuration.setInterfaces(new Parcelable[] {hid});
    device = new UsbDevice.Builder(NAME, 0x0483, 0x5750, 0, 0, 0, "Stand-in", "UHF Reader", "1.0",
      new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
        @Override
        public String getSerial(String packageName) {
          return "0001";
        }
      });
    Context base = context;
    while (base instanceof ContextWrapper) base = ((ContextWrapper) base).getBaseContext();
    system = (UsbManager) base.getSystemService(Context.USB_SERVICE);
    shadowOf(system).addOrUpdateUsbDevice(device, false);
    ShadowContextImpl shadow = Shadow.extract(base);
    shadow.setSystemService(Context.USB_SERVICE, new HostUsbManager(base, system));
  }

  /** The host step: grants a pending permission request and sends its PendingIntent. */
  public void step() {
    PendingIntent request = permissionRequest;
    if (request == null) return;
    permissionRequest = null;
    shadowOf(system).addOrUpdateUsbDevice(device, true);
    try {
      request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    } catch (PendingIntent.CanceledException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The system's USB service as the app sees it: hands the reader's connections to the reader. */
  private final class HostUsbManager extends UsbManager {
    private final UsbManager previous;

    HostUsbManager(Context context, UsbManager previous) {
      super(context, null);
      this.previous = previous;
    }

    @Override
    public UsbDeviceConnection openDevice(UsbDevice d) {
      UsbDeviceConnection connection = previous.openDevice(d);
      if (NAME.equals(d.getDeviceName())) {
        Thread thread = new Thread(() -> serve(shadowOf(connection)), "rfid-reader");
        thread.setDaemon(true);
        thread.start();
      }
      return connection;
    }

    @Override
    public void requestPermission(UsbDevice d, PendingIntent pi) {
      if (NAME.equals(d.getDeviceName())) permissionRequest = pi;
      else previous.requestPermission(d, pi);
    }
  }

  /** One connection, until the app closes it. This thread alone writes the IN reports. */
  private void serve(ShadowUsbDeviceConnection usb) {
    // The app claims the interface and queues its IN request right after opening.
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      try {
        usb.writeIncomingData(new byte[0]);
        break;
      } catch (IllegalStateException e) {
        if (System.currentTimeMillis() > end) return;
        sleep(2);
      }
    }
    InputStream out = usb.getOutgoingDataStream();
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    byte[] report = new byte[REPORT];
    try {
      while (true) {
        // Polled: the shadow's pipes wake a blocked reader only once a second.
        if (out.available() == 0) {
          if (inventory) {
            ByteArrayOutputStream round = new ByteArrayOutputStream();
            for (String epc : epcs) round.writeBytes(epcUpload(epc));
            write(usb, round.toByteArray());
            sleep(50);
          } else {
            // throws once the app has closed its IN request
            usb.writeIncomingData(new byte[0]);
            sleep(1);
          }
          continue;
        }
        for (int n = 0; n < REPORT; ) {
          int r = out.read(report, n, REPORT - n);
          if (r < 0) return;
          n += r;
        }
        received.write(report, 1, Math.min(report[0] & 0xFF, REPORT - 1));
        for (Message request; (request = nextFrame(received)) != null; ) {
          if (silent) continue;
          byte[] data = answer(request);
          System.out.println("rfid <- " + request.msgType.mt_8_11 + "/" + HexUtils.bytes2HexString(
            new byte[] {request.msgType.msgId}) + " -> " + HexUtils.bytes2HexString(data));
          Message reply = new Message();
          reply.msgType = request.msgType;
          reply.cData = data;
          reply.dataLen = data.length;
          write(usb, reply.toBytes(false));
        }
      }
    } catch (IOException | IllegalStateException e) {
      // the app released the interface
    }
  }

  private byte[] answer(Message request) {
    if (is(request, new MsgBaseInventoryEpc())) inventory = true;
    else if (is(request, new MsgBaseStop())) inventory = false;
    else if (is(request, new MsgAppGetLxAirPortParam())) return new byte[] {0x0E, 0x74, 80, 1};
    else if (is(request, new MsgBaseSetMultiMatchRule())) setRule(request.cData);
    else if (is(request, new MsgBaseGetMultiMatchRule())) return getRule(request.cData);
    return new byte[] {0};
  }

  private static boolean is(Message request, Message kind) {
    return kind.msgType.mt_8_11.equals(request.msgType.mt_8_11) && kind.msgType.msgId == request.msgType.msgId;
  }

  /** Packets 0, 1, ... up to the one numbered 0xFFFFFFFE make a new rule list; 0xFFFFFFFF clears it. */
  private synchronized void setRule(byte[] data) {
    long packet = ByteBuffer.wrap(data).getInt() & 0xFFFFFFFFL;
    if (packet == 0xFFFFFFFFL) {
      rules.clear();
      rulesComplete = true;
      return;
    }
    if (rulesComplete) rules.clear();
    rules.add(Arrays.copyOfRange(data, 4, data.length));
    rulesComplete = packet == 0xFFFFFFFEL;
  }

  /** Rule n comes back with the number of the next packet to ask; past the last, 0xFFFFFFFE alone. */
  private synchronized byte[] getRule(byte[] data) {
    int packet = ByteBuffer.wrap(data).getInt();
    if (packet < 0 || packet >= rules.size()) return new byte[] {0, -1, -1, -1, -2};
    byte[] rule = rules.get(packet);
    return ByteBuffer.allocate(5 + rule.length).put((byte) 0).putInt(packet + 1).put(rule).array();
  }

  private static byte[] epcUpload(String epc) {
    byte[] code = HexUtils.hexString2Bytes(epc);
    Message upload = new Message();
    upload.msgType = new MsgType();
    upload.msgType.mt_8_11 = "0010";
    upload.msgType.msgId = LogBaseEpcInfo.MSG_ID;
    // EPC length, EPC, antenna 1, result 0 (read ok)
    upload.cData = ByteBuffer.allocate(code.length + 4).putShort((short) code.length).put(code).put((byte) 1)
      .put((byte) 0).array();
    byte[] frame = upload.toBytes(false);
    // bit 12 of the control word: uploaded by the reader
    frame[3] |= 0x10;
    int crc = Message.crc16(frame, 1, frame.length - 3);
    frame[frame.length - 2] = (byte) (crc >> 8);
    frame[frame.length - 1] = (byte) crc;
    return frame;
  }

  /** Takes the first whole frame out of received, or null while there is none. */
  private static Message nextFrame(ByteArrayOutputStream received) {
    byte[] b = received.toByteArray();
    int start = 0;
    while (start < b.length && b[start] != 0x5A) start++;
    int head = b.length - start > 3 && (b[start + 3] & 0x20) != 0 ? 8 : 7;
    if (b.length - start < head) return null;
    int total = head + (((b[start + head - 2] & 0xFF) << 8) | (b[start + head - 1] & 0xFF)) + 2;
    if (b.length - start < total) return null;
    received.reset();
    received.write(b, start + total, b.length - start - total);
    return Message.fromBytes(Arrays.copyOfRange(b, start, start + total));
  }

  /** Bytes to the app in IN reports: a count byte, then up to 63 bytes; frames may span reports. */
  private static void write(ShadowUsbDeviceConnection usb, byte[] bytes) {
    for (int off = 0; off < bytes.length; off += REPORT - 1) {
      int n = Math.min(REPORT - 1, bytes.length - off);
      byte[] report = new byte[REPORT];
      report[0] = (byte) n;
      System.arraycopy(bytes, off, report, 1, n);
      usb.writeIncomingData(report);
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
