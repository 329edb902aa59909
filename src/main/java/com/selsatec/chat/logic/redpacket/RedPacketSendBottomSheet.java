/*
 * Collects the details of a red packet and sends it, either to one user (chat type 0) or to a
 * group (chat type 1, with lucky, normal or exclusive types), from a Material bottom sheet.
 * Arguments are read in onCreate, views are bound and the wallet currency list is fetched on a
 * worker thread, and every edit to the amount or count refreshes the total and hint. Sending runs
 * in order: validation, a confirm dialog, a payment password dialog, a create request on a worker
 * thread, then a Timer that polls the packet status every two seconds. When the status reaches 1,
 * a packet JSON is handed to the listener and the sheet closes. A main-looper Handler carries
 * every worker result back to the UI, and a global layout listener keeps the sheet at 85% of the
 * screen height whenever the keyboard is hidden.
 */
package com.selsatec.chat.logic.redpacket;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.chat.util.CommonUtils;
import app.chat.util.Translator;
import app.dialog.PasswordDialogs;
import app.finance.TokenManager;

/**
 * 发红包 BottomSheet 对话框
 * 支持群聊（拼手气/普通/专属）和私聊红包
 */
public class RedPacketSendBottomSheet extends BottomSheetDialogFragment {

    // ========== 回调接口 ==========

    public interface OnPacketCreatedListener {
        /**
         * Receives a JSON object string with packet_id, trade_no, amount, currency, message,
         * count, type, sender_uid and status, plus group_id and receiver_uid depending on the chat
         * and packet type; it is called on the main thread just before the sheet dismisses itself.
         */
        void onPacketCreated(String packetJson);
    }

    // ========== 参数 ==========

    private int chatType;               // 0=私聊, 1=群聊
    private String toId;                // 聊天对象ID（群ID或用户UID）
    private int memberCount;            // 群成员数量
    /**
     * Set only through setPacketListener and never saved in the arguments, so a rebuilt instance
     * has no listener until one is set again; it is null-checked before use.
     */
    private OnPacketCreatedListener packetListener;

    // ========== UI组件 ==========

    private TextView titleView;
    private ImageView closeButton;
    private LinearLayout typeSelectorLayout;
    private TextView luckyTypeButton;
    private TextView normalTypeButton;
    private TextView exclusiveTypeButton;
    // 专属模式
    private LinearLayout exclusiveMemberLayout;
    private TextView exclusiveMemberView;
    private ImageView exclusiveAvatarView;
    // 拼手气/普通模式 - 个数
    private LinearLayout countLayout;
    private EditText countInput;
    private EditText amountInput;
    private EditText messageInput;
    private TextView totalAmountView;
    private TextView hintView;
    // 币种显示
    private TextView currencyLabel;
    private TextView currencyBalanceView;
    private Button sendButton;

    // 从API获取的钱包币种列表 [currency, balanceText]
    private List<String[]> currencyOptions = new ArrayList<>();

    // ========== 发送状态 ==========

    private int packetType = 2; // 2=拼手气, 1=普通, 3=专属
    /**
     * Written only by selectMember; it is required for exclusive group packets, sent as the
     * exclusive receiver, and compared by the member adapter to mark the chosen row.
     */
    private String receiverUid;
    private String receiverName;
    /**
     * Current selection from the currency buttons, shown in the total and labels; startSending
     * copies it into sentCurrency so the in-flight packet keeps the currency it was sent with.
     */
    private String currency = "USDT";
    /**
     * Rebuilt every time the picker opens, so this holds only the most recent picker window for
     * dismissMemberPicker.
     */
    private Dialog memberPickerDialog;
    /**
     * Filtered member list (self and members without a uid removed) from the last picker that had
     * at least one selectable member.
     */
    private List<GroupMemberEntity> groupMembers;

    // 支付轮询
    private Timer countdownTimer;
    /**
     * Packet id and trade number from a successful create response, read by the status polls and
     * copied into the packet JSON.
     */
    private String packetId;
    private String tradeNo;
    /**
     * Snapshots of currency and packetType taken when sending starts, so edits made to the sheet
     * during polling do not change what is reported.
     */
    private String sentCurrency = "USDT";
    private int sentType = 2;
    /**
     * Counts polling ticks; with a two-second period, tick 61 arrives about 122 seconds after
     * polling starts and ends it with a timeout.
     */
    private int timeoutCounter = 0;

    /**
     * Bound to the main looper so worker-thread and Timer-thread code can post UI updates and
     * Toasts.
     */
    private Handler handler;

    // ========== 键盘布局监听 ==========

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private View layoutWatchedView;

    // ===== 工厂方法 =====

    public static RedPacketSendBottomSheet newPrivateInstance(String receiverId) {
        RedPacketSendBottomSheet sheet = new RedPacketSendBottomSheet();
        Bundle args = new Bundle();
        args.putInt("chat_type", 0);
        args.putString("to_id", receiverId);
        sheet.setArguments(args);
        return sheet;
    }

    /**
     * Group instance: the member count is stored so validateInput can cap the packet count at the
     * group size.
     */
    public static RedPacketSendBottomSheet newGroupInstance(String groupId, int memberCount) {
        RedPacketSendBottomSheet sheet = new RedPacketSendBottomSheet();
        Bundle args = new Bundle();
        args.putInt("chat_type", 1);
        args.putString("to_id", groupId);
        args.putInt("member_count", memberCount);
        sheet.setArguments(args);
        return sheet;
    }

    /**
     * Call after creating the sheet and before it can finish a send; without a listener a paid
     * packet only dismisses the sheet.
     */
    public void setPacketListener(OnPacketCreatedListener listener) {
        this.packetListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is created, for it to take effect on the
        // bottom sheet dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        this.handler = new Handler(Looper.getMainLooper());

        // Without arguments the fields keep their defaults: chat type 0 (private), null target id
        // and member count 0.
        if (getArguments() != null) {
            this.chatType = getArguments().getInt("chat_type", 0);
            this.toId = getArguments().getString("to_id");
            this.memberCount = getArguments().getInt("member_count", 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Adjust-resize lets the window shrink when the keyboard opens, which isKeyboardVisible
        // and the layout listener depend on.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // The sheet container is looked up once the dialog is showing; it is forced expanded with
        // collapse skipped, so a drag down hides it instead of leaving a half-height state.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            View bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                applySheetHeight(bottomSheet, behavior);
                // Height is applied once now and again on later layout passes while the keyboard
                // is closed.
                observeLayoutChanges(bottomSheet, behavior);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_red_packet_send, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        bindListeners();
        applyInitialState();
    }

    @Override
    public void onDestroyView() {
        // The listener is removed while the view is still attached, and any running poll is
        // cancelled so it cannot post into a destroyed view.
        removeLayoutListener();
        super.onDestroyView();
        stopCountdown();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        stopCountdown();
    }

    // ========== 绑定视图 ==========

    private void bindViews(@NonNull View view) {
        titleView = view.findViewById(R.id.tv_title);
        closeButton = view.findViewById(R.id.btn_close);
        typeSelectorLayout = view.findViewById(R.id.layout_type_selector);
        luckyTypeButton = view.findViewById(R.id.btn_type_lucky);
        normalTypeButton = view.findViewById(R.id.btn_type_normal);
        exclusiveTypeButton = view.findViewById(R.id.btn_type_exclusive);
        exclusiveMemberLayout = view.findViewById(R.id.layout_exclusive_member);
        exclusiveMemberView = view.findViewById(R.id.tv_exclusive_member);
        exclusiveAvatarView = view.findViewById(R.id.iv_exclusive_avatar);
        countLayout = view.findViewById(R.id.layout_count);
        countInput = view.findViewById(R.id.et_count);
        amountLabel = view.findViewById(R.id.tv_amount_label);
        amountInput = view.findViewById(R.id.et_amount);
        messageInput = view.findViewById(R.id.et_message);
        totalAmountView = view.findViewById(R.id.tv_total_amount);
        hintView = view.findViewById(R.id.tv_hint);

        // 初始化币种显示
        currencyLabel = view.findViewById(R.id.tv_currency_label);
        currencyBalanceView = view.findViewById(R.id.tv_currency_balance);
        currencyButtonsLayout = view.findViewById(R.id.layout_currency_buttons);

        sendButton = view.findViewById(R.id.btn_send);

        // 自动翻译弹窗布局中所有文本
        Translator.translateViewTree(getContext(), view);

        // 异步加载钱包支持的币种
        loadCurrencies();
    }

    /**
     * These two fields are assigned in bindViews like the others; amountLabel is relabelled by
     * selectType, and currencyButtonsLayout holds the generated currency buttons.
     */
    private LinearLayout currencyButtonsLayout;
    private TextView amountLabel;

    /**
     * One TextWatcher serves both the amount and count fields, so any edit to either recomputes
     * the total and the hint.
     */
    private void bindListeners() {
        closeButton.setOnClickListener(v -> dismiss());
        luckyTypeButton.setOnClickListener(v -> selectType(2));
        normalTypeButton.setOnClickListener(v -> selectType(1));
        exclusiveTypeButton.setOnClickListener(v -> selectType(3));
        // Tapping the member row opens the picker, which needs the group id in toId; the row is
        // only visible for exclusive packets in group mode.
        exclusiveMemberLayout.setOnClickListener(v -> showMemberPicker());

        // 文本变化监听
        android.text.TextWatcher amountWatcher = new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(android.text.Editable s) {
                updateTotalAmount();
            }
        };
        amountInput.addTextChangedListener(amountWatcher);
        countInput.addTextChangedListener(amountWatcher);

        // The click only opens the confirm step when validateInput passes; the actual send happens
        // later from the confirm and password dialogs.
        sendButton.setOnClickListener(v -> submitIfValid());
    }

    // ========== 币种选择 ==========

    private void loadCurrencies() {
        if (currencyButtonsLayout == null) return;
        currencyButtonsLayout.removeAllViews();

        TextView loadingTv = new TextView(getContext());
        loadingTv.setText(getString2("red_packet_loading_wallet"));
        loadingTv.setTextSize(12);
        loadingTv.setTextColor(0xFF94A3B8);
        loadingTv.setGravity(Gravity.CENTER);
        loadingTv.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
        currencyButtonsLayout.addView(loadingTv);

        new Thread(() -> {
            List<String[]> currencies = loadCurrencyOptions();
            handler.post(() -> {
                if (!isAdded()) return;
                currencyOptions = currencies;
                refreshCurrencyButtons();
            });
        }).start();
    }

    /**
     * Builds one text button per option, tagged with its code so selectCurrency can find it, and
     * then selects the first option; after sorting that is USDT whenever USDT is present.
     */
    private void refreshCurrencyButtons() {
        if (currencyButtonsLayout == null) return;
        currencyButtonsLayout.removeAllViews();

        for (String[] opt : currencyOptions) {
            final String code = opt[0];
            TextView tv = new TextView(getContext());
            tv.setText(code);
            tv.setTextSize(13);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(dpToPx(15), dpToPx(7), dpToPx(15), dpToPx(7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dpToPx(4), 0, dpToPx(4), 0);
            tv.setLayoutParams(lp);
            tv.setOnClickListener(v -> selectCurrency(code));
            tv.setTag(code);
            currencyButtonsLayout.addView(tv);
        }

        if (!currencyOptions.isEmpty()) {
            selectCurrency(currencyOptions.get(0)[0]);
        }
    }

    /**
     * Restyles every currency button by comparing its tag with the code and takes the balance from
     * the matching option, keeping "0.00" if none matches. Example: options [[USDT, "12.50"],
     * [TET, "3"]] and code "TET" make the TET button selected, the balance text 3 TET and the
     * total suffix TET.
     */
    private void selectCurrency(String code) {
        currency = code;
        String balance = "0.00";
        for (int i = 0; i < currencyButtonsLayout.getChildCount(); i++) {
            View child = currencyButtonsLayout.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                boolean selected = code.equals(tv.getTag());
                if (selected) {
                    for (String[] opt : currencyOptions) {
                        if (code.equals(opt[0])) { balance = opt[1]; break; }
                    }
                }
                // A fresh background drawable is created per button on each call, so selected and
                // unselected styles never share one mutable drawable.
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dpToPx(16));
                if (selected) {
                    bg.setColor(0xFFD93830);
                    tv.setTextColor(0xFFFFFFFF);
                } else {
                    bg.setColor(0xFFF1F5F9);
                    tv.setTextColor(0xFF475569);
                }
                tv.setBackground(bg);
            }
        }
        if (currencyLabel != null) currencyLabel.setText(currency);
        if (currencyBalanceView != null) currencyBalanceView.setText(getFormattedString("chat_transfer_available_balance_format", balance, currency));
        // Refreshes the total so its currency suffix follows the new selection.
        updateTotalAmount();
    }

    // ========== 初始状态 ==========

    private void applyInitialState() {
        if (chatType == 0) {
            titleView.setText(getString2("red_packet_send_title"));
            typeSelectorLayout.setVisibility(View.GONE);
            countLayout.setVisibility(View.GONE);
            exclusiveMemberLayout.setVisibility(View.GONE);
            hintView.setText(getString2("red_packet_private_hint"));
            packetType = 1;
        } else {
            titleView.setText(getString2("red_packet_group_send_title"));
            typeSelectorLayout.setVisibility(View.VISIBLE);
            selectType(2); // 默认拼手气
        }
        updateTotalAmount();
    }

    // ========== 类型选择 ==========

    private void selectType(int type) {
        packetType = type;

        luckyTypeButton.setSelected(type == 2);
        normalTypeButton.setSelected(type == 1);
        exclusiveTypeButton.setSelected(type == 3);

        luckyTypeButton.setTextColor(type == 2 ? 0xFFFFFFFF : 0xFF666666);
        normalTypeButton.setTextColor(type == 1 ? 0xFFFFFFFF : 0xFF666666);
        exclusiveTypeButton.setTextColor(type == 3 ? 0xFFFFFFFF : 0xFF666666);

        switch (type) {
            case 1:
                countLayout.setVisibility(View.VISIBLE);
                exclusiveMemberLayout.setVisibility(View.GONE);
                amountLabel.setText(getString2("red_packet_single_amount_label"));
                hintView.setText(getFormattedString("red_packet_normal_hint_amount_format", getInputCount(), getAmountText(), currency));
                break;
            case 2:
                countLayout.setVisibility(View.VISIBLE);
                exclusiveMemberLayout.setVisibility(View.GONE);
                amountLabel.setText(getString2("red_packet_total_amount_label"));
                hintView.setText(getFormattedString("red_packet_lucky_hint_format", getInputCount()));
                break;
            case 3:
                countLayout.setVisibility(View.GONE);
                exclusiveMemberLayout.setVisibility(View.VISIBLE);
                amountLabel.setText(getString2("red_packet_amount_label"));
                hintView.setText(getString2("red_packet_exclusive_hint"));
                break;
        }
        // The hint set above is written again by updateTotalAmount with the same keys, so the
        // final hint reflects the current count and amount.
        updateTotalAmount();
    }

    // ========== 合计金额 ==========

    private void updateTotalAmount() {
        double amount = getAmount();
        int count = getInputCount();
        double total;

        // Private chats ignore the count and show only the fixed private hint.
        if (chatType == 0) {
            total = amount;
            hintView.setText(getString2("red_packet_private_hint"));
        } else {
            switch (packetType) {
                case 1:
                    total = amount * count;
                    // Drops decimals for whole numbers: 5.0 shows as "5", while 0.333 shows as
                    // "0.33".
                    String perStr = (amount == Math.floor(amount)) ? String.format("%.0f", amount) : String.format("%.2f", amount);
                    hintView.setText(getFormattedString("red_packet_normal_hint_amount_format", count, perStr, currency));
                    break;
                case 2:
                    total = amount;
                    hintView.setText(getFormattedString("red_packet_lucky_hint_format", count));
                    break;
                case 3:
                    total = amount;
                    hintView.setText(getString2("red_packet_exclusive_hint"));
                    break;
                default:
                    total = 0;
                    break;
            }
        }

        // Whole totals print without decimals, others with two; for example 7.5 prints as "7.50
        // USDT".
        if (total == Math.floor(total)) {
            totalAmountView.setText(String.format("%.0f %s", total, currency));
        } else {
            totalAmountView.setText(String.format("%.2f %s", total, currency));
        }
    }

    // ========== 成员选择（专属模式） ==========

    private void showMemberPicker() {
        if (getContext() == null) {
            android.util.Log.e("RedPacketSendSheet", "showMemberPicker: context is null");
            return;
        }

        // 显示加载提示
        android.widget.Toast.makeText(getContext(), getString2("red_packet_loading_group_members"), android.widget.Toast.LENGTH_SHORT).show();

        // 从服务器获取群成员列表
        new Thread(() -> {
            try {
                android.util.Log.d("RedPacketSendSheet", "开始获取群成员列表, groupId=" + toId);
                // This call blocks, which is why the whole lookup runs on its own thread rather
                // than the main thread.
                DataFromServer result = HttpRestHelper.queryGroupDetail(toId);
                if (result == null) {
                    android.util.Log.e("RedPacketSendSheet", "获取群成员失败: result is null");
                    handler.post(() -> {
                        showToast(getString2("red_packet_group_members_load_failed"));
                    });
                    return;
                }

                android.util.Log.d("RedPacketSendSheet", "群成员API响应: success=" + result.isSuccess() + 
                    ", returnValue=" + (result.getReturnValue() != null ? result.getReturnValue().getClass().getName() : "null"));

                if (result.isSuccess() && result.getReturnValue() != null) {
                    // The return value is passed to the parser as a string, whatever object type
                    // the helper returned.
                    String jsonData = result.getReturnValue().toString();
                    android.util.Log.d("RedPacketSendSheet", "群成员返回数据长度: " + (jsonData != null ? jsonData.length() : 0));
                    
                    java.util.ArrayList<GroupMemberEntity> members = HttpRestHelper.parseGroupMemberList(jsonData);
                    android.util.Log.d("RedPacketSendSheet", "解析群成员数量: " + (members != null ? members.size() : 0));
                    
                    if (members != null && !members.isEmpty()) {
                        handler.post(() -> {
                            showMemberPickerDialog(members);
                        });
                    } else {
                        handler.post(() -> {
                            showToast(getString2("red_packet_group_members_empty"));
                        });
                    }
                } else {
                    android.util.Log.e("RedPacketSendSheet", "获取群成员失败: isSuccess=" + result.isSuccess());
                    handler.post(() -> {
                        showToast(getString2("red_packet_group_members_load_failed"));
                    });
                }
            } catch (Exception e) {
                android.util.Log.e("RedPacketSendSheet", "获取群成员失败: " + e.getMessage(), e);
                handler.post(() -> {
                    showToast(getFormattedString("red_packet_network_failed_format", e.getMessage()));
                });
            }
        }).start();
    }
    
    /**
     * 显示群成员选择器弹窗
     */
    private void showMemberPickerDialog(java.util.List<GroupMemberEntity> members) {
        try {
            // 检查Activity和Fragment状态
            if (getActivity() == null || !isAdded()) {
                android.util.Log.w("RedPacketSendSheet", "无法显示群成员选择器：Activity为空或Fragment未添加");
                return;
            }
            
            if (members == null || members.isEmpty()) {
                android.util.Log.w("RedPacketSendSheet", "群成员列表为空");
                showToast(getString2("red_packet_group_members_empty"));
                return;
            }
            
            android.util.Log.d("RedPacketSendSheet", "开始处理群成员列表，总数: " + members.size());
            
            // 过滤掉自己
            String currentUid = CommonUtils.getCurrentUserUid();
            android.util.Log.d("RedPacketSendSheet", "当前用户UID: " + currentUid);
            
            java.util.List<GroupMemberEntity> filtered = new java.util.ArrayList<>();
            for (int i = 0; i < members.size(); i++) {
                GroupMemberEntity member = members.get(i);
                if (member == null) {
                    continue;
                }
                String memberUid;
                try {
                    memberUid = member.getUser_uid();
                } catch (Exception e) {
                    continue;
                }
                if (memberUid != null && !memberUid.equals(currentUid)) {
                    filtered.add(member);
                }
            }
            
            android.util.Log.d("RedPacketSendSheet", "过滤后成员数量: " + filtered.size());
            
            if (filtered.isEmpty()) {
                showToast(getString2("red_packet_no_selectable_members"));
                return;
            }
            
            // Kept only after at least one selectable member remains.
            groupMembers = filtered;
            
            // 创建底部弹窗
            memberPickerDialog = new Dialog(requireActivity(), R.style.BottomSheetDialogTheme);
            memberPickerDialog.setCancelable(true);
            
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(0xFFFFFFFF);
            
            // 标题栏
            LinearLayout titleBar = new LinearLayout(getContext());
            titleBar.setOrientation(LinearLayout.HORIZONTAL);
            titleBar.setBackgroundColor(0xFFD93830);
            titleBar.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
            titleBar.setGravity(Gravity.CENTER_VERTICAL);
            
            TextView cancelBtn = new TextView(getContext());
            cancelBtn.setText(getString2("common_cancel"));
            cancelBtn.setTextColor(0xFFFFFFFF);
            cancelBtn.setTextSize(14);
            cancelBtn.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
            cancelBtn.setOnClickListener(v -> dismissMemberPicker());
            
            TextView titleText = new TextView(getContext());
            titleText.setText(getString2("red_packet_choose_group_member"));
            titleText.setTextColor(0xFFFFFFFF);
            titleText.setTextSize(16);
            titleText.setTypeface(null, android.graphics.Typeface.BOLD);
            // Weight 1 lets the title take the space between the cancel button and the 50dp
            // spacer, which roughly offsets the cancel button so the title sits near the centre.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            titleParams.gravity = Gravity.CENTER;
            titleText.setLayoutParams(titleParams);
            titleText.setGravity(Gravity.CENTER);
            
            View emptyView = new View(getContext());
            emptyView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(50), dpToPx(1)));
            
            titleBar.addView(cancelBtn);
            titleBar.addView(titleText);
            titleBar.addView(emptyView);
            layout.addView(titleBar);
            
            // 成员列表
            ListView listView = new ListView(getContext());
            listView.setDivider(null);
            listView.setDividerHeight(0);
            
            MemberAdapter adapter = new MemberAdapter(filtered);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // Guards against positions outside the filtered list before selecting.
                if (position < filtered.size()) {
                    selectMember(filtered.get(position));
                }
            });
            
            // Zero height with weight 1 makes the list fill whatever the title bar leaves inside
            // the fixed window height.
            LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            listView.setLayoutParams(listParams);
            layout.addView(listView);
            
            memberPickerDialog.setContentView(layout);
            Window window = memberPickerDialog.getWindow();
            if (window != null) {
                android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
                // Example: a 2000px tall screen gives a 1200px picker window.
                int maxHeight = (int) (dm.heightPixels * 0.6);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
                window.setGravity(Gravity.BOTTOM);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setWindowAnimations(R.style.BottomSheetAnimation);
            }
            
            memberPickerDialog.show();
        } catch (Exception e) {
            android.util.Log.e("RedPacketSendSheet", "显示群成员选择器失败", e);
            showToast(getFormattedString("red_packet_member_picker_failed_format", e.getMessage()));
        }
    }
    
    /**
     * 免疫Toast显示异常
     */
    private void showToast(String message) {
        try {
            if (getContext() != null) {
                android.widget.Toast.makeText(getContext(), message, android.widget.Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            android.util.Log.e("RedPacketSendSheet", "Toast显示失败", e);
        }
    }
    
    /**
     * Stores the receiver uid and a display name chosen in order: in-group nickname, then
     * nickname, then uid. It then shows the name and, when an avatar file name exists, loads the
     * avatar, and finally closes the picker.
     */
    private void selectMember(GroupMemberEntity member) {
        try {
            receiverUid = member.getUser_uid();
            
            String displayName = member.getNickname_ingroup();
            if (TextUtils.isEmpty(displayName)) {
                displayName = member.getNickname();
            }
            receiverName = TextUtils.isEmpty(displayName) ? member.getUser_uid() : displayName;
            
            android.util.Log.d("RedPacketSendSheet", "选中成员: uid=" + receiverUid + ", name=" + receiverName);
            
            if (exclusiveMemberView != null) {
                exclusiveMemberView.setText(receiverName);
                exclusiveMemberView.setTextColor(0xFF333333);
            }
            
            // 加载头像
            if (exclusiveAvatarView != null) {
                // The avatar view is made visible even when no file name is present, in which case
                // it keeps whatever image it already shows.
                exclusiveAvatarView.setVisibility(View.VISIBLE);
                try {
                    String avatarFileName = member.getUserAvatarFileName();
                    if (avatarFileName != null && !avatarFileName.isEmpty()) {
                        AvatarLoader.loadImage(getContext(),
                                receiverUid, avatarFileName, exclusiveAvatarView,
                                20, R.drawable.default_avatar_for_contact_40dp_21pxround,
                                false, false);
                    }
                } catch (Exception e) {
                    android.util.Log.e("RedPacketSendSheet", "加载头像失败", e);
                }
            }
            
            dismissMemberPicker();
        } catch (Exception e) {
            android.util.Log.e("RedPacketSendSheet", "选择成员处理失败", e);
        }
    }
    
    /**
     * 简单的成员列表 Adapter
     */
    private class MemberAdapter extends android.widget.BaseAdapter {
        private final java.util.List<GroupMemberEntity> members;
        
        MemberAdapter(java.util.List<GroupMemberEntity> members) {
            this.members = members;
        }
        
        @Override
        public int getCount() { return members != null ? members.size() : 0; }
        
        @Override
        public GroupMemberEntity getItem(int position) {
            return members != null && position < members.size() ? members.get(position) : null;
        }
        
        @Override
        public long getItemId(int position) { return position; }
        
        /**
         * Creates the row views only when there is no convertView to reuse, then binds name,
         * avatar and selection state for the member at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberItemHolder holder;
            if (convertView == null) {
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.setBackgroundColor(0xFFFFFFFF);
                
                android.widget.ImageView avatar = new android.widget.ImageView(getContext());
                avatar.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44)));
                avatar.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                layout.addView(avatar);
                
                TextView name = new TextView(getContext());
                name.setTextColor(0xFF333333);
                name.setTextSize(15);
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                nameParams.leftMargin = dpToPx(12);
                name.setLayoutParams(nameParams);
                layout.addView(name);
                
                android.widget.ImageView check = new android.widget.ImageView(getContext());
                check.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
                check.setColorFilter(0xFFD93830);
                check.setVisibility(View.INVISIBLE);
                layout.addView(check);
                
                holder = new MemberItemHolder();
                holder.avatarView = avatar;
                holder.nameView = name;
                holder.checkView = check;
                holder.layout = layout;
                convertView = layout;
                convertView.setTag(holder);
            } else {
                holder = (MemberItemHolder) convertView.getTag();
            }
            
            GroupMemberEntity member = getItem(position);
            if (member != null) {
                // Same name fallback as selectMember: in-group nickname, then nickname, then uid.
                String displayName = member.getNickname_ingroup();
                if (TextUtils.isEmpty(displayName)) {
                    displayName = member.getNickname();
                }
                if (TextUtils.isEmpty(displayName)) {
                    displayName = member.getUser_uid();
                }
                holder.nameView.setText(displayName);
                
                // 加载头像
                holder.avatarView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
                String avatarFileName = member.getUserAvatarFileName();
                if (avatarFileName != null && !avatarFileName.isEmpty()) {
                    AvatarLoader.loadImage(getContext(),
                            member.getUser_uid(), avatarFileName, holder.avatarView,
                            22, R.drawable.default_avatar_yuan_50_3x,
                            false, false);
                }
                
                // 选中状态
                boolean isSelected = member.getUser_uid().equals(receiverUid);
                holder.checkView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                holder.layout.setBackgroundColor(isSelected ? 0xFFFFF5F5 : 0xFFFFFFFF);
                if (isSelected) {
                    holder.checkView.setImageResource(android.R.drawable.checkbox_on_background);
                }
            }
            
            return convertView;
        }
        
        class MemberItemHolder {
            android.widget.ImageView avatarView;
            TextView nameView;
            android.widget.ImageView checkView;
            LinearLayout layout;
        }
    }
    
    /**
     * 关闭成员选择器
     */
    private void dismissMemberPicker() {
        if (memberPickerDialog != null && memberPickerDialog.isShowing()) {
            memberPickerDialog.dismiss();
        }
    }
    
    // ========== 数量输入 ==========

    private int getInputCount() {
        try {
            String text = countInput.getText().toString().trim();
            if (TextUtils.isEmpty(text)) return 1;
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Reads the amount; a blank or unparsable field gives 0, which validateInput rejects as a
     * missing amount.
     */
    private double getAmount() {
        try {
            String text = amountInput.getText().toString().trim();
            if (TextUtils.isEmpty(text)) return 0;
            return Double.parseDouble(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same whole-versus-two-decimal formatting as the total: 10.0 becomes "10", 2.345 becomes
     * "2.35".
     */
    private String getAmountText() {
        double amount = getAmount();
        return (amount == Math.floor(amount)) ? String.format("%.0f", amount) : String.format("%.2f", amount);
    }

    // ========== 提交验证 ==========

    private void submitIfValid() {
        if (!validateInput()) {
            return;
        }
        showConfirmDialog();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: positive amount, the 2000 total
     * cap, count rules for lucky and normal group packets, a receiver for exclusive packets, and
     * finally a wallet access token.
     */
    private boolean validateInput() {
        double amount = getAmount();
        int count = getInputCount();

        if (amount <= 0) {
            Toast.makeText(getContext(), getString2("red_packet_amount_required"), Toast.LENGTH_SHORT).show();
            return false;
        }

        // 总额不能超过2000
        double totalForLimit = amount;
        // For a normal group packet the amount is per packet, so the cap applies to amount ×
        // count: 300 × 7 = 2100 fails, while 300 × 6 = 1800 passes.
        if (chatType == 1 && packetType == 1) {
            totalForLimit = amount * count;
        }
        if (totalForLimit > 2000) {
            Toast.makeText(getContext(), getString2("red_packet_total_limit_2000"), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (chatType == 1 && packetType != 3) {
            if (count <= 0) {
                Toast.makeText(getContext(), getString2("red_packet_count_positive"), Toast.LENGTH_SHORT).show();
                return false;
            }
            // The count cannot exceed the member count passed to newGroupInstance.
            if (count > memberCount) {
                Toast.makeText(getContext(), getString2("red_packet_count_max_members"), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (packetType == 2) {
                // A lucky total must leave at least 0.01 per packet: 0.05 over 6 gives about
                // 0.0083 and fails, while 0.06 over 6 gives 0.01 and passes.
                double eachAmount = amount / count;
                if (eachAmount < 0.01) {
                    Toast.makeText(getContext(), getString2("red_packet_min_each_001"), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        if (chatType == 1 && packetType == 3) {
            if (TextUtils.isEmpty(receiverUid)) {
                Toast.makeText(getContext(), getString2("red_packet_receiver_required"), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // 检查钱包 token
        String walletToken = TokenManager.getInstance().getAccessToken();
        if (TextUtils.isEmpty(walletToken)) {
            Toast.makeText(getContext(), getString2("red_packet_wallet_login"), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    // ========== 确认对话框 ==========

    private void showConfirmDialog() {
        if (getContext() == null) return;

        double amount = getAmount();
        int count = getInputCount();
        String inputMessage = messageInput.getText().toString().trim();
        // An empty message is replaced by the translated default, and that same text is what gets
        // sent.
        String message = TextUtils.isEmpty(inputMessage) ? getString2("red_packet_default_message") : inputMessage;

        // Converts the per-packet amount to the total charged, e.g. 5 × 3 gives 15, which is also
        // the amount later reported in the packet JSON.
        if (chatType == 1 && packetType == 1) {
            amount = amount * count;
        }

        String typeDesc;
        if (chatType == 1) {
            switch (packetType) {
                case 2:
                    typeDesc = getString2("red_packet_lucky_type");
                    break;
                case 1:
                    typeDesc = getString2("red_packet_normal_type");
                    break;
                case 3:
                    typeDesc = getFormattedString("red_packet_exclusive_with_name_format", receiverName);
                    break;
                default:
                    typeDesc = getString2("red_packet_personal_type");
                    break;
            }
        } else {
            typeDesc = getString2("red_packet_personal_type");
        }

        final double finalAmount = amount;
        String amountStr;
        if (amount == Math.floor(amount)) {
            amountStr = String.format("%.0f", amount);
        } else {
            amountStr = String.format("%.2f", amount);
        }

        // 确认弹窗
        Dialog confirmDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        confirmDialog.setCancelable(true);
        confirmDialog.setContentView(R.layout.dialog_red_packet_confirm);

        View overlay = confirmDialog.findViewById(R.id.rp_confirm_overlay);
        View dialog = confirmDialog.findViewById(R.id.rp_confirm_dialog);
        TextView tvType = confirmDialog.findViewById(R.id.rp_confirm_type);
        TextView tvCount = confirmDialog.findViewById(R.id.rp_confirm_count);
        TextView tvMsg = confirmDialog.findViewById(R.id.rp_confirm_message);
        TextView tvAmount = confirmDialog.findViewById(R.id.rp_confirm_amount);
        View btnCancel = confirmDialog.findViewById(R.id.rp_confirm_btn_cancel);
        View btnSend = confirmDialog.findViewById(R.id.rp_confirm_btn_send);

        Translator.translateViewTree(getContext(), confirmDialog.findViewById(R.id.rp_confirm_overlay));

        tvType.setText(getFormattedString("red_packet_confirm_type_format", typeDesc));
        tvMsg.setText(getFormattedString("red_packet_confirm_message_format", message));
        tvAmount.setText(amountStr + " " + currency);

        if (chatType == 1 && packetType != 3) {
            tvCount.setVisibility(View.VISIBLE);
            tvCount.setText(getFormattedString("red_packet_confirm_count_format", count));
        } else {
            tvCount.setVisibility(View.GONE);
        }

        // A tap outside the card closes it; the card's own empty click handler consumes taps so
        // they do not reach the overlay.
        overlay.setOnClickListener(v -> confirmDialog.dismiss());
        dialog.setOnClickListener(v -> {});
        btnCancel.setOnClickListener(v -> confirmDialog.dismiss());
        // The confirm dialog closes before the password dialog opens.
        btnSend.setOnClickListener(v -> {
            confirmDialog.dismiss();
            sendPacket(finalAmount, count, message);
        });

        confirmDialog.show();

        // The card is shown first, then animated from 80% scale and fully transparent to full size
        // over 200 ms.
        dialog.setScaleX(0.8f);
        dialog.setScaleY(0.8f);
        dialog.setAlpha(0f);
        dialog.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start();
    }

    // ========== 发送红包核心逻辑 ==========

    private void sendPacket(double amount, int count, String message) {
        String formattedAmount = String.format(Locale.US, "%.8f", amount);
        String senderId = CommonUtils.getCurrentUserUid();
        String walletToken = TokenManager.getInstance().getAccessToken();

        showPasswordDialog(formatAmount(amount) + " " + currency, paymentPassword -> 
            startSending(amount, count, message, formattedAmount, senderId, walletToken, paymentPassword)
        );
    }

    /**
     * Disables the send button until a failure or timeout resets it, snapshots currency and type,
     * then sends on a worker thread. Private packets use count 1 and type 1, and group packets
     * pass the receiver uid only for exclusive packets.
     */
    private void startSending(double amount, int count, String message,
                             String formattedAmount, String senderId,
                             String walletToken, String paymentPassword) {
        sendButton.setEnabled(false);
        sendButton.setText(getString2("common_processing"));
        sentCurrency = currency;
        sentType = packetType;

        new Thread(() -> {
            try {
                DataFromServer result;
                if (chatType == 0) {
                    result = HttpRestHelper.sendRedPacket(
                            toId, formattedAmount, sentCurrency, 1, 1, message,
                            "drixpay", senderId, walletToken, paymentPassword);
                } else {
                    String excReceiver = sentType == 3 ? receiverUid : null;
                    result = HttpRestHelper.sendGroupRedPacket(
                            toId, formattedAmount, sentCurrency, count, sentType,
                            excReceiver, message, "drixpay", senderId, walletToken, paymentPassword);
                }

                // A null, failed or empty helper result is treated as a generic creation failure.
                if (result == null || !result.isSuccess() || result.getReturnValue() == null) {
                    handler.post(this::onCreateFailed);
                    return;
                }

                // Inside the response, code 0 means the packet was created; any other code falls
                // back through "msg", then "message", then the translated default text.
                JSONObject resp = new JSONObject(result.getReturnValue().toString());
                int code = resp.optInt("code", -1);
                if (code == 0) {
                    packetId = resp.optString("packet_id");
                    tradeNo = resp.optString("trade_no");
                    // Polling starts on the main thread, only while the sheet is still added. It
                    // uses the packet id just stored, and the send button stays disabled while it runs.
                    handler.post(() -> {
                        if (isAdded()) startTimeoutPolling(amount, count, message);
                    });
                } else {
                    String msg = resp.optString("msg", resp.optString("message", getString2("red_packet_create_failed")));
                    handler.post(() -> onCreateError(msg));
                }
            } catch (Exception e) {
                android.util.Log.e("RedPacketSendSheet", "创建红包失败", e);
                handler.post(() -> onCreateNetworkError(e));
            }
        }).start();
    }

    /**
     * Resets the counter and starts a Timer whose first check runs after two seconds and then
     * every two seconds. Each check runs on the Timer thread, so the status request stays off the
     * main thread, and tick 61 stops polling, shows the timeout Toast and re-enables the send
     * button.
     */
    private void startTimeoutPolling(double amount, int count, String message) {
        timeoutCounter = 0;
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                timeoutCounter++;
                if (timeoutCounter > 60) {
                    stopCountdown();
                    handler.post(() -> {
                        Toast.makeText(getContext(), getString2("red_packet_payment_timeout"), Toast.LENGTH_SHORT).show();
                        resetSendButton();
                    });
                    return;
                }
                checkPaymentStatus(amount, count, message);
            }
        }, 2000, 2000);
    }

    /**
     * Queries the packet status with a freshly read token. Only status 1 ends polling and reports
     * the packet; any other status, failed response or exception is logged or ignored, and the
     * next tick tries again.
     */
    private void checkPaymentStatus(double amount, int count, String message) {
        try {
            String walletToken = TokenManager.getInstance().getAccessToken();
            DataFromServer result = HttpRestHelper.queryRedPacketStatus(packetId, walletToken);
            if (result != null && result.isSuccess() && result.getReturnValue() != null) {
                JSONObject data = new JSONObject(result.getReturnValue().toString());
                if (data.optInt("status", 0) == 1) {
                    stopCountdown();
                    // The amount here is the total from the confirm step, in the same
                    // eight-decimal format as the create request.
                    String actualAmount = String.format(Locale.US, "%.8f", amount);

                    JSONObject packetJson = new JSONObject();
                    packetJson.put("packet_id", packetId);
                    packetJson.put("trade_no", tradeNo);
                    packetJson.put("amount", actualAmount);
                    packetJson.put("currency", sentCurrency);
                    packetJson.put("message", message);
                    packetJson.put("count", count);
                    packetJson.put("type", sentType);
                    packetJson.put("sender_uid", CommonUtils.getCurrentUserUid());
                    packetJson.put("status", 1);

                    // Group packets carry the group id, plus the receiver uid only for exclusive
                    // packets; private packets carry the chat partner's uid as the receiver.
                    if (chatType == 1) {
                        packetJson.put("group_id", toId);
                        if (sentType == 3) {
                            packetJson.put("receiver_uid", receiverUid);
                        }
                    } else {
                        packetJson.put("receiver_uid", toId);
                    }

                    // 通知外部：红包创建成功
                    handler.post(() -> {
                        if (packetListener != null) {
                            packetListener.onPacketCreated(packetJson.toString());
                        }
                        dismiss(); // 关闭当前弹窗
                    });
                }
            }
        } catch (Exception e) {
            android.util.Log.e("RedPacketSendSheet", "检查支付状态失败", e);
        }
    }

    /**
     * Idempotent: it can be called from the Timer thread, from the status check and from the
     * lifecycle callbacks, and it does nothing once the timer is cleared.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Restores the send button to its enabled default label after a failure or timeout.
     */
    private void resetSendButton() {
        sendButton.setEnabled(true);
        sendButton.setText(getString2("red_packet_put_money"));
    }

    /**
     * Server messages go through showMessage, which routes password-related errors to the password
     * status UI instead of a plain Toast.
     */
    private void onCreateError(String msg) {
        showMessage(msg);
        resetSendButton();
    }

    private void onCreateFailed() {
        Toast.makeText(getContext(), getString2("red_packet_create_failed"), Toast.LENGTH_SHORT).show();
        resetSendButton();
    }

    private void onCreateNetworkError(Exception e) {
        Toast.makeText(getContext(), getFormattedString("red_packet_network_failed_format", e.getMessage()), Toast.LENGTH_SHORT).show();
        resetSendButton();
    }

    // ========== 密码弹窗 ==========

    private interface InputCallback {
        void onInput(String value);
    }

    /**
     * Returns without calling back when no context is attached; the callback runs only if a
     * password is entered, so cancelling leaves the sheet unchanged with the send button still
     * enabled.
     */
    private void showPasswordDialog(String amountDisplay, InputCallback callback) {
        if (getContext() == null) return;

        String title = getString2("payment_password_title");
        String subtitle = amountDisplay;
        PasswordDialogs.showPasswordDialog(getContext(), title, subtitle, getString2("red_packet_send_title"), new PasswordDialogs.PasswordListener() {
            @Override
            public void onPasswordEntered(String password) {
                callback.onInput(password);
            }
        });
    }

    // ========== 获取钱包支持的币种 ==========

    /**
     * 从 /api/user/usertoken 获取用户钱包中所有币种及余额。
     * 返回 List<String[]>，每个元素为 {currency, balance}。
     */
    private List<String[]> loadCurrencyOptions() {
        List<String[]> options = new ArrayList<>();
        java.net.HttpURLConnection connection = null;
        try {
            String accessToken = TokenManager.getInstance().getAccessToken();
            if (accessToken == null || accessToken.isEmpty()) {
                android.util.Log.w("RedPacketSendSheet", "PayWallet token 为空，无法获取钱包币种");
                // Without a token, no request is made and the single USDT option with a zero
                // balance is returned.
                options.add(new String[]{"USDT", "0.00"});
                return options;
            }

            String apiUrl = app.config.AppConfig.payWalletBaseUrl + "/api/user/usertoken";
            java.net.URL urlObj = new java.net.URL(apiUrl);
            connection = (java.net.HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(connection.getInputStream()));
                StringBuilder rspBuf = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null) rspBuf.append(line);
                } finally {
                    reader.close();
                }

                JSONObject respJson = new JSONObject(rspBuf.toString());
                int code = respJson.optInt("code", -1);

                if (code == 200 && respJson.has("data")) {
                    JSONObject data = respJson.getJSONObject("data");
                    // Pairs each balance field in the response data with the currency code shown
                    // on its button.
                    String[][] fields = {
                        {"usdt_amount", "USDT"},
                        {"tet_amount", "TET"},
                        {"usd_amount", "USD"},
                        {"hkd_amount", "HKD"},
                    };
                    for (String[] field : fields) {
                        String amtStr = data.optString(field[0], "0");
                        double amt;
                        // A missing field reads as "0", and an unparsable one is treated as 0, so
                        // both are left out.
                        try { amt = Double.parseDouble(amtStr); } catch (Exception e) { amt = 0; }
                        if (amt > 0) {
                            String display = (amt == Math.floor(amt)) ? String.format("%.0f", amt) : String.format("%.2f", amt);
                            options.add(new String[]{field[1], display});
                        }
                    }
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            android.util.Log.e("RedPacketSendSheet", "获取钱包币种失败: " + e.getMessage(), e);
        } finally {
            if (connection != null) connection.disconnect();
        }

        // Guarantees a non-empty list, so refreshCurrencyButtons always has a currency to select,
        // even after a network error.
        if (options.isEmpty()) {
            options.add(new String[]{"USDT", "0.00"});
        }

        // 排序：USDT 优先，其余按字母序
        options.sort((a, b) -> {
            if ("USDT".equals(a[0])) return -1;
            if ("USDT".equals(b[0])) return 1;
            return a[0].compareTo(b[0]);
        });

        return options;
    }

    // ========== 工具方法 ==========

    private String formatAmount(double amount) {
        return new BigDecimal(String.valueOf(amount)).stripTrailingZeros().toPlainString();
    }

    /**
     * Does nothing when detached; password-error texts recognised by PasswordDialogs are shown
     * through its status UI, and everything else as a short Toast.
     */
    private void showMessage(String msg) {
        if (getContext() == null) {
            return;
        }
        if (PasswordDialogs.isPasswordErrorText(msg)) {
            PasswordDialogs.showPasswordStatus(getContext(), msg);
            return;
        }
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Truncates toward zero: 16dp at density 2.75 gives 44px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * 85% of the display height, e.g. 2400px gives 2040px.
     */
    private int getMaxSheetHeight() {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        float ratio = 0.85f;
        return (int) (dm.heightPixels * ratio);
    }

    /**
     * Sets both the container height and the peek height to the target and keeps the sheet
     * expanded, so it cannot settle at a smaller state. Layout params are rewritten only when they
     * differ, because this also runs from a global layout listener and an unconditional write
     * would request layout on every pass.
     */
    private void applySheetHeight(View bottomSheet, BottomSheetBehavior<View> behavior) {
        int targetHeight = getMaxSheetHeight();
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        boolean heightChanged = false;

        if (layoutParams.height != targetHeight) {
            layoutParams.height = targetHeight;
            bottomSheet.setLayoutParams(layoutParams);
            heightChanged = true;
        }

        if (behavior.getPeekHeight() != targetHeight) {
            behavior.setPeekHeight(targetHeight);
        }

        if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        if (heightChanged) {
            bottomSheet.requestLayout();
        }
    }

    /**
     * Replaces any earlier listener so repeated shows do not stack listeners. Height is reapplied
     * only while the keyboard is hidden, leaving the adjust-resize shrink alone while typing.
     */
    private void observeLayoutChanges(View bottomSheet, BottomSheetBehavior<View> behavior) {
        removeLayoutListener();

        View root = getView();
        if (root == null) {
            return;
        }

        layoutWatchedView = root;
        globalLayoutListener = () -> {
            if (!isAdded()) {
                return;
            }
            if (!isKeyboardVisible(root)) {
                applySheetHeight(bottomSheet, behavior);
            }
        };

        root.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Detaches only when the observer is still alive and always clears both fields, so calling it
     * twice is harmless.
     */
    private void removeLayoutListener() {
        if (layoutWatchedView != null && globalLayoutListener != null) {
            ViewTreeObserver observer = layoutWatchedView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(globalLayoutListener);
            }
        }
        layoutWatchedView = null;
        globalLayoutListener = null;
    }

    /**
     * Treats the keyboard as open when the root view's height exceeds the visible frame bottom by
     * more than 100dp: with 2400 and 1500 at density 2.75, the gap of 900 is over 275, so the
     * keyboard counts as open.
     */
    private boolean isKeyboardVisible(View root) {
        Rect windowVisibleDisplayFrame = new Rect();
        root.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
        int heightDiff = root.getRootView().getHeight() - windowVisibleDisplayFrame.bottom;
        return heightDiff > dpToPx(100);
    }

    /**
     * Looks up translated text by key through Translator rather than Android string resources.
     */
    private String getString2(String key) {
        return Translator.translate(getContext(), key);
    }

    /**
     * Same lookup as getString2, with the arguments substituted into the translated format.
     */
    private String getFormattedString(String key, Object... args) {
        return Translator.formatText(getContext(), key, args);
    }
}
