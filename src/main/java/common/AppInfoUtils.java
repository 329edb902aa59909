/*
 * Static helpers that wrap Android services and media APIs: keyboard, clipboard, browser launch,
 * gallery save, video metadata, file MD5 and display formatting. Several methods only forward to
 * another, so formatMsgCount, isValidEmail, hideSoftInput and saveToAlbum change when their
 * targets change. The media and file helpers catch failures, log a warning and return false, 0 or
 * null. The keyboard, clipboard and browser helpers let platform exceptions through.
 */
package common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 应用与系统相关的小工具：软键盘、剪贴板、浏览器、相册、视频信息、文本格式化。
 */
public class AppInfoUtils {

    private static final String TAG = AppInfoUtils.class.getSimpleName();

    /**
     * loadLabel returns a CharSequence, and String.valueOf turns it into plain text.
     */
    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getString(Context context, int resId, Object... args) {
        // args fill the resource's format placeholders; formatString below does exactly the same.
        return context.getString(resId, args);
    }

    public static String formatString(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }

    /**
     * 未读数文本：0 及以下为空串，超过 99 显示 "99+"
     */
    public static String formatUnreadCount(int count) {
        // For example, 0 or -3 gives "", 42 gives "42", and 100 gives "99+".
        if (count <= 0) {
            return "";
        }
        return count > 99 ? "99+" : String.valueOf(count);
    }

    public static String formatMsgCount(int count) {
        return formatUnreadCount(count);
    }

    /**
     * 秒数显示为 mm:ss，满一小时为 h:mm:ss
     */
    public static String formatDuration(int seconds) {
        // For example, 3725 gives h=1, m=2, s=5 and so "1:02:05", while 59 gives "00:59".
        // Locale.ROOT keeps ASCII digits whatever the device locale.
        int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%02d:%02d", m, s);
    }

    public static boolean isEmail(String text) {
        // Null returns false. Otherwise the whole text must match Android's email pattern, so
        // surrounding spaces make it fail.
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isValidEmail(String text) {
        return isEmail(text);
    }

    public static void showKeyboard(Context context, View view) {
        // Focus comes first because showSoftInput expects the view to hold focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view is skipped here, whereas showKeyboard dereferences its view. Flag 0 hides
        // the keyboard however it was shown.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftInput(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void copyText(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // Replaces the whole primary clip with a single plain-text item labelled "text".
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    public static void openWithBrowser(Activity activity, String url) {
        // Nothing catches here, so if no app can handle the URL, ActivityNotFoundException reaches
        // the caller.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * 以 JPEG 存入系统相册，成功返回 true
     */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        // The display name comes from the current time in milliseconds.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            // insert creates the gallery entry before any bytes are written; a null Uri means the
            // provider did not create it.
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                // Quality 100 is the highest JPEG setting. false comes from either a null stream
                // or a failed compress. try-with-resources closes the stream in both cases.
                return out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (Exception e) {
            Log.w(TAG, "saveImageToGallery failed", e);
            return false;
        }
    }

    public static boolean saveToAlbum(Context context, Bitmap bitmap) {
        return saveImageToGallery(context, bitmap);
    }

    /**
     * 视频时长（毫秒），读不出时为 0
     */
    public static long getVideoDuration(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is milliseconds as text. A missing key gives 0, and
            // non-numeric text throws NumberFormatException, which the catch turns into 0.
            return duration == null ? 0L : Long.parseLong(duration);
        } catch (Exception e) {
            Log.w(TAG, "getVideoDuration failed: " + filePath, e);
            return 0L;
        } finally {
            // release runs in finally on every path. Its own exceptions are swallowed so they
            // cannot replace the value being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 视频第一帧，读不出时为 null
     */
    public static Bitmap getVideoFirstFrame(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // Asks for the frame at time 0 microseconds; with no option given, the retriever picks
            // the nearest sync frame.
            return retriever.getFrameAtTime(0);
        } catch (Exception e) {
            Log.w(TAG, "getVideoFirstFrame failed: " + filePath, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 文件内容的 MD5（小写十六进制），读不出时为 null
     */
    public static String getFileMd5(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 8 KB chunks, so large files are hashed without loading them whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x on a signed byte prints its two unsigned hex digits, so the result is 32
                // lowercase characters.
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "getFileMd5 failed: " + filePath, e);
            return null;
        }
    }
}
