/*
 * Shows one red packet's details and the list of its claims in a bottom sheet whose views are all
 * built in code. Once the view exists, a worker thread calls openRedPacket and then
 * queryRedPacketDetail, and posts both responses to the main thread together. There the first
 * response fills the header with sender, message, amount and status. The second fills the shared
 * records list behind the RecyclerView adapter. With a group id and at least one record, a second
 * worker fetches group members, rewrites record names and avatar file names in place, and posts an
 * adapter refresh.
 */
package com.selsatec.chat.logic.redpacket;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.finance.TokenManager;
import app.chat.util.PreferencesToolkits;
import app.chat.util.Translator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Meant to be created through newInstance so the ids live in the arguments bundle. The lifecycle
 * order onCreate, onCreateView, onViewCreated matters: the handler and every view field must exist
 * before startLoading runs, because the responses write straight into them.
 */
public class RedPacketDetailBottomSheet extends BottomSheetDialogFragment {

    private static final String ARG_PACKET_ID = "packet_id";
    /**
     * Stored only when a group id is given; a missing group leaves groupId null, so handleRecords
     * skips the member lookup and refreshes the list at once.
     */
    private static final String ARG_GROUP_ID = "group_id";
    
    /**
     * Compared with the type field of the detail response; only packets of this type can get a
     * best luck mark in handleRecords.
     */
    private static final int TYPE_RANDOM = 2;
    /**
     * Bound to the main looper in onCreate; worker threads post every view update through it, so
     * it must exist before any load starts.
     */
    private Handler handler;
    private String packetId;
    private String groupId;
    private String senderUid;
    /**
     * Shown in the placeholder amount, replaced by the detail's currency, and reset to this value
     * when the response has no currency field; every row of the adapter reads it too.
     */
    private String currency = "USDT";
    private int type;
    /**
     * Total share count from the detail response; it stays 0 when that response fails, and then
     * handleRecords skips its status update.
     */
    private int count = 0;
    /**
     * Last status reported by the server; 2 and 3 are the final states acted on in handleDetail
     * and updateStatusText.
     */
    private int status = 0;
    /**
     * One list shared by the adapter: handleRecords fills it on the main thread, and
     * loadGroupMembers later edits its entries in place on a worker thread before posting the
     * refresh.
     */
    private List<ClaimRecord> records = new ArrayList<>();
    private RecordsAdapter adapter;
    
    private TextView amountText;
    private TextView messageText;
    private TextView statusText;
    private TextView senderNameText;
    private TextView recordsTitleText;
    private ProgressBar progressBar;
    private ImageView senderAvatar;
    private RecyclerView recyclerView;
    private LinearLayout headerLayout;
    /**
     * Optional. It has to be set before the detail response is applied, because the final-status
     * callback is made once, inside handleDetail.
     */
    private ClaimStatusListener listener;

    /**
     * Receives the packet id and a final status (2 or 3) so a caller can update its own copy of
     * the packet.
     */
    public interface ClaimStatusListener {
        void onStatusChanged(String packetId, int newStatus);
    }

    /**
     * A null group id is left out of the bundle, so getString in onCreate returns null for it.
     */
    public static RedPacketDetailBottomSheet newInstance(String packetId, String groupId) {
        RedPacketDetailBottomSheet bottomSheet = new RedPacketDetailBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_PACKET_ID, packetId);
        if (groupId != null) {
            args.putString(ARG_GROUP_ID, groupId);
        }
        bottomSheet.setArguments(args);
        return bottomSheet;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        // Created here rather than at field initialisation so it exists before onViewCreated
        // starts the background load.
        handler = new Handler(Looper.getMainLooper());
        if (getArguments() != null) {
            packetId = getArguments().getString(ARG_PACKET_ID);
            groupId = getArguments().getString(ARG_GROUP_ID);
        }
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet is expanded and resized only once the dialog is shown, because the
        // design_bottom_sheet view is looked up from the shown dialog.
        dialog.setOnShowListener(di -> expandBottomSheet(di));
        return dialog;
    }
    
    /**
     * 设置红包状态更新监听器
     */
    public void setClaimStatusListener(ClaimStatusListener listener) {
        this.listener = listener;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {
        // No layout resource is inflated; the whole hierarchy comes from buildContentView, which
        // also sets the view fields used by later updates.
        return buildContentView();
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after the view tree exists, since applyResponses writes directly
        // into the text views, progress bar and adapter.
        startLoading();
    }

    // ==========================================
    // UI 构建
    // ==========================================
    
    private View buildContentView() {
        // 1. 外层容器 - 白底圆角
        int dp16 = (int)(16 * getResources().getDisplayMetrics().density);
        // Builds a vertical container holding the header, a divider, the records title, a progress
        // bar and the RecyclerView, in that order, and keeps references to the views that later
        // responses update.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        
        LinearLayout container = new LinearLayout(getContext());
        container.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        container.setOrientation(LinearLayout.VERTICAL);
        
        // 外层白底圆角
        GradientDrawable containerBg = new GradientDrawable();
        containerBg.setColor(0xFFFFFFFF);
        // Radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // two top corners are rounded; 16 dp at density 3 gives 48 px.
        containerBg.setCornerRadii(new float[]{dp16, dp16, dp16, dp16, 0, 0, 0, 0});
        container.setBackground(containerBg);
        container.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                // The outline reaches dp16 below the view, which pushes its rounded bottom corners
                // out of sight, so clipping rounds only the top edge to match the background.
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight() + dp16, dp16);
            }
        });
        container.setClipToOutline(true);
        
        // 2. ★ 头部区域 - LinearLayout
        headerLayout = new LinearLayout(getContext());
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // Fixed header height of 210 dp, 630 px at density 3; handle, avatar and four text lines
        // must fit inside it.
        int headerHeight = dp(210);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
        headerLayout.setLayoutParams(headerParams);
        GradientDrawable headerBackground = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, 
            new int[]{0xFFD93830, 0xFFC72720}
        );
        headerLayout.setBackground(headerBackground);
        headerLayout.setPadding(dp(20), dp(8), dp(20), dp(16));
        
        // 顶部拖动条
        View handleBar = new View(getContext());
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(40), dp(4));
        handleParams.topMargin = dp(6);
        handleBar.setLayoutParams(handleParams);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(0x66FFFFFF);
        handleBg.setCornerRadius(dp(2));
        handleBar.setBackground(handleBg);
        headerLayout.addView(handleBar);
        
        // 发送者头像
        senderAvatar = new ImageView(getContext());
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(50), dp(50));
        avatarParams.topMargin = dp(10);
        senderAvatar.setLayoutParams(avatarParams);
        senderAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        senderAvatar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setColor(0x33FFFFFF);
        avatarBg.setStroke(dp(2), 0x4DFFFFFF);
        senderAvatar.setBackground(avatarBg);
        senderAvatar.setPadding(dp(2), dp(2), dp(2), dp(2));
        // Clipping to the outline trims the image to the oval background shape, with the 2 dp
        // padding leaving the stroke visible.
        senderAvatar.setClipToOutline(true);
        headerLayout.addView(senderAvatar);
        
        // 发送者名称
        senderNameText = new TextView(getContext());
        LinearLayout.LayoutParams senderNameParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        senderNameParams.topMargin = dp(6);
        senderNameText.setLayoutParams(senderNameParams);
        senderNameText.setTextColor(0xFFFFE080);
        senderNameText.setTextSize(14);
        // This placeholder, like the default message, the dashed amount and the loading status
        // below, stays visible when the detail response fails or its code is not 0.
        senderNameText.setText(formatText("red_packet_sender_title", "--"));
        headerLayout.addView(senderNameText);
        
        // 祝福语
        messageText = new TextView(getContext());
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(4);
        messageText.setLayoutParams(messageParams);
        messageText.setTextColor(0xD9FFFFFF);
        messageText.setTextSize(13);
        messageText.setText(translate("red_packet_default_message"));
        headerLayout.addView(messageText);
        
        // 金额
        amountText = new TextView(getContext());
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        amountParams.topMargin = dp(10);
        amountText.setLayoutParams(amountParams);
        amountText.setTextColor(0xFFFFFFFF);
        amountText.setTextSize(28);
        amountText.setTypeface(null, Typeface.BOLD);
        amountText.setText("-- " + currency);
        headerLayout.addView(amountText);
        
        // 领取状态
        statusText = new TextView(getContext());
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(6);
        statusText.setLayoutParams(statusParams);
        statusText.setTextColor(0xB3FFFFFF);
        statusText.setTextSize(12);
        statusText.setText(translate("common_loading"));
        headerLayout.addView(statusText);
        
        container.addView(headerLayout);
        
        // 分割线
        View divider = new View(getContext());
        // One pixel high rather than one dp, so the divider stays a hairline on every density.
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dp.setMargins(dp(16), 0, dp(16), 0);
        divider.setLayoutParams(dp);
        divider.setBackgroundColor(0xFFEEEEEE);
        container.addView(divider);
        
        // 分割线后面的"领取列表"标题
        recordsTitleText = new TextView(getContext());
        LinearLayout.LayoutParams rtp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rtp.setMargins(dp(16), dp(12), 0, dp(8));
        recordsTitleText.setLayoutParams(rtp);
        recordsTitleText.setTextColor(0xFF666666);
        recordsTitleText.setTextSize(14);
        recordsTitleText.setTypeface(null, Typeface.BOLD);
        recordsTitleText.setText(translate("red_packet_claim_list_title"));
        container.addView(recordsTitleText);
        
        // ★ 加载进度
        progressBar = new ProgressBar(getContext());
        LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(dp(30), dp(30));
        pbp.gravity = Gravity.CENTER;
        pbp.topMargin = dp(20);
        progressBar.setLayoutParams(pbp);
        // Hidden again by applyResponses whether or not either response succeeded.
        container.addView(progressBar);
        
        // ★ 领取记录列表
        recyclerView = new RecyclerView(getContext());
        LinearLayout.LayoutParams rvp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        recyclerView.setLayoutParams(rvp);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecordsAdapter();
        recyclerView.setAdapter(adapter);
        container.addView(recyclerView);
        
        return container;
    }
    
    /**
     * Converts dp to pixels by truncation: 15 dp at density 2.75 is 41.25, which becomes 41 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }

    // ==========================================
    // 数据加载
    // ==========================================
    
    private void startLoading() {
        // Without a packet id nothing is requested, so the spinner keeps running and the
        // placeholder texts remain.
        if (packetId == null || packetId.isEmpty()) {
            return;
        }
        // A new single-thread executor per load; calling shutdown right after execute still runs
        // the queued task and lets the thread end afterwards.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchDetails());
        executor.shutdown();
    }
    
    /**
     * 解析token：优先从TokenManager，其次从本地保存的登录信息
     */
    private String resolveToken() {
        // Reads the token from TokenManager first and falls back to the saved login info only when
        // that value is unusable.
        String accessToken = TokenManager.getInstance().getAccessToken();
        // An empty value or the literal N/A counts as missing; the fallback only applies to saved
        // login info of login type 1, otherwise the original value, even null, is returned.
        if (accessToken == null || accessToken.isEmpty() || "N/A".equals(accessToken)) {
            try {
                if (getContext() != null) {
                    LoginInfoToSave loginInfo = PreferencesToolkits.getLoginInfo(getContext());
                    if (loginInfo != null && loginInfo.getLoginType() == 1) {
                        accessToken = loginInfo.getToken();
                    }
                }
            } catch (Exception e) {
                Log.e("RedPacketDetailSheet", "获取token失败", e);
            }
        }
        return accessToken;
    }
    
    /** 获取多语言文本 */
    private String translate(String key) {
        // Resolves with the current context, which is null once the fragment is detached.
        return Translator.translate(getContext(), key);
    }
    
    /** 带参数的多语言文本 */
    private String formatText(String key, Object... args) {
        return Translator.formatText(getContext(), key, args);
    }
    
    /**
     * 获取本地 UserEntity，用于获取本人 uid 和昵称
     */
    private UserEntity getLocalUser() {
        try {
            // Any exception is logged and turned into null, so callers treat a failed lookup like
            // a missing local user.
            return MyApplication.getInstance().getAppHelper().getLocalUserInfo();
        } catch (Exception e) {
            Log.e("RedPacketDetailSheet", "获取本地用户失败", e);
            return null;
        }
    }
    
    /**
     * 智能解析显示名称
     * 优先级：本人 > 群内昵称 > 群成员昵称 > 好友昵称 > uid
     */
    private String resolveNickname(String uid, UserEntity localUser,
                                    Map<String, GroupMemberEntity> memberMap) {
        // A null or empty uid gets the generic user label. Then the local user gets the me label,
        // and a member found in a given map decides alone. Only after that come the friend
        // nickname and finally the label plus part of the uid.
        if (uid == null || uid.isEmpty()) {
            return translate("red_packet_user");
        }
        
        String displayName = null;
        
        // 1. 本人 -> "我"
        if (localUser != null && uid.equals(localUser.getUser_uid())) {
            return translate("red_packet_me");
        }
        
        // 2. 从群成员列表查询（最优先，获取群内正确昵称）
        if (memberMap != null) {
            GroupMemberEntity member = memberMap.get(uid);
            if (member != null) {
                // 优先使用群内昵称
                displayName = member.getNickname_ingroup();
                // TextUtils.isEmpty covers both null and the empty string.
                if (!TextUtils.isEmpty(displayName)) {
                    return displayName;
                }
                // 其次使用成员昵称，都没有则直接用 uid
                String nickname = member.getNickname();
                if (nickname != null && !nickname.isEmpty()) {
                    return nickname;
                }
                // A group member without any name returns the full uid, not the shortened label,
                // and never reaches the friend lookup.
                return uid;
            }
        }
        
        // 3. 从好友表查询（备用方案）
        try {
            UserEntity friend = MyApplication.getInstance()
                    .getAppHelper().getFriendsListProvider().getFriendInfoByUid(uid);
            if (friend != null) {
                String nickname = friend.getNickname();
                if (nickname != null && !nickname.isEmpty()) {
                    return nickname;
                }
            }
        } catch (Exception e) {
            // A failing friend lookup is only logged, and the uid-based label below is used
            // instead.
            Log.e("RedPacketDetailSheet", "获取用户昵称失败: " + uid, e);
        }
        
        // 4. 兜底：显示截取的 uid
        if (uid.length() > 8) {
            displayName = translate("red_packet_user") + uid.substring(uid.length() - 4);
        } else {
            displayName = translate("red_packet_user") + uid;
        }
        return displayName;
    }
    
    private void fetchDetails() {
        // Runs on the worker thread started by startLoading; the token only goes to the first
        // request.
        String accessToken = resolveToken();
        
        // Both requests block and run one after the other; the result of this openRedPacket call
        // is the one parsed as packet detail by handleDetail.
        DataFromServer newOpenResult = HttpRestHelper.openRedPacket(packetId, accessToken);
        
        DataFromServer detailResult = HttpRestHelper.queryRedPacketDetail(packetId);
        
        // Both results are posted in one task, so the header is always applied before the records
        // and handleRecords can rely on count, type and status set by handleDetail.
        handler.post(() -> applyResponses(newOpenResult, detailResult));
    }
    
    /**
     * Each response is checked and parsed on its own. A failure, a null return value, a nonzero
     * code or a parse exception in one only logs, and the other is still applied.
     */
    private void applyResponses(DataFromServer statusResult, DataFromServer recordsResult) {
        // ★ 隐藏加载动画
        if (progressBar != null) {
            // Hidden before parsing so the spinner disappears even when both responses fail.
            progressBar.setVisibility(View.GONE);
        }
        // 解析红包状态
        if (statusResult != null && statusResult.isSuccess() && statusResult.getReturnValue() != null) {
            try {
                JSONObject jsonObject = JSON.parseObject(statusResult.getReturnValue().toString());
                // getIntValue yields 0 for a missing code field, so a body without code is treated
                // as success.
                if (jsonObject.getIntValue("code") == 0) {
                    handleDetail(jsonObject);
                }
            } catch (Exception e) {
                Log.e("RedPacketDetailSheet", "解析红包状态失败", e);
            }
        }
        
        // 解析领取列表
        if (recordsResult != null && recordsResult.isSuccess() && recordsResult.getReturnValue() != null) {
            try {
                JSONObject jsonObject = JSON.parseObject(recordsResult.getReturnValue().toString());
                if (jsonObject.getIntValue("code") == 0) {
                    handleRecords(jsonObject);
                }
            } catch (Exception e) {
                Log.e("RedPacketDetailSheet", "解析领取记录失败", e);
            }
        }
    }
    
    // ==========================================
    // 数据处理
    // ==========================================
    
    private void expandBottomSheet(DialogInterface di) {
        BottomSheetDialog dialog = (BottomSheetDialog) di;
        // Looks up the sheet container that the Material dialog wraps around the content view;
        // without it nothing is changed.
        View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // Skipping the collapsed state means a drag down from expanded hides the sheet instead
            // of parking it half open.
            behavior.setSkipCollapsed(true);
            
            // 设置高度为屏幕的70%
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // Height is 70 percent of the screen, 1680 px on a 2400 px screen. The container is
            // made transparent so the content's rounded top corners show through.
            int targetHeight = (int) (screenHeight * 0.7);
            bottomSheet.getLayoutParams().height = targetHeight;
            bottomSheet.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
    }
    
    private void handleDetail(JSONObject jsonObject) {
        // Runs on the main thread from applyResponses and overwrites the header placeholders with
        // the detail values.
        senderUid = jsonObject.getString("sender_uid");
        String msg = jsonObject.getString("message");
        BigDecimal amount = jsonObject.getBigDecimal("amount");
        currency = jsonObject.getString("currency");
        if (currency == null) {
            currency = "USDT";
        }
        // getIntValue yields 0 for missing fields, so an absent count or status leads
        // updateStatusText to the generic claimed-of-total form.
        type = jsonObject.getIntValue("type");
        count = jsonObject.getIntValue("count");
        status = jsonObject.getIntValue("status"); // 保存最终状态
        int claimedCount = jsonObject.getIntValue("claimed_count");
        
        // status=2(已领完) 或 status=3(已过期) -> 已是最终状态，通知列表更新
        if ((status == 2 || status == 3) && listener != null) {
            Log.i("RedPacketDetailSheet", "【红包详情】查询到最终状态(" + status + ")，通知更新本地缓存: packetId=" + packetId);
            listener.onStatusChanged(packetId, status);
        }
        
        // 解析发送者名称
        String senderName = translate("red_packet_user");
        UserEntity localUser = getLocalUser();
        // The sender counts as the local user only when both uids are known and equal.
        boolean isMe = localUser != null && senderUid != null && senderUid.equals(localUser.getUser_uid());
        if (isMe) {
            // 本人
            senderName = translate("red_packet_me");
        } else if (senderUid != null) {
            // 优先从好友表获取昵称
            try {
                UserEntity senderUser = MyApplication.getInstance()
                        .getAppHelper().getFriendsListProvider().getFriendInfoByUid(senderUid);
                // A friend without a nickname, or a sender not in the friend list, is shown by raw
                // uid; if the lookup throws, the generic user label set above remains.
                if (senderUser != null && senderUser.getNickname() != null && !senderUser.getNickname().isEmpty()) {
                    senderName = senderUser.getNickname();
                } else {
                    senderName = senderUid;
                }
            } catch (Exception e) {
                Log.e("RedPacketDetailSheet", "获取发送者昵称失败", e);
            }
        }
        senderNameText.setText(formatText("red_packet_sender_title", senderName));
        
        // A null or empty message falls back to the default blessing text.
        messageText.setText(msg == null || msg.isEmpty() ? translate("red_packet_default_message") : msg);
        if (amount != null) {
            // stripTrailingZeros with toPlainString turns 10.500 into 10.5 and keeps 100 as 100
            // instead of 1E+2; a missing amount leaves the dashed placeholder.
            String amountStr = amount.stripTrailingZeros().toPlainString();
            amountText.setText(amountStr + " " + currency);
        }
        // Uses the server claimed_count for now; handleRecords replaces it with the number of
        // records when count is positive.
        updateStatusText(claimedCount, count, status);
        
        // 加载发送者头像（本人用本地用户头像文件，他人按 uid 加载）
        loadSenderAvatar(senderUid, isMe, localUser);
    }
    
    /**
     * Returns early when detached, because AvatarLoader needs a context. The local user's own
     * avatar file is used only when its name is known. Other senders load by uid with no file
     * name, and a null sender keeps the default image.
     */
    private void loadSenderAvatar(String senderUid, boolean isMe, UserEntity localUser) {
        if (getContext() == null) return;
        if (isMe && localUser != null && localUser.getUserAvatarFileName() != null) {
            AvatarLoader.loadImage(getContext(), localUser.getUser_uid(), localUser.getUserAvatarFileName(), senderAvatar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
        } else if (senderUid != null) {
            AvatarLoader.loadImage(getContext(), senderUid, null, senderAvatar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
        }
    }
    
    private void handleRecords(JSONObject jsonObject) {
        // Cleared first so a repeated response never duplicates rows; a missing or empty records
        // array leaves the list empty and the title showing 0.
        records.clear();
        JSONArray jsonArray = jsonObject.getJSONArray("records");
        if (jsonArray != null && !jsonArray.isEmpty()) {
            BigDecimal maxAmount = BigDecimal.ZERO;
            int luckyIndex = -1;
            // 预先获取本地用户，避免循环内重复查询
            UserEntity localUser = getLocalUser();
            for (int i = 0; i < jsonArray.size(); i++) {
                // Each record is a positional array of id, uid, amount as text and claim time;
                // arrays shorter than 4 are skipped.
                JSONArray recordData = jsonArray.getJSONArray(i);
                if (recordData != null && recordData.size() >= 4) {
                    String recordId = recordData.getString(0);
                    String userUid = recordData.getString(1);
                    // A non-numeric amount throws here and ends the loop; applyResponses catches
                    // and logs it, and the rest of handleRecords, including the adapter refresh,
                    // is skipped.
                    BigDecimal claimAmount = new BigDecimal(recordData.getString(2));
                    long claimTime = recordData.getLongValue(3);
                    
                    ClaimRecord record = new ClaimRecord();
                    record.recordId = recordId;
                    record.userUid = userUid;
                    record.amount = claimAmount;
                    record.claimTime = claimTime;
                    // The first pass resolves names without group data; loadGroupMembers may
                    // overwrite them later.
                    record.nickname = resolveNickname(userUid, localUser, null);
                    record.avatarFileName = null;
                    records.add(record);
                    
                    // 找手气最佳（仅拼手气红包）
                    if (type == TYPE_RANDOM && claimAmount.compareTo(maxAmount) > 0) {
                        maxAmount = claimAmount;
                        luckyIndex = records.size() - 1;
                    }
                }
            }
            // 标记手气最佳
            if (luckyIndex >= 0 && records.size() > 1) {
                ClaimRecord lucky = records.get(luckyIndex);
                lucky.bestLuck = true;
            }
        }
        recordsTitleText.setText(formatText("red_packet_claimed_records_count_format", records.size()));
        // Only runs with a known total from the detail. The record count then replaces
        // claimed_count, so 3 records of 5 shows the claimed format with 3 and 5.
        if (count > 0) {
            updateStatusText(records.size(), count, status);
        }
        
        // 如果有群ID，请求群成员信息
        if (groupId != null && !groupId.isEmpty() && !records.isEmpty()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> loadGroupMembers());
            executor.shutdown();
        } else {
            adapter.notifyDataSetChanged();
        }
        
    }
    
    /** 请求群成员列表，用群内昵称和头像更新领取记录 */
    private void loadGroupMembers() {
        // Runs on its own worker thread and posts a refresh to the main thread on every exit path,
        // including a thrown exception.
        try {
            DataFromServer result = HttpRestHelper.queryGroupDetail(groupId);
            if (result == null || !result.isSuccess() || result.getReturnValue() == null) {
                handler.post(() -> onGroupFetchFailed());
                return;
            }
            List<GroupMemberEntity> members = 
                    HttpRestHelper.parseGroupMemberList(result.getReturnValue().toString());
            // A null list counts as a failed parse; an empty list continues, so every record falls
            // back to resolveNickname.
            if (members == null) {
                handler.post(() -> onMembersEmpty());
                return;
            }
            // 构建 uid -> member 映射表
            Map<String, GroupMemberEntity> memberMap = new HashMap<>();
            for (GroupMemberEntity member : members) {
                // Members without a uid are skipped, and a duplicate uid keeps the last member in
                // the list.
                if (member.getUser_uid() != null) {
                    memberMap.put(member.getUser_uid(), member);
                }
            }
            // 预获取本地用户
            UserEntity localUser = getLocalUser();
            
            // 更新 records 的昵称（优先群内昵称）
            for (ClaimRecord record : records) {
                String uid = record.userUid;
                if (uid == null) continue;
                
                GroupMemberEntity member = memberMap.get(uid);
                if (member != null) {
                    String nickname = member.getNickname_ingroup();
                    // 如果群内昵称为空，使用成员昵称
                    if (TextUtils.isEmpty(nickname)) {
                        nickname = member.getNickname();
                    }
                    // The in-group nickname wins over the member nickname. If both are empty, the
                    // name from the first pass stays, while any non-null avatar file name is
                    // stored.
                    if (!TextUtils.isEmpty(nickname)) {
                        record.nickname = nickname;
                    }
                    if (member.getUserAvatarFileName() != null) {
                        record.avatarFileName = member.getUserAvatarFileName();
                    }
                } else {
                    // 不在群成员列表中，fallback 到智能解析
                    record.nickname = resolveNickname(record.userUid, localUser, null);
                }
            }
            handler.post(() -> onMembersLoaded());
        } catch (Exception e) {
            Log.e("RedPacketDetailSheet", "获取群成员列表失败", e);
            handler.post(() -> onMembersError());
        }
    }
    
    /**
     * All four outcomes end in the same full refresh, so rows always show whatever names and
     * avatar files have been set so far.
     */
    private void onGroupFetchFailed() {
        adapter.notifyDataSetChanged();
    }
    
    private void onMembersLoaded() {
        adapter.notifyDataSetChanged();
    }
    
    private void onMembersEmpty() {
        adapter.notifyDataSetChanged();
    }
    
    private void onMembersError() {
        adapter.notifyDataSetChanged();
    }
    
    /**
     * The count check comes first, so 5 of 5 claimed shows the all-claimed text even if the status
     * says expired. Otherwise status 2 shows all claimed, status 3 shows expired, and anything
     * else shows the claimed-of-total format, such as 2 of 5.
     */
    private void updateStatusText(int claimedCount, int totalCount, int status) {
        String statusStr;
        if (claimedCount >= totalCount && totalCount > 0) {
            statusStr = formatText("red_packet_all_claimed_format", totalCount);
        } else if (status == 2) {
            // 服务端明确告知领取完毕
            statusStr = formatText("red_packet_all_claimed_format", totalCount);
        } else if (status == 3) {
            // 服务端明确告知已过期
            statusStr = translate("red_packet_expired");
        } else {
            statusStr = formatText("red_packet_claimed_status_format", claimedCount, totalCount);
        }
        statusText.setText(statusStr);
    }
    
    // ==========================================
    // Adapter
    // ==========================================
    
    private class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.RecordViewHolder> {

    	/**
    	 * Fills one row from the shared records list; name and avatar reflect whatever
    	 * loadGroupMembers has written at the time of binding.
    	 */
    	public void bindRecord(RecordViewHolder holder, int position) {
            ClaimRecord record = records.get(position);
            // A record without a name shows the generic user label.
            holder.nameView.setText(record.nickname != null ? record.nickname : translate("red_packet_user"));
            
            // 显示时间
            holder.messageView.setText(formatTime(record.claimTime));
            
            // 显示金额
            String amountStr = record.amount.stripTrailingZeros().toPlainString();
            // Uses the packet currency from the detail, so every row shows the same unit.
            holder.amountView.setText(amountStr + " " + currency);
            
            // 显示手气最佳标签
            if (record.bestLuck) {
                holder.statusView.setText(translate("red_packet_best_luck"));
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setVisibility(View.GONE);
            }
            
            // 加载头像
            if (getContext() != null && record.userUid != null) {
                // Reset to the default image before loading so a recycled row never shows the
                // previous user's avatar; avatarFileName stays null until group members have been
                // applied.
                holder.avatar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
                String avatarFileName = record.avatarFileName;
                AvatarLoader.loadImage(getContext(), record.userUid, avatarFileName, holder.avatar, 20,
                        R.drawable.default_avatar_yuan_50_3x, false, false);
            }
    	}
        
        /**
         * Expects milliseconds since the epoch; zero or negative values give an empty string.
         */
        private String formatTime(long timestamp) {
            if (timestamp <= 0) return "";
            Date date = new Date(timestamp);
            Calendar calendar = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            calendar.setTime(date);
            // Today means the same year and the same day of year in the device's default time
            // zone.
            boolean isToday = calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                    calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
            if (isToday) {
                return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
            }
            // Yesterday requires the same year and the previous day of year, so a claim on 31
            // December viewed on 1 January falls through to the MM-dd HH:mm form.
            boolean isYesterday = calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                    calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) - 1;
            if (isYesterday) {
                String timeStr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
                return formatText("red_packet_yesterday_time_format", timeStr);
            }
            return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date);
        }
        
        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 列表项
            LinearLayout itemView = new LinearLayout(getContext());
            // Builds each row in code: the avatar, a weighted column with name and time, and a
            // right column with amount and a hidden best-luck tag.
            itemView.setOrientation(LinearLayout.HORIZONTAL);
            itemView.setPadding(dp(16), dp(10), dp(16), dp(10));
            itemView.setGravity(Gravity.CENTER_VERTICAL);
            // Every row has a fixed height of 60 dp, so the text lines and tag must fit in it.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
            
            // 头像
            ImageView avatarView = new ImageView(getContext());
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(40), dp(40));
            avatarView.setLayoutParams(avatarParams);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // These ids are what RecordViewHolder looks up, so each must stay unique within a row
            // and match the holder's findViewById calls.
            avatarView.setId(R.id.iv_sender_avatar);
            itemView.addView(avatarView);
            
            // 名字和时间容器
            LinearLayout textContainer = new LinearLayout(getContext());
            textContainer.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 makes the name column take the space left between avatar and
            // amount, keeping the amount aligned at the end.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            textParams.setMargins(dp(12), 0, 0, 0);
            textContainer.setLayoutParams(textParams);
            
            // 名字
            TextView nameView = new TextView(getContext());
            nameView.setTextColor(0xFF333333);
            nameView.setTextSize(14);
            nameView.setId(R.id.tv_sender_name);
            textContainer.addView(nameView);
            
            // 时间
            TextView timeView = new TextView(getContext());
            timeView.setTextColor(0xFF999999);
            timeView.setTextSize(11);
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            timeParams.setMargins(0, dp(2), 0, 0);
            timeView.setLayoutParams(timeParams);
            timeView.setId(R.id.tv_message);
            textContainer.addView(timeView);
            
            itemView.addView(textContainer);
            
            // 金额和手气最佳标签
            LinearLayout rightContainer = new LinearLayout(getContext());
            rightContainer.setOrientation(LinearLayout.VERTICAL);
            rightContainer.setGravity(Gravity.END);
            
            // 金额文字
            TextView amountView = new TextView(getContext());
            amountView.setTextColor(0xFF333333);
            amountView.setTextSize(15);
            amountView.setTypeface(null, Typeface.BOLD);
            amountView.setId(R.id.tv_amount);
            rightContainer.addView(amountView);
            
            // 手气最佳标签
            TextView statusView = new TextView(getContext());
            statusView.setTextSize(9);
            statusView.setTextColor(0xFFFFFFFF);
            statusView.setPadding(dp(6), dp(2), dp(6), dp(2));
            // Hidden by default; bindRecord shows it only for the record marked best luck and
            // hides it again on reuse.
            statusView.setVisibility(View.GONE);
            statusView.setId(R.id.tv_status);
            
            GradientDrawable statusBg = new GradientDrawable();
            statusBg.setColor(0xFFF28C2B);
            statusBg.setCornerRadius(dp(7));
            statusView.setBackground(statusBg);
            
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            statusParams.setMargins(0, dp(4), 0, 0);
            statusView.setLayoutParams(statusParams);
            rightContainer.addView(statusView);
            
            itemView.addView(rightContainer);
            
            return new RecordViewHolder(itemView);
        }
        
        @Override
        public int getItemCount() {
            // Reads the shared list directly, so counts change only after a posted
            // notifyDataSetChanged.
            return records.size();
        }
        
        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
    		bindRecord(holder, position);
        }
        
        class RecordViewHolder extends RecyclerView.ViewHolder {
            ImageView avatar;
            TextView nameView;
            TextView messageView;
            TextView amountView;
            TextView statusView;
            
            /**
             * Resolves the child views once per row by the ids set in onCreateViewHolder.
             */
            RecordViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.iv_sender_avatar);
                nameView = itemView.findViewById(R.id.tv_sender_name);
                messageView = itemView.findViewById(R.id.tv_message);
                amountView = itemView.findViewById(R.id.tv_amount);
                statusView = itemView.findViewById(R.id.tv_status);
            }
        }
    }
    
    /**
     * Holds one claim for display. The parsed fields come from handleRecords, nickname and
     * avatarFileName may be rewritten by loadGroupMembers, and bestLuck is set on at most one
     * record.
     */
    private static class ClaimRecord {
        String recordId;          // 领取记录ID
        String userUid;           // 用户UID
        String nickname;          // 显示名称
        String avatarFileName;    // 头像文件名
        BigDecimal amount;        // 领取金额
        long claimTime;           // 领取时间
        boolean bestLuck = false; // 是否是手气最佳
    }
}
