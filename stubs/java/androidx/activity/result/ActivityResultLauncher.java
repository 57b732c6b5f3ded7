/* Stand-in for androidx.activity's ActivityResultLauncher, which can't be had here. */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
  public abstract void launch(I input);

  public abstract void unregister();
}
