// Part of the Flutter stand-in: what the standard message codec lets cross a channel.
// Values are copied the way encoding and decoding would leave them (int-sized whole numbers
// arrive as Integer, others as Long, floating point as Double, lists as ArrayList, maps as
// HashMap); anything the codec cannot carry is refused with IllegalArgumentException.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MessageValues {

    private MessageValues() {
    }

    public static Object copy(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String
                || value instanceof byte[] || value instanceof int[] || value instanceof long[]
                || value instanceof double[] || value instanceof float[]) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Long) {
            long l = (Long) value;
            return (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) ? (Object) (int) l : (Object) l;
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof java.math.BigInteger) {
            return ((java.math.BigInteger) value).toString(16);
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) value) {
                out.add(copy(o));
            }
            return out;
        }
        if (value instanceof Map) {
            Map<Object, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put(copy(e.getKey()), copy(e.getValue()));
            }
            return out;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
}
