/*
 * Stand-in for a USB receipt printer (a device), and for the system's answer to the app's USB permission request.
 * Runs under Robolectric (the host): devices are built with android-all's hidden constructors and registered with the
 * UsbManager shadow. The shadow's openDevice makes a connection that nothing keeps, and its releaseInterface drops
 * what is still in the 1024-byte OUT pipe; so install() puts a UsbManager of the stand-in into the activity's context:
 * for the stand-in's devices, openDevice gives a connection that, once claimed, drains the shadow's OUT pipe on its own
 * thread (printing the bytes in hex as they arrive and keeping them) and lets the interface go only when all is read.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

public final class UsbPrinterStandIn {
  private final Context context;
  private final UsbManager system;
  private final Set<UsbDevice> devices = ConcurrentHashMap.newKeySet();
  private final Map<UsbDevice, PendingIntent> asked = new ConcurrentHashMap<>();
  private final Map<String, ByteArrayOutputStream> received = new ConcurrentHashMap<>();
  /** The threads the app's bulk transfers ran on. */
  public final Set<Thread> writers = ConcurrentHashMap.newKeySet();
  private int draining;

  private UsbPrinterStandIn(Context context) {
    this.context = context;
    system = (UsbManager) context.getSystemService(Context.USB_SERVICE);
  }

  /** Makes the stand-in the USB service of that context (the plugins' context: the activity). */
  public static UsbPrinterStandIn install(Context context) {
    UsbPrinterStandIn standIn = new UsbPrinterStandIn(context);
    Context base = context;
    while (base instanceof ContextWrapper) base = ((ContextWrapper) base).getBaseContext();
    ShadowContextImpl shadow = Shadow.extract(base);
    shadow.setSystemService(Context.USB_SERVICE, standIn.new Manager(context));
    return standIn;
  }

  /** One interface: class, subclass, then its endpoint addresses (all bulk; bit 7 set is IN). */
  public static int[] iface(int cls, int subclass, int... endpoints) {
    int[] spec = new int[endpoints.length + 2];
    spec[0] = cls;
    spec[1] = subclass;
    System.arraycopy(endpoints, 0, spec, 2, endpoints.length);
    return spec;
  }

  /** Plugs in a device with these interfaces, with or without the app's permission. */
  public UsbDevice attach(String name, int vendorId, int productId, boolean granted, int[]... ifaces) {
    UsbInterface[] interfaces = new UsbInterface[ifaces.length];
    for (int i = 0; i < ifaces.length; i++) {
      interfaces[i] = new UsbInterface(i, 0, null, ifaces[i][0], ifaces[i][1], 0);
      UsbEndpoint[] endpoints = new UsbEndpoint[ifaces[i].length - 2];
      for (int e = 0; e < endpoints.length; e++) {
        endpoints[e] = new UsbEndpoint(ifaces[i][e + 2], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
      }
      interfaces[i].setEndpoints(endpoints);
    }
    UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
    config.setInterfaces(interfaces);
    UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "USB printer", "1.0",
      new UsbConfiguration[] {config}, "0", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
        @Override public String getSerial(String packageName) {
          return "0";
        }
      });
    devices.add(device);
    shadowOf(system).addOrUpdateUsbDevice(device, granted);
    return device;
  }

  /** A printer-class device: interface class 7 with bulk IN 0x81 and bulk OUT 0x02. */
  public UsbDevice printer(String name, int vendorId, int productId, boolean granted) {
    return attach(name, vendorId, productId, granted, iface(UsbConstants.USB_CLASS_PRINTER, 1, 0x81, 0x02));
  }

  /** The system's answer to each pending permission request; runs on the main thread (a Page.whileWaiting host). */
  public void grant(boolean granted) {
    for (UsbDevice device : asked.keySet()) {
      PendingIntent intent = asked.remove(device);
      shadowOf(system).addOrUpdateUsbDevice(device, granted);
      try {
        intent.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
          .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
      } catch (PendingIntent.CanceledException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** The bytes the app sent to that endpoint of the device, once every claimed interface is released. */
  public synchronized byte[] received(UsbDevice device, int endpoint) throws InterruptedException {
    while (draining > 0) wait();
    ByteArrayOutputStream bytes = received.get(device.getDeviceName() + "@" + endpoint);
    return bytes == null ? new byte[0] : bytes.toByteArray();
  }

  private void keep(String device, int endpoint, byte[] bytes, int count) {
    StringBuilder hex = new StringBuilder();
    for (int i = 0; i < count; i++) hex.append(String.format(" %02x", bytes[i]));
    System.out.println("USB printer " + device + String.format(" ep 0x%02X <-", endpoint) + hex);
    received.computeIfAbsent(device + "@" + endpoint, k -> new ByteArrayOutputStream()).write(bytes, 0, count);
  }

  /** The shadow's manager, but for the stand-in's devices: its own connections, and permission requests kept. */
  private final class Manager extends UsbManager {
    Manager(Context context) {
      super(context, null);
    }

    @Override public UsbDeviceConnection openDevice(UsbDevice device) {
      return devices.contains(device) ? new Connection(device) : system.openDevice(device);
    }

    @Override public void requestPermission(UsbDevice device, PendingIntent intent) {
      if (devices.contains(device)) asked.put(device, intent);
      else system.requestPermission(device, intent);
    }
  }

  private final class Connection extends UsbDeviceConnection {
    private final String name;
    private volatile int endpoint;
    private long sent;
    private long drained;

    Connection(UsbDevice device) {
      super(device);
      name = device.getDeviceName();
    }

    @Override public boolean claimInterface(UsbInterface intf, boolean force) {
      boolean claimed = super.claimInterface(intf, force);
      InputStream pipe = shadowOf(this).getOutgoingDataStream();
      synchronized (UsbPrinterStandIn.this) { draining++; }
      Thread drain = new Thread(() -> drain(pipe), "usb-printer " + name);
      drain.setDaemon(true);
      drain.start();
      return claimed;
    }

    @Override public int bulkTransfer(UsbEndpoint out, byte[] buffer, int length, int timeout) {
      endpoint = out.getAddress();
      writers.add(Thread.currentThread());
      int count = super.bulkTransfer(out, buffer, length, timeout);
      if (count > 0) synchronized (this) { sent += count; }
      return count;
    }

    @Override public boolean releaseInterface(UsbInterface intf) {
      synchronized (this) {
        try {
          while (drained < sent) wait(100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      return super.releaseInterface(intf);
    }

    private void drain(InputStream pipe) {
      byte[] buffer = new byte[1024];
      try {
        for (int count; (count = pipe.read(buffer)) > 0; ) {
          keep(name, endpoint, buffer, count);
          synchronized (this) {
            drained += count;
            notifyAll();
          }
        }
      } catch (IOException closed) {
        // releaseInterface closed the pipe.
      }
      synchronized (UsbPrinterStandIn.this) {
        draining--;
        UsbPrinterStandIn.this.notifyAll();
      }
    }
  }
}
