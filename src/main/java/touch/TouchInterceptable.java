package touch;

/** Implemented by views that accept a {@link TouchInterceptListener} for intercepted touch events. */
public interface TouchInterceptable {
    /** @param onInterceptTouchEventListener The interceptor listener to attach. */
    void setOnInterceptTouchEventListener(TouchInterceptListener onInterceptTouchEventListener);
}
