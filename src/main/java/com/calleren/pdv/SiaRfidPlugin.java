/*
 * Exposes a USB HID RFID reader to the web page as a Capacitor plugin: list enumerates attached
 * readers, start opens one, gets USB permission, pauses it and begins EPC inventory, drain hands
 * over and clears buffered tag codes, and stop or lifecycle events shut it down. Reader I/O and
 * every stopReader call run on one worker thread, so they never overlap; tag callbacks fill a
 * shared set under its own lock. A generation counter, bumped by stop, overflow, pause and
 * destroy, lets an in-flight start notice it was cancelled. The page must keep calling drain, or
 * the watchdog stops the reader.
 */
package com.calleren.pdv;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.gg.reader.api.dal.GClient;
import com.gg.reader.api.dal.communication.AndroidUsbHidClient;
import com.gg.reader.api.dal.communication.OnUsbHidDeviceListener;
import com.gg.reader.api.protocol.gx.MsgBaseInventoryEpc;
import com.gg.reader.api.protocol.gx.MsgBaseStop;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@CapacitorPlugin(name = "SiaRfid")
public class SiaRfidPlugin extends Plugin {
  /**
   * One thread serializes all use of client, including the watchdog, so a start blocked on the
   * permission dialog (up to 45 s) also delays the watchdog.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  /**
   * Deduplicated tag codes in arrival order, capped at 500; locked on the set itself because
   * reader callbacks and drain run on different threads.
   */
  private final LinkedHashSet<String> pending = new LinkedHashSet<>();
  // Bumped on every cancel so an in-flight start can detect it was superseded.
  private final AtomicInteger generation = new AtomicInteger();
  /**
   * Time of the last drain or start, in elapsedRealtime milliseconds, checked by the watchdog.
   */
  private volatile long lastPoll;
  /**
   * Set when a new distinct code arrives while 500 are held; only start clears it.
   */
  private volatile boolean overflow;
  private volatile boolean reading;
  /**
   * True only while requestPermission waits, so handleOnPause spares the start that the dialog
   * interrupted.
   */
  private volatile boolean requestingPermission;
  private GClient client;

  @Override
  public void load() {
    // Stop the reader if the page stops polling drain() for more than 10 seconds.
    worker.scheduleAtFixedRate(() -> {
      // Example: last drain at 100 000 ms and a tick at 110 500 ms gives 10 500 > 10 000, so the
      // reader stops and later drains report reading false.
      if (reading && SystemClock.elapsedRealtime() - lastPoll > 10_000) stopReader();
    }, 1, 1, TimeUnit.SECONDS);
  }

  // Only the POS page loaded in the web view may use the reader.
  private boolean allowed(PluginCall call) {
    boolean[] ok = {false};
    // The WebView URL is read on the main thread; from another thread the check is posted there
    // and this thread blocks on the latch, with the array carrying the result out of the lambda.
    CountDownLatch latch = new CountDownLatch(1);
    Runnable check = () -> {
      try {
        var url = getBridge().getWebView().getUrl();
        var uri = Uri.parse(url == null ? "" : url);
        // Each part must match exactly, so a path of "/pdv/" fails while a query string does not
        // matter.
        ok[0] = "https".equals(uri.getScheme()) && "pos.example".equals(uri.getHost()) && "/pdv".equals(uri.getPath());
      } finally { latch.countDown(); }
    };
    if (Looper.myLooper() == Looper.getMainLooper()) check.run();
    else new Handler(Looper.getMainLooper()).post(check);
    // If the main thread does not run the check within 2 s, the call counts as not allowed.
    try { if (!latch.await(2, TimeUnit.SECONDS)) ok[0] = false; } catch (InterruptedException ex) { Thread.currentThread().interrupt(); ok[0] = false; }
    if (!ok[0]) call.reject("Leitura RFID disponível somente no PDV.");
    return ok[0];
  }

  @PluginMethod public void list(PluginCall call) {
    if (!allowed(call)) return;
    worker.execute(() -> {
      try {
        Map<String, AndroidUsbHidClient> devices = AndroidUsbHidClient.enumerate(getContext());
        var list = new JSArray();
        if (devices != null) for (Map.Entry<String, AndroidUsbHidClient> e : devices.entrySet()) {
          var d = new JSObject(); d.put("id", e.getKey());
          // The key is the value start expects as deviceId.
          d.put("name", "Cykeo USB · " + e.getValue().getUsbName()); list.put(d);
        }
        var out = new JSObject(); out.put("devices", list); call.resolve(out);
      } catch (Exception ex) { call.reject("Falha ao listar leitores USB.", ex); }
    });
  }

  /**
   * Returns true at once if permission is already held; otherwise it shows the system dialog and
   * waits up to 45 s for the result broadcast, then rechecks permission because that broadcast
   * also arrives on denial.
   */
  private boolean requestPermission(UsbDevice device) throws Exception {
    var manager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    if (manager.hasPermission(device)) return true;
    var action = getContext().getPackageName() + ".RFID_USB_PERMISSION";
    var latch = new CountDownLatch(1);
    var receiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { if (action.equals(i.getAction())) latch.countDown(); } };
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getContext().registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
    else getContext().registerReceiver(receiver, new IntentFilter(action));
    int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
    // An explicit package intent and a non-exported receiver keep the result broadcast within this
    // app; from Android 12 a mutability flag is required.
    var permissionIntent = PendingIntent.getBroadcast(getContext(), 8147, new Intent(action).setPackage(getContext().getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | immutable);
    try { requestingPermission = true; manager.requestPermission(device, permissionIntent); return latch.await(45, TimeUnit.SECONDS) && manager.hasPermission(device); }
    finally { requestingPermission = false; getContext().unregisterReceiver(receiver); permissionIntent.cancel(); }
  }

  @PluginMethod public void start(PluginCall call) {
    if (!allowed(call)) return;
    var id = call.getString("deviceId", "");
    // Captured before queueing; a stop issued while this start is queued or waiting changes
    // generation and fails the later token checks.
    int token = generation.get();
    worker.execute(() -> {
      try {
        // Ends any previous session and empties pending first.
        stopReader();
        overflow = false;
        Map<String, AndroidUsbHidClient> devices = AndroidUsbHidClient.enumerate(getContext());
        AndroidUsbHidClient usb = devices == null ? null : devices.get(id);
        if (usb == null) throw new Exception("Leitor não encontrado. Conecte o Cykeo por USB/OTG.");
        if (!requestPermission(usb.getUsbDevice())) throw new Exception("Permissão USB não concedida.");
        if (generation.get() != token) throw new Exception("Leitura cancelada.");
        var connected = new CountDownLatch(1); boolean[] ok = {false};
        // Set before opening so the connect result cannot be missed.
        usb.deviceListener = new OnUsbHidDeviceListener() {
          public void onDeviceConnected(AndroidUsbHidClient d) { ok[0] = true; connected.countDown(); }
          public void onDeviceConnectFailed(AndroidUsbHidClient d) { connected.countDown(); }
        };
        client = new GClient();
        client.onTagEpcLog = (name, log) -> {
          if (!reading || log == null || log.getResult() != 0) return;
          var epc = log.getEpc();
          // Accepts only 4 to 256 hex characters; uppercasing merges codes differing only in case.
          if (epc == null || !epc.matches("[a-fA-F0-9]{4,256}")) return;
          epc = epc.toUpperCase(Locale.ROOT);
          // A code already held is still accepted at the cap.
          synchronized (pending) { if (pending.size() >= 500 && !pending.contains(epc)) overflow = true; else pending.add(epc); }
        };
        client.onDisconnected = name -> { reading = false; };
        // Fails if opening returns false, no callback arrives within 5 s, or the callback reported
        // failure.
        if (!client.openAndroidUsbHid(usb) || !connected.await(5, TimeUnit.SECONDS) || !ok[0]) throw new Exception("Não foi possível conectar ao Cykeo USB.");
        if (generation.get() != token) throw new Exception("Leitura cancelada.");
        // Halts any inventory left running before the new one is configured.
        var stop = new MsgBaseStop(); client.sendSynMsg(stop, 3000);
        if (stop.getRtCode() != 0) throw new Exception("Leitor não confirmou a pausa inicial.");
        var msg = new MsgBaseInventoryEpc(); msg.setAntennaEnable(1L);
        msg.setInventoryMode(1);
        // Set before sending so tags arriving at once are kept and the watchdog does not fire
        // immediately.
        reading = true; lastPoll = SystemClock.elapsedRealtime(); client.sendSynMsg(msg, 3000);
        if (msg.getRtCode() != 0 || generation.get() != token) throw new Exception("Leitor não confirmou o início da leitura.");
        var out = new JSObject(); out.put("reading", true); call.resolve(out);
      } catch (Exception ex) { stopReader(); call.reject(ex.getMessage(), ex); }
    });
  }

  @PluginMethod public void drain(PluginCall call) {
    if (!allowed(call)) return;
    lastPoll = SystemClock.elapsedRealtime();
    // Overflow cancels the session and discards buffered codes through stopReader, so the page
    // must rescan.
    if (overflow) { generation.incrementAndGet(); worker.execute(this::stopReader); call.reject("Volume de leitura excedido. Reative o leitor e confira o carrinho."); return; }
    var list = new JSArray();
    // Copying and clearing under one lock loses no code arriving in between.
    synchronized (pending) { for (String c : pending) list.put(c); pending.clear(); }
    var out = new JSObject(); out.put("codes", list); out.put("reading", reading); call.resolve(out);
  }

  @PluginMethod public void stop(PluginCall call) {
    if (!allowed(call)) return;
    // Clearing reading now makes callbacks drop tags; the call resolves only after stopReader
    // finishes.
    generation.incrementAndGet(); reading = false;
    worker.execute(() -> { stopReader(); call.resolve(); });
  }

  /**
   * Works with no open client; errors from stop or close are ignored so client is always nulled.
   */
  private void stopReader() {
    reading = false;
    if (client != null) {
      try { client.sendSynMsg(new MsgBaseStop(), 1500); } catch (Exception ignored) {}
      try { client.close(); } catch (Exception ignored) {}
      client = null;
    }
    synchronized (pending) { pending.clear(); }
  }

  // The USB permission dialog pauses the activity; keep the pending start alive then.
  @Override protected void handleOnPause() { if (requestingPermission) return; generation.incrementAndGet(); reading = false; worker.execute(this::stopReader); }
  /**
   * Shutdown after queueing still lets the queued stopReader run.
   */
  @Override protected void handleOnDestroy() { generation.incrementAndGet(); reading = false; worker.execute(this::stopReader); worker.shutdown(); }
}
