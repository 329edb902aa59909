// Stand-in for the Flutter embedding's DartExecutor. No Dart runs on a JVM: this records the
// entrypoint the app starts, and is the messenger every MethodChannel / EventChannel of its
// engine uses. The Java side registers handlers and sends calls as with the real engine; tests
// play the Dart side through the methods under "The Dart side" below.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageValues;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {

    private static final String TAG = "DartExecutor";

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> javaHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final List<Map.Entry<String, MethodCall>> sent = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile DartEntrypoint entrypoint;
    private volatile boolean detached;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (entrypoint != null) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        entrypoint = dartEntrypoint;
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    /** Called when the engine is destroyed: nothing reaches Dart any more. */
    public void onDetachedFromJNI() {
        detached = true;
    }

    // ---- BinaryMessenger (the Java side) ----

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            javaHandlers.remove(channel);
        } else {
            javaHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void sendToDart(String channel, MethodCall call, MethodChannel.Result result) {
        if (detached) {
            Log.w(TAG, "Tried to send a platform message to Flutter, but the engine was destroyed. Channel: " + channel);
            return;
        }
        sent.add(new AbstractMap.SimpleImmutableEntry<>(channel, call));
        MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);
        if (dart == null) {
            // No Dart listener: the reply is empty, which the Java side sees as notImplemented.
            if (result != null) {
                mainHandler.post(result::notImplemented);
            }
            return;
        }
        dart.onMethodCall(call, new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                Object v = MessageValues.copy(value);
                if (result != null) mainHandler.post(() -> result.success(v));
            }

            @Override
            public void error(String code, String message, Object details) {
                Object d = MessageValues.copy(details);
                if (result != null) mainHandler.post(() -> result.error(code, message, d));
            }

            @Override
            public void notImplemented() {
                if (result != null) mainHandler.post(result::notImplemented);
            }
        });
    }

    // ---- The Dart side (for tests) ----

    /** The entrypoint the app ran, or null before it ran one. */
    public DartEntrypoint getEntrypoint() {
        return entrypoint;
    }

    /** Whether the Java side has a method call handler on this channel. */
    public boolean hasMethodCallHandler(String channel) {
        return javaHandlers.containsKey(channel);
    }

    /**
     * Dart calls method on channel. The Java handler runs at once; its answer is kept in the
     * returned reply (which may be answered later, when the handler answers asynchronously).
     */
    public DartReply invokeFromDart(String channel, String method, Object arguments) {
        DartReply reply = new DartReply();
        MethodChannel.MethodCallHandler handler = javaHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, MessageValues.copy(arguments)), reply);
        } catch (RuntimeException e) {
            // As the embedding does: a handler that throws answers with an error.
            Log.e(TAG, "Failed to handle method call", e);
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
        return reply;
    }

    /** The calls Java sent to Dart on channel, oldest first. */
    public List<MethodCall> callsToDart(String channel) {
        List<MethodCall> out = new ArrayList<>();
        for (Map.Entry<String, MethodCall> e : sent) {
            if (e.getKey().equals(channel)) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    /** Lets the Dart side answer the calls Java sends on channel (null: no Dart listener). */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /** Dart starts listening to the event channel; returns the stream that collects its events. */
    public DartEventStream listenFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        DartEventStream stream = new DartEventStream();
        handler.onListen(MessageValues.copy(arguments), stream);
        return stream;
    }

    /** Dart stops listening to the event channel. */
    public void cancelFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(MessageValues.copy(arguments));
        }
    }

    /** What the Dart side received in answer to one call. A call is answered once only. */
    public static final class DartReply implements MethodChannel.Result {
        private volatile String kind;
        private volatile Object result;
        private volatile String errorCode;
        private volatile String errorMessage;
        private volatile Object errorDetails;

        private synchronized void answer(String k) {
            if (kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            kind = k;
        }

        @Override
        public void success(Object value) {
            Object v = MessageValues.copy(value);
            answer("success");
            result = v;
        }

        @Override
        public void error(String code, String message, Object details) {
            Object d = MessageValues.copy(details);
            answer("error");
            errorCode = code;
            errorMessage = message;
            errorDetails = d;
        }

        @Override
        public void notImplemented() {
            answer("notImplemented");
        }

        public boolean isAnswered() {
            return kind != null;
        }

        public boolean isSuccess() {
            return "success".equals(kind);
        }

        public boolean isError() {
            return "error".equals(kind);
        }

        public boolean isNotImplemented() {
            return "notImplemented".equals(kind);
        }

        @SuppressWarnings("unchecked")
        public <T> T result() {
            return (T) result;
        }

        public String errorCode() {
            return errorCode;
        }

        public String errorMessage() {
            return errorMessage;
        }

        public Object errorDetails() {
            return errorDetails;
        }

        @Override
        public String toString() {
            return kind == null ? "unanswered"
                    : "error".equals(kind) ? "error(" + errorCode + ", " + errorMessage + ")"
                    : kind + "(" + (result == null ? "" : result) + ")";
        }
    }

    /** The events one Dart listener received on an event channel. */
    public static final class DartEventStream implements EventChannel.EventSink {
        public final List<Object> events = new CopyOnWriteArrayList<>();
        public final List<String> errors = new CopyOnWriteArrayList<>();
        public volatile boolean ended;

        @Override
        public void success(Object event) {
            events.add(MessageValues.copy(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            errors.add(errorCode + ": " + errorMessage);
        }

        @Override
        public void endOfStream() {
            ended = true;
        }
    }
}
