// Stand-in for React Native's Arguments (the served one builds native-backed maps, whose library
// does not load on a JVM): createMap gives a plain map.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    private static final class JavaOnlyMap implements WritableMap {
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public boolean hasKey(String name) {
            return values.containsKey(name);
        }

        @Override
        public String getString(String name) {
            Object v = values.get(name);
            return v != null ? v.toString() : null;
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
