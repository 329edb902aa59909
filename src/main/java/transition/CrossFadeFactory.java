/*
 * Chooses the transition for each loaded image. Memory-cache hits get no animation, and every
 * other source gets one CrossFadeTransition that is created on first use and then shared. Builder
 * supplies the duration, 300 by default, and whether cross-fading is on, which is off by default.
 */
package transition;

import com.bumptech.glide.load.DataSource;

public class CrossFadeFactory implements TransitionFactory {
  private final int duration;
  private final boolean crossFadeEnabled;
  /**
   * Built lazily by getTransition and reused for every later load that is not from the memory
   * cache.
   */
  private CrossFadeTransition transition;

  protected CrossFadeFactory(int duration, boolean crossFadeEnabled) {
    this.duration = duration;
    this.crossFadeEnabled = crossFadeEnabled;
  }

  private ViewTransition getTransition() {
    if (transition == null) {
      transition = new CrossFadeTransition(duration, crossFadeEnabled);
    }
    return transition;
  }

  @Override
  public ViewTransition transition(DataSource dataSource, boolean isFirstResource) {
    if (dataSource == DataSource.MEMORY_CACHE) {
      return NoTransition.getInstance();
    } else {
      return getTransition();
    }
  }

  public static class Builder {
    private final int duration;
    private boolean crossFadeEnabled;

    public Builder() {
      this(300);
    }

    public Builder(int duration) {
      this.duration = duration;
    }

    public Builder setCrossFadeEnabled(boolean crossFadeEnabled) {
      this.crossFadeEnabled = crossFadeEnabled;
      return this;
    }

    public CrossFadeFactory build() {
      return new CrossFadeFactory(duration, crossFadeEnabled);
    }
  }
}
