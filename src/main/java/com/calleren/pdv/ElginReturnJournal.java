/*
 * Keeps a persisted journal of native card and pix payment reservations and their captured
 * terminal returns as one JSON document, encrypted with AES-GCM under an Android Keystore key and
 * saved in SharedPreferences. Each public operation takes the shared static LOCK, reads and
 * decrypts the whole document, changes it in memory and writes it back, so callers in one process
 * never interleave read-modify-write cycles. A sale is first reserved with begin or
 * beginIndependent, which sets the active "pending" entry and may move an older one into
 * "deferred". capture then turns a reservation into a sanitized entry in "returns" and drops the
 * reservation, while list and the acknowledge methods report and delete entries for one tenant and
 * user.
 */
package com.calleren.pdv;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Journal local, autenticado e criptografado para devoluções nativas Elgin.
 */
public class ElginReturnJournal {
  /**
   * Keystore alias of the AES key; the same string also names the preferences file in the public
   * constructor.
   */
  private static final String ALIAS = "calleren-elgin-return-v1";
  /**
   * Static, so every instance shares one monitor and two journals over the same preferences file
   * still serialize their read-modify-write cycles.
   */
  private static final Object LOCK = new Object();
  private final SharedPreferences preferences;

  /**
   * Leaves preferences null, and read and write dereference it, so a subclass built this way must
   * override both.
   */
  protected ElginReturnJournal() {
    preferences = null;
  }

  public ElginReturnJournal(Context context) {
    preferences = context.getSharedPreferences("calleren-elgin-return-v1", Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored key when the alias exists; otherwise generates one only if create is true,
   * else throws JOURNAL_KEY_UNAVAILABLE, which failureCode maps to ELGIN_NATIVE_KEY_UNAVAILABLE.
   */
  private SecretKey key(boolean create) throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(ALIAS)) {
      return (SecretKey) ks.getKey(ALIAS, null);
    }
    if (!create) throw new Exception("JOURNAL_KEY_UNAVAILABLE");
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build());
    return generator.generateKey();
  }

  /**
   * Stored form is "iv:ciphertext", both Base64 without line breaks; a missing value yields an
   * empty journal whose "returns" array later code reads with getJSONArray.
   */
  protected JSONObject read() throws Exception {
    String stored = preferences.getString("encrypted", null);
    if (stored == null) return new JSONObject().put("returns", new JSONArray());
    // write keeps plaintext at or under 2,500,000 bytes, which with the 16-byte tag encodes to
    // about 3,333,356 Base64 characters plus the short IV, so anything over 4,000,000 cannot come
    // from write.
    if (stored.length() > 4_000_000) throw new Exception("JOURNAL_TOO_LARGE");
    // The -1 limit keeps trailing empty fields, so "a:" gives two parts and "a:b:c" gives three
    // and is rejected.
    String[] parts = stored.split(":", -1);
    if (parts.length != 2) throw new Exception("JOURNAL_INVALID");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Uses a 128-bit tag; if the ciphertext or IV was altered, doFinal throws a
    // GeneralSecurityException, which failureCode also reports as KEY_UNAVAILABLE.
    cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
  }

  /**
   * No IV is passed, so the Keystore picks a fresh random one per write, and getIV returns it to
   * be stored before the colon.
   */
  protected void write(JSONObject value) throws Exception {
    byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
    if (plain.length > 2_500_000) throw new Exception("JOURNAL_FULL");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A key is created only while no ciphertext is stored, so when a ciphertext exists but its key
    // is gone, write throws instead of replacing the journal.
    cipher.init(Cipher.ENCRYPT_MODE, key(!preferences.contains("encrypted")));
    String next = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
      Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
    // commit is synchronous and returns false on failure, so a caller never continues believing
    // the change was persisted.
    if (!preferences.edit().putString("encrypted", next).commit()) {
      throw new Exception("JOURNAL_WRITE_FAILED");
    }
  }

  /**
   * Only these three exact lowercase names count as sales; every other function is treated as a
   * non-sale.
   */
  private static boolean sale(String function) {
    return "credito".equals(function) || "debito".equals(function) || "pix".equals(function);
  }

  /**
   * Checks the message first, then falls back on moment: for example a JOURNAL_TOO_LARGE message
   * gives ELGIN_NATIVE_FULL at any moment, an unknown message at "capture" gives CAPTURE_FAILED,
   * and any other moment, null included, gives RESERVATION_FAILED.
   */
  public static String failureCode(Exception error, String moment) {
    String code = error.getMessage();
    if ("PENDING_PAYMENT".equals(code)) return "ELGIN_NATIVE_PENDING";
    if ("ATTEMPT_ALREADY_RESERVED".equals(code)) return "ELGIN_NATIVE_ATTEMPT_PENDING";
    if ("JOURNAL_FULL".equals(code) || "JOURNAL_TOO_LARGE".equals(code)) return "ELGIN_NATIVE_FULL";
    if ("JOURNAL_WRITE_FAILED".equals(code)) return "ELGIN_NATIVE_WRITE_FAILED";
    if ("JOURNAL_KEY_UNAVAILABLE".equals(code) || error instanceof GeneralSecurityException) return "ELGIN_NATIVE_KEY_UNAVAILABLE";
    if ("INVALID_SCOPE".equals(code) || "INVALID_PAYMENT".equals(code) || "INVALID_OPERATION".equals(code) || "INVALID_METADATA".equals(code)) {
      return "ELGIN_NATIVE_INVALID_METADATA";
    }
    if ("read".equals(moment)) return "ELGIN_NATIVE_READ_FAILED";
    if ("capture".equals(moment)) return "ELGIN_NATIVE_CAPTURE_FAILED";
    return "ELGIN_NATIVE_RESERVATION_FAILED";
  }

  /**
   * The journal is read even for non-sale functions, so a decryption or key failure still throws
   * there.
   */
  public void assertNoPendingSale(String function) throws Exception {
    synchronized (LOCK) {
      JSONObject store = read();
      if (sale(function) && (store.has("pending") || deferred(store).length() > 0)) {
        throw new Exception("PENDING_PAYMENT");
      }
    }
  }

  /**
   * Returns the stored array itself when present, so appending to it changes the store; when
   * absent the fresh empty array must be put back to persist.
   */
  private static JSONArray deferred(JSONObject store) {
    JSONArray value = store.optJSONArray("deferred");
    return value == null ? new JSONArray() : value;
  }

  /**
   * Active reservation first, then deferred ones in stored order; list relies on this order to
   * choose its "pending" value.
   */
  private static JSONArray reservations(JSONObject store) throws Exception {
    JSONArray all = new JSONArray();
    JSONObject active = store.optJSONObject("pending");
    if (active != null) all.put(active);
    JSONArray stored = deferred(store);
    for (int index = 0; index < stored.length(); index++) all.put(stored.getJSONObject(index));
    return all;
  }

  /**
   * Linear search over all reservations; returns the first whose event has this attempt id, or
   * null.
   */
  private static JSONObject reservation(JSONObject store, String paymentAttemptId) throws Exception {
    JSONArray all = reservations(store);
    for (int index = 0; index < all.length(); index++) {
      JSONObject item = all.getJSONObject(index);
      if (paymentAttemptId.equals(item.getJSONObject("event").getString("paymentAttemptId"))) return item;
    }
    return null;
  }

  /**
   * Removes the id from both the active slot and the deferred list, and always writes a "deferred"
   * key, even when it ends up empty.
   */
  private static void removeReservation(JSONObject store, String paymentAttemptId) throws Exception {
    JSONObject active = store.optJSONObject("pending");
    if (active != null && paymentAttemptId.equals(active.getJSONObject("event").getString("paymentAttemptId"))) {
      store.remove("pending");
    }
    JSONArray next = new JSONArray();
    JSONArray stored = deferred(store);
    for (int index = 0; index < stored.length(); index++) {
      JSONObject item = stored.getJSONObject(index);
      if (!paymentAttemptId.equals(item.getJSONObject("event").getString("paymentAttemptId"))) next.put(item);
    }
    store.put("deferred", next);
  }

  /**
   * Reservations with no callbackVersion count as version 1, so only those made by
   * beginIndependent are listed.
   */
  public JSONArray independentAttempts() throws Exception {
    synchronized (LOCK) {
      JSONArray all = reservations(read());
      JSONArray attempts = new JSONArray();
      for (int index = 0; index < all.length(); index++) {
        JSONObject item = all.getJSONObject(index);
        if (item.optInt("callbackVersion", 1) == 2) {
          attempts.put(item.getJSONObject("event").getString("paymentAttemptId"));
        }
      }
      return attempts;
    }
  }

  /**
   * The field must exist as a string, be non-blank and be at most 150 characters, or INVALID_SCOPE
   * is thrown.
   */
  private static String text(JSONObject source, String name) throws Exception {
    String value = source.getString(name);
    if (value.trim().isEmpty() || value.length() > 150) throw new Exception("INVALID_SCOPE");
    return value;
  }

  public void begin(String function, String eventJson) throws Exception {
    begin(function, eventJson, false);
  }

  /**
   * Reserva uma venda independente (callbackVersion 2); uma reserva ativa
   * anterior passa para a lista de adiadas.
   */
  public void beginIndependent(String function, String eventJson) throws Exception {
    begin(function, eventJson, true);
  }

  /**
   * Validation runs before the journal is read; malformed deviceId or paymentAttemptId values make
   * UUID.fromString throw, and failureCode then maps that by moment.
   */
  private void begin(String function, String eventJson, boolean independent) throws Exception {
    synchronized (LOCK) {
      JSONObject source = new JSONObject(eventJson);
      JSONObject scope = source.getJSONObject("scope");
      if (!sale(function)) throw new Exception("INVALID_OPERATION");
      text(scope, "tenantId"); text(scope, "userId"); UUID.fromString(text(scope, "deviceId"));
      UUID.fromString(text(source, "paymentAttemptId"));
      int nature = source.getInt("tefNatureCode");
      // Each function has one accepted nature code (pix 3, debito 1, credito 2), so credito with
      // tefNatureCode 1 throws INVALID_PAYMENT; installments must be 1 to 120.
      if (source.getInt("amountCents") <= 0 || source.getInt("installments") < 1 || source.getInt("installments") > 120
        || !(function.equals("pix") && nature == 3 || function.equals("debito") && nature == 1 || function.equals("credito") && nature == 2)) {
        throw new Exception("INVALID_PAYMENT");
      }
      JSONObject store = read();
      String paymentAttemptId = source.getString("paymentAttemptId");
      // An id already reserved gives ATTEMPT_ALREADY_RESERVED for independent sales and
      // PENDING_PAYMENT for plain ones; an id whose return is still in the journal is refused
      // below.
      if (reservation(store, paymentAttemptId) != null) throw new Exception(independent ? "ATTEMPT_ALREADY_RESERVED" : "PENDING_PAYMENT");
      JSONArray returns = store.getJSONArray("returns");
      for (int index = 0; index < returns.length(); index++) {
        if (paymentAttemptId.equals(returns.getJSONObject(index).getJSONObject("event").getString("paymentAttemptId"))) {
          throw new Exception("ATTEMPT_ALREADY_RESERVED");
        }
      }
      // A non-independent sale requires that nothing is reserved. Independent sales may stack up
      // to 256 reservations, within the room that the cap below keeps for their captures.
      if (!independent && (store.has("pending") || deferred(store).length() > 0)) throw new Exception("PENDING_PAYMENT");
      if (independent && reservations(store).length() >= 256) throw new Exception("JOURNAL_FULL");
      // The cap before reserving leaves room for a capture entry of up to 450,000 bytes for each
      // reservation, this one included: 1,800,000 bytes with none before, 450,000 less for each
      // one already held. For example, 1,800,000 + 450,000 = 2,250,000, which stays under
      // write()'s 2,500,000-byte limit.
      if (store.getJSONArray("returns").length() >= 40
        || store.toString().getBytes(StandardCharsets.UTF_8).length > 1_800_000 - 450_000 * reservations(store).length()) {
        throw new Exception("JOURNAL_FULL");
      }
      // Only these fields of the event are kept, so any other field in eventJson is dropped before
      // storing.
      JSONObject stored = new JSONObject()
        .put("scope", scope)
        .put("paymentAttemptId", source.getString("paymentAttemptId"))
        .put("amountCents", source.getInt("amountCents"))
        .put("tefNatureCode", nature)
        .put("installments", source.getInt("installments"));
      // A plain begin never reaches here with an active reservation, because of the earlier check;
      // for an independent one the old active entry moves to the end of "deferred".
      if (independent && store.has("pending")) {
        JSONArray next = deferred(store);
        next.put(store.getJSONObject("pending"));
        store.put("deferred", next);
      }
      store.put("pending", new JSONObject()
        .put("function", function)
        .put("event", stored)
        .put("callbackVersion", independent ? 2 : 1));
      // If write throws, the changed document exists only in memory and nothing is persisted.
      write(store);
    }
  }

  /** Remove a reserva ativa somente se ela for da tentativa informada. */
  public void cancelUnlaunched(String paymentAttemptId) throws Exception {
    // Only the active reservation is checked; deferred ones stay, and nothing is written when the
    // id does not match.
    synchronized (LOCK) {
      JSONObject store = read();
      JSONObject active = store.optJSONObject("pending");
      if (active != null && active.getJSONObject("event").getString("paymentAttemptId").equals(paymentAttemptId)) {
        store.remove("pending");
        write(store);
      }
    }
  }

  /** Mascara dados de cartão, trilhas e senhas antes de persistir o retorno. */
  private static Object sanitize(Object value, int depth) throws Exception {
    // Builds a new structure without changing the input; each nested object, array or JSON-looking
    // string adds one depth level. Sensitive keys are masked whole, and identifier keys keep their
    // value only when it is a short plain token; for example "nsu":"123456" is kept, while "pan"
    // becomes "[PROTEGIDO]".
    if (depth > 12) throw new Exception("RETURN_TOO_DEEP");
    if (value instanceof JSONObject) {
      JSONObject result = new JSONObject();
      JSONObject object = (JSONObject) value;
      for (Iterator<String> iterator = object.keys(); iterator.hasNext();) {
        String key = iterator.next();
        Object item = object.get(key);
        if (key.matches("(?i)^(pan|card_?number|numero_?(do_?)?cartao|track_?[12]|trilha_?[12]|cvv2?|cvc2?|securityCode|pin|senha|password)$")) {
          result.put(key, "[PROTEGIDO]");
        } else if (key.matches("(?i)^(id|nsuTerminal|nsu|nsuRede|nsuHost|codigoAutorizacao|autorizacao|authorizationCode|terminal|terminalId|numeroTerminal)$")
          && item instanceof String && ((String) item).matches("[A-Za-z0-9:_-]{1,100}")) {
          // Kept verbatim, so this value skips the digit-run masking applied to other strings.
          result.put(key, item);
        } else {
          result.put(key, sanitize(item, depth + 1));
        }
      }
      return result;
    }
    if (value instanceof JSONArray) {
      JSONArray result = new JSONArray();
      JSONArray array = (JSONArray) value;
      for (int index = 0; index < array.length(); index++) result.put(sanitize(array.get(index), depth + 1));
      return result;
    }
    if (value instanceof String) {
      String text = (String) value;
      String trimmed = text.trim();
      if (trimmed.startsWith("{")) {
        // A string holding valid JSON is replaced by its sanitized object or array, so the stored
        // type changes from string to structure.
        try { return sanitize(new JSONObject(trimmed), depth + 1); } catch (JSONException ignored) {}
      }
      if (trimmed.startsWith("[")) {
        try { return sanitize(new JSONArray(trimmed), depth + 1); } catch (JSONException ignored) {}
      }
      // Masks runs of 13 to 19 digits bounded as words, so "ref 1234567890123 ok" becomes "ref
      // [PROTEGIDO] ok"; shorter runs are kept.
      return text.replaceAll("\\b[0-9]{13,19}\\b", "[PROTEGIDO]");
    }
    return value;
  }

  /**
   * With attempt JSON, looks the id up among active and deferred reservations, or throws
   * ATTEMPT_MISMATCH. Otherwise, it ignores non-sale functions, considers only version-1
   * reservations and matches functionName, or the result's "funcao" case-insensitively. More than
   * one match throws UNATTRIBUTED_RETURN, and none returns without writing.
   */
  public void capture(String paymentAttemptJson, String functionName, JSONObject result) throws Exception {
    synchronized (LOCK) {
      JSONObject store = read();
      JSONObject pending;
      if (paymentAttemptJson != null) {
        pending = reservation(store, new JSONObject(paymentAttemptJson).getString("paymentAttemptId"));
        if (pending == null) throw new Exception("ATTEMPT_MISMATCH");
      } else {
        if (functionName != null && !sale(functionName)) return;
        JSONArray all = reservations(store);
        pending = null;
        for (int index = 0; index < all.length(); index++) {
          JSONObject item = all.getJSONObject(index);
          if (item.optInt("callbackVersion", 1) != 1) continue;
          String reserved = item.getString("function");
          if (functionName != null ? functionName.equals(reserved) : reserved.equalsIgnoreCase(result.optString("funcao", ""))) {
            if (pending != null) throw new Exception("UNATTRIBUTED_RETURN");
            pending = item;
          }
        }
        if (pending == null) return;
      }
      JSONObject event = pending.getJSONObject("event");
      // The event is copied through its string form so the stored reservation is not changed; the
      // 450,000-byte limit matches the room begin keeps per reservation.
      JSONObject entry = new JSONObject(event.toString()).put("raw", sanitize(result, 0));
      if (entry.toString().getBytes(StandardCharsets.UTF_8).length > 450_000) throw new Exception("RETURN_TOO_LARGE");
      // The random id is what acknowledge later matches to delete this entry.
      store.getJSONArray("returns").put(new JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("event", entry));
      // The return is appended and the reservation removed in the same document, so one write
      // persists both or neither.
      removeReservation(store, event.getString("paymentAttemptId"));
      write(store);
    }
  }

  public void captureAttempt(String paymentAttemptId, JSONObject result) throws Exception {
    capture(new JSONObject().put("paymentAttemptId", paymentAttemptId).toString(),
      null, result);
  }

  /**
   * Returns at most 10 matching returns in stored order. Reservations of other scopes appear only
   * through blockedByOtherScope; for example, an active entry for another tenant plus a deferred
   * one for this user gives both flags true and "pending" set to the deferred event.
   */
  public JSONObject list(String tenantId, String userId, String paymentAttemptId) throws Exception {
    synchronized (LOCK) {
      JSONObject store = read();
      JSONArray result = new JSONArray();
      JSONArray returns = store.getJSONArray("returns");
      for (int index = 0; index < returns.length() && result.length() < 10; index++) {
        JSONObject item = returns.getJSONObject(index);
        JSONObject scope = item.getJSONObject("event").getJSONObject("scope");
        if (tenantId.equals(scope.getString("tenantId")) && userId.equals(scope.getString("userId"))
          && (paymentAttemptId == null || paymentAttemptId.equals(item.getJSONObject("event").getString("paymentAttemptId")))) {
          result.put(item);
        }
      }
      JSONArray reserved = reservations(store);
      JSONArray pendingAttempts = new JSONArray();
      for (int index = 0; index < reserved.length(); index++) {
        JSONObject event = reserved.getJSONObject(index).getJSONObject("event");
        JSONObject eventScope = event.getJSONObject("scope");
        if (tenantId.equals(eventScope.getString("tenantId")) && userId.equals(eventScope.getString("userId"))) {
          pendingAttempts.put(event);
        }
      }
      return new JSONObject()
        .put("entries", result)
        .put("unresolvedNativePayment", pendingAttempts.length() > 0)
        .put("blockedByOtherScope", reserved.length() > pendingAttempts.length())
        .put("pending", pendingAttempts.length() > 0 ? pendingAttempts.getJSONObject(0) : JSONObject.NULL)
        .put("pendingAttempts", pendingAttempts);
    }
  }

  /**
   * A missing reservation or a scope mismatch returns silently without writing.
   */
  public void acknowledgePending(String tenantId, String userId, String paymentAttemptId)
    throws Exception {
    synchronized (LOCK) {
      JSONObject store = read();
      JSONObject pending = reservation(store, paymentAttemptId);
      if (pending == null) return;
      JSONObject pendingEvent = pending.getJSONObject("event");
      JSONObject scope = pendingEvent.getJSONObject("scope");
      if (!tenantId.equals(scope.getString("tenantId")) || !userId.equals(scope.getString("userId"))
        || !paymentAttemptId.equals(pendingEvent.getString("paymentAttemptId"))) return;
      removeReservation(store, paymentAttemptId);
      write(store);
    }
  }

  /**
   * Keeps every return except those matching id, tenant and user together, and writes even when
   * nothing was removed.
   */
  public void acknowledge(String tenantId, String userId, String id) throws Exception {
    synchronized (LOCK) {
      JSONObject store = read();
      JSONArray old = store.getJSONArray("returns");
      JSONArray next = new JSONArray();
      for (int index = 0; index < old.length(); index++) {
        JSONObject item = old.getJSONObject(index);
        JSONObject scope = item.getJSONObject("event").getJSONObject("scope");
        if (!id.equals(item.getString("id")) || !tenantId.equals(scope.getString("tenantId"))
          || !userId.equals(scope.getString("userId"))) next.put(item);
      }
      store.put("returns", next);
      write(store);
    }
  }
}
