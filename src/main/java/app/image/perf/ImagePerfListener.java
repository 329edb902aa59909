package app.image.perf;

import com.facebook.fresco.ui.common.ImageLoadStatus;
import com.facebook.fresco.ui.common.VisibilityState;

import i5.f0_2;

import java.io.Closeable;

import q6.k_2;

import y5.h_2;
import y5.i_2;

/**
 * Controller listener that records image load and visibility events into the perf state
 * and passes them to the perf listeners.
 */
public class ImagePerfListener extends y5.a_2 implements Closeable, f0_2 {
    private final t4.b_2 clock;
    private h_2 listener;
    private final i_2 perfState;
    private final h_2 visibilityListener;
    private final boolean logVisibility;

    /**
     * Visibility logging is on by default.
     */
    public ImagePerfListener(
            final t4.b_2 clock,
            final i_2 perfState,
            final h_2 visibilityListener) {
        this(clock, perfState, visibilityListener, true);
    }

    public ImagePerfListener(
            final t4.b_2 clock,
            final i_2 perfState,
            final h_2 visibilityListener,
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
    public void a(String id, Object callerContext) {
        // callerContext is cast to k_2. Any other type throws ClassCastException.
        onIntermediateImage(id, (k_2) callerContext);
    }

    @Override
    public void b(final String id, final Object callerContext, final y5.b_2.a_2 extraData) {
        onImageSuccess(id, (k_2) callerContext, extraData);
    }

    @Override
    public void c(final String id, final Throwable throwable, final y5.b_2.a_2 extraData) {
        // The clock is read once, so every time stored for this event is the same value.
        long now = clock.now();
        this.perfState.F(extraData);
        this.perfState.z(now);
        this.perfState.B(id);
        this.perfState.E(throwable);
        this.updateStatus(this.perfState, ImageLoadStatus.ERROR);
        // Marks invisible regardless of logVisibility, unlike e and i.
        this.markInvisible(this.perfState, now);
    }

    @Override
    public void close() {
        // Closing only delegates to releaseImage.
        this.releaseImage();
    }

    @Override
    public void e(final String id, final Object callerContext, final y5.b_2.a_2 extraData) {
        long now = clock.now();
        this.perfState.x();
        this.perfState.D(now);
        this.perfState.B(id);
        this.perfState.y(callerContext);
        this.perfState.F(extraData);
        this.updateStatus(this.perfState, ImageLoadStatus.REQUESTED);
        if (this.logVisibility) {
            this.markVisible(this.perfState, now);
        }
    }

    /**
     * Explicit visibility changes are recorded even when logVisibility is false.
     */
    @Override
    public void h(final boolean isVisible) {
        if (isVisible) {
            this.markVisible(this.perfState, this.clock.now());
        } else {
            this.markInvisible(this.perfState, this.clock.now());
        }
    }

    @Override
    public void i(final String id, final y5.b_2.a_2 extraData) {
        long now = clock.now();
        this.perfState.F(extraData);
        this.perfState.B(id);
        this.updateStatus(this.perfState, ImageLoadStatus.RELEASED);
        if (this.logVisibility) {
            this.markInvisible(this.perfState, now);
        }
    }

    /**
     * The same now is passed to both A and J.
     */
    public void onImageSuccess(final String id, final k_2 imageInfo, final y5.b_2.a_2 extraData) {
        long now = clock.now();
        this.perfState.F(extraData);
        this.perfState.A(now);
        this.perfState.J(now);
        this.perfState.B(id);
        this.perfState.G(imageInfo);
        this.updateStatus(this.perfState, ImageLoadStatus.SUCCESS);
    }

    public void onIntermediateImage(final String id, final k_2 imageInfo) {
        long now = clock.now();
        this.perfState.C(now);
        this.perfState.B(id);
        this.perfState.G(imageInfo);
        this.updateStatus(this.perfState, ImageLoadStatus.INTERMEDIATE_AVAILABLE);
    }

    @Override
    public void onDraw() {
    }

    public void markVisible(final i_2 mutablePerfState, final long now) {
        mutablePerfState.R(true);
        mutablePerfState.Q(now);
        this.notifyVisibility(mutablePerfState, VisibilityState.VISIBLE);
    }

    private void markInvisible(final i_2 mutablePerfState, final long now) {
        mutablePerfState.R(false);
        mutablePerfState.L(now);
        this.notifyVisibility(mutablePerfState, VisibilityState.INVISIBLE);
    }

    /**
     * The status is stored before listeners are notified, so they see it already set in the perf
     * state.
     */
    private void updateStatus(final i_2 mutablePerfState, final ImageLoadStatus status) {
        mutablePerfState.H(status);
        this.visibilityListener.b(mutablePerfState, status);
        final h_2 listener = this.listener;
        if (listener != null) {
            listener.b(mutablePerfState, status);
        }
    }

    private void notifyVisibility(final i_2 imagePerfState, final VisibilityState visibilityState) {
        this.visibilityListener.a(imagePerfState, visibilityState);
        final h_2 listener = this.listener;
        if (listener != null) {
            listener.a(imagePerfState, visibilityState);
        }
    }

    public void releaseImage() {
        this.perfState.w();
    }
}
