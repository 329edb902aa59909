/*
 * Keeps one app-wide state machine for a voice or video call that runs over LiveKit or over the
 * RainbowAV path, moving a stage from idle through calling or ringing to connecting and in-call.
 * Local actions (start, accept, hang up, cancel, switch) and peer signals (caps, pick, switch,
 * hangup) drive the stage, while LiveKitManager room events come in through onRoomEvent and join
 * outcomes through callbacks tagged with a generation. Every reset bumps that generation, so late
 * join results and kill-switch timers from an ended session do nothing. Listeners hear each
 * result, and endCall is the shared exit that may send an end signal, leaves the room and reports
 * onEnded.
 */
package com.selsatec.chat.logic.chat_friend.call.livekit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.chat.ui.CallRequestApi;
import app.chat.ui.FriendRequestApi;

import app.config.AppComponents;

import app.rtc.caps.CapsRequest;
import app.rtc.caps.CapsSender;

import com.selsatec.chat.MyApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 即时语音/视频通话协调器（RainbowAV ↔ LiveKit 选路与切换）。
 *
 * <p>两条路：
 * <ul>
 *   <li><b>RainbowAV</b>（老路径）。</li>
 *   <li><b>LiveKit</b>（新路径），由 MT61 caps / pick / switch 信令协商。</li>
 * </ul>
 *
 * <p>时序：
 * <pre>
 *   主叫 startOutgoing → 发 caps（prewarm LiveKit）
 *   被叫 onSignal caps  → startRinging（prewarm）
 *   被叫 acceptIncoming → 按 caps 选路，LiveKit 则 join
 *   主叫 onSignal pick  → joinAsCaller
 *   任一端 onLiveKitEvent("inRoom" / "connected") → stage=InCall → 拉起通话页 → onConnected
 *   任一端 switchTo* / onSignal switch             → 通话中双向切换
 * </pre>
 */
public class CallCoordinator {
    /**
     * Listeners are called synchronously, in registration order, from whichever coordinator method
     * triggers them; every method has an empty default, so an implementation overrides only what
     * it needs.
     */
    public interface CallListener {
        /** 对端确认用 LiveKit（主叫收 pick）。 */
        default void onLiveKitPicked(boolean isVideo) {}
        /** 已进入 LiveKit Room。 */
        default void onConnected(boolean isVideo) {}
        /** 连接状态变化（reconnecting=true 断开/重连中，false 已恢复）。 */
        default void onConnectionChanged(boolean reconnecting, String reason) {}
        /** 通话结束（统一出口，含主动挂断 / 失败 / 超时）。 */
        default void onEnded(String reason) {}
        /** 对端进入 Room。 */
        default void onRemoteJoined() {}
        /** 通话中路线切换（mode=livekit / rainbowav）。 */
        default void onSwitched(String mode, boolean isVideo) {}
    }

    private static final String TAG = "RainbowAV_LK";

    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread never sees a
     * half-built instance.
     */
    private static volatile CallCoordinator sInstance;

    /**
     * Only the context passed on the first call is used; later callers get the same instance and
     * their context is ignored.
     */
    public static CallCoordinator getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CallCoordinator.class) {
                if (sInstance == null) {
                    sInstance = new CallCoordinator(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Stage moves IDLE to CALLING or RINGING, then CONNECTING, then IN_CALL; switchFromRainbowAv
     * goes straight from IDLE to CONNECTING, and every reset returns to IDLE.
     */
    private static final int STAGE_IDLE = 0;
    private static final int STAGE_CALLING = 1; // 主叫：prewarm + 等对端 pick
    private static final int STAGE_RINGING = 2; // 被叫：响铃，未接听
    private static final int STAGE_CONNECTING = 3; // 已选 LiveKit，等进房
    private static final int STAGE_IN_CALL = 4; // 通话中

    /**
     * Grace periods for scheduleKillSwitch: a disconnect gets 12000 ms and a departed remote gets
     * 8000 ms to recover before the call is ended.
     */
    private static final long DISCONNECT_TIMEOUT_MS = 12000L;
    private static final long REMOTE_LEFT_TIMEOUT_MS = 8000L;

    private final Context appContext;
    /**
     * The main-looper handler carries only kill-switch timers, because cancelKillSwitch clears all
     * of its callbacks at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener add or remove listeners inside a callback loop without a
     * ConcurrentModificationException; the running loop keeps its snapshot.
     */
    private final CopyOnWriteArrayList<CallListener> listeners = new CopyOnWriteArrayList<>();

    private int stage = STAGE_IDLE;
    /**
     * Neither reset clears peer, callId or video, so after a call ends they still name the last
     * peer; onSignal's sender check and the idle switch path rely on that.
     */
    private String peer;
    private String callId;
    private boolean video;
    /** 对端能力（MT61 caps）。 */
    private List peerCaps;
    private String preferMode;
    /** caps 来自哪个对端。 */
    private String capsFrom;
    /** 本次会话是否已进过 LiveKit Room（首次进房时发 pick）。 */
    private boolean roomEntered;
    /** 会话代：每次复位自增，延迟回调据此判断是否已作废。 */
    private int generation;
    /** 当前 killSwitch 是否仍有效。 */
    private boolean killSwitchPending;
    /** 通话中路线切换进行中；期间忽略新的切换请求。 */
    private boolean switching;
    /** 为 true 时进房后不拉起通话页。 */
    private boolean suppressCallPage;

    /**
     * Only the application context is kept, so the long-lived singleton never holds on to an
     * Activity.
     */
    private CallCoordinator(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void addListener(CallListener listener) {
        // Null is ignored and addIfAbsent drops duplicates, so adding the same listener twice
        // still gives one callback per event.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(CallListener listener) {
        listeners.remove(listener);
    }

    // ── 本端发起 ──────────────────────────────────────────────

    /**
     * 主叫发起通话：发 caps 并 prewarm LiveKit。
     *
     * @param peer   对端 uid
     * @param callId 通话 id
     */
    public void startOutgoing(String peer, String callId, boolean isVideo) {
        // Only an idle coordinator starts a session; a second start while a call is live is logged
        // and dropped.
        if (stage != STAGE_IDLE) {
            Log.w(TAG, "[LKCoord] startOutgoing 忽略：stage=" + stage);
            return;
        }
        // resetSession bumps the generation and clears caps and flags before the new peer is
        // stored, so results from the previous session cannot match.
        resetSession();
        stage = STAGE_CALLING;
        this.peer = peer;
        this.callId = callId;
        this.video = isVideo;

        // Caps are sent even when prewarm is skipped below, so the peer still learns the media
        // kind and can pick a route.
        CapsSender.sendCaps(appContext, peer, isVideo ? "video" : "audio");

        String local = getLocalUid();
        // warmup runs only when CapsRequest.isDistinctNumeric accepts the local and peer uid,
        // which may be null when no user is loaded; otherwise the call stays on the RainbowAV
        // path.
        if (CapsRequest.isDistinctNumeric(local, peer)) {
            LiveKitManager.getInstance(appContext).warmup(local, peer, callId, isVideo);
        } else {
            Log.w(TAG, "[LKCoord] uid 不可建房间，跳过 prewarm（老路径兜底）");
        }
        Log.i(TAG, "[LKCoord] startOutgoing peer=" + peer + " video=" + isVideo);
    }

    /**
     * 被叫响铃 + prewarm LiveKit。
     */
    public void startRinging(String peer, String callId, boolean isVideo) {
        if (stage != STAGE_IDLE) {
            Log.w(TAG, "[LKCoord] startRinging 忽略：stage=" + stage);
            return;
        }
        // caps 可能先于响铃到达：同一对端的早到 caps 在新会话中保留。
        List incomingCaps = peerCaps;
        String incomingPrefer = preferMode;
        String incomingFrom = capsFrom;
        // resetSession nulls the caps fields, so they were copied first; they are restored only
        // when capsFrom matches this peer. For example, caps stored from B while idle are dropped
        // when ringing starts for A.
        resetSession();
        if (incomingCaps != null && incomingFrom != null && incomingFrom.equals(peer)) {
            this.peerCaps = incomingCaps;
            this.preferMode = incomingPrefer;
            this.capsFrom = incomingFrom;
            Log.i(TAG, "[LKCoord] 还原早到 caps: " + incomingCaps + " prefer=" + incomingPrefer + " from=" + incomingFrom);
        }
        stage = STAGE_RINGING;
        this.peer = peer;
        this.callId = callId;
        this.video = isVideo;
        String local = getLocalUid();
        // Unlike startOutgoing, the ringing side sends no caps of its own here.
        if (CapsRequest.isDistinctNumeric(local, peer)) {
            LiveKitManager.getInstance(appContext).warmup(local, peer, callId, isVideo);
        }
        Log.i(TAG, "[LKCoord] startRinging peer=" + peer + " video=" + isVideo);
    }

    // ── 接听 / 挂断 / 主叫撤销 ──────────────────────────────────

    /**
     * 被叫接听：按对端 caps 选路，选中 LiveKit 则 join，否则走 RainbowAV。
     *
     * @param fallbackToRainbowAv 走 RainbowAV（或 LiveKit join 失败）时执行的回退
     */
    public void acceptIncoming(final Runnable fallbackToRainbowAv) {
        // Outside RINGING the fallback still runs, so the caller of accept always ends up on some
        // path.
        if (stage != STAGE_RINGING) {
            Log.w(TAG, "[LKCoord] acceptIncoming 忽略：stage=" + stage);
            if (fallbackToRainbowAv != null) fallbackToRainbowAv.run();
            return;
        }
        String mode = CapsRequest.pickCap(peerCaps, preferMode);
        if ("livekit".equals(mode) && CapsRequest.isDistinctNumeric(getLocalUid(), peer)) {
            stage = STAGE_CONNECTING;
            // The generation is captured without a bump, so a hangup or reset before join
            // completes makes the join result stale.
            int gen = generation;
            // The event callback is set before join so that room events raised during the join
            // reach onRoomEvent.
            LiveKitManager.getInstance(appContext).setEventCallback(this::onRoomEvent);
            // The join result goes to fallbackToRainbowAv, which acts only on failure before room
            // entry; success is handled by the inRoom event.
            LiveKitManager.getInstance(appContext).join(getLocalUid(), peer, callId, video,
                    joined -> fallbackToRainbowAv(gen, fallbackToRainbowAv, joined));
            Log.i(TAG, "[LKCoord] acceptIncoming 走 LiveKit join");
            return;
        }
        Log.i(TAG, "[LKCoord] acceptIncoming 走 RainbowAV（mode=" + mode + "）");
        // Any other mode: leave the coordinator idle, tear down the prewarmed room, then hand over
        // to RainbowAV.
        resetStage();
        LiveKitManager.getInstance(appContext).teardown();
        if (fallbackToRainbowAv != null) fallbackToRainbowAv.run();
    }

    // ── 对端信令 ──────────────────────────────────────────────

    /**
     * 收到对端 MT61 信令。
     *
     * @param from   对端 uid
     * @param signal 解析后的信令（caps / pick / switch）
     */
    public void onSignal(String from, CapsRequest signal) {
        // The sender check below drops signals from anyone but the current peer. For example, with
        // peer A and stage IN_CALL, a switch from B is ignored.
        if (signal == null) return;
        // While idle, caps from anyone pass this check, since peer may be left from an earlier
        // call. capsFrom records the sender so startRinging can match it later.
        if (peer != null && !peer.equals(from)
                && !(stage == STAGE_IDLE && "caps".equals(signal.op))) {
            Log.w(TAG, "[LKCoord] MT61 非当前对端（from=" + from + " peer=" + peer + "），忽略");
            return;
        }
        if ("caps".equals(signal.op)) {
            // Caps are stored whatever the stage, so caps that arrive mid-call replace the list
            // that canSwitchToLiveKit and canSwitchToRainbowAv read.
            peerCaps = signal.caps;
            preferMode = signal.prefer;
            capsFrom = from;
            Log.i(TAG, "[LKCoord] 收 caps: " + signal.caps + " prefer=" + signal.prefer);

        } else if ("pick".equals(signal.op)) {
            // Pick counts only while CALLING, so a repeated pick, or the pick the callee sends on
            // room entry, is ignored once the caller has moved to CONNECTING.
            if (stage != STAGE_CALLING) return;
            // A pick may carry fresh caps; a null or empty list keeps the ones already stored.
            if (signal.caps != null && !signal.caps.isEmpty()) peerCaps = signal.caps;
            if ("livekit".equals(signal.mode)) {
                Log.i(TAG, "[LKCoord] 主叫收 pick=livekit → 停打洞转 LiveKit");
                joinAsCaller();
                // 已有监听方处理时，进房后不再另行拉起通话页
                if (!listeners.isEmpty()) suppressCallPage = true;
                // suppressCallPage is set just above when any listener exists, so the listener
                // opens the call UI and inRoom skips launching the call page.
                for (CallListener l : listeners) l.onLiveKitPicked(video);
            } else {
                Log.i(TAG, "[LKCoord] 主叫收 pick=rainbowav（老路径继续）");
            }

        } else if ("switch".equals(signal.op)) {
            Log.i(TAG, "[LKCoord] 收 switch → " + signal.mode + " stage=" + stage);
            // While a switch is in flight, peer switches are dropped until switching is cleared by
            // inRoom, endCall, resetSession or onSwitchSettled.
            if (switching) {
                Log.w(TAG, "[LKCoord] 切换进行中，忽略对端 switch → " + signal.mode);
                return;
            }
            // In a call only a switch to rainbowav acts; a switch to livekit while already in a
            // LiveKit call is ignored.
            if (stage == STAGE_IN_CALL) {
                if ("rainbowav".equals(signal.mode)) {
                    // switching stays true after resetStage, which does not clear it, until the
                    // RainbowAV side reports onSwitchSettled.
                    switching = true;
                    resetStage();
                    LiveKitManager.getInstance(appContext).teardown();
                    for (CallListener l : listeners) l.onSwitched(signal.mode, video);
                }
            } else if (stage == STAGE_IDLE) {
                // RainbowAV 通话中对端要求切 LiveKit：跟随切换，不再回发 switch
                if (peer != null && "livekit".equals(signal.mode)) {
                    // Only the media value "video" gives a video call; any other value, including
                    // null, gives audio.
                    boolean isVideo = "video".equals(signal.media);
                    // notifyPeer is false because the peer started this switch, so no switch is
                    // echoed back and the caps check in canSwitchToLiveKit is skipped; callId is
                    // the one left from the last session.
                    switchFromRainbowAv(from, callId, isVideo, false);
                }
            }
        }
    }

    /**
     * 收到对端挂断信令（LiveKit 模式下立即结束本地通话）。
     */
    public void onPeerHangup(String from) {
        // Only a LiveKit call in CONNECTING or IN_CALL is ended here; otherwise the hangup is left
        // to the RainbowAV side.
        if (!isInCall()) return;
        if (peer != null && !peer.equals(from)) return;
        Log.i(TAG, "[LKCoord] LiveKit 模式收到对端结束信令 → 立即结束");
        // No end signal is sent back, since the peer has already ended the call.
        endCall("peer hung up", false);
    }

    /** 本端挂断；仅 CONNECTING / IN_CALL 时才可能发结束信令。 */
    public void hangup(boolean notifyPeer) {
        if (stage == STAGE_IDLE) return;
        // In CALLING or RINGING endCall still runs, leaving the room and notifying listeners, but
        // with no end signal.
        endCall("hangup", notifyPeer && (stage == STAGE_IN_CALL || stage == STAGE_CONNECTING));
    }

    /** 主叫/被叫在接通前取消（仅本端复位）。 */
    public void cancelOutgoing() {
        // Only a call not yet connecting can be cancelled; no end signal is sent and listeners get
        // no onEnded.
        if (stage != STAGE_CALLING && stage != STAGE_RINGING) return;
        resetStage();
        LiveKitManager.getInstance(appContext).leave();
    }

    // ── LiveKit 回调 ──────────────────────────────────────────

    private void onRoomEvent(String event, String error) {
        // Events after a reset are dropped, such as a disconnect raised by the teardown that
        // follows a switch back to RainbowAV.
        if (stage == STAGE_IDLE) return;
        Log.i(TAG, "[LKCoord] onLiveKitEvent " + event + " stage=" + stage + " msg=" + error);
        switch (event) {
            case "reconnecting":
                // Reconnecting is only reported; a timer starts only on disconnected or
                // remoteLeft.
                if (stage == STAGE_IN_CALL) {
                    for (CallListener l : listeners) l.onConnectionChanged(true, "reconnecting");
                }
                break;
            case "reconnected":
                if (stage == STAGE_IN_CALL) {
                    cancelKillSwitch();
                    for (CallListener l : listeners) l.onConnectionChanged(false, null);
                }
                break;
            case "disconnected":
                // Starts the 12 s timer; reconnected, connected, remoteJoined or inRoom cancel it,
                // otherwise onKillSwitchFired ends the call with an end signal. Listeners get
                // onConnectionChanged(true) twice: once with the timeout reason, then with
                // "disconnected".
                if (stage == STAGE_IN_CALL || roomEntered) {
                    scheduleKillSwitch(DISCONNECT_TIMEOUT_MS, "disconnected 12s 宽限超时");
                    for (CallListener l : listeners) l.onConnectionChanged(true, "disconnected");
                }
                break;
            case "remoteJoined":
                if (stage == STAGE_IN_CALL || stage == STAGE_CONNECTING) {
                    cancelKillSwitch();
                    for (CallListener l : listeners) l.onRemoteJoined();
                }
                break;
            case "remoteLeft":
                if (stage == STAGE_IN_CALL) {
                    // Unlike disconnected, listeners get a single onConnectionChanged, the one
                    // sent by scheduleKillSwitch.
                    scheduleKillSwitch(REMOTE_LEFT_TIMEOUT_MS, "remoteLeft 8s 宽限超时");
                }
                break;
            case "failed":
                // In any stage other than these two, failed is ignored.
                if (roomEntered) {
                    // 已进过房后连接失败 → 挂断
                    endCall("failed: " + error, true);
                } else if (stage == STAGE_CONNECTING) {
                    // 尚未进房：交给 join 结果回调处理
                    Log.w(TAG, "[LKCoord] failed 且 pick 未发，等 join completion 兜底");
                }
                break;
            case "connected":
                // While in a call, connected means the link recovered and is treated like
                // reconnected.
                if (stage == STAGE_IN_CALL) {
                    cancelKillSwitch();
                    for (CallListener l : listeners) l.onConnectionChanged(false, null);
                } else if (stage == STAGE_CONNECTING) {
                    // 连接中收到 connected 按进房处理
                    onRoomEvent("inRoom", error);
                }
                break;
            case "inRoom":
                // Only CONNECTING enters the room, so a repeated inRoom during the call neither
                // resends pick nor reopens the call page.
                if (stage != STAGE_CONNECTING) {
                    break;
                }
                // roomEntered is cleared only by a reset, so pick goes out once per session.
                if (!roomEntered) {
                    roomEntered = true;
                    // 首次进房：告知对端选用 LiveKit
                    CapsSender.sendPick(appContext, peer, "livekit", video ? "video" : "audio");
                }
                // Clearing switching here finishes a switch to LiveKit once the room is reached.
                stage = STAGE_IN_CALL;
                switching = false;
                cancelKillSwitch();
                // 拉起通话页；startActivity 失败（后台/系统限制）不影响通话流程。
                if (!suppressCallPage && peer != null) {
                    try {
                        Intent in = LiveKitCallActivity.newIntent(appContext, peer, video, callId);
                        // NEW_TASK is required because the activity is started from the
                        // application context, not from an Activity.
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(in);
                    } catch (Exception e) {
                        Log.w(TAG, "[LKCoord] 拉起通话页失败: " + e.getMessage());
                    }
                }
                // onConnected fires even when launching the call page failed.
                for (CallListener l : listeners) l.onConnected(video);
                break;
            default:
                break;
        }
    }

    /**
     * 主叫 join 结果。仅在本会话仍有效且尚未进房时处理：首次失败重试一次，再败挂断。
     */
    private void onCallerJoinResult(int gen, boolean retried, boolean joined) {
        // Stale generation, success or an already entered room means nothing to do; otherwise the
        // first failure retries and the second ends the call.
        if (gen != generation || joined || roomEntered) return; // 会话已结束/已成功 → 忽略
        if (!retried) {
            Log.w(TAG, "[LKCoord] 主叫 join 失败 → 重试一次");
            // The retry reuses the original gen, so a hangup between the two attempts still makes
            // the second result stale.
            joinLiveKit(gen, true);
        } else {
            Log.w(TAG, "[LKCoord] 主叫 join 重试仍失败 → 挂断收尾（原回退老等待路径是死路）");
            endCall("caller-join-failed", true);
        }
    }

    // ── 通话中路线切换 ────────────────────────────────────────

    /**
     * RainbowAV 通话中切到 LiveKit。notifyPeer 时先校验对端能力，再发 switch 信令。
     */
    public void switchFromRainbowAv(String peer, String callId, boolean isVideo, boolean notifyPeer) {
        // The switching flag stops a second switch from starting while one is in progress.
        if (switching) return; // 防重入
        if (stage != STAGE_IDLE) {
            Log.w(TAG, "[LKCoord] switchFromRainbowAv 忽略：stage=" + stage);
            return;
        }
        // A switch started locally needs the current peer and livekit in the peer's caps; a
        // peer-started switch skips this check.
        if (notifyPeer && !canSwitchToLiveKit(peer)) return;
        switching = true;
        this.peer = peer;
        this.callId = callId;
        this.video = isVideo;
        if (notifyPeer) {
            CapsSender.sendSwitch(appContext, peer, "livekit", isVideo ? "video" : "audio");
        }
        stage = STAGE_CONNECTING;
        // Stage was idle and no reset ran here, so the generation is bumped now;
        // onSwitchJoinResult checks against it.
        int gen = ++generation;
        LiveKitManager.getInstance(appContext).setEventCallback(this::onRoomEvent);
        LiveKitManager.getInstance(appContext).join(getLocalUid(), peer, callId, isVideo,
                joined -> onSwitchJoinResult(gen, joined));
        // Listeners learn of the switch before join completes; onConnected follows when inRoom
        // arrives.
        for (CallListener l : listeners) l.onSwitched("livekit", isVideo);
        Log.i(TAG, "[LKCoord] switchFromRainbowAv 已发起 notifyPeer=" + notifyPeer);
    }

    /**
     * LiveKit 通话中切回 RainbowAV：发 switch 信令并退出 LiveKit。
     */
    public void switchToRainbowAv() {
        // Requires IN_CALL, no switch in progress, rainbowav in the peer's caps and a known peer.
        if (!canSwitchToRainbowAv()) return;
        switching = true;
        // video is read before the reset, and the same value goes into the switch signal and
        // onSwitched.
        boolean isVideo = video;
        CapsSender.sendSwitch(appContext, peer, "rainbowav", isVideo ? "video" : "audio");
        resetStage();
        // Switch paths use teardown, while endCall and cancelOutgoing use leave.
        LiveKitManager.getInstance(appContext).teardown();
        for (CallListener l : listeners) l.onSwitched("rainbowav", isVideo);
        Log.i(TAG, "[LKCoord] switchToRainbowAv 已发起");
    }

    // ── 内部 ──────────────────────────────────────────────────

    /**
     * 主叫收 LiveKit pick 后发起 join（结果见 {@link #onCallerJoinResult}）。
     */
    private void joinAsCaller() {
        // Guards against a second join once the caller has moved past CALLING.
        if (stage != STAGE_CALLING) return;
        stage = STAGE_CONNECTING;
        LiveKitManager.getInstance(appContext).setEventCallback(this::onRoomEvent);
        // Uses the current generation without a bump, so hangup or cancel later makes the join
        // result stale.
        joinLiveKit(generation, false);
        Log.i(TAG, "[LKCoord] 主叫 join LiveKit");
    }

    /**
     * Each caller join attempt reports to onCallerJoinResult with its retried flag.
     */
    private void joinLiveKit(int gen, boolean retried) {
        LiveKitManager.getInstance(appContext).join(getLocalUid(), peer, callId, video,
                joined -> onCallerJoinResult(gen, retried, joined));
    }

    /** 被叫接听：仅「join 失败 && 尚未进房」才回退 RainbowAV。 */
    private void fallbackToRainbowAv(int gen, Runnable fallback, boolean joined) {
        // Example: after accept, a failed join with the same gen and no room entry resets to idle
        // and runs the fallback; a join that failed after hangup has an older gen and is ignored.
        if (gen != generation || joined || roomEntered) return; // 会话已结束/已成功 → 忽略
        Log.w(TAG, "[LKCoord] join 失败且 pick 未发 → 回落 RainbowAV");
        // The room is not left here; the fallback runnable takes the call over on RainbowAV.
        resetStage();
        if (fallback != null) fallback.run();
    }

    /** 切换到 LiveKit 的 join 结果：失败则结束通话。 */
    private void onSwitchJoinResult(int gen, boolean joined) {
        // Unlike the caller path there is no retry: one failed join ends the call with an end
        // signal.
        if (gen != generation || joined) return;
        Log.w(TAG, "[LKCoord] 切换 join 失败 → 结束通话");
        endCall("switch join failed", true);
    }

    private void endCall(String reason, boolean sendBye) {
        Log.i(TAG, "[LKCoord] endCall: " + reason + " sendSignal=" + sendBye);
        switching = false;
        // The end signal goes out before the reset, reading peer and video from the session that
        // is ending.
        if (sendBye) {
            // 14：视频结束，35：语音结束
            sendEndSignal(video ? 14 : 35);
        }
        // The reset bumps the generation first, so pending timers and join results from this
        // session become no-ops.
        resetStage();
        LiveKitManager.getInstance(appContext).leave();
        // Listeners run last and see stage IDLE, so a startOutgoing from onEnded passes the idle
        // check.
        for (CallListener l : listeners) l.onEnded(reason);
    }

    /**
     * 在 timeoutMs 后挂断，除非期间被 {@link #cancelKillSwitch} 取消或会话已变。
     */
    private void scheduleKillSwitch(long timeoutMs, final String reason) {
        // Only one timer exists at a time; scheduling again drops the previous one.
        cancelKillSwitch();
        killSwitchPending = true;
        final int gen = generation;
        for (CallListener l : listeners) l.onConnectionChanged(true, reason);
        // The captured gen ties the timer to this session.
        handler.postDelayed(() -> onKillSwitchFired(gen, reason), timeoutMs);
    }

    /** 到期时仅在同一会话且仍有效时挂断。 */
    private void onKillSwitchFired(int gen, String reason) {
        // A cancel removes the timer from the handler and clears killSwitchPending; a reset
        // bumps generation, and this check makes a timer left from it a no-op.
        if (gen != generation || !killSwitchPending) return;
        // Cleared before endCall, so the same timer cannot end the call twice.
        killSwitchPending = false;
        Log.w(TAG, "[LKCoord] " + reason + " → 挂断");
        endCall(reason, true);
    }

    /**
     * RainbowAV 侧切换落定后清除切换标记（仅 stage=IDLE 时）。
     */
    public void onSwitchSettled(String mode) {
        // switching is left true with stage IDLE after a switch to RainbowAV, by switchToRainbowAv
        // or a peer switch; this clears it once that side is ready.
        if (!switching) return;
        // Outside IDLE, such as a LiveKit switch still connecting, the flag is left for inRoom or
        // endCall to clear.
        if (stage != STAGE_IDLE) {
            return;
        }
        switching = false;
        Log.i(TAG, "[LKCoord] RainbowAV 侧切换落定，清切换标记: " + mode);
    }

    private void cancelKillSwitch() {
        // A null token removes every callback and message on this handler, i.e. any pending
        // kill-switch timer.
        handler.removeCallbacksAndMessages(null);
        killSwitchPending = false;
    }

    private void resetStage() {
        // Callbacks compare generations only for equality, so wrapping past Integer.MAX_VALUE
        // still leaves stale values unequal.
        generation++;          // 作废所有在途回调
        killSwitchPending = false;
        roomEntered = false;
        // 注意：不清 switching 与 caps；新会话由 resetSession 清。
        stage = STAGE_IDLE;
    }

    /** 开始一次新的通话会话，清除旧状态与对端 caps。 */
    private void resetSession() {
        // Unlike resetStage, this also clears switching and the caps, but leaves stage for the
        // caller to set.
        generation++;
        killSwitchPending = false;
        roomEntered = false;
        switching = false;
        peerCaps = null;
        preferMode = null;
        capsFrom = null;
    }

    /** 在后台线程给对端发通话结束信令。 */
    private void sendEndSignal(int signType) {
        // Values are copied before the thread starts, so a new session that changes peer or video
        // later does not change this message.
        final String targetPeer = peer;
        final boolean isVideo = video;
        final Context context = appContext;
        final String local = getLocalUid();
        // Without both uids nothing is sent.
        if (targetPeer == null || local == null) return;
        new Thread(() -> {
            try {
                // The branch follows signType; in branches 0 and 1 the video flag picks between
                // the two request calls.
                if (signType == 14) {
                    FriendRequestApi.sendVideoCallHangUp(context, targetPeer, local);
                } else if (signType == 35) {
                    CallRequestApi.sendRequest35(context, targetPeer, local);
                } else if (signType == 0) {
                    if (isVideo) {
                        FriendRequestApi.sendVideoCallCancel(context, targetPeer, local);
                    } else {
                        CallRequestApi.sendRequest32(context, targetPeer, local);
                    }
                } else if (signType == 1) {
                    if (isVideo) {
                        FriendRequestApi.requestFriendVerify(context, targetPeer, local);
                    } else {
                        CallRequestApi.sendRequest34(context, targetPeer, local, false, -1);
                    }
                }
                Log.i(TAG, "[LKCoord] 结束信令已发送 kind=" + signType);
            } catch (Exception e) {
                Log.w(TAG, "[LKCoord] 结束信令发送异常: " + e.getMessage());
            }
        }, "lk-end-signal").start();
    }

    /**
     * Returns null when there is no app helper, no current user, or any exception.
     */
    private String getLocalUid() {
        try {
            AppComponents h = MyApplication.getInstance().getAppHelper();
            if (h != null && h.getCurrentUser() != null) {
                return h.getCurrentUser().getUser_uid();
            }
        } catch (Exception e) {
            Log.w(TAG, "[LKCoord] localUid 获取失败: " + e.getMessage());
        }
        return null;
    }

    /** 本端 uid 数值是否小于 otherUid；任一无法解析时为 false。 */
    public boolean isLocalUidSmaller(String otherUid) {
        try {
            String local = getLocalUid();
            // Both uids must parse as long; a null or non-numeric uid throws and gives false.
            // Example: local "100", other "250" gives true; equal uids give false.
            if (local != null && Long.parseLong(local) < Long.parseLong(otherUid)) {
                return true;
            }
        } catch (Exception ignored) {
            // 非数字 uid：视为 false
        }
        return false;
    }

    /** 是否处于 LiveKit 通话（CONNECTING / IN_CALL）。 */
    public boolean isInCall() {
        // CONNECTING counts as in a call, so hangup and onPeerHangup can act before the room is
        // reached.
        return stage == STAGE_IN_CALL || stage == STAGE_CONNECTING;
    }

    /** 为 true 时进房后不再拉起通话页。 */
    public void setSuppressCallPage(boolean v) { suppressCallPage = v; }

    /**
     * 是否可以切到 LiveKit：未在切换中、是当前对端且对端 caps 含 livekit。
     */
    public boolean canSwitchToLiveKit(String peer) {
        if (switching) return false;
        // Only the current peer can be switched, and peerCaps must contain the string "livekit".
        if (peer == null || !peer.equals(this.peer)) return false;
        return peerCaps != null && peerCaps.contains("livekit");
    }

    /**
     * 是否可以切回 RainbowAV：LiveKit 通话中、未在切换中且对端 caps 含 rainbowav。
     */
    public boolean canSwitchToRainbowAv() {
        // Only a LiveKit call that has reached IN_CALL can switch back to RainbowAV.
        if (stage != STAGE_IN_CALL) return false;
        if (switching) return false;
        if (peerCaps == null || !peerCaps.contains("rainbowav")) return false;
        return peer != null;
    }
}
