/*
 * Runs the incoming video call screen: it rings, offers accept and reject, and ends through
 * accept, reject, the caller cancelling, or a timeout. Startup reads the caller's uid, fills the
 * views, starts the ringtone, puts CallCoordinator into the ringing state and requests
 * permissions. onResume and onPause attach and detach the cancel observer and the coordinator
 * listener. The overridden finish() runs cleanup(false), which rejects the SDK request and sends a
 * refusal message; closeActivity() runs cleanup(true), which skips both, so each path that uses it
 * releases the SDK request itself. The rejectSent and accepting flags limit these side effects to
 * one each.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.ui.CallRecordHelper;
import app.chat.ui.FriendRequestApi;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.call.livekit.CallCoordinator;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.callui.UiHelper;
import app.callui.P2PCallManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import task.BackgroundTask;
import task.CountdownTimer;

import app.ui2.StatusBarUtils;

import permission.PermissionHelper;

import app.chat.util.ActivityIntents;
import app.chat.util.SoundPlayer;
import app.chat.util.Translator;
import app.config.AppConfig;

public class VideoCallComeActivity extends DataLoadableActivity {

    /**
     * Static, so isForeground() reports whether an incoming-call screen of this class is currently
     * resumed; set true in onResume and false in onPause.
     */
    private static boolean foreground = false;
    public static boolean isForeground() {
        return foreground;
    }

    private static final String TAG = VideoCallComeActivity.class.getSimpleName();

    ///////////////////////////////////////////////////////////////////////////////////////////////////////// Define BEGIN

    private TextView nickNameView = null;
    private TextView hintView = null;
    private View acceptButton = null;
    private View rejectButton = null;
    private ImageView avatarView = null;
    // 来电铃声播放器
    private MediaPlayer mediaPlayer = null;

    // 来电好友的UID（从Intent中取得）
    private String friendUid = null;
    /**
     * Set before the SDK reject is attempted, so timeout, peer cancel and the finish() fallback
     * together send at most one reject, even when the first attempt threw.
     */
    private boolean rejectSent = false;  // 防重複拒絕
    /**
     * Blocks a second accept tap while CallCoordinator.acceptIncoming is pending; it is cleared
     * again only when acceptCall fails.
     */
    private boolean accepting = false;

    /**
     * When the coordinator reports the call connected, the screen closes with cleanup(true), so no
     * reject or refusal is sent for a call that went through.
     */
    private CallCoordinator.CallListener livekitListener = new CallCoordinator.CallListener() {
        @Override
        public void onConnected(boolean videoEnabled) {
            closeActivity();
        }
    };

    /**
     * 来电发起者中途取消的监听器。
     *
     * @see #onPeerCancelled(Observable, Object)
     */
    private Observer cancelObserver = (observable, data) -> onPeerCancelled(observable, data);

    /**
     * 视频来电超时定时任务。
     */
    private CountdownTimer timeoutTimer = new CountdownTimer(30_000) {

        // The SDK request is rejected here explicitly because closeActivity runs cleanup(true),
        // which would not reject it.
        @Override
        protected void onTimeout() {
            WidgetUtils.showToast(self(), Translator.translate(self(), "video_call_come_timeout"), WidgetUtils.ToastType.WARN);
            rejectIncomingSdkRequest("video-in-timeout");
            closeActivity();
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////////////// Define END

    private void sendRefuseInvite()
    {
        // Started only from cleanup(false). The server call runs in the background task,
        // preferring the friend's own uid and falling back to friendUid when the friend list has
        // no entry. A result of 0 counts as success, updating the hint and writing a call record;
        // null or any other value shows the failure hint.
        new BackgroundTask()
        {
            @Override
            protected void onResult(Object result)
            {
                onRefuseResult((Integer) result);
            }

            @Override
            protected Integer runInBackground(Object... parameters)
            {
                UserEntity fuser = getChatManager().getFriendsProvider().getFriendByUid(friendUid);

                // 发送拒绝视频邀请（在后台线程中执行）
                return FriendRequestApi.requestFriendVerify(self()
                        , fuser != null ? fuser.getUser_uid() : friendUid, getChatManager().getLocalUser().getUser_uid());
            }

            protected void onRefuseResult(Integer returnValue)
            {
                // 要在UI线程中运行的代码请写这里
                if (returnValue != null && returnValue == 0)
                {
                    setHint(Translator.translate(self(),"video_call_come_refuse_invite"), false);
                    CallRecordHelper.sendCallRecord(MyApplication.getInstance(), 0, friendUid, null, new VoipRecordMeta(1, 1), null);
                }
                else
                {
                    setHint(Translator.translate(self(),"video_call_come_send_refuse_failure"), false);
                }
            }
        }.start();
    }


    /**
     * 视频通话点击事件接受后的逻辑处理
     */
    private void acceptCall()
    {
        // Any failure here lands in the catch: a friend missing from the list, a friendUid that
        // Long.parseLong cannot read, or an exception from starting the video screen. The catch
        // re-enables both buttons and clears accepting so the user can retry or reject. On success
        // closeActivity uses cleanup(true), so no reject is sent for the accepted call.
        try
        {
            // 得到好友信息
            UserEntity fuser = getChatManager().getFriendsProvider().getFriendByUid(friendUid);

            // 点击视频通话接受按钮时，预期到正常逻辑下均能得到fuser对象
            if(fuser == null)
                throw new IllegalStateException("friend not found: " + friendUid);

            setHint(Translator.translate(self(),"video_call_come_received"), false);

            // 要跳转的视频界面
            P2PCallManager.startVideoActivity(self()
                    , 2
                    , Long.parseLong(friendUid), fuser.getNickname());

            // finish: 关闭本界面
            closeActivity();
        }
        catch(Exception e)
        {
            Log.e(TAG, "视频来电接听失败，恢复接听按钮", e);
            accepting = false;
            acceptButton.setEnabled(true);
            rejectButton.setEnabled(true);
            setHint(Translator.translate(self(),"video_call_come_receive_failure"), false);
        }
    }

    /**
     * 点击视频通话的接受事件
     */
    private void onAcceptClick(View v)
    {
        // In a debug build the tap only shows a warning toast and the call keeps ringing.
        // Otherwise the buttons are disabled and the ringtone and timer are stopped before the
        // hand-off, so the timer cannot reject a call being accepted; acceptCall runs only when
        // the coordinator invokes the callback.
        if (AppConfig.isDebug){
            WidgetUtils.showToast(self(), Translator.translate(self(), "realtime_service_not_deployed"), WidgetUtils.ToastType.WARN);
            return;
        }
        if (accepting) {
            Log.w(TAG, "忽略重复视频接听点击，friendUID=" + friendUid);
            return;
        }
        accepting = true;
        acceptButton.setEnabled(false);
        rejectButton.setEnabled(false);
        setHint(Translator.translate(self(), "voip_connecting_status"), false);
        try { if (mediaPlayer != null) mediaPlayer.stop(); } catch (Exception e){ Log.w(TAG , e); }
        if (timeoutTimer != null) timeoutTimer.stop();
        VideoCallComeActivity self = this;
        CallCoordinator.getInstance(self()).acceptIncoming(() -> self.acceptCall());
    }

    /**
     * 点击视频来电拒绝事件回调
     */
    private void onRejectClick(View v)
    {
        // 关闭Activity
        this.finish();
    }

    /**
     * 用戶取消來電處理
     */
    private void onPeerCancelled(Observable observable, Object data) {
        // Closes with cleanup(true), so no refusal message goes back to a caller who already
        // cancelled; the SDK request is released here instead.
        setHint(Translator.translate(self(), "video_call_come_cancelled"), false);
        rejectIncomingSdkRequest("video-in-peer-im-cancel");
        closeActivity();
    }

    @SuppressWarnings("unchecked")
    private void onPermissionDenied(Observable observable, Object data){
        // data is expected to be the list of denied permission names. After the toast, the
        // programmatic reject click takes the normal reject path, finish() with cleanup(false).
        List<String> denied = (List<String>) data;
        String msg = PermissionHelper.getDeniedMessage(self(), denied);
        Log.w(TAG, "[动态权限onDenied]" + msg);
        WidgetUtils.showToast(self(), msg, WidgetUtils.ToastType.WARN);
        rejectButton.performClick();
    }

    /**
     * 註冊權限事件監聽者
     */
    private void registerPermissionListener(){
        // Granting needs no action; only a denial ends the call.
        Observer granted = (observable, data) -> {};
        Observer denied = (observable, data) -> onPermissionDenied(observable, data);
        PermissionHelper.requestPermissions(self(), granted, denied);
    }

    /**
     * The flag is set before the try, so a parse failure or SDK exception is logged and never
     * retried.
     */
    private void rejectIncomingSdkRequest(String reason) {
        if (rejectSent) return;
        rejectSent = true;
        try {
            P2PCallManager.safeRejectIncoming(this,
                    Long.parseLong(friendUid),
                    2,
                    reason);
        } catch (Exception e) {
            Log.w(TAG, "rejectIncomingSdkRequest failed|reason=" + reason
                    + ",friendUid=" + friendUid, e);
        }
    }

    /**
     * Falls back to the raw uid when the lookup or the display-name helper throws.
     */
    private String resolveFriendName() {
        try {
            UserEntity fuser = getChatManager().getFriendsProvider().getFriendByUid(friendUid);
            return UiHelper.getDisplayName(fuser, friendUid);
        } catch (Exception e) {
            return friendUid;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////// BEGIN
    ///////////////////////////////////////////////////////////////////////////////////////////////////////// Define BaseActivity BEGIN
    ///////////////////////////////////////////////////////////////////////////////////////////////////////// 该区代码是本Activity的生命周期

    @Override
    protected void prepareWindow()
    {
        UiHelper.setupTransparentWindow(getWindow());
    }

    @Override
    protected void refreshWindow()
    {
        UiHelper.setupTransparentWindow(getWindow());
    }

    /**
     * 加载完成后的回调（本界面无需处理）。
     */
    @Override
    protected void onDataLoaded(Object dataObject)
    {
    }

    /**
     * 加载数据的实现方法（本界面无需加载，返回null）。
     */
    @Override
    protected DataFromServer doLoad(String... fullClazzName)
    {
        return null;
    }

    /**
     * 初始化需要用到的数据对象（此方法建议只处理非UI相关的对象）。
     */
    @Override
    protected void initData()
    {
        // 从 intent 取得好友UID
        this.friendUid = ActivityIntents.getFriendUidForInit(getIntent());
    }

    /**
     * 视图初始化方法。
     */
    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        // Reads friendUid, so initData must have set it first. The nickname is shown only when the
        // friend is found, while loadAvatar is still called with a possibly null friend. Auto-load
        // is turned off since doLoad has nothing to fetch.
        setContentView(R.layout.video_call_come_activity_v9);
        UiHelper.setupTransparentWindow(getWindow());
        Translator.translateViewTree(this, findViewById(android.R.id.content));

        setTitle(Translator.translate(VideoCallComeActivity.this, "video_call_come_asking"));

        // for 界面UI
        nickNameView = (TextView)findViewById(R.id.video_call_come_friendNickNameView);
        hintView = (TextView)findViewById(R.id.video_call_come_hintView);
        acceptButton = (View) findViewById(R.id.video_call_come_acceptBtn);
        rejectButton = (View) findViewById(R.id.video_call_come_rejectBtn);
        // for 音视频中背景头像
        avatarView = (ImageView)findViewById(R.id.voipcall_avatarView);
        ImageView blurBg = (ImageView)findViewById(R.id.voip_blur_background);

        // 获得好友信息（用于显示好友头像和昵称）
        UserEntity fuser = getChatManager().getFriendsProvider().getFriendByUid(friendUid);
        if(fuser != null)
        {
            nickNameView.setText(fuser.getNickname());
        }

        // - 视频聊天中背景显示
        UiHelper.loadAvatar(this, fuser, avatarView, blurBg);

        // 提示：
        setHint(Translator.translate(VideoCallComeActivity.this,"video_call_come_invite_to"), false);

        // 播放 来电铃声
        mediaPlayer = SoundPlayer.playCallingRingtone(this, this.friendUid);

        // 进入来电响铃状态
        CallCoordinator.getInstance(self()).startRinging(friendUid, resolveFriendName(), true);

        // 不自动加载数据
        setAutoLoad(false);

        // 註冊權限事件監聽者
        registerPermissionListener();
    }

    /**
     * 界面UI事件监听器的注册。
     */
    @Override
    protected void initListeners()
    {
        // for 界面UI事件监听器的注册
        acceptButton.setOnClickListener(v->onAcceptClick(v));
        rejectButton.setOnClickListener(v->onRejectClick(v));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////// Define BaseActivity END
    ///////////////////////////////////////////////////////////////////////////////////////////////////////// 该区代码是本Activity的生命周期
    ///////////////////////////////////////////////////////////////////////////////////////////////////////// END

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 透明状态栏和导航栏
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setTranslucentNavigation(this, true);
        // The translucent bars are requested before super.onCreate runs the base setup.
        super.onCreate(savedInstanceState);
    }

    /**
     * While paused, the cancel observer and coordinator listener are detached, so cancel or
     * connect events are not delivered to this screen until onResume attaches them again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        foreground = false;
        getChatManager().getVoipObservers().setVoiceCallObserver(null);
        CallCoordinator.getInstance(self()).removeListener(livekitListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;

        // 监听"来电发起者中途取消"通知
        getChatManager().getVoipObservers().setVoiceCallObserver(cancelObserver);

        // 监听LiveKit通知
        CallCoordinator.getInstance(self()).addListener(livekitListener);
    }

    /**
     * User-driven or fallback exit: cleanup(false) rejects the SDK request, which does nothing if
     * one was already sent, and starts sendRefuseInvite before the activity finishes.
     */
    @Override
    public void finish()
    {
        cleanup(false);
        super.finish();
    }

    /**
     * Activity关闭时的清理工作。
     *
     * @param isAccept true时不再发送拒绝请求和拒绝邀请消息
     */
    public void cleanup(boolean isAccept) {
        // 停止定时器
        if (timeoutTimer != null) {
            // Nulled after stopping, so later callers, which check for null, skip it.
            timeoutTimer.stop();
            timeoutTimer = null;
        }

        // 解除响铃状态
        CallCoordinator.getInstance(this).cancelOutgoing();

        // MediaPlayer.stop() throws IllegalStateException in a state where stopping is not
        // allowed; the exception is logged so cleanup goes on.
        try {
            if (this.mediaPlayer != null)
                this.mediaPlayer.stop();
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        // Only the finish() path reaches this block; timeout, peer cancel, connect and accept all
        // use closeActivity.
        if (!isAccept) {
            // 兜底释放 SDK 请求
            rejectIncomingSdkRequest("video-in-finish");
            // 发送拒绝邀请消息
            sendRefuseInvite();
        }
    }

    /**
     * 把本Activity关闭之用（同cleanup是包装关系）。
     */
    public void closeActivity()
    {
        // 以cleanup(true)关闭：不再发送通用的拒绝请求和拒绝邀请消息
        cleanup(true);
        // Calls super.finish() instead of this.finish(), so the override does not run cleanup a
        // second time with false.
        super.finish();
    }

    /**
     * 显示提示文本内容
     *
     * @param msg 待显示的文本
     * @param isBusy true时播放结束提示音
     */
    public void setHint(String msg, boolean isBusy)
    {
        // isBusy adds the end sound; every caller in this class passes false.
        if(isBusy)
        {
            SoundPlayer.playEndSound(self());
        }
        hintView.setText(msg);
    }
}
