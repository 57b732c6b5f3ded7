package com.calleren.pdv;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collection;

/**
 * Plug-in USB Host (Capacitor): envia os bytes brutos do documento (Base64
 * decodificado) direto ao endpoint bulk OUT da impressora.
 *
 * Alvo padrao, em ordem de preferencia:
 *  1. Impressora preferencial salva (VID/PID).
 *  2. 0x07, Printer Device Class: bulk OUT enviado raw.
 *  3. Fabricante conhecido: CDC-ACM ou qualquer interface com bulk OUT,
 *     com SET_LINE_CODING/SET_CONTROL_LINE_STATE antes dos dados.
 *  4. Qualquer CDC data (classe 10) com bulk OUT.
 *  5. Generico: qualquer interface nao excluida com endpoint bulk OUT.
 *
 * Adaptadores de rede/wireless (CDC ECM/EEM/NCM/MBIM, 0xE0) e acessorios
 * conhecidos ficam fora dos fallbacks; interfaces mass storage (0x08), HID
 * (0x03) e hub (0x09) nunca sao usadas como alvo generico.
 *
 * A escolha pode vir por documento (vendorId/productId/deviceName no
 * print()); sem isso cai no alvo padrao.
 */
@CapacitorPlugin(name = "SiaPrint")
public class SiaPrintPlugin extends Plugin {

    private static final String TAG = "SiaPrint";
    private static final String PREFS = "siaprint";
    private static final String PREF_VID = "pref_vid";
    private static final String PREF_PID = "pref_pid";
    private static final String ACTION_USB_PERMISSION = "com.calleren.pdv.USB_PERMISSION";

    // CDC subclasses que carregam dados de REDE (modem/NIC USB) — nunca sao
    // impressora, mesmo que o aparelho exponha tambem uma porta serial.
    private static final int CDC_COMM_ECM = 6;
    private static final int CDC_COMM_EEM = 12;
    private static final int CDC_COMM_NCM = 13;
    private static final int CDC_COMM_MBIM = 14;

    // VIDs de fabricantes aceitos nos caminhos CDC-ACM/generico quando o
    // aparelho nao expoe a Printer Device Class.
    private static final int[] KNOWN_PRINTER_VIDS = {
        0x0403, // FTDI
        0x0416, // Winbond
        0x0483, // STMicroelectronics
        0x067B, // Prolific
        0x0B1B,
        0x0FE6,
        0x10C4, // Silicon Labs
        0x1A86, // QinHeng Electronics
        0x28E9, // GD32
    };

    private UsbManager usb() {
        return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        boolean connected = false;
        // Any lookup error counts as not connected. status always resolves and never rejects.
        try { connected = (findTarget() != null); } catch (Exception ignored) {}
        ret.put("connected", connected);
        call.resolve(ret);
    }

    // Salva (ou limpa, se clear=true) VID/PID como a impressora PREFERENCIAL
    // do usuario. print() sem item explicito tenta ela primeiro antes de cair
    // no fallback genérico. Nao valida se o aparelho esta plugado — config
    // persistida, funciona offline.
    @PluginMethod
    public void setPreferredPrinter(PluginCall call) {
        try {
            SharedPreferences prefs =
                getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // clear=true wins over any vendorId/productId sent in the same call.
            if (Boolean.TRUE.equals(call.getBoolean("clear", false))) {
                prefs.edit().remove(PREF_VID).remove(PREF_PID).apply();
                call.resolve();
                return;
            }
            Integer vid = call.getInt("vendorId");
            Integer pid = call.getInt("productId");
            if (vid == null || pid == null) {
                call.reject("vendorId/productId ausentes");
                return;
            }
            // apply writes to disk asynchronously, but later reads in this process already see the
            // new values.
            prefs.edit().putInt(PREF_VID, vid).putInt(PREF_PID, pid).apply();
            call.resolve();
        } catch (Exception ex) {
            call.reject("Erro ao salvar preferencia: " + ex.getMessage());
        }
    }

    // Le a impressora preferencial salva, ou null se nunca foi configurada.
    private int[] readPreferredPrinter() {
        try {
            SharedPreferences prefs =
                getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Both keys must exist, so the -1 defaults are never returned.
            if (!prefs.contains(PREF_VID) || !prefs.contains(PREF_PID)) return null;
            return new int[] { prefs.getInt(PREF_VID, -1), prefs.getInt(PREF_PID, -1) };
        } catch (Exception e) { return null; }
    }

    // Garante permissao de acesso ao dispositivo USB alvo, SEM despejar bytes
    // de impressao — pra que a mensagem de autorizacao do Android ("permitir
    // acessar o dispositivo USB") apareca numa acao deliberada do usuario.
    // Aceita o mesmo destino por documento (vendorId/productId/deviceName)
    // que print() — ou, sem nada, o alvo padrao/preferencial que print()
    // usaria. Nao imprime e nao salva configuracao; sem alvo resolvido,
    // rejeita.
    @PluginMethod
    public void requestUsbPermission(PluginCall call) {
        try {
            UsbManager um = usb();
            if (um == null) { call.reject("USB indisponivel neste aparelho"); return; }

            // Throws IllegalArgumentException for incomplete, out-of-range or ambiguous
            // per-document ids. The catch below turns that into a rejection.
            Target target = findTargetForCall(call);
            if (target == null) {
                call.reject("Nenhuma impressora alvo — selecione uma primeiro");
                return;
            }

            // An already granted permission resolves immediately, with no system dialog.
            if (um.hasPermission(target.device)) {
                JSObject already = new JSObject();
                already.put("granted", true);
                call.resolve(already);
                return;
            }

            requestPermission(target.device, granted -> {
                JSObject ret = new JSObject();
                ret.put("granted", granted);
                call.resolve(ret);
            });
        } catch (Exception ex) {
            call.reject("Erro ao pedir permissao: " + ex.getMessage());
        }
    }

    // Imprime dados brutos (Base64) numa impressora ESCOLHIDA POR DOCUMENTO
    // quando o payload traz vendorId/productId (e opcionalmente deviceName);
    // sem eles, cai no alvo padrao (configuracao salva ou fallback por
    // classe).
    @PluginMethod
    public void print(PluginCall call) {
        try {
            String b64 = call.getString("data");
            if (b64 == null) { call.reject("Payload 'data' ausente"); return; }

            // Sanidade antes de decodificar (~23MB de Base64 ja decodificaria
            // acima do limite abaixo) — rejeita payload obviamente grande
            // demais sem alocar o byte[] decodificado.
            if (b64.length() > 23_000_000) {
                call.reject("Documento grande demais para impressao USB");
                return;
            }
            byte[] data;
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, and that
                // becomes the "Base64 invalido" rejection.
                data = Base64.decode(b64, Base64.DEFAULT);
            } catch (Exception decodeEx) {
                call.reject("Base64 invalido: " + decodeEx.getMessage());
                return;
            }
            // 16,777,216 bytes is 16 MiB. An empty decode is rejected as well, so doPrint always
            // gets at least one byte.
            if (data.length == 0 || data.length > 16_777_216) {
                call.reject("Tamanho de documento invalido");
                return;
            }

            // The target is resolved before the permission check, so the permission dialog is
            // shown for the same device that will receive the bytes.
            Target target = findTargetForCall(call);
            if (target == null) {
                call.reject("Impressora USB nao encontrada. Rode o diagnostico (listPrinters) pra ver os dispositivos USB detectados.");
                return;
            }
            // Loga o alvo escolhido pra diagnosticar problemas de escolha sem
            // depender de overlay/modal.
            Log.i(TAG, "print alvo: vid=" + hex4(target.device.getVendorId())
                + " pid=" + hex4(target.device.getProductId())
                + " ifaceClass=" + target.iface.getInterfaceClass()
                + " serial=" + target.serial
                + " out=" + hex2(target.out.getAddress()));

            UsbManager um = usb();
            if (um == null) { call.reject("USB indisponivel neste aparelho"); return; }

            if (um.hasPermission(target.device)) {
                doPrint(um, target, data, call);
            } else {
                // The callback runs later, from the permission broadcast on the main thread, and
                // hands doPrint to its own thread. The decoded data is captured, so it is not
                // decoded again.
                requestPermission(target.device, granted -> {
                    try {
                        if (!granted) { call.reject("Permissao de acesso a impressora USB negada"); return; }
                        // The device list is read again after the dialog, because the device may
                        // have been unplugged or re-enumerated while it was open.
                        Target t2 = findTargetForCall(call);
                        if (t2 == null) { call.reject("Impressora USB nao encontrada apos a permissao"); return; }
                        new Thread(() -> doPrint(usb(), t2, data, call)).start();
                    } catch (Exception permEx) {
                        call.reject("Erro de impressao USB: " + permEx.getMessage());
                    }
                });
            }
        } catch (Exception ex) {
            call.reject("Erro de impressao USB: " + ex.getMessage());
        }
    }

    // Diagnostico: lista TODOS os dispositivos USB-Host visiveis com interfaces
    // e endpoints, para que o usuario veja o que o Android realmente enxerga.
    // Nao toma permissao nem evita aparelhos. Nao imprime. Nao salva
    // VID/PID permanentes.
    @PluginMethod
    public void listPrinters(PluginCall call) {
        try {
            UsbManager um = usb();
            if (um == null) { call.reject("USB indisponivel neste aparelho"); return; }

            JSArray devices = new JSArray();
            for (UsbDevice d : um.getDeviceList().values()) {
                JSObject dj = new JSObject();
                dj.put("deviceName", d.getDeviceName());
                // vendorId and productId are reported here as hex strings, while print() and
                // setPreferredPrinter read them with getInt.
                dj.put("vendorId", hex4(d.getVendorId()));
                dj.put("productId", hex4(d.getProductId()));
                dj.put("deviceClass", d.getDeviceClass());
                dj.put("hasPermission", um.hasPermission(d));
                dj.put("isNetwork", isNetworkDevice(d));
                dj.put("isNonPrinter", isNonPrinterDevice(d));
                try { dj.put("productName", d.getProductName()); } catch (Exception ignored) {}
                try { dj.put("manufacturerName", d.getManufacturerName()); } catch (Exception ignored) {}

                JSArray ifaces = new JSArray();
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    UsbInterface itf = d.getInterface(i);
                    JSObject ij = new JSObject();
                    ij.put("index", i);
                    ij.put("interfaceClass", itf.getInterfaceClass());
                    ij.put("interfaceSubclass", itf.getInterfaceSubclass());
                    ij.put("interfaceProtocol", itf.getInterfaceProtocol());

                    JSArray eps = new JSArray();
                    for (int e = 0; e < itf.getEndpointCount(); e++) {
                        UsbEndpoint ep = itf.getEndpoint(e);
                        JSObject ej = new JSObject();
                        ej.put("address", hex2(ep.getAddress()));
                        ej.put("dir", (ep.getDirection() == UsbConstants.USB_DIR_OUT) ? "OUT" : "IN");
                        ej.put("type", epType(ep.getType()));
                        eps.put(ej);
                    }
                    ij.put("endpoints", eps);
                    ifaces.put(ij);
                }
                dj.put("interfaces", ifaces);
                devices.put(dj);
            }

            JSObject ret = new JSObject();
            ret.put("count", devices.length());
            ret.put("devices", devices);

            // The "selected" entry shows the default target only. Per-document ids are not
            // considered here.
            Target sel = findTarget();
            ret.put("selectedFound", sel != null);
            if (sel != null) {
                JSObject s = new JSObject();
                s.put("deviceName", sel.device.getDeviceName());
                s.put("vendorId", hex4(sel.device.getVendorId()));
                s.put("productId", hex4(sel.device.getProductId()));
                s.put("interfaceClass", sel.iface.getInterfaceClass());
                s.put("serial", sel.serial);
                s.put("outEndpoint", hex2(sel.out.getAddress()));
                s.put("hasPermission", um.hasPermission(sel.device));
                ret.put("selected", s);
            }
            int[] pref = readPreferredPrinter();
            if (pref != null) {
                JSObject po = new JSObject();
                po.put("vendorId", hex4(pref[0]));
                po.put("productId", hex4(pref[1]));
                ret.put("preferred", po);
            }
            ret.put("perDocumentDestination", true);
            call.resolve(ret);
        } catch (Exception ex) {
            call.reject("Erro no diagnostico USB: " + ex.getMessage());
        }
    }

    // ── Destino ──
    private static class Target {
        /**
         * Every construction takes out from bulkOut(iface), so out always belongs to iface.
         */
        final UsbDevice device;
        final UsbInterface iface;
        final UsbEndpoint out;
        final UsbInterface commIface; // interface que recebe a config serial; null = usa iface
        final boolean serial;         // true = configura a porta serial antes dos dados
        Target(UsbDevice device, UsbInterface iface, UsbEndpoint out, UsbInterface commIface, boolean serial) {
            this.device = device; this.iface = iface; this.out = out; this.commIface = commIface; this.serial = serial;
        }
    }

    /**
     * Returns the first bulk OUT endpoint in endpoint order, or null when the interface has none.
     */
    private UsbEndpoint bulkOut(UsbInterface itf) {
        for (int i = 0; i < itf.getEndpointCount(); i++) {
            UsbEndpoint ep = itf.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                return ep;
            }
        }
        return null;
    }

    // Adaptadores de rede/wireless: VID/PID conhecidos, CDC com dados de rede
    // ou interface Wireless Controller (0xE0). Nunca sao alvo de impressao.
    private boolean isNetworkDevice(UsbDevice d) {
        int vid = d.getVendorId();
        int pid = d.getProductId();
        // These VID/PID matches apply before any interface is inspected.
        if (vid == 0x0BDA && pid >= 0x8150 && pid <= 0x8157) return true;
        if (vid == 0x0B95) return true;
        if (vid == 0x2357 && pid == 0x0601) return true;
        if (vid == 0x17EF && (pid == 0x304B || pid == 0x3062 || pid == 0x720C)) return true;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface itf = d.getInterface(i);
            int cls = itf.getInterfaceClass();
            int sub = itf.getInterfaceSubclass();
            // CDC com dados de REDE (modem USB, NIC USB) — independentemente
            // de ter ou nao uma porta serial junto, nunca e a impressora de
            // cupom ESC/POS.
            if (cls == UsbConstants.USB_CLASS_COMM && (sub == CDC_COMM_ECM || sub == CDC_COMM_NCM
                    || sub == CDC_COMM_MBIM || sub == CDC_COMM_EEM)) return true;
            // Wireless Controller (Bluetooth/Wi-Fi).
            if (cls == UsbConstants.USB_CLASS_WIRELESS_CONTROLLER) return true;
        }
        return false;
    }

    // VIDs de acessorios que nunca sao escolhidos nos fallbacks automaticos.
    private boolean isNonPrinterDevice(UsbDevice d) {
        int vid = d.getVendorId();
        return vid == 0x079B
            || vid == 0x0B00
            || vid == 0x11CA
            || vid == 0x1753;
    }

    // CDC: usa a ultima interface DATA (classe 10) com endpoint bulk OUT como
    // alvo serial; a ultima interface de comunicacao (classe 2), se houver,
    // recebe a config da porta.
    private Target cdcAcmTarget(UsbDevice d) {
        UsbInterface data = null, comm = null;
        UsbEndpoint out = null;

        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface itf = d.getInterface(i);
            int cls = itf.getInterfaceClass();
            // When several interfaces qualify, the last communication interface and the last data
            // interface win.
            if (cls == UsbConstants.USB_CLASS_COMM) comm = itf;
            if (cls == UsbConstants.USB_CLASS_CDC_DATA) {
                UsbEndpoint e = bulkOut(itf);
                if (e != null) { data = itf; out = e; }
            }
        }
        // comm may be null. In that case doPrint sends the serial configuration to the data
        // interface's id.
        if (data == null || out == null) return null;
        return new Target(d, data, out, comm, true);
    }

    // Resolve o destino de UM documento quando o payload traz vendorId/productId
    // (escolha explicita por impressora). Sem impressora correspondente
    // retorna null — nunca cai em outra impressora. Mais de um destino exato
    // (mesmo VID/PID) e erro (nao ha desempate automatico). Payload SEM
    // identificadores usa o comportamento padrao normal (com fallback
    // permitido).
    private Target findTargetForCall(PluginCall call) {
        Integer vid = call.getInt("vendorId");
        Integer pid = call.getInt("productId");
        // Both ids absent falls back to the default target. Exactly one present throws instead of
        // falling back.
        if (vid == null && pid == null) return findTarget();
        if (vid == null || pid == null || vid < 0 || vid > 0xFFFF || pid < 0 || pid > 0xFFFF)
            throw new IllegalArgumentException("Impressora USB por documento invalida");
        String deviceName = call.getString("deviceName");
        UsbManager um = usb();
        if (um == null) return null;
        Target exact = null;
        for (UsbDevice d : um.getDeviceList().values()) {
            // The Integer ids are unboxed here, which is safe because both were null-checked
            // above.
            if (d.getVendorId() != vid || d.getProductId() != pid) continue;
            // Com deviceName informado, casa so aquele aparelho (o mesmo modelo
            // pode estar em outro conector). Sem deviceName, aceita qualquer
            // caminho de impressao desse VID/PID.
            if (deviceName != null && !deviceName.equals(d.getDeviceName())) continue;
            if (isNetworkDevice(d) || isNonPrinterDevice(d)) continue;
            Target t = null;
            // 1) Printer Device Class (0x07) com bulk OUT.
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface itf = d.getInterface(i);
                if (itf.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
                UsbEndpoint out = bulkOut(itf); if (out == null) continue;
                t = new Target(d, itf, out, null, false); break;
            }
            // 2) CDC-ACM por serial (so com fabricante conhecido).
            if (t == null && isKnownVendor(d.getVendorId())) t = cdcAcmTarget(d);
            // 3) Fallback generico (so com fabricante conhecido).
            if (t == null && isKnownVendor(d.getVendorId())) {
                // A generic match here is still configured as serial, with the same interface
                // receiving the configuration.
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    UsbInterface itf = d.getInterface(i); int cls = itf.getInterfaceClass();
                    if (excludedClass(cls)) continue;
                    UsbEndpoint out = bulkOut(itf);
                    if (out != null) { t = new Target(d, itf, out, itf, true); break; }
                }
            }
            if (t == null) continue;
            // A second usable match throws even when the two devices matched through different
            // paths. Devices skipped above do not count.
            if (exact != null) throw new IllegalArgumentException(
                "Mais de uma impressora corresponde ao destino; escolha o dispositivo na tela");
            exact = t;
        }
        return exact;
    }

    // Seleciona o alvo padrao em ordem de preferencia:
    //   1) IMPRESSORA PREFERENCIAL salva pelo usuario (VID/PID persistido).
    //   2) 0x07 Printer Device Class com bulk OUT.
    //   3) Fabricante conhecido: CDC-ACM ou interface generica com bulk OUT.
    //   4) CDC-ACM de qualquer aparelho.
    //   5) GENERIC: interface NAO-excluida com bulk OUT utilizavel.
    // Os passos 2-5 pulam adaptadores de rede e acessorios conhecidos.
    private Target findTarget() {
        UsbManager um = usb();
        if (um == null) return null;
        // getDeviceList returns a HashMap, so iteration order is not defined. "First" among
        // several matching devices is arbitrary.
        Collection<UsbDevice> devs = um.getDeviceList().values();

        // PRIORIDADE 1 — impressora preferencial do usuario. So e usada se o
        // primeiro aparelho correspondente estiver no USB agora e nao for
        // adaptador de rede. Nao sobe com base so em VID.
        int[] pref = readPreferredPrinter();
        if (pref != null) {
            for (UsbDevice d : devs) {
                if (d.getVendorId() != pref[0] || d.getProductId() != pref[1]) continue;
                // A network match ends the preferred search outright, and no later device with the
                // same VID/PID is tried. Non-printer accessories are not filtered in this tier.
                if (isNetworkDevice(d)) break;
                Target t = cdcAcmTarget(d);
                if (t != null) return t;
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    UsbInterface itf = d.getInterface(i);
                    if (excludedClass(itf.getInterfaceClass())) continue;
                    UsbEndpoint out = bulkOut(itf);
                    if (out != null) return new Target(d, itf, out, itf, true);
                }
                // Only the first device matching the saved VID/PID is ever examined.
                break;
            }
            // Preferencial configurada mas sem alvo utilizavel agora: cai nos
            // fallbacks abaixo.
        }

        // Via padrao de impressao (Printer Device Class).
        for (UsbDevice d : devs) {
            // Each tier scans every device before the next tier runs, so a Printer Class device
            // anywhere wins over a known-vendor device listed earlier.
            if (isNetworkDevice(d) || isNonPrinterDevice(d)) continue;
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface itf = d.getInterface(i);
                if (itf.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
                UsbEndpoint out = bulkOut(itf);
                if (out == null) continue;
                return new Target(d, itf, out, null, false);
            }
        }
        // Fallbacks: escolhe entre fabricantes conhecidos ANTES de aceitar
        // qualquer equipamento genérico.
        // 3) fabricante conhecido + endpoint bulk valido (nao exige serial)
        for (UsbDevice d : devs) {
            if (isNetworkDevice(d) || isNonPrinterDevice(d)) continue;
            if (!isKnownVendor(d.getVendorId())) continue;
            Target t = cdcAcmTarget(d);
            if (t != null) return t;
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface itf = d.getInterface(i);
                if (excludedClass(itf.getInterfaceClass())) continue;
                UsbEndpoint out = bulkOut(itf);
                if (out != null) return new Target(d, itf, out, itf, true);
            }
        }
        // 4) qualquer CDC-ACM real com dados
        for (UsbDevice d : devs) {
            if (isNetworkDevice(d) || isNonPrinterDevice(d)) continue;
            Target t = cdcAcmTarget(d);
            if (t != null) return t;
        }
        // 5) GENERIC ultimo recurso
        for (UsbDevice d : devs) {
            if (isNetworkDevice(d) || isNonPrinterDevice(d)) continue;
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface itf = d.getInterface(i);
                if (excludedClass(itf.getInterfaceClass())) continue;
                UsbEndpoint out = bulkOut(itf);
                // Unlike the known-vendor tier, this last resort sends raw bytes with no serial
                // line configuration.
                if (out != null) return new Target(d, itf, out, null, false);
            }
        }
        return null;
    }

    // Interfaces que nunca servem de alvo generico: mass storage, HID e hub.
    private boolean excludedClass(int cls) {
        // CDC classes 2 and 10 are deliberately not excluded here, so generic paths can still pick
        // CDC interfaces.
        return cls == UsbConstants.USB_CLASS_MASS_STORAGE || cls == UsbConstants.USB_CLASS_HID
            || cls == UsbConstants.USB_CLASS_HUB;
    }

    private boolean isKnownVendor(int vid) {
        for (int v : KNOWN_PRINTER_VIDS) if (v == vid) return true;
        return false;
    }

    // ── Impressao raw, com config da porta quando o alvo e serial ──
    private void doPrint(UsbManager um, Target t, byte[] data, PluginCall call) {
        // Guards direct calls; a null target rejects before any connection is opened.
        if (t == null) { call.reject("Impressora USB nao encontrada"); return; }
        UsbDeviceConnection conn = null;
        try {
            conn = um.openDevice(t.device);
            if (conn == null) { call.reject("Nao foi possivel abrir a impressora USB"); return; }

            // Alvo serial precisa da config da porta antes dos dados:
            // 9600 8N1 + DTR/RTS. Em best-effort — falhas so sao logadas.
            if (t.serial) {
                // getId is the interface number, which the CDC requests take as wIndex.
                int commId = (t.commIface != null ? t.commIface : t.iface).getId();
                // dwDTERate 9600 is 0x00002580, stored little-endian as 80 25 00 00. Then come 0
                // for one stop bit, 0 for no parity and 8 data bits.
                byte[] lc = { (byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08 }; // 9600, 1 stop, none, 8
                // 0x21 means host-to-device, class request, interface recipient. 0x20 is
                // SET_LINE_CODING.
                try { conn.controlTransfer(0x21, 0x20, 0, commId, lc, lc.length, 2000); } // SET_LINE_CODING
                catch (Exception e) { Log.w(TAG, "SET_LINE_CODING falhou: " + e.getMessage()); }
                // wValue 0x03 sets bit 0 (DTR) and bit 1 (RTS). 0x22 is SET_CONTROL_LINE_STATE,
                // and it carries no data stage.
                try { conn.controlTransfer(0x21, 0x22, 0x03, commId, null, 0, 2000); }    // SET_CONTROL_LINE_STATE DTR|RTS
                catch (Exception e) { Log.w(TAG, "SET_CONTROL_LINE_STATE falhou: " + e.getMessage()); }
            }

            // force=true detaches any kernel driver bound to the interface. The serial
            // configuration above is sent before this claim.
            if (!conn.claimInterface(t.iface, true)) {
                call.reject("Nao foi possivel reservar a interface da impressora");
                return;
            }
            int off = 0;
            while (off < data.length) {
                // Data is sent in chunks of at most 8192 bytes. For example, 20,000 bytes go out
                // as 8192, 8192 and 3616.
                int len = Math.min(8192, data.length - off);
                byte[] chunk = new byte[len];
                System.arraycopy(data, off, chunk, 0, len);
                // The 8000 ms timeout applies to each chunk, not to the whole document.
                int sent = conn.bulkTransfer(t.out, chunk, len, 8000);
                // Only a negative return aborts. The offset always moves forward by the whole
                // chunk length.
                if (sent < 0) { call.reject("Falha ao enviar dados pra impressora (bulkTransfer)"); return; }
                off += len;
            }
            JSObject ok = new JSObject();
            ok.put("ok", true);
            call.resolve(ok);
        } catch (Exception innerEx) {
            call.reject("Erro de impressao USB: " + innerEx.getMessage());
        } finally {
            if (conn != null) {
                // This also runs after the early returns above. Releasing an interface that was
                // never claimed is swallowed.
                try { conn.releaseInterface(t.iface); } catch (Exception ignored) {}
                try { conn.close(); } catch (Exception ignored) {}
            }
        }
    }

    private interface PermCb { void onResult(boolean granted); }

    private void requestPermission(UsbDevice device, PermCb cb) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                // This guards against any other intent delivered to this receiver.
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                // The receiver is one-shot: every request registers its own receiver, which
                // unregisters itself on the first matching broadcast.
                try { ctx.unregisterReceiver(this); } catch (Exception ignored) {}
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // onReceive runs on the main thread, so the callback runs there as well; print's
                // callback starts doPrint on another thread.
                cb.onResult(granted);
            }
        };
        int flags = 0;
        // From API 31 on, a PendingIntent needs an explicit mutability flag. It must be mutable so
        // the system can add EXTRA_PERMISSION_GRANTED and the device extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
        // setPackage makes the broadcast explicit to this app.
        Intent i = new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName());
        // Request code 0 and the same intent make concurrent requests share one PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, i, flags);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, the receiver is registered as not exported, so only this app
            // and the system can deliver to it.
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
        usb().requestPermission(device, pi);
    }

    // ── Helpers de formatacao do diagnostico ──
    private static String hex4(int v) { return String.format("0x%04X", v); }
    /**
     * The endpoint address includes the direction bit, so OUT endpoints print as 0x01 to 0x0F and
     * IN endpoints as 0x81 and up.
     */
    private static String hex2(int v) { return String.format("0x%02X", v); }
    private static String epType(int t) {
        switch (t) {
            case UsbConstants.USB_ENDPOINT_XFER_BULK: return "BULK";
            case UsbConstants.USB_ENDPOINT_XFER_INT: return "INT";
            case UsbConstants.USB_ENDPOINT_XFER_ISOC: return "ISOC";
            case UsbConstants.USB_ENDPOINT_XFER_CONTROL: return "CTRL";
            // Unknown endpoint types are shown as their decimal value.
            default: return String.valueOf(t);
        }
    }
}
