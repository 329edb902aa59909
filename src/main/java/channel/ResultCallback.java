package channel;

/** Callback receiving a result or an error. */
public interface ResultCallback {
    /**
     * Results and failures share this one method, so implementations have to check the error
     * argument.
     */
    void onResult(Object result, Throwable error);
}
