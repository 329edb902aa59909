/*
 * Runs a peer-to-peer video call screen on top of the SDK's VideoActivity, acting as both the SDK
 * event listener and the app's call-view listener. onCreate reads the peer and role from the
 * intent, then either posts acceptRunnable as receiver or sends a request as caller. Audio and the
 * timer start in startCallAudio once accept succeeds or event 8 arrives. SDK events and IM signals
 * are moved to the main thread. Every exit goes through releaseCall, whose teardown runs once,
 * guarded by released.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.callui.CallViewListener;
import app.callui.P2PCallManager;
import app.chat.ui.CallRecordHelper;
import app.chat.util.Translator;
import app.ui.CallTimer;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.vc.sdk.AccountManager;
import com.vc.sdk.activity.VideoActivity;
import com.vc.sdk.iface.IReceiveEventListener;
import com.vc.sdk.util.NetworkUtil;

/**
 * 彩虹AV（P2P）视频通话页。
 *
 * Intent 参数：toAccount（对方账号）、name（对方昵称）、receive、type（2=视频）、switch_from_livekit。
 * - receive=true（双方在视频邀请被接受后进入）：receiveAction(accept)，失败每 1500ms 重试，最多 4 次
 * - receive=false（从 LiveKit 切回时的发起方）：requestAction，等对方接受事件（8）
 * - 挂断：closeAction 并写一条视频通话记录；对方关闭（18）、拒绝（11）或连接失败（-2）时直接结束
 * - 打开期间是应用的通话界面（CallViewListener）：对方经 IM 挂断（14）、切换纯音频（15）、切回视频（16）时由此通知
 */
public class VideoActivityNew extends VideoActivity implements IReceiveEventListener, CallViewListener {

    private static final String TAG = "VideoActivityNew";

    /** 本页是否在通话中（onCreate 到 onDestroy）。 */
    private static volatile boolean active = false;

    private long toAccount;
    private int type;
    private boolean receive;

    private TextView timerView;
    private Button muteButton;
    private Button speakerButton;
    private CallTimer callTimer;

    private boolean muted = false;
    /**
     * Starts true; startCallAudio recomputes it from the wired-headset state.
     */
    private boolean speakerOn = true;
    /**
     * True only after audioStart succeeded; hangUp writes a call record only in that case.
     */
    private boolean audioRunning = false;
    /**
     * Set once by releaseCall; afterwards the retry runnable, the handler and hangUp all return
     * early.
     */
    private boolean released = false;
    /**
     * Counts failed accept attempts; the fourth failure ends the page.
     */
    private int retryCount = 0;

    public static boolean isActive() {
        return active;
    }

    /**
     * Trace: attempt 1 runs at once. After a failure, retryCount becomes 1 and attempt 2 runs 1500
     * ms later, and so on. When attempt 4 fails, retryCount reaches 4 and the page finishes about
     * 4500 ms after the first try.
     */
    private final Runnable acceptRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || released) return;
            int r = p2pController.receiveAction(AccountManager.myAccount, toAccount,
                    NetworkUtil.getApn(VideoActivityNew.this), type, 0);
            Log.i(TAG, "【VV】receiveAction(accept) 第 " + (retryCount + 1) + "/4 次 result=" + r);
            if (r == 0) {
                startCallAudio();
            } else if (++retryCount < 4) {
                handler.postDelayed(this, 1500);
            } else {
                Log.e(TAG, "【VV】视频通话握手重试全败，结束本页");
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        // Registered before the toAccount check, so onDestroy finds and clears it even on the
        // early-finish path.
        MyApplication.getInstance().getAppHelper().setConnectListener(this);
        toAccount = getIntent().getLongExtra("toAccount", 0);
        type = getIntent().getIntExtra("type", 2);
        receive = getIntent().getBooleanExtra("receive", true);
        String name = getIntent().getStringExtra("name");

        setContentView(R.layout.video_activity_new);
        initGLSurfaceView(R.id.video_activity_new_remoteView);
        initLocalSurfaceView(R.id.video_activity_new_localView);
        ((TextView) findViewById(R.id.video_activity_new_nameView)).setText(name != null ? name : String.valueOf(toAccount));
        timerView = (TextView) findViewById(R.id.video_activity_new_timerView);
        muteButton = (Button) findViewById(R.id.video_activity_new_muteBtn);
        speakerButton = (Button) findViewById(R.id.video_activity_new_speakerBtn);
        muteButton.setOnClickListener(v -> setMuted(!muted));
        speakerButton.setOnClickListener(v -> setSpeakerOn(!speakerOn));
        findViewById(R.id.video_activity_new_hangupBtn).setOnClickListener(v -> hangUp());

        callTimer = new CallTimer(this) {
            @Override
            protected void onTimeText(String time) {
                timerView.setText(time);
            }
        };

        // A missing extra defaults to 0, which is treated as no peer; the page finishes before the
        // SDK listener is registered.
        if (toAccount == 0) {
            Log.e(TAG, "【VV】toAccount 缺失，关闭视频通话页");
            finish();
            return;
        }
        // Registered before accept or request runs, so the events they trigger reach
        // onReceiveEvent.
        p2pController.registryRequestEventListener(this);
        if (receive) {
            handler.post(acceptRunnable);
        } else {
            int r = p2pController.requestAction(AccountManager.myAccount, toAccount, NetworkUtil.getApn(this), type);
            // Non-zero means failure: the outgoing call is cancelled, and onDestroy later runs
            // releaseCall(true).
            if (r != 0) {
                Log.e(TAG, "【VV】requestAction 失败, result=" + r);
                P2PCallManager.safeCancelOutgoing(this, toAccount, type, "video-request-failed");
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Sends closeAction unless a peer event or an audio failure already released with false.
        releaseCall(true);
        active = false;
        // Cleared only if it is still this instance, so a newer call screen that registered itself
        // is not unset.
        if (MyApplication.getInstance().getAppHelper().getConnectListener() == this)
            MyApplication.getInstance().getAppHelper().setConnectListener(null);
        super.onDestroy();
    }

    /** 音频只启动一次：accept 成功与对方接受事件（8）都可能走到这里。 */
    private void startCallAudio() {
        if (audioRunning) return;
        audioRunning = audioStart();
        if (!audioRunning) {
            WidgetUtils.showToast(this, Translator.translate(this, "voip_audio_start_failed"), WidgetUtils.ToastType.WARN);
            P2PCallManager.safeCloseCall(this, toAccount, type, "video-audio-start-failed");
            // Passes false, so no closeAction is sent here; the peer is told through safeCloseCall
            // instead.
            releaseCall(false);
            finish();
            return;
        }
        myController.mMicphone = muted;
        myController.mSound = false;
        myController.mPauseVideo = false;
        // Speaker stays on unless a wired headset is plugged in; with no audio manager it is on.
        speakerOn = mAudioManager == null || !mAudioManager.isWiredHeadsetOn();
        callTimer.start();
    }

    private void setMuted(boolean muted) {
        this.muted = muted;
        if (myController != null) myController.mMicphone = muted;
        muteButton.setText(muted ? R.string.video_activity_new_unmute : R.string.video_activity_new_mute);
    }

    private void setSpeakerOn(boolean on) {
        speakerOn = on;
        if (myController != null) myController.setPlayoutSpeaker(on);
        if (mAudioManager != null) mAudioManager.setSpeakerphoneOn(on);
        speakerButton.setText(on ? R.string.video_activity_new_speaker : R.string.video_activity_new_earpiece);
    }

    /** 挂断：通知对方并写入本次通话记录（只由挂断的一方写）。 */
    private void hangUp() {
        if (released) return;
        if (audioRunning) {
            // Recorded as video (1) and connected (3), with the timer's duration; a hang-up before
            // audio started leaves no record.
            CallRecordHelper.sendVoipRecord(MyApplication.getInstance(), 0, String.valueOf(toAccount), null,
                    new VoipRecordMeta(1, 3, callTimer.getDuration()), null);
        }
        releaseCall(true);
        finish();
    }

    private void releaseCall(boolean sendCloseAction) {
        if (released) return;
        released = true;
        // Drops pending accept retries and queued SDK events, so nothing from them runs after
        // teardown.
        handler.removeCallbacksAndMessages(null);
        if (callTimer != null) callTimer.stop();
        if (p2pController != null) {
            p2pController.unRegistryRequestEventListener(this);
            // Only hangUp and onDestroy pass true; peer refusal, peer close, connection failure
            // and audio failure pass false.
            if (sendCloseAction) {
                p2pController.closeAction(AccountManager.myAccount, toAccount, type);
            }
        }
        // The SDK teardown runs last, after the listener has been removed.
        release();
    }

    // ---------------------------------------------------------------- CallViewListener（IM 信令可能来自后台线程）

    /** 暂停或恢复发送本地视频。 */
    @Override
    public void setVideoEnabled(boolean enabled) {
        runOnUiThread(() -> {
            // Skipped after release; enabled false sets mPauseVideo to true, pausing local video.
            if (!released && myController != null) myController.mPauseVideo = !enabled;
        });
    }

    @Override
    public void onPeerStatus(String peerUid, boolean state) {
        Log.d(TAG, "【VV】对方 " + peerUid + " 状态：" + state);
    }

    @Override
    public void setMicEnabled(boolean enabled) {
        // Mic enabled maps to not muted, which also updates the mute button text.
        runOnUiThread(() -> setMuted(!enabled));
    }

    @Override
    public void showTip(String tip, boolean longTime) {
        runOnUiThread(() -> Toast.makeText(this, tip, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    /** 纯音频模式：停发本地视频，通话继续。 */
    @Override
    public void switchToAudio(boolean fromPeer) {
        setVideoEnabled(false);
    }

    @Override
    public void switchToVideo(boolean fromPeer) {
        setVideoEnabled(true);
    }

    @Override
    public void onReceiveEvent(int what, long fromAccount, byte[] detail) {
        // Only the event code and fromAccount are forwarded; detail is not read. The message is
        // queued to the main-looper handler.
        Message msg = Message.obtain(handler, what);
        Bundle b = new Bundle();
        b.putLong("fromAccount", fromAccount);
        msg.setData(b);
        msg.sendToTarget();
    }

    /** SDK 事件都在主线程处理。 */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Late events are ignored once released, even if one slipped past
            // removeCallbacksAndMessages.
            if (released) return;
            long fromAccount = msg.getData().getLong("fromAccount", 0);
            switch (msg.what) {
                case 8: // 对方接受
                    startCallAudio();
                    break;
                case 11: // 对方拒绝
                    Log.d(TAG, fromAccount + "拒绝了视频请求！");
                    releaseCall(false);
                    finish();
                    break;
                case 18: // 对方关闭
                    WidgetUtils.showToast(VideoActivityNew.this,
                            Translator.formatText(VideoActivityNew.this, "voip_has_been_end_format", ""),
                            WidgetUtils.ToastType.INFO);
                    releaseCall(false);
                    finish();
                    break;
                case 20:
                    Log.d(TAG, "DEBUG: 与对方p2p连接成功!");
                    break;
                case -2:
                    Log.d(TAG, "【VV】与对方连接建立失败，通话结束...");
                    releaseCall(false);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
