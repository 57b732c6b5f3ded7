/*
 * Stand-in for Capacitor's BridgeActivity (com.getcapacitor), which can't be had here: plugins are registered before
 * onCreate, which builds the bridge; pause and destroy are passed to the plugins.
 */
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
  protected Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      bridge = new Bridge(this, initialPlugins);
    } catch (Exception e) {
      throw new IllegalStateException("Bridge could not start", e);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    bridge.onPause();
  }

  @Override
  protected void onDestroy() {
    bridge.onDestroy();
    super.onDestroy();
  }
}
