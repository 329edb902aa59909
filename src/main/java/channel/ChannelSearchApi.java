package channel;

import java.util.concurrent.Future;

/** Searches channels by text. */
public interface ChannelSearchApi {

    /**
     * Searches channels for the given text.
     *
     * @param query The text to search for.
     * @param limit The result limit; 25 by default.
     * @param offset The result offset; 0 by default.
     * @param callback the callback that receives the results.
     */
    Future channelsSearch(String query, int limit, int offset, ResultCallback callback);

    /** Applies the default arguments of {@link #channelsSearch}, as Kotlin does for interfaces. */
    abstract class DefaultImpls {
        /**
         * Bit 2 of mask means limit was omitted and becomes 25. Bit 4 means offset was omitted and
         * becomes 0. Query and callback have no defaults.
         */
        public static Future channelsSearch$default(
                ChannelSearchApi api,
                String query,
                int limit,
                int offset,
                ResultCallback callback,
                int mask,
                Object superCall) {
            // A non-null superCall throws instead of searching.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: channelsSearch");
            }
            return api.channelsSearch(query, (mask & 2) != 0 ? 25 : limit, (mask & 4) != 0 ? 0 : offset, callback);
        }
    }
}
