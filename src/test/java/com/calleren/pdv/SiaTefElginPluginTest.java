/*
 * Tests the SiaTefElgin plugin. The plugin starts an external IDH payment activity for a result
 * and keeps an encrypted journal of sale reservations and captured returns. Each test opens a
 * fresh Page, registers or installs IdhStandIn as the IDH when needed, and calls plugin methods
 * with JSON options. A sale carries a callerenRecovery string with scope, attempt id, amount and a
 * correlation version; the plugin reserves that attempt in ElginReturnJournal, launches the IDH
 * and captures the masked result. getPendingReturns, acknowledgeReturn and
 * acknowledgePendingAttempt then read and clear the journal for the caller's tenant. Other tests
 * cover refusals, the single open channel, tamper detection and the journal's size limits.
 */
package com.calleren.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Base64;

import com.calleren.pdv.host.IdhStandIn;
import com.calleren.pdv.host.Page;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SiaTefElginPluginTest {
  /**
   * Two random attempt ids shared by every test; each test still starts from its own freshly
   * opened Page.
   */
  private static final String A = UUID.randomUUID().toString(), B = UUID.randomUUID().toString();

  /**
   * Takes either a JSONObject or a raw JSON string, since only toString is used.
   */
  private static JSONObject tef(Page page, String method, Object options) throws Exception {
    return page.call("SiaTefElgin", method, options.toString());
  }

  private static JSONObject data(JSONObject answer) throws Exception {
    return answer.getJSONObject("data");
  }

  /**
   * optString yields an empty string when the error carries no code, so a missing code fails
   * assertEquals instead of throwing.
   */
  private static String code(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").optString("code");
  }

  private static JSONObject scope(String tenant) throws Exception {
    return new JSONObject().put("tenantId", tenant).put("userId", "op-1");
  }

  /**
   * Builds the recovery metadata as a JSON string nested inside the sale. deviceId is random on
   * every call, so a scope matches on tenant and user alone. amountCents 1000 must agree with the
   * sale's valor "1000"; transactRefusals changes valor to "999" to break that match.
   */
  private static String recovery(String attempt, String tenant, int version) throws Exception {
    return new JSONObject().put("scope", scope(tenant).put("deviceId", UUID.randomUUID().toString()))
      .put("paymentAttemptId", attempt).put("tefNatureCode", 2).put("amountCents", 1000).put("installments", 1)
      .put("correlationVersion", version).toString();
  }

  /**
   * A one-installment credit sale of 1000 cents for tenant loja-1; version 1 is the legacy path
   * and version 2 the independent one, as the tests below show.
   */
  private static JSONObject sale(String attempt, int version) throws Exception {
    return new JSONObject().put("funcao", "credito").put("valor", "1000").put("parcelas", "1")
      .put("callerenRecovery", recovery(attempt, "loja-1", version));
  }

  private static JSONObject pending(Page page, String tenant) throws Exception {
    return data(tef(page, "getPendingReturns", scope(tenant)));
  }

  /**
   * Opens the journal's preferences directly, so tests can inspect or corrupt its stored form.
   */
  private static SharedPreferences journal(Page page) {
    return page.activity.getSharedPreferences("calleren-elgin-return-v1", Context.MODE_PRIVATE);
  }

  /**
   * Writes straight through ElginReturnJournal, bypassing the plugin. Each round reserves a fresh
   * attempt with begin and then records a return for it whose payload is {"x": text}.
   */
  private static void capture(Page page, int returns, String text) throws Exception {
    ElginReturnJournal journal = new ElginReturnJournal(page.activity);
    for (int i = 0; i < returns; i++) {
      String attempt = UUID.randomUUID().toString();
      journal.begin("credito", recovery(attempt, "loja-1", 1));
      journal.captureAttempt(attempt, new JSONObject().put("x", text));
    }
  }

  @Test
  public void isAvailableFollowsTheIdh() throws Exception {
    Page page = Page.open();
    // With no IDH present, isAvailable reports false.
    assertFalse(data(tef(page, "isAvailable", "{}")).getBoolean("available"));
    // Another app that declares the IDH's action is not the IDH.
    ComponentName other = new ComponentName("com.example.outro", "com.example.outro.Tef");
    shadowOf(page.activity.getPackageManager()).addActivityIfNotPresent(other);
    IntentFilter filter = new IntentFilter(IdhStandIn.ACTION);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(page.activity.getPackageManager()).addIntentFilterForActivity(other, filter);
    assertFalse(data(tef(page, "isAvailable", "{}")).getBoolean("available"));
    // While the IDH is unavailable, transact is refused with a message rather than started.
    assertTrue(tef(page, "transact", "{\"funcao\":\"credito\"}").getJSONObject("error").getString("message").contains("não está disponível"));
    // register only declares the IDH. install also answers its launches, which is why tests that
    // use install get a result from transact within the call.
    IdhStandIn.register(page.activity);
    assertTrue(data(tef(page, "isAvailable", "{}")).getBoolean("available"));
  }

  @Test
  public void passiveDiagnosticsListTheIdh() throws Exception {
    Page page = Page.open();
    IdhStandIn.register(page.activity);
    JSONObject report = data(tef(page, "getPassiveDiagnostics", "{}"));
    assertEquals(IdhStandIn.PACKAGE, report.getJSONObject("idh").getJSONArray("packages").getJSONObject(0).getString("name"));
    // Both usb and network report AVAILABLE under Robolectric's defaults.
    assertEquals("AVAILABLE", report.getJSONObject("usb").getString("state"));
    assertEquals("AVAILABLE", report.getJSONObject("network").getString("state"));
  }

  @Test
  public void adminCallResolvesWithTheIdhResult() throws Exception {
    Page page = Page.open();
    IdhStandIn.install(page);
    JSONObject result = data(tef(page, "transact", "{\"funcao\":\"cancelar\"}"));
    assertEquals("cancelar", result.getString("funcao"));
    assertEquals("APROVADA", result.getString("resultado"));
  }

  @Test
  public void adminCallAnsweredWithASaleIsAnsweredAndFreesTheChannel() throws Exception {
    Page page = Page.open();
    IdhStandIn.register(page.activity);
    // Answers every launched activity with a sale result (funcao credito), even though a cancel
    // was requested.
    page.whileWaiting(() -> {
      ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
      if (started != null) {
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("funcao", "credito"));
      }
    });
    assertEquals("credito", data(tef(page, "transact", "{\"funcao\":\"cancelar\"}")).getString("funcao"));
    // A second admin call succeeds, so the mismatched answer still released the channel.
    assertTrue(tef(page, "transact", "{\"funcao\":\"reimpressao\"}").getBoolean("success"));
  }

  @Test
  public void legacySaleIsReservedThenCapturedMasked() throws Exception {
    Page page = Page.open();
    IdhStandIn.register(page.activity);
    // send starts the call without waiting for it; the returned handle is later passed to await.
    String sent = page.send("SiaTefElgin", "transact", sale(A, 1).toString());
    // The IDH holds the sale: it is already reserved.
    assertEquals(A, pending(page, "loja-1").getJSONArray("pendingAttempts").getJSONObject(0).getString("paymentAttemptId"));
    // Only now does the IDH answer; await then collects the resolved transact reply.
    page.whileWaiting(IdhStandIn.answer(page.activity));
    assertEquals("APROVADA", data(page.await(sent)).getString("resultado"));
    assertTrue(page.received().stream().anyMatch(m -> "elginReturnAvailable".equals(m.optString("eventName"))));
    JSONObject list = pending(page, "loja-1");
    // Once captured, the attempt leaves pendingAttempts and appears among the entries instead.
    assertEquals(0, list.getJSONArray("pendingAttempts").length());
    JSONObject event = list.getJSONArray("entries").getJSONObject(0).getJSONObject("event");
    assertEquals(A, event.getString("paymentAttemptId"));
    // The card number in the raw extras is stored masked.
    assertEquals("[PROTEGIDO]", event.getJSONObject("raw").getJSONObject("extras").getString("numeroCartao"));
  }

  @Test
  public void independentSaleResolvesAndIsCaptured() throws Exception {
    Page page = Page.open();
    IdhStandIn.install(page);
    // Unlike a legacy sale, it goes ahead beside a reservation left by an earlier run.
    new ElginReturnJournal(page.activity).begin("credito", recovery(A, "loja-1", 1));
    // Sale B uses correlationVersion 2 and so is not blocked by A's reservation, whereas
    // transactRefusals shows the same setup refused with version 1.
    assertEquals("APROVADA", data(tef(page, "transact", sale(B, 2))).getString("resultado"));
    JSONObject list = pending(page, "loja-1");
    assertEquals(B, list.getJSONArray("entries").getJSONObject(0).getJSONObject("event").getString("paymentAttemptId"));
    // A's reservation is untouched by B's completion.
    assertEquals(A, list.getJSONArray("pendingAttempts").getJSONObject(0).getString("paymentAttemptId"));
  }

  @Test
  public void transactRefusals() throws Exception {
    Page page = Page.open();
    // A call without funcao is refused with a message naming that field.
    assertTrue(tef(page, "transact", "{}").getJSONObject("error").getString("message").contains("'funcao'"));
    assertTrue(tef(page, "transact", sale(A, 1)).getJSONObject("error").getString("message").contains("não está disponível"));
    IdhStandIn.register(page.activity);
    // valor "999" disagrees with amountCents 1000 in the recovery metadata.
    assertEquals("ELGIN_NATIVE_INVALID_METADATA", code(tef(page, "transact", sale(A, 1).put("valor", "999"))));
    // A sale reserved by an earlier run of the app, whose result never came.
    new ElginReturnJournal(page.activity).begin("credito", recovery(A, "loja-1", 1));
    // A legacy sale is refused while another attempt is still reserved.
    assertEquals("ELGIN_NATIVE_PENDING", code(tef(page, "transact", sale(B, 1))));
  }

  @Test
  public void pendingReturnsKeepToTheCallersScope() throws Exception {
    Page page = Page.open();
    IdhStandIn.install(page);
    tef(page, "transact", sale(A, 1));
    // A reservation under a different tenant, loja-2.
    new ElginReturnJournal(page.activity).begin("credito", recovery(B, "loja-2", 1));
    JSONObject mine = pending(page, "loja-1");
    assertEquals(1, mine.getJSONArray("entries").length());
    assertEquals(0, mine.getJSONArray("pendingAttempts").length());
    // loja-1 sees only its own captured entry and none of loja-2's reservations, but is told that
    // another scope blocks it.
    assertTrue(mine.getBoolean("blockedByOtherScope"));
    JSONObject other = pending(page, "loja-2");
    assertEquals(0, other.getJSONArray("entries").length());
    assertEquals(B, other.getJSONArray("pendingAttempts").getJSONObject(0).getString("paymentAttemptId"));
    // loja-1 has a captured entry but no open reservation, so loja-2 is not blocked.
    assertFalse(other.getBoolean("blockedByOtherScope"));
  }

  @Test
  public void acknowledgeReturnRemovesIt() throws Exception {
    Page page = Page.open();
    IdhStandIn.install(page);
    tef(page, "transact", sale(A, 1));
    String id = pending(page, "loja-1").getJSONArray("entries").getJSONObject(0).getString("id");
    // Acknowledging needs both the entry id and a matching scope.
    assertTrue(tef(page, "acknowledgeReturn", scope("loja-1").put("id", id)).getBoolean("success"));
    assertEquals(0, pending(page, "loja-1").getJSONArray("entries").length());
  }

  @Test
  public void acknowledgePendingAttemptWaitsForTheChannel() throws Exception {
    Page page = Page.open();
    IdhStandIn.register(page.activity);
    new ElginReturnJournal(page.activity).begin("credito", recovery(A, "loja-1", 1));
    // The admin call leaves the IDH open, so the channel stays held until it answers.
    String admin = page.send("SiaTefElgin", "transact", "{\"funcao\":\"cancelar\"}");
    JSONObject ack = scope("loja-1").put("paymentAttemptId", A);
    // Clearing a reservation is refused while the channel is held.
    assertFalse(tef(page, "acknowledgePendingAttempt", ack).getBoolean("success"));
    // The router holds one channel: a second operation is refused while the IDH is open.
    assertEquals("ELGIN_NATIVE_CHANNEL_BUSY", code(tef(page, "transact", "{\"funcao\":\"reimpressao\"}")));
    page.whileWaiting(IdhStandIn.answer(page.activity));
    page.await(admin);
    // After the IDH answers, the same acknowledgement succeeds and the reservation is gone.
    assertTrue(tef(page, "acknowledgePendingAttempt", ack).getBoolean("success"));
    assertEquals(0, pending(page, "loja-1").getJSONArray("pendingAttempts").length());
  }

  @Test
  public void journalIsSealedAndReadBack() throws Exception {
    Page page = Page.open();
    new ElginReturnJournal(page.activity).begin("credito", recovery(A, "loja-1", 1));
    assertEquals(A, pending(page, "loja-1").getJSONArray("pendingAttempts").getJSONObject(0).getString("paymentAttemptId"));
    String stored = journal(page).getString("encrypted", "");
    // The stored value contains neither the attempt id nor the tenant in plain text.
    assertFalse(stored.contains(A) || stored.contains("loja-1"));
    // The stored value is two colon-separated fields, the second in Base64. Flipping one bit of
    // its first byte makes the sealed data fail its check on read, reported as
    // ELGIN_NATIVE_KEY_UNAVAILABLE.
    String[] parts = stored.split(":");
    byte[] sealed = Base64.decode(parts[1], Base64.NO_WRAP);
    sealed[0] ^= 1;
    journal(page).edit().putString("encrypted", parts[0] + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
    assertEquals("ELGIN_NATIVE_KEY_UNAVAILABLE", code(tef(page, "getPendingReturns", scope("loja-1"))));
  }

  @Test
  public void journalLimitsGiveFull() throws Exception {
    Page page = Page.open();
    IdhStandIn.register(page.activity);
    // Forty returns with empty payloads reach the journal's count limit, so a new sale is refused
    // as full.
    capture(page, 40, "");
    assertEquals("ELGIN_NATIVE_FULL", code(tef(page, "transact", sale(A, 1))));
    journal(page).edit().clear().commit();
    // 2,000,000 characters: past the cap for a new reservation; then past the cap for reading.
    capture(page, 5, "a".repeat(400_000));
    assertEquals("ELGIN_NATIVE_FULL", code(tef(page, "transact", sale(A, 1))));
    // A 4,000,001-character stored value is refused as full on read, not reported as unreadable.
    journal(page).edit().putString("encrypted", "a".repeat(4_000_001)).commit();
    assertEquals("ELGIN_NATIVE_FULL", code(tef(page, "getPendingReturns", scope("loja-1"))));
  }
}
