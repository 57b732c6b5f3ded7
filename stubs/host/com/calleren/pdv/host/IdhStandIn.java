/*
 * Stand-in for the card reader's payment app (another app on the till), reached by the intent
 * com.elgin.e1.digitalhub.TEF: an activity resolving that action in Robolectric's PackageManager, and a host step
 * that answers each such intent the app started for a result with RESULT_OK, the "funcao" asked, a result, a
 * message and a card number.
 */
package com.calleren.pdv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.shadows.ShadowActivity;

public final class IdhStandIn {
  public static final String ACTION = "com.elgin.e1.digitalhub.TEF";
  public static final String PACKAGE = "com.elgin.e1.digitalhub";

  private IdhStandIn() {}

  /** Makes the action resolvable, as with the app installed. */
  public static void register(Activity activity) {
    ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".TefActivity");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
    IntentFilter filter = new IntentFilter(ACTION);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
  }

  /** The host step: answers every intent the activity started for a result. */
  public static Runnable answer(Activity activity) {
    return () -> {
      ShadowActivity shadow = shadowOf(activity);
      ShadowActivity.IntentForResult started;
      while ((started = shadow.getNextStartedActivityForResult()) != null) {
        if (!ACTION.equals(started.intent.getAction())) continue;
        Intent result = new Intent()
          .putExtra("funcao", started.intent.getStringExtra("funcao"))
          .putExtra("resultado", "APROVADA")
          .putExtra("mensagem", "Transação aprovada")
          .putExtra("numeroCartao", "4111111111111111");
        System.out.println("idh <- " + started.intent.getExtras() + " -> RESULT_OK " + result.getExtras());
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
      }
    };
  }

  /** Both: the app installed and answering. */
  public static void install(Page page) {
    register(page.activity);
    page.whileWaiting(answer(page.activity));
  }
}
