/*
 * Exposes kiosk controls to the web layer as a Capacitor plugin named SiaKiosk: enter hides the
 * system bars and pins the app with lock task, exit undoes both, and setOrientation maps a
 * rotation in degrees to a screen orientation. Each method does its work on the UI thread and
 * resolves or rejects the call from there. It sets MainActivity.kioskActive so the activity keeps
 * re-hiding the bars on focus changes while kiosk mode is on.
 */
package com.calleren.pdv;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SiaKiosk")
public class SiaKioskPlugin extends Plugin {

  private static final String TAG = "SiaKiosk";

  @PluginMethod
  public void enter(PluginCall call) {
    Activity a = getActivity();
    if (a == null) { call.reject("sem activity"); return; }
    a.runOnUiThread(() -> {
      try {
        // The flag is set before hiding the bars so later focus changes keep them hidden.
        MainActivity.kioskActive = true;
        MainActivity.applyImmersive(a);
        try {
          // A startLockTask failure is only logged and the call still resolves, leaving the app
          // immersive but not pinned.
          a.startLockTask();
        } catch (Exception e) {
          Log.w(TAG, "startLockTask falhou: " + e.getMessage());
        }
        call.resolve();
      } catch (Exception e) {
        call.reject("enter: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void setOrientation(PluginCall call) {
    Activity a = getActivity();
    if (a == null) { call.reject("sem activity"); return; }
    // Defaults to 0; 360 maps like 0, and any other value, for example 45, sets UNSPECIFIED so the
    // system chooses.
    int rotation = call.getInt("rotation", 0);
    a.runOnUiThread(() -> {
      int orientation;
      switch (rotation) {
        case 0:   orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
        case 90:  orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
        case 180: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
        case 270: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
        case 360: orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
        default:  orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; break;
      }
      try {
        a.setRequestedOrientation(orientation);
        call.resolve();
      } catch (Exception e) {
        call.reject("setOrientation: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void exit(PluginCall call) {
    Activity a = getActivity();
    if (a == null) { call.reject("sem activity"); return; }
    a.runOnUiThread(() -> {
      try {
        // The flag is cleared first so a focus change during exit does not hide the bars again.
        MainActivity.kioskActive = false;
        try {
          a.stopLockTask();
        } catch (Exception e) {
          Log.w(TAG, "stopLockTask falhou: " + e.getMessage());
        }
        MainActivity.clearImmersive(a);
        call.resolve();
      } catch (Exception e) {
        call.reject("exit: " + e.getMessage());
      }
    });
  }
}
