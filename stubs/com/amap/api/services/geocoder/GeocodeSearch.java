// Stand-in for the AMap search SDK's GeocodeSearch. The served SDK asks AMap's cloud, which
// cannot be reached here; reverse geocoding answers from the places of the small data file
// (core/poi_data.tsv): the places within the query radius, nearest first, and the address of
// the nearest place within it (none: an empty address). The answer (code 1000 = success) arrives
// on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        final RegeocodeResult result = new RegeocodeResult(query, getFromLocation(query));
        // The listener is read when the answer arrives, so one set just after the call is used.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, 1000);
            }
        });
    }

    public RegeocodeAddress getFromLocation(RegeocodeQuery query) {
        List<PoiItem> near = new ArrayList<>();
        for (PoiItem p : PoiData.all()) {
            int d = Math.round(LatLonPoint.distance(query.getPoint(), p.getLatLonPoint()));
            if (d <= query.getRadius()) {
                p.setDistance(d);
                near.add(p);
            }
        }
        near.sort(Comparator.comparingInt(PoiItem::getDistance));
        if (near.isEmpty()) {
            return new RegeocodeAddress("", "", "", "", near);
        }
        PoiItem n = near.get(0);
        return new RegeocodeAddress(n.getSnippet(), n.getProvinceName(), n.getCityName(), n.getAdName(), near);
    }
}
