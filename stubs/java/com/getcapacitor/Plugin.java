/*
 * Stand-in for Capacitor's Plugin base class (com.getcapacitor), which can't be had here: the bridge, context and
 * activity of a plugin, its lifecycle hooks, events to the page and activity results.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;

public class Plugin {
  protected Bridge bridge;

  void setBridge(Bridge bridge) {
    this.bridge = bridge;
  }

  public Bridge getBridge() {
    return bridge;
  }

  public Context getContext() {
    return bridge.getActivity();
  }

  public ComponentActivity getActivity() {
    return bridge.getActivity();
  }

  public void load() {}

  protected void handleOnPause() {}

  protected void handleOnDestroy() {}

  protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsume) {
    bridge.sendToPage(new JSObject()
      .put("pluginId", getClass().getAnnotation(CapacitorPlugin.class).name())
      .put("eventName", eventName)
      .put("data", data));
  }

  /**
   * Starts the intent for a result; the result goes to the @ActivityCallback method named callbackName, with the call.
   */
  public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    Method callback = null;
    for (Method method : getClass().getDeclaredMethods()) {
      if (method.getName().equals(callbackName) && method.isAnnotationPresent(ActivityCallback.class)) callback = method;
    }
    if (callback == null) throw new IllegalArgumentException("No @ActivityCallback named " + callbackName);
    Method target = callback;
    target.setAccessible(true);
    @SuppressWarnings("unchecked")
    ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
    launcher[0] = getActivity().getActivityResultRegistry().register(
      "capacitor:" + call.getCallbackId(),
      new ActivityResultContracts.StartActivityForResult(),
      result -> {
        launcher[0].unregister();
        try {
          target.invoke(this, call, result);
        } catch (Exception e) {
          call.reject("Activity callback failed: " + e, e);
        }
      }
    );
    launcher[0].launch(intent);
  }
}
