// Part of the Flutter stand-in: the shrunk name under which the app's release build knew
// EventChannel (b_2 = EventChannel.EventSink). EventChannel extends it.
package io.flutter.plugin.common;

public class c {

    /** EventChannel.EventSink under its shrunk name. */
    public interface b_2 {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
