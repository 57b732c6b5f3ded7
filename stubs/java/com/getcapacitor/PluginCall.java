/*
 * Stand-in for Capacitor's PluginCall (com.getcapacitor), which can't be had here: one call from the page, with its
 * options, answered through the bridge.
 */
package com.getcapacitor;

/**
 * Offers only string, int and boolean getters, resolve and reject, unlike Capacitor's PluginCall,
 * which also has others such as getObject, getArray and setKeepAlive.
 */
public class PluginCall {
  private final Bridge bridge;
  private final String pluginId;
  private final String methodName;
  private final String callbackId;
  private final JSObject data;

  PluginCall(Bridge bridge, String pluginId, String methodName, String callbackId, JSObject data) {
    this.bridge = bridge;
    this.pluginId = pluginId;
    this.methodName = methodName;
    this.callbackId = callbackId;
    this.data = data;
  }

  public String getCallbackId() {
    return callbackId;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Integer getInt(String name) {
    return getInt(name, null);
  }

  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    answer(new JSObject().put("success", true).put("data", result));
  }

  public void reject(String message) {
    reject(message, null, null);
  }

  public void reject(String message, String code) {
    reject(message, code, null);
  }

  public void reject(String message, Exception exception) {
    reject(message, null, exception);
  }

  private void reject(String message, String code, Exception exception) {
    if (exception != null) android.util.Log.e("Capacitor/Plugin", message, exception);
    answer(new JSObject().put("success", false).put("error", new JSObject().put("message", message).put("code", code)));
  }

  private void answer(JSObject message) {
    bridge.sendToPage(message.put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", methodName));
  }
}
