package app.image.perf;

import com.facebook.imagepipeline.request.ImageRequest;

import y5.i_2;

/**
 * Request listener that records the image request lifecycle events into the perf state.
 */
public class PerfLoggingListener extends s6.a_2 {
  private final t4.b_2 clock;
  private final i_2 perfState;

  public PerfLoggingListener(t4.b_2 clock, i_2 perfState) {
    this.clock = clock;
    this.perfState = perfState;
  }

  /**
   * Stores the time through K, while c, i and k store it through J.
   */
  @Override
  public void a(
      ImageRequest imageRequest, Object callerContext, String requestId, boolean isPrefetch) {
    perfState.K(clock.now());
    perfState.I(imageRequest);
    perfState.y(callerContext);
    perfState.P(requestId);
    perfState.O(isPrefetch);
  }

  @Override
  public void c(ImageRequest imageRequest, String requestId, boolean isPrefetch) {
    perfState.J(clock.now());
    perfState.I(imageRequest);
    perfState.P(requestId);
    perfState.O(isPrefetch);
  }

  /**
   * Records the same fields as c. The throwable is not stored.
   */
  @Override
  public void i(
      ImageRequest imageRequest,
      String requestId,
      Throwable throwable,
      boolean isPrefetch) {
    perfState.J(clock.now());
    perfState.I(imageRequest);
    perfState.P(requestId);
    perfState.O(isPrefetch);
  }

  /**
   * Only an id is given here, so only the time and the id are recorded.
   */
  @Override
  public void k(final String id) {
    perfState.J(clock.now());
    perfState.P(id);
  }
}
