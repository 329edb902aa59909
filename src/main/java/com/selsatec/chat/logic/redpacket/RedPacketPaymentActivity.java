/*
 * Waits for a red packet, identified by the launch extras, to be paid, then hands the packet
 * details back to the caller. onCreate reads the extras and finishes at once if the packet ID is
 * missing. Otherwise it starts a main-thread Runnable that every two seconds submits a status
 * query to a single-thread executor, and the refresh button submits the same query on demand. Each
 * response is handled back on the UI thread: a paid status stops polling and, after a short delay,
 * returns RESULT_SUCCESS with the extras, while an expired status shows a failure. Confirming
 * cancel, or destroying the activity, stops polling.
 */
package com.selsatec.chat.logic.redpacket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.chat.util.Translator;

/**
 * 红包支付页面
 * <p>
 * 启动后轮询红包支付状态，支付成功后将红包信息作为结果返回给调用者。
 */
public class RedPacketPaymentActivity
        extends BaseActivity
{
	private static final String TAG = RedPacketPaymentActivity.class.getSimpleName();


	// ===== Intent extra keys =====
	/**
	 * 红包 ID
	 */
	public static final String EXTRA_PACKET_ID = "packet_id";
	/**
	 * 交易号
	 */
	public static final String EXTRA_TRADE_NO = "trade_no";
	/**
	 * 金额
	 */
	public static final String EXTRA_AMOUNT = "amount";
	/**
	 * 币种
	 */
	public static final String EXTRA_CURRENCY = "currency";
	/**
	 * 收款方用户UID
	 */
	public static final String EXTRA_RECEIVER_UID = "receiver_uid";
	/**
	 * 消息内容
	 */
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * DrixPay 认证 Token
	 */
	public static final String EXTRA_DRIXPAY_TOKEN = "drixpay_token";


	// ===== 返回结果码 =====
	/**
	 * 支付成功
	 */
	public static final int RESULT_SUCCESS = 100;
	/**
	 * 支付取消
	 */
	public static final int RESULT_CANCELED = 101;


	// ===== 状态轮询间隔 =====
	private static final class PollingConfig
	{
		/**
		 * 轮询间隔（毫秒）
		 */
		static final long INTERVAL_MS = 2000;
		/**
		 * 最大轮询次数（约 4 分钟）
		 */
		static final int MAX_ATTEMPTS = 120;
	}


	// ===== 视图 =====
	private TextView statusView;
	private TextView amountView;
	private TextView hintView;
	private ProgressBar progressBar;
	private Button cancelButton;
	private Button refreshButton;


	// ===== 数据 =====
	private String packetId;
	private String tradeNo;
	private String amount;
	private String currency;
	private String receiverUid;
	private String message;
	private String drixpayToken;


	// ===== 轮询 =====
	private Handler handler;
	/**
	 * Counts poll ticks, not responses, since startPolling reset it to zero; it is compared with
	 * PollingConfig.MAX_ATTEMPTS.
	 */
	private int pollCount = 0;
	/**
	 * Cleared by stopPolling; the poll task checks it both before querying and before
	 * rescheduling, so a tick already queued on the handler does nothing once it is false.
	 */
	private AtomicBoolean polling = new AtomicBoolean(false);
	private Runnable pollTask;
	/**
	 * Has a single thread, so queries from polling and from the refresh button run one at a time
	 * in submission order.
	 */
	private ExecutorService executor;
	/**
	 * Guards showSuccess, since several queued queries can each report a paid status; without it
	 * the toast and the delayed returnResult would repeat.
	 */
	private boolean successShown = false;


	/**
	 * 构建启动该 Activity 的 Intent
	 *
	 * @param context    上下文
	 * @param packetId   红包 ID
	 * @param tradeNo    交易号
	 * @param amount     金额
	 * @param currency   币种
	 * @param receiverUid 收款方UID
	 * @param message    消息内容
	 * @param drixpayToken DrixPay 认证 Token
	 * @return Intent
	 */
	public static Intent createIntent(Activity context, String packetId, String tradeNo,
			String amount, String currency, String receiverUid, String message,
			String drixpayToken)
	{
		// onCreate reads back the extras written here, but only the packet ID is checked there.
		Intent intent = new Intent(context, RedPacketPaymentActivity.class);
		intent.putExtra(EXTRA_PACKET_ID, packetId);
		intent.putExtra(EXTRA_TRADE_NO, tradeNo);
		intent.putExtra(EXTRA_AMOUNT, amount);
		intent.putExtra(EXTRA_CURRENCY, currency);
		intent.putExtra(EXTRA_RECEIVER_UID, receiverUid);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_DRIXPAY_TOKEN, drixpayToken);
		return intent;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(com.selsatec.chat.R.layout.activity_red_packet_payment);

		Intent intent = getIntent();
		packetId = intent.getStringExtra(EXTRA_PACKET_ID);
		tradeNo = intent.getStringExtra(EXTRA_TRADE_NO);
		amount = intent.getStringExtra(EXTRA_AMOUNT);
		currency = intent.getStringExtra(EXTRA_CURRENCY);
		receiverUid = intent.getStringExtra(EXTRA_RECEIVER_UID);
		message = intent.getStringExtra(EXTRA_MESSAGE);
		drixpayToken = intent.getStringExtra(EXTRA_DRIXPAY_TOKEN);

		// An empty ID ends the activity before the handler and the executor are created.
		if (packetId == null || packetId.isEmpty())
		{
			WidgetUtils.showToast(this, Translator.translate(this, "red_packet_id_empty"), WidgetUtils.ToastType.WARN);
			finish();
			return;
		}

		bindViews();
		bindClickListeners();

		// The main-looper handler runs the poll task and the delayed result, while the executor
		// keeps the network call off the UI thread.
		handler = new Handler(Looper.getMainLooper());
		executor = Executors.newSingleThreadExecutor();

		// 启动支付状态轮询
		startPolling();
	}


	/**
	 * 绑定视图
	 */
	private void bindViews()
	{
		statusView = (TextView) findViewById(com.selsatec.chat.R.id.tv_payment_status);
		amountView = (TextView) findViewById(com.selsatec.chat.R.id.tv_payment_amount);
		hintView = (TextView) findViewById(com.selsatec.chat.R.id.tv_payment_hint);
		progressBar = (ProgressBar) findViewById(com.selsatec.chat.R.id.progress_payment);
		cancelButton = (Button) findViewById(com.selsatec.chat.R.id.btn_cancel_payment);
		refreshButton = (Button) findViewById(com.selsatec.chat.R.id.btn_refresh_status);

		// A null currency is shown as USDT; for example, amount "5" with no currency displays "5
		// USDT".
		amountView.setText(amount + " " + (currency != null ? currency : "USDT"));
		statusView.setText(Translator.translate(this, "red_packet_waiting_payment"));
		hintView.setText(Translator.translate(this, "red_packet_payment_hint"));
	}


	/**
	 * 绑定点击事件
	 */
	private void bindClickListeners()
	{
		cancelButton.setOnClickListener(v -> onCancelClicked(v));
		refreshButton.setOnClickListener(v -> onRefreshClicked(v));
	}


	@Override
	public void onBackPressed()
	{
		// Back does not finish directly; it goes through the same confirmation as the cancel
		// button.
		showCancelDialog();
	}


	/**
	 * 显示取消确认对话框
	 */
	private void showCancelDialog()
	{
		new AlertDialog.Builder(this)
				.setTitle(Translator.translate(this, "red_packet_cancel_payment"))
				.setMessage(Translator.translate(this, "red_packet_cancel_confirm"))
				.setPositiveButton(Translator.translate(this, "common_ok"), (d, w) -> onCancelConfirmed(d, w))
				.setNegativeButton(Translator.translate(this, "red_packet_continue_wait"), null)
				.show();
	}


	/**
	 * 取消按钮点击
	 *
	 * @param view 视图
	 */
	private void onCancelClicked(View view)
	{
		showCancelDialog();
	}


	/**
	 * 刷新按钮点击
	 *
	 * @param view 视图
	 */
	private void onRefreshClicked(View view)
	{
		queryStatusInBackground();
	}


	/**
	 * 取消确认回调
	 *
	 * @param dialog 对话框
	 * @param which  按钮
	 */
	private void onCancelConfirmed(DialogInterface dialog, int which)
	{
		// Polling stops before finishing so that no later tick posts another query.
		stopPolling();
		setResult(RESULT_CANCELED);
		finish();
	}


	/**
	 * 启动支付状态轮询
	 */
	private void startPolling()
	{
		// The first run is posted immediately and ticks are 2000 ms apart, so the 120th and last
		// tick starts about 238 seconds later; after it the task is not reposted and the timeout
		// text is shown, though the refresh button still queries.
		pollCount = 0;
		polling.set(true);
		pollTask = new Runnable()
		{
			@Override
			public void run()
			{
				if (!polling.get())
				{
					return;
				}

				// 在后台线程查询状态
				queryStatusInBackground();

				pollCount++;
				if (pollCount < PollingConfig.MAX_ATTEMPTS && polling.get())
				{
					// Reposting the same Runnable keeps a single chain of ticks, which
					// removeCallbacks(pollTask) can cancel.
					handler.postDelayed(this, PollingConfig.INTERVAL_MS);
				}
				else if (pollCount >= PollingConfig.MAX_ATTEMPTS)
				{
					// 超时
					runOnUiThread(() ->
					{
						statusView.setText(Translator.translate(RedPacketPaymentActivity.this, "red_packet_wait_timeout"));
						hintView.setText(Translator.translate(RedPacketPaymentActivity.this, "red_packet_check_retry"));
						progressBar.setVisibility(View.GONE);
					});
				}
			}
		};

		handler.post(pollTask);
	}


	/**
	 * 停止轮询
	 */
	private void stopPolling()
	{
		polling.set(false);
		// The null check covers an activity that finished in onCreate before polling was set up.
		if (handler != null && pollTask != null)
		{
			handler.removeCallbacks(pollTask);
		}
	}


	/**
	 * 执行状态查询
	 */
	private void fetchPaymentStatus()
	{
		try
		{
			// Runs on the executor thread; a thrown exception is only logged, so that tick changes
			// nothing on screen and polling carries on.
			DataFromServer info = HttpRestHelper.openRedPacket(packetId, drixpayToken);

			runOnUiThread(() -> handleStatusResponse(info));
		}
		catch (Exception e)
		{
			Log.e(TAG, "查询支付状态异常: " + e.getMessage());
		}
	}


	/**
	 * 处理状态查询响应
	 *
	 * @param info 服务器返回
	 */
	private void handleStatusResponse(DataFromServer info)
	{
		// A failed request is only logged; polling continues, and a later tick may succeed.
		if (!info.isSuccess())
		{
			Log.w(TAG, "查询支付状态失败: " + info.getReturnValue());
			return;
		}

		try
		{
			String json = info.getReturnValue() != null ? info.getReturnValue().toString() : null;
			if (json != null)
			{
				JSONObject response = JSON.parseObject(json);
				// fastjson's getIntValue yields 0 for a missing key, so a missing status counts as
				// neither paid nor expired and the next tick queries again.
				if (response.getIntValue("code") == 0)
				{
					int status = response.getIntValue("status");
					Log.i(TAG, "红包状态: " + status);

					if (status == 1 || status == 2)
					{
						// 已支付或已完成
						showSuccess();
					}
					else if (status == 3)
					{
						// 已过期
						showFailure(Translator.translate(this, "red_packet_expired"));
					}
					// 其他状态继续轮询
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "解析支付状态失败: " + e.getMessage());
		}
	}


	/**
	 * 显示支付成功
	 */
	private void showSuccess()
	{
		if (successShown)
		{
			return;
		}
		successShown = true;

		stopPolling();

		statusView.setText(Translator.translate(this, "red_packet_payment_success"));
		hintView.setText(Translator.translate(this, "red_packet_sent"));
		progressBar.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		refreshButton.setVisibility(View.GONE);

		// The result is returned 1500 ms after this through the main handler; stopPolling only
		// removes pollTask, so that delayed call still runs.
		WidgetUtils.showToast(this, Translator.translate(this, "red_packet_send_success"), WidgetUtils.ToastType.OK);

		// 延迟后返回成功结果
		handler.postDelayed(() -> returnResult(), 1500);
	}


	/**
	 * 显示支付失败
	 *
	 * @param reason 失败原因
	 */
	private void showFailure(String reason)
	{
		// Unlike success, failure leaves the cancel and refresh buttons visible, so the user can
		// still leave or query again.
		stopPolling();

		statusView.setText(Translator.translate(this, "red_packet_payment_failed"));
		hintView.setText(Translator.formatText(this, "red_packet_status_format", reason));
		progressBar.setVisibility(View.GONE);

		WidgetUtils.showToast(this, Translator.translate(this, "red_packet_payment_failed"), WidgetUtils.ToastType.WARN);
	}


	/**
	 * 返回成功结果给调用者
	 */
	private void returnResult()
	{
		// The trade number and the token are not part of the result; the sending screen checks
		// RESULT_SUCCESS and forwards these extras.
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_PACKET_ID, packetId);
		resultIntent.putExtra(EXTRA_AMOUNT, amount);
		resultIntent.putExtra(EXTRA_CURRENCY, currency);
		resultIntent.putExtra(EXTRA_MESSAGE, message);
		resultIntent.putExtra(EXTRA_RECEIVER_UID, receiverUid);
		setResult(RESULT_SUCCESS, resultIntent);
		finish();
	}


	/**
	 * 后台执行状态查询
	 */
	private void queryStatusInBackground()
	{
		// Once onDestroy has shut the executor down, a late refresh click or poll tick is dropped
		// here instead of being submitted to a stopped executor.
		if (executor.isShutdown())
		{
			return;
		}
		executor.execute(() -> fetchPaymentStatus());
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stopPolling();
		// The null check covers the early finish in onCreate, where no executor was created.
		if (executor != null && !executor.isShutdown())
		{
			// shutdownNow drops queued queries, interrupts one that is running, and accepts no new ones.
			executor.shutdownNow();
		}
	}
}
