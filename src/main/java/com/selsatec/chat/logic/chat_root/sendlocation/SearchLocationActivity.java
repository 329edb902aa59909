/*
 * Lets the user type a keyword, runs an AMap POI search for it, lists the hits and returns the
 * tapped hit to the calling screen. initViews builds the views, the result list and its adapter.
 * initListeners then wires the text watcher, the item click and the search callback onto them.
 * onResume restores the last cached position, and that position decides whether a search is
 * limited to a city and a radius. Every edit to the search box starts a new asynchronous search
 * through searchPoi, and searchListener accepts only the result that belongs to the latest query.
 * showContent switches the screen between list, spinner and empty message.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.poisearch.PoiSearch;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.SearchLocationListAdapter;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;

import java.util.List;

import app.chat.util.Translator;
import locationutil.ItemClickCallback;
import locationutil.LocationCache;

/**
 * 搜索位置页面
 */
public class SearchLocationActivity extends DataLoadableActivity {
    private final String tag = SearchLocationActivity.class.getSimpleName();

    /** 返回 */
    private Button backButton;
    /** 搜索框 */
    private EditText searchEditText;
    /** 内容展示 */
    private RecyclerView recyclerView;
    /**
     * Built over the same poiList instance that the search callback clears and refills, and
     * refreshed with that list after each search.
     */
    private SearchLocationListAdapter adapter;
    /** 加载中》view */
    private ImageView progressView;
    private Animation loadingAnimation;
    /** 无数据页 */
    private View noDataView;
    /** 无数据时提示文字 */
    private TextView noDataHintView;

    /** 搜索关键字 */
    private PoiSearch.Query searchQuery;
    /**
     * Replaced by a fresh instance on every call to searchPoi; onDestroy only drops the reference.
     */
    private PoiSearch poiSearch;
    /**
     * Created once in initListeners and attached to each new PoiSearch, so every search reports to
     * this one callback.
     */
    private PoiSearch.OnPoiSearchListener searchListener;

    /** 当前位置 */
    public AMapLocation currentLocation;
    /**
     * Used only in onResume to turn the cached JSON position back into an AMapLocation.
     */
    private Gson gson;
    /**
     * Raw list that holds PoiItem objects. The same instance is given to the adapter and changed
     * in place, so a position reported by the adapter indexes straight into it.
     */
    private List poiList;

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                int id = view.getId();
                if (id == R.id.chatting_location_search_activity_iv_back) {
                    finish();
                }
            }
        });

        searchEditText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(java.lang.CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(java.lang.CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(android.text.Editable editable) {
                // There is no debounce. Typing "cafe" letter by letter starts four searches, and
                // only the response matching the last query is shown.
                if (editable != null) {
                    // Clearing the box sets searchQuery to null. Any response still in flight then
                    // fails the equality check in onPoiSearched and is dropped, and the list is
                    // emptied while the list view stays visible.
                    if (editable.length() == 0) {
                        searchQuery = null;
                        showContent(SearchLocationActivity.ContentType.data);
                        poiList.clear();
                        adapter.refresh(poiList, "");
                    } else {
                        // With a known position, the search uses its city and is centred on its
                        // coordinates. Without one, the city is an empty string and no bound is
                        // set.
                        if (currentLocation != null) {
                            searchPoi(editable.toString(), currentLocation.getCity(), new com.amap.api.services.core.LatLonPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
                        } else {
                            searchPoi(editable.toString(), "", null);
                        }
                    }
                }
            }
        });
        adapter.setOnItemClickListener(new ItemClickCallback() {
            @Override
            public void onItemClick(int position) {
                android.content.Intent intent;
                // The position comes from the adapter and indexes poiList directly, which holds
                // because the adapter always shows this same list.
                com.amap.api.services.core.PoiItem action = (com.amap.api.services.core.PoiItem) poiList.get(position);
                if (null != action) {
                    intent = new android.content.Intent();
                    // The chosen PoiItem goes back to the caller as the "searchInfo" extra
                    // together with RESULT_OK.
                    intent.putExtra("searchInfo", action);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        searchListener = new com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener() {

            @Override
            public void onPoiItemSearched(com.amap.api.services.core.PoiItem poiItem, int rCode) {
            }

            @Override
            public void onPoiSearched(com.amap.api.services.poisearch.PoiResult result, int rCode) {
                // Only code 1000 takes the result path; any other code is formatted into the error
                // text on the empty page.
                if (rCode == 1000) {
                    if (result != null && result.getQuery() != null) {
                        // Responses are matched against the latest query. If the user typed "ca"
                        // and then "caf", the "ca" response arrives after searchQuery already
                        // holds the "caf" query, fails this check and is discarded, so the spinner
                        // stays up for the newer search.
                        if (result.getQuery().equals(searchQuery)) {
                            showContent(SearchLocationActivity.ContentType.data);
                            if (poiList != null)
                                poiList.clear();
                            // An empty hit list leaves poiList cleared and shows the not-found
                            // message in place of the list.
                            if (result.getPois().size() > 0) {
                                poiList.addAll(result.getPois());
                                if (adapter != null) {
                                    // The adapter gets the trimmed box text along with the
                                    // refilled list. Scrolling to 0 makes a new result set start
                                    // at its first hit.
                                    adapter.refresh(poiList, searchEditText.getText().toString().trim());
                                    recyclerView.smoothScrollToPosition(0);
                                }
                            } else {
                                showNoData(Translator.translate(SearchLocationActivity.this, "location_no_found"));
                            }
                        }
                    } else {
                        // Reached when the code is 1000 but the result or its query is null; this
                        // is treated as a failure.
                        showNoData(Translator.translate(SearchLocationActivity.this, "location_no_valid_result"));
                    }
                } else {
                    showNoData(Translator.formatText(SearchLocationActivity.this, "location_search_error_code_format", rCode));
                }
            }
        };
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Must run before initListeners and onResume, which use the views, adapter, list and gson
        // created here.
        setContentView(R.layout.chatting_get_location_search_activity);

        backButton = (Button) findViewById(R.id.chatting_location_search_activity_iv_back);
        searchEditText = (EditText) findViewById(R.id.chatting_location_search_activity_et_search);
        searchEditText.setHint(Translator.translate(SearchLocationActivity.this, "location_search_hint"));
        recyclerView = (RecyclerView) findViewById(R.id.chatting_location_search_activity_recyclerview);
        loadingAnimation = AnimationUtils.loadAnimation(SearchLocationActivity.this, R.anim.widget_loading_big1);
        progressView = (ImageView) findViewById(R.id.chatting_location_search_activity_progress_view);
        noDataView = findViewById(R.id.chatting_location_search_activity_nodata_LL);
        noDataHintView = (TextView) findViewById(R.id.chatting_location_search_activity_nodata_hintView);
        poiList = new java.util.ArrayList<com.amap.api.services.core.PoiItem>();
        adapter = new SearchLocationListAdapter(this, poiList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        gson = new com.google.gson.Gson();

        // Focusing the box and keeping the keyboard visible lets the user type at once. A failure
        // here only logs a warning.
        try {
            searchEditText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
            Log.w(tag, e);
        }
    }

    @Override
    protected DataFromServer doLoad(String... params) {
        // Nothing is loaded through the base class; searching goes through searchPoi, so this
        // returns null and onDataLoaded does nothing.
        return null;
    }

    @Override
    protected void onDataLoaded(Object data) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (poiSearch != null) {
            poiSearch = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The position is read only while it is unknown, so the cache is parsed once and the
        // result is kept. If the cached JSON is missing, empty or unparseable, currentLocation
        // stays null and searches run without a city or bound.
        if (currentLocation == null) {
            String locationStr = LocationCache.get(this, "locationInfo");
            if (!TextUtils.isEmpty(locationStr)) {
                try {
                    currentLocation = gson.fromJson(locationStr, AMapLocation.class);
                } catch (Exception e) {
                    Log.w(tag, e);
                }
            }
        }
    }

    /**
     * 开始进行poi搜索
     */
    protected void searchPoi(String keyWord, String city, com.amap.api.services.core.LatLonPoint bounds) {
        searchQuery = new PoiSearch.Query(keyWord, "", city);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国） 
        // Only the first page of at most 20 hits is requested; no further pages are ever loaded.
        searchQuery.setPageSize(20);
        searchQuery.setPageNum(0);

        poiSearch = new PoiSearch(this, searchQuery);
        poiSearch.setOnPoiSearchListener(searchListener);
        // With a centre point, the search is limited to a 10000-metre circle around it.
        if (bounds != null)
            poiSearch.setBound(new PoiSearch.SearchBound(bounds, 10000, true));
        poiSearch.searchPOIAsyn();
        // The spinner appears once the request is sent and stays until onPoiSearched handles the
        // matching response.
        showContent(ContentType.progress);
    }

    /**
     * 定义(无数据状态下提示文字)
     */
    public void setNoDataHint(String hint) {
        noDataHintView.setText(hint);
    }

    /**
     * 内容类型
     */
    private enum ContentType {
        data, noData, progress
    }

    /**
     * 切换(显示指定内容类型)
     */
    public void showContent(ContentType type) {
        // After each call, exactly one of list, spinner and empty page is visible. The loading
        // animation runs only in the progress state and is cleared in the other two.
        switch (type) {
            case data:
                recyclerView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                progressView.clearAnimation();
                noDataView.setVisibility(View.GONE);
                break;
            case progress:
                recyclerView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                progressView.startAnimation(loadingAnimation);
                noDataView.setVisibility(View.GONE);
                break;
            case noData:
                recyclerView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                progressView.clearAnimation();
                noDataView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * 显示(显示无数据指定提示文本)
     */
    public void showNoData(String hint) {
        setNoDataHint(hint);
        showContent(SearchLocationActivity.ContentType.noData);
    }

}
