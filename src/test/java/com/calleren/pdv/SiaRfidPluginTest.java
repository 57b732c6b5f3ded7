/*
 * Tests the SiaRfid plugin through a Page host. Each test calls plugin methods by name with JSON
 * options and checks the success flag, the data or the error message. An RfidReaderStandIn plays a
 * USB UHF reader, and its step runs whenever the page waits, so tag reads keep arriving during
 * calls. The tests cover listing, starting only for a known device on the POS page, draining
 * deduplicated upper-cased codes, the overflow stop, the stop when nothing is drained for a while,
 * and stopping on stop or pause.
 */
package com.calleren.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calleren.pdv.host.Page;
import com.calleren.pdv.host.RfidReaderStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiaRfidPluginTest {
  private static final String START = "{\"deviceId\":\"" + RfidReaderStandIn.NAME + "\"}";
  private Page page;
  private RfidReaderStandIn reader;

  @Before
  public void open() {
    page = Page.open();
    // The first two codes differ only in letter case, so after upper-casing they count as one
    // code, and drains should yield exactly two distinct codes.
    reader = new RfidReaderStandIn(page.activity, "e2000017a1b2", "E2000017A1B2", "300833b2ddd9");
    page.whileWaiting(reader::step);
  }

  /**
   * Fails the test with the whole answer as its message unless success is true. Returns the data
   * object, or null when the answer has none.
   */
  private JSONObject data(String method, String options) throws Exception {
    JSONObject answer = page.call("SiaRfid", method, options);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.optJSONObject("data");
  }

  /**
   * The mirror of data: the call must fail, and the returned value is the error's message text.
   */
  private String error(String method, String options) throws Exception {
    JSONObject answer = page.call("SiaRfid", method, options);
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private static void until(BooleanSupplier done) throws InterruptedException {
    // Polls up to 1000 times at 10 ms, about ten seconds. The final assert re-checks the
    // condition, so a condition that never holds fails the test instead of passing silently.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void listShowsTheReader() throws Exception {
    JSONObject device = data("list", "{}").getJSONArray("devices").getJSONObject(0);
    assertEquals(RfidReaderStandIn.NAME, device.getString("id"));
    assertTrue(device.getString("name").endsWith(" · UHF Reader"));
  }

  // Permission asked and granted, reader connected, stopped, then inventory.
  @Test
  public void startReadsOnlyAKnownReaderFromThePosPage() throws Exception {
    assertTrue(data("start", START).getBoolean("reading"));
    assertTrue(reader.inventory);

    // A device path that is not a known reader is refused, even while the real reader is running.
    assertTrue(error("start", "{\"deviceId\":\"/dev/bus/usb/009/009\"}").startsWith("Leitor não encontrado."));
    // Leaving the POS page's URL makes the same valid START refused, so the check depends on the
    // page, not only the device.
    page.activity.getBridge().getWebView().loadUrl("https://pos.example/outra");
    assertEquals("Leitura RFID disponível somente no PDV.", error("start", START));
  }

  // Codes arrive upper-cased, once per drain, whatever rounds the drains fall between.
  @Test
  public void drainGivesEachCodeOnceUpperCased() throws Exception {
    data("start", START);
    Set<String> seen = new HashSet<>();
    // Up to 50 rounds of 100 ms, ending early once both codes have been seen across drains.
    for (int i = 0; i < 50 && seen.size() < 2; i++) {
      Thread.sleep(100);
      JSONObject drained = data("drain", "{}");
      assertTrue(drained.getBoolean("reading"));
      Set<String> once = new HashSet<>();
      JSONArray codes = drained.getJSONArray("codes");
      // If add returns false, the same code appeared twice within one drain.
      for (int c = 0; c < codes.length(); c++) assertTrue(once.add(codes.getString(c)));
      seen.addAll(once);
    }
    assertEquals(Set.of("E2000017A1B2", "300833B2DDD9"), seen);
  }

  @Test
  public void drainOverflowAndWatchdogStopTheReader() throws Exception {
    data("start", START);
    List<String> many = new ArrayList<>();
    // 501 distinct codes, "3000" followed by the index as eight hex digits; for example, i = 255
    // gives 3000000000FF.
    for (int i = 0; i < 501; i++) many.add(String.format("3000%08X", i));
    reader.epcs = many;
    JSONObject answer;
    // Drains every 500 ms until one fails. The loop makes at most 21 calls, because the call runs
    // before the i < 20 check, and answer keeps the last reply.
    for (int i = 0; (answer = page.call("SiaRfid", "drain", "{}")).getBoolean("success") && i < 20; i++) Thread.sleep(500);
    assertEquals("Volume de leitura excedido. Reative o leitor e confira o carrinho.",
      answer.getJSONObject("error").getString("message"));
    // The overflow also turns inventory off on the reader, checked by polling because it need not
    // happen within the drain call.
    until(() -> !reader.inventory);

    reader.epcs = List.of();
    data("start", START);
    // With no tags and no drains, the main looper's clock is moved 11 seconds ahead. Inventory
    // must then stop without any further call.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    until(() -> !reader.inventory);
    assertFalse(data("drain", "{}").getBoolean("reading"));
  }

  @Test
  public void stopAndPauseStopTheReader() throws Exception {
    data("start", START);
    // Stop takes effect within the call: inventory is already off when it returns.
    data("stop", "{}");
    assertFalse(reader.inventory);
    assertFalse(data("drain", "{}").getBoolean("reading"));

    data("start", START);
    // Pausing the activity must also end inventory; this is polled because it happens outside any
    // plugin call.
    page.controller.pause();
    until(() -> !reader.inventory);
  }
}
