/*
 * Runs a call room in a dedicated Flutter engine, talks to Dart over one MethodChannel, and
 * fetches a room token over HTTP before Dart asks for it. Callers get the engine through
 * ensureEngine, either directly or through warmup, prepare, join or attachFlutterView. They then
 * send controls such as setMic and leave, and end with teardown; failures come back as false, an
 * error or a log line so the caller can fall back. Token fields are shared by prefetchToken,
 * fetchToken and the OkHttp callbacks, which pass results to the main thread. teardown drops the
 * engine references first, then waits for a Dart shutdown reply or a 2-second timeout before
 * unbinding and restoring audio.
 */
package com.selsatec.chat.logic.chat_friend.call.livekit;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.selsatec.chat.logic.main.FlutterEnginePool;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// LiveKit 通话引擎管理：独立 Flutter 引擎 engine_livekit_call + channel + token 预取。
// 任何环节失败（engine 获取 / teardown 进行中 / token / join）都返回 false 或 error，
// 由调用方回落 RainbowAV。
public class LiveKitManager {
    private static final String TAG = "RainbowAV_LK";

    /**
     * Id under which FlutterEnginePool is asked for the engine; ensureEngine passes it together
     * with the Dart entrypoint name.
     */
    private static final String ENGINE_ID = "engine_livekit_call";
    /**
     * Must match the channel name the Dart side listens on; with no Dart handler registered, every
     * invokeMethod ends in notImplemented.
     */
    private static final String CHANNEL = "com.selsatec.chat/livekit_call";
    /**
     * Endpoint that startTokenFetch POSTs the JSON room parameters to.
     */
    private static final String TOKEN_URL = app.config.AppConfig.liveKitTokenUrl;

    private final Context appContext;
    /**
     * Token results, event-callback updates and shutdown completion are all posted here, so those
     * fields are written on the main thread, where MethodChannel handlers also run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully built
     * object.
     */
    private static volatile LiveKitManager instance;

    /**
     * engine and channel are both null until ensureEngine succeeds and are set back to null by
     * teardown; setMic, setCamera, setSpeaker and leave do nothing while channel is null.
     */
    private FlutterEngine engine;
    private MethodChannel channel;

    // teardown 进行中：期间不建引擎、不绑 channel。
    private boolean tearingDown = false;

    // ---- token 预取 ----
    // warmup/join 时发起，Dart 侧 fetchToken 时：已就绪直接回，进行中挂到 pending 等待，
    // 未发起则现拉。
    // tokenKey = userId|peerId|video；key 变化=该次房间参数变了，作废重拉。
    private String tokenKey;
    /**
     * True once a fetch has finished, whether it succeeded or failed; at that point either
     * tokenData holds the result or tokenError holds the reason.
     */
    private boolean tokenReady;
    /**
     * Non-null only while a request is in flight. onTokenResponse and resetTokenState clear it,
     * and the callbacks compare against it so that a dropped call cannot write state.
     */
    private okhttp3.Call tokenCall;
    private JSONObject tokenData;   // 成功 data={token, wsUrl}
    private String tokenError;      // 失败原因（有此无 data 即失败）
    /**
     * Holds MethodChannel.Result objects for Dart fetchToken calls that arrived while the request
     * was still in flight; each one gets exactly one reply, from drainPending or resetTokenState.
     */
    private final List pendingFetches = new ArrayList(); // 等待预取完成的 fetchToken 调用

    /**
     * Created lazily on the first token fetch and reused afterwards.
     */
    private okhttp3.OkHttpClient httpClient;
    public interface JoinCallback {
        void onResult(boolean success);
    }

    public interface EventCallback {
        void onEvent(String type, String message);
    }

    /**
     * Assigned through setEventCallback's main-thread post and read in handleMethodCall; teardown
     * nulls it.
     */
    private EventCallback eventCallback;

    private LiveKitManager(Context ctx) {
        // Keeping the application context stops the singleton from holding on to an Activity.
        this.appContext = ctx.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static LiveKitManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (LiveKitManager.class) {
                if (instance == null) {
                    instance = new LiveKitManager(ctx);
                }
            }
        }
        return instance;
    }

    private void applyEventCallback(EventCallback cb) {
        eventCallback = cb;
    }

    /**
     * 注册房间事件回调（投递到主线程生效）。
     * Dart 侧通过 onEvent 方法回传 type/message。
     */
    public void setEventCallback(EventCallback cb) {
        // Posting moves the assignment onto the main thread, the same thread that reads the field
        // when Dart sends onEvent.
        mainHandler.post(() -> applyEventCallback(cb));
    }

    /**
     * warmup：确保引擎与 channel 就绪，预取 token，并通知 Dart 预热。
     * 失败静默，不影响 RainbowAV 回落。
     */
    public void warmup(String userId, String peerId, String nickname, boolean videoCall) {
        // If the engine cannot be had, nothing is fetched or sent and the method returns silently.
        if (!ensureEngine()) return;
        // The token request starts before Dart is told to warm up, so the HTTP round trip overlaps
        // with Dart's own setup.
        prefetchToken(userId, peerId, nickname, videoCall);
        Map<String, Object> args = new HashMap<>();
        args.put("userId", orEmpty(userId));
        args.put("peerId", orEmpty(peerId));
        args.put("nickname", orEmpty(nickname));
        args.put("video", videoCall);
        // The result is only logged; warmup never reports back to its caller.
        channel.invokeMethod("warmup", args, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                android.util.Log.i(TAG, "[LiveKit] warmup result=" + o);
            }
            @Override
            public void error(String code, String msg, Object d) {
                // warmup 静默失败，不影响后续 join 走 RainbowAV 回落
                android.util.Log.w(TAG, "[LiveKit] warmup 失败（静默，不影响 RainbowAV 回落）: " + code);
            }
            @Override
            public void notImplemented() {
                android.util.Log.w(TAG, "[LiveKit] warmup notImplemented");
            }
        });
    }

    /**
     * 把引擎挂到传入的 FlutterView 上做渲染。
     * 返回 true=绑定完成；false=view 为空/引擎未就绪/异常。
     */
    public boolean attachFlutterView(io.flutter.embedding.android.FlutterView flutterView) {
        if (flutterView == null) return false;
        // ensureEngine may create the engine here, so attaching a view can be the first step of a
        // call.
        if (!ensureEngine()) return false;
        try {
            // Any exception from attaching is caught and turned into false, so the caller can fall
            // back instead of crashing.
            flutterView.attachToFlutterEngine(engine);
            android.util.Log.i(TAG, "[LiveKit] FlutterView attach 成功");
            return true;
        } catch (Exception e) {
            android.util.Log.w(TAG, "[LiveKit] attachFlutterView 失败: " + e.getMessage());
            return false;
        }
    }

    /** attachFlutterView 配对的 cleanup：把 view 从引擎上摘下。 */
    public void detachFlutterView(io.flutter.embedding.android.FlutterView flutterView) {
        if (flutterView == null) return;
        try {
            flutterView.detachFromFlutterEngine();
        } catch (Exception e) {
            android.util.Log.w(TAG, "[LiveKit] detachFlutterView 失败: " + e.getMessage());
        }
    }

    /**
     * 确保引擎与 channel 就绪：已有引擎直接返回；teardown 进行中拒绝；
     * 引擎获取失败返回 false（调用方回落 RainbowAV）。
     */
    public boolean ensureEngine() {
        // Fast path: once an engine exists it is reused until teardown nulls it.
        if (engine != null) return true;
        if (tearingDown) {
            android.util.Log.w(TAG, "[LiveKit] teardown 进行中，本次 ensureEngine 拒绝（回落 RainbowAV）");
            return false;
        }
        FlutterEngine created;
        try {
            // Throwable is caught so that Errors from engine creation also lead to fallback.
            // engine is assigned inside the same expression, before the channel below is built.
            created = engine = FlutterEnginePool.getOrCreateEngine(appContext, ENGINE_ID, "liveKitCallMain");
        } catch (Throwable t) {
            android.util.Log.w(TAG, "[LiveKit] 引擎获取失败，本次回落 RainbowAV: " + t.getMessage());
            return false;
        }
        // A fresh channel is bound for each engine obtained; its handler routes Dart's fetchToken,
        // onEvent and recoverAudioSession calls to handleMethodCall.
        channel = new MethodChannel(created.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
        android.util.Log.i(TAG, "[LiveKit] engine ready");
        return true;
    }

    /** 预热 + Dart 初始化：ensureEngine → prepare method，失败无害。 */
    public void prepare() {
        if (!ensureEngine()) return;
        // prepare takes no arguments; every outcome is only logged.
        channel.invokeMethod("prepare", null, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                android.util.Log.i(TAG, "[LiveKit] prepare result=" + o);
            }
            @Override
            public void error(String code, String msg, Object d) {
                android.util.Log.w(TAG, "[LiveKit] prepare 失败（isolate 启动竞态，无害；若频繁出现需检查插件补丁）: " + code);
            }
            @Override
            public void notImplemented() {
                android.util.Log.w(TAG, "[LiveKit] prepare notImplemented（Dart 未就绪，无害）");
            }
        });
    }

    public void setMic(boolean enabled) {
        // Sent without a result callback, so Dart-side failures for mic, camera and speaker are
        // not seen here.
        if (channel == null) return;
        Map<String, Object> args = new HashMap<>();
        args.put("enabled", enabled);
        channel.invokeMethod("setMic", args);
    }

    public void setCamera(boolean enabled) {
        if (channel == null) return;
        Map<String, Object> args = new HashMap<>();
        args.put("enabled", enabled);
        channel.invokeMethod("setCamera", args);
    }

    public void setSpeaker(boolean enabled) {
        if (channel == null) return;
        Map<String, Object> args = new HashMap<>();
        args.put("enabled", enabled);
        channel.invokeMethod("setSpeaker", args);
    }

    /**
     * 发起入房：把身份参数投给 Dart。
     * 回调 true=Dart 返回入房成功；false/error/notImplemented/引擎不可用 ⇒ 调用方回落。
     */
    public void join(String userId, String peerId, String nickname, boolean video,
                     JoinCallback cb) {
        // cb may be null; every path below checks it before reporting.
        if (!ensureEngine()) {
            if (cb != null) cb.onResult(false);
            return;
        }
        // token 预取：同参数已在预取/已就绪则复用，否则现拉。
        prefetchToken(userId, peerId, nickname, video);
        Map<String, Object> args = new HashMap<>();
        args.put("userId", orEmpty(userId));
        args.put("peerId", orEmpty(peerId));
        args.put("nickname", orEmpty(nickname));
        args.put("video", video);
        channel.invokeMethod("join", args, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                // Only a literal Boolean true counts as success; null, a string "true" or any
                // other value gives false.
                boolean ok = Boolean.TRUE.equals(o);
                android.util.Log.i(TAG, "[LiveKit] join result=" + ok + " video=" + video);
                if (cb != null) cb.onResult(ok);
            }
            @Override
            public void error(String code, String msg, Object d) {
                android.util.Log.w(TAG, "[LiveKit] join 失败: " + code + " " + msg);
                if (cb != null) cb.onResult(false);
            }
            @Override
            public void notImplemented() {
                android.util.Log.w(TAG, "[LiveKit] join notImplemented");
                if (cb != null) cb.onResult(false);
            }
        });
    }

    /** 通知 Dart 离开房间，引擎保留。 */
    public void leave() {
        // Reads the field once into a local, so the null check and the call use the same channel
        // even if teardown clears the field.
        MethodChannel ch = channel;
        if (ch == null) return;
        ch.invokeMethod("leave", null);
    }

    public void markEngineInactive() {
        FlutterEngine eng = engine;
        if (eng == null) return;
        eng.getLifecycleChannel().appIsInactive();
    }

    public void markEnginePaused() {
        FlutterEngine eng = engine;
        if (eng == null) return;
        eng.getLifecycleChannel().appIsPaused();
    }

    public void markEngineResumed() {
        FlutterEngine eng = engine;
        if (eng == null) return;
        eng.getLifecycleChannel().appIsResumed();
        // Resuming is the only lifecycle transition that logs; inactive and paused go out
        // silently.
        android.util.Log.i(TAG, "[LiveKit] lifecycle→appIsResumed（第7轮：解冻引擎帧管线）");
    }

    /**
     * teardown：作废 token 预取、清回调与引擎/channel 引用，通知 Dart shutdown；
     * 收到应答或 2s 超时后解绑 channel 并恢复音频状态。无 channel 时直接恢复音频。
     */
    public void teardown() {
        // Re-entrant calls are ignored until finishShutdown, or the no-channel branch, clears the
        // flag.
        if (tearingDown) return;
        tearingDown = true;
        // Pending Dart fetchToken calls get their error reply here, while the channel is still
        // bound.
        resetTokenState();
        eventCallback = null;
        MethodChannel ch = channel;
        channel = null;
        // With engine null and tearingDown true, ensureEngine refuses every request until the
        // shutdown finishes, so no second engine or channel is built mid-teardown.
        engine = null;
        if (ch == null) {
            restoreAudioState();
            android.util.Log.i(TAG, "[LiveKit] teardown done (no channel)");
            tearingDown = false;
            return;
        }
        // One-element array used as a mutable flag shared by the reply lambdas and the timeout;
        // finishShutdown checks and sets it so the finish work runs only once.
        final boolean[] acked = {false};
        Runnable finish = () -> finishShutdown(acked, ch);
        ch.invokeMethod("shutdown", null, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                // Posting rather than running inline keeps finishShutdown on the main thread in
                // every reply case.
                mainHandler.post(finish);
            }
            @Override
            public void error(String code, String msg, Object d) {
                mainHandler.post(finish);
            }
            @Override
            public void notImplemented() {
                mainHandler.post(finish);
            }
        });
        // Dart 未应答时 2s 后强制收尾
        mainHandler.postDelayed(() -> {
            if (!acked[0]) {
                android.util.Log.w(TAG, "[LiveKit] shutdown ack 超时（2s），强制收尾");
                finish.run();
            }
        }, 2000L);
        android.util.Log.i(TAG, "[LiveKit] teardown shutdown sent");
    }

    // ===== token 预取 =====

    // 预取 token：同参数已在预取/已就绪就不重发；参数变了则作废重拉。
    private void prefetchToken(String userId, String peerId, String nickname, boolean video) {
        // The key leaves out nickname, so a changed nickname with the same user, peer and media
        // reuses the existing fetch.
        String k = buildKey(userId, peerId, video);
        if (tokenCall != null || tokenReady) {
            // Example: warmup("a","b",n,true) and then join("a","b",n,true) both build
            // "a|b|video", so join reuses the fetch started by warmup.
            if (k.equals(tokenKey)) return;            // 同参数：复用既有（已就绪/进行中）
            // A different key cancels the old request and sends error replies to waiting fetches
            // before a new request starts.
            resetTokenState();                          // 参数变了：作废重拉
        }
        startTokenFetch(userId, peerId, nickname, video);
    }

    // 实际发起 token HTTP（后台）。结果丢主线程处理填状态并通知 pending fetch。
    private void startTokenFetch(String userId, String peerId, String nickname, boolean video) {
        // The key is recorded before the request starts, so fetchToken can compare against it
        // while the call is still in flight.
        tokenKey = buildKey(userId, peerId, video);
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", orEmpty(userId));
            body.put("peer_id", orEmpty(peerId));
            body.put("nickname", orEmpty(nickname));
            body.put("media", video ? "video" : "audio");
        } catch (Exception e) {
            // If the body cannot be built, the result is recorded at once as a failed fetch, and
            // waiting fetches receive that error immediately.
            tokenError = "token body 序列化失败: " + e.getMessage();
            tokenData = null;
            tokenReady = true;
            drainPending();
            return;
        }
        // 懒初始化 httpClient
        if (httpClient == null) {
            // 15-second connect, read and write timeouts bound how long a fetch can stay pending
            // before onFailure fires.
            httpClient = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .build();
        }
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(TOKEN_URL)
                .post(okhttp3.RequestBody.create(body.toString(),
                        okhttp3.MediaType.parse("application/json; charset=utf-8")))
                .build();
        // tokenCall is set before enqueue, so the identity checks in the callbacks compare against
        // this call.
        tokenCall = httpClient.newCall(request);
        tokenCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                // Token state is only touched on the main thread. The OkHttp callbacks just hand
                // results over.
                // A call dropped by resetTokenState no longer owns the token state.
                mainHandler.post(() -> { if (call == tokenCall) onTokenResponse(null, null, e.getMessage()); });
            }
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                String bodyStr;
                try (okhttp3.ResponseBody rb = response.body()) {
                    // The body is read on the OkHttp thread because string() does I/O;
                    // try-with-resources closes it, and a missing body becomes "".
                    bodyStr = rb != null ? rb.string() : "";
                } catch (java.io.IOException e) {
                    mainHandler.post(() -> { if (call == tokenCall) onTokenResponse(null, null, e.getMessage()); });
                    return;
                }
                int code = response.code();
                // The code is read here and captured by the lambda, so the main-thread handler
                // needs nothing from the response object.
                mainHandler.post(() -> { if (call == tokenCall) onTokenResponse(bodyStr, code, null); });
            }
        });
    }

    private String buildKey(String userId, String peerId, boolean video) {
        // Example: userId null, peerId "b", audio gives "|b|audio"; orEmpty keeps null from
        // turning into the text "null".
        return orEmpty(userId) + "|" + orEmpty(peerId) + "|" + (video ? "video" : "audio");
    }

    private void onTokenResponse(String bodyStr, Integer code, String err) {
        // Clearing the in-flight call first makes later prefetches see a finished state rather
        // than a running one.
        tokenCall = null;
        if (err != null) {
            tokenData = null;
            tokenError = err;
        } else {
            String parseErr = null;
            JSONObject data = null;
            try {
                // An empty or missing body leaves data null, which ends in the failure branch
                // below.
                JSONObject j = (bodyStr != null && bodyStr.length() > 0) ? new JSONObject(bodyStr) : null;
                if (j != null && j.optBoolean("success", false)
                        && j.opt("data") instanceof JSONObject) {
                    data = j.getJSONObject("data");
                }
            } catch (Exception e) {
                parseErr = e.getMessage();
            }
            String token = data != null ? data.optString("token", "") : "";
            String wsUrl = data != null ? data.optString("wsUrl", "") : "";
            // -1 appears only when no code was passed, which the error branch above already
            // covers.
            int status = code != null ? code : -1;
            // Example: status 200 with {"success":true,"data":{"token":"t","wsUrl":"w"}} succeeds.
            // Status 200 with success false, an empty token or a 500 records "status=…" plus any
            // parse error.
            if ((status == 200 || status == 201)
                    && token.length() > 0 && wsUrl.length() > 0) {
                tokenData = data;
                tokenError = null;
            } else {
                tokenData = null;
                tokenError = "token 接口异常 status=" + status
                        + (parseErr != null ? " parseErr=" + parseErr : "");
            }
        }
        tokenReady = true;
        android.util.Log.i(TAG, "[LiveKit] token 预取完成 ok=" + (tokenData != null)
                + " err=" + (tokenError != null ? tokenError : "-"));
        // Waiting Dart requests are answered only after the state is final, so each one sees the
        // same outcome.
        drainPending();
    }

    // Dart 取 token：预取已就绪直接回；未发起过则现拉；进行中挂到 pending，
    // 预取完成后统一回。参数与预取不同则作废重拉。result 只回调一次。
    private void fetchToken(String userId, String peerId, String nickname, boolean video,
                            MethodChannel.Result result) {
        // Without a result there is nothing to answer, so no fetch is started either.
        if (result == null) return;
        String k = buildKey(userId, peerId, video);
        // Example: a fetch is running for "a|b|audio" and Dart asks for "a|b|video"; the running
        // fetch is dropped and a new one starts.
        if ((tokenReady || tokenCall != null) && !k.equals(tokenKey)) {
            resetTokenState();                          // 参数变了：作废重拉
        }
        if (tokenCall == null && !tokenReady) {
            startTokenFetch(userId, peerId, nickname, video);   // 没发起过 → 现拉
        }
        // Right after startTokenFetch, tokenReady is true only if building the request body
        // failed; that failure is answered at once.
        if (tokenReady) {
            replyWithToken(result);                     // 预取已就绪
        } else {
            pendingFetches.add(result);                 // 等预取完成
        }
    }

    /**
     * Replies with only token and wsUrl rather than the whole data object; a failure becomes error
     * code token_fetch_failed.
     */
    private void replyWithToken(MethodChannel.Result result) {
        if (tokenData != null) {
            Map<String, Object> m = new HashMap<>();
            m.put("token", tokenData.optString("token", ""));
            m.put("wsUrl", tokenData.optString("wsUrl", ""));
            result.success(m);
        } else {
            result.error("token_fetch_failed", tokenError != null ? tokenError : "token 预取失败", null);
        }
    }

    private void drainPending() {
        // The list is copied and cleared first, so every waiting result is removed before any
        // reply is sent and none is answered twice.
        List<MethodChannel.Result> copy = new ArrayList(pendingFetches);
        pendingFetches.clear();
        for (MethodChannel.Result r : copy) replyWithToken(r);
    }

    // 预取作废：取消进行中的请求、清状态，等待中的 fetchToken 统一回 error。
    private void resetTokenState() {
        if (tokenCall != null) {
            // Cancelling may still trigger onFailure, but tokenCall is nulled here, so the
            // callback's identity check drops it.
            tokenCall.cancel();
            tokenCall = null;
        }
        tokenKey = null;
        tokenData = null;
        tokenError = null;
        tokenReady = false;
        // Results waiting on the dropped fetch get error token_prefetch_reset rather than being
        // left unanswered.
        List<MethodChannel.Result> copy = new ArrayList(pendingFetches);
        pendingFetches.clear();
        for (MethodChannel.Result r : copy)
            r.error("token_prefetch_reset", "token 预取已作废（参数变化/teardown）", null);
    }

    private void restoreAudioState() {
        try {
            AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // 先关蓝牙 SCO，再恢复 MODE_NORMAL、关免提、放弃音频焦点
                try {
                    if (am.isBluetoothScoOn()) {
                        am.setBluetoothScoOn(false);
                    }
                    // stopBluetoothSco is called even when SCO was not reported on; failures here
                    // are only logged.
                    am.stopBluetoothSco();
                } catch (Exception scoE) {
                    android.util.Log.w(TAG, "[LiveKit] stop SCO failed: " + scoE.getMessage());
                }
                try {
                    // Each step has its own try, so one failure does not stop the steps after it.
                    am.setMode(AudioManager.MODE_NORMAL);
                } catch (Exception modeE) {
                    android.util.Log.w(TAG, "[LiveKit] setMode NORMAL failed: " + modeE.getMessage());
                }
                try {
                    // Failures to turn off the speaker or to abandon focus are ignored without
                    // logging.
                    am.setSpeakerphoneOn(false);
                } catch (Exception e) {
                }
                try {
                    am.abandonAudioFocus(null);
                } catch (Exception e) {
                }
                android.util.Log.i(TAG, "[LiveKit] restoreMediaAudioState done");
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "[LiveKit] restoreMediaAudioState failed: " + e.getMessage());
        }
    }

    private void finishShutdown(final boolean[] acked, final MethodChannel ch) {
        // Both the Dart reply and the 2-second timer can reach this; the flag lets only the first
        // one through.
        if (acked[0]) return;
        acked[0] = true;
        // The handler is removed only here, so Dart calls made during shutdown still reach
        // handleMethodCall until the reply or timeout.
        ch.setMethodCallHandler(null);
        restoreAudioState();
        // Clearing the flag lets ensureEngine build an engine again.
        tearingDown = false;
        android.util.Log.i(TAG, "[LiveKit] teardown done (shutdown acked)");
    }

    private void handleMethodCall(MethodCall call,
                                  MethodChannel.Result result) {
        // Any argument that is not a Map is treated as an empty map, so lookups below yield "" or
        // false instead of throwing.
        Map<String, Object> args = call.arguments() instanceof Map
                ? (Map<String, Object>) call.arguments() : new HashMap<String, Object>();
        if ("fetchToken".equals(call.method)) {
            fetchToken(stringOrEmpty(args.get("userId")),
                    stringOrEmpty(args.get("peerId")),
                    stringOrEmpty(args.get("nickname")),
                    Boolean.TRUE.equals(args.get("video")),
                    result);
            return;
        }
        if ("onEvent".equals(call.method)) {
            String type = stringOrEmpty(args.get("type"));
            String message = stringOrEmpty(args.get("message"));
            if (eventCallback != null) {
                try {
                    // An exception from the callback is caught and logged so Dart still gets its
                    // success reply below.
                    eventCallback.onEvent(type, message);
                } catch (Exception e) {
                    android.util.Log.w(TAG, "[LiveKit] onEvent 回调异常 type=" + type + ": " + e.getMessage());
                }
            }
            // Dart is answered even when no callback is registered, for example after teardown.
            result.success(null);
            return;
        }
        if ("recoverAudioSession".equals(call.method)) {
            // Android 侧无需重建音频会话，直接回 true
            android.util.Log.i(TAG, "[LKAudioRecover] Android 无音频会话重建需求，交由 Dart mic toggle 自愈");
            // Dart always receives true for this call on Android; no audio state is touched here.
            result.success(Boolean.TRUE);
            return;
        }
        // Any other method name is answered notImplemented.
        result.notImplemented();
    }

    /**
     * Non-null values become their toString(); null becomes "".
     */
    private static String stringOrEmpty(Object v) { return v != null ? v.toString() : ""; }
    private static String orEmpty(String s) { return s != null ? s : ""; }
}
