/*
 * Stand-in for androidx.activity's ActivityResultRegistry, which can't be had here: a launch starts the activity for
 * a result under a request code of its own, and the result goes to the callback registered under that key.
 */
package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ActivityResultRegistry {
  private interface Delivery {
    void deliver(int resultCode, Intent data);
  }

  private final Activity activity;
  private final AtomicInteger nextRequestCode = new AtomicInteger(0x1000);
  private final Map<String, Delivery> registered = new ConcurrentHashMap<>();
  private final Map<Integer, String> launched = new ConcurrentHashMap<>();

  public ActivityResultRegistry(Activity activity) {
    this.activity = activity;
  }

  public <I, O> ActivityResultLauncher<I> register(String key, ActivityResultContract<I, O> contract,
                                                   ActivityResultCallback<O> callback) {
    registered.put(key, (resultCode, data) -> callback.onActivityResult(contract.parseResult(resultCode, data)));
    return new ActivityResultLauncher<I>() {
      @Override
      public void launch(I input) {
        if (!registered.containsKey(key)) throw new IllegalStateException("Launcher " + key + " is unregistered");
        int requestCode = nextRequestCode.getAndIncrement();
        launched.put(requestCode, key);
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
      }

      @Override
      public void unregister() {
        registered.remove(key);
      }
    };
  }

  /** Hands a result to the launcher that asked for it; false when the request code is not one of this registry's. */
  public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
    String key = launched.remove(requestCode);
    if (key == null) return false;
    Delivery delivery = registered.get(key);
    if (delivery != null) delivery.deliver(resultCode, data);
    return true;
  }
}
