/*
 * Runs the main activity under Robolectric and drives it through its web bridge. Page.open starts
 * the activity, and page.call invokes a method by plugin and method name with JSON options,
 * returning JSON with success and then data or error. The tests cover the loaded page and plugins,
 * downloads, kiosk mode and screen orientation.
 */
package com.calleren.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.InsetsController;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.calleren.pdv.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * True when any system bar type is among the visible types requested from the window's
   * InsetsController, so it reflects what the activity asked for.
   */
  private static boolean barsVisible(Page page) {
    InsetsController insets = (InsetsController) page.activity.getWindow().getInsetsController();
    return (insets.getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) != 0;
  }

  @Test
  public void startLoadsThePluginsAndThePosPage() throws Exception {
    Page page = Page.open();
    assertEquals("https://pos.example/pdv", page.activity.getBridge().getWebView().getUrl());
    // SiaTefElgin's load() readies independent sales; each plugin answers under its name.
    assertEquals(1, page.call("SiaTefElgin", "isAvailable", "{}").getJSONObject("data").getInt("independentSaleVersion"));
    assertTrue(page.call("SiaPrint", "status", "{}").getBoolean("success"));
    assertTrue(page.call("SiaKiosk", "setOrientation", "{}").getBoolean("success"));
    assertTrue(page.call("SiaRfid", "drain", "{}").getBoolean("success"));
    // A method the plugin lacks answers with error code UNIMPLEMENTED instead of failing the call.
    assertEquals("UNIMPLEMENTED", page.call("SiaPrint", "nada", "{}").getJSONObject("error").getString("code"));
  }

  @Test
  public void downloadOpensTheBrowser() {
    Page page = Page.open();
    WebView webView = page.activity.getBridge().getWebView();
    // Fires the WebView's download listener as a page download would; the asserts then require an
    // ACTION_VIEW intent for the same URL with FLAG_ACTIVITY_NEW_TASK.
    shadowOf(webView).getDownloadListener().onDownloadStart("https://pos.example/nota.pdf", "ua", "", "application/pdf", 10);
    Intent intent = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://pos.example/nota.pdf", intent.getDataString());
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void kioskEnterAndExit() throws Exception {
    Page page = Page.open();
    assertTrue(page.call("SiaKiosk", "enter", "{}").getBoolean("success"));
    assertTrue(MainActivity.kioskActive);
    // Entering kiosk sets the static kioskActive flag, starts lock task mode and hides the system
    // bars.
    assertTrue(shadowOf(page.activity).isLockTask());
    assertFalse(barsVisible(page));

    // After the bars are shown from outside, regaining window focus must hide them again while
    // kiosk is on.
    MainActivity.clearImmersive(page.activity);
    assertTrue(barsVisible(page));
    page.activity.onWindowFocusChanged(true);
    assertFalse(barsVisible(page));

    assertTrue(page.call("SiaKiosk", "exit", "{}").getBoolean("success"));
    assertFalse(MainActivity.kioskActive);
    assertFalse(shadowOf(page.activity).isLockTask());
    assertTrue(barsVisible(page));
  }

  @Test
  public void setOrientation() throws Exception {
    Page page = Page.open();
    // Each pair is a rotation in degrees and the orientation it must request. 360 gives the same
    // as 0, and 45, not a multiple of 90, leaves the orientation unspecified.
    int[][] cases = {
      {0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
      {90, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
      {180, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
      {270, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
      {360, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
      {45, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED},
    };
    for (int[] c : cases) {
      JSONObject answer = page.call("SiaKiosk", "setOrientation", new JSONObject().put("rotation", c[0]).toString());
      assertTrue(answer.getBoolean("success"));
      assertEquals(c[1], page.activity.getRequestedOrientation());
    }
  }
}
