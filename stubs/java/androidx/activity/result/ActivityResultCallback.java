/* Stand-in for androidx.activity's ActivityResultCallback, which can't be had here. */
package androidx.activity.result;

public interface ActivityResultCallback<O> {
  void onActivityResult(O result);
}
