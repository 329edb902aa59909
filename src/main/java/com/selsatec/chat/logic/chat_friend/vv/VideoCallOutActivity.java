/*
 * Runs the outgoing video call screen: it sends an invite over IM, and only when that succeeds
 * opens the SDK request and puts CallCoordinator into the outgoing state. The call then ends
 * through the peer's IM reply in imListener, a LiveKit pickup in livekitListener, the timeout, or
 * the end button. finish() runs cleanup(false), which closes the SDK request and sends a cancel
 * message; closeActivity() runs cleanup(true), which skips both, so those paths close the SDK
 * request themselves through the once-only cancelOutgoingSdkRequest. Listeners are attached in
 * onResume and detached in onPause, while the SDK event receiver is registered once in initViews
 * and only paused.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.selsatec.chat.logic.chat_friend.call.livekit.LiveKitCallActivity;
import com.selsatec.chat.logic.chat_friend.call.livekit.CallCoordinator;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.vc.sdk.AccountManager;
import com.vc.sdk.iface.IReceiveEventListener;
import com.vc.sdk.util.NetworkUtil;

import app.callui.UiHelper;
import app.callui.P2PCallManager;

import java.util.Observable;

import task.BackgroundTask;
import task.CountdownTimer;
import observer.MessageObserver;

import app.ui2.StatusBarUtils;

import app.chat.util.ActivityIntents;
import app.chat.util.SoundPlayer;
import app.chat.util.Translator;

/**
 * 发起视频时的等界面，如果对方接收或拒接，本界面的逻辑将会自动根据协议转到视频
 * 聊天或本界面关闭。
 */
public class VideoCallOutActivity extends DataLoadableActivity
{
    private static final String TAG = VideoCallOutActivity.class.getSimpleName();

    ///////////////////////////////////////////////////////////////////////////////////////////////////////// DEFINE BEGIN

    public static class PeerEventReceiver implements IReceiveEventListener {

        /**
         * When true, SDK events are dropped instead of being posted; toggled from onPause and
         * onResume.
         */
        private boolean paused = false;

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        private Activity activity = null;
        public PeerEventReceiver(Activity activity) {
            this.activity = activity;
        }

        /**
         * Called by the SDK; the event code, sender account and detail bytes are packed into a
         * Message and posted to handler, so handling happens on the handler's thread.
         */
        @Override
        public void onReceiveEvent(int event, long userIdentify, byte[] detail) {
            if (this.paused) return;
            Message msg = new Message();
            msg.what = event;
            Bundle b = new Bundle();
            //当前发送请求的用户账号
            b.putLong("fromAccount", userIdentify);
            //当前事件详情(可以为空)
            b.putByteArray("detail", detail);
            msg.setData(b);
            handler.sendMessage(msg);
        }

        /**
         * Built with the no-argument Handler constructor, so it binds to the Looper of the thread
         * that creates the receiver, the one running initViews.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                long fromAccount=msg.getData().getLong("fromAccount",0);
                // Only 20 and -2 are logged, as connection success and failure; every other code
                // falls to default and is ignored.
                switch (msg.what) {
                    // p2p连接成功
                    case 20: {
                        Log.d(VideoCallOutActivity.getLogTag(),"DEBUG: 与对方p2p连接成功!");
                        break;
                    }
                    // p2p连接失败
                    case -2:
                        Log.d(VideoCallOutActivity.getLogTag(),"DEBUG: 与对方p2p连接失败!");
                        break;
                    default:

                }
            }
        };
    }

    private TextView nickNameView = null;
    private TextView hintView = null;
    private View endButton = null;
    private ImageView avatarView = null;
    // 回铃声播放器
    private MediaPlayer mediaPlayer = null;

    // 被叫好友的UID（从Intent中取得）
    private String friendUid = null;
    // 防重複取消
    private boolean cancelSent = false;

    /**
     * On a LiveKit pickup the SDK request is closed first, the LiveKit screen opened with the
     * resolved name, and this screen closed with cleanup(true), so no cancel message reaches the
     * peer.
     */
    private CallCoordinator.CallListener livekitListener = new CallCoordinator.CallListener(){
        @Override
        public void onLiveKitPicked(boolean videoEnabled) {
            // 對方已接聽：释放SDK请求，轉到 LiveKit 通話界面。
            cancelOutgoingSdkRequest("video-out-peer-picked-livekit");
            startActivity(LiveKitCallActivity.newIntent(VideoCallOutActivity.this,
                    friendUid, videoEnabled, resolveFriendName()));
            VideoCallOutActivity.this.closeActivity();
        }
    };

    /**
     * 对方对视频邀请的应答监听器（0：拒绝，1：同意）。
     */
    private MessageObserver imListener = new MessageObserver()
    {
        @Override
        public void onUpdate(Observable o, Object responses)
        {
            // The reply is unboxed from Integer: 0 is handled as a refusal, 1 as acceptance, and
            // any other value is shown in an unknown-response alert. All three branches then close
            // with cleanup(true), so none of them triggers sendCancelInvite.
            int desponse = (Integer)responses;

            // 对方拒绝了视频邀请
            if(desponse == 0)
            {
                // 显示提示文本
                setHint(Translator.translate(self(), "video_call_out_invite_refused"), true);
                WidgetUtils.showToast(VideoCallOutActivity.this
                        , Translator.translate(self(), "video_call_out_invite_refused"), WidgetUtils.ToastType.INFO);
                cancelOutgoingSdkRequest("video-out-remote-refused");
            }
            // 对方同意了与你视频通话
            else if(desponse == 1)
            {
                // Acceptance hands over to the video screen with the same call type value, 2, that
                // requestAction uses.
                Log.d(VideoCallOutActivity.getLogTag(), "好友同意了你的视频请求！");
                // 要跳转的视频界面
                P2PCallManager.startVideoActivity(VideoCallOutActivity.this, 2
                        , Long.parseLong(friendUid)
                        , getChatManager().getFriendsProvider().getFriendByUid(friendUid).getNickname());
            }
            else
            {
                 WidgetUtils.showAlert(self(), Translator.formatText(self(),"video_call_out_unknown_response_format"
                        , String.valueOf(desponse)));
            }

            // 关闭Activity
            VideoCallOutActivity.this.closeActivity();
        }
    };

    /** 呼出超时定时器（30秒）。 */
    private CountdownTimer timeoutTimer = new CountdownTimer(1 * 30 * 1000)
    {
        // On timeout a call record is written, the SDK request closed, and the screen closed with
        // cleanup(true), so no cancel message follows the timeout.
        @Override
        protected void onTimeout()
        {
            // 记录本次呼出超时的通话记录
            CallRecordHelper.sendCallRecord(MyApplication.getInstance(), 0, friendUid, null, new VoipRecordMeta(1, 2), null);

            WidgetUtils.showToast(VideoCallOutActivity.this, Translator.translate(self(), "video_call_out_timeout"), WidgetUtils.ToastType.WARN);
            cancelOutgoingSdkRequest("video-out-timeout");

            // 关闭Activity
            closeActivity();
        }
    };

    /**
     * SDK请求事件接收器（onPause时暂停，onResume时恢复）。
     */
    private PeerEventReceiver requestEventListener = null;

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////// DEFINE END

    private void sendCancelInvite()
    {
        // Reached only from cleanup(false). The cancel is sent in the background task using the
        // friend's own uid when found, else friendUid. A result of 0 updates the hint and records
        // the cancelled call; null or any other value is logged and shown as a warning toast.
        new BackgroundTask()
        {
            @Override
            protected void onResult(Object result)
            {
                onCancelResult((Integer) result);
            }

            @Override
            protected Integer runInBackground(Object... parameters)
            {
                // 得到当前用户的好友信息
                UserEntity fuser = getChatManager().getFriendsProvider().getFriendByUid(friendUid);

                // 发送取消视频邀请并返回服务端结果
                return FriendRequestApi.sendVideoCallCancel(self(),fuser != null ? fuser.getUser_uid() : friendUid, getChatManager().getLocalUser().getUser_uid());

            }

            protected void onCancelResult(Integer returnValue)
            {
                // 要在UI线程中运行的代码请写这里
                if (returnValue != null && returnValue == 0)
                {
                    setHint(Translator.translate(self(), "video_call_out_cancel_invite"), false);
                    // 记录本次取消的通话记录
                    CallRecordHelper.sendCallRecord(MyApplication.getInstance(), 0, friendUid, null, new VoipRecordMeta(1, 0), null);
                }
                else
                {
                    Log.w(VideoCallOutActivity.class.getSimpleName(),
                            Translator.translate(self(),"video_call_out_cancel_send_failure"));
                    // 发送取消失败时弹出提示信息
                    WidgetUtils.showToast(VideoCallOutActivity.this
                            , Translator.translate(self(),"video_call_out_cancel_send_failure"), WidgetUtils.ToastType.WARN);
                }
            }
        }.start();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////// BEGIN
    ///////////////////////////////////////////////////////////////////////////////////////////////////////// Define BaseActivity BEGIN
    ///////////////////////////////////////////////////////////////////////////////////////////////////////// 该区代码是本Activity的生命周期

    /**
     * 界面UI事件监听器的注册。
     */
    @Override
    protected void initListeners()
    {
        // 取消按钮
        endButton.setOnClickListener(v->onEndClick(v));
    }

    /**
     * 视图初始化方法。
     */
    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        // Reads friendUid, so initData must have set it first. The SDK receiver is registered
        // before sendInvite, so it is in place before requestAction can be issued; the ringback
        // tone starts before the invite is sent.
        setContentView(R.layout.video_call_out_activity_v9);
        UiHelper.setupTransparentWindow(getWindow());
        Translator.translateViewTree(this, findViewById(android.R.id.content));

        setTitle(Translator.translate(this, "video_call_out_inviting"));

        nickNameView = (TextView)findViewById(R.id.video_call_out_friendNickNameView);
        hintView = (TextView)findViewById(R.id.video_call_out_hintView);
        endButton = (View)findViewById(R.id.video_call_out_endBtn);
        // for 音视频中背景头像
        avatarView = (ImageView)findViewById(R.id.voipcall_avatarView);
        ImageView blurBg = (ImageView)findViewById(R.id.voip_blur_background);

        // 得到好友信息
        UserEntity fuser = getChatManager().getFriendsProvider().getFriendByUid(friendUid);
        if(fuser != null)
            nickNameView.setText(fuser.getNickname());


        // - 视频聊天中背景显示
        UiHelper.loadAvatar(this, fuser, avatarView, blurBg);

        // SDK请求事件监听，在onPause时暂停，在onResume时恢复
        requestEventListener = new PeerEventReceiver(this);
        P2PCallManager.getInstance(this).getP2PController().registryRequestEventListener(requestEventListener);
        // 播放回铃声
        mediaPlayer = SoundPlayer.playCallingRingtone(this, this.friendUid);
        // 执行视频邀请的发送业务逻辑
        sendInvite();

        // 不自动加载数据
        setAutoLoad(false);
    }

    /**
     * 发送视频邀请，成功后发起 SDK 请求，否则显示提示信息。
     */
    private void sendInvite()
    {
        // Two steps: doInBackground sends the IM invite, then onPostExecute, which AsyncTask runs
        // on the UI thread, passes the Integer result to onInviteResult, which starts the SDK
        // request only after the IM send returned 0.
        new AsyncTask()
        {
            @Override
            protected Integer doInBackground(Object... params)
            {
                // 得到当前要视频的好友信息
                UserEntity fuser = getChatManager().getFriendsProvider()
                        .getFriendByUid(friendUid);
                // 发起视频请求IM消息
                return FriendRequestApi.sendVideoCallRequest(self(), fuser != null ? fuser.getUser_uid() : friendUid, getChatManager().getLocalUser().getUser_uid());
            }

            protected void onInviteResult(Integer returnValue)
            {
                // A page the user already closed has released its request and cancelled the
                // invite, so a late reply starts nothing.
                if (isFinishing())
                    return;
                // 要在UI线程中运行的代码请写这里
                // 视频请求成功，发起视频请求并提示
                if (returnValue != null && returnValue == 0)
                {
                    // With the IM invite delivered, requestAction opens the SDK request; only ret
                    // 0 moves the coordinator into the outgoing state.
                    setHint(Translator.translate(self(), "video_call_out_wait_response"), false);

                    // IM 送出成功：立即發起 SDK requestAction
                    int ret = P2PCallManager.getInstance(self()).getP2PController().requestAction(
                            AccountManager.myAccount, Long.parseLong(friendUid), NetworkUtil.getApn(self()),
                            2);
                    Log.i(VideoCallOutActivity.getLogTag(), "【VV】【VIDEO】主叫 requestAction ret=" + ret);

                    // 进入呼出状态
                    if (ret == 0) {
                        CallCoordinator.getInstance(self())
                                .startOutgoing(friendUid, resolveFriendName(), true);
                    }

                    // 發起視訊請求出現異常則顯示提示資訊
                    if(ret != 0)
                    {
                        // A nonzero ret exits through finish(), that is cleanup(false), so the SDK
                        // request is closed and the peer, who did receive the IM invite, also gets
                        // a cancel message.
                        setHint(Translator.translate(self(), "video_call_out_send_invite_failure"), false);
                        WidgetUtils.showToast(self(), Translator.translate(self(), "video_call_out_send_invite_failure"), WidgetUtils.ToastType.WARN);
                        finish();
                    }
                }
                // 失败时设置提示信息并弹出提示框
                else
                {
                    // The IM invite never went out, so closeActivity with cleanup(true) skips the
                    // cancel message; the SDK request is released explicitly just before.
                    setHint(Translator.translate(self(), "video_call_out_send_invite_failure"), false);
                    WidgetUtils.showToast(self(), Translator.translate(self(), "video_call_out_send_invite_failure"), WidgetUtils.ToastType.WARN);
                    // IM 送出失敗：释放 SDK 请求
                    cancelOutgoingSdkRequest("video-out-im-send-failed");
                    // 关闭Activity
                    VideoCallOutActivity.this.closeActivity();
                }
            }

            // Boxed null from a failed background call reaches onInviteResult as null and takes
            // the failure branch.
            @Override
            protected void onPostExecute(Object result)
            {
                onInviteResult((Integer) result);
            }
        }.execute();
    }

    /**
     * 视频取消点击事件回调方法。
     */
    private void onEndClick(View v)
    {
        // Activity关闭
        this.finish();
    }

    /**
     * 幂等地释放主叫的 SDK 请求（只发送一次）。
     */
    private void cancelOutgoingSdkRequest(String reason) {
        // The flag is set before the try, so the timeout, a refusal, a pickup and the finish()
        // fallback together close the SDK request at most once, and a failure is only logged,
        // never retried.
        if (cancelSent) return;
        cancelSent = true;
        try {
            P2PCallManager.safeCloseCall(this,
                    Long.parseLong(friendUid),
                    2,
                    reason);
        } catch (Exception e) {
            Log.w(VideoCallOutActivity.TAG, "cancelOutgoingSdkRequest failed|reason=" + reason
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
     * 初始化需要用到的数据对象。
     */
    @Override
    protected void initData()
    {
        // Every later step, from the friend lookups to the Long.parseLong calls for the SDK, uses
        // this uid.
        this.friendUid = ActivityIntents.getFriendUidForInit(getIntent());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////// Define BaseActivity END
    ///////////////////////////////////////////////////////////////////////////////////////////////////////// 该区代码是本Activity的生命周期
    ///////////////////////////////////////////////////////////////////////////////////////////////////////// END

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 透明状态栏和导航栏
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setTranslucentNavigation(this, true);
        super.onCreate(savedInstanceState);
    }

    /**
     * The IM observer and coordinator listener are removed before super.onPause. The SDK receiver
     * stays registered and is only paused, so it drops events in the background and picks up again
     * in onResume.
     */
    @Override
    protected void onPause()
    {
        // 取消对方应答监听
        getChatManager().getVoipObservers().setVideoCallObserver(null);

        // 删除LiveKit监听器
        CallCoordinator.getInstance(self()).removeListener(livekitListener);

        // 程序切入后台则暂停视频请求事件监听
        if (requestEventListener != null) requestEventListener.setPaused(true);

        super.onPause();
    }

    /**
     * The IM observer, coordinator listener and receiver are all re-enabled before super.onResume.
     */
    @Override
    protected void onResume() {
        // 监听对方应答通知
        getChatManager().getVoipObservers().setVideoCallObserver(imListener);

        // 监听LiveKit通知
        CallCoordinator.getInstance(self()).addListener(livekitListener);

        // 当从后台回到前台则继续视频请求事件监听
        if (requestEventListener != null) requestEventListener.setPaused(false);
        super.onResume();
    }

    /**
     * User-driven exit through the end button or a failed requestAction: cleanup(false) closes the
     * SDK request and sends the cancel invite.
     */
    @Override
    public void finish()
    {
        // Activity关闭时的清理之用
        cleanup(false);
        super.finish();
    }

    /**
     * Activity关闭时的清理工作。
     *
     * @param isAccept true时不再发送取消请求和取消邀请消息
     */
    public void cleanup(boolean isAccept) {

        // 反注册SDK事件通知监听
        P2PCallManager.getInstance(this).getP2PController().unRegistryRequestEventListener(requestEventListener);
        // 解除呼出状态
        CallCoordinator.getInstance(this).cancelOutgoing();

        // Nulled after stopping, so a later cleanup skips it.
        if (timeoutTimer != null) {
            timeoutTimer.stop();
            timeoutTimer = null;
        }

        // MediaPlayer.stop() throws IllegalStateException in a state where stopping is not
        // allowed; the exception is logged so cleanup goes on.
        try {
            if (this.mediaPlayer != null) this.mediaPlayer.stop();
        } catch (Exception e){
            Log.w(TAG, e);
        }

        // Only the finish() path reaches this block; every other ending closes through
        // closeActivity.
        if (!isAccept) {
            // 兜底释放 SDK 请求
            cancelOutgoingSdkRequest("video-out-finish");
            // 发送取消邀请消息
            sendCancelInvite();
        }
    }

    /**
     * 把本Activity关闭之用（同cleanup是包装关系）。
     */
    public void closeActivity()
    {
        // 以cleanup(true)关闭：不再发送通用的取消请求和取消邀请消息
        cleanup(true);
        // Calls super.finish() instead of this.finish(), so the cleanup(true) just done is not
        // followed by cleanup(false).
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
        // Only the refusal branch of imListener passes true.
        if(isBusy)
        {
            SoundPlayer.playEndSound(this);
        }
        hintView.setText(msg);
    }

    /**
     * Static, so the static nested PeerEventReceiver can log under this class's tag.
     */
    private static String getLogTag(){
        return TAG;
    }
    
}
