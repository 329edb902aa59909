package cache;

import android.net.Uri;

/** Key for cache lookups. */
public interface CacheKey {

    /** Gets the URI string this cache key is based on. */
    String getUriString();

    /** Returns whether this cache key contains the given Uri */
    boolean containsUri(Uri uri);

    /** Returns whether this cache key may be cached. */
    boolean isCacheable();

    /**
     * Implementations must override both equals and hashCode so that keys work in hash-based
     * caches.
     */
    @Override
    boolean equals(Object o);

    @Override
    int hashCode();
}
