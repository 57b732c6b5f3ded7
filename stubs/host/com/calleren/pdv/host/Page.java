/*
 * Stand-in for the POS web page (served by the POS server, which is not here): it sends the page's calls to the
 * bridge's message entry, as the page's JavaScript does, and reads what the bridge sends back to the WebView.
 * Runs under Robolectric (the Android host); the main looper is paused, so waiting idles it step by step.
 */
package com.calleren.pdv.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.calleren.pdv.MainActivity;
import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public final class Page {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  /** The start sets it to print each message as the page receives it. */
  public boolean print;
  private final List<Runnable> hosts = new ArrayList<>();
  private final List<JSONObject> received = new ArrayList<>();
  private String lastJs;
  private int nextCallbackId;

  private Page() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  public static Page open() {
    AndroidKeyStoreStandIn.install();
    Page page = new Page();
    page.idle();
    return page;
  }

  private ShadowWebView webView() {
    WebView webView = activity.getBridge().getWebView();
    return shadowOf(webView);
  }

  /** A stand-in step, run on the main thread at every wait step. */
  public void whileWaiting(Runnable host) {
    hosts.add(host);
  }

  public String send(String pluginId, String methodName, String options) throws Exception {
    String callbackId = String.valueOf(++nextCallbackId);
    Bridge bridge = (Bridge) webView().getJavascriptInterface("androidBridge");
    bridge.postMessage(new JSONObject()
      .put("pluginId", pluginId)
      .put("methodName", methodName)
      .put("options", new JSONObject(options))
      .put("callbackId", callbackId)
      .toString());
    return callbackId;
  }

  public JSONObject call(String pluginId, String methodName, String options) throws Exception {
    return await(send(pluginId, methodName, options));
  }

  /** Runs the main looper and the stand-ins until the answer to callbackId arrives; fails after 60 s. */
  public JSONObject await(String callbackId) throws Exception {
    long end = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < end) {
      for (JSONObject message : received) {
        if (callbackId.equals(message.optString("callbackId"))) return message;
      }
      if (!step()) Thread.sleep(2);
    }
    throw new AssertionError("no answer to call " + callbackId);
  }

  public List<JSONObject> received() {
    return received;
  }

  /** Runs main-looper tasks and the stand-ins until nothing is left. */
  public void idle() {
    while (step()) {}
  }

  /** One step: the stand-ins, then one main-looper task; false when there was no task. */
  private boolean step() {
    for (Runnable host : hosts) host.run();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    if (looper.isIdle()) return false;
    looper.runOneTask();
    String js = webView().getLastEvaluatedJavascript();
    // Each answer is a new string evaluated by its own main-thread task.
    if (js != null && js != lastJs) {
      lastJs = js;
      try {
        JSONObject message = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        received.add(message);
        if (print) System.out.println("page <- " + message);
      } catch (Exception e) {
        throw new IllegalStateException("page can't read " + js, e);
      }
    }
    return true;
  }
}
