// Stand-in for the Flutter embedding's BinaryMessenger (the real one needs the Flutter engine,
// which cannot run on a JVM). The only implementation is the stand-in DartExecutor, which routes
// method calls and event streams between the app's Java handlers and the side playing Dart.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Registers (or, with null, removes) the Java handler of a method channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from Java to the Dart side of a channel; result may be null. */
    void sendToDart(String channel, MethodCall call, MethodChannel.Result result);

    /** Registers (or, with null, removes) the Java stream handler of an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
