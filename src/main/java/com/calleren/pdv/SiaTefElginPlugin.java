/*
 * Exposes Elgin TEF payment operations to the Capacitor web layer by launching the Intent Digital
 * Hub activity through explicit intents and turning its result extras into JS objects. transact
 * validates the request, reserves the attempt in the router held by operations and, for calls
 * carrying recovery metadata, checks that metadata and records the attempt in the return journal
 * before anything is launched. Results are captured in the journal and announced with
 * elginReturnAvailable, and only then is the call resolved. Sales with correlationVersion 2 each
 * get their own ActivityResultLauncher, with the waiting call kept in saleCalls; other operations
 * go through startActivityForResult and tefResult. The remaining methods report availability and
 * diagnostics and let the web layer list and acknowledge preserved returns.
 */
package com.calleren.pdv;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ponte NATIVA Capacitor para o TEF da pinpad Elgin (app "Intent Digital Hub").
 *
 * A comunicação é feita por Android Intent com o app IDH instalado no aparelho.
 *
 * CONTRATO:
 *  - Action: com.elgin.e1.digitalhub.TEF  (Extras in, `data.extras` out).
 *  - Vendas independentes (correlationVersion 2) usam um launcher próprio por tentativa;
 *    as demais operações usam startActivityForResult do plugin.
 *
 * O Intent é explícito ao pacote do IDH: outro app que declare a mesma action não o recebe.
 * O app NÃO enfileira/repete pagamento baseado neste retorno.
 */
@CapacitorPlugin(name = "SiaTefElgin")
public class SiaTefElginPlugin extends Plugin {

    private static final String IDH_ACTION = "com.elgin.e1.digitalhub.TEF";
    private static final String IDH_PACKAGE = "com.elgin.e1.digitalhub";

    /** Estado das operações nativas (vendas independentes + cancelar administrativo). */
    private final ElginActivityRouter operations = new ElginActivityRouter();
    /**
     * Launchers keyed by payment attempt id, kept until that attempt's result arrives or the
     * plugin is destroyed.
     */
    private final Map<String, ActivityResultLauncher<Intent>> saleLaunchers = new ConcurrentHashMap<>();
    /**
     * Calls waiting for an independent sale result, keyed by attempt id; an attempt can have a
     * launcher here with no call, for example after load re-registers it.
     */
    private final Map<String, PluginCall> saleCalls = new ConcurrentHashMap<>();
    /**
     * Written on the UI thread and read from plugin-method threads, hence volatile; it becomes
     * true only after every journal attempt is re-registered, and while false, independent sales
     * are refused and independentSaleVersion reports 0.
     */
    private volatile boolean independentReady = false;

    @Override
    public void load() {
        // Vendas independentes usam Activity Result API registrada na thread de UI.
        getActivity().runOnUiThread(() -> {
            try {
                // Re-registers a launcher for each independent attempt the journal still lists, so
                // a result delivered after the activity is recreated still reaches
                // independentResult and gets captured, even though no call is left to resolve.
                JSONArray attempts = new ElginReturnJournal(getContext()).independentAttempts();
                for (int i = 0; i < attempts.length(); i++) registerSale(attempts.getString(i));
                independentReady = true;
            } catch (Exception error) {
                independentReady = false;
            }
        });
    }

    /**
     * Reuses an existing launcher for the attempt, otherwise registers one under the key
     * "calleren-tef-sale:" plus the id; the key depends only on the attempt id, so re-registering
     * the same attempt in load uses the same key.
     */
    private ActivityResultLauncher<Intent> registerSale(String paymentAttemptId) {
        ActivityResultLauncher<Intent> launcher = saleLaunchers.get(paymentAttemptId);
        if (launcher != null) return launcher;
        launcher = getActivity().getActivityResultRegistry().register(
            "calleren-tef-sale:" + paymentAttemptId,
            new ActivityResultContracts.StartActivityForResult(),
            result -> independentResult(paymentAttemptId, result)
        );
        saleLaunchers.put(paymentAttemptId, launcher);
        return launcher;
    }

    private void independentResult(String paymentAttemptId, ActivityResult result) {
        // Removing the call first means it is answered at most once, and it is null when no live
        // call exists for this attempt.
        PluginCall call = saleCalls.remove(paymentAttemptId);
        try {
            JSObject data = resultData(result);
            // The result is written to the journal before the call resolves, so the web layer
            // never sees a result that was not preserved.
            new ElginReturnJournal(getContext()).captureAttempt(paymentAttemptId, data);
            notifyListeners("elginReturnAvailable", new JSObject(), true);
            if (call != null) call.resolve(data);
        } catch (Exception error) {
            // Falha de captura: a tentativa permanece pendente no lado nativo
            // e a chamada é rejeitada em vez de resolvida.
            if (call != null) rejectJournal(call, error, "capture");
        } finally {
            // Runs on success and on capture failure alike, releasing the attempt in the router
            // and unregistering its one-shot launcher.
            operations.finish(paymentAttemptId);
            ActivityResultLauncher<Intent> launcher = saleLaunchers.remove(paymentAttemptId);
            if (launcher != null) launcher.unregister();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Drops all launchers and waiting calls; load rebuilds launchers from the journal, but the
        // dropped calls are never answered.
        for (ActivityResultLauncher<Intent> launcher : saleLaunchers.values()) {
            launcher.unregister();
        }
        saleLaunchers.clear();
        saleCalls.clear();
    }

    /**
     * Constrói o Intent para o IDH com setPackage; só o pacote do IDH resolve a action.
     */
    private Intent buildIdhIntent() {
        return new Intent(IDH_ACTION).setPackage(IDH_PACKAGE);
    }

    /** Informa se o IDH está instalado e resolvível neste dispositivo. */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        boolean available = false;
        try {
            List<ResolveInfo> resolved =
                getContext().getPackageManager().queryIntentActivities(buildIdhIntent(), 0);
            // Available only when at least one activity resolves the explicit intent; a lookup
            // exception also counts as unavailable.
            available = resolved != null && !resolved.isEmpty();
        } catch (Exception ignored) {
            available = false;
        }
        ret.put("available", available);
        // The journal and diagnostics feature versions are non-zero only from Android 6 (API 23)
        // upward, while the sale version depends on whether load restored the launchers.
        ret.put("returnJournalVersion", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0);
        ret.put("returnJournalDiagnosticsVersion", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 2 : 0);
        ret.put("independentSaleVersion", independentReady ? 1 : 0);
        ret.put("passiveDiagnosticsVersion", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0);
        call.resolve(ret);
    }

    /**
     * Coleta o diagnóstico passivo do TEF; exige Android 6 ou superior.
     */
    @PluginMethod
    public void getPassiveDiagnostics(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            call.reject("Diagnóstico passivo exige Android 6 ou superior.", "ELGIN_PASSIVE_UNSUPPORTED");
            return;
        }

        try {
            // Passes the router's busy flag along with the context to the diagnostics collector.
            call.resolve(ElginPassiveDiagnostics.collect(
                getContext(), operations.busy()
            ));
        } catch (Exception error) {
            call.reject(
                "Diagnóstico passivo indisponível.",
                "ELGIN_PASSIVE_READ_FAILED"
            );
        }
    }

    /**
     * Monta o Intent a partir de TODOS os parâmetros recebidos (funcao obrigatório; demais
     * opcionais como valor/parcelas/cupomFiscal) como extras planos e dispara o IDH.
     * Com callerenRecovery, a tentativa é reservada no diário antes da abertura.
     */
    @PluginMethod
    public void transact(PluginCall call) {
        String funcao = call.getString("funcao");
        if (funcao == null || funcao.trim().isEmpty()) {
            call.reject("Parâmetro 'funcao' é obrigatório (ex.: credito/debito/pix/cancelar)");
            return;
        }

        Intent intent = buildIdhIntent();
        // Checked before any reservation, so an absent IDH app leaves neither the router nor the
        // journal touched.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject(
                "O app IDH da Elgin não está disponível. Nenhuma cobrança foi iniciada."
            );
            return;
        }

        String recovery = call.getString("callerenRecovery");
        // Without recovery metadata the attempt id is built from the callback id, for example
        // callback "42" gives "admin:42".
        String paymentAttemptId = "admin:" + call.getCallbackId();
        boolean independent = false;
        try {
            if (recovery != null) {
                JSONObject metadata = new JSONObject(recovery);
                paymentAttemptId = metadata.getString("paymentAttemptId");
                // A compatibilidade v1 continua serializada por segurança.
                independent = metadata.optInt("correlationVersion", 1) == 2;
            }
            // A failure whose message is CHANNEL_BUSY means another operation holds the channel;
            // any other exception here, such as malformed recovery JSON or a missing
            // paymentAttemptId, is reported as invalid metadata.
            operations.begin(paymentAttemptId);
        } catch (Exception busy) {
            if (!"CHANNEL_BUSY".equals(busy.getMessage())) {
                rejectJournal(call, new Exception("INVALID_METADATA"), "reserve");
                return;
            }
            call.reject(
                "O TEF ainda está atendendo outra operação neste aparelho. Aguarde o retorno; " +
                "nenhuma nova cobrança foi iniciada.",
                "ELGIN_NATIVE_CHANNEL_BUSY"
            );
            return;
        }

        // Calls without recovery metadata ask the journal to confirm there is no pending sale for
        // this funcao; a failure releases the reservation before rejecting.
        if (recovery == null) {
            try {
                new ElginReturnJournal(getContext()).assertNoPendingSale(funcao);
            } catch (Exception error) {
                operations.finish(paymentAttemptId);
                rejectJournal(call, error, "read");
                return;
            }
        }
        if (recovery != null) {
            try {
                JSONObject metadata = new JSONObject(recovery);
                // amountCents must match the valor string exactly: amountCents 1050 matches "1050"
                // but not "10.50" or "01050", and a missing valor never matches. parcelas defaults
                // to "1", and a non-numeric value throws, which is also treated as invalid
                // metadata.
                if (!String.valueOf(metadata.getInt("amountCents")).equals(call.getString("valor")) ||
                    Integer.parseInt(call.getString("parcelas", "1")) != metadata.getInt("installments")) {
                    throw new Exception("INVALID_METADATA");
                }
            } catch (Exception error) {
                operations.finish(paymentAttemptId);
                rejectJournal(call, new Exception("INVALID_METADATA"), "reserve");
                return;
            }
            try {
                if (independent) {
                    // Independent sales are refused when load could not restore launchers, because
                    // a result could otherwise arrive with no registered receiver.
                    if (!independentReady) throw new Exception("INVALID_METADATA");
                    new ElginReturnJournal(getContext()).beginIndependent(funcao, recovery);
                } else {
                    new ElginReturnJournal(getContext()).begin(funcao, recovery);
                }
            } catch (Exception error) {
                // Every failure after begin releases the attempt in the router so the channel is
                // not left reserved.
                operations.finish(paymentAttemptId);
                rejectJournal(call, error, "reserve");
                return;
            }
        }

        // Each remaining parameter is copied as a string extra, for example a numeric valor 1050
        // becomes "1050"; null values are skipped.
        JSObject params = call.getData();
        if (params != null) {
            for (Iterator<String> it = params.keys(); it.hasNext();) {
                String key = it.next();
                // Metadados nunca entram no DTO externo do TEF: uma pré-reserva enviada ao IDH
                // seria justamente a pendência que este contrato está tentando impedir.
                if ("callerenRecovery".equals(key)) continue;
                Object v = params.opt(key);
                if (v != null) intent.putExtra(key, String.valueOf(v));
            }
        }

        if (independent) {
            // Stored before launching so independentResult can find the call when the result
            // arrives.
            saleCalls.put(paymentAttemptId, call);
            String attemptId = paymentAttemptId;
            try {
                // Registration and launch must run on the UI thread, so transact returns at once
                // and the call is answered later by independentResult or by the catch inside the
                // lambda; the journal entry from beginIndependent is left in place on failure.
                getActivity().runOnUiThread(() -> {
                    try {
                        registerSale(attemptId).launch(intent);
                    } catch (Exception launchError) {
                        saleCalls.remove(attemptId);
                        operations.finish(attemptId);
                        call.reject(
                            "Não foi possível confirmar a abertura do TEF. A tentativa " +
                            "foi preservada; não repita este pagamento.",
                            "ELGIN_NATIVE_LAUNCH_FAILED"
                        );
                    }
                });
            } catch (Exception launchError) {
                // Reached if posting to the UI thread itself throws; it undoes the same state as
                // the inner catch.
                saleCalls.remove(paymentAttemptId);
                operations.finish(paymentAttemptId);
                call.reject(
                    "Não foi possível confirmar a abertura do TEF. A tentativa " +
                    "foi preservada; não repita este pagamento.",
                    "ELGIN_NATIVE_LAUNCH_FAILED"
                );
            }
            return;
        }

        try {
            // Non-independent operations use Capacitor's saved-call mechanism, which delivers the
            // result to tefResult.
            startActivityForResult(call, intent, "tefResult");
        } catch (Exception e) {
            operations.finish(paymentAttemptId);
            call.reject(
                "Não foi possível abrir o app TEF (IDH) da Elgin. Confirme que o Intent Digital Hub está " +
                "instalado e o pinpad conectado. Detalhe: " + e.getMessage()
            );
        }
    }

    /**
     * Retorno da chamada via startActivityForResult. Preserva o resultado do IDH no diário
     * e só então resolve a chamada.
     */
    @ActivityCallback
    private void tefResult(PluginCall call, ActivityResult result) {
        JSObject ret = resultData(result);
        String requestedFunction = call != null ? call.getString("funcao") : null;
        String returnedFunction = ret.optString("funcao", "");
        // Detects a sale result returned to a non-sale request, for example funcao "cancelar"
        // answered with funcao "credito".
        if (requestedFunction != null &&
            !"credito".equals(requestedFunction) &&
            !"debito".equals(requestedFunction) &&
            !"pix".equals(requestedFunction) &&
            ("credito".equals(returnedFunction) ||
             "debito".equals(returnedFunction) ||
             "pix".equals(returnedFunction))) {
            // Retorno de venda a uma operação administrativa: preservado sem vínculo com a chamada,
            // que ainda assim é respondida e libera o canal administrativo.
            try {
                new ElginReturnJournal(getContext()).capture(null, null, ret);
                notifyListeners("elginReturnAvailable", new JSObject(), true);
            } catch (Exception error) {
                if (call != null) rejectJournal(call, error, "capture");
                return;
            } finally {
                // Only the administrative channel is released here, because this call carries no
                // attempt id to finish.
                operations.finishLegacyAdmin();
            }
            if (call != null) call.resolve(ret);
            return;
        }
        try {
            new ElginReturnJournal(getContext()).capture(
                call != null ? call.getString("callerenRecovery") : null,
                call != null ? call.getString("funcao") : null,
                ret
            );
            notifyListeners("elginReturnAvailable", new JSObject(), true);
        } catch (Exception error) {
            if (call != null) rejectJournal(call, error, "capture");
            return;
        } finally {
            // Runs even when capture fails, releasing the attempt named in the recovery metadata
            // when it can be parsed, and always the administrative channel.
            if (call != null && call.getString("callerenRecovery") != null) {
                try {
                    JSONObject metadata = new JSONObject(call.getString("callerenRecovery"));
                    operations.finish(metadata.getString("paymentAttemptId"));
                } catch (Exception ignored) {}
            }
            operations.finishLegacyAdmin();
        }
        // Reached only after a successful capture, because the catch block rejects and returns.
        if (call != null) call.resolve(ret);
    }

    /**
     * Builds the object both result paths return: resultCode, ok (true only for RESULT_OK), every
     * extra converted to a string under extras, and funcao, mensagem and resultado copied to the
     * top level, or null when the intent has no data.
     */
    private JSObject resultData(ActivityResult result) {
        JSObject ret = new JSObject();
        ret.put("resultCode", result.getResultCode());
        ret.put("ok", result.getResultCode() == android.app.Activity.RESULT_OK);

        Intent data = result.getData();
        JSObject extras = new JSObject();
        if (data != null && data.getExtras() != null) {
            Bundle bundle = data.getExtras();
            for (String key : bundle.keySet()) {
                Object v = bundle.get(key);
                extras.put(key, v == null ? null : String.valueOf(v));
            }
        }
        ret.put("extras", extras);
        ret.put("funcao", data != null ? data.getStringExtra("funcao") : null);
        ret.put("mensagem", data != null ? data.getStringExtra("mensagem") : null);
        ret.put("resultado", data != null ? data.getStringExtra("resultado") : null);
        return ret;
    }

    @PluginMethod
    public void getPendingReturns(PluginCall call) {
        try {
            String tenantId = call.getString("tenantId");
            String userId = call.getString("userId");
            // Tenant and user must be non-empty; the bare exception is routed through
            // rejectJournal at the read stage.
            if (tenantId == null || userId == null || tenantId.isEmpty() || userId.isEmpty()) {
                throw new Exception();
            }
            // The journal's JSON result is reparsed into a JSObject so the readiness flag can be
            // added; paymentAttemptId is passed along, possibly null.
            JSObject result = new JSObject(
                new ElginReturnJournal(getContext())
                    .list(tenantId, userId, call.getString("paymentAttemptId"))
                    .toString()
            );
            // A new independent sale can start only when the launchers were restored and the
            // router holds no operation.
            result.put(
                "independentSaleReady",
                independentReady && !operations.busy()
            );
            call.resolve(result);
        } catch (Exception error) {
            rejectJournal(call, error, "read");
        }
    }

    /**
     * The capture stage always uses ELGIN_NATIVE_CAPTURE_FAILED; other stages take their code from
     * the journal, and the message is picked from that code, falling back to the storage-access
     * message.
     */
    private void rejectJournal(PluginCall call, Exception error, String stage) {
        String code = "capture".equals(stage)
            ? "ELGIN_NATIVE_CAPTURE_FAILED" : ElginReturnJournal.failureCode(error, stage);
        call.reject(
            "capture".equals(stage)
                ? "Falha ao preservar o retorno TEF. A tentativa permanece pendente; " +
                    "não repita a cobrança."
                : ("ELGIN_NATIVE_PENDING".equals(code)
                ? "Há uma tentativa TEF anterior sem resultado confirmado neste dispositivo. " +
                    "Confira a pendência; nenhuma nova cobrança foi iniciada."
                : ("ELGIN_NATIVE_FULL".equals(code)
                ? "Os retornos TEF preservados precisam ser sincronizados. Nenhuma nova cobrança foi iniciada."
                : ("ELGIN_NATIVE_INVALID_METADATA".equals(code)
                ? "Os dados da reserva TEF não conferem com o pagamento. Nenhuma cobrança foi iniciada."
                : "Não foi possível acessar o armazenamento seguro do TEF. As pendências foram preservadas; " +
                    "nenhuma nova cobrança foi iniciada."))),
            code
        );
    }

    @PluginMethod
    public void acknowledgeReturn(PluginCall call) {
        try {
            String tenantId = call.getString("tenantId");
            String userId = call.getString("userId");
            String id = call.getString("id");
            if (tenantId == null || userId == null || id == null) throw new Exception();
            // Throws for a malformed id, which rejects with the same message as any other failure
            // before the journal is touched.
            UUID.fromString(id);
            new ElginReturnJournal(getContext()).acknowledge(tenantId, userId, id);
            call.resolve();
        } catch (Exception error) {
            call.reject("O retorno TEF permanece preservado para nova sincronização.");
        }
    }

    @PluginMethod
    public void acknowledgePendingAttempt(PluginCall call) {
        try {
            String tenantId = call.getString("tenantId");
            String userId = call.getString("userId");
            String paymentAttemptId = call.getString("paymentAttemptId");
            if (tenantId == null || userId == null || paymentAttemptId == null) {
                throw new Exception();
            }
            UUID.fromString(paymentAttemptId);
            // A pending attempt cannot be acknowledged while any operation holds the channel.
            if (operations.busy()) throw new Exception("CHANNEL_BUSY");
            new ElginReturnJournal(getContext()).acknowledgePending(
                tenantId,
                userId,
                paymentAttemptId
            );
            call.resolve();
        } catch (Exception error) {
            call.reject("A tentativa nativa permanece pendente de conferência.");
        }
    }
}
