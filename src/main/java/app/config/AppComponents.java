package app.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Observer;

import app.callui.FloatHost;
import app.core.AppComponent;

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

    private final Context context;

    public AppComponents(Context context) {
        this.context = context;
    }

    // 注意：好友/群组/会话/消息缓存（FriendCache、GroupCache、AlarmCache、MessagesProvider、GroupMessagesProvider）
    // 的取得方法（getFriendsListProvider、getGroupsProvider、getAlarmsProvider ...）由 core 在这些缓存能编译时一起加入：
    // 它们经 HttpRestHelper → LoginHelper → ActivityIntents 引用几乎所有界面，提前引用会使本类及 MyApplication 无法编译。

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

    public UserEntity getMyUser() {
        return currentUser;
    }

    public UserEntity getCurrentUserEntity() {
        return currentUser;
    }

    public UserEntity getUserInfo() {
        return currentUser;
    }

    /**
     * 当前登录用户的uid，未登录时返回null.
     */
    public String getLoginAccount() {
        return currentUser == null ? null : currentUser.getUser_uid();
    }

    /**
     * uid是否是当前登录用户的uid.
     */
    public boolean isCurrentUserUid(String uid) {
        return uid != null && currentUser != null && uid.equals(currentUser.getUser_uid());
    }

    /**
     * 查找关键字（uid或邮箱）是否指的是当前登录用户.
     */
    public boolean isLocalUser(String uidOrMail) {
        if (uidOrMail == null || currentUser == null)
            return false;
        return uidOrMail.equals(currentUser.getUser_uid()) || uidOrMail.equalsIgnoreCase(String.valueOf(currentUser.getUser_mail()));
    }

    /** 大文件下载管理器（同一时间只有一个下载任务） */
    private com.selsatec.chat.network.http.bigfile.BigFileDownloadManager bigFileDownloadManager = null;

    public synchronized com.selsatec.chat.network.http.bigfile.BigFileDownloadManager getBigFileDownloadManager() {
        if (bigFileDownloadManager == null)
            bigFileDownloadManager = new com.selsatec.chat.network.http.bigfile.BigFileDownloadManager();
        return bigFileDownloadManager;
    }

    /** 大文件（文件、短视频）上传任务管理器 */
    private bigfile.UploadManager uploadManager = null;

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

    public ObservableCounter getFriendRequestModel() {
        return friendReqCounter;
    }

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

    public FloatHost getMessageListener() {
        return activeCallHost;
    }

    /**
     * IM会话管理者（IM长连接、登录结果的观察者）.
     */
    public SessionManager getImManager() {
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
        this.currentUser = null;
        this.photosChanged = false;
        this.friendReqCounter.reset(false);
    }

    /**
     * 异步发送下线通知后退出登录，完成后在主线程回调observer.
     */
    public static void sendLogoutAsync(Context context, Observer observer) {
        // 与LoginHelper.logout中上报下线信息的AsyncTask同一串行队列：先上报，后清空当前用户
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                MyApplication.getInstance().getAppHelper().logout();
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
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
        UserEntity u = app == null ? null : app.getAppHelper().getCurrentUser();
        String token = u == null ? null : u.getToken();
        return token == null || token.isEmpty() ? "N/A" : token;
    }

    /**
     * 当前token状态的描述（用于日志）.
     */
    public static String describeTokenState() {
        String token = getCurrentToken();
        return "N/A".equals(token) ? "N/A" : ("len=" + token.length());
    }
}
