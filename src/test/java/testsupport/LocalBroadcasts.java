package testsupport;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * LocalBroadcastManager is a process singleton: a new test application (Robolectric starts one per
 * test in the same class loader) gets a new one, as a new process would, so receivers left
 * registered by an earlier test's pages do not hear this test's broadcasts.
 */
public final class LocalBroadcasts {
    private LocalBroadcasts() {
    }

    public static void reset() {
        try {
            java.lang.reflect.Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
