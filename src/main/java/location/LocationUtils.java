package location;

import android.content.Context;

import app.chat.paste.FileDownloader;
import app.config.AppConfig;

/**
 * 位置消息的地图图片地址。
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
        return AppConfig.serverBaseUrl + "StaticMap?location=" + longitude + "," + latitude;
    }
}
