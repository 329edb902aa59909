/*
 * Adapts a CrossFadeFactory's ViewTransition into Glide's drawable Transition. For each load, the
 * factory receives the data source and the first-resource flag. Its result is wrapped so it reads
 * and sets drawables through Glide's view adapter.
 */
package crossfade;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.transition.Transition;

import transition.CrossFadeFactory;
import transition.ViewTransition;

/**
 * Glide transition options for drawable requests whose transitions come from a CrossFadeFactory.
 */
public final class CrossFadeTransitions extends TransitionOptions<CrossFadeTransitions, Drawable> {

  public static CrossFadeTransitions withCrossFade(CrossFadeFactory factory) {
    return new CrossFadeTransitions().transition((dataSource, isFirstResource) -> {
      // Called for each resource Glide delivers, so the factory can return a different transition
      // per load.
      ViewTransition viewTransition = factory.transition(dataSource, isFirstResource);
      return (Transition<Drawable>) (current, adapter) ->
          viewTransition.transition(current, new ViewTransition.ViewAdapter() {
            @Override
            public Drawable getCurrentDrawable() {
              return adapter.getCurrentDrawable();
            }

            @Override
            public void setDrawable(Drawable drawable) {
              adapter.setDrawable(drawable);
            }
          });
    });
  }
}
