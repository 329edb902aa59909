// Stand-in for React Native's WritableMap (the served react-android needs its native bridge
// library, which does not load on a JVM). Only what the app calls.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {

    void putString(String key, String value);
}
