/*
 * Lets the user pick a place on an AMap map and returns it as a LocationMeta in the result intent
 * under "selected_location". Location starts once permission is granted: handleLocated builds a
 * "current position" POI, runs a nearby POI search, and moves the camera and marker there. When
 * the user moves the map, onCameraChangeFinish reverse-geocodes the new center and rebuilds the
 * list. A keyword search screen can also supply a POI. The mapUserTouched flag decides which
 * camera moves trigger that reverse geocode, and selectedPoi is the entry placed at the top of the
 * list. Both listener fields are assigned only in setupListeners, so searches started before it
 * runs would hit null listeners.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.GetLocationPOIListUIWrapper;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import common.AppInfoUtils;

import location.LocationHelper;

import locationutil.ItemClickCallback;
import location.LocationUtils;

import permission.PermissionHelper;

import app.chat.util.BroadcastHelper;
import app.chat.util.Translator;

/**
 * 获取位置的Activity。
 */
public class GetLocationActivity extends DataLoadableActivity {

	private final static String TAG = GetLocationActivity.class.getSimpleName();

	/** 地图控件 */
	private MapView mapView;
	/** 地图对象 */
	private AMap aMap;
	/** 底部的POI列表：现位置、附近位置 */
	private GetLocationPOIListUIWrapper poiListWrapper;
	/** 标题栏左侧搜索按钮 */
	private Button searchButton;
	/** 回到当前位置的按钮 */
	private ImageView myLocationButton;
	/** 标题栏右侧发送按钮 */
	private Button sendButton;

	/**
	 * Image fixed at the screen center; bounceAnimator makes it jump after a user-driven map move
	 * settles.
	 */
	private ImageView centerPinView;

	/** 地图中心指示器的跳动动画 */
	private ObjectAnimator bounceAnimator;

	/** 地位位置服务助手类 */
	private LocationHelper locationHelper;

	/** 当前定位处的标记（红色小点） */
	private Marker currentMarker;
	
	/**
	 * POI kept at the top of the list. It comes from the located position, a reverse-geocode
	 * result or a search-screen result, and is reinserted at index 0 whenever the list is rebuilt.
	 */
	private PoiItem selectedPoi;

	/** 地图是否被用户移动过：为 true 时镜头移动结束后才按新的中心点进行逆编码查询 */
	private boolean mapUserTouched = false;
	/** 地图当前的缩放层级 */
	private float zoomLevel = 14.0f;

	/**
	 * Assigned in setupListeners; requestRegeocode attaches it to each new GeocodeSearch.
	 */
	private GeocodeSearch.OnGeocodeSearchListener geocodeListener;

	/** poi 搜索结果回调 */
	private PoiSearchCallback poiSearchListener;
	/** poi 搜索 query */
	private PoiSearch.Query poiQuery;
	/** poi 搜索 */
	private PoiSearch poiSearch;
	/** 当前页码，从0开始 */
	private int pageNum;
	/**
	 * Page count from the last valid POI result; searchPois stops once pageNum exceeds it.
	 */
	private int maxPageCount;

	/** UI按钮点击侦听器 */
	private View.OnClickListener clickListener;

	/**
	 * Builds the title bar, map, POI list wrapper and location helper; click and map listeners are
	 * attached later in setupListeners.
	 */
	@Override
	protected void initViews(Bundle savedInstanceState) {
		// 设置标题栏的资源ID
		titleBarResId = R.id.chatting_get_location_activity_titleBar;

		super.setContentView(R.layout.chatting_get_location_activity2);
		// 标题
		super.setTitle(Translator.translate(this, "location_choose_title"));

		// The title bar's left and right general buttons serve as the search and send buttons.
		searchButton = getTitleBar().getLeftGeneralButton();
		sendButton = getTitleBar().getRightGeneralButton();
		sendButton.setVisibility(View.VISIBLE);
		WidgetUtils.setMargins(sendButton, 0, 0, WidgetUtils.dip2px(this, 15), 0);
		WidgetUtils.setHeight(sendButton, WidgetUtils.dip2px(this, 32));
		sendButton.setText(Translator.translate(this, "common_send"));
		// Send stays disabled until the list wrapper reports a status of 0 or more.
		setSendButtonEnabled(false);

		//标题左侧搜索图标设置
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setBackgroundResource(R.drawable.common_title_btn_search);

		// 地图
		mapView = (MapView) findViewById(R.id.chatting_get_location_activity_map);
		// 回到当前位置的按钮
		myLocationButton = (ImageView) findViewById(R.id.chatting_get_location_activity_iv_back_myself_location);
		//屏幕中心点的标记
		centerPinView = (ImageView) findViewById(R.id.chatting_get_location_activity_iv_center_pin);

		// Each status change re-evaluates the send button from LocationUtils.getLocationStatus();
		// a negative status disables it.
		poiListWrapper = new GetLocationPOIListUIWrapper(this) {
			@Override
			protected void onStatusChanged() {
				int status = LocationUtils.getLocationStatus();
				setSendButtonEnabled(status >= 0);
			}
		};

		// Location errors are shown in the list area; a completed fix goes through handleLocated.
		locationHelper = new LocationHelper(this, false) {

			@Override
			protected void onError(String errorMessage) {
					poiListWrapper.showMessage(errorMessage);
			}

			@Override
			protected void onLocationRequested() {
				handleLocated();
			}
		};

		// MapView needs the activity lifecycle forwarded: onCreate here, and the other calls in
		// onPause, onResume, onDestroy and onSaveInstanceState.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.getUiSettings().setZoomControlsEnabled(false);
		// The built-in my-location control is off because myLocationButton takes its place.
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.getUiSettings().setScaleControlsEnabled(true);

		aMap.setMyLocationEnabled(false);
		aMap.getUiSettings().setTiltGesturesEnabled(true);// 倾斜角度

		// Moves the pin 80 px up and back to its place over 800 ms.
		bounceAnimator = ObjectAnimator.ofFloat(centerPinView, "translationY", 0, -80, 0);
		bounceAnimator.setDuration(800L);

	}

	/**
	 * 设置“发送”按钮为禁用状态（标题栏）。
	 */
	private void disableSendButton() {
		// Swaps in the semi-transparent background and 50% transparent white text, so the disabled
		// state is visible as well as set.
		sendButton.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
		sendButton.setTextColor(getResources().getColor(R.color.white_50transparent));
		sendButton.setEnabled(false);
	}

	/**
	 * 设置“发送”按钮的可用状态（标题栏）。
	 * 
	 * @param enabled
	 *            true 表示可用
	 */
	private void setSendButtonEnabled(boolean enabled) {
		if (enabled) {
			sendButton.setBackgroundResource(R.drawable.common_btn_red_2018);
			sendButton.setTextColor(getResources().getColor(R.color.white));
			sendButton.setEnabled(true);
		} else {
			disableSendButton();
		}
	}

	/**
	 * 搜索当前坐标的PIO点。
	 * 
	 * @param latitude
	 * @param longitude
	 */
	private void requestRegeocode(double latitude, double longitude) {
		// 逆编码代码
		GeocodeSearch search = new GeocodeSearch(this);
		// Searches within 3000 m of the point in AMap's own coordinate type; the result arrives
		// asynchronously in geocodeListener.
		search.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latitude, longitude), 3000, "autonavi"));
		search.setOnGeocodeSearchListener(geocodeListener);
		
		// 更新listview为进度条
		poiListWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.progress);
	}

	/**
	 * Reads the last fix without a null check, so callers must ensure a fix exists. Both callers
	 * meet this: the helper's located callback, and the back-to-location button only when
	 * getLastLocation() is non-null. Clearing mapUserTouched makes the camera move below skip the
	 * reverse geocode.
	 */
	private void handleLocated() {
		AMapLocation location = locationHelper.getLastLocation();
		// 地图重置为“非手动拖动状态”
		mapUserTouched = false;
		
		//创建代表“当前位置”的“POI”模型
		selectedPoi = LocationUtils.createLocationPoi(this, location);

		// 获取 poi 数据
		searchPois(true, "", location.getCity(), new LatLonPoint(location.getLatitude(), location.getLongitude()));

		// 地图获取当前定位
		animateCameraTo(location.getLatitude(), location.getLongitude());
		// 地图中在当前定位处标记红色小点
		updateCenterMarker(location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * 申请定位权限并启动定位服务。
	 */
	private void requestLocationPermission() {
		// The first observer runs when the permission is granted, the second when it is denied.
		PermissionHelper.requestLocationPermission(this, new Observer() {

			@Override
			public void update(Observable o, Object locationPermObj) {
				// 开始定位
				locationHelper.startLocating();
			}
		}, new Observer()  {

			@Override
			public void update(Observable o, Object locationPermArg) {
				@SuppressWarnings("unchecked")
				final List<String> locationPermissions = (List<String>)locationPermArg;
				// The template gets the app name as {0} and the denied permission list as {1}.
				final String template = getResString(R.string.rb_permission_setting_content);
				String permName = AppInfoUtils.getAppName(GetLocationActivity.this);
				String formattedText = MessageFormat.format(template, permName, locationPermissions);
				// 显示权限设置提示
				poiListWrapper.showMessage(formattedText);
			}
		});
		
	}

	/**
	 * 地图镜头移动到指定坐标。
	 * 
	 * @param latitude
	 * @param longitude
	 */
	private void animateCameraTo(double latitude, double longitude) {
		// 地址定位到当前点
		if (aMap != null) {
			// Uses zoomLevel, which onCameraChangeFinish updates, so the user's last zoom is kept.
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
		}
	}

	/**
	 * 地图中在当前定位处标记红色小点
	 * 
	 * @param latitude
	 * @param longitude
	 */
	private void updateCenterMarker(double latitude, double longitude) {
		// 地图中在当前定位处标记红色小点
		if (currentMarker == null) {
			// The marker is created once; later calls only move it.
			currentMarker = aMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
					.anchor(0.5f, 0.6f)
					.icon(BitmapDescriptorFactory.fromBitmap(
							BitmapFactory.decodeResource(getResources(), R.drawable.chatting_location_current_flag_icon)))
					.draggable(true));
		}
		currentMarker.setPosition(new LatLng(latitude, longitude));
	}

	/**
	 * 启动地图中央位置指时器动画。
	 */
	private void startPinAnimation() {
		// Skipping while the animation runs prevents overlapping bounces from restarting it
		// mid-jump.
		if (bounceAnimator != null && !bounceAnimator.isRunning()) {
			bounceAnimator.start();
		}
	}

	/**
	 * Queries POIs with the given keyword and city, optionally bounded around a point. With first
	 * true it loads page 0 and the callback replaces the list; otherwise it loads the next page
	 * and the callback appends to it.
	 */
	protected void searchPois(boolean first, String keyword, String city, LatLonPoint latLonPoint) {
		poiQuery = new PoiSearch.Query(keyword, "", city);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
		// Requests 30 results per page.
		poiQuery.setPageSize(30);
		//查询第一页还是更新下一页
		if (first) {
			// For example, once a result reports 2 pages, non-first calls load pages 1 and 2. The
			// next call raises pageNum to 3, which exceeds 2, so it returns without searching.
			pageNum = 0;
		} else {
			pageNum++;
		}
		//如果没有更多
		if (pageNum > maxPageCount) {
			// Returns before the progress view is shown, so the current list stays visible.
			return;
		}
		//设置要查看的页码
		poiQuery.setPageNum(pageNum);
		// Each call replaces poiQuery; the callback compares result queries against it to drop
		// stale responses.
		poiSearch = new PoiSearch(this, poiQuery);
		//发起检索前需设置检索监听者
		poiSearchListener.setClearExisting(first);
		poiSearch.setOnPoiSearchListener(poiSearchListener);
		//设置周边搜索的中心点以及半径，此处的距离单位为米
		if (latLonPoint != null) {
			// Limits the search to a 10000 m radius around the point; with a null point only the
			// city narrows it.
			poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, 10000, true));
		}
		//异步地在 PoiItem 列表维度进行位置的检索
		poiSearch.searchPOIAsyn();
		
		//先显示一个“进度条”
		poiListWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.progress);
	}

	/**
	 * poi搜索事件处理。
	 * 
	 */
	class PoiSearchCallback implements PoiSearch.OnPoiSearchListener {

		/**
		 * 是否清空原有数据（true 表示清空；false 表示不情况，仅在原始数据结尾追加）
		 */
		private boolean clearExisting;

		public void setClearExisting(boolean clearExisting) {
			this.clearExisting = clearExisting;
		}
		
		/**
		 * Only result code 1000 counts as success; any other code is shown as a formatted error
		 * that includes the code.
		 */
		@Override
		public void onPoiSearched(PoiResult result, int resultcode) {
			if (resultcode == 1000) {
				// A usable result needs a non-null query. maxPageCount is updated from it even
				// when a newer query has replaced poiQuery.
				boolean validResult = result != null && result.getQuery() != null;
				
				// 搜索ok了
				if(validResult) {
					//用于翻页的页码数
					maxPageCount = result.getPageCount();
					
					//只处理最近一次查询的结果
					if (result.getQuery().equals(poiQuery)) {
						
						// 设置为真的结果列表
						poiListWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.data);
						
						//原有数据
						List<PoiItem> items = poiListWrapper.getPoiList();
						// When the list is replaced, selectedPoi is put back first so the chosen
						// position stays at the top.
						if (clearExisting && items != null) {
							items.clear();
							
							if (selectedPoi != null) {
								items.add(0, selectedPoi);
							}
						}
						
						//添加POI二项目
						items.addAll(result.getPois());
						// Scrolls to the top so the newly placed selectedPoi is in view.
						if (poiListWrapper.getPoiAdapter() != null) {
							poiListWrapper.refreshList();
							poiListWrapper.getPoiAdapter().scrollToPosition(0);
						}
					}
				} else {
					// 结果为空
					poiListWrapper.showMessage(Translator.translate(GetLocationActivity.this, "location_no_valid_result"));
				}
			} else {
				// 错误
				poiListWrapper.showMessage(Translator.formatText(GetLocationActivity.this,
						"location_search_error_code_format", resultcode));
			}
		}

		@Override
		public void onPoiItemSearched(PoiItem item, int rCode) {
		}
	}

	@Override
	protected void setupListeners() {
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

			@Override
			public void onCameraChangeFinish(CameraPosition position) {
				// Only a settled move that a location fix precedes and that counts as user-driven
				// leads to a reverse geocode of the new center and the pin bounce.
				if (locationHelper.getLastLocation() != null && position != null && mapUserTouched) {
					myLocationButton.setImageResource(R.drawable.chatting_location_gps_black);
					zoomLevel = position.zoom;// 记住缩放层级
					LatLng latLng = position.target;

					//得到新的屏幕中心指时的位置，进行逆编码查询
					requestRegeocode(latLng.latitude, latLng.longitude);
					
					//执行动画
					startPinAnimation();
				}

				// A programmatic move after a reset only re-arms the flag. For example,
				// handleLocated clears it, its camera move finishes with no geocode and sets it
				// true, and the user's next drag is then geocoded.
				if (!mapUserTouched) {
					mapUserTouched = true;
				}
			}

			@Override
			public void onCameraChange(CameraPosition arg0) {
			}
		});

		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// A tap on the map counts as user interaction, so the next settled move is
				// reverse-geocoded.
				mapUserTouched = true;
			}
		});

		// 搜索结果回调
		poiSearchListener = new PoiSearchCallback();
		
		// 逆编码代码回调
		geocodeListener = new GeocodeSearch.OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int i) {
				Log.w(TAG, ">>>>>>>>>>> onRegeocodeSearched 返回了，i=" + i);
				// 1000 is treated as success; a null result shows the empty message, and other
				// codes show the error code.
				if (i == 1000) {
					if (result != null) {
						// 设置为真的结果列表
						poiListWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.data);

						// The reverse-geocoded address becomes the new top entry. The nearby POIs
						// come from the regeocode result, not from a separate POI search.
						selectedPoi = LocationUtils.createRegeocodePoi(GetLocationActivity.this, result);

						List<PoiItem> items = poiListWrapper.getPoiList();
						if(items != null){
							items.clear();
						}
						// 这位位置POI集合更新
						items.addAll(result.getRegeocodeAddress().getPois());
						// 将“当前位置”显示在最頂上
						if (selectedPoi != null) {
							items.add(0, selectedPoi);
						}
						// 刷新UI列表
						poiListWrapper.refreshList();
						// 滚动到頂上
						poiListWrapper.getPoiAdapter().scrollToPosition(0);
					} else{
						// 结果为空
						poiListWrapper.showMessage(Translator.translate(GetLocationActivity.this, "location_empty_result"));
					}
				} else {
					// 错误
					poiListWrapper.showMessage(
							Translator.formatText(GetLocationActivity.this, "location_search_error_code_format", i));
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int i) {
				// 当前逆编码不需要实现此方法
			}
		};

		// 列表点击事件
		poiListWrapper.getPoiAdapter().setItemClickCallback(new ItemClickCallback() {
			
			// Clearing mapUserTouched keeps the camera move from reverse-geocoding and replacing
			// the list being browsed. Any failure, such as a bad position or a missing coordinate,
			// is logged and shown as a toast.
			@Override
			public void onItemClick(int position) {
				try {
					mapUserTouched = false;
					myLocationButton.setImageResource(R.drawable.chatting_location_gps_black);
					PoiItem item = poiListWrapper.getPoiList().get(position);
					animateCameraTo(item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude());
				} catch (Exception e) {
					Log.w(TAG, e);
					Toast.makeText(GetLocationActivity.this,
							Translator.translate(GetLocationActivity.this, "location_no_valid_result"), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		
		// UI 按钮点击事件
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<PoiItem> items = poiListWrapper.getPoiList();
				switch (v.getId()) {
				// 顶部左边
				case R.id.widget_title_left_generalBtn:
					// Request code 1014 is matched in onActivityResult.
					startActivityForResult(new Intent(GetLocationActivity.this, SearchLocationActivity.class),
							1014);
					break;
				// 底部定位
				case R.id.chatting_get_location_activity_iv_back_myself_location:
					// The icon turns red while returning to the fix; a user map move or a list
					// click sets it back to black.
					myLocationButton.setImageResource(R.drawable.chatting_location_gps_red);
					// With no fix yet, locating starts and the helper's callback later runs
					// handleLocated; otherwise the last fix is reused at once.
					if (locationHelper.getLastLocation() == null) {
						// 开始地址定位
						locationHelper.startLocating();
					} else {
						handleLocated();
					}
					break;
				// 顶部右边
				case R.id.widget_title_right_generalBtn:
					// The location to send is taken from the adapter's current selection.
					final LocationMeta locationMeta = poiListWrapper.getPoiAdapter().getLocationMeta();

					Log.w(TAG, "【位置截图】AAAAAA");
					// 得到截图预览缩略图的指定文件名称
					final String prewviewFileName = LocationUtils.createPreviewFileName();

					locationMeta.setPrewviewImgFileName(prewviewFileName);
					// The red marker is hidden so the screenshot leaves it out. It is not shown
					// again because the screenshot callback finishes the activity.
					if (prewviewFileName != null) {
						// 【重要】先隐藏掉当前用于表示选中点的“小红点”marker，
						// 之后再对地图截图时就不会多显示这个小红点图标了
						currentMarker.setVisible(false);

						// The screenshot arrives asynchronously, and the result intent and finish
						// happen inside the callback. When no file name is produced, nothing is
						// returned and the activity stays open.
						aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {

							@Override
							public void onMapScreenShot(Bitmap bitmap) {

							}

							// Only the two-argument variant does any work.
							@Override
							public void onMapScreenShot(Bitmap bitmap, int status) {
								Log.w(TAG, "【位置截图】BBBBB");
								// 保存并返回处理后的文件
								Object[] obj = LocationUtils.saveMapScreenShot(bitmap, status,
										locationMeta.getLocationTitle(), prewviewFileName);

								if (obj != null) {
									// The save result is read as a pair: element 0 is the success
									// flag and element 1 is the saved File.
									boolean isShotSuccess = (boolean) obj[0];
									File file = (File) obj[1];

									if (isShotSuccess) {
										// Broadcasts the preview file name, then uploads the file
										// using the application instance as context.
										if (file != null) {
											// 广播通知预览图文件名
											BroadcastHelper.sendPreviewImageBroadcast(GetLocationActivity.this, file.getName());
											// 执行上传处理
											new LocationUtils.UploadTask(MyApplication.getInstance())
													.execute(file.getAbsolutePath(), file.getName());
										} else {
											Log.w(TAG,
													"【位置截图-onMapScreenShot】saveMapScreenShot()方法返回的File对象是空，预览图上传无法继续。");
										}
									} else {
										Log.w(TAG, "【位置截图-onMapScreenShot】截图保存文件失败，预览图上传无法继续。");
									}

								} else {
									Log.w(TAG,
											"【位置截图-onMapScreenShot】saveMapScreenShot()方法的返回结果为空，预览图上传无法继续。");
								}

								// 把当前位置信息模型返回给调用者
								Intent intent = new Intent();
								// The location is returned even when saving or uploading the
								// preview failed; only the preview file name may then refer to
								// nothing.
								intent.putExtra("selected_location", locationMeta);
								setResult(RESULT_OK, intent);
								Log.w(TAG, "【位置截图】DDDDDD-x");
								GetLocationActivity.this.finish();
								Log.w(TAG, "【位置截图】EEEEEE-x");
							}
						});
					} else {
						Log.w(TAG, "【位置截图-onMapScreenShot】生成的fileName为空，位置预览图无法成功保存哦！");
					}

					// Logged right after the screenshot is requested, before its callback runs.
					Log.w(TAG, "【位置截图】CCCCC");
					break;
				default:
					break;
				}
			}
		};

		searchButton.setOnClickListener(clickListener);
		myLocationButton.setOnClickListener(clickListener);
		sendButton.setOnClickListener(clickListener);
	}

	/**
	 * No server data is loaded here; the base class's load hooks are left empty.
	 */
	@Override
	protected DataFromServer doLoad(String... args) {
		return null;
	}

	@Override
	protected void onDataLoaded(Object data) {

	}

	/**
	 * Handles only request 1014 with non-null data. The POI from "searchInfo" becomes selectedPoi,
	 * the map moves to it, and page 0 of nearby POIs is loaded around it. The city comes from the
	 * last fix, or is empty without one. Exceptions are logged and otherwise ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			switch (requestCode) {
			case 1014: {
				try {

					selectedPoi = (PoiItem) data.getParcelableExtra("searchInfo");
					if (selectedPoi != null) {
						// 地图重置为“非手动拖动状态”
						mapUserTouched = false;
						// 地址定位到当前点
						AMapLocation lastLocation = locationHelper.getLastLocation();
						searchPois(true, "", lastLocation != null ? lastLocation.getCity() : "", selectedPoi.getLatLonPoint());
						animateCameraTo(selectedPoi.getLatLonPoint().getLatitude(), selectedPoi.getLatLonPoint().getLongitude());
					}
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		finish();
	}
	
	/**
	 * activity声明周期方法
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locating starts only from the permission-granted observer.
		requestLocationPermission();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is stopped before it is released, and the map view is destroyed along with
		// the activity.
		locationHelper.stop();
		mapView.onDestroy();
		poiSearch = null;

		locationHelper.release();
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

}
