/* Stand-in for androidx.activity's ActivityResultContracts, which can't be had here: StartActivityForResult only. */
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

/**
 * Holds only StartActivityForResult, unlike androidx, which offers many more contracts.
 */
public final class ActivityResultContracts {
  private ActivityResultContracts() {}

  public static final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
    @Override
    public Intent createIntent(Context context, Intent input) {
      return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
      return new ActivityResult(resultCode, intent);
    }
  }
}
