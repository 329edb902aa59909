/*
 * Static helpers for location messages: URLs for preview and static map images, PoiItem models
 * built from a fix or a reverse-geocode result, and saving and uploading map screenshots. It also
 * holds locationStatus, one static value shared by every caller.
 */
package location;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.selsatec.chat.R;

import java.io.File;

import app.chat.paste.FileDownloader;
import app.config.AppConfig;
import media.BitmapSaver;

/**
 * 位置相关的工具方法：位置消息的地图图片地址、位置POI模型、地图截图的保存与上传。
 */
public class LocationUtils {

    /**
     * 发送方上传的地图截图（位置消息的预览图）的下载地址。
     */
    public static String getLocationImageUrl(Context context, String previewFileName, boolean needDump) {
        return FileDownloader.buildDownloadUrl(context, previewFileName, needDump);
    }

    /**
     * 没有截图时按经纬度取的静态地图图片地址（本机服务器）。
     */
    public static String getStaticMapUrl(Context context, double longitude, double latitude) {
        // Coordinates are put in longitude-then-latitude order, for example
        // StaticMap?location=116.4,39.9.
        return AppConfig.serverBaseUrl + "StaticMap?location=" + longitude + "," + latitude;
    }

    private final static String TAG = LocationUtils.class.getSimpleName();

    /**
     * 选择位置页面的当前状态：大于等于0时为列表中被选中的位置序号，小于0表示没有可发送的位置。
     */
    private static int locationStatus = -1;

    public static int getLocationStatus() {
        return locationStatus;
    }

    public static void setLocationStatus(int status) {
        locationStatus = status;
    }

    /**
     * 由定位结果创建代表“当前位置”的POI模型。
     */
    public static PoiItem createLocationPoi(Context context, AMapLocation location) {
        if (location == null) {
            return null;
        }
        // Falls back to the localized "current position" string when the fix has no POI name.
        String title = !TextUtils.isEmpty(location.getPoiName()) ? location.getPoiName()
                : context.getString(R.string.location_current_position);
        PoiItem item = new PoiItem("location", new LatLonPoint(location.getLatitude(), location.getLongitude()),
                title, location.getAddress());
        item.setCityName(location.getCity());
        return item;
    }

    /**
     * 由逆地理编码结果创建代表地图中心点的POI模型。
     */
    public static PoiItem createRegeocodePoi(Context context, RegeocodeResult result) {
        RegeocodeAddress address = result.getRegeocodeAddress();
        if (address == null || result.getRegeocodeQuery() == null) {
            return null;
        }
        // Null parts are skipped, so province "A", null city and district "C" give "AC".
        String snippet = (address.getProvince() == null ? "" : address.getProvince())
                + (address.getCity() == null ? "" : address.getCity())
                + (address.getDistrict() == null ? "" : address.getDistrict());
        String title = TextUtils.isEmpty(address.getFormatAddress())
                ? context.getString(R.string.location_current_position) : address.getFormatAddress();
        // The query point is used instead of an address field, so the POI sits where the map
        // centre was queried.
        PoiItem item = new PoiItem("regeocode", result.getRegeocodeQuery().getPoint(), title, snippet);
        item.setProvinceName(address.getProvince());
        item.setCityName(address.getCity());
        item.setAdName(address.getDistrict());
        return item;
    }

    /**
     * @return 位置预览图（地图截图）的文件名
     */
    public static String createPreviewFileName() {
        return "location_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * 把地图截图保存到聊天图片目录。
     *
     * @return {是否保存成功(Boolean), 保存的文件(File)}；没有截图时为null
     */
    public static Object[] saveMapScreenShot(Bitmap bitmap, int status, String locationTitle, String fileName) {
        if (bitmap == null) {
            return null;
        }
        Log.d(TAG, "地图截图（" + locationTitle + "），渲染状态：" + status);
        File file = new File(FileDownloader.getBaseDir() + fileName);
        // JPEG quality 90; the Boolean at index 0 is BitmapSaver's result, and the file is
        // returned even when saving failed.
        return new Object[]{BitmapSaver.saveJpeg(bitmap, 90, file), file};
    }

    /**
     * 在后台上传位置预览图：execute(本地路径, 文件名)。
     */
    public static class UploadTask {
        private final Context context;

        public UploadTask(Context context) {
            this.context = context;
        }

        public void execute(String filePath, String fileName) {
            Log.d(TAG, "上传位置预览图：" + filePath);
            // Uploads from the file's parent directory with a trailing "/" added, together with
            // the given file name, so fileName should match the saved file's name.
            FileDownloader.uploadFromDir(new File(filePath).getParent() + "/", fileName, false, null);
        }
    }
}
