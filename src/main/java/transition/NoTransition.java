/*
 * Provides a shared do-nothing transition and a factory that always returns it. CrossFadeFactory
 * uses the instance for memory-cache loads.
 */
package transition;

import com.bumptech.glide.load.DataSource;

public class NoTransition implements ViewTransition {
  final static NoTransition INSTANCE = new NoTransition();
  private final static TransitionFactory FACTORY = new NoTransitionFactory();

  public static ViewTransition getInstance() {
    return INSTANCE;
  }

  public static TransitionFactory getFactory() {
    return FACTORY;
  }

  @Override
  public boolean transition(Object current, ViewTransition.ViewAdapter adapter) {
    // Returns false and leaves the adapter's drawable untouched.
    return false;
  }

  public static class NoTransitionFactory implements TransitionFactory {
    public NoTransitionFactory() {
    }

    @Override
    public ViewTransition transition(DataSource dataSource, boolean isFirstResource) {
      return NoTransition.INSTANCE;
    }
  }
}
