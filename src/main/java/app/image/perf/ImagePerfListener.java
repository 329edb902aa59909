package app.image.perf;

import com.facebook.fresco.ui.common.ImageLoadStatus;
import com.facebook.fresco.ui.common.VisibilityState;

import com.facebook.drawee.drawable.VisibilityCallback;

import java.io.Closeable;

import com.facebook.imagepipeline.image.ImageInfo;

import com.facebook.fresco.ui.common.ImagePerfNotifier;
import com.facebook.fresco.ui.common.ImagePerfState;

/**
 * Controller listener that records image load and visibility events into the perf state
 * and passes them to the perf listeners.
 */
public class ImagePerfListener extends com.facebook.fresco.ui.common.BaseControllerListener2 implements Closeable, VisibilityCallback {
    private final com.facebook.common.time.MonotonicClock clock;
    private ImagePerfNotifier listener;
    private final ImagePerfState perfState;
    private final ImagePerfNotifier visibilityListener;
    private final boolean logVisibility;

    /**
     * Visibility logging is on by default.
     */
    public ImagePerfListener(
            final com.facebook.common.time.MonotonicClock clock,
            final ImagePerfState perfState,
            final ImagePerfNotifier visibilityListener) {
        this(clock, perfState, visibilityListener, true);
    }

    public ImagePerfListener(
            final com.facebook.common.time.MonotonicClock clock,
            final ImagePerfState perfState,
            final ImagePerfNotifier visibilityListener,
            final boolean logVisibility) {
        // listener starts null, and updateStatus and notifyVisibility skip it while it is null.
        // visibilityListener is called without a check, so it must not be null.
        this.listener = null;
        this.clock = clock;
        this.perfState = perfState;
        this.visibilityListener = visibilityListener;
        this.logVisibility = logVisibility;
    }

    @Override
    public void onIntermediateImageSet(String id, Object callerContext) {
        // callerContext is cast to ImageInfo. Any other type throws ClassCastException.
        onIntermediateImage(id, (ImageInfo) callerContext);
    }

    @Override
    public void onFinalImageSet(final String id, final Object callerContext, final com.facebook.fresco.ui.common.ControllerListener2.Extras extraData) {
        onImageSuccess(id, (ImageInfo) callerContext, extraData);
    }

    @Override
    public void onFailure(final String id, final Throwable throwable, final com.facebook.fresco.ui.common.ControllerListener2.Extras extraData) {
        // The clock is read once, so every time stored for this event is the same value.
        long now = clock.now();
        this.perfState.setExtraData(extraData);
        this.perfState.setControllerFailureTimeMs(now);
        this.perfState.setControllerId(id);
        this.perfState.setErrorThrowable(throwable);
        this.updateStatus(this.perfState, ImageLoadStatus.ERROR);
        // Marks invisible regardless of logVisibility, unlike onSubmit and onRelease.
        this.markInvisible(this.perfState, now);
    }

    @Override
    public void close() {
        // Closing only delegates to releaseImage.
        this.releaseImage();
    }

    @Override
    public void onSubmit(final String id, final Object callerContext, final com.facebook.fresco.ui.common.ControllerListener2.Extras extraData) {
        long now = clock.now();
        this.perfState.resetPointsTimestamps();
        this.perfState.setControllerSubmitTimeMs(now);
        this.perfState.setControllerId(id);
        this.perfState.setCallerContext(callerContext);
        this.perfState.setExtraData(extraData);
        this.updateStatus(this.perfState, ImageLoadStatus.REQUESTED);
        if (this.logVisibility) {
            this.markVisible(this.perfState, now);
        }
    }

    /**
     * Explicit visibility changes are recorded even when logVisibility is false.
     */
    @Override
    public void onVisibilityChange(final boolean isVisible) {
        if (isVisible) {
            this.markVisible(this.perfState, this.clock.now());
        } else {
            this.markInvisible(this.perfState, this.clock.now());
        }
    }

    @Override
    public void onRelease(final String id, final com.facebook.fresco.ui.common.ControllerListener2.Extras extraData) {
        long now = clock.now();
        this.perfState.setExtraData(extraData);
        this.perfState.setControllerId(id);
        this.updateStatus(this.perfState, ImageLoadStatus.RELEASED);
        if (this.logVisibility) {
            this.markInvisible(this.perfState, now);
        }
    }

    /**
     * The same now is passed to both setControllerFinalImageSetTimeMs and
     * setImageRequestEndTimeMs.
     */
    public void onImageSuccess(final String id, final ImageInfo imageInfo, final com.facebook.fresco.ui.common.ControllerListener2.Extras extraData) {
        long now = clock.now();
        this.perfState.setExtraData(extraData);
        this.perfState.setControllerFinalImageSetTimeMs(now);
        this.perfState.setImageRequestEndTimeMs(now);
        this.perfState.setControllerId(id);
        this.perfState.setImageInfo(imageInfo);
        this.updateStatus(this.perfState, ImageLoadStatus.SUCCESS);
    }

    public void onIntermediateImage(final String id, final ImageInfo imageInfo) {
        long now = clock.now();
        this.perfState.setControllerIntermediateImageSetTimeMs(now);
        this.perfState.setControllerId(id);
        this.perfState.setImageInfo(imageInfo);
        this.updateStatus(this.perfState, ImageLoadStatus.INTERMEDIATE_AVAILABLE);
    }

    @Override
    public void onDraw() {
    }

    public void markVisible(final ImagePerfState mutablePerfState, final long now) {
        mutablePerfState.setVisible(true);
        mutablePerfState.setVisibilityEventTimeMs(now);
        this.notifyVisibility(mutablePerfState, VisibilityState.VISIBLE);
    }

    private void markInvisible(final ImagePerfState mutablePerfState, final long now) {
        mutablePerfState.setVisible(false);
        mutablePerfState.setInvisibilityEventTimeMs(now);
        this.notifyVisibility(mutablePerfState, VisibilityState.INVISIBLE);
    }

    /**
     * The status is stored before listeners are notified, so they see it already set in the perf
     * state.
     */
    private void updateStatus(final ImagePerfState mutablePerfState, final ImageLoadStatus status) {
        mutablePerfState.setImageLoadStatus(status);
        this.visibilityListener.notifyStatusUpdated(mutablePerfState, status);
        final ImagePerfNotifier listener = this.listener;
        if (listener != null) {
            listener.notifyStatusUpdated(mutablePerfState, status);
        }
    }

    private void notifyVisibility(final ImagePerfState imagePerfState, final VisibilityState visibilityState) {
        this.visibilityListener.notifyListenersOfVisibilityStateUpdate(imagePerfState, visibilityState);
        final ImagePerfNotifier listener = this.listener;
        if (listener != null) {
            listener.notifyListenersOfVisibilityStateUpdate(imagePerfState, visibilityState);
        }
    }

    public void releaseImage() {
        this.perfState.reset();
    }
}
