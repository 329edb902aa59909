/*
 * Full-screen transparent dialog for one red packet. On create it shows sender details and a
 * spinner, fetches the packet state and the claim records on a background thread, and then, on the
 * main thread, shows the open button, a status hint or the amount already claimed. Tapping open
 * spins the button and sends a grab request the same way, then shows the amount or a toast.
 * Results reach the host through RedPacketCallback, and close or detail taps dismiss the dialog
 * after a shrink-and-fade animation. Both network paths share resolveToken and the mutable
 * currency field.
 */
package app.redpacket;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.util.PreferencesToolkits;
import app.chat.util.Translator;
import app.finance.TokenManager;

public class RedPacketDialog extends Dialog {

    private static final String TAG = "RedPacketDialog";

    // ========== 控件 ==========
    private ImageView closeButton;
    private ImageView avatarView;
    private TextView senderNameView;
    private TextView packetTypeView;
    private TextView messageView;
    private TextView statusHintView;
    private Button openButton;
    private ProgressBar claimProgress;
    private LinearLayout claimedLayout;
    private TextView claimedAmountView;
    private TextView claimedCurrencyView;
    private TextView viewDetailView;
    private ProgressBar loadingView;
    /**
     * Card view animated on entry and exit; it is resolved in initActionViews, and when it is null
     * both animations are skipped.
     */
    private View contentView;

    // ========== 数据 ==========
    private Activity activity;
    private String packetId;
    private String senderId;
    private String senderName;
    private String message;
    /**
     * Only values 2 and 3 produce a type label in bindNotice; any other value hides it.
     */
    private int packetType;
    private String authToken;
    /**
     * Optional; every callback site checks it for null, so the dialog works without a listener.
     */
    private RedPacketCallback listener;
    /**
     * Default currency label; a non-empty currency from the open or grab response overwrites it,
     * and later displays reuse the last value seen.
     */
    private String currency = "USDT";

    // ========== 异步 ==========
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // ========== 回调接口 ==========
    public interface RedPacketCallback {
        /** 领取成功回调 */
        void onClaimed(String packetId, BigDecimal amount, String currency);
        /** 点击查看明细回调 */
        void onDetailRequested(String packetId);
        /** 状态变更回调（过期退回/已抢完等） */
        void onStatusChanged(String packetId, int status);
    }

    public RedPacketDialog(Activity activity, String packetId, String senderId,
                           String senderName, String message, int packetType,
                           String authToken) {
        super(activity, R.style.TransparentDialog);
        this.activity = activity;
        this.packetId = packetId;
        this.senderId = senderId;
        this.senderName = senderName;
        this.message = message;
        this.packetType = packetType;
        this.authToken = authToken;
    }

    public void setListener(RedPacketCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_red_packet_open);

        Window window = getWindow();
        if (window != null) {
            // Stretches the window over the whole screen and makes its own background transparent,
            // so only the layout's drawing shows.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                             ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Order matters: views must be found before listeners are attached and texts bound, and
        // bindNotice starts the status load whose main-thread result writes to those views.
        initActionViews();
        initEvents();
        bindNotice();

        // Runs last because contentView is only known after initActionViews.
        playEntryAnimation();
    }

    // ========== 初始化 ==========

    /**
     * 绑定初始化控件
     */
    private void initActionViews() {
        // The content frame's first child is the inflated layout root, and that root's first child
        // is taken as the animated card; an empty frame leaves contentView null.
        ViewGroup rootFrame = (ViewGroup) findViewById(android.R.id.content);
        contentView = rootFrame.getChildAt(0);
        if (contentView != null) {
            ViewGroup content = (ViewGroup) contentView;
            contentView = content.getChildAt(0);
        }

        closeButton = (ImageView) findViewById(R.id.iv_close);
        avatarView = (ImageView) findViewById(R.id.iv_sender_avatar);
        senderNameView = (TextView) findViewById(R.id.tv_sender_name);
        packetTypeView = (TextView) findViewById(R.id.tv_red_packet_type);
        messageView = (TextView) findViewById(R.id.tv_message);
        statusHintView = (TextView) findViewById(R.id.tv_status_hint);
        claimedAmountView = (TextView) findViewById(R.id.tv_claimed_amount);
        claimedCurrencyView = (TextView) findViewById(R.id.tv_claimed_currency);
        viewDetailView = (TextView) findViewById(R.id.tv_view_detail);
        openButton = (Button) findViewById(R.id.btn_open);
        claimProgress = (ProgressBar) findViewById(R.id.progress_claiming);
        claimedLayout = (LinearLayout) findViewById(R.id.ll_claimed);
        loadingView = (ProgressBar) findViewById(R.id.progress_loading);

        // Translates the texts of the whole content tree; bindNotice later sets its own translated
        // texts on several of these views.
        Translator.translateViewTree(activity, findViewById(android.R.id.content));

        // 初始状态：隐藏拆红包按钮，显示加载
        openButton.setVisibility(View.GONE);
        // The spinner is optional in the layout, hence the null check; it stays visible until
        // applyStatus calls hideLoading.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 绑定事件监听
     */
    private void initEvents() {
        // Each click routes to one private handler; the views are non-null here because
        // initActionViews ran first.
        closeButton.setOnClickListener(this::onCloseClicked);
        openButton.setOnClickListener(this::onOpenClicked);
        viewDetailView.setOnClickListener(this::onDetailClicked);
    }

    /**
     * 绑定发送者信息
     */
    private void bindNotice() {
        UserEntity currentUser = MyApplication.getApp(activity).getAppHelper().getCurrentUser();
        // isMine compares the sender id with the logged-in user's uid; a null sender id or no
        // current user makes it false. Example: sender "u1" and current uid "u1" show the
        // translated "me" name.
        boolean isMine = senderId != null && senderId.equals(currentUser != null ? currentUser.getUser_uid() : null);

        // Chooses the own-name string first, then a non-empty senderName, then the generic user
        // string.
        String displayName;
        if (isMine) {
            displayName = Translator.translate(activity, "red_packet_me");
        } else if (senderName != null && !senderName.isEmpty()) {
            displayName = senderName;
        } else {
            displayName = Translator.translate(activity, "red_packet_user");
        }
        // formatText places the chosen name into the sender title template.
        senderNameView.setText(Translator.formatText(activity, "red_packet_sender_title", displayName));

        messageView.setText(
                message != null && !message.isEmpty()
                        ? message
                        : Translator.translate(activity, "red_packet_default_message"));

        // 类型标签
        if (packetType == 2) {
            // Type 2 gets the lucky label and type 3 the exclusive label; other types hide the
            // label.
            packetTypeView.setText(Translator.translate(activity, "red_packet_lucky_type"));
            packetTypeView.setVisibility(View.VISIBLE);
        } else if (packetType == 3) {
            packetTypeView.setText(Translator.translate(activity, "red_packet_exclusive_type"));
            packetTypeView.setVisibility(View.VISIBLE);
        } else {
            packetTypeView.setVisibility(View.GONE);
        }

        // 头像
        if (isMine && currentUser != null && currentUser.getUserAvatarFileName() != null) {
            // A packet of one's own with a known avatar file loads that file; otherwise the avatar
            // is loaded by sender id with no file name, and with no sender id the view keeps its
            // layout image.
            AvatarLoader.loadImage(activity, currentUser.getUser_uid(), currentUser.getUserAvatarFileName(),
                    avatarView, 30, R.drawable.default_avatar_yuan_50_3x, false, false);
        } else if (senderId != null) {
            AvatarLoader.loadImage(activity, senderId, null, avatarView,
                    30, R.drawable.default_avatar_yuan_50_3x, false, false);
        }

        // 异步加载红包状态
        loadStatusAsync();
    }

    /**
     * 播放入场动画
     */
    private void playEntryAnimation() {
        // Starts the card at 80% scale and fully transparent, then grows and fades it in over 300
        // ms; dismiss plays the reverse in 200 ms.
        if (contentView == null) return;
        contentView.setScaleX(0.8f);
        contentView.setScaleY(0.8f);
        contentView.setAlpha(0f);
        contentView.animate()
                .scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    // ========== 后台加载状态 ==========

    /**
     * 异步加载红包领取状态
     * 两步获取：
     * 1. 调用 open 接口获取红包状态（status、currency 等）
     * 2. 调用 detail 接口获取领取记录列表（判断用户是否已领取，获取领取金额）
     */
    private void loadStatusAsync() {
        // Uses a new single-thread executor for each call; shutdown right after execute lets the
        // queued task finish and then ends the thread.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(this::fetchStatusInBackground);
        pool.shutdown();
    }

    /**
     * 在后台线程执行 HTTP 请求获取红包状态
     * 1. open 接口 → 获取 status、currency
     * 2. detail 接口 → 获取 records 列表，判断用户是否已领取 + 领取金额
     */
    private void fetchStatusInBackground() {
        // Runs off the main thread; if no token is found, null is passed on to the open request.
        String accessToken = resolveToken();

        // 第一步：获取红包状态
        DataFromServer openResult = HttpRestHelper.openRedPacket(packetId, accessToken);

        // 第二步：获取领取记录（判断用户是否已领取 + 领取金额）
        DataFromServer detailResult = HttpRestHelper.queryRedPacketDetail(packetId);

        // 回到主线程更新 UI
        mainHandler.post(() -> applyStatus(openResult, detailResult));
    }

    /**
     * 在主线程应用红包状态到 UI
     *
     * @param openResult   open 接口返回结果（红包状态）
     * @param detailResult detail 接口返回结果（领取记录）
     */
    private void applyStatus(DataFromServer openResult, DataFromServer detailResult) {
        // The spinner is hidden whatever the outcome.
        hideLoading();

        // Each failure to read the open response falls back to showing the open button, so the
        // user can still try to claim.
        if (!openResult.isSuccess()) {
            openButton.setVisibility(View.VISIBLE);
            return;
        }

        try {
            String json = openResult.getReturnValue() != null
                    ? openResult.getReturnValue().toString() : null;
            if (json == null) { openButton.setVisibility(View.VISIBLE); return; }
            JSONObject jo = JSON.parseObject(json);
            if (jo.getIntValue("code") != 0) { openButton.setVisibility(View.VISIBLE); return; }

            // getIntValue yields 0 for a missing status, which ends up in the default not-active
            // branch.
            int status = jo.getIntValue("status");
            String curr = jo.getString("currency");
            // An empty or absent currency keeps the previous value.
            if (curr != null && !curr.isEmpty()) currency = curr;

            // 判断当前用户是否已领取（从 detail 接口获取）
            boolean alreadyClaimed = false;
            BigDecimal claimedAmount = null;
            // Claim records are optional: a failed or unparsable detail response only logs and
            // leaves alreadyClaimed false, so the status alone decides.
            if (detailResult != null && detailResult.isSuccess() && detailResult.getReturnValue() != null) {
                try {
                    JSONObject detailJo = JSON.parseObject(detailResult.getReturnValue().toString());
                    if (detailJo.getIntValue("code") == 0) {
                        JSONArray records = detailJo.getJSONArray("records");
                        if (records != null) {
                            UserEntity currentUser = MyApplication.getApp(activity).getAppHelper().getCurrentUser();
                            String currentUid = currentUser != null ? currentUser.getUser_uid() : null;
                            if (currentUid != null) {
                                // Each record is read as an array: index 1 is compared with the
                                // user's uid, and index 2, if present, is read as the amount;
                                // non-array items and records shorter than 2 are skipped. Example:
                                // ["x","u1","0.52"] for user u1 gives alreadyClaimed true and
                                // amount 0.52.
                                for (int i = 0; i < records.size(); i++) {
                                    Object item = records.get(i);
                                    if (item instanceof JSONArray) {
                                        JSONArray rec = (JSONArray) item;
                                        if (rec.size() >= 2 && currentUid.equals(rec.getString(1))) {
                                            alreadyClaimed = true;
                                            if (rec.size() >= 3) {
                                                // An unreadable amount leaves claimedAmount null, so
                                                // only the hint and the detail link appear.
                                                try { claimedAmount = rec.getBigDecimal(2); } catch (Exception ignored) {}
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析领取记录失败: " + e.getMessage());
                }
            }

            // An earlier claim wins over the status: the hint and detail link show even for a
            // finished or expired packet, and onStatusChanged is not called.
            if (alreadyClaimed) {
                // 用户已领取过
                openButton.setVisibility(View.GONE);
                showStatusHint(Translator.translate(activity, "red_packet_already_claimed"));
                if (claimedAmount != null) {
                    showClaimedAmount(claimedAmount, currency != null ? currency : "USDT");
                }
                viewDetailView.setVisibility(View.VISIBLE);
            } else {
                // Status 1 shows the open button; 2 and 3 show a hint and the detail link and
                // report the status to the listener; any other value shows the not-active hint
                // with no detail link and no callback.
                switch (status) {
                    case 1: // 有效
                        openButton.setVisibility(View.VISIBLE);
                        break;
                    case 2: // 已抢完
                        showStatusHint(Translator.translate(activity, "red_packet_finished"));
                        openButton.setVisibility(View.GONE);
                        viewDetailView.setVisibility(View.VISIBLE);
                        if (listener != null) {
                            listener.onStatusChanged(packetId, status);
                        }
                        break;
                    case 3: // 已过期退回
                        showStatusHint(Translator.translate(activity, "red_packet_expired_returned"));
                        openButton.setVisibility(View.GONE);
                        viewDetailView.setVisibility(View.VISIBLE);
                        if (listener != null) {
                            listener.onStatusChanged(packetId, status);
                        }
                        break;
                    default:
                        showStatusHint(Translator.translate(activity, "red_packet_not_active"));
                        openButton.setVisibility(View.GONE);
                        break;
                }
            }
        } catch (Exception e) {
            // Any parse error, such as a body that is not JSON, shows the open button as the
            // failure branches above do.
            Log.e(TAG, "解析红包状态失败: " + e.getMessage());
            openButton.setVisibility(View.VISIBLE);
        }
    }

    // ========== 领取逻辑 ==========

    /**
     * 点击"拆红包"按钮
     */
    private void onOpenClicked(View v) {
        // The animation starts before the request so the button spins for the whole round trip;
        // claimRedPacket or applyClaimResult stops it.
        startOpenAnimation();
        claimRedPacket();
    }

    /**
     * 启动拆红包旋转动画
     */
    private void startOpenAnimation() {
        // Rotates the button about its centre, one turn per 500 ms, repeating until
        // clearAnimation.
        Animation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setRepeatCount(Animation.INFINITE);
        openButton.startAnimation(rotate);
    }

    private void stopOpenAnimation() {
        openButton.clearAnimation();
    }

    /**
     * 发起领取请求
     */
    private void claimRedPacket() {
        // Disabling the button blocks repeat taps while a claim is in flight; each early return
        // below and applyClaimResult enable it again.
        openButton.setEnabled(false);

        UserEntity currentUser = MyApplication.getApp(activity).getAppHelper().getCurrentUser();
        if (currentUser == null) {
            stopOpenAnimation();
            openButton.setEnabled(true);
            WidgetUtils.showToast(activity, Translator.translate(activity, "red_packet_user_not_logged_in"), WidgetUtils.ToastType.WARN);
            return;
        }

        // Here the token is resolved on the main thread; a missing or empty token stops the claim
        // with a wallet-login toast.
        String accessToken = resolveToken();
        if (accessToken == null || accessToken.isEmpty()) {
            stopOpenAnimation();
            openButton.setEnabled(true);
            WidgetUtils.showToast(activity, Translator.translate(activity, "red_packet_wallet_login"), WidgetUtils.ToastType.WARN);
            return;
        }

        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The user and token are captured for the background task, using the same one-shot
        // executor pattern as loadStatusAsync.
        pool.execute(() -> claimInBackground(currentUser, accessToken));
        pool.shutdown();
    }

    /**
     * 在后台线程执行领取请求
     */
    private void claimInBackground(UserEntity user, String accessToken) {
        DataFromServer result = HttpRestHelper.grabRedPacket(
                packetId, user.getUser_uid(), accessToken);
        // The grab result is posted back because applyClaimResult updates views and shows toasts.
        mainHandler.post(() -> applyClaimResult(result));
    }

    /**
     * 在主线程处理领取结果
     */
    private void applyClaimResult(DataFromServer result) {
        // Stops the animation and enables the button before any branch, so the user can retry
        // after a failure toast.
        stopOpenAnimation();
        openButton.setEnabled(true);

        if (!result.isSuccess()) {
            // On a failed request, the return value, if any, becomes the toast text; otherwise a
            // generic claim-failed text is shown.
            String msg = result.getReturnValue() != null
                    ? result.getReturnValue().toString() : Translator.translate(activity, "red_packet_claim_failed");
            WidgetUtils.showToast(activity, msg, WidgetUtils.ToastType.WARN);
            return;
        }

        try {
            String json = result.getReturnValue() != null
                    ? result.getReturnValue().toString() : null;
            if (json == null) {
                WidgetUtils.showToast(activity, Translator.translate(activity, "red_packet_server_empty"), WidgetUtils.ToastType.WARN);
                return;
            }
            JSONObject jo = JSON.parseObject(json);
            // Code 0 means the grab succeeded: claim_amount is shown and passed to onClaimed, and
            // if it is missing, showClaimedAmount throws and the catch below shows the
            // parse-failed toast instead.
            if (jo.getIntValue("code") == 0) {
                BigDecimal claimAmount = jo.getBigDecimal("claim_amount");
                String curr = jo.getString("currency");
                if (curr != null && !curr.isEmpty()) currency = curr;

                // 展示领取金额
                showClaimedAmount(claimAmount, currency != null ? currency : "USDT");

                // 通知回调
                if (listener != null) {
                    listener.onClaimed(packetId, claimAmount, currency != null ? currency : "USDT");
                }
            } else {
                // The server message is shown as is; if it contains 已领取, the dialog switches to
                // the same claimed state as applyStatus, but without an amount.
                String msg = jo.getString("message");
                WidgetUtils.showToast(activity, msg != null ? msg : Translator.translate(activity, "red_packet_claim_failed"), WidgetUtils.ToastType.WARN);
                if (msg != null && msg.contains("已领取")) {
                    openButton.setVisibility(View.GONE);
                    showStatusHint(Translator.translate(activity, "red_packet_already_claimed"));
                    viewDetailView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "解析领取结果失败: " + e.getMessage(), e);
            WidgetUtils.showToast(activity, Translator.translate(activity, "red_packet_parse_failed"), WidgetUtils.ToastType.WARN);
        }
    }

    /**
     * 展示领取金额
     */
    private void showClaimedAmount(BigDecimal amount, String currencyStr) {
        // Hides the open button, since a claimed packet cannot be opened again, and shows the
        // detail link.
        openButton.setVisibility(View.GONE);
        claimedLayout.setVisibility(View.VISIBLE);

        // stripTrailingZeros followed by toPlainString avoids scientific notation: 1.500 shows as
        // 1.5 and 100.00 as 100.
        claimedAmountView.setText(amount.stripTrailingZeros().toPlainString());
        claimedCurrencyView.setText(currencyStr);

        viewDetailView.setVisibility(View.VISIBLE);
    }

    /**
     * 展示状态提示文字
     */
    private void showStatusHint(String text) {
        statusHintView.setText(text);
        statusHintView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏加载状态
     */
    private void hideLoading() {
        // The spinner may be absent from the layout.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    // ========== 关闭 ==========

    /**
     * 点击关闭按钮
     */
    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * 带退出动画的关闭
     */
    @Override
    public void dismiss() {
        // With no card view there is nothing to animate, so the dialog closes at once.
        if (contentView == null) {
            super.dismiss();
            return;
        }
        // Shrinks and fades the card over 200 ms and only then calls superDismiss, so the window
        // stays until the animation ends.
        contentView.animate()
                .scaleX(0.8f).scaleY(0.8f).alpha(0f)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(this::superDismiss)
                .start();
    }

    private void superDismiss() {
        // Exceptions from the real dismiss are logged, so they do not escape from the animation's
        // end action.
        try {
            super.dismiss();
        } catch (Exception e) {
            Log.e(TAG, "dismiss error", e);
        }
    }

    /**
     * 点击查看明细
     */
    private void onDetailClicked(View v) {
        // The listener is told before the dialog starts closing.
        if (listener != null) {
            listener.onDetailRequested(packetId);
        }
        dismiss();
    }

    // ========== 工具方法 ==========

    /**
     * 获取用户 token
     */
    private String resolveToken() {
        // TokenManager's token counts as missing when it is null, empty or the literal N/A. Only
        // then, and only for a saved login of type 1, the stored token is used if valid and
        // written back together with its refresh token, so later calls find it in TokenManager.
        // Read errors are logged and the result stays null.
        String token = TokenManager.getInstance().getAccessToken();
        if (token == null || token.isEmpty() || "N/A".equals(token)) {
            token = null;
        }
        if (token == null) {
            try {
                LoginInfoToSave loginInfo = PreferencesToolkits.getLoginInfo(activity);
                if (loginInfo != null && loginInfo.getLoginType() == 1) {
                    String t = loginInfo.getToken();
                    if (t != null && !t.isEmpty() && !"N/A".equals(t)) {
                        token = t;
                        TokenManager.getInstance().setTokens(token, loginInfo.getRefreshToken());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "从持久化存储读取失败", e);
            }
        }
        return token;
    }
}
