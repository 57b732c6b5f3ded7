/*
 * Stand-in for Capacitor's Bridge (com.getcapacitor), which can't be had here: creates the WebView, creates and loads
 * the registered plugins, loads the page of capacitor.config.json, takes the page's calls through its
 * "androidBridge" message entry, runs them on the plugin thread and sends answers and events back to the page.
 */
package com.getcapacitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Bridge {
  private final BridgeActivity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final HandlerThread pluginThread = new HandlerThread("CapacitorPlugins");
  private final Handler pluginHandler;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  Bridge(BridgeActivity activity, List<Class<? extends Plugin>> pluginClasses) throws Exception {
    this.activity = activity;
    pluginThread.start();
    pluginHandler = new Handler(pluginThread.getLooper());
    webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(this, "androidBridge");
    activity.setContentView(webView);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
      plugin.setBridge(this);
      plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      plugin.load();
    }
    webView.loadUrl(serverUrl());
  }

  private String serverUrl() throws Exception {
    try (InputStream in = activity.getAssets().open("capacitor.config.json")) {
      String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      // A capacitor.config.json without server.url makes getString throw a JSONException, so the
      // bridge fails to start in this stub, unlike Capacitor, which then serves the app from its
      // bundled web assets.
      return new JSONObject(config).getJSONObject("server").getString("url");
    }
  }

  public WebView getWebView() {
    return webView;
  }

  BridgeActivity getActivity() {
    return activity;
  }

  /**
   * The page's message: {pluginId, methodName, options, callbackId}. The @PluginMethod runs on the plugin thread.
   */
  @JavascriptInterface
  public void postMessage(String message) throws Exception {
    JSONObject json = new JSONObject(message);
    String pluginId = json.getString("pluginId");
    String methodName = json.getString("methodName");
    JSONObject options = json.optJSONObject("options");
    PluginCall call = new PluginCall(this, pluginId, methodName, json.getString("callbackId"),
      new JSObject(options == null ? "{}" : options.toString()));
    Plugin plugin = plugins.get(pluginId);
    Method method = null;
    if (plugin != null) {
      for (Method candidate : plugin.getClass().getMethods()) {
        if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) method = candidate;
      }
    }
    if (method == null) {
      call.reject("\"" + pluginId + "." + methodName + "()\" is not implemented on android", "UNIMPLEMENTED");
      return;
    }
    Method target = method;
    pluginHandler.post(() -> {
      try {
        target.invoke(plugin, call);
      } catch (InvocationTargetException e) {
        call.reject(String.valueOf(e.getCause().getMessage()), (Exception) e.getCause());
      } catch (Exception e) {
        call.reject(e.getMessage(), e);
      }
    });
  }

  void sendToPage(JSObject message) {
    String js = "window.Capacitor.fromNative(" + message + ")";
    mainHandler.post(() -> webView.evaluateJavascript(js, null));
  }

  void onPause() {
    for (Plugin plugin : plugins.values()) plugin.handleOnPause();
  }

  void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    pluginThread.quitSafely();
  }
}
