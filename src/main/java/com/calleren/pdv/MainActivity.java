/*
 * Hosts the Capacitor web app: registers the four native plugins, sends WebView downloads to an
 * outside app, and keeps the system bars hidden while kiosk mode is on. The static kioskActive
 * flag is set and cleared by SiaKioskPlugin, and onWindowFocusChanged reads it to hide the bars
 * again each time the window regains focus. applyImmersive and clearImmersive are the helpers both
 * classes call.
 */
package com.calleren.pdv;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /**
   * Volatile, so a write from any thread is seen by the next focus change; false means the bars
   * stay visible until enter sets it.
   */
  public static volatile boolean kioskActive = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the Capacitor bridge with
    // whatever plugins are registered by then.
    registerPlugin(SiaPrintPlugin.class);
    registerPlugin(SiaTefElginPlugin.class);
    registerPlugin(SiaKioskPlugin.class);
    registerPlugin(SiaRfidPlugin.class);
    super.onCreate(savedInstanceState);

    // Faz downloads disparados de dentro da WebView abrirem no navegador do
    // sistema.
    try {
      // The bridge or WebView may be null; the listener is then simply not set.
      android.webkit.WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv != null) {
        // Each download URL is handed to ACTION_VIEW; if no app can open it, startActivity throws
        // and the error is only logged, so the WebView keeps running.
        wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
          try {
            android.content.Intent viewIntent = new android.content.Intent(
              android.content.Intent.ACTION_VIEW,
              android.net.Uri.parse(url)
            );
            viewIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(viewIntent);
          } catch (Exception e) {
            android.util.Log.e("CalleRen", "Falha ao abrir download no navegador: " + e.getMessage());
          }
        });
      }
    } catch (Exception e) {
      android.util.Log.e("CalleRen", "setDownloadListener falhou: " + e.getMessage());
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Re-hiding on each focus gain restores full screen after dialogs, other windows or a swipe
    // have shown the bars.
    if (hasFocus && kioskActive) {
      applyImmersive(this);
    }
  }

  public static void applyImmersive(Activity activity) {
    if (activity == null) return;
    try {
      android.view.Window w = activity.getWindow();
      // API 30 and later use WindowInsetsController, which may be null; older versions fall back
      // to the deprecated system UI flags.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        android.view.WindowInsetsController ctrl = w.getInsetsController();
        if (ctrl != null) {
          ctrl.hide(android.view.WindowInsets.Type.systemBars());
          ctrl.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
      } else {
        @SuppressWarnings("deprecation")
        int flags = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
          | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        w.getDecorView().setSystemUiVisibility(flags);
      }
    } catch (Exception e) {
      android.util.Log.e("CalleRen", "applyImmersive: " + e.getMessage());
    }
  }

  /**
   * Undoes applyImmersive by showing the system bars again; errors are logged, not thrown.
   */
  public static void clearImmersive(Activity activity) {
    if (activity == null) return;
    try {
      android.view.Window w = activity.getWindow();
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        android.view.WindowInsetsController ctrl = w.getInsetsController();
        if (ctrl != null) {
          ctrl.show(android.view.WindowInsets.Type.systemBars());
        }
      } else {
        @SuppressWarnings("deprecation")
        int flags = android.view.View.SYSTEM_UI_FLAG_VISIBLE;
        w.getDecorView().setSystemUiVisibility(flags);
      }
    } catch (Exception e) {
      android.util.Log.e("CalleRen", "clearImmersive: " + e.getMessage());
    }
  }
}
