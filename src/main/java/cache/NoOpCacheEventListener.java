/*
 * Lazily creates one shared listener whose cache-event callbacks all do nothing, for code that
 * needs a CacheEventListener but reports nothing.
 */
package cache;

import com.facebook.cache.common.CacheEvent;
import com.facebook.cache.common.CacheEventListener;

/** No-op cache event listener. Reports cache events nowhere. */
public class NoOpCacheEventListener implements CacheEventListener {
    /**
     * Created on the first getInstance call. The private constructor leaves that method as the
     * only way to get a listener.
     */
    private static NoOpCacheEventListener sInstance;

    private NoOpCacheEventListener() {}

    /**
     * Synchronized so two concurrent first calls cannot create two instances.
     */
    public static synchronized NoOpCacheEventListener getInstance() {
        if (sInstance == null) {
            sInstance = new NoOpCacheEventListener();
        }
        return sInstance;
    }

    @Override
    public void onHit(CacheEvent cacheEvent) {}

    @Override
    public void onMiss(CacheEvent cacheEvent) {}

    @Override
    public void onWriteAttempt(CacheEvent cacheEvent) {}

    @Override
    public void onWriteSuccess(CacheEvent cacheEvent) {}

    @Override
    public void onReadException(CacheEvent cacheEvent) {}

    @Override
    public void onCleared() {}

    @Override
    public void onWriteException(CacheEvent cacheEvent) {}

    @Override
    public void onEviction(CacheEvent cacheEvent) {}
}
