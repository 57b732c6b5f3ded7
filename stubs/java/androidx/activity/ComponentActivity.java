/*
 * Stand-in for androidx.activity's ComponentActivity, which can't be had here: an Activity with an activity result
 * registry, to which onActivityResult is passed.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultRegistry;

public class ComponentActivity extends Activity {
  private final ActivityResultRegistry activityResultRegistry = new ActivityResultRegistry(this);

  public final ActivityResultRegistry getActivityResultRegistry() {
    return activityResultRegistry;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
