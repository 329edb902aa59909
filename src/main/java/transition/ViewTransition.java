/*
 * Contract for transitions that read and replace a view's drawable through an adapter.
 */
package transition;

import android.graphics.drawable.Drawable;

public interface ViewTransition {
  boolean transition(Object data, ViewTransition.ViewAdapter adapter);

  public interface ViewAdapter {
    Drawable getCurrentDrawable();

    void setDrawable(Drawable drawable);
  }
}
