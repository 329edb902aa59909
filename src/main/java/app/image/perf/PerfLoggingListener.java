package app.image.perf;

import com.facebook.imagepipeline.request.ImageRequest;

import com.facebook.fresco.ui.common.ImagePerfState;

/**
 * Request listener that records the image request lifecycle events into the perf state.
 */
public class PerfLoggingListener extends com.facebook.imagepipeline.listener.BaseRequestListener {
  private final com.facebook.common.time.MonotonicClock clock;
  private final ImagePerfState perfState;

  public PerfLoggingListener(com.facebook.common.time.MonotonicClock clock, ImagePerfState perfState) {
    this.clock = clock;
    this.perfState = perfState;
  }

  /**
   * Stores the time through setImageRequestStartTimeMs, while the success, failure and
   * cancellation callbacks store it through setImageRequestEndTimeMs.
   */
  @Override
  public void onRequestStart(
      ImageRequest imageRequest, Object callerContext, String requestId, boolean isPrefetch) {
    perfState.setImageRequestStartTimeMs(clock.now());
    perfState.setImageRequest(imageRequest);
    perfState.setCallerContext(callerContext);
    perfState.setRequestId(requestId);
    perfState.setPrefetch(isPrefetch);
  }

  @Override
  public void onRequestSuccess(ImageRequest imageRequest, String requestId, boolean isPrefetch) {
    perfState.setImageRequestEndTimeMs(clock.now());
    perfState.setImageRequest(imageRequest);
    perfState.setRequestId(requestId);
    perfState.setPrefetch(isPrefetch);
  }

  /**
   * Records the same fields as onRequestSuccess. The throwable is not stored.
   */
  @Override
  public void onRequestFailure(
      ImageRequest imageRequest,
      String requestId,
      Throwable throwable,
      boolean isPrefetch) {
    perfState.setImageRequestEndTimeMs(clock.now());
    perfState.setImageRequest(imageRequest);
    perfState.setRequestId(requestId);
    perfState.setPrefetch(isPrefetch);
  }

  /**
   * Only an id is given here, so only the time and the id are recorded.
   */
  @Override
  public void onRequestCancellation(final String id) {
    perfState.setImageRequestEndTimeMs(clock.now());
    perfState.setRequestId(id);
  }
}
