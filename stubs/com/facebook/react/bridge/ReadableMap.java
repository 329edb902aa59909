// Stand-in for React Native's ReadableMap (the served react-android needs its native bridge
// library, which does not load on a JVM). Only what the app and the Jitsi stand-in read.
package com.facebook.react.bridge;

public interface ReadableMap {

    boolean hasKey(String name);

    String getString(String name);
}
