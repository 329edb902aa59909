// Stand-in for the AMap search SDK's PoiSearch. The served SDK asks AMap's cloud, which cannot be
// reached here; this one searches the places of the small data file (core/poi_data.tsv): the
// keyword must appear in a place's title or address (an empty keyword matches all), the city (if
// given) must match, the bound (if set) keeps places within its radius and sorts them by
// distance. Pages start at 0. The answer (code 1000 = success) arrives on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Filters fresh PoiData items by keyword, city and bound, optionally sorts them by distance, then
 * slices one page; searchPOIAsyn searches at once and posts only the delivery, to the listener set
 * before the call.
 */
public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String query;
        /**
         * Kept and compared in equals but never used in matching, unlike the SDK, which filters by
         * type.
         */
        private final String category;
        private final String city;
        private int pageNum;
        private int pageSize = 20;

        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.category = ctgr;
            this.city = city;
        }

        public String getQueryString() {
            return query;
        }

        public String getCategory() {
            return category;
        }

        public String getCity() {
            return city;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) return false;
            Query q = (Query) o;
            return Objects.equals(query, q.query) && Objects.equals(category, q.category)
                    && Objects.equals(city, q.city) && pageNum == q.pageNum && pageSize == q.pageSize;
        }

        @Override
        public int hashCode() {
            return Objects.hash(query, category, city, pageNum, pageSize);
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;
        private final boolean distanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
            this.distanceSort = isDistanceSort;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return radiusInMeters;
        }

        public boolean isDistanceSort() {
            return distanceSort;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final PoiResult result = searchPOI();
        final OnPoiSearchListener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onPoiSearched(result, 1000));
        }
    }

    public PoiResult searchPOI() {
        String keyword = query.getQueryString() != null ? query.getQueryString().trim() : "";
        List<PoiItem> hits = new ArrayList<>();
        for (PoiItem p : PoiData.all()) {
            if (!keyword.isEmpty() && !p.getTitle().contains(keyword) && !p.getSnippet().contains(keyword)) {
                continue;
            }
            if (!sameCity(query.getCity(), p.getCityName())) {
                continue;
            }
            if (bound != null) {
                int d = Math.round(LatLonPoint.distance(bound.getCenter(), p.getLatLonPoint()));
                if (d > bound.getRange()) {
                    continue;
                }
                p.setDistance(d);
            }
            hits.add(p);
        }
        if (bound != null && bound.isDistanceSort()) {
            hits.sort(Comparator.comparingInt(PoiItem::getDistance));
        }
        // A page size of 0 or less counts as 1; with 45 hits and size 20 there are 3 pages, page 2
        // holds hits 40 to 44, and later pages are empty.
        int size = Math.max(1, query.getPageSize());
        int pageCount = (hits.size() + size - 1) / size;
        int from = Math.min(hits.size(), query.getPageNum() * size);
        int to = Math.min(hits.size(), from + size);
        return new PoiResult(query, new ArrayList<>(hits.subList(from, to)), pageCount);
    }

    /** An empty city matches everywhere; "北京" matches "北京市". */
    private static boolean sameCity(String wanted, String city) {
        if (wanted == null || wanted.trim().isEmpty()) {
            return true;
        }
        String w = wanted.trim();
        return city != null && (city.startsWith(w) || w.startsWith(city));
    }
}
