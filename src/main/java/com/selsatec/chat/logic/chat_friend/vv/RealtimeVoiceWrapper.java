/*
 * Runs a one-to-one voice call's screen and lifecycle on top of the audio routing it inherits.
 * updateCaller either answers (autoRecord true: receiveAction, then startAudio at once) or calls
 * out (requestAction, with audio started later when the engine delivers event type 8). On success
 * it sets the static inCall flag and registers this wrapper with the app helper, the
 * CallCoordinator, and the login and event listeners. It then starts the timer and shows the
 * talking dialog. Engine events reach onReceiveEvent, which forwards them as Messages to the
 * handler field. The UI alternates between the talking dialog and the floating bar, both fed the
 * timer's elapsedText. Every ending goes through tearDown, which sends a close to the peer only
 * when asked.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.callui.FloatHost;
import app.callui.FloatingCallBar;
import app.callui.P2PCallManager;
import app.callui.UiHelper;
import app.chat.ui.CallRecordHelper;
import app.chat.util.Translator;
import app.ui.CallTimer;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.chat_friend.call.livekit.CallCoordinator;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.vc.core.P2PController;
import com.vc.sdk.AccountManager;
import com.vc.sdk.iface.ILoginEventListener;
import com.vc.sdk.iface.IReceiveEventListener;
import com.vc.sdk.util.NetworkUtil;

import executor.BackgroundExecutor;

public class RealtimeVoiceWrapper extends RealTimeVoiceProvider implements IReceiveEventListener, FloatHost {
    private static final String logTag = "a";

    private LoginListener loginListener = null;
    private long peerAccount;
    /**
     * Sent as the chat type in request, receive, reject, cancel and safeCloseCall calls; it stays
     * 1.
     */
    private int chatType = 1;

    private ImageView avatarView = null;
    private TextView timerView = null;
    private ViewGroup operationLayout = null;
    private View endButton = null;

    /**
     * Static so isInCall answers for any instance; set true only after a successful start in
     * updateCaller and cleared in tearDown.
     */
    private static boolean inCall = false;
    private boolean autoRecord;
    private String peerId = null;

    /** 最新通话时长，供浮窗/重新显示弹窗回显 */
    private String elapsedText = "00:00";
    /** 语音通话中弹窗 */
    private VoipVoiceCallTalkingDialog talkingDialog = null;

    /**
     * Added in updateCaller and removed in tearDown; only a switch to "livekit" stops this call,
     * locally and without a close to the peer.
     */
    private final CallCoordinator.CallListener liveKitListener =
            new CallCoordinator.CallListener() {
                @Override
                public void onSwitched(String toChannel, boolean isGroup) {
                    if (!"livekit".equals(toChannel)) {
                        return;
                    }
                    Log.i(logTag, "[WP7] 语音通话切到 LiveKit → 静默停 RainbowAV 链路");
                    stopCallLocally();
                }
            };

    /**
     * Dialog and floating-bar work is posted here so it runs on the main looper whatever thread
     * triggered it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CallTimer timer = null;
    /**
     * The views must exist in the activity's layout; bindViews runs first because
     * bindClickListeners needs endButton.
     */
    public RealtimeVoiceWrapper(Activity activity) {
        super(activity);
        FloatingCallBar.getInstance().attach(activity);
        loginListener = new LoginListener();
        bindViews();
        bindClickListeners();
    }

    /**
     * Clears the registration only when it still points at this instance, so an old wrapper cannot
     * wipe a newer one's.
     */
    private void clearCurrentWrapper() {
        try {
            if (MyApplication.getInstance().getAppHelper().getRealTimeVoiceWrapper() == this) {
                MyApplication.getInstance().getAppHelper().setRealTimeVoiceWrapper(null);
            }
        } catch (Exception e) {
            Log.w(logTag, "clear current realtime voice wrapper failed", e);
        }
    }

    @Override
    public ViewGroup getContainer() {
        return operationLayout;
    }

    @Override
    public boolean isShowing2() {
        return isInCall();
    }

    /**
     * During a call this ends it without a close; otherwise it only drops the registration.
     */
    @Override
    public void dismiss() {
        if (isShowing2()) {
            tearDown(false);
        } else {
            clearCurrentWrapper();
        }
    }

    private void dismissTalkingDialog() {
        if (talkingDialog != null && talkingDialog.isShowing()) {
            try {
                talkingDialog.dismiss();
            } catch (Exception e) {
                Log.w(logTag, "dismiss voice talking dialog failed", e);
            }
        }
    }

    private void postDialogDismiss() {
        mainHandler.post(this::onDialogClosed);
    }

    private void bindClickListeners() {
        endButton.setOnClickListener(this::onEndClicked);
    }

    private void bindViews() {
        avatarView = activity.findViewById(R.id.chatting_list_view_realtime_voice_avatarView);
        timerView = activity.findViewById(R.id.chatting_list_view_realtime_voice_timerView);
        operationLayout = activity.findViewById(
                R.id.chatting_list_view_realtime_voice_opr_sublayout);
        endButton = activity.findViewById(R.id.chatting_list_view_realtime_voice_endBtn);

        // Each tick updates the inline view, the dialog if open, and the floating bar; elapsedText
        // lets a reopened dialog or bar start from the latest value.
        timer = new CallTimer(activity) {
            @Override
            protected void onTimeTextChanged(String timeText) {
                elapsedText = timeText;
                timerView.setText(timeText);
                if (talkingDialog != null && talkingDialog.isShowing()) {
                    talkingDialog.setTimerText(timeText);
                }
                FloatingCallBar.getInstance().setDuration(timeText);
            }
        };
    }

    public static boolean isInCall() {
        return inCall;
    }

    private void onDialogClosed() {
        dismissTalkingDialog();
        talkingDialog = null;
        FloatingCallBar.getInstance().reset();
    }

    private void onEndClicked(View v) {
        endCall(true);
    }
    private void reshowDialog() {
        showDialogAsync(peerId);
    }

    /**
     * The dialog's hang-up callback only collapses it into the floating bar, and the call keeps
     * running.
     */
    private void onDialogHangUp() {
        showFloatingBarAsync();
    }

    /**
     * This callback really ends the call, saving a record and sending a close.
     */
    private void onDialogStopRecorded() {
        setMinimized(true);
    }

    private void onDialogToggleSpeaker() {
        toggleSpeaker();
    }
    private void onDialogSwitchLine() {
        switchLine();
    }

    /**
     * 切到 LiveKit 线路：本端停 RainbowAV 本地媒体，不发协议停对端。
     */
    public void switchLine() {
        // Requires a live call, a known peer and the coordinator's consent.
        if (!isShowing2() || peerId == null) return;
        CallCoordinator coordinator = CallCoordinator.getInstance(activity.getApplicationContext());
        if (!coordinator.canSwitchToLiveKit(peerId)) return;
        // If the lookup throws, the peer id serves as the nickname.
        String friendNick = peerId;
        try {
            UserEntity ue = MyApplication.getInstance().getAppHelper().getFriendsListProvider()
                    .getFriendInfo(peerId);
            friendNick = UiHelper.getDisplayName(ue, peerId);
        } catch (Exception e) {
            Log.w(logTag, "resolve peer nick for line switch failed: " + e.getMessage());
        }
        // Stopping first removes liveKitListener before the switch; any onSwitched that follows
        // misses it, and the inCall guard in stopCallLocally covers a repeat.
        stopCallLocally();
        coordinator.switchFromRainbowAv(peerId, friendNick, false, true);
    }

    private void toggleSpeaker() {
        // The speaker state lives in the provider; the dialog only mirrors it.
        setSpeakerOn(!isSpeakerOn());
        if (talkingDialog != null && talkingDialog.isShowing()) {
            talkingDialog.setSpeakerOn(isSpeakerOn());
        }
    }

    /**
     * The dialog and the bar are never shown together, and tapping the bar reopens the dialog
     * through reshowDialog.
     */
    private void showFloatingBar(FloatingCallBar bar) {
        dismissTalkingDialog();
        talkingDialog = null;
        if (peerId == null) return;
        Activity host = bar.getUsableActivity(activity);
        bar.show(host, peerId, elapsedText, this::reshowDialog);
    }

    private void showFloatingBarAsync() {
        FloatingCallBar bar = FloatingCallBar.getInstance();
        bar.attach(activity);
        mainHandler.post(() -> showFloatingBar(bar));
    }

    private void showDialogAsync(String peerId) {
        FloatingCallBar.getInstance().attach(activity);
        mainHandler.post(() -> showTalkingDialog(peerId));
    }

    /**
     * Nothing is shown without a usable host; an open dialog is refreshed instead of getting a
     * second one.
     */
    private void showTalkingDialog(String peerId) {
        Activity dialogHost = FloatingCallBar.getInstance().getUsableActivity(activity);
        if (dialogHost == null) {
            return;
        }
        FloatingCallBar.getInstance().hide();

        if (talkingDialog != null && talkingDialog.isShowing()) {
            talkingDialog.setTimerText(elapsedText);
            talkingDialog.setSpeakerOn(isSpeakerOn());
            return;
        }

        talkingDialog = new VoipVoiceCallTalkingDialog(
                dialogHost,
                peerId,
                this::onDialogHangUp,
                this::onDialogStopRecorded,
                this::onDialogToggleSpeaker,
                this::onDialogSwitchLine,
                isSpeakerOn());
        talkingDialog.show();
        // Set after show so a new dialog starts with the current time and speaker state.
        talkingDialog.setTimerText(elapsedText);
        talkingDialog.setSpeakerOn(isSpeakerOn());
    }

    private void loadAvatar(UserEntity user) {
        // Runs on BackgroundExecutor, as posted from updateCaller.
        AvatarLoader.loadImage(activity, user.getUser_uid(), user.getUserAvatarFileName(), avatarView, 40, R.drawable.default_avatar_yuan_40_3x, true, false);
    }

    @Override
    public void updateCaller(boolean autoRecord, String peerId, int chatType) {
        this.autoRecord = autoRecord;
        // A non-numeric peerId throws here, before any audio or protocol setup.
        this.peerAccount = Long.parseLong(peerId);
        this.peerId = peerId;
        // Runs before the protocol calls because the outgoing branch writes controller fields and
        // the failure path calls release.
        initRealtime();
        int code;
        boolean audioStartFailed = false;
        if (autoRecord) {
            code = P2PCallManager.getInstance(activity).getP2PController().receiveAction(
                    AccountManager.myAccount,
                    peerAccount,
                    NetworkUtil.getApn(activity),
                    this.chatType,
                    0);
            // If audio fails after a successful receive, a close is sent and code becomes -2;
            // audioStartFailed then skips the reject below, and the path only logs and releases.
            if (code == 0 && !startAudio()) {
                Toast.makeText(activity,
                        Translator.translate(activity, "voip_audio_start_failed"),
                        Toast.LENGTH_LONG).show();
                P2PCallManager.safeCloseCall(activity, peerAccount, this.chatType,
                        "voice-in-audio-start-failed");
                audioStartFailed = true;
                code = -2;
            }
        } else {
            code = P2PCallManager.getInstance(activity).getP2PController().requestAction(
                    AccountManager.myAccount,
                    peerAccount,
                    NetworkUtil.getApn(activity),
                    this.chatType);
            // Both flags are set here; the type 8 event clears them once audio has started.
            controller.mMicphone = true;
            controller.mSound = true;
        }
        // Any failure rejects an incoming call or cancels an outgoing one, unless a close was
        // already sent, then releases; inCall stays false and nothing else is registered.
        if (code != 0) {
            Log.e(logTag, "Request or receive fail,errorCode=" + code);
            Log.e(logTag, "action fail, chatType=" + this.chatType);
            if (!audioStartFailed) {
                if (autoRecord) {
                    P2PCallManager.safeRejectIncoming(activity, peerAccount, this.chatType,
                            "voice-start-receive-failed");
                } else {
                    P2PCallManager.safeCancelOutgoing(activity, peerAccount, this.chatType,
                            "voice-start-request-failed");
                }
            }
            release();
            return;
        }
        RealtimeVoiceWrapper.inCall = true;
        CallCoordinator.getInstance(activity.getApplicationContext()).addListener(liveKitListener);
        // Register this wrapper as the current realtime voice wrapper.
        MyApplication.getInstance().getAppHelper().setRealTimeVoiceWrapper(this);
        operationLayout.setVisibility(View.GONE);
        // A null friend entry leaves the default avatar.
        UserEntity user = MyApplication.getInstance().getAppHelper().getFriendsListProvider().getFriendInfo(peerId);
        if (user != null) {
            BackgroundExecutor.execute(() -> loadAvatar(user));
        }

        // Reset before the timer starts so the dialog shows 00:00 until the first tick.
        elapsedText = "00:00";
        timer.start();

        showDialogAsync(peerId);
        // The event listeners are registered last, so engine events arrive only once the call
        // state is set up.
        P2PController.getInstance().setLoginEventListener(loginListener);
        P2PCallManager.getInstance(activity).getP2PController().registryRequestEventListener(this);
    }

    /**
     * 停止当前通话（不向对端发 CLOSE）。供 LiveKit 切换等场景调用。
     */
    private void stopCallLocally() {
        if (!isShowing2()) {
            return;
        }
        tearDown(false);
    }

    /**
     * The coordinator listener goes first so no switch lands mid-teardown; the dialog dismissal is
     * posted, audio is released, then the flag, the registration and the timer are cleared.
     * elapsedText is not reset here.
     */
    private void tearDown(boolean sendCloseToPeer) {
        Log.d(logTag, "RealTimeVoiceWrapper.stop begin");
        CallCoordinator.getInstance(activity.getApplicationContext()).removeListener(liveKitListener);
        postDialogDismiss();
        operationLayout.setVisibility(View.GONE);
        P2PController.getInstance().setLoginEventListener(null);
        // The close uses a literal chat type of 1 rather than the chatType field.
        if (sendCloseToPeer) {
            P2PCallManager.getInstance(activity).getP2PController()
                    .closeAction(AccountManager.myAccount, peerAccount, 1);
        }
        if (P2PCallManager.getInstance(activity).getP2PController() != null) {
            P2PCallManager.getInstance(activity).getP2PController().unRegistryRequestEventListener(this);
        }
        release();
        inCall = false;
        clearCurrentWrapper();
        timer.stop();
        Log.d(logTag, "RealTimeVoiceWrapper.stop end");
    }

    /**
     * isExitApp becomes the send-close flag; the end button passes true.
     */
    public void endCall(boolean isExitApp) {
        if (isShowing2()) {
            setMinimized(isExitApp);
        }
    }

    /**
     * Despite the name this ends the call: it saves a record with the timer's duration, and its
     * parameter decides whether tearDown sends a close.
     */
    @Override
    public void setMinimized(boolean autoRecord) {
        if (isShowing2()) {
            CallRecordHelper.saveCallRecord(
                    MyApplication.getInstance(),
                    0,
                    String.valueOf(peerAccount),
                    null,
                    new VoipRecordMeta(0, 3, timer.getDuration()),
                    null);
            tearDown(autoRecord);
        }
    }

    @Override
    public void onReceiveEvent(int notifyType, long account, byte[] arg2) {
        Message message = new Message();
        message.what = notifyType;
        Bundle bundle = new Bundle();
        bundle.putLong("fromAccount", account);
        bundle.putByteArray("detail", arg2);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * On login success the account is updated; during a call it also calls
     * NetworkUtil.isNetSupport.
     */
    private class LoginListener implements ILoginEventListener {

        @Override
        public void onLoginFail(long myAccount, byte[] arg1) {
            Log.e(logTag, "【VV1_for_RealtimeVoice】上报服务器失败（后台登陆重试）!");
        }

        @Override
        public void onLoginSucc(long myAccount, byte[] arg1) {
            Log.i(logTag, "【VV1_for_RealtimeVoice】上报服务器成功（后台登陆重试）.");
            AccountManager.myAccount = myAccount;
            if (RealtimeVoiceWrapper.isInCall()) {
                NetworkUtil.isNetSupport(activity);
            }
        }
    }

    /**
     * new Handler() binds to the constructing thread's looper; this field is separate from the
     * provider's private handler, so release does not clear messages queued here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            Log.d(logTag, "handler.handleMessage|current thread=" + Thread.currentThread());
            // A message without an account reads as 0.
            long fromAccount = msg.getData().getLong("fromAccount", 0);
            switch (msg.what) {
                case -2: {
                    Log.d(logTag, "DEBUG: 与对方p2p连接失败!");
                    break;
                }

                case 29: {
                    Log.d(logTag, fromAccount + "已切换到语音通话！");
                    break;
                }

                case 8: {
                    // If audio fails, the close goes through safeCloseCall and tearDown(false)
                    // avoids a second close; no call record is saved.
                    if (!startAudio()) {
                        WidgetUtils.showToast(activity,
                                Translator.translate(activity, "voip_audio_start_failed"),
                                WidgetUtils.ToastType.WARN);
                        P2PCallManager.safeCloseCall(activity, peerAccount, chatType,
                                "voice-out-audio-start-failed");
                        tearDown(false);
                        return;
                    }
                    if (talkingDialog != null && talkingDialog.isShowing()) {
                        talkingDialog.setSpeakerOn(isSpeakerOn());
                    }
                    controller.mMicphone = false;
                    controller.mSound = false;
                    Log.d(logTag, "DEBUG：" + fromAccount + "接受了请求，语音通话中...");
                    break;
                }

                case 18: {
                    // The peer is looked up by the sender account, and the name is left blank if
                    // not found; teardown sends no close and saves no record.
                    UserEntity endFriend = MyApplication.getApp(activity)
                            .getAppHelper()
                            .getFriendsListProvider().findFriend(fromAccount + "");
                    WidgetUtils.showToast(activity,
                            Translator.formatText(activity, "voip_has_been_end_format",
                                    endFriend != null ? endFriend.getNickname() + " " : ""),
                            WidgetUtils.ToastType.INFO);
                    tearDown(false);
                    break;
                }
                case 20: {
                    Log.d(logTag, "Promt: P2P is ok, enjoy it.");
                    break;
                }
                default:
                    break;
            }
        }
    };
}
