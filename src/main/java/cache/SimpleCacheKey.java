/*
 * Wraps one non-null string as a cache key. Equality, hash and toString use only the string, so
 * two keys that differ only in the cacheable flag are equal. The one-argument constructor makes a
 * non-cacheable key.
 */
package cache;

import android.net.Uri;

import com.bumptech.glide.util.Preconditions;

/** Cache key based on a single string. */
public class SimpleCacheKey implements CacheKey {
    final String key;
    final boolean cacheable;

    public SimpleCacheKey(String key) {
        this(key, false);
    }

    public SimpleCacheKey(String key, boolean cacheable) {
        this.key = (String) Preconditions.checkNotNull(key);
        this.cacheable = cacheable;
    }

    @Override
    public String getUriString() {
        return this.key;
    }

    @Override
    public boolean containsUri(Uri uri) {
        // This is a substring test, not an exact match: the key "prefix/img.png" contains the URI
        // string "img.png".
        return this.key.contains(uri.toString());
    }

    @Override
    public boolean isCacheable() {
        return this.cacheable;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SimpleCacheKey) {
            SimpleCacheKey other = (SimpleCacheKey) obj;
            return this.key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return this.key;
    }
}
