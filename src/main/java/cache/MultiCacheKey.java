/*
 * Combines several cache keys into one. The first key supplies the URI string, a URI matches if
 * any member key contains it, and equality and hashing follow the list, so member order matters.
 * The combined key is never cacheable.
 */
package cache;

import android.net.Uri;

import java.util.List;

import com.bumptech.glide.util.Preconditions;

/** Cache key made of several keys; the first one supplies the URI string. */
public class MultiCacheKey implements CacheKey {
    final List keys;

    public MultiCacheKey(List keys) {
        // Null is rejected here. The list is stored as given, so later changes to it alter this
        // key's equality and hash.
        this.keys = (List) Preconditions.checkNotNull(keys);
    }

    @Override
    public String getUriString() {
        // An empty list makes this throw, because there is no first key.
        return ((CacheKey) this.keys.get(0)).getUriString();
    }

    @Override
    public boolean containsUri(Uri uri) {
        for (int index = 0; index < this.keys.size(); ++index) {
            if (((CacheKey) this.keys.get(index)).containsUri(uri)) {
                return true;
            }
        }
        return false;
    }

    /** A combined key is never cacheable. */
    @Override
    public boolean isCacheable() {
        return false;
    }

    public List getKeys() {
        return this.keys;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MultiCacheKey) {
            MultiCacheKey other = (MultiCacheKey) obj;
            return this.keys.equals(other.keys);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.keys.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder append = new StringBuilder().append("MultiCacheKey:");
        String s = this.keys.toString();
        return append.append(s).toString();
    }
}
