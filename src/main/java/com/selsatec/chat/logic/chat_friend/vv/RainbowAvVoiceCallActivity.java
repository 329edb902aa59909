/*
 * Runs a one-to-one voice call with a peer account through a P2P controller, either as the side
 * that answers or the side that starts it, and shows a talking dialog with a timer, hang-up,
 * speaker and switch buttons. After the views are built it requests the voice channel, registers
 * for SDK events and starts the timer. SDK callbacks are forwarded to a main-thread handler that
 * starts audio, ends the page or releases resources. Every end path goes through one release
 * routine guarded by the released flag. A CallCoordinator listener closes the page quietly once
 * the call has moved to LiveKit.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import app.chat.ui.CallRecordHelper;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.call.livekit.CallCoordinator;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.framework.dto.DataFromServer;
import com.vc.sdk.AccountManager;
import com.vc.sdk.iface.IReceiveEventListener;
import com.vc.sdk.util.NetworkUtil;

import app.callui.FloatHost;
import app.callui.P2PCallManager;
import app.callui.UiHelper;

import app.ui.CallTimer;

import app.ui2.StatusBarUtils;

import app.chat.util.Translator;

/**
 * 彩虹AV语音通话页。
 *
 * - 中央 VoipVoiceCallTalkingDialog 显示计时、挂断、扬声器、切换到 LiveKit
 * - receive=true：requestAction 成功后 registryRequestEventListener，再定时
 *   receiveAction(accept)，最多尝试 4 次
 * - receive=false：requestAction 成功后 registryRequestEventListener
 * - 失败 → finish()
 */
public class RainbowAvVoiceCallActivity extends DataLoadableActivity implements IReceiveEventListener, FloatHost {

    private String peerUid;
    private long peerAccount;
    private String nickname;
    /** true=接收方; false=发起方 */
    private boolean receive;
    /** 当前显示的通话时长文本。 */
    private String callDuration = "00:00";

    private RealTimeVoiceProvider voiceProvider;
    private com.vc.core.P2PController p2pController;
    private VoipVoiceCallTalkingDialog talkingDialog;
    private CallTimer callTimer;

    private boolean inCall = false;
    private boolean released = false;
    /** 是否已写入通话记录（或已交由其它通话负责）。 */
    private boolean recordSent = false;
    /** 对方是否已关闭通话或连接已失败。 */
    private boolean peerHungUp = false;
    /** 接收方延迟 accept 的重试次数。 */
    private int retryCount = 0;

    /** 本页音频引擎是否已启动；audioStart 不可重复调用。 */
    private boolean audioRunning = false;

    // 切到 livekit 后静默结束本页。
    private final CallCoordinator.CallListener livekitListener = new CallCoordinator.CallListener() {
        @Override
        public void onSwitched(String to, boolean ok) {
            // Reacts only to a successful or failed switch whose target is "livekit". Marking the
            // record as sent stops setMinimized from writing a second call record for a call that
            // now continues elsewhere.
            if (!"livekit".equals(to)) return;
            if (isFinishing()) return;
            recordSent = true;
            finish();
        }
    };

    /**
     * 接收方延迟 accept 的重试 Runnable：每 1500ms 调一次 receiveAction(accept)，最多 4 次。
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // Releasing clears the handler queue, but a run already in progress can still get
            // here, so it stops before touching a controller that is being released.
            if (isFinishing() || released)
                return;
            int r = p2pController.receiveAction(AccountManager.myAccount, peerAccount, NetworkUtil.getApn(RainbowAvVoiceCallActivity.this),
                    1, 0);
            Log.i("RainbowAV_RAVVoice", "【WP7】switch 回 RainbowAV receiveAction(accept) 第 " + (retryCount + 1)
                    + "/4 次 result=" + r);
            // Zero counts as success. Audio starts only after the accept call succeeds, and the
            // coordinator is told the switch has settled only if audio also starts.
            if (r == 0) {
                if (!startAudioEngine()) {
                    Log.e("RainbowAV_RAVVoice", "【WP7】switch 回 RainbowAV 后 audioStart 失败，结束本页");
                    finish();
                    return;
                }
                CallCoordinator.getInstance(RainbowAvVoiceCallActivity.this).onSwitchSettled("switch-back accept ok");
            } else {
                // For example, four failures in a row take retryCount from 0 to 4. The fourth
                // failure fails the < 4 check and finishes the page, so with the first run posted
                // at 1500 ms the last attempt falls near 6000 ms.
                retryCount++;
                if (retryCount < 4) {
                    handler.postDelayed(this, 1500);
                } else {
                    Log.e("RainbowAV_RAVVoice", "【WP7】switch 回 RainbowAV 握手重试全败，结束本页");
                    finish();
                }
            }
        }
    };

    // ========== Intent ==========

    public static Intent createIntent(Context ctx, String peerUid, String nickname, boolean receive) {
        // The nickname is stored as "" instead of null. initDataFromIntent treats an empty value
        // the same as a missing one and looks the name up again.
        Intent i = new Intent(ctx, RainbowAvVoiceCallActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        i.putExtra("peer_uid", peerUid);
        i.putExtra("nickname", nickname == null ? "" : nickname);
        i.putExtra("receive", receive);
        return i;
    }

    // ========== 生命周期 ==========

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The translucent status and navigation bars are set before super.onCreate, so the base
        // class builds its window with them already applied.
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setTranslucentNavigation(this, true);
        super.onCreate(savedInstanceState);
        // 通话中保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void reapplyWindowStyle() {
        UiHelper.setupTransparentWindow(getWindow());
    }

    @Override
    protected void applyWindowStyle() {
        UiHelper.setupTransparentWindow(getWindow());
    }

    @Override
    protected void initDataFromIntent() {
        peerUid = getIntent().getStringExtra("peer_uid");
        nickname = getIntent().getStringExtra("nickname");
        // A missing "receive" extra defaults to the answering side, which runs the delayed accept
        // retries.
        receive = getIntent().getBooleanExtra("receive", true);
        if (peerUid == null || peerUid.length() == 0) {
            Log.e("RainbowAV_RAVVoice", "peerUid 缺失，关闭语音通话页");
            finish();
            return;
        }
        try {
            // The peer id must be a decimal long. "12345" gives account 12345, while "abc" or a
            // value too large for a long throws and closes the page.
            peerAccount = Long.parseLong(peerUid);
        } catch (Exception e) {
            Log.e("RainbowAV_RAVVoice", "peerUid 非法: " + peerUid, e);
            finish();
            return;
        }
        if (nickname == null || nickname.length() == 0) {
            try {
                // When the friend lookup throws, the raw peer id is used as the display name.
                nickname = UiHelper.getDisplayName(getMyApplication().getFriendsProvider().getFriendInfo(peerUid), peerUid);
            } catch (Exception e) {
                nickname = peerUid;
            }
        }
        Log.d("RainbowAV_RAVVoice", "@@@ myAccount=" + AccountManager.myAccount + ",toAccount=" + peerAccount + ",mReceive=" + receive + "(voice-switch)");
    }

    @Override
    protected void afterInitViews() {
        // requestVoiceChannel needs the provider and controller created in initViews. If either is
        // still null it logs the problem and finishes.
        requestVoiceChannel();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.rainbow_av_voice_call_activity);
        UiHelper.setupTransparentWindow(getWindow());
        Translator.translateViewTree(this, findViewById(android.R.id.content));
        voiceProvider = new RealTimeVoiceProvider(this);
        // The controller comes from a shared call manager. It is not created here, so release only
        // unregisters this page's listener and may send closeAction.
        p2pController = P2PCallManager.getInstance(this).getP2PController();

        // 计时器：更新通话时长显示
        callTimer = new CallTimer(this) {
            @Override
            protected void onTimeText(String time) {
                // Saving the text lets showTalkingDialog put the current duration back when it
                // refreshes or rebuilds the dialog.
                callDuration = time;
                if (talkingDialog != null && talkingDialog.isShowing()) {
                    talkingDialog.setTimerText(time);
                }
            }
        };
        showTalkingDialog();
        // Auto-loading is off and doLoad returns null, so the page loads no server data.
        setAutoLoad(false);
    }

    @Override
    protected DataFromServer doLoad(String... args) {
        return null;
    }

    @Override
    protected void onDataLoaded(Object obj) {}

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added in onResume and removed in onPause, so a LiveKit switch finishes
        // this page only while it is in the foreground. onDestroy removes it again in case onPause
        // did not.
        CallCoordinator.getInstance(getApp()).addListener(livekitListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CallCoordinator.getInstance(getApp()).removeListener(livekitListener);
    }

    @Override
    protected void onDestroy() {
        Log.d("RainbowAV_RAVVoice", "onDestroy begin");
        CallCoordinator.getInstance(getApplicationContext()).removeListener(livekitListener);
        // This covers end paths that only call finish, such as the reject and connection-failure
        // events, so SDK and audio resources are still freed.
        releaseIfNotReleased();
        super.onDestroy();
        Log.d("RainbowAV_RAVVoice", "onDestroy end");
    }

    // ========== FloatHost ==========
    @Override public ViewGroup getContainer() { return null; }
    /**
     * While a call is up, reports showing whenever the channel is open, whether or not the dialog
     * is on screen.
     */
    @Override public boolean isShowing2() { return inCall; }

    @Override
    public void updateCaller(boolean isShow, String theMessage, int errorId) {
    }

    @Override
    public void setMinimized(boolean force) {
        // Only one branch writes a call record. A forced end writes it once, using the timer's
        // duration as the length, and both the hang-up button and a LiveKit switch set recordSent
        // first. The force flag also decides whether closeAction is sent to the peer.
        if (!inCall) return;
        if (force && !recordSent) {
            recordSent = true;
            CallRecordHelper.sendVoipRecord(MyApplication.getInstance(),
                    0, String.valueOf(peerAccount), null,
                    new VoipRecordMeta(
                            0, 3,
                            callTimer == null ? 0 : callTimer.getDuration()), null);
        }
        releaseVoiceResources(force);
        if (!isFinishing()) finish();
    }

    @Override
    public void dismiss() {
        // Ends the call without sending closeAction, the same way as when the peer closes the
        // channel.
        if (inCall) {
            peerHungUp = true;
            releaseVoiceResources(false);
            if (!isFinishing()) finish();
        }
    }

    // ========== 建立语音通道 ==========

    private void requestVoiceChannel() {
        if (voiceProvider == null || p2pController == null) {
            Log.e("RainbowAV_RAVVoice", "voiceProvider/p2pController 未就绪，关闭");
            finish();
            return;
        }
        voiceProvider.initRealtime();
        int result;
        // Both sides make the same requestAction call. The answering side registers for events at
        // once and sends accept later through retryRunnable, starting with retryCount reset to 0.
        if (receive) {
            result = p2pController.requestAction(AccountManager.myAccount, peerAccount,
                    NetworkUtil.getApn(this), 1);
            if (result == 0) {
                p2pController.registryRequestEventListener(this);
                retryCount = 0;
                handler.postDelayed(retryRunnable, 1500);
            }
        } else {
            result = p2pController.requestAction(AccountManager.myAccount, peerAccount,
                    NetworkUtil.getApn(this), 1);
            // The starting side sets both controller flags to true here, and the accept event
            // later sets them to false.
            if (voiceProvider.controller != null) {
                voiceProvider.controller.mMicphone = true;
                voiceProvider.controller.mSound = true;
            }
        }
        if (result != 0) {
            Toast.makeText(this, Translator.formatText(this, "voip_request_receive_failed_format", String.valueOf(result)), Toast.LENGTH_LONG).show();
            Log.e("RainbowAV_RAVVoice", "voice-switch action fail, result=" + result);
            // On failure the outgoing call is cancelled and the provider released before
            // finishing. inCall stays false, so setMinimized and dismiss do nothing afterwards.
            P2PCallManager.safeCancelOutgoing(this, peerAccount, 1, "voice-switch-action-failed");
            voiceProvider.release();
            finish();
            return;
        }
        // 发起方在此注册事件监听；接收方已在 requestAction 成功后注册
        if (!receive) {
            p2pController.registryRequestEventListener(this);
        }
        inCall = true;
        // The page registers itself as the app's active call host. Release clears that reference
        // only if it still points to this page.
        MyApplication.getInstance().getAppHelper().setActiveCallHost(this);
        callTimer.start();
    }

    /** 启动音频引擎；已启动时直接返回 true。 */
    private boolean startAudioEngine() {
        if (audioRunning) {
            Log.i("RainbowAV_RAVVoice", "【WP7】音频引擎已在运行，跳过重复 audioStart（非幂等，二次调用必失败）");
            return true;
        }
        // audioRunning is set only when startAudio returns true, so a failed start can be tried
        // again by a later accept.
        boolean started = voiceProvider != null && voiceProvider.startAudio();
        if (started) {
            audioRunning = true;
        }
        return started;
    }

    // ========== SDK 回调 ==========

    @Override
    public void onReceiveEvent(int actionId, long fromAccount, byte[] detail) {
        // SDK events may arrive on any thread. The event id becomes msg.what, and the sender
        // account and detail bytes go into a Bundle so the main-thread handler can process them in
        // order.
        Message msg = Message.obtain(handler, actionId);
        Bundle bundle = new Bundle();
        bundle.putLong("fromAccount", fromAccount);
        bundle.putByteArray("detail", detail);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Handles events that were already queued or arrive after release, which would
            // otherwise reach a released controller and provider.
            if (released) {
                Log.w("RainbowAV_RAVVoice", "语音资源已释放，忽略延迟事件: " + msg.what);
                return;
            }
            Bundle b = msg.getData();
            long fromAccount = b.getLong("fromAccount", 0);
            switch (msg.what) {
                case 11: // 对方拒绝
                    Log.d("RainbowAV_RAVVoice", fromAccount + "拒绝了语音请求！");
                    finish();
                    break;
                case 8: // 对方接受
                    // Calling this on the answering side after retryRunnable has already started
                    // audio is harmless, because startAudioEngine returns early once audio is
                    // running.
                    startAudioEngine();
                    CallCoordinator.getInstance(RainbowAvVoiceCallActivity.this).onSwitchSettled("accept audio event");
                    if (voiceProvider.controller != null) {
                        voiceProvider.controller.mMicphone = false;
                        voiceProvider.controller.mSound = false;
                    }
                    Log.d("RainbowAV_RAVVoice", "DEBUG：" + fromAccount + "接受了请求，语音通话中...");
                    break;
                case 29: // 已切换到语音
                    Log.d("RainbowAV_RAVVoice", fromAccount + "已切换到语音通话！");
                    break;
                case 18: // 对方关闭
                    Log.d("RainbowAV_RAVVoice", fromAccount + "关闭了语音通话！");
                    peerHungUp = true;
                    // The peer has already closed, so no closeAction is sent back.
                    releaseVoiceResources(false);
                    if (!isFinishing()) finish();
                    break;
                case -2: // 连接建立失败
                    Log.d("RainbowAV_RAVVoice", "【VV】与对方连接建立失败，通话结束...");
                    peerHungUp = true;
                    // The page finishes without releasing here, and onDestroy frees the resources.
                    if (!isFinishing()) finish();
                    break;
            }
        }
    };

    // ========== 挂断/释放 ==========

    /** 挂断按钮：等同 setMinimized(true)。 */
    private void hangUpFromDialog() {
        // Forces a call record and a closeAction to the peer.
        setMinimized(true);
    }

    private void toggleSpeakerFromDialog() {
        toggleSpeaker();
    }

    private void switchToChatFromDialog() {
        switchToChat();
    }

    /** 释放语音通话资源；sendCloseAction 为 true 时同时向对方发送 closeAction。 */
    private void releaseVoiceResources(boolean sendCloseAction) {
        // Makes repeated calls safe, because setMinimized, dismiss, switchToChat, the close event
        // and onDestroy can all reach this method.
        if (released) return;
        released = true;
        Log.i("RainbowAV_RAVVoice", "释放 RainbowAV 语音通话资源, needSendCloseAction=" + sendCloseAction);
        // The coordinator is told the switch has settled even when this page ends without one, so
        // it does not keep waiting.
        CallCoordinator.getInstance(getApp()).onSwitchSettled("rainbowav voice released");
        // A null token removes every pending message and runnable, including a queued accept
        // retry.
        handler.removeCallbacksAndMessages(null);
        dismissTalkingDialog();
        if (p2pController != null) {
            try {
                // The listener is removed before closeAction is sent, so the page's own close does
                // not trigger its handler. Each SDK step is wrapped in try-catch so one failure
                // does not stop the rest of the cleanup.
                p2pController.unRegistryRequestEventListener(this);
            } catch (Exception e) {
                Log.w("RainbowAV_RAVVoice", "注销语音通话事件监听失败", e);
            }
            if (sendCloseAction) {
                try {
                    p2pController.closeAction(AccountManager.myAccount, peerAccount, 1);
                } catch (Exception e) {
                    Log.e("RainbowAV_RAVVoice", "发送语音 SDK closeAction 失败: " + e.getMessage(), e);
                }
            }
        }
        if (voiceProvider != null) {
            try {
                voiceProvider.release();
            } catch (Throwable e) {
                Log.e("RainbowAV_RAVVoice", "VoiceAloneProvider.release 失败", e);
            }
        }
        inCall = false;
        // 清除全局的当前通话引用
        try {
            // Another call may have become the active host in the meantime, so the reference is
            // cleared only if it is still this page.
            if (MyApplication.getInstance().getAppHelper().getActiveCallHost() == this) {
                MyApplication.getInstance().getAppHelper().setActiveCallHost(null);
            }
        } catch (Exception e) {
            Log.w("RainbowAV_RAVVoice", "清除全局语音通话引用失败", e);
        }
        if (callTimer != null) callTimer.stop();
    }

    private void releaseIfNotReleased() {
        if (!released) releaseVoiceResources(false);
    }

    // ========== Dialog ==========

    private void showTalkingDialog() {
        if (isFinishing()) return;
        // A dialog that is already showing is only refreshed with the stored duration and the
        // speaker state, not created again.
        if (talkingDialog != null && talkingDialog.isShowing()) {
            talkingDialog.setTimerText(callDuration);
            talkingDialog.setSpeakerOn(voiceProvider != null && voiceProvider.isSpeakerOn());
            return;
        }
        // The button callbacks send hang-up, speaker and switch clicks back to this page. The
        // initial speaker state is taken from the provider.
        talkingDialog = new VoipVoiceCallTalkingDialog(this, peerUid, null,
                () -> hangUpFromDialog(),
                () -> toggleSpeakerFromDialog(),
                () -> switchToChatFromDialog(),
                voiceProvider != null && voiceProvider.isSpeakerOn());
        talkingDialog.show();
        talkingDialog.setTimerText(callDuration);
        talkingDialog.setSpeakerOn(voiceProvider != null && voiceProvider.isSpeakerOn());
    }

    private void dismissTalkingDialog() {
        if (talkingDialog != null && talkingDialog.isShowing()) {
            try { talkingDialog.dismiss(); } catch (Exception e) {
                Log.w("RainbowAV_RAVVoice", "dismiss 语音接通页失败", e);
            }
        }
        // The reference is cleared even when the dialog was not showing, so the timer callback and
        // toggleSpeaker skip it afterwards.
        talkingDialog = null;
    }

    /**
     * 切换到 LiveKit：可切换时释放本页资源（不发送 closeAction），再由 CallCoordinator 发起。
     */
    private void switchToChat() {
        if (!inCall || peerUid == null) return;
        CallCoordinator coordinator = CallCoordinator.getInstance(getApp());
        // If the coordinator refuses the switch, nothing changes and the current call continues.
        if (!coordinator.canSwitchToLiveKit(peerUid)) return;
        // Setting recordSent first stops a call record being written. Resources are released
        // without closeAction, so the peer is not told to hang up before the coordinator starts
        // the LiveKit call.
        recordSent = true;
        releaseVoiceResources(false);
        coordinator.switchFromRainbowAv(peerUid, nickname, false, true);
    }

    /** 切换扬声器并刷新对话框上的状态。 */
    private void toggleSpeaker() {
        if (voiceProvider == null) return;
        boolean newSpeaker = !voiceProvider.isSpeakerOn();
        voiceProvider.setSpeakerOn(newSpeaker);
        if (talkingDialog != null && talkingDialog.isShowing()) {
            // The dialog is updated from the provider's state read back after the change, not from
            // the requested value, so it shows what the provider actually applied.
            talkingDialog.setSpeakerOn(voiceProvider.isSpeakerOn());
        }
    }
}
