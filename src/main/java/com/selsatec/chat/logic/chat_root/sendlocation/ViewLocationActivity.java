/*
 * Shows a location passed in the intent on a map with a pin, a title line and a detail line, and
 * offers navigation to it through an external map app. initData reads the LocationMeta and
 * initViews sets up the views, the map and the locator. onCreate then asks for location permission
 * and draws the location. Once permission is granted, the locator tracks the user's own position,
 * which becomes the start point when a navigation choice is tapped. zoomLevel is shared between
 * the camera listener and moveCamera, so recentering keeps the zoom the user last chose.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.PoiItem;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;

import location.LocationHelper;

import permission.PermissionHelper;

import location.LocationUtils;
import locationutil.NavigationHelper;

import common.AppInfoUtils;

import util.StringUtils;

/**
 * 查看位置
 */
public class ViewLocationActivity extends DataLoadableActivity {
    /**
     * The tag is taken from SearchLocationActivity's class, so this screen logs under the same tag
     * as the search screen.
     */
    private final String tag = SearchLocationActivity.class.getSimpleName();

    /** 地图插件 */
    private MapView mapView;
    /** 地图控制器 */
    private AMap aMap;
    /** 当前位置标识 */
    private Marker marker;
    private TextView titleView;
    private TextView messageView;
    private ImageView myLocationButton;
    private ImageView navigationButton;

    /**
     * Tracks the user's own position. Only its last fix is read, as the navigation start point and
     * in logMyLocation.
     */
    private LocationHelper locator;
    /**
     * The location being viewed, read from the intent in initData. The pin, the two text lines,
     * the recenter target and the navigation destination all come from it.
     */
    private LocationMeta location;

    /** 3rd-party-map navigation dialog */
    private NavigationHelper.NavigationPopup navDialog = null;
    private Button moreButton = null;//标题上的"更多"按钮

    /**
     * Zoom used by moveCamera. It starts at 14 and is updated after each finished camera change,
     * so a recenter keeps whatever zoom the user last pinched to.
     */
    private float zoomLevel = 14f;

    @Override
    protected void initData() {
        // Only the first element of the parsed list is used, cast to LocationMeta.
        List parseLocationMetaArgs = ActivityIntents.parseLocationMetaArgs(getIntent());
        location = (LocationMeta) parseLocationMetaArgs.get(0);
    }

    @Override
    protected void initListeners() {
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(com.amap.api.maps.model.CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(com.amap.api.maps.model.CameraPosition cameraPosition) {
                // A finished camera move turns the recenter icon black and records the new zoom
                // for later recenters.
                if (null != cameraPosition) {
                    myLocationButton.setImageResource(R.drawable.chatting_location_gps_black);
                    zoomLevel = cameraPosition.zoom;
                }
            }
        });
        myLocationButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The icon turns red and the camera returns to the viewed location, not to the
                // user's own position, at the last recorded zoom.
                myLocationButton.setImageResource(R.drawable.chatting_location_gps_red);

                if (location != null) {
                    moveCamera(location.getLatitude(), location.getLongitude());
                }
            }
        });
        // One listener serves both the title bar's more button and the navigation icon, so both
        // open the same picker.
        android.view.View.OnClickListener l = new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {

                showNavigationDialog();

            }
        };
        moreButton.setOnClickListener(l);
        navigationButton.setOnClickListener(l);
    }

    /**
     * Show 3rd Party Map app dialog
     */
    private void showNavigationDialog() {

        // The popup and its click handler are built on first use and reused for every later show.
        if (navDialog == null) {
            android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {

                @Override
                public void onClick(android.view.View view) {
                    navDialog.dismiss();
                    try {
                        // If the locator has no fix yet, myLocation is null and the start stays at
                        // 0, 0 with a null name. Opening the picker before any fix arrives
                        // therefore sends a route starting at (0, 0).
                        AMapLocation myLocation = locator.getLastLocation();
                        PoiItem myPoiItem = LocationUtils.createLocationPoi(ViewLocationActivity.this, myLocation);

                        double fromLongitude = 0, fromLatitude = 0;
                        String fromName = null;
                        if (myLocation != null) {
                            fromLongitude = myLocation.getLongitude();
                            fromLatitude = myLocation.getLatitude();
                            if (myPoiItem != null) {
                                fromName = myPoiItem.getTitle();
                            }
                        }

                        double desLongitude = 0, desLatitude = 0;
                        String desName = null;

                        // Without a viewed location, the destination likewise stays at 0, 0 with a
                        // null name.
                        if (location != null) {
                            desLongitude = location.getLongitude();
                            desLatitude = location.getLatitude();
                            desName = location.getLocationTitle();
                        }

                        Log.d(tag, "【查看位置】正在调用导航，from：[经" + fromLongitude + ", 纬" + fromLatitude + "]，to：[经" + desLongitude + ",纬" + desLatitude + "]");
                        // The tapped button's id picks which navigation helper receives the same
                        // start and destination. An id matching none of the three does nothing
                        // beyond the log line above.
                        if (view.getId() == R.id.chatting_location_goto_3rdnavi_choice_dialog_btn_tencent) {
                            Log.d(tag, "【查看位置】正在进入腾讯地图进行导航，腾讯地图已安装？" + NavigationHelper.isTencentInstalled(ViewLocationActivity.this));
                            NavigationHelper.navigateTencent(ViewLocationActivity.this, fromLatitude, fromLongitude, fromName, desLatitude, desLongitude, desName);
                        } else if (view.getId() == R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_baidu) {
                            Log.d(tag, "【查看位置】正在进入百度地图进行导航，百度地图已安装？" + NavigationHelper.isBaiduInstalled(ViewLocationActivity.this));

                            NavigationHelper.navigateBaidu(ViewLocationActivity.this, fromLatitude, fromLongitude, fromName, desLatitude, desLongitude, desName);
                        } else if (view.getId() == R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_gaode) {
                            Log.d(tag, "【查看位置】正在进入高德地图进行导航，高德地图已安装？" + NavigationHelper.isGaodeInstalled(ViewLocationActivity.this));

                            NavigationHelper.navigateGaode(ViewLocationActivity.this, fromLatitude, fromLongitude, fromName, desLatitude, desLongitude, desName);
                        }
                    } catch (Exception e) {
                        // Any exception while reading positions or launching the app is logged and
                        // shown as a failure alert instead of propagating.
                        Log.w(tag, e);
                        WidgetUtils.showAlert(ViewLocationActivity.this, getResString(R.string.general_prompt), getResString(R.string.get_location_goto_3rd_fail));
                    }
                }
            };

            navDialog = new NavigationHelper.NavigationPopup(this, clickListener);
        }

        // The popup is shown at the bottom centre of the window, with the navigation icon as its
        // anchor view.
        navDialog.showAtLocation(navigationButton,
                android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        titleBarResId = R.id.chatting_view_location_activity_titleBar;
        setContentView(R.layout.chatting_view_location_activity);
        setTitle(Translator.translate(this, "location_info_title"));

        // The title bar's right button is reused as an icon-only "more" button: its text is
        // cleared and its background replaced.
        moreButton = getTitleBar().getRightGeneralButton();
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setText("");
        moreButton.setBackgroundResource(R.drawable.common_title_btn_more);

        mapView = (MapView) findViewById(R.id.chatting_view_location_activity_map);
        titleView = (TextView) findViewById(R.id.chatting_view_location_activity_tv_title);
        messageView = (TextView) findViewById(R.id.chatting_view_location_activity_tv_message);
        myLocationButton = (ImageView) findViewById(R.id.chatting_view_location_activity_iv_back_myself_location);
        navigationButton = (ImageView) findViewById(R.id.chatting_view_location_activity_ivNavigationTo);

        // Created here but started only from the permission callback. On failure it just logs
        // whatever last location it still holds.
        locator = new LocationHelper(this, false) {

            @Override
            protected void onLocationMessage(String logStr) {
                Log.d(tag, "【查看位置】" + logStr);
            }

            @Override
            protected void onLocationFailed() {
                logMyLocation(false);
            }
        };
        // The MapView must receive onCreate before getMap is used. Its other lifecycle calls are
        // forwarded in onResume, onPause, onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        // The built-in zoom and my-location buttons are hidden, which leaves the custom recenter
        // button; the scale bar is kept.
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.setMyLocationEnabled(false);//避免在地图出现蓝点
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // request location permission
        registerPermissionObservers();

        // Runs after super.onCreate, relying on the location and views being set by then. Nothing
        // is drawn when the intent carried no location.
        showLocationInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The locator is stopped before the map is destroyed and is released last.
        locator.stop();
        mapView.onDestroy();
        locator.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected DataFromServer doLoad(String... params) {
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

    private void registerPermissionObservers() {
        //Gps request if needed
        PermissionHelper.request(this, new Observer() {
                    // The first observer starts locating, so the user's own position is tracked
                    // only after this callback fires.
                    @Override
                    public void update(Observable observable, Object o) {
                        locator.startLocating();//get user location
                    }
                },
                new Observer() {
                    @Override
                    public void update(Observable observable, Object o) {

                        // The second observer receives a list of permission names. It formats them
                        // with the app name into the settings prompt, logs the prompt and shows it
                        // as a warning toast; locating is not started on this path.
                        List<String> permList = (List<String>) o;

                        String msg = MessageFormat.format(getResString(R.string.rb_permission_setting_content), AppInfoUtils.getAppName(ViewLocationActivity.this), permList);
                        Log.w(tag, "【查看位置】" + msg);
                        WidgetUtils.showToast(ViewLocationActivity.this, msg, WidgetUtils.ToastType.WARN);
                    }
                });

    }

    /**
     * show the location marker and move camera to this location
     */
    private void showMarker(double latitude, double longitude) {
        // The marker is added once and moved on later calls. Anchor (0.5, 1.0) puts the bottom
        // centre of the pin image on the coordinate, and z-index 999 draws it above overlays with
        // a lower z-index.
        if (marker == null) {
            marker = aMap.addMarker(new com.amap.api.maps.model.MarkerOptions().
                    position(new com.amap.api.maps.model.LatLng(latitude, longitude))
                    .anchor(0.5f, 1.0f)
                    .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(
                            android.graphics.BitmapFactory.decodeResource(getResources(),
                                    R.drawable.chatting_location_current_pin_icon)))
                    .draggable(true)
                    .zIndex(999));
        }
        marker.setPosition(new com.amap.api.maps.model.LatLng(latitude, longitude));
        moveCamera(latitude, longitude);
    }

    /**
     * 移动镜头到相应的经纬度
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    private void moveCamera(double latitude, double longitude) {
        // Does nothing if the map was not obtained. Otherwise it animates to the point at the
        // current zoomLevel, so a user who zoomed to 17 comes back at 17 rather than 14.
        if (aMap != null) {
            aMap.animateCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(
                    new com.amap.api.maps.model.LatLng(latitude, longitude), zoomLevel));
        }
    }

    private void logMyLocation(boolean success) {
        // Logs whatever last location the locator holds, which may be null.
        AMapLocation location = locator.getLastLocation();
        Log.i(tag, "【查看位置】已成功定位到我的位置：" + location);
    }

    /**
     * 显示位置信息
     */
    private void showLocationInfo() {
        if (location != null) {
            double locationLongitude = location.getLongitude();
            double locationLatitude = location.getLatitude();
            String locationTitle = location.getLocationTitle();
            String locationContent = location.getLocationContent();
            // A blank title falls back to a generic location label.
            if (StringUtils.isBlank(locationTitle, true)) {
                locationTitle = getResString(R.string.general_location_desc);
            }
            // A blank detail line falls back to the coordinates, longitude first. Longitude 121.47
            // and latitude 31.23, for example, are passed to the format as "121.47" and "31.23".
            if (StringUtils.isBlank(locationContent, true)) {
                locationContent = Translator.formatText(this, "location_coordinate_format", String.valueOf(locationLongitude), String.valueOf(locationLatitude));
            }
            titleView.setText(locationTitle);
            messageView.setText(locationContent);
            // The marker call takes latitude first, the reverse of the order in the text format
            // above.
            showMarker(locationLatitude, locationLongitude);
        }
    }
}
