/*
 * Holds the process-wide state of the logged-in session: the current user, five per-user caches
 * and message providers, the active call and chat screens, the map of messages being revoked,
 * lazily built upload and download managers, and links to the IM dispatcher. The constructor
 * builds the caches and logout rebuilds them, so a reference kept from before logout points at the
 * old data. Many getters are aliases that return the same object. Apart from the two synchronized
 * lazy getters and the concurrent revoke map, the fields are plain and unsynchronized.
 */
package app.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Observer;

import app.callui.FloatHost;
import app.core.AppComponent;

import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.cache.GroupMessagesProvider;
import com.selsatec.chat.cache.MessagesProvider;
import com.selsatec.chat.logic.chat_friend.vv.RealtimeVoiceWrapper;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.ObservableCounter;
import com.selvanor.chat.http.logic.dto.UserEntity;

import session.SessionManager;

/**
 * APP的全局组件中心：持有当前登录用户、各缓存与数据提供者.
 * <p>
 * 由{@link com.selsatec.chat.MyApplication}创建并通过 getAppHelper() 取得.
 */
public class AppComponents implements AppComponent {
    private final static String TAG = AppComponents.class.getSimpleName();

    /**
     * Kept so that caches needing a Context can be built, both at startup and each time logout
     * rebuilds them.
     */
    private final Context context;

    public AppComponents(Context context) {
        this.context = context;
        // Caches are created in the constructor, so their getters never return null.
        createProviders();
    }

    // ---------------------------------------------------------------- 缓存与数据提供者（登录用户的数据，退出登录时重建）
    /** 好友列表 */
    private FriendCache friendCache;
    /** 群组列表 */
    private GroupCache groupCache;
    /** 首页消息（最近会话）列表 */
    private AlarmCache alarmCache;
    /** 单聊消息 */
    private MessagesProvider messagesProvider;
    /** 群聊消息 */
    private GroupMessagesProvider groupMessagesProvider;

    /**
     * Replaces all five cache and provider fields with new instances. The friend cache and the
     * home-list cache get the stored context; the other three take none.
     */
    private void createProviders() {
        friendCache = new FriendCache(context);
        groupCache = new GroupCache();
        alarmCache = new AlarmCache(context);
        messagesProvider = new MessagesProvider();
        groupMessagesProvider = new GroupMessagesProvider();
    }

    /**
     * This getter and the next six return the same friend cache instance, so after logout read it
     * again instead of keeping an earlier reference.
     */
    public FriendCache getFriendCache() {
        return friendCache;
    }

    public FriendCache getFriendsListProvider() {
        return friendCache;
    }

    public FriendCache getFriendsProvider() {
        return friendCache;
    }

    public FriendCache getRosterProvider() {
        return friendCache;
    }

    public FriendCache getAvatarCache() {
        return friendCache;
    }

    public FriendCache getContactManager() {
        return friendCache;
    }

    public FriendCache getUserManager() {
        return friendCache;
    }

    /**
     * The three group getters return one shared group cache.
     */
    public GroupCache getGroupsProvider() {
        return groupCache;
    }

    public GroupCache getGroupCache() {
        return groupCache;
    }

    public GroupCache getConversationCache() {
        return groupCache;
    }

    /**
     * The four getters from here on return one home-list cache.
     */
    public AlarmCache getAlarmsProvider() {
        return alarmCache;
    }

    public AlarmCache getAlarmCache() {
        return alarmCache;
    }

    public AlarmCache getDataCache() {
        return alarmCache;
    }

    public AlarmCache getDataManager() {
        return alarmCache;
    }

    public MessagesProvider getMessagesProvider() {
        return messagesProvider;
    }

    public GroupMessagesProvider getGroupMessagesProvider() {
        return groupMessagesProvider;
    }

    public GroupMessagesProvider getGroupsMessagesProvider() {
        return groupMessagesProvider;
    }

    /** 当前进行中的实时语音通话（悬浮窗），没有时为null */
    private RealtimeVoiceWrapper realTimeVoiceWrapper = null;

    public RealtimeVoiceWrapper getRealTimeVoiceWrapper() {
        return realTimeVoiceWrapper;
    }

    public void setRealTimeVoiceWrapper(RealtimeVoiceWrapper realTimeVoiceWrapper) {
        this.realTimeVoiceWrapper = realTimeVoiceWrapper;
    }

    // ---------------------------------------------------------------- 当前聊天界面
    /** 当前在前台的聊天界面的会话id（好友uid或群id），不在聊天界面时为null */
    private String currentChatId = null;

    public void setCurrentChatId(String currentChatId) {
        this.currentChatId = currentChatId;
    }

    /** 当前聊天界面的实时消息观察者（聊天界面onResume时设置，onPause时清空） */
    private final RealtimeMessageProvider realtimeMessageProvider = new RealtimeMessageProvider();

    public RealtimeMessageProvider getRealtimeMessageProvider() {
        return realtimeMessageProvider;
    }

    /** 实时消息的通知者：只有一个观察者（当前聊天界面） */
    public static class RealtimeMessageProvider {
        /**
         * A single slot: setting an observer replaces the previous one, and null clears it.
         */
        private Observer observer = null;

        public void setObserver(Observer observer) {
            this.observer = observer;
        }

        public void notifyMessage(Object data) {
            // The field is read once into a local, so a concurrent setObserver(null) between the
            // check and the call cannot cause a NullPointerException.
            Observer o = observer;
            // The Observable argument is always null; observers receive the message only through
            // the data argument.
            if (o != null)
                o.update(null, data);
        }
    }

    /** 撤回中的消息（key为撤回指令的指纹），撤回指令发出时放入 */
    private final java.util.concurrent.ConcurrentHashMap<String, chatlogic.RevokeHelper.MessageBeRevoke> revokingMessages = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Returns the live shared map, not a copy, so whatever a caller puts in or removes is seen by
     * every other user of this getter.
     */
    public java.util.concurrent.ConcurrentHashMap<String, chatlogic.RevokeHelper.MessageBeRevoke> getRevokingMessagesProvider() {
        return revokingMessages;
    }

    // ---------------------------------------------------------------- 当前登录用户
    /** 当前登录用户（登录成功后由LoginTask设置，退出登录时清空） */
    private UserEntity currentUser = null;

    /** 个人相册是否有变动（删除照片后置位，返回资料页时据此刷新） */
    private boolean photosChanged = false;

    public UserEntity getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserEntity currentUser) {
        this.currentUser = currentUser;
    }

    public UserEntity getLocalUserInfo() {
        return currentUser;
    }

    public UserEntity getLocalUser() {
        return currentUser;
    }

    /**
     * 当前登录用户的uid，未登录时返回null.
     */
    public String getLoginAccount() {
        // Returns null both when no user is logged in and when the user's uid is itself null.
        return currentUser == null ? null : currentUser.getUser_uid();
    }

    /**
     * uid是否是当前登录用户的uid.
     */
    public boolean isCurrentUserUid(String uid) {
        // A null uid or no logged-in user gives false, and the uid comparison is case-sensitive.
        return uid != null && currentUser != null && uid.equals(currentUser.getUser_uid());
    }

    /**
     * 查找关键字（uid或邮箱）是否指的是当前登录用户.
     */
    public boolean isLocalUser(String uidOrMail) {
        if (uidOrMail == null || currentUser == null)
            return false;
        // The uid must match exactly, while the mail is compared ignoring case.
        return uidOrMail.equals(currentUser.getUser_uid()) || uidOrMail.equalsIgnoreCase(String.valueOf(currentUser.getUser_mail()));
    }

    /** 大文件下载管理器（同一时间只有一个下载任务） */
    private com.selsatec.chat.network.http.bigfile.BigFileDownloadManager bigFileDownloadManager = null;

    /**
     * Created on first use and then reused; synchronized so two threads asking at the same moment
     * get the same instance. logout does not reset it.
     */
    public synchronized com.selsatec.chat.network.http.bigfile.BigFileDownloadManager getBigFileDownloadManager() {
        if (bigFileDownloadManager == null)
            bigFileDownloadManager = new com.selsatec.chat.network.http.bigfile.BigFileDownloadManager();
        return bigFileDownloadManager;
    }

    /** 大文件（文件、短视频）上传任务管理器 */
    private bigfile.UploadManager uploadManager = null;

    /**
     * Uses the same lazy, synchronized pattern as the download manager, and this instance is also
     * kept across logout.
     */
    public synchronized bigfile.UploadManager getUploadManager() {
        if (uploadManager == null)
            uploadManager = new bigfile.UploadManager();
        return uploadManager;
    }

    /** 表情面板的表情列表 */
    private final emoji.FaceProvider faceProvider = new emoji.FaceProvider();

    public emoji.FaceProvider getFaceProvider() {
        return faceProvider;
    }

    /** 未处理的好友请求数 */
    private final ObservableCounter friendReqCounter = new ObservableCounter();

    public ObservableCounter getFriendReqCounter() {
        return friendReqCounter;
    }

    public ObservableCounter getFriendsReqProvider() {
        return friendReqCounter;
    }

    /**
     * Only a setter appears here; logout sets the flag back to false.
     */
    public void setPhotosChanged(boolean photosChanged) {
        this.photosChanged = photosChanged;
    }

    // ---------------------------------------------------------------- 通话
    /** 当前进行中的语音通话界面（悬浮窗），没有通话时为null */
    private FloatHost activeCallHost = null;

    public void setActiveCallHost(FloatHost activeCallHost) {
        this.activeCallHost = activeCallHost;
    }

    public FloatHost getActiveCallHost() {
        return activeCallHost;
    }

    /** P2P 通话 SDK 的事件监听（IM 消息分发器，注册 IM 监听时一并设置），未设置时为null */
    private com.vc.sdk.iface.IReceiveEventListener requestEventListener = null;

    public void setRequestEventListener(com.vc.sdk.iface.IReceiveEventListener requestEventListener) {
        this.requestEventListener = requestEventListener;
    }

    public com.vc.sdk.iface.IReceiveEventListener getRequestEventListener() {
        return requestEventListener;
    }

    /** IM消息分发器（MyApplication注册IM监听时设置），首页据此监听来电与聊天打开事件 */
    private app.chat.ImMessageDispatcher messageDispatcher = null;

    /**
     * Also installs the dispatcher as the call SDK listener, so both getters return the same
     * object afterwards, and passing null clears both.
     */
    public void setMessageDispatcher(app.chat.ImMessageDispatcher messageDispatcher) {
        this.messageDispatcher = messageDispatcher;
        // 分发器同时接收 P2P 通话 SDK 的事件
        setRequestEventListener(messageDispatcher);
    }

    /** 视频来电的观察者 */
    public void setVideoCallObserver(Observer observer) {
        // If no dispatcher is set yet, the observer is dropped without a trace, so call this only
        // after setMessageDispatcher.
        if (messageDispatcher != null)
            messageDispatcher.setFriendRequestObserver(observer);
    }

    /** 语音来电时打开好友聊天界面的观察者 */
    public void setChatOpenObserver(Observer observer) {
        // Follows the same rule: the observer is ignored until a dispatcher has been set.
        if (messageDispatcher != null)
            messageDispatcher.setGroupObserver(observer);
    }

    /** 通话信令（对方取消、应答）的观察者由IM消息分发器持有 */
    public app.chat.ImMessageDispatcher getVoipObservers() {
        return messageDispatcher;
    }

    /** 当前通话界面（对方挂断、切换音视频模式时通知；P2P视频通话页打开期间为该页），没有时为null */
    private app.callui.CallViewListener connectListener = null;

    public void setConnectListener(app.callui.CallViewListener connectListener) {
        this.connectListener = connectListener;
    }

    public app.callui.CallViewListener getConnectListener() {
        return connectListener;
    }

    /**
     * Nothing is held here; each call returns the gift manager's own singleton.
     */
    public com.selsatec.chat.logic.chat_friend.gift.GiftManager getGiftManager() {
        return com.selsatec.chat.logic.chat_friend.gift.GiftManager.getInstance();
    }

    /**
     * Returns the same call host as getActiveCallHost.
     */
    public FloatHost getMessageListener() {
        return activeCallHost;
    }

    /**
     * IM会话管理者（IM长连接、登录结果的观察者）.
     */
    public SessionManager getImManager() {
        // Both IM getters return the session manager singleton, and nothing is stored in this
        // class.
        return SessionManager.getInstance();
    }

    /**
     * IM连接状态的通知者（连接结果、连接断开时通知其观察者）.
     */
    public SessionManager getNetworkStatusNotifier() {
        return SessionManager.getInstance();
    }

    /**
     * 退出登录：清空当前用户及登录后的缓存数据.
     */
    public void logout() {
        // 向IM服务器发送下线通知并断开IM长连接
        SessionManager.getInstance().stopImService();
        // The IM service is stopped before the user is cleared and the caches are rebuilt. The
        // call, chat, dispatcher and lazy manager fields keep their values.
        this.currentUser = null;
        this.photosChanged = false;
        createProviders();
        this.friendReqCounter.reset(false);
    }

    /**
     * 异步发送下线通知后退出登录，完成后在主线程回调observer.
     */
    public static void sendLogoutAsync(Context context, Observer observer) {
        // 与LoginHelper.logout中上报下线信息的AsyncTask同一串行队列：先上报，后清空当前用户
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            // Runs on the serial background executor, so stopping the IM service does not block
            // the caller's thread.
            try {
                MyApplication.getInstance().getAppHelper().logout();
            } catch (Exception e) {
                // A failed logout is only logged, and the observer below is still notified.
                Log.w(TAG, e.getMessage(), e);
            }
            // The observer is posted to the main looper with null for both arguments, so it learns
            // only that the attempt has finished.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (observer != null)
                    observer.update(null, null);
            });
        });
    }

    /**
     * 当前登录用户的token，未登录时返回"N/A".
     */
    public static String getCurrentToken() {
        MyApplication app = MyApplication.getInstance();
        // A missing application instance and a missing logged-in user both end in N/A.
        UserEntity u = app == null ? null : app.getAppHelper().getCurrentUser();
        String token = u == null ? null : u.getToken();
        // An empty token is treated the same as a missing one.
        return token == null || token.isEmpty() ? "N/A" : token;
    }

    /**
     * 当前token状态的描述（用于日志）.
     */
    public static String describeTokenState() {
        String token = getCurrentToken();
        // Only the token's length reaches the log: a 40-character token is described as len=40.
        return "N/A".equals(token) ? "N/A" : ("len=" + token.length());
    }
}
