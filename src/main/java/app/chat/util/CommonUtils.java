/*
 * Gathers static helpers used across the chat code: an error dialog posted to the main thread,
 * date and time readers, a cache directory lookup, checks on the logged-in user's uid, a locale
 * test, an ignorable-code test and a custom-layout toast. Several helpers read the current user
 * through MyApplication's app helper, so they rely on that singleton being set up. The error
 * dialog hands its button click to ErrorDialogClickListener, which logs the user out.
 */
package app.chat.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import common.ArrayUtils;
import executor.BackgroundExecutor;

/**
 * 通用辅助工具集合.
 */
public abstract class CommonUtils {

    public static final String TAG = CommonUtils.class.getSimpleName();

    public static void showUnrecoverableErrorDialog(final Context ctx) {
        // Posting to a Handler on the main Looper lets callers on any thread show the dialog; any
        // exception while building or showing it is only logged.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    final DialogInterface.OnClickListener positiveButtonListener = new ErrorDialogClickListener(ctx);

                    new AlertDialogs.AlertDialogBuilder(ctx)
                            .setTitle(ctx.getResources()
                                    .getString(R.string.general_prompt))
                            .setMessage("很遗憾，出现不可恢复故障，请退出APP后再试。")
                            .setPositiveButton(ctx.getResources()
                                            .getString(R.string.general_ok),
                                    positiveButtonListener).show();
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        });
    }

    /**
     * 得到当前日期，格式为：yyyy-MM-dd
     *
     * @return 当前日期
     */
    public static String getCurrentDate() {
        // A new SimpleDateFormat per call avoids sharing a formatter across threads; it uses the
        // default time zone, so the result is the local date as a four-digit year, two-digit month
        // and two-digit day.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date());
    }

    /**
     * 返回默认的缓存路径
     *
     * @return
     */
    public static File getDefaultCacheDir() {
        // Uses the application singleton rather than a caller context, so no activity is needed.
        return getAppCacheDir(MyApplication.getInstance());
    }

    /**
     * 返回应用的缓存目录（Context.getExternalCacheDir()可用时返回它；否则返回Context.getCacheDir()） .
     *
     * @param ctx
     * @return
     */
    public static File getAppCacheDir(Context ctx) {
        try {
            // The external cache directory is null when shared storage is unavailable, so the
            // internal cache directory is the fallback.
            File cacheDir = ctx.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = ctx.getCacheDir();
            }

            return cacheDir;
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;// 上面如果都出错了，只好返回null了
        }
    }

    /**
     * 获取当前登录用户的用户识别码。
     *
     * @return 当前登录用户的用户识别码，如果用户没有登录，则返回空字符串
     */
    public static String getCurrentUserUid() {
        UserEntity lu = MyApplication.getInstance().getAppHelper().getCurrentUser();
        if (lu != null)
            return lu.getUser_uid();
        // An empty uid stands for "no user logged in", so callers must not treat it as a real id.
        return "";
    }

    /**
     * 得到当前时间戳.
     *
     * @return 当前时间戳
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * 判断当前登录的用户的uid是否在给定的list中被找到（list中含有"0"时也视为找到）.
     *
     * @param uidGroupList 一个uid list
     * @return true表示找到了，否则false
     */
    public static boolean isUidInList(String[] uidGroupList) {
        try {
            // If no user is logged in, getCurrentUser() returns null and this line throws; the
            // catch turns that into false.
            String currentUid = MyApplication.getInstance().getAppHelper()
                    .getCurrentUser().getUser_uid();
            // A "0" entry matches every user; otherwise the current uid must appear in the list.
            // E.g. {"0"} gives true, and {"12","34"} gives true only when the uid is "34".
            return !ArrayUtils.contains(uidGroupList,
                    "0") ? ArrayUtils.contains(uidGroupList,
                    currentUid) : true;
        } catch (Exception e) {
            Log.w(TAG, e);
            return false;
        }
    }

    /**
     * 是否中文语言环境。
     *
     * @return
     */
    public static boolean isChineseLocale() {
        String lang = Locale.getDefault().getLanguage();          // 当前语言简码
        System.out.println("[DEBUG] 此设备的语言是(getLanguage)："+lang);

        // True only when the language code is "zh" in any case and RegionChecker.isChina() also
        // returns true.
        return lang != null && lang.equalsIgnoreCase("zh") && RegionChecker.isChina();
    }

    /**
     * 辅助函数：判断协议中的optCode是否是一个被忽略的不需要提示的optCode.
     *
     * @param optCode
     * @return
     */
    public static boolean isIgnoredErrorCode(String optCode) {
        // Exactly three codes are ignored; a null optCode gives false because equals is called on
        // the literal.
        return "10000".equals(optCode) || "400069".equals(optCode)
                || "400070".equals(optCode);
    }

    /**
     * 以自定义的布局弹出一条Toast.
     *
     * @param ctx      上下文对象
     * @param okOrFail true则弹出绿色打钩小图标的ok消息，反之弹出红色打叉小图标的error消息
     * @param resId    toast的消息内容的字符串资源id
     * @param duration 显示的时长
     */
    public static void showToastRes(Context ctx, boolean okOrFail, int resId, int duration) {
        // ctx.getString throws if resId is not a valid string resource.
        showToastText(ctx, okOrFail, ctx.getString(resId), duration);

    }

    public static void showToastText(Context ctx, boolean okOrFail, String message, int duration) {
        // The layout must contain both ids looked up below, or findViewById returns null and the
        // setters throw.
        View v = LayoutInflater.from(ctx).inflate(
                R.layout.common_toast, null);
        TextView text = (TextView) v.findViewById(R.id.common_toast_text);
        text.setText(message);
        ImageView icon = (ImageView) v
                .findViewById(R.id.common_toast_icon);
        icon.setImageResource(okOrFail ? R.drawable.dx_toast_icon_ok
                : R.drawable.dx_toast_icon_error);

        // The Toast shows the inflated view centred with zero offsets; duration is passed through
        // unchanged, e.g. Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast toast = new Toast(ctx);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.setView(v);

        toast.show();
    }
}
