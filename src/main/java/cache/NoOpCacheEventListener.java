package cache;

import com.facebook.cache.common.CacheEvent;
import com.facebook.cache.common.CacheEventListener;

/** No-op cache event listener. Reports cache events nowhere. */
public class NoOpCacheEventListener implements CacheEventListener {
    /**
     * Created lazily on first use. Because getInstance is synchronized, concurrent first calls
     * still create only one instance.
     */
    private static NoOpCacheEventListener sInstance;

    private NoOpCacheEventListener() {}

    public static synchronized NoOpCacheEventListener getInstance() {
        if (sInstance == null) {
            sInstance = new NoOpCacheEventListener();
        }
        return sInstance;
    }

    /**
     * Every callback below is empty, so all cache events are dropped.
     */
    @Override
    public void a(CacheEvent cacheEvent) {}

    @Override
    public void b(CacheEvent cacheEvent) {}

    @Override
    public void c(CacheEvent cacheEvent) {}

    @Override
    public void d(CacheEvent cacheEvent) {}

    @Override
    public void e(CacheEvent cacheEvent) {}

    @Override
    public void f() {}

    @Override
    public void g(CacheEvent cacheEvent) {}

    @Override
    public void h(CacheEvent cacheEvent) {}
}
