/*
 * Reads and writes app settings in one private SharedPreferences file. Most get and put helpers
 * prefix the key with the current user's uid, so each logged-in user keeps separate values, and a
 * logged-out user falls back to the bare key. Login info and the last login uid use fixed keys
 * without that prefix and are shared across users. Drafts, tone switches, invite switches and the
 * last record time build their keys on these helpers, adding a type, chat id or group id.
 */
package app.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selvanor.chat.http.logic.dto.UserEntity;

public abstract class PreferencesToolkits {

    private final static String TAG = PreferencesToolkits.class.getSimpleName();

    /**
     * 获取偏好设置.
     *
     * @param ctx
     * @param isEncryptData 是否为敏感数据（当前未使用）
     * @return
     */
    public static SharedPreferences getPreferences(Context ctx,
                                                    boolean isEncryptData) {
        return ctx.getSharedPreferences("__sharedpreferences__", Context.MODE_PRIVATE);

    }

    public static boolean getBooleanPref(Context ctx, String key, boolean defaultValue) {
        // The stored key is uid plus key, e.g. uid "42" with "__app_m_t__" reads "42__app_m_t__".
        return getPreferences(ctx, false).getBoolean(getCurrentUserUid() + key, defaultValue);
    }

    private static String getCurrentUserUid() {
        UserEntity lu = MyApplication.getInstance().getAppHelper().getCurrentUser();
        if (lu != null)
            return lu.getUser_uid();
        // Returning an empty string makes prefixed keys fall back to the shared bare key when
        // nobody is logged in.
        return "";
    }

    public static long getLongPref(Context ctx, String key, long defaultValue) {
        return getPreferences(ctx, false).getLong(getCurrentUserUid() + key, defaultValue);
    }

    public static String getStringPref(Context ctx, String key, String defaultValue) {
        return getPreferences(ctx, false).getString(getCurrentUserUid() + key, defaultValue);
    }

    /**
     * 从偏好设置中查找聊天草稿文本.
     */
    public static String getDraft(Context ctx, int type, String chatId) {
        // getStringPref adds the uid prefix, which matches the key saveDraft writes.
        final String _k = buildDraftKey(type, chatId);
        return getStringPref(ctx, _k, "");// 默认“没有草稿”
    }

    /**
     * 获取偏好设置中保存的登录信息。
     *
     * @return
     */
    public static LoginInfoToSave getLoginInfo(Context ctx) {
        String infoJson = getPreferences(ctx, true).getString(
                "__app_l_n__", null);
        // Returns null when nothing is stored; otherwise the stored JSON text is parsed.
        return infoJson == null ? null : LoginInfoToSave.fromJSON(infoJson);
    }


    public static long getLastRecordTime(Context ctx) {
        return getLongPref(ctx, "__l_f_r_t__", 0);
    }

    public static String getLastLoginUid(Context context)
    {
        // This key has no uid prefix, so the value holds across user switches; it is null if never
        // saved or if it was cleared.
        return getPreferences(context, false).getString("__last_login_uid__", null);
    }

    /**
     * 是否启用消息提示音。
     */
    public static boolean isMessageToneEnabled(Context ctx) {
        return getBooleanPref(ctx, "__app_m_t__", true);
    }

    /**
     * 仅针对群/论坛聊天，是否启用消息提示音。
     */
    public static boolean isChatMessageToneEnabled(Context ctx, String gid) {
        // gid is concatenated directly, so a null gid reads a key ending in "null".
        return getBooleanPref(ctx, "__g_m_t__"+gid, true);
    }
    
    /**
     * 是否接受群邀请通知，true表示接受，反之。
     * @param ctx
     * @param gid
     * @return
     */
    public static boolean isGroupInviteNotifyEnabled(Context ctx, String gid){
    	return getBooleanPref(ctx, "__g_i_s_n__" + gid, true);
    }

    public static void saveLoginInfo(Context ctx,
                                     LoginInfoToSave loginName) {
        SharedPreferences.Editor editor = getPreferences(ctx, true)
                .edit();
        editor.putString("__app_l_n__", loginName == null ? null
                : LoginInfoToSave.toJSON(loginName));     // 如果loginName = null，则做存入null值处理
        // commit writes synchronously, so the value is on disk when this returns.
        editor.commit();
    }

    /**
     * 保存最近成功登录的用户识别码.
     */
    public static void saveLastLoginUid(Context ctx, String userUid) {
        // Null or empty uids are ignored, leaving any earlier value in place.
        if (userUid != null && !userUid.isEmpty()) {
            SharedPreferences.Editor editor = getPreferences(ctx, true).edit();
            editor.putString("__last_login_uid__", userUid);
            editor.commit();
            Log.d(TAG, "[PreferencesToolkits] 已保存最近登录用户UID: " + userUid);
        }
    }

    /**
     * 清除最近登录的用户识别码.
     */
    public static void clearLastLoginUid(Context ctx) {
        SharedPreferences.Editor editor = getPreferences(ctx, true).edit();
        editor.remove("__last_login_uid__");
        editor.commit();
        Log.d(TAG, "[PreferencesToolkits] 已清除最近登录用户UID");
    }

    /**
     * 保存各类偏好数据到偏好设置中。
     *
     * @param ctx
     * @param key
     * @param value
     */
    public static void putLongPref(Context ctx, String key, long value) {
        SharedPreferences.Editor editor = getPreferences(ctx, true)
                .edit();
        // Uses the same uid prefix as getLongPref, so the value is readable only while the same
        // user is logged in.
        editor.putLong(getCurrentUserUid() + key, value);
        editor.commit();
    }

    /**
     * 保存各类偏好数据到偏好设置中。
     *
     * @param ctx
     * @param key
     * @param value
     */
    public static void putStringPref(Context ctx, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(ctx, true)
                .edit();
        editor.putString(getCurrentUserUid() + key, value);
        editor.commit();
    }

    /**
     * 保存各类偏好数据到偏好设置中。
     *
     * @param ctx
     * @param key
     * @param value
     */
    public static void putBooleanPref(Context ctx, String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences(ctx, true)
                .edit();
        editor.putBoolean(getCurrentUserUid() + key, value);
        editor.commit();
    }

    /**
     * 设置是否自动登录。
     *
     * @param ctx
     * @param autoLogin true表示自动登录，反之。
     */
    public static void setAutoLogin(Context ctx, boolean autoLogin) {
        try {
            LoginInfoToSave l = getLoginInfo(ctx);// 先取出保存的登录信息
            // If nothing is saved, l stays null and the save below writes null back, so this never
            // creates login info.
            if (l != null) {
                l.setAutoLogin(autoLogin);// 找到，则更新该参数
            }
            saveLoginInfo(ctx, l);// 保存回去
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * 保存聊天草稿文本到偏好设置中去.
     *
     * @param ctx
     * @param chatId
     * @param content
     */
    public static void saveDraft(Context ctx, int type, String chatId, String content) {
        final String _k = buildDraftKey(type, chatId);
        SharedPreferences.Editor editor = getPreferences(ctx, true)
                .edit();
        if (content == null || content.length() == 0) {
            // The uid prefix is added by hand here, matching what getStringPref does for getDraft.
            editor.remove(getCurrentUserUid() + _k);//移除掉它（要保存的草稿也是空，节省空间）
        } else {
            editor.putString(getCurrentUserUid() + _k, content);
        }
        // apply writes asynchronously, unlike the commit used by the other setters, so it does not
        // block the caller.
        editor.apply();
    }

    /**
     * 仅针对群/论坛聊天会话，设置是否启用新消息提示音。
     *
     * @param ctx
     * @param msgTone true表示启用声音提示，反之。
     */
    public static void setChatMessageTone(Context ctx, boolean msgTone, String gid) {
        putBooleanPref(ctx, "__g_m_t__" + gid, msgTone);
    }

    
    /**
     * 设置是否接收群邀请的推送消息。
     *
     * @param ctx
     * @param notify true表示启用，反之。
     */
    public static void setGroupInviteNotify(Context ctx, boolean notify, String gid) {
        putBooleanPref(ctx, "__g_i_s_n__" + gid, notify);
        Log.d(TAG, "............. 正在设置 __g_i_s_n__" + gid + "的值："+notify);
    }
    
    
    public static void saveLastRecordTime(Context ctx, long lastTime){
    	// Stored per user, so getLastRecordTime returns 0 for a user who never saved a value.
    	putLongPref(ctx, "__l_f_r_t__", lastTime);
        Log.d(TAG, "............. 正在设置 __l_f_r_t__的值："+lastTime);
    }
    
    private static String buildDraftKey(int type, String chatId) {
        // A null chatId maps to empty text so readers and writers form the same key, e.g. type 1
        // with chatId "g7" gives "__chat_draft_text__1_g7".
        return "__chat_draft_text__" + type + "_" + (chatId == null ? "" : chatId);// 保持key编码一致性
    }
}
