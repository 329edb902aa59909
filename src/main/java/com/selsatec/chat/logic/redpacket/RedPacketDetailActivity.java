/*
 * Shows the details of one red packet, whose id comes from the launching intent, and lists its
 * claims and any refund entries. onCreate checks the id, binds the views, then starts
 * loadDataAsync. That method makes two HTTP calls on a background thread: an open request carrying
 * a token from getAuthToken, and a detail query. It posts both results back to the main thread.
 * handleResponses parses each JSON reply on its own; parseDetail fills the header and stores the
 * sender uid and packet type, which parseClaimRecords later reads while building the shared
 * claimRecords list. ClaimAdapter renders that list.
 */
package com.selsatec.chat.logic.redpacket;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import app.finance.TokenManager;
import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;
import app.chat.util.Translator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RedPacketDetailActivity extends BaseActivity {
    private static final String TAG = "RedPacketDetailActivity";

    private String redPacketId;
    private String senderUid;
    /**
     * Defaults to USDT and is replaced only when the detail response carries a non-null currency;
     * the adapter appends it to every row amount.
     */
    private String currency = "USDT";
    private BigDecimal totalAmount;
    /**
     * Only the value 2 turns on best-luck marking in parseClaimRecords; it stays 0 when the detail
     * response was not parsed.
     */
    private int redPacketType;
    private int totalCount;

    private ImageButton btnBack;
    private ImageView ivSenderAvatar;
    private TextView tvSenderName;
    private TextView tvMessage;
    private TextView tvAmount;
    private TextView tvCurrency;
    private TextView tvStatus;
    private TextView tvClaimListTitle;
    private TextView tvEmptyHint;
    private RecyclerView rvClaimRecords;

    private ClaimAdapter claimAdapter;
    /**
     * Backing list shared with ClaimAdapter: claim rows first, then refund rows, each group in
     * response order. It is changed only in parseClaimRecords, which runs on the main thread and
     * ends with notifyDataSetChanged.
     */
    private List<ClaimRecord> claimRecords = new ArrayList<>();
    /**
     * Bound to the main looper so results from the worker thread reach the views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet_detail);

        // Only the first element of the parsed arguments, the packet id, is used here.
        Object[] args = ActivityIntents.parsePacketIdArgs(getIntent());
        redPacketId = (String) args[0];

        // A missing or empty id shows a warning and closes the screen before any views are bound
        // or requests are sent.
        if (redPacketId == null || redPacketId.isEmpty()) {
            WidgetUtils.showToast(this, Translator.translate(this, "red_packet_id_empty"), WidgetUtils.ToastType.WARN);
            finish();
            return;
        }

        // Views are bound before the load starts, so the later posted handleResponses finds every
        // view field set.
        initViews();
        initListeners();
        loadDataAsync();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        ivSenderAvatar = findViewById(R.id.iv_sender_avatar);
        tvSenderName = findViewById(R.id.tv_sender_name);
        tvMessage = findViewById(R.id.tv_message);
        tvAmount = findViewById(R.id.tv_amount);
        tvCurrency = findViewById(R.id.tv_currency);
        tvStatus = findViewById(R.id.tv_status);
        tvClaimListTitle = findViewById(R.id.tv_claim_list_title);
        tvEmptyHint = findViewById(R.id.tv_empty_hint);
        rvClaimRecords = findViewById(R.id.rv_claim_records);

        // The whole inflated tree is translated once here; text set later in code is translated
        // separately through Translator calls.
        Translator.translateViewTree(this, findViewById(android.R.id.content));

        rvClaimRecords.setLayoutManager(new LinearLayoutManager(this));
        claimAdapter = new ClaimAdapter();
        rvClaimRecords.setAdapter(claimAdapter);
    }

    private void initListeners() {
        btnBack.setOnClickListener(v -> onBackClicked(v));
    }

    private void onBackClicked(final View v) {
        finish();
    }

    private void loadDataAsync() {
        // A new single-thread executor is made for each load; shutdown right after execute lets
        // the queued task finish and then frees the thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            // Both requests run one after the other on the same worker thread. The detail query
            // runs even when the open request fails, and it is sent without the token.
            final String token = getAuthToken();
            final DataFromServer dfs = HttpRestHelper.openRedPacket(redPacketId, token);
            final DataFromServer claimRecordsDfs = HttpRestHelper.queryRedPacketDetail(redPacketId);

            // Both responses arrive in a single post, so the UI is updated once, after both calls
            // have returned.
            handler.post(() -> handleResponses(dfs, claimRecordsDfs));
        });
        executorService.shutdown();
    }

    // Falls back to the persisted login token and restores it into the token manager.
    private String getAuthToken() {
        // A token counts as absent when it is null, empty or the literal "N/A"; the stored token
        // is checked by the same rule.
        String token = TokenManager.getInstance().getAccessToken();
        if (token == null || token.isEmpty() || "N/A".equals(token)) {
            token = null;
        }

        if (token == null) {
            try {
                LoginInfoToSave info = PreferencesToolkits.getLoginInfo(this);
                // A stored token is used only for login type 1; other types, or a missing login
                // record, leave the token null, and the open request is then sent with null.
                if (info != null && info.getLoginType() == 1) {
                    String storedToken = info.getToken();
                    if (storedToken != null && !storedToken.isEmpty() && !"N/A".equals(storedToken)) {
                        token = storedToken;

                        // Writing the stored token and its refresh token back into TokenManager
                        // lets later getAccessToken calls find it without reading preferences
                        // again.
                        TokenManager.getInstance().setTokens(storedToken, info.getRefreshToken());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "从持久化存储读取失败", e);
            }
        }
        return token;
    }

    private void handleResponses(DataFromServer openResponse, DataFromServer claimRecordsResponse) {
        // The two responses are handled independently, so a failed open request still lets the
        // claim list show, and the reverse also holds. A JSON code other than 0 is ignored without
        // a message, and parse errors are only logged.
        if (openResponse.isSuccess()) {
            try {
                String result = openResponse.getReturnValue() != null ? openResponse.getReturnValue().toString() : null;
                if (result != null) {
                    JSONObject response = JSON.parseObject(result);
                    int code = response.getIntValue("code");

                    if (code == 0) {
                        // This must run before parseClaimRecords, which reads senderUid and
                        // redPacketType set here; if it is skipped, refund rows get a null name
                        // and no best-luck mark is set.
                        parseDetail(response);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "解析红包信息失败: " + e.getMessage());
            }
        }

        if (claimRecordsResponse.isSuccess()) {
            try {
                String claimResult = claimRecordsResponse.getReturnValue() != null ? claimRecordsResponse.getReturnValue().toString() : null;
                Log.d(TAG, "【红包详情】领取记录原始响应: " + claimResult);
                if (claimResult != null) {
                    JSONObject claimResponse = JSON.parseObject(claimResult);
                    int code = claimResponse.getIntValue("code");

                    if (code == 0) {
                        parseClaimRecords(claimResponse);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "解析领取记录失败: " + e.getMessage(), e);
            }
        } else {
            Log.e(TAG, "【红包详情】查询领取记录失败");
        }
    }

    private void parseDetail(JSONObject response) {
        senderUid = response.getString("sender_uid");
        String message = response.getString("message");
        totalAmount = response.getBigDecimal("amount");
        String responseCurrency = response.getString("currency");
        if (responseCurrency != null) {
            currency = responseCurrency;
        }
        redPacketType = response.getIntValue("type");
        totalCount = response.getIntValue("count");
        int status = response.getIntValue("status");
        // The claimed_count value is shown as the first number in every status text, with
        // totalCount as the second.
        int remainingCount = response.getIntValue("claimed_count");
        BigDecimal claimedAmount = response.getBigDecimal("claimed_amount");

        tvSenderName.setText(Translator.formatText(this, "red_packet_sender_title", senderUid));
        tvMessage.setText(message != null && !message.isEmpty() ? message : Translator.translate(this, "red_packet_default_message"));

        if (senderUid != null) {
            // The sender uid is the key for the avatar lookup, with the default avatar drawable
            // passed alongside; with no uid, the view keeps its layout image.
            AvatarLoader.loadImage(this, senderUid, null, ivSenderAvatar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
        }

        // The claimed amount is shown when it is positive, otherwise the total; both are rounded
        // half-up to two places. For example, claimed 1.005 shows "1.01", and claimed 0 with total
        // 5 shows "5.00". With neither value present it shows "0.00".
        if (claimedAmount != null && claimedAmount.compareTo(BigDecimal.ZERO) > 0) {
            tvAmount.setText(claimedAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        } else {
            tvAmount.setText(totalAmount != null ? totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : "0.00");
        }
        tvCurrency.setText(currency != null ? currency : "USDT");

        String statusDesc;
        // Status 2 uses the finished format, status 3 the returned or expired format, and any
        // other value the plain claimed format.
        if (status == 2) {
            statusDesc = Translator.formatText(this, "red_packet_claimed_finished_status_format", remainingCount, totalCount);
        } else if (status == 3) {
            // The returned amount is total minus claimed. For example, total 10 and claimed 7.5
            // gives "2.50" shown with the currency. If either value is missing, or the difference
            // is not positive, the expired format is used instead.
            BigDecimal expiredAmount = BigDecimal.ZERO;
            if (totalAmount != null && claimedAmount != null) {
                expiredAmount = totalAmount.subtract(claimedAmount);
            }
            if (expiredAmount.compareTo(BigDecimal.ZERO) > 0) {
                statusDesc = Translator.formatText(this, "red_packet_claimed_returned_status_format",
                        remainingCount, totalCount,
                        expiredAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString(), currency);
            } else {
                statusDesc = Translator.formatText(this, "red_packet_claimed_expired_status_format", remainingCount, totalCount);
            }
        } else {
            statusDesc = Translator.formatText(this, "red_packet_claimed_status_format", remainingCount, totalCount);
        }
        tvStatus.setText(statusDesc);
    }

    private void parseClaimRecords(JSONObject response) {
        // Cleared first so that parsing again rebuilds the rows instead of adding duplicates.
        claimRecords.clear();

        JSONArray records = response.getJSONArray("records");
        // Counts claim rows only, not refunds; the list title uses this number.
        int claimRecordCount = 0;
        if (records != null && !records.isEmpty()) {
            BigDecimal maxAmount = BigDecimal.ZERO;
            int bestLuckIndex = -1;

            for (int i = 0; i < records.size(); i++) {
                // Each claim is a positional array of id, claimer name, amount string and time.
                // Entries with fewer than four elements are skipped.
                JSONArray record = records.getJSONArray(i);
                if (record != null && record.size() >= 4) {
                    String recordId = record.getString(0);
                    String claimerName = record.getString(1);
                    // An amount that is null or not numeric throws out of this method into the
                    // catch in handleResponses. The remaining records, the refunds and the view
                    // updates below are then not run.
                    BigDecimal amount = new BigDecimal(record.getString(2));
                    long claimTime = record.getLongValue(3);

                    ClaimRecord claimRecord = new ClaimRecord();
                    claimRecord.type = 0;
                    claimRecord.recordId = recordId;
                    claimRecord.claimerName = claimerName;
                    claimRecord.amount = amount;
                    claimRecord.claimTime = claimTime;
                    claimRecords.add(claimRecord);
                    claimRecordCount++;

                    // Only type 2 packets get a best-luck mark. Because the comparison is strict,
                    // the first of several equal maxima wins, and amounts of zero or less are
                    // never marked. For example, amounts 1.2, 3.0, 3.0 mark index 1.
                    if (redPacketType == 2 && amount.compareTo(maxAmount) > 0) {
                        maxAmount = amount;
                        bestLuckIndex = claimRecords.size() - 1;
                    }
                }
            }

            if (bestLuckIndex >= 0 && bestLuckIndex < claimRecords.size()) {
                ClaimRecord bestRecord = claimRecords.get(bestLuckIndex);
                bestRecord.bestLuck = true;
            }
        }

        JSONArray refundRecords = response.getJSONArray("refund_records");
        Log.d(TAG, "【红包详情】退款记录原始数据: " + (refundRecords != null ? refundRecords.toJSONString() : "null"));
        if (refundRecords != null && !refundRecords.isEmpty()) {
            for (int i = 0; i < refundRecords.size(); i++) {
                try {
                    JSONArray refundRecord = refundRecords.getJSONArray(i);
                    if (refundRecord != null && refundRecord.size() >= 4) {
                        // Each refund is a positional array of id, amount, time and status. The
                        // amount may arrive as a BigDecimal, as another Number, or as any other
                        // value, which is parsed from its string form.
                        String refundId = String.valueOf(refundRecord.get(0));
                        Object amountObj = refundRecord.get(1);
                        BigDecimal amount;
                        if (amountObj instanceof BigDecimal) {
                            amount = (BigDecimal) amountObj;
                        } else if (amountObj instanceof Number) {
                            // Other numbers pass through double, so an integer 3 becomes 3.0. The
                            // adapter's stripTrailingZeros then displays it as "3".
                            amount = BigDecimal.valueOf(((Number) amountObj).doubleValue());
                        } else {
                            amount = new BigDecimal(String.valueOf(amountObj));
                        }
                        long claimTime = refundRecord.getLongValue(2);
                        int refundStatus = refundRecord.getIntValue(3);

                        ClaimRecord claimRecord = new ClaimRecord();
                        claimRecord.type = 1;
                        claimRecord.recordId = refundId;
                        // Refund rows take the sender uid as their name, which is null when the
                        // detail response was not parsed.
                        claimRecord.claimerName = senderUid;
                        claimRecord.amount = amount;
                        claimRecord.claimTime = claimTime;
                        claimRecord.refundStatus = refundStatus;
                        claimRecords.add(claimRecord);
                        Log.d(TAG, "【红包详情】解析退款记录: refundId=" + refundId + ", amount=" + amount + ", status=" + refundStatus);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "【红包详情】解析退款记录失败: " + e.getMessage(), e);
                }
            }
        }

        if (!claimRecords.isEmpty()) {
            String claimListTitle = Translator.translate(this, "red_packet_claim_list_title");
            // With at least one claim row the title shows the people count; when only refund rows
            // exist it falls back to the plain title.
            String claimListSubtitle = claimRecordCount > 0
                    ? Translator.formatText(this, "red_packet_claim_list_people_format", claimRecordCount)
                    : claimListTitle;
            tvClaimListTitle.setText(claimListSubtitle);
            rvClaimRecords.setVisibility(View.VISIBLE);
            tvEmptyHint.setVisibility(View.GONE);
        } else {
            tvClaimListTitle.setText(Translator.translate(this, "red_packet_claim_list_title"));
            rvClaimRecords.setVisibility(View.GONE);
            tvEmptyHint.setVisibility(View.VISIBLE);
        }

        // Full refresh, because the list was cleared and rebuilt rather than changed item by item.
        claimAdapter.notifyDataSetChanged();
    }

    /**
     * One list row. Type 0 is a claim and type 1 is a refund; bestLuck is read only for claims and
     * refundStatus only for refunds.
     */
    private static class ClaimRecord {
        int type;
        String recordId;
        String claimerName;
        BigDecimal amount;
        long claimTime;
        boolean bestLuck;
        int refundStatus;

        ClaimRecord() {
            this.type = 0;
            this.bestLuck = false;
            this.refundStatus = 0;
        }
    }

    private class ClaimAdapter extends RecyclerView.Adapter<ClaimAdapter.ClaimViewHolder> {
        /**
         * One formatter per adapter, used only while binding on the main thread. claimTime is read
         * as epoch milliseconds and shown in the default time zone as month-day hour:minute.
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

        @Override
        public ClaimViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_red_packet_claim_record, parent, false);
            return new ClaimViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ClaimViewHolder holder, int position) {
            ClaimRecord record = claimRecords.get(position);

            holder.timeView.setText(timeFormat.format(new Date(record.claimTime)));

            // Refund rows show a fixed translated name and the red-packet icon, and reuse
            // bestLuckView as a refund status tag.
            if (record.type == 1) {
                holder.nameView.setText(Translator.translate(RedPacketDetailActivity.this, "red_packet_return_sender"));
                holder.amountView.setText(record.amount.stripTrailingZeros().toPlainString() + " " + currency);

                // Statuses 1 and 2 get their own label and fixed ARGB color; any other value,
                // including the default 0, falls to the refunding label.
                switch (record.refundStatus) {
                    default:
                        holder.bestLuckView.setText(Translator.translate(RedPacketDetailActivity.this, "red_packet_refunding"));
                        holder.bestLuckView.setTextColor(0xFFFF9800);
                        break;
                    case 1:
                        holder.bestLuckView.setText(Translator.translate(RedPacketDetailActivity.this, "red_packet_refunded"));
                        holder.bestLuckView.setTextColor(0xFF4CAF50);
                        break;
                    case 2:
                        holder.bestLuckView.setText(Translator.translate(RedPacketDetailActivity.this, "red_packet_refund_failed"));
                        holder.bestLuckView.setTextColor(0xFFF44336);
                        break;
                }
                holder.bestLuckView.setVisibility(View.VISIBLE);

                holder.avatarView.setImageResource(R.drawable.redpacket_icon);
            } else {
                holder.nameView.setText(record.claimerName);
                holder.amountView.setText(record.amount.stripTrailingZeros().toPlainString() + " " + currency);

                // Rows are recycled, so both branches set bestLuckView's visibility, and its text
                // and color when shown, on every bind, so no tag from a previous row is left
                // behind.
                if (record.bestLuck) {
                    holder.bestLuckView.setText(Translator.translate(RedPacketDetailActivity.this, "red_packet_best_luck"));
                    holder.bestLuckView.setTextColor(0xFFFF5722);
                    holder.bestLuckView.setVisibility(View.VISIBLE);
                } else {
                    holder.bestLuckView.setVisibility(View.GONE);
                }

                // The claimer name is used as the key for the avatar lookup; the image is loaded
                // only when that name is non-null.
                if (record.claimerName != null) {
                    AvatarLoader.loadImage(RedPacketDetailActivity.this, record.claimerName, null, holder.avatarView, 20, R.drawable.default_avatar_yuan_50_3x, false, false);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Read live from the shared list, so the count always matches the rows built by the
            // last parse.
            return claimRecords.size();
        }

        /**
         * Caches the five row views once per inflated item, so binding needs no lookups.
         */
        class ClaimViewHolder extends RecyclerView.ViewHolder {
            ImageView avatarView;
            TextView nameView;
            TextView timeView;
            TextView amountView;
            TextView bestLuckView;

            ClaimViewHolder(View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.iv_claimer_avatar);
                nameView = itemView.findViewById(R.id.tv_claimer_name);
                timeView = itemView.findViewById(R.id.tv_claim_time);
                amountView = itemView.findViewById(R.id.tv_claim_amount);
                bestLuckView = itemView.findViewById(R.id.tv_best_luck);
            }
        }
    }
}
