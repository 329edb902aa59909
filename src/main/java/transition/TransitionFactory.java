package transition;

import com.bumptech.glide.load.DataSource;

/**
 * Picks the transition for one load from where its data came from.
 */
public interface TransitionFactory {
  ViewTransition transition(DataSource dataSource, boolean isFirstResource);
}
