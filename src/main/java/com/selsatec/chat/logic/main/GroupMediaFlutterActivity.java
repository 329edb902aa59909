/*
 * Hosts a Flutter screen that shows one group's shared media and answers the Dart side's method
 * calls on a named channel. onCreate reads the group id and notice from the launch intent built by
 * createIntent. configureFlutterEngine then wires the channel so every call reaches onMethodCall.
 * Calls that need the network or the local chat database run one at a time on a background
 * executor, and their replies go back through the main-thread handler. Calls that open other
 * screens are posted straight to the main thread. Back presses ask Flutter first and close the
 * activity only when Flutter does not claim them.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.ChatImageBrowserActivity;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.chat.paste.FileDownloader;
import app.chat.util.ActivityIntents;
import app.config.AppConfig;
import app.finance.FinanceChannelHelper;
import app.search.MsgSummarySearchScope;
import app.upload.UploadPaths;

import chat.shortvideo.FileCacheUtils;
import chat.storage.GroupChatDao;

import video.VideoPlayerIntents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// 群多媒体 Flutter 页面宿主，使用 MethodChannel "com.selsatec.chat/groupmedia" 与 Flutter 端通信。
public class GroupMediaFlutterActivity extends FlutterActivity {

    /**
     * Set in configureFlutterEngine and null until then, which is why onBackPressed checks it
     * before use.
     */
    private MethodChannel channel;
    /**
     * Read from the launch intent in onCreate and null if the extra is absent;
     * returnGroupMediaContext sends "" in that case.
     */
    private String gid;
    private String notice;

    /**
     * Background tasks post their replies and screen launches here, so channel results and
     * startActivity run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs server and database tasks one at a time, in the order the calls arrive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // ===================== FlutterActivity 覆写 =====================

    @Override
    public String getDartEntrypointFunctionName() {
        // The engine starts this Dart function instead of the default main entry point.
        return "groupMediaMain";
    }

    @Override
    public boolean shouldDestroyEngineWithHost() {
        return true;
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Registers a second channel on the same engine; its context supplier returns this
        // activity each time it is asked.
        FinanceChannelHelper.registerChannel(flutterEngine, () -> getActivityContext(), null);

        channel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/groupmedia"
        );
        // Every call on this channel is dispatched by method name in onMethodCall.
        channel.setMethodCallHandler((call, result) -> onMethodCall(call, result));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // The extra keys must match the ones written in createIntent.
            gid = intent.getStringExtra("__gid__");
            notice = intent.getStringExtra("__notice__");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets queued tasks finish, so their posts to mainHandler can still run after the
        // activity is gone.
        executor.shutdown();
    }

    @Override
    public void onBackPressed() {
        if (channel != null) {
            // Flutter answers true when it handled the back press itself, for example by popping
            // its own route. Any other answer, an error or a missing handler all finish the
            // activity, so back never does nothing.
            channel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object obj) {
                    boolean consumed = obj instanceof Boolean && (Boolean) obj;
                    if (consumed) return;
                    mainHandler.post(() -> finish());
                }

                @Override
                public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                    mainHandler.post(() -> finish());
                }

                @Override
                public void notImplemented() {
                    mainHandler.post(() -> finish());
                }
            });
        } else {
            // Before the engine is configured there is no channel to ask, so back closes the
            // screen at once.
            finish();
        }
    }

    // ===================== MethodChannel 入口 =====================

    private void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getGroupMediaContext":
                returnGroupMediaContext(result);
                break;

            case "queryGroupMedia":
                String gidQ = call.argument("gid");
                String msgtypes = call.argument("msgtypes");
                Number cursorN = call.argument("cursor");
                // Dart integers can arrive as Integer or Long, so they are read as Number. A
                // missing cursor becomes 0 and a missing count becomes 50.
                long cursor = cursorN != null ? cursorN.longValue() : 0L;
                Number countN = call.argument("count");
                int count = countN != null ? countN.intValue() : 50;
                Log.d("GroupMediaFlutterAct", "queryGroupMedia: gid=" + gidQ + ", msgtypes=" + msgtypes + ", cursor=" + cursor);
                // Uses the gid sent with the call, not the gid field taken from the intent.
                executor.execute(() -> queryGroupMediaFromServer(gidQ, result, msgtypes, cursor, count));
                break;

            case "gotoMessage":
                String gidG = call.argument("gid");
                String fpG  = call.argument("fingerprint");
                Log.d("GroupMediaFlutterAct", "gotoMessage: gid=" + gidG + ", fp=" + fpG);
                // Without both a group id and a fingerprint there is nothing to jump to, so Dart
                // gets null at once and no chat opens.
                if (gidG == null || gidG.isEmpty() || fpG == null || fpG.isEmpty()) {
                    result.success(null);
                    return;
                }
                executor.execute(() -> gotoMessage(gidG, fpG, result));
                break;

            case "removeGroupMaterial":
                String gidMm = call.argument("gid");
                String fp    = call.argument("fingerprint");
                // Arguments go through unchecked; a null gid or fingerprint is passed to the
                // server request as is.
                executor.execute(() -> removeGroupMaterialOnServer(gidMm, fp, result));
                break;

            case "playVideo":
                String pfn  = call.argument("fileName");
                String pmd5 = call.argument("fileMd5");
                Log.d("GroupMediaFlutterAct", "playVideo: fileName=" + pfn + ", md5=" + pmd5);
                // A missing file name ends the call with null, while a missing md5 is still passed
                // on.
                if (pfn == null || pfn.isEmpty()) {
                    result.success(null);
                    return;
                }
                mainHandler.post(() -> playVideo(pfn, pmd5, result));
                break;

            case "openFile":
                String ofn = call.argument("fileName");
                String omd = call.argument("fileMd5");
                Number olen = call.argument("fileLength");
                long fileLen = olen != null ? olen.longValue() : 0L;
                Log.d("GroupMediaFlutterAct", "openFile: fileName=" + ofn + ", md5=" + omd + ", len=" + fileLen);
                mainHandler.post(() -> openFile(ofn, omd, fileLen, result));
                break;

            case "previewImages":
                List<String> imgFns = call.argument("fileNames");
                Number idxN = call.argument("index");
                int startIdx = idxN != null ? idxN.intValue() : 0;
                Log.d("GroupMediaFlutterAct", "previewImages: count=" + (imgFns != null ? imgFns.size() : 0) + ", index=" + startIdx);
                mainHandler.post(() -> previewImages(imgFns, startIdx, result));
                break;

            case "close":
                // The finish is posted, so the success reply reaches Dart before the activity
                // tears down.
                mainHandler.post(() -> finish());
                result.success(null);
                break;

            default:
                result.notImplemented();
        }
    }

    // ===================== 通道方法实现 =====================

    private void returnGroupMediaContext(@NonNull MethodChannel.Result result) {
        // Missing gid and notice become "" so the Dart side always receives strings for these two
        // keys.
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("gid", gid != null ? gid : "");
        ctx.put("notice", notice != null ? notice : "");

        String groupName = "";
        try {
            // A lookup failure, including one caused by a null gid, is only logged, and groupName
            // stays "".
            GroupEntity ge = MyApplication.getInstance().getAppHelper().getGroupCache().findGroup(gid);
            if (ge != null && ge.getG_name() != null) {
                groupName = ge.getG_name();
            }
        } catch (Exception e) {
            Log.w("GroupMediaFlutterAct", "getGroupMediaContext: 取群名失败", e);
        }
        ctx.put("groupName", groupName);

        UserEntity me = MyApplication.getInstance().getAppHelper().getCurrentUser();
        String localUid = (me != null && me.getUser_uid() != null) ? me.getUser_uid() : "";
        ctx.put("localUid", localUid);

        // Local cache folders and their download roots are sent together, so Flutter can check for
        // a local copy before falling back to a download URL.
        String localImageDir = FileDownloader.getImageDir();
        ctx.put("localImageDir", localImageDir != null ? localImageDir : "");
        ctx.put("imageDownloadRoot", AppConfig.binaryDownloadUrl);

        String localVideoThumbDir = FileCacheUtils.getThumbDir();
        ctx.put("localVideoThumbDir", localVideoThumbDir != null ? localVideoThumbDir : "");
        ctx.put("videoThumbDownloadRoot", AppConfig.shortVideoThumbDownloadUrl);

        ctx.put("isOwner", GroupCache.isGroupOwner(gid));

        // Runs on the thread that invoked the channel handler, so it replies directly rather than
        // through mainHandler.
        result.success(ctx);
    }

    /**
     * Runs on the executor. It replies {"success": true, "msgs": [...]} or {"success": false} when
     * there is no user, no gid, no usable server data or an exception.
     */
    private void queryGroupMediaFromServer(String gidQ, @NonNull MethodChannel.Result result, String msgtypes, long cursor, int count) {
        try {
            UserEntity me = MyApplication.getInstance().getAppHelper().getCurrentUser();
            if (me == null || gidQ == null || gidQ.isEmpty()) {
                mainHandler.post(() -> replyFailureNoSession(result));
                return;
            }

            // The type filter, cursor and count go through unchanged; paging is decided by the
            // server.
            DataFromServer dfs = HttpRestHelper.queryGroupMessagesBefore(gidQ, msgtypes, cursor, count);
            if (dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null) {
                mainHandler.post(() -> replyFailureNoServerData(result));
                return;
            }

            // Parsing happens on the worker thread. A malformed payload gives a shorter or empty
            // list, but the reply still reports success.
            List<Map<String, Object>> msgs = parseServerRowsToMaps((String) dfs.getReturnValue());
            mainHandler.post(() -> {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("success", true);
                resultMap.put("msgs", msgs);
                result.success(resultMap);
            });
        } catch (Exception e) {
            Log.e("GroupMediaFlutterAct", "queryGroupMedia failed", e);
            mainHandler.post(() -> replyFailureOnError(result));
        }
    }

    private void removeGroupMaterialOnServer(String gidMm, String fp, @NonNull MethodChannel.Result result) {
        try {
            DataFromServer dfs = HttpRestHelper.queryGroupMessageSource(gidMm, fp);
            // Counts as success only if the return value prints as exactly "1". An Integer 1 gives
            // "1" and passes, a null gives "null" and fails, and so does "true".
            boolean success = (dfs != null && dfs.isSuccess() && "1".equals(String.valueOf(dfs.getReturnValue())));
            mainHandler.post(() -> result.success(success));
        } catch (Exception e) {
            Log.e("GroupMediaFlutterAct", "removeGroupMaterial failed", e);
            mainHandler.post(() -> result.success(false));
        }
    }

    /**
     * Tries the local database first. On a miss it pulls the surrounding messages from the server
     * into the local database and looks again.
     */
    private void gotoMessage(String gidG, String fpG, @NonNull MethodChannel.Result result) {
        String anchorFp = resolveAnchorFpLocally(gidG, fpG);
        if (anchorFp == null) {
            Log.d("GroupMediaFlutterAct", "gotoMessage: 本地未命中 fp=" + fpG + "，走服务端 fallback 拉取上下文");
            pullAnchorContextFromServer(gidG, fpG);
            anchorFp = resolveAnchorFpLocally(gidG, fpG);
        }
        // If both lookups miss, the fingerprint Dart sent is used as the preload anchor anyway.
        final String preloadFp = anchorFp != null ? anchorFp : fpG;
        mainHandler.post(() -> openMessageInChat(gidG, preloadFp, result));
    }

    private void openFile(String ofn, String omd, long len, @NonNull MethodChannel.Result result) {
        try {
            // The viewer receives the file name together with the parent folder of the upload
            // directory path joined with that name.
            File file = new File(UploadPaths.getUploadDirPathSlash() + ofn);
            String path = file.getParent();
            Intent viewIntent = ActivityIntents.createBigFileViewerIntent(
                    GroupMediaFlutterActivity.this, ofn, path, omd, len, true);
            startActivity(viewIntent);
        } catch (Exception e) {
            Log.w("GroupMediaFlutterAct", "openFile failed", e);
        }
        // Dart gets null whether or not the viewer started; failures show only in the log.
        result.success(null);
    }

    private void previewImages(List<String> imgFns, int startIdx, @NonNull MethodChannel.Result result) {
        try {
            // A null or empty list opens nothing but still answers the call.
            if (imgFns != null && !imgFns.isEmpty()) {
                Intent intent = new Intent(this, ChatImageBrowserActivity.class);
                intent.putStringArrayListExtra("__chat_image_file_names__",
                        new ArrayList<>(imgFns));
                intent.putExtra("__chat_image_selected_index__", startIdx);
                intent.putExtra("__chat_image_need_dump__", false);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.w("GroupMediaFlutterAct", "previewImages failed", e);
        }
        result.success(null);
    }

    private void playVideo(String pfn, String pmd5, @NonNull MethodChannel.Result result) {
        try {
            // The player gets the resolved video path plus the parent folder of the cache root
            // joined with the file name.
            java.io.File file = new java.io.File(FileCacheUtils.getCacheRoot() + pfn);
            String parentPath = file.getParent();
            String videoPath = FileCacheUtils.getVideoPath(this, pfn, pmd5);
            Intent playIntent = VideoPlayerIntents.createPlayIntent(
                    GroupMediaFlutterActivity.this, videoPath, parentPath);
            startActivity(playIntent);
        } catch (Exception e) {
            Log.w("GroupMediaFlutterAct", "playVideo failed", e);
        }
        result.success(null);
    }

    // ===================== 跳转到聊天页（含上下文预加载） =====================

    private void openMessageInChat(String gidG, String fpG, @NonNull MethodChannel.Result result) {
        MsgSummaryContentDTO dto = new MsgSummaryContentDTO();
        dto.setChatType(1);
        dto.setDataId(gidG);
        // The DTO names the group through dataId, and fpG tells the chat screen which message to
        // preload around.
        MsgSummarySearchScope.openChatWithPreload(this, dto, fpG);
        result.success(null);
    }

    // ===================== 上下文解析辅助 =====================

    private String resolveAnchorFpLocally(String gidG, String fpG) {
        // Returns null when no user is logged in, when the stored value is null or empty, or on
        // any error. The DAO is closed in finally even after the early returns.
        GroupChatDao dao = null;
        try {
            UserEntity me = MyApplication.getInstance().getAppHelper().getCurrentUser();
            if (me == null) return null;
            dao = GroupChatDao.getInstance(this);
            dao.open();
            String anchor = dao.findFingerPrint(me.getUser_uid(), gidG, fpG);
            return (anchor != null && !anchor.isEmpty()) ? anchor : null;
        } catch (Exception e) {
            Log.w("GroupMediaFlutterAct", "resolveAnchorFpLocally error", e);
        } finally {
            try { if (dao != null) dao.close(); } catch (Exception e) { }
        }
        return null;
    }

    /**
     * First requests up to 100 messages using fpG and scans them for the row whose column 6 or 7
     * equals fpG. That row's column 5 becomes the anchor time for a second request of up to 100
     * rows from that point. Rows from both requests are then merged, deduplicated and written to
     * the local database in one insert.
     */
    private void pullAnchorContextFromServer(String gidG, String fpG) {
        GroupChatDao dao = null;
        try {
            UserEntity me = MyApplication.getInstance().getAppHelper().getCurrentUser();
            if (me == null) return;
            String selfUid = me.getUser_uid();

            DataFromServer dfsUp = HttpRestHelper.queryGroupMessages(gidG, selfUid, "1", 100, null, false, null, fpG, true, null);
            org.json.JSONArray upRows = null;
            if (dfsUp != null && dfsUp.isSuccess() && dfsUp.getReturnValue() != null) {
                upRows = new org.json.JSONArray((String) dfsUp.getReturnValue());
            } else {
                Log.w("GroupMediaFlutterAct", "pullAnchorContextFromServer: 拉取上文失败");
                // If the first request fails, nothing is written and the DAO is never opened.
                return;
            }

            String anchorTime = null;
            // The first matching row wins. With no match, anchorTime stays null, the second
            // request is skipped and only the first set is stored.
            for (int i = 0; i < upRows.length(); i++) {
                org.json.JSONArray row = upRows.optJSONArray(i);
                if (row == null) continue;
                String pfp = row.optString(6);
                String ppfp = row.optString(7);
                if (fpG.equals(pfp) || fpG.equals(ppfp)) {
                    anchorTime = row.optString(5);
                    break;
                }
            }

            org.json.JSONArray downRows = null;
            if (anchorTime != null && !anchorTime.isEmpty()) {
                DataFromServer dfsDown = HttpRestHelper.queryGroupMessages(gidG, selfUid, "0", 100, anchorTime, true, null, null, false, null);
                if (dfsDown != null && dfsDown.isSuccess() && dfsDown.getReturnValue() != null) {
                    downRows = new org.json.JSONArray((String) dfsDown.getReturnValue());
                }
            }

            dao = GroupChatDao.getInstance(this);
            dao.open();

            // existing holds the fingerprints already stored for this user and group. seen removes
            // duplicates between the two sets, which can overlap around the anchor.
            HashSet<String> existing = dao.getFingerPrints(selfUid, gidG);
            HashSet<String> seen = new HashSet<>();
            ArrayList<Message> msgs = new ArrayList<>();

            org.json.JSONArray[] rowSets = new org.json.JSONArray[]{upRows, downRows};
            for (org.json.JSONArray rows : rowSets) {
                if (rows == null) continue;
                for (int i = 0; i < rows.length(); i++) {
                    org.json.JSONArray row = rows.optJSONArray(i);
                    if (row == null) continue;
                    Message m = convertServerRowToMessage(row);
                    if (m == null) continue;
                    String protocalFp = m.getFingerPrintOfProtocal();
                    // A row is dropped if its own fingerprint was already taken or stored, or if
                    // its parent fingerprint is already stored locally.
                    if (seen.contains(protocalFp) || existing.contains(protocalFp)) continue;
                    if (m.getFingerPrintOfParent() != null && existing.contains(m.getFingerPrintOfParent())) continue;
                    seen.add(protocalFp);
                    msgs.add(m);
                }
            }
            // Runs even when msgs is empty; the DAO is closed in finally.
            int inserted = dao.insertMessages(selfUid, gidG, msgs);
            Log.d("GroupMediaFlutterAct", "pullAnchorContextFromServer: 写入本地库 " + inserted + " 条（上文 " + upRows.length() + " 行，下文 " + (downRows != null ? downRows.length() : 0) + " 行）");
        } catch (Exception e) {
            Log.e("GroupMediaFlutterAct", "pullAnchorContextFromServer failed", e);
        } finally {
            try { if (dao != null) dao.close(); } catch (Exception e) { }
        }
    }

    private Message convertServerRowToMessage(org.json.JSONArray row) {
        try {
            String parentFp = row.optString(6);
            String currentFp = row.optString(7);
            // The protocol fingerprint prefers column 6 and the parent reference prefers column 7,
            // each falling back to the other. For example, column 6 "a" with an empty column 7
            // gives "a" for both; if both are empty the row is skipped.
            String protocalFp = !isBlankString(parentFp) ? parentFp : currentFp;
            String parentRefFp = !isBlankString(currentFp) ? currentFp : parentFp;
            if (isBlankString(protocalFp)) return null;

            Message m = new Message();
            m.setSenderId(row.optString(0));
            m.setSenderDisplayName(row.optString(15));
            // A missing or non-numeric time becomes the current time, and a missing or non-numeric
            // type becomes 0.
            m.setDate(parseLongOrDefault(row.optString(5), System.currentTimeMillis()));
            m.setMsgType((int) parseLongOrDefault(row.optString(3), 0L));
            m.setText(row.optString(4));
            m.setFingerPrintOfProtocal(protocalFp);
            m.setFingerPrintOfParent(parentRefFp);
            return m;
        } catch (Exception e) {
            Log.w("GroupMediaFlutterAct", "convertServerRowToMessage error", e);
            return null;
        }
    }

    // ===================== 通用工具 =====================

    private static boolean isBlankString(String s) {
        // Only null or zero length counts as blank; a string of spaces does not.
        return s == null || s.isEmpty();
    }

    /**
     * Returns def for null, "" or unparsable text. For example, "123" gives 123, while "12x" or
     * "1.5" give def.
     */
    private static long parseLongOrDefault(String s, long def) {
        try {
            if (s == null || s.isEmpty()) return def;
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Each element is read either as a keyed object or as a positional array, so a mixed list is
     * accepted. Elements that are neither are skipped. Only the object form carries material_id. A
     * parse failure keeps the rows read before it.
     */
    private List<Map<String, Object>> parseServerRowsToMaps(String json) {
        List<Map<String, Object>> msgs = new ArrayList<>();
        try {
            org.json.JSONArray arr = new org.json.JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    Map<String, Object> m = new HashMap<>();
                    m.put("material_id", o.optLong("material_id"));
                    m.put("src_uid", o.optString("src_uid"));
                    m.put("msg_type", o.optInt("msg_type"));
                    m.put("msg_content", o.optString("msg_content"));
                    m.put("msg_time2", o.optLong("msg_time2"));
                    m.put("fingerprint", o.optString("fingerprint"));
                    m.put("parent_fp", o.optString("parent_fp"));
                    m.put("nickname", o.optString("nickname"));
                    msgs.add(m);
                } else {
                    org.json.JSONArray row = arr.optJSONArray(i);
                    if (row != null) {
                        Map<String, Object> m = new HashMap<>();
                        m.put("src_uid", row.optString(0));
                        // Array rows use the same column positions as convertServerRowToMessage,
                        // but a missing time becomes 0 here instead of the current time.
                        m.put("msg_type", (int) parseLongOrDefault(row.optString(3), 0L));
                        m.put("msg_content", row.optString(4));
                        m.put("msg_time2", parseLongOrDefault(row.optString(5), 0L));
                        m.put("fingerprint", row.optString(6));
                        m.put("parent_fp", row.optString(7));
                        m.put("nickname", row.optString(15));
                        msgs.add(m);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("GroupMediaFlutterAct", "parseServerRowsToMaps error", e);
        }
        return msgs;
    }

    /**
     * A failure reply carries only success=false, with no msgs key.
     */
    private HashMap<String, Object> buildFailureMap() {
        HashMap<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", false);
        return resultMap;
    }

    /**
     * The three failure replies send the same payload; they differ only in the case they are named
     * for.
     */
    private void replyFailureNoSession(@NonNull MethodChannel.Result result) {
        result.success(buildFailureMap());
    }

    private void replyFailureNoServerData(@NonNull MethodChannel.Result result) {
        result.success(buildFailureMap());
    }

    private void replyFailureOnError(@NonNull MethodChannel.Result result) {
        result.success(buildFailureMap());
    }

    /**
     * Used by the finance channel's context supplier so it receives this activity.
     */
    private Context getActivityContext() {
        return this;
    }

    // ===================== 启动入口 =====================

    public static Intent createIntent(Context context, String gid, String notice) {
        // A null notice is stored as "", while gid is stored as given and may be null.
        Intent intent = new Intent(context, GroupMediaFlutterActivity.class);
        intent.putExtra("__gid__", gid);
        intent.putExtra("__notice__", notice == null ? "" : notice);
        return intent;
    }
}
