package app.videoplayer;

/**
 * The output side handed to {@link EventSink#onEvent}.
 */
public interface EventEmitter {
}
