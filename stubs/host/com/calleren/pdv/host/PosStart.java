/*
 * The start: runs the app under Robolectric (its host) through MainActivity's real onCreate, with the stand-ins of the
 * till's devices and of the other apps, then replays the POS page's calls from a JSON-lines file (one call a line:
 * pluginId, methodName, options) through the bridge's message entry and prints what the page receives.
 * Run: mvn -q test -Dtest=PosStart [-Dpdv.calls=stubs/calls.jsonl] [-Dpdv.epcs=EPC,EPC...]
 */
package com.calleren.pdv.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosStart {
  @Test
  public void start() throws Exception {
    Page page = Page.open();
    page.print = true;
    UsbPrinterStandIn printer = UsbPrinterStandIn.install(page.activity);
    printer.printer("/dev/bus/usb/001/002", 0x0519, 0x0001, true);
    page.whileWaiting(() -> printer.grant(true));
    IdhStandIn.install(page);
    RfidReaderStandIn reader = new RfidReaderStandIn(page.activity, System.getProperty("pdv.epcs", "").split(","));
    page.whileWaiting(reader::step);
    for (String line : Files.readAllLines(Paths.get(System.getProperty("pdv.calls", "stubs/calls.jsonl")),
      StandardCharsets.UTF_8)) {
      if (line.isBlank()) continue;
      JSONObject call = new JSONObject(line);
      System.out.println("page -> " + line);
      page.call(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options") == null
        ? "{}" : call.getJSONObject("options").toString());
    }
    page.idle();
  }
}
