/*
 * Tests the SiaPrint plugin's USB printing through page.call. The usb object, installed on the
 * activity, attaches devices with given vendor and product ids, permission state and interfaces,
 * and records the bytes written to each endpoint. The helpers assert success or failure and return
 * the data object or the error message. The cases cover which attached device becomes the target,
 * permission requests, how a Base64 document reaches an OUT endpoint, and what listPrinters
 * reports.
 */
package com.calleren.pdv;

import static com.calleren.pdv.host.UsbPrinterStandIn.iface;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.util.Base64;

import com.calleren.pdv.host.Page;
import com.calleren.pdv.host.UsbPrinterStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiaPrintPluginTest {
  /**
   * Three device names on bus 001; each attach under a new name adds a separate device.
   */
  private static final String A = "/dev/bus/usb/001/002";
  private static final String B = "/dev/bus/usb/001/003";
  private static final String C = "/dev/bus/usb/001/004";
  private static final byte[] TEXT = "cupom\n".getBytes(StandardCharsets.US_ASCII);

  private Page page;
  private UsbPrinterStandIn usb;

  @Before
  public void open() {
    page = Page.open();
    usb = UsbPrinterStandIn.install(page.activity);
  }

  private JSONObject data(String method, String options) throws Exception {
    JSONObject answer = page.call("SiaPrint", method, options);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  private String error(String method, String options) throws Exception {
    JSONObject answer = page.call("SiaPrint", method, options);
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  /**
   * Builds print options: the bytes as Base64 without line breaks under data, plus extra JSON
   * fields from more, which must start with a comma.
   */
  private static String doc(byte[] bytes, String more) {
    return "{\"data\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"" + more + "}";
  }

  @Test
  public void statusIsConnectedOnlyWithAPrinter() throws Exception {
    // With no device attached the plugin reports not connected; one printer with permission makes
    // it connected.
    assertFalse(data("status", "{}").getBoolean("connected"));
    usb.printer(A, 0x0519, 1, true);
    assertTrue(data("status", "{}").getBoolean("connected"));
  }

  @Test
  public void preferredPrinterIsTheTargetUntilCleared() throws Exception {
    // printer is a printer-class device at 0x0519:1; other is a vendor-specific device at 0x0416:2
    // (1046:2 in decimal) with a bulk OUT at 0x02.
    UsbDevice printer = usb.printer(A, 0x0519, 1, true);
    UsbDevice other = usb.attach(B, 0x0416, 2, true, iface(0xFF, 0, 0x02));
    // With other preferred, the first print goes to it. After clear, the second goes back to
    // printer, and each device receives exactly one copy of TEXT.
    data("setPreferredPrinter", "{\"vendorId\":1046,\"productId\":2}");
    data("print", doc(TEXT, ""));
    data("setPreferredPrinter", "{\"clear\":true,\"vendorId\":1046,\"productId\":2}");
    data("print", doc(TEXT, ""));
    assertArrayEquals(TEXT, usb.received(other, 0x02));
    assertArrayEquals(TEXT, usb.received(printer, 0x02));
    // Setting a preference needs both ids; a vendorId alone is rejected.
    assertEquals("vendorId/productId ausentes", error("setPreferredPrinter", "{\"vendorId\":1046}"));
  }

  @Test
  public void usbPermissionIsAskedOnlyWhenMissing() throws Exception {
    // With no device attached there is no target to ask permission for.
    assertTrue(error("requestUsbPermission", "{}").startsWith("Nenhuma impressora alvo"));
    usb.printer(A, 0x0519, 1, false);
    boolean[] grant = {false};
    // The action given to whileWaiting answers the permission prompt the call waits on, granting
    // or denying as grant[0] says at that moment.
    page.whileWaiting(() -> usb.grant(grant[0]));
    assertFalse(data("requestUsbPermission", "{}").getBoolean("granted"));
    grant[0] = true;
    assertTrue(data("requestUsbPermission", "{}").getBoolean("granted"));
    // Granted now: answered at once, without asking (the system would deny).
    grant[0] = false;
    assertTrue(data("requestUsbPermission", "{}").getBoolean("granted"));
  }

  @Test
  public void printSendsTheWholeDocumentToTheBulkOut() throws Exception {
    UsbDevice printer = usb.printer(A, 0x0519, 1, true);
    // 20000 random bytes from a fixed seed must arrive at 0x02 whole and in order.
    byte[] document = new byte[20_000];
    new Random(7).nextBytes(document);
    assertTrue(data("print", doc(document, "")).getBoolean("ok"));
    assertArrayEquals(document, usb.received(printer, 0x02));
  }

  @Test
  public void printReachesASerialTarget() throws Exception {
    // A communications interface (class 2, subclass 2, IN 0x83) sits beside a data interface
    // (class 10, IN 0x81, OUT 0x04). Printing must use the data interface's OUT endpoint 0x04.
    UsbDevice cdc = usb.attach(A, 0x1234, 1, true, iface(2, 2, 0x83), iface(10, 0, 0x81, 0x04));
    data("print", doc(TEXT, ""));
    assertArrayEquals(TEXT, usb.received(cdc, 0x04));
  }

  @Test
  public void printRejectsBadDocuments() throws Exception {
    usb.printer(A, 0x0519, 1, true);
    // A missing data field, one undecodable Base64 character and an empty document each fail with
    // their own message.
    assertEquals("Payload 'data' ausente", error("print", "{}"));
    assertTrue(error("print", "{\"data\":\"A\"}").startsWith("Base64 invalido"));
    assertEquals("Tamanho de documento invalido", error("print", "{\"data\":\"\"}"));
  }

  @Test
  public void printGoesToTheDocumentsDevice() throws Exception {
    usb.printer(A, 0x0519, 1, true);
    UsbDevice chosen = usb.attach(B, 0x0416, 2, true, iface(0xFF, 0, 0x02));
    // Ids in the print options pick the device for that document over the printer at A.
    data("print", doc(TEXT, ",\"vendorId\":1046,\"productId\":2"));
    assertArrayEquals(TEXT, usb.received(chosen, 0x02));
    // A vendorId without a productId fails. Once a second device C matches the same ids, the
    // choice is ambiguous and the print fails.
    assertTrue(error("print", doc(TEXT, ",\"vendorId\":1046")).endsWith("por documento invalida"));
    usb.attach(C, 0x0416, 2, true, iface(0xFF, 0, 0x02));
    assertTrue(error("print", doc(TEXT, ",\"vendorId\":1046,\"productId\":2")).contains("Mais de uma impressora"));
  }

  @Test
  public void printWaitsForThePermissionThenPrints() throws Exception {
    UsbDevice printer = usb.printer(A, 0x0519, 1, false);
    page.whileWaiting(() -> usb.grant(true));
    assertTrue(data("print", doc(TEXT, "")).getBoolean("ok"));
    assertArrayEquals(TEXT, usb.received(printer, 0x02));
    // The grant comes by broadcast on the main thread; the bytes go out on another.
    assertFalse(usb.writers.contains(Looper.getMainLooper().getThread()));
  }

  @Test
  public void listPrintersShowsDevicesSelectionAndPreference() throws Exception {
    usb.printer(A, 0x0519, 1, true);
    // 6790:29987 is 0x1A86:0x7523, which is not attached; the preference is still reported, in
    // upper-case four-digit hex.
    data("setPreferredPrinter", "{\"vendorId\":6790,\"productId\":29987}");
    JSONObject list = data("listPrinters", "{}");
    assertEquals(1, list.getInt("count"));
    JSONObject device = list.getJSONArray("devices").getJSONObject(0);
    assertEquals("0x0519", device.getString("vendorId"));
    JSONObject intf = device.getJSONArray("interfaces").getJSONObject(0);
    // usb.printer builds one interface of class 7 with a bulk IN at 0x81 and a bulk OUT at 0x02.
    // They are listed in that order, and selected names the OUT.
    assertEquals(7, intf.getInt("interfaceClass"));
    assertEquals("[{\"address\":\"0x81\",\"dir\":\"IN\",\"type\":\"BULK\"},"
      + "{\"address\":\"0x02\",\"dir\":\"OUT\",\"type\":\"BULK\"}]", intf.getJSONArray("endpoints").toString());
    JSONObject selected = list.getJSONObject("selected");
    assertEquals(A, selected.getString("deviceName"));
    assertEquals("0x02", selected.getString("outEndpoint"));
    assertEquals("0x1A86", list.getJSONObject("preferred").getString("vendorId"));
    assertEquals("0x7523", list.getJSONObject("preferred").getString("productId"));
  }

  @Test
  public void targetRulesSkipNetworkAccessoriesAndExcludedInterfaces() throws Exception {
    // {vid, pid, interface class, subclass}: each has a bulk OUT that a rule alone keeps from being chosen.
    int[][] never = {
      {0x1234, 1, 2, 6}, {0x1234, 2, 2, 13}, {0x1234, 3, 2, 14}, {0x1234, 4, 2, 12}, {0x0403, 5, 0xE0, 1},
      {0x0BDA, 0x8150, 0xFF, 0}, {0x0BDA, 0x8157, 0xFF, 0}, {0x0B95, 0x1790, 0xFF, 0}, {0x2357, 0x0601, 0xFF, 0},
      {0x17EF, 0x304B, 0xFF, 0}, {0x17EF, 0x3062, 0xFF, 0}, {0x17EF, 0x720C, 0xFF, 0},
      {0x079B, 1, 0xFF, 0}, {0x0B00, 1, 0xFF, 0}, {0x11CA, 1, 0xFF, 0}, {0x1753, 1, 0xFF, 0},
      {0x0483, 1, 8, 6}, {0x0483, 2, 3, 0}, {0x0483, 3, 9, 0}, {0x1234, 6, 8, 6}, {0x1234, 7, 3, 0}, {0x1234, 8, 9, 0},
    };
    for (int i = 0; i < never.length; i++) {
      int[] d = never[i];
      usb.attach(String.format("/dev/bus/usb/002/%03d", i), d[0], d[1], true, iface(d[2], d[3], 0x02));
    }
    // With only the excluded devices attached nothing is chosen, so the plugin reports not
    // connected.
    assertFalse(data("status", "{}").getBoolean("connected"));

    usb.attach(A, 0x0416, 1, true, iface(0xFF, 0, 0x02));
    usb.printer(B, 0x0519, 1, true);
    JSONObject list = data("listPrinters", "{}");
    JSONArray devices = list.getJSONArray("devices");
    int known = -1, printer = -1;
    for (int i = 0; i < devices.length(); i++) {
      String name = devices.getJSONObject(i).getString("deviceName");
      if (name.equals(A)) known = i;
      if (name.equals(B)) printer = i;
    }
    // Listing order and target choice differ: the 0x0416 device at A is listed before B, but B,
    // the printer-class device, is selected.
    assertTrue("the known vendor is listed first", known < printer);
    assertEquals(B, list.getJSONObject("selected").getString("deviceName"));
  }
}
