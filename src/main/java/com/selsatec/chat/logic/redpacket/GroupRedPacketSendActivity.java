/*
 * Collects a group red packet's type, amount, count and greeting, checks them, asks for a payment
 * password, creates the packet on the server and then opens a payment screen with the returned
 * ids. onCreate reads the group id and member count from the launch intent, then initViews and
 * bindListeners wire the widgets so that the type radio buttons and text watchers keep packetType
 * and the preview labels in step. A send runs validateAndSend, fetchDrixPayToken,
 * requestPaymentPassword and submitPacket, then createRedPacketOnServer on a worker thread, and
 * finally handleCreateResult back on the UI thread. The fields amount, currency, paymentTagA and
 * paymentTagB are filled in sendInBackground and read later by openPaymentPage. onActivityResult
 * handles both the payment screen and the receiver chooser, told apart by request code.
 */
package com.selsatec.chat.logic.redpacket;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;
import app.chat.util.Translator;
import app.dialog.PasswordDialogs;
import app.finance.TokenManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4GroupMember;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.math.BigDecimal;

/**
 * 群组红包塞钱界面
 *
 * <p>用户选择红包类型、输入金额和祝福语，输入支付密码后调用 HTTP API 创建群红包，
 * 成功后打开收银台页面。
 *
 * <p>红包类型：
 * <ul>
 *   <li>Lucky (2) - 拼手气红包（总金额固定，随机分配）</li>
 *   <li>Normal (1) - 普通红包（每人金额相同）</li>
 *   <li>Exclusive (3) - 专属红包（仅指定用户可领取）</li>
 * </ul>
 *
 * @see RedPacketPaymentActivity
 */
public class GroupRedPacketSendActivity
        extends BaseActivity
{
    /**
     * Log tag for every Log call in this activity.
     */
    private static final String TAG = GroupRedPacketSendActivity.class.getSimpleName();

    // ==================== 成员变量 ====================

    /** 群组 ID */
    private String groupId;
    /** 群成员数量 */
    private int memberCount;
    /** 当前选择的红包类型 */
    private int packetType = 2; // 默认拼手气
    /** 专属红包接收者 UID（仅 Exclusive 类型使用） */
    private String receiverUid = null;
    /** 专属红包接收者名称 */
    private String receiverName = null;

    // UI 组件
    private RadioGroup redPacketTypeGroup;
    private RadioButton luckyTypeButton;
    private RadioButton normalTypeButton;
    private RadioButton exclusiveTypeButton;
    private LinearLayout exclusiveMemberLayout;
    private LinearLayout countLayout;
    private View exclusiveDivider;
    private TextView exclusiveMemberText;
    private TextView amountLabel;
    private TextView amountDisplay;
    private TextView amountHint;
    private EditText countInput;
    private EditText amountInput;
    private EditText messageInput;
    private Button sendButton;
    private Button backButton;

    /**
     * Smallest share per packet, checked in validateAndSend only for the Lucky type; it is kept as
     * a string so BigDecimal parses it exactly.
     */
    private static final String MIN_SINGLE_AMOUNT_USDT = "0.01";

    // ==================== 初始化 ====================

    /**
     * 初始化视图组件
     */
    private void initViews() {
        // Every lookup must finish before the setPacketType call below, because setPacketType and
        // updateAmountHint write to countLayout, amountLabel, amountHint and amountDisplay.
        redPacketTypeGroup = (RadioGroup) findViewById(R.id.rg_red_packet_type);
        luckyTypeButton = (RadioButton) findViewById(R.id.rb_type_lucky);
        normalTypeButton = (RadioButton) findViewById(R.id.rb_type_normal);
        exclusiveTypeButton = (RadioButton) findViewById(R.id.rb_type_exclusive);
        exclusiveMemberLayout = (LinearLayout) findViewById(R.id.ll_exclusive_member);
        countLayout = (LinearLayout) findViewById(R.id.ll_red_packet_count);
        exclusiveDivider = findViewById(R.id.divider_exclusive);
        exclusiveMemberText = (TextView) findViewById(R.id.tv_exclusive_member);
        amountLabel = (TextView) findViewById(R.id.tv_amount_label);
        amountDisplay = (TextView) findViewById(R.id.tv_amount_display);
        amountHint = (TextView) findViewById(R.id.tv_amount_hint);
        countInput = (EditText) findViewById(R.id.et_red_packet_count);
        amountInput = (EditText) findViewById(R.id.et_red_packet_amount);
        messageInput = (EditText) findViewById(R.id.et_red_packet_message);
        sendButton = (Button) findViewById(R.id.btn_send_red_packet);
        backButton = (Button) findViewById(R.id.btn_back);

        // Translates the texts under the content root; the hint then gets the same default
        // greeting key that validateAndSend falls back to when the message is left empty.
        Translator.translateViewTree(this, findViewById(android.R.id.content));
        messageInput.setHint(Translator.translate(this, "red_packet_default_message"));

        // 初始化时根据默认类型更新 UI
        setPacketType(2);
    }

    /**
     * 绑定事件监听器
     */
    private void bindListeners() {
        // 返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            // Finishes without calling setResult, so the caller gets Android's default cancelled
            // result.
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 红包类型切换
        redPacketTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked radio id to the numeric type that later goes to the server as
                // packetType; an id that matches none of the three leaves the type unchanged.
                if (checkedId == R.id.rb_type_lucky) {
                    setPacketType(2); // PACKET_TYPE_LUCKY
                } else if (checkedId == R.id.rb_type_normal) {
                    setPacketType(1); // PACKET_TYPE_NORMAL
                } else if (checkedId == R.id.rb_type_exclusive) {
                    setPacketType(3); // PACKET_TYPE_EXCLUSIVE
                }
            }
        });

        // 专属红包 - 选择接收者
        exclusiveMemberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen member comes back in onActivityResult under
                // REQUEST_CODE_TARGET_CHOOSE.
                pickExclusiveMember();
            }
        });

        // 金额输入变化监听 — 实时预览
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged does work: every edit of the amount recomputes the preview
                // total and hint.
                updateAmountHint();
            }
        });

        // 红包数量变化监听 — 实时预览
        countInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count also feeds the Normal total and the Lucky hint, so it refreshes the
                // same preview.
                updateAmountHint();
            }
        });

        // 塞钱按钮
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation and the password dialog come first; no network call starts until a
                // password is entered.
                validateAndSend();
            }
        });
    }

    /**
     * 设置红包类型并更新 UI
     *
     * <p>
     * - Lucky/Normal: 显示金额 + 祝福语 + 红包个数
     * - Exclusive: 隐藏红包个数，显示专属接收者
     */
    private void setPacketType(int type) {
        // Stored first because updateAmountHint at the end branches on packetType.
        this.packetType = type;

        // Shows or hides the count row and the receiver row per type; a type outside 1 to 3 only
        // stores the value. The closing updateAmountHint call then refreshes the hint and amount
        // display from the current inputs.
        switch (type) {
            case 1: // Normal
                countLayout.setVisibility(View.VISIBLE);
                exclusiveMemberLayout.setVisibility(View.GONE);
                exclusiveDivider.setVisibility(View.GONE);
                amountLabel.setText(Translator.translate(this, "red_packet_single_amount_label"));
                // For Normal the entered value is per packet, hence the single-amount label; the
                // total is that value times the count.
                amountHint.setText(Translator.formatText(this, "red_packet_normal_hint_equal_format", parseCount()));
                break;
            case 2: // Lucky
                countLayout.setVisibility(View.VISIBLE);
                exclusiveMemberLayout.setVisibility(View.GONE);
                exclusiveDivider.setVisibility(View.GONE);
                // For Lucky the entered value is already the total.
                amountLabel.setText(Translator.translate(this, "red_packet_total_amount_label"));
                amountHint.setText(Translator.formatText(this, "red_packet_lucky_hint_format", parseCount()));
                break;
            case 3: // Exclusive
                // Exclusive hides the count input; validateAndSend later forces the count to 1.
                countLayout.setVisibility(View.GONE);
                exclusiveMemberLayout.setVisibility(View.VISIBLE);
                exclusiveDivider.setVisibility(View.VISIBLE);
                amountLabel.setText(Translator.translate(this, "red_packet_amount_label"));
                amountHint.setText(Translator.translate(this, "red_packet_exclusive_hint"));
                break;
        }
        updateAmountHint();
    }

    /**
     * 读取红包数量输入框中的整数，解析失败时按 1 处理
     */
    private int parseCount() {
        // Empty text or a non-integer such as "abc", "2.5" or a value beyond int range gives 1;
        // zero and negative numbers are returned as typed, so "0" gives 0, which validateAndSend
        // rejects.
        String countStr = countInput.getText().toString().trim();
        if (countStr.isEmpty()) {
            return 1;
        }
        try {
            return Integer.parseInt(countStr);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * 金额或数量变化时刷新底部说明
     *
     * <p>Normal 类型会显示单个金额和总金额；Lucky 只显示红包个数提示。
     */
    private void updateAmountHint() {
        // Bad amount text only makes the preview show zero; validateAndSend rejects it on its own.
        String amountStr = amountInput.getText().toString().trim();
        BigDecimal inputAmount = BigDecimal.ZERO;
        if (!amountStr.isEmpty()) {
            try {
                inputAmount = new BigDecimal(amountStr);
            } catch (NumberFormatException ignored) {
                // 非法输入按 0 处理
            }
        }

        BigDecimal previewAmount = inputAmount;
        // Normal preview multiplies the per-packet amount by the count: 1.5 with count 3 displays
        // 4.50, and the hint shows count 3 with 1.50 per packet.
        if (packetType == 1) {
            int previewCount = parseCount();
            previewAmount = inputAmount.multiply(new BigDecimal(previewCount));
            amountHint.setText(Translator.formatText(this, "red_packet_normal_hint_amount_format",
                    previewCount,
                    inputAmount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
                    "USDT"));
        } else if (packetType == 2) {
            // Lucky keeps previewAmount as typed, since that value is already the total.
            int previewCount = parseCount();
            amountHint.setText(Translator.formatText(this, "red_packet_lucky_hint_format", previewCount));
        } else {
            // Exclusive and any other type show the fixed hint and the typed amount.
            amountHint.setText(Translator.translate(this, "red_packet_exclusive_hint"));
        }
        // HALF_UP to two places turns 0.125 into 0.13; toPlainString keeps large values out of
        // exponent form such as 1E+3.
        amountDisplay.setText(previewAmount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
    }

    // ==================== 选择专属接收者 ====================

    /**
     * 选择专属红包接收者
     *
     * <p>从群成员列表中选择一个用户（排除自己）。
     */
    private void pickExclusiveMember()
    {
        // The chooser lists members of groupId, with ExcludeSelfFilter removing the sender from
        // the choices.
        Intent intent = ActivityIntents.createTargetChooseIntent(this, 8, null, null, null,
                new ExcludeSelfFilter(), null, groupId);
        // The chosen member arrives in onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_TARGET_CHOOSE);
    }

    // ==================== 验证和发送 ====================

    /**
     * 验证输入并发送群红包请求
     *
     * <p>校验规则：
     * - 金额 > 0
     * - 总金额不超过 2000
     * - 红包个数 > 0 且 <= 群成员数
     * - 总金额 / 个数 >= 0.01 (拼手气红包时)
     * - 祝福语：可为空，使用默认祝福语
     */
    private void validateAndSend()
    {
        // Each failed check shows a warning toast and returns, so nothing is sent; the checks run
        // in the order written.
        String amountStr = amountInput.getText().toString().trim();
        String message = messageInput.getText().toString().trim();
        // Read for every type; for Exclusive the hidden count input is still parsed but then
        // replaced by 1.
        int count = parseCount();

        // 校验金额
        if (amountStr.isEmpty()) {
            WidgetUtils.showToast(this, Translator.translate(this, "red_packet_amount_required"), WidgetUtils.ToastType.WARN);
            return;
        }

        // BigDecimal also accepts forms such as "1e3", which parses to 1000 and goes through the
        // same checks.
        BigDecimal parsedAmount;
        try
        {
            parsedAmount = new BigDecimal(amountStr);
        }
        catch (NumberFormatException e)
        {
            WidgetUtils.showToast(this, Translator.translate(this, "red_packet_amount_invalid"), WidgetUtils.ToastType.WARN);
            return;
        }

        // Zero and negative amounts stop here.
        if (parsedAmount.compareTo(BigDecimal.ZERO) <= 0) {
            WidgetUtils.showToast(this, Translator.translate(this, "red_packet_amount_positive"), WidgetUtils.ToastType.WARN);
            return;
        }

        // Normal total is the per-packet amount times the count, so 600 with count 4 gives 2400
        // and fails the 2000 limit; Lucky and Exclusive use the entered value as the total.
        BigDecimal totalAmount = parsedAmount;
        if (packetType == 1) {
            totalAmount = parsedAmount.multiply(new BigDecimal(count));
        }
        // compareTo rather than equals, so "2000.00" counts as equal to the limit and is allowed.
        BigDecimal totalAmountLimit = new BigDecimal("2000");
        if (totalAmount.compareTo(totalAmountLimit) > 0) {
            WidgetUtils.showToast(this, Translator.translate(this, "red_packet_total_limit_2000"), WidgetUtils.ToastType.WARN);
            return;
        }

        // 校验红包个数
        if (packetType != 3) // Exclusive 不需要校验个数
        {
            // memberCount comes from the launch intent; a count of 0 passes the limit check with a
            // zero Normal total and is stopped here.
            if (count <= 0) {
                WidgetUtils.showToast(this, Translator.translate(this, "red_packet_count_positive"), WidgetUtils.ToastType.WARN);
                return;
            }
            if (count > memberCount) {
                WidgetUtils.showToast(this, Translator.translate(this, "red_packet_count_max_members"), WidgetUtils.ToastType.WARN);
                return;
            }

            // Lucky divides the total by the count and truncates to two places with DOWN: 0.05
            // over 6 gives 0.00 and is rejected, while 0.06 over 6 gives 0.01 and passes. Normal
            // packets skip this check.
            if (packetType == 2) {
                BigDecimal perPacketAmount = totalAmount.divide(new BigDecimal(count), 2, java.math.RoundingMode.DOWN);
                if (perPacketAmount.compareTo(new BigDecimal(MIN_SINGLE_AMOUNT_USDT))
                        < 0) {
                    WidgetUtils.showToast(this, Translator.translate(this, "red_packet_min_each_001"), WidgetUtils.ToastType.WARN);
                    return;
                }
            }
        }

        // 校验专属红包接收者
        if (packetType == 3) {
            // receiverUid is set only in onActivityResult after a member is chosen.
            if (receiverUid == null || receiverUid.isEmpty()) {
                WidgetUtils.showToast(this, Translator.translate(this, "red_packet_receiver_required"), WidgetUtils.ToastType.WARN);
                return;
            }
            count = 1; // 专属红包个数固定为1
        }

        // 祝福语默认值
        final String finalMessage = message.isEmpty() ? Translator.translate(this, "red_packet_default_message") : message;

        // 获取当前用户信息
        final UserEntity currentUser = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
        // A missing local user stops the send before any token or password step.
        if (currentUser == null) {
            WidgetUtils.showToast(this, Translator.translate(this, "red_packet_im_not_logged_in"), WidgetUtils.ToastType.WARN);
            return;
        }

        // 获取 DrixPay Token（优先从内存获取）
        final String authToken = fetchDrixPayToken();
        // Without a usable token from memory or stored login the user is told to log in and no
        // dialog opens.
        if (authToken == null || authToken.isEmpty()) {
            WidgetUtils.showToast(this, Translator.translate(this, "red_packet_wallet_login_shop"), WidgetUtils.ToastType.WARN);
            return;
        }
        // Logs only the token length.
        Log.i(TAG, "DrixPay token 已获取，长度: " + authToken.length());

        // 发红包前必须输入支付密码
        final int finalCount = count;
        // totalAmount and count are both reassigned above, so final copies are needed for the
        // anonymous callback to capture them.
        final BigDecimal finalTotalAmount = totalAmount;
        // The dialog shows the total with the currency code; submitPacket runs only when a
        // password is entered.
        requestPaymentPassword(finalTotalAmount.toPlainString() + " USDT", new PasswordCallback() {
            @Override
            public void onPasswordEntered(String paymentPassword) {
                submitPacket(finalTotalAmount, finalCount, finalMessage,
                        currentUser, authToken, paymentPassword);
            }
        });
    }

    /**
     * 获取 DrixPay Token
     * 
     * <p>优先从 TokenManager 内存获取，如果内存中没有则从持久化存储加载恢复。
     * 
     * @return access token，如果获取失败返回 null
     */
    private String fetchDrixPayToken() {
        // Memory is checked first; the stored login is only the fallback.
        String token = TokenManager.getInstance().getAccessToken();
        Log.d(TAG, "【DrixPay Token】1.检查内存: " + (token != null ? "有值(长度:" + token.length() + ")" : "null"));
        
        // 过滤无效值
        if (token != null && !token.isEmpty() && !"N/A".equals(token)) {
            Log.d(TAG, "【DrixPay Token】使用内存中的 Token");
        } else {
            // Null, empty and the literal "N/A" are all reset to null so the stored-login fallback
            // below runs.
            token = null;
        }
        
        // 2. 从持久化存储加载（如果内存中没有）
        if (token == null) {
            // Any exception while reading stored login is logged and leaves the token null.
            try {
                LoginInfoToSave loginInfo = PreferencesToolkits.getLoginInfo(this);
                Log.d(TAG, "【DrixPay Token】2.检查持久化存储: " + (loginInfo != null ? "存在, loginType=" + loginInfo.getLoginType() : "null"));
                // Only a stored login with type 1 and a usable token is taken; the tokens are
                // written back to TokenManager so later reads find them in memory.
                if (loginInfo != null && loginInfo.getLoginType() == 1) { // 钱包登录
                    String savedToken = loginInfo.getToken();
                    if (savedToken != null && !savedToken.isEmpty() && !"N/A".equals(savedToken)) {
                        token = savedToken;
                        // 恢复 Token 到 TokenManager
                        TokenManager.getInstance().setTokens(savedToken, loginInfo.getRefreshToken());
                        Log.d(TAG, "【DrixPay Token】从持久化存储恢复 (长度:" + savedToken.length() + ")");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "【DrixPay Token】从持久化存储读取失败", e);
            }
        }

        Log.d(TAG, "【DrixPay Token】最终结果: " + (token != null ? "有值(长度:" + token.length() + ")" : "null"));
        // Returns null when neither memory nor stored login holds a usable token.
        return token;
    }

    /**
     * 输入支付密码后锁定按钮并提交红包创建请求
     */
    private void submitPacket(BigDecimal totalAmount, int count, String message,
                              UserEntity currentUser, String authToken, String paymentPassword) {
        // The button stays disabled until handleCreateResult re-enables it on the UI thread, so it
        // cannot be clicked again while a request is in flight.
        sendButton.setEnabled(false);
        sendButton.setText(Translator.translate(this, "common_processing"));
        // The currency code and channel are fixed strings; packetType and receiverUid come from
        // the activity fields.
        sendInBackground(groupId, totalAmount.toPlainString(), "USDT", count, packetType,
                receiverUid, message, "drixpay", currentUser.getUser_uid(), authToken, paymentPassword);
    }

    /**
     * Reads amount, currency, paymentTagA and paymentTagB, so it must run after sendInBackground
     * has stored them.
     */
    private void openPaymentPage(String paymentId, String tradeNo) {
        Intent paymentIntent = RedPacketPaymentActivity.createIntent(this, paymentId, tradeNo,
                amount, currency, groupId, paymentTagA, paymentTagB);
        // The payment result comes back in onActivityResult under REQUEST_CODE_PAYMENT.
        startActivityForResult(paymentIntent, REQUEST_CODE_PAYMENT);
    }

    /**
     * 在后台线程中创建群红包（网络请求）
     *
     * <p>使用 {@link HttpRestHelper#sendGroupRedPacket} 通过 HTTP REST API 创建群红包，
     * 成功后打开 {@link RedPacketPaymentActivity} 显示收银台。
     *
     * @param groupId         群组 ID
     * @param amountStr       红包总金额字符串
     * @param tokenCode       代币类型
     * @param count           红包个数
     * @param packetType      红包类型（1=NORMAL, 2=LUCKY, 3=EXCLUSIVE）
     * @param receiverUid     专属红包接收者UID（可为null）
     * @param userMessage     祝福语
     * @param channel         支付渠道
     * @param sendUserUid     IM系统中发红包用户的uid
     * @param finalAuthToken  DrixPay token
     * @param paymentPassword 支付密码
     */
    private void sendInBackground(final String groupId, final String amountStr,
                                  final String tokenCode, final int count, final int packetType,
                                  final String receiverUid, final String userMessage, final String channel,
                                  final String sendUserUid, final String finalAuthToken,
                                  final String paymentPassword) {
        // 记录收银台页面需要的参数
        this.amount = amountStr;
        // These fields are stored before the request so that openPaymentPage, reached later
        // through handleCreateResult, can pass them on; paymentTagA gets the greeting and
        // paymentTagB the auth token.
        this.currency = tokenCode;
        this.paymentTagA = userMessage;
        this.paymentTagB = finalAuthToken;
        
        // 在后台线程执行网络请求
        final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        // A fresh single-thread executor is made for each send and runs one task.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The blocking HTTP call runs on this worker thread, off the UI thread.
                GroupRedPacketSendActivity.this.createRedPacketOnServer(groupId, amountStr, tokenCode,
                        count, packetType, receiverUid, userMessage, channel,
                        sendUserUid, finalAuthToken, paymentPassword);
            }
        });
        // shutdown does not cancel the task already submitted; it lets it finish and then the
        // thread ends.
        executor.shutdown();
    }

    /**
     * 在后台线程中调用服务器创建群红包
     */
    private void createRedPacketOnServer(String groupId, String amountStr, String tokenCode,
                                         int redPacketCount, int packetType, String receiverUid,
                                         String userMessage, String channel, String sendUserUid,
                                         String authToken, String paymentPassword) {
        // Blocking call whose arguments are passed through unchanged.
        DataFromServer result = HttpRestHelper.sendGroupRedPacket(groupId, amountStr, tokenCode,
                redPacketCount, packetType, receiverUid, userMessage, channel,
                sendUserUid, authToken, paymentPassword);

        // 切换到主线程处理结果
        runOnUiThread(new Runnable() {
            // handleCreateResult touches views, so it is posted to the main thread; result is
            // captured as an effectively final local.
            @Override
            public void run()
            {
                handleCreateResult(result);
            }
        });
    }

    /**
     * 处理服务器返回的红包创建结果
     */
    private void handleCreateResult(DataFromServer result)
    {
        // The button is restored first, so every outcome below leaves it usable again.
        sendButton.setEnabled(true);
        sendButton.setText(Translator.translate(this, "red_packet_put_money"));

        // Two levels of success: the transport result first, then a JSON "code" field inside the
        // returned text.
        if (result.isSuccess()) {
            try {
                String json = result.getReturnValue() != null
                        ? result.getReturnValue().toString() : null;
                if (json != null)
                {
                    JSONObject jsonObject = JSON.parseObject(json);
                    // Code 0 means the packet was created; packet_id and trade_no are passed to
                    // the payment page.
                    int code = jsonObject.getIntValue("code");
                    if (code == 0) {
                        // 红包创建成功
                        String paymentId = jsonObject.getString("packet_id");
                        String tradeNo = jsonObject.getString("trade_no");
                        
                        Log.i(TAG, "群红包创建成功: packetId=" + paymentId + ", tradeNo=" + tradeNo);

                        // 打开收银台页面（传入DrixPay token）
                        openPaymentPage(paymentId, tradeNo);
                    } else {
                        // 服务器返回错误
                        String errMsg = jsonObject.getString("message");
                        // The server's message is preferred; showError sends password-related text
                        // to the password dialog.
                        String displayMsg = errMsg != null ? errMsg : Translator.translate(this, "red_packet_create_failed");
                        showError(displayMsg);
                    }
                } else {
                    WidgetUtils.showToast(this, Translator.translate(this, "red_packet_server_empty"), WidgetUtils.ToastType.WARN);
                }
            } catch (Exception e) {
                // Any failure while parsing, such as a body that is not JSON, is logged and shown
                // as a parse error.
                Log.e(TAG, "解析响应失败: " + e.getMessage(), e);
                WidgetUtils.showToast(this, Translator.translate(this, "red_packet_parse_failed"), WidgetUtils.ToastType.WARN);
            }
        } else {
            // On transport failure the return value's text, or a generic unknown-error text, fills
            // the network-failure message.
            String errMsg = result.getReturnValue() != null
                    ? result.getReturnValue().toString()
                    : Translator.translate(this, "location_unknown_error");
            showError(Translator.formatText(this, "red_packet_network_failed_format", errMsg));
        }
    }
    
    /**
     * Both stay null until sendInBackground sets them.
     */
    private String amount;
    private String currency;

    /** 祝福语 */
    private String paymentTagA;
    /** DrixPay token */
    private String paymentTagB;
    
    /** 请求码：RedPacketPaymentActivity */
    private static final int REQUEST_CODE_PAYMENT = 1001;
    /** 请求码：专属红包接收者选择 */
    private static final int REQUEST_CODE_TARGET_CHOOSE = 1002;

    /**
     * Bridges the password dialog's listener to the send step in validateAndSend.
     */
    private interface PasswordCallback {
        void onPasswordEntered(String paymentPassword);
    }

    /**
     * The callback runs only when the dialog's listener reports an entered password.
     */
    private void requestPaymentPassword(String description, final PasswordCallback callback) {
        PasswordDialogs.showPasswordDialog(this,
                Translator.translate(this, "payment_password_title"),
                description,
                Translator.translate(this, "red_packet_send_title"),
                new PasswordDialogs.PasswordListener() {
                    @Override
                    public void onPasswordEntered(String password) {
                        callback.onPasswordEntered(password);
                    }
                });
    }

    /**
     * Text that PasswordDialogs recognises as a password error goes to its status dialog; anything
     * else becomes a warning toast.
     */
    private void showError(String message) {
        if (PasswordDialogs.isPasswordErrorText(message)) {
            PasswordDialogs.showPasswordStatus(this, message);
        } else {
            WidgetUtils.showToast(this, message, WidgetUtils.ToastType.WARN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The superclass sees the result first.
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only result code 100 counts as paid; any other code, including a plain back press, shows
        // a toast and keeps this screen open with the button already enabled for another try.
        if (requestCode == REQUEST_CODE_PAYMENT)
        {
            // 支付页面返回
            if (resultCode == 100) {
                // 支付成功，直接返回到聊天界面
                android.util.Log.i(TAG, "群红包支付成功，返回聊天界面");
                // Forwards the payment screen's data to this activity's caller and closes.
                setResult(RESULT_OK, data);
                finish();
            }
            else
            {
                // 支付失败/取消
                android.util.Log.i(TAG, "群红包支付取消或失败");
                WidgetUtils.showToast(this, Translator.translate(this, "red_packet_payment_cancelled"), WidgetUtils.ToastType.INFO);
            }
        }
        else if (requestCode == REQUEST_CODE_TARGET_CHOOSE)
        {
            // 专属红包接收者选择返回
            if (resultCode == RESULT_OK && data != null) {
                // Expects a serializable TargetEntity under "selected_user"; a cancelled choice or
                // a missing extra keeps any earlier receiver.
                TargetEntity selectedUser = (TargetEntity)
                        data.getSerializableExtra("selected_user");
                if (selectedUser != null)
                {
                    receiverUid = selectedUser.getTargetId();
                    receiverName = selectedUser.getTargetName();
                    exclusiveMemberText.setText(receiverName);
                    android.util.Log.i(TAG, "选择了专属红包接收者: uid=" + receiverUid
                            + ", name=" + receiverName);
                }
            }
        }
    }

    /**
     * 排除当前用户自己的群成员过滤器
     */
    private static class ExcludeSelfFilter
            extends TargetSourceFilter4GroupMember
    {
        /**
         * Keeps every member whose uid differs from the local user's.
         */
        @Override
        public boolean allow(GroupMemberEntity target)
        {
            try {
                String currentUid = MyApplication.getInstance().getAppHelper()
                        .getLocalUserInfo().getUser_uid();
                return !target.getUser_uid().equals(currentUid);
            } catch (Exception e) {
                // Any exception, such as no local user, keeps the member in the list.
                return true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_group_red_packet_send);

        // 解析启动参数
        Object[] params = ActivityIntents.parseGroupIdAndCount(getIntent());
        // params[0] must be a String and params[1] an Integer; unboxing a null count would throw.
        this.groupId = (String) params[0];
        this.memberCount = (Integer) params[1];

        // initViews fills the fields that bindListeners attaches to, so this order is required;
        // its setPacketType call also runs before the text watchers exist.
        initViews();
        bindListeners();
    }
}
