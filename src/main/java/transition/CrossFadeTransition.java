/*
 * Replaces the view's drawable with a TransitionDrawable that animates from the current drawable
 * to the new one over the configured duration.
 */
package transition;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class CrossFadeTransition implements ViewTransition {
  private final int duration;
  private final boolean crossFadeEnabled;

  public CrossFadeTransition(int duration, boolean crossFadeEnabled) {
    this.duration = duration;
    this.crossFadeEnabled = crossFadeEnabled;
  }

  @Override
  public boolean transition(Object current, ViewAdapter adapter) {
    // current must be a Drawable, or the cast throws ClassCastException.
    return this.crossFade((Drawable) current, adapter);
  }

  public boolean crossFade(Drawable in, ViewAdapter adapter) {
    Drawable previous = adapter.getCurrentDrawable();
    // With no current drawable, the fade starts from a fully transparent color.
    if (previous == null) {
      previous = new ColorDrawable(0);
    }

    TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{previous, in});
    transitionDrawable.setCrossFadeEnabled(this.crossFadeEnabled);
    transitionDrawable.startTransition(this.duration);
    adapter.setDrawable(transitionDrawable);
    return true;
  }
}
