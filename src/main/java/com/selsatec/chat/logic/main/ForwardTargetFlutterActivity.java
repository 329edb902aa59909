/*
 * Flutter screen for picking the chat that pending content is forwarded to. It runs the
 * forwardTargetMain Dart entry on a pooled engine that outlives the activity. The static
 * create*Intent factories each store one kind of content in static fields and clear the others: a
 * message, a message list, an image path or system-share payloads. Dart uses the
 * com.selsatec.chat/forwardtarget channel to ask for the mode and for the contact lists, which are
 * built on one IO thread and answered on the main thread. forwardTo then sends whatever is
 * pending, while back, close and onResume keep Dart informed.
 */
package com.selsatec.chat.logic.main;

import app.chat.ui.CallRecordHelper;
import app.chat.ui.MessageFactory;
import app.chat.ui.MessageResendHelper;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.finance.FinanceChannelHelper;
import app.avatar.AvatarCache;
import app.upload.FileSendHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import app.chat.paste.FileDownloader;

import model.RecentChatItem;

/**
 * 转发专用的 FlutterActivity
 * 使用独立 Flutter 引擎，Dart 入口为 forwardTargetMain，通过 MethodChannel 与 Dart 端交互。
 *
 * <ul>
 *   <li>引擎由 {@link FlutterEnginePool} 提供，engineId 为 engine_forward_target。</li>
 *   <li>待转发数据通过静态字段传递，系统分享内容同时放入 Intent。</li>
 * </ul>
 */
public class ForwardTargetFlutterActivity extends FlutterActivity {
    /**
     * Assigned in configureFlutterEngine(). onBackPressed and onResume check it for null before use.
     */
    private MethodChannel methodChannel;
    /**
     * Registered just before methodChannel in configureFlutterEngine; onDestroy clears its handler
     * only when methodChannel was set.
     */
    private MethodChannel financeChannel;
    
    // 单条消息转发
    private static Message pendingMessage;
    private static int pendingMessageType;
    
    // 多条消息转发
    private static java.util.List<Message> pendingMessageList;
    
    // 发送图片
    private static String pendingImagePath;

    // 系统分享内容
    private static java.util.List<SystemSharePayload> systemSharePayloads;

    // 耗时加载放到单线程 IO 队列，结果回到主线程返回
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * A single worker thread, so repeated getFriendsAndGroups calls run one after another. It is
     * shut down in onDestroy: tasks already queued still run, and new ones are rejected.
     */
    private final java.util.concurrent.ExecutorService ioExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    
    /**
     * 转发单条消息
     */
    public static android.content.Intent createMessageIntent(
            android.content.Context context, 
            Message message,
            int msgType) {
        // Every factory resets all pending fields, so content left from an earlier forward cannot
        // be sent along with this one; because the fields are static, a later factory call
        // replaces them for any running instance too.
        pendingMessage = message;
        pendingMessageType = msgType;
        pendingMessageList = null;
        pendingImagePath = null;
        systemSharePayloads = null;
        
        return new android.content.Intent(context, ForwardTargetFlutterActivity.class);
    }
    
    /**
     * 发送图片
     */
    public static android.content.Intent createImageIntent(
            android.content.Context context, 
            String imagePath) {
        pendingMessage = null;
        pendingMessageType = 0;
        pendingMessageList = null;
        pendingImagePath = imagePath;
        systemSharePayloads = null;
        
        return new android.content.Intent(context, ForwardTargetFlutterActivity.class);
    }
    
    /**
     * 转发多条消息
     */
    public static android.content.Intent createMessageListIntent(
            android.content.Context context, 
            java.util.List<Message> messageList) {
        pendingMessage = null;
        pendingMessageType = 0;
        // Copies the list, so later changes to the caller's list do not change what is forwarded;
        // a null argument stays null.
        pendingMessageList = messageList != null ? new java.util.ArrayList<>(messageList) : null;
        pendingImagePath = null;
        systemSharePayloads = null;
        
        return new android.content.Intent(context, ForwardTargetFlutterActivity.class);
    }

    /**
     * 系统分享多条内容
     */
    public static android.content.Intent createSystemShareIntent(
            android.content.Context context,
            java.util.List<SystemSharePayload> payloads) {
        pendingMessage = null;
        pendingMessageType = 0;
        pendingMessageList = null;
        pendingImagePath = null;
        systemSharePayloads = payloads != null ? new java.util.ArrayList<>(payloads) : null;

        android.content.Intent intent = new android.content.Intent(context, ForwardTargetFlutterActivity.class);
        // The payloads also travel in the Intent, always as a non-null list (empty when payloads
        // is null), so restoreSystemSharePayloads can rebuild the static field when it is null.
        intent.putExtra("__systemSharePayloads__", systemSharePayloads == null
                ? new java.util.ArrayList<SystemSharePayload>()
                : new java.util.ArrayList<>(systemSharePayloads));
        return intent;
    }
    
    @Override
    public String getDartEntrypointFunctionName() {
        return "forwardTargetMain";
    }
    
    @Override
    public boolean shouldDestroyEngineWithHost() {
        // false keeps the pooled engine running after this activity is destroyed, so the next
        // forward screen reuses the same engine.
        return false;
    }

    /**
     * Handed to FinanceChannelHelper as a method reference, so the helper can get this activity as
     * a Context when it needs one.
     */
    private android.content.Context getActivityContext() {
        return this;
    }

    @Override
    public io.flutter.embedding.engine.FlutterEngine provideFlutterEngine(@androidx.annotation.NonNull android.content.Context context) {
        // The engine is looked up by its id, and its entry name matches
        // getDartEntrypointFunctionName.
        return FlutterEnginePool.getOrCreateEngine(context, "engine_forward_target", "forwardTargetMain");
    }
    
    @Override
    public void configureFlutterEngine(@androidx.annotation.NonNull io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        
        financeChannel = FinanceChannelHelper.registerChannel(flutterEngine, this::getActivityContext, null);
        // Restored before the handler is installed, so the first getForwardTargetMode call already
        // sees payloads that came through the Intent.
        restoreSystemSharePayloads();
        
        // 设置MethodChannel
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        // The channel name has to be the same string the Dart side uses, or calls never reach this
        // handler.
        methodChannel = new MethodChannel(messenger, "com.selsatec.chat/forwardtarget");
        
        methodChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "getForwardTargetMode":
                    java.util.Map<String, Object> modeData = new java.util.HashMap<>();
                    // Reports system-share mode only when the payload list is non-null and
                    // non-empty.
                    modeData.put("systemShareMode", systemSharePayloads != null && !systemSharePayloads.isEmpty());
                    result.success(modeData);
                    break;
                    
                case "getFriendsAndGroups":
                    // The lists are built on ioExecutor and the reply arrives later through
                    // mainHandler, so this case returns without answering yet.
                    loadFriendsAndGroupsInBackground(result);
                    break;
                    
                case "forwardTo":
                    // A missing targetId or targetName arrives as null and is passed on unchanged;
                    // a missing, null or false isGroup counts as a one-to-one chat.
                    Map<String, Object> args = (Map<String, Object>) call.arguments;
                    String targetId = (String) args.get("targetId");
                    String targetName = (String) args.get("targetName");
                    Boolean isGroup = (Boolean) args.get("isGroup");
                    boolean targetIsGroup = Boolean.TRUE.equals(isGroup);
                    // Group targets use chat type 2 and all other targets use 0; every sender
                    // below gets this value.
                    int chatType = targetIsGroup ? 2 : 0;
                    
                    // Modes are checked in a fixed order: system share, message list, single
                    // message, image. Only the first one present is sent, even if more than one is
                    // set.
                    if (systemSharePayloads != null && !systemSharePayloads.isEmpty()) {
                        // Copied before posting, so a close or back that nulls the static field
                        // before the post runs does not change what is sent.
                        final java.util.List<SystemSharePayload> payloads =
                                new java.util.ArrayList<>(systemSharePayloads);
                        mainHandler.post(() -> handleSystemShare(chatType, targetId, targetName, payloads, result));
                        break;
                    }
                    
                    if (pendingMessageList != null && !pendingMessageList.isEmpty()) {
                        // The current list is captured now, so clearing the static field later
                        // does not affect this send.
                        final java.util.List<Message> messageList = pendingMessageList;
                        mainHandler.post(() -> forwardMultipleMessages(messageList, chatType, targetId, targetName, result));
                        break;
                    }
                    
                    // 单条消息转发
                    if (pendingMessage != null) {
                        // forwardSingleMessage runs right away on this thread, so it reads
                        // pendingMessage before close or back can clear it.
                        forwardSingleMessage(chatType, targetId, targetName, result);
                        break;
                    }
                    
                    // 发送图片
                    if (pendingImagePath != null) {
                        // Captured for the same reason as the list above.
                        final String imagePath = pendingImagePath;
                        mainHandler.post(() -> forwardImage(targetId, targetName, chatType, imagePath, result));
                        break;
                    }
                    
                    // Nothing pending is reported as NO_MSG, for example after back or close has
                    // already cleared the fields.
                    result.error("NO_MSG", "没有待转发的消息", null);
                    break;

                case "close":
                    // All pending content is cleared before finishing, so nothing from this screen
                    // can be forwarded afterwards.
                    pendingMessage = null;
                    pendingMessageList = null;
                    pendingImagePath = null;
                    systemSharePayloads = null;
                    finish();
                    result.success(null);
                    break;
                    
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Cleared only when the screen is about to finish, so content stays if Dart consumes the
        // back press.
        if (methodChannel == null) {
            // Without a channel there is no Dart side to ask, so pending content is cleared and
            // the default back handling closes the screen.
            clearPendingAndFinish(false);
            super.onBackPressed();
            return;
        }

        methodChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // Only an explicit Boolean true from Dart keeps the screen open; null, false or a
                // value of any other type counts as not consumed.
                boolean consumed = (result instanceof Boolean) && (Boolean) result;
                if (!consumed) {
                    clearPendingAndFinish(true);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // A Dart error or a missing Dart handler also closes the screen, so back cannot
                // leave the user stuck.
                clearPendingAndFinish(true);
            }

            @Override
            public void notImplemented() {
                clearPendingAndFinish(true);
            }
        });
    }

    /**
     * finishNow is false when the caller closes the screen itself through super.onBackPressed.
     */
    private void clearPendingAndFinish(boolean finishNow) {
        pendingMessage = null;
        pendingMessageList = null;
        pendingImagePath = null;
        systemSharePayloads = null;
        if (finishNow) {
            finish();
        }
    }
    
    /**
     * 加载好友和群列表
     */
    private void loadFriendsAndGroups(MethodChannel.Result result) {
        try {
            // Recent chats have their own try block: a failure here is logged, and friends and
            // groups are still returned, together with any recent entries collected before the
            // failure.
            java.util.List<java.util.Map<String, Object>> recentChats = new java.util.ArrayList<>();
            try {
                AlarmCache alarmsCache = MyApplication.getInstance().getAppHelper().getAlarmCache();
                if (alarmsCache != null) {
                    java.util.ArrayList<RecentChatItem> chatItems = alarmsCache.getAlarmsData().getDataList();
                    // Entries keep the cache's order; no duplicates are removed between the three
                    // lists, so a contact can appear both here and under friends or groups.
                    for (RecentChatItem item : chatItems) {
                        if (item == null) {
                            continue;
                        }
                        // 只取类型 4 和 9，其中 9 为群聊
                        int itemType = item.getType();
                        if (itemType != 4 && itemType != 9) {
                            continue;
                        }

                        boolean group = itemType == 9;
                        String id = nonNullString(item.getId());
                        String name = nonNullString(item.getName());
                        // Group avatars come from GroupsFragment with a null guard; person avatars
                        // come from AvatarCache.
                        String avatarUrl = group
                                ? nonNullString(GroupsFragment.buildAvatarUrl(id))
                                : AvatarCache.buildAvatarUrl(id);

                        // Every entry in all three lists has the same five keys, so Dart can read
                        // them the same way; recent chats always carry an empty remark.
                        java.util.Map<String, Object> chat = new java.util.HashMap<>();
                        chat.put("id", id);
                        chat.put("name", name);
                        chat.put("remark", "");
                        chat.put("avatarUrl", avatarUrl);
                        chat.put("isGroup", group);
                        recentChats.add(chat);
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("ForwardTargetFlutterAct", "获取最近聊天失败", e);
            }

            java.util.List<java.util.Map<String, Object>> friends = new java.util.ArrayList<>();
            // Unlike the recent chats, a failure while reading friends or groups aborts the whole
            // load and reaches Dart as one ERROR.
            ArrayListObservable friendsList = 
                MyApplication.getInstance().getAppHelper().getFriendsListProvider().getFriendsList();
            
            if (friendsList != null) {
                java.util.List<UserEntity> friendsData = friendsList.getDataList();
                for (int i = 0; friendsData != null && i < friendsData.size(); i++) {
                    Object item = friendsData.get(i);
                    // Items that are not UserEntity are skipped rather than breaking the cast.
                    if (item instanceof UserEntity) {
                        UserEntity friend = (UserEntity) item;
                        java.util.Map<String, Object> friendMap = new java.util.HashMap<>();
                        friendMap.put("id", nonNullString(friend.getUser_uid()));
                        friendMap.put("name", nonNullString(friend.getNickname()));
                        friendMap.put("remark", nonNullString(friend.getFriendRemark()));
                        friendMap.put("avatarUrl", AvatarCache.buildAvatarUrl(friend.getUser_uid()));
                        friendMap.put("isGroup", false);
                        friends.add(friendMap);
                    }
                }
            }
            
            // 获取群列表
            java.util.List<java.util.Map<String, Object>> groups = new java.util.ArrayList<>();
            ArrayListObservable groupsList = 
                MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroupsList();
            
            if (groupsList != null) {
                java.util.List<GroupEntity> groupsData = groupsList.getDataList();
                for (int i = 0; groupsData != null && i < groupsData.size(); i++) {
                    Object item = groupsData.get(i);
                    if (item instanceof GroupEntity) {
                        GroupEntity group = (GroupEntity) item;
                        java.util.Map<String, Object> groupMap = new java.util.HashMap<>();
                        groupMap.put("id", nonNullString(group.getG_id()));
                        groupMap.put("name", nonNullString(group.getG_name()));
                        groupMap.put("remark", "");
                        groupMap.put("avatarUrl", nonNullString(GroupsFragment.buildAvatarUrl(nonNullString(group.getG_id()))));
                        groupMap.put("isGroup", true);
                        groups.add(groupMap);
                    }
                }
            }
            
            // 回到主线程返回结果
            mainHandler.post(() -> {
                // The worker has finished the three lists before posting and does not touch them
                // again, so only the main thread reads them from here on.
                java.util.Map<String, Object> resultMap = new java.util.HashMap<>();
                resultMap.put("recentChats", recentChats);
                resultMap.put("friends", friends);
                resultMap.put("groups", groups);
                result.success(resultMap);
            });
            
        } catch (Exception e) {
            android.util.Log.e("ForwardTargetFlutterAct", "loadFriendsAndGroups failed", e);
            // The error is posted as well, so error replies, like success replies, go out from the
            // main thread.
            mainHandler.post(() -> {
                result.error("ERROR", e.getMessage(), null);
            });
        }
    }

    private void loadFriendsAndGroupsInBackground(MethodChannel.Result result) {
        ioExecutor.execute(() -> loadFriendsAndGroups(result));
    }

    private void restoreSystemSharePayloads() {
        // A non-null static list, set by createSystemShareIntent, takes priority over the copy in
        // the Intent.
        if (systemSharePayloads != null) {
            return;
        }

        try {
            android.content.Intent intent = getIntent();
            if (intent == null) {
                return;
            }

            java.util.ArrayList<?> rawPayloads =
                    (java.util.ArrayList<?>) intent.getSerializableExtra("__systemSharePayloads__");
            // An absent or empty extra leaves the field null, which keeps the screen out of
            // system-share mode.
            if (rawPayloads == null || rawPayloads.isEmpty()) {
                return;
            }

            // Any failure, such as the extra not being a list, is logged and leaves the field
            // null.
            systemSharePayloads = new java.util.ArrayList<>((java.util.List<SystemSharePayload>) rawPayloads);
        } catch (Exception e) {
            android.util.Log.w("ForwardTargetFlutterAct", "【系统分享】恢复 payload 失败", e);
        }
    }

    /**
     * Maps sent to Dart get empty strings instead of nulls.
     */
    private String nonNullString(String value) {
        return value != null ? value : "";
    }

    /**
     * Lets each payload sender report completion later, so an image upload can finish before the
     * next payload starts.
     */
    private interface ForwardResultCallback {
        void onSuccess();
        void onError(String message, Throwable throwable);
    }

    private void sendSystemShareImage(int chatType,
                                      final String targetId,
                                      final String targetName,
                                      String imageFileName,
                                      final ForwardResultCallback callback) {
        // A null or empty name fails at once through the callback, which also stops the remaining
        // payloads.
        if (imageFileName == null || imageFileName.length() == 0) {
            callback.onError("系统分享图片文件名为空", null);
            return;
        }

        // The same fingerprint is given to the local message and to the message sent after the
        // upload, which ties the two together.
        final String toFingerPrint = Protocal.genFingerPrint();
        final Message message = MessageExt.createChatMsgEntity_OUTGO_IMAGE(imageFileName, toFingerPrint);
        // The local message is added to the chat before the upload starts; the upload callbacks
        // below then update its status fields.
        message.setSendStatusSecondary(2);

        if (chatType == 2) {
            MessageFactory.addMessage(this, chatType, targetId, message);
        } else {
            MessageFactory.addMessage(this, chatType, targetId, message);
        }

        final int finalChatType = chatType;
        FileDownloader.uploadImage(this, imageFileName, new Message.SendStatusSecondaryResult() {
            @Override
            public void processFaild() {
                message.setSendStatusSecondary(4);
                message.setSendStatus(2);
                // A failed upload reports an error, which ends the whole share with an ERROR reply
                // to Dart.
                callback.onError("系统分享图片上传失败", null);
            }

            @Override
            public void processOk() {
                // The chat message is sent only after the upload succeeds; the success callback
                // then lets the next payload start.
                message.setSendStatusSecondary(3);
                CallRecordHelper.sendImageMessage(ForwardTargetFlutterActivity.this, finalChatType, targetId, targetName, imageFileName, toFingerPrint, null);
                callback.onSuccess();
            }

            @Override
            public void processing() {
                message.setSendStatusSecondary(2);
            }
        }, false);
    }

    private void forwardSystemSharePayload(int chatType,
                                           String targetId,
                                           String targetName,
                                           SystemSharePayload payload,
                                           ForwardResultCallback callback) {
        // A null payload is skipped and counts as sent.
        if (payload == null) {
            callback.onSuccess();
            return;
        }

        // Text is handed to CallRecordHelper and counted as done at once, without waiting for a
        // delivery result.
        if (payload.isText()) {
            CallRecordHelper.sendTextMessage(
                    this,
                    chatType,
                    targetId,
                    null,
                    payload.getText(),
                    null,
                    null,
                    null
            );
            callback.onSuccess();
            return;
        }

        if (payload.isImage()) {
            sendSystemShareImage(chatType, targetId, targetName, payload.getImageFileName(), callback);
            return;
        }

        // Files are handed off the same way; a payload that is neither text, image nor file is
        // skipped and still counts as done.
        if (payload.isFile()) {
            FileSendHelper.sendFileFromPath(
                    this,
                    chatType,
                    targetId,
                    targetName,
                    payload.getFilePath()
            );
        }
        callback.onSuccess();
    }

    private void forwardSystemSharePayloads(int chatType,
                                            String targetId,
                                            String targetName,
                                            java.util.List<SystemSharePayload> payloads,
                                            int index,
                                            MethodChannel.Result result) {
        // The recursion stops past the last payload, and Dart is answered only then. With three
        // payloads, the success reply comes once index 2 calls back and the call for index 3 is
        // made.
        if (index >= payloads.size()) {
            result.success(null);
            return;
        }

        try {
            SystemSharePayload payload = payloads.get(index);
            forwardSystemSharePayload(chatType, targetId, targetName, payload, new ForwardResultCallback() {
                @Override
                public void onSuccess() {
                    // 当前内容处理完后继续下一条
                    forwardSystemSharePayloads(chatType, targetId, targetName, payloads, index + 1, result);
                }

                @Override
                public void onError(String message, Throwable throwable) {
                    if (throwable != null) {
                        android.util.Log.e("ForwardTargetFlutterAct", "forwardTo(systemShare) failed: " + message, throwable);
                    } else {
                        android.util.Log.e("ForwardTargetFlutterAct", "forwardTo(systemShare) failed: " + message);
                    }
                    // The first failure replies with ERROR and stops: earlier payloads stay sent
                    // and later ones are never tried.
                    result.error("ERROR", message, null);
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while the current payload is being handed off; upload
            // failures come through onError instead.
            android.util.Log.e("ForwardTargetFlutterAct", "forwardTo(systemShare) failed", e);
            result.error("ERROR", e.getMessage(), null);
        }
    }

    private void startSystemShareForward(int chatType,
                                         String targetId,
                                         String targetName,
                                         java.util.List<SystemSharePayload> payloads,
                                         MethodChannel.Result result) {
        // An empty or null list is refused with NO_PAYLOAD before any sending starts.
        if (payloads == null || payloads.isEmpty()) {
            result.error("NO_PAYLOAD", "没有待发送的系统分享内容", null);
            return;
        }
        forwardSystemSharePayloads(chatType, targetId, targetName, payloads, 0, result);
    }

    private void handleSystemShare(int chatType,
                                   String targetId,
                                   String targetName,
                                   java.util.List<SystemSharePayload> payloads,
                                   MethodChannel.Result result) {
        // Runs on the main thread because forwardTo posts it through mainHandler.
        startSystemShareForward(chatType, targetId, targetName, payloads, result);
    }
    
    /**
     * 转发单条消息
     */
    private void forwardSingleMessage(int chatType,
                                     String targetId,
                                     String targetName,
                                     MethodChannel.Result result) {
        try {
            // Reads the static pendingMessage directly, unlike the other modes, which receive a
            // value captured beforehand.
            MessageResendHelper.resendMessage(
                this,
                chatType,
                pendingMessage,
                targetId,
                targetName,
                null
            );
            // Dart is answered as soon as resendMessage returns.
            result.success(null);
        } catch (Exception e) {
            android.util.Log.e("ForwardTargetFlutterAct", "forwardTo failed", e);
            result.error("ERROR", e.getMessage(), null);
        }
    }
    
    /**
     * 转发多条消息
     */
    private void forwardMultipleMessages(java.util.List<Message> messageList,
                                        int chatType,
                                        String targetId,
                                        String targetName,
                                        MethodChannel.Result result) {
        try {
            // An exception from any message stops the loop: earlier messages stay sent and Dart
            // gets a single ERROR.
            for (Message msg : messageList) {
                MessageResendHelper.resendMessage(
                    this,
                    chatType,
                    msg,
                    targetId,
                    targetName,
                    null
                );
            }
            result.success(null);
        } catch (Exception e) {
            android.util.Log.e("ForwardTargetFlutterAct", "forwardTo(multi) failed", e);
            result.error("ERROR", e.getMessage(), null);
        }
    }
    
    /**
     * 发送图片
     */
    private void forwardImage(String targetId,
                             String targetName,
                             int chatType,
                             String imagePath,
                             MethodChannel.Result result) {
        try {
            PreviewAndSendActivity.sendImageMessage(
                this,
                false,
                targetId,
                targetName,
                chatType,
                imagePath,
                null
            );
            result.success(null);
        } catch (Exception e) {
            android.util.Log.e("ForwardTargetFlutterAct", "forwardTo(image) failed", e);
            result.error("ERROR", e.getMessage(), null);
        }
    }
    
    @Override
    protected void onCreate(@androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The handlers are removed because the engine outlives this activity; otherwise later Dart
        // calls would reach a destroyed screen.
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            financeChannel.setMethodCallHandler(null);
        }
        // Stops the IO thread from taking new loads once the screen is gone.
        ioExecutor.shutdown();
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // 回到前台时通知 Flutter 端重新加载转发目标
        if (methodChannel != null) {
            // Sent without a result callback, so a missing Dart handler is simply ignored.
            methodChannel.invokeMethod("reloadForwardTargets", null);
        }
    }
}
