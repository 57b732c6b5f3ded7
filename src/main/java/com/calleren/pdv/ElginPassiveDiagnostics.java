/*
 * Builds a read-only diagnostic snapshot of the device as a nested Capacitor JSObject: top-level
 * clock, timezone and app/Android versions, then IDH handler packages, USB devices and network
 * state. The caller passes whether the TEF channel is busy, and that flag is copied into the
 * result as is. Each section starts from default values and is then overwritten inside its own try
 * block. A SecurityException in a section sets that section's state to PERMISSION_DENIED, and any
 * other exception leaves whatever was already written, so one failure never aborts the whole
 * snapshot.
 */
package com.calleren.pdv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public final class ElginPassiveDiagnostics {
    /**
     * Maps null to JSONObject.NULL so the key is written as an explicit JSON null instead of being
     * omitted.
     */
    private static Object value(String value) { return value == null ? JSONObject.NULL : value; }

    @SuppressWarnings("deprecation")
    private static long code(PackageInfo info) {
        // API 28 (P) and later expose the full long version code; older releases only have the
        // deprecated int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    public static JSObject collect(Context context, boolean busy) {
        JSObject result = new JSObject();
        result.put("version", 1);
        result.put("deviceTimeMs", System.currentTimeMillis());
        result.put("uptimeMs", SystemClock.elapsedRealtime());
        result.put("timezone", TimeZone.getDefault().getID());
        result.put("tefChannelBusy", busy);

        JSObject app = new JSObject();
        // These defaults stay in place if the app's own package lookup throws.
        app.put("versionName", JSONObject.NULL);
        app.put("versionCode", 0);
        try {
            PackageInfo self = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app.put("versionName", value(self.versionName));
            app.put("versionCode", code(self));
        } catch (Exception ignored) {}
        result.put("app", app);

        JSObject android = new JSObject();
        android.put("sdk", Build.VERSION.SDK_INT);
        android.put("release", value(Build.VERSION.RELEASE));
        result.put("android", android);

        JSObject idh = new JSObject();
        JSArray idhPackages = new JSArray();
        // Activation and PIX authorization are always reported as NOT_EXPOSED; only state and
        // packages change below.
        idh.put("state", "UNAVAILABLE");
        idh.put("activation", "NOT_EXPOSED");
        idh.put("pixAuthorization", "NOT_EXPOSED");
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> handlers = packageManager.queryIntentActivities(new Intent("com.elgin.e1.digitalhub.TEF"), 0);
            LinkedHashSet<String> packages = new LinkedHashSet<String>();
            // Reports at most four distinct handler packages.
            if (handlers != null) for (ResolveInfo handler : handlers) {
                // A handler is skipped when it has no activityInfo, when four packages are already
                // recorded, or when its package is a duplicate, because add returns false for an
                // existing entry. For example, handlers from packages A, A, B produce only two
                // items.
                if (handler.activityInfo == null || packages.size() >= 4 || !packages.add(handler.activityInfo.packageName)) continue;
                PackageInfo info = packageManager.getPackageInfo(handler.activityInfo.packageName, 0);
                JSObject item = new JSObject();
                item.put("name", handler.activityInfo.packageName);
                item.put("versionName", value(info.versionName));
                item.put("versionCode", code(info));
                // A package counts as enabled only when both the handler activity and its
                // application are enabled.
                item.put("enabled", handler.activityInfo.enabled && handler.activityInfo.applicationInfo.enabled);
                item.put("lastUpdateTimeMs", info.lastUpdateTime);
                idhPackages.put(item);
            }
            // The state is set only after the loop completes, so an exception partway through
            // leaves it UNAVAILABLE.
            idh.put("state", idhPackages.length() > 0 ? "AVAILABLE" : "UNAVAILABLE");
        } catch (SecurityException ignored) {
            idh.put("state", "PERMISSION_DENIED");
        } catch (Exception ignored) {}
        idh.put("packages", idhPackages);
        result.put("idh", idh);

        JSObject usb = new JSObject();
        JSArray devices = new JSArray();
        usb.put("state", "UNAVAILABLE");
        usb.put("total", 0);
        usb.put("truncated", false);
        usb.put("pinpadConnection", "NOT_EXPOSED");
        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (manager != null) {
                Collection<UsbDevice> values = manager.getDeviceList().values();
                usb.put("state", "AVAILABLE");
                // The total is capped at 256, while the listing stops at 12. For example, 15
                // devices give total 15, truncated true and 12 entries; 300 devices give total
                // 256.
                usb.put("total", Math.min(256, values.size()));
                usb.put("truncated", values.size() > 12);
                for (UsbDevice device : values) {
                    // Enforces the 12-entry limit that the truncated flag above reports.
                    if (devices.length() >= 12) break;
                    JSObject item = new JSObject();
                    item.put("vendorId", device.getVendorId());
                    item.put("productId", device.getProductId());
                    item.put("deviceClass", device.getDeviceClass());
                    item.put("interfaceCount", Math.min(32, device.getInterfaceCount()));
                    item.put("permissionForCalleRen", manager.hasPermission(device));
                    devices.put(item);
                }
            }
        } catch (SecurityException ignored) {
            usb.put("state", "PERMISSION_DENIED");
        } catch (Exception ignored) {}
        usb.put("devices", devices);
        result.put("usb", usb);

        JSObject network = new JSObject();
        JSArray transports = new JSArray();
        network.put("state", "UNAVAILABLE");
        network.put("connected", JSONObject.NULL);
        network.put("validated", JSONObject.NULL);
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                // With no active network, capabilities stays null, so connected and validated are
                // false and transports stays empty.
                Network selected = manager.getActiveNetwork();
                NetworkCapabilities capabilities = selected == null ? null : manager.getNetworkCapabilities(selected);
                network.put("state", "AVAILABLE");
                // Here connected only means the active network returned capabilities, not that
                // traffic actually flows.
                network.put("connected", capabilities != null);
                network.put("validated", capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                if (capabilities != null) {
                    // The kinds and names arrays are parallel by index, so transports are reported
                    // in this fixed order, and more than one can appear, for example WIFI and VPN
                    // together.
                    int[] kinds = {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_VPN};
                    String[] names = {"WIFI", "ETHERNET", "CELLULAR", "BLUETOOTH", "VPN"};
                    for (int index = 0; index < kinds.length; index++) {
                        if (capabilities.hasTransport(kinds[index])) transports.put(names[index]);
                    }
                }
            }
        } catch (SecurityException ignored) {
            network.put("state", "PERMISSION_DENIED");
        } catch (Exception ignored) {}
        network.put("transports", transports);
        result.put("network", network);
        return result;
    }

}
