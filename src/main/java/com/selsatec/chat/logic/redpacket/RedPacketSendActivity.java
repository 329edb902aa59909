/*
 * Collects a red packet amount and an optional message, authorizes the send with a payment
 * password, asks the server to create the packet, then hands off to RedPacketPaymentActivity. The
 * send button validates the input, resolves the DrixPay token from memory or from saved login
 * info, and opens the password dialog. The entered password reaches proceedAfterAuth, which
 * disables the button and sends the request on a one-off background thread. The response comes
 * back on the UI thread, re-enables the button and, on code 0, opens the payment page for a
 * result. A successful payment result goes to this screen's caller with RESULT_OK, and the screen
 * closes.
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
import android.widget.TextView;

import app.finance.TokenManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dialog.PasswordDialogs;

import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;
import app.chat.util.Translator;

/**
 * 发红包页面
 * <p>
 * 功能：
 * <ul>
 *   <li>输入红包总金额（单位：USDT）</li>
 *   <li>输入留言（可选）</li>
 *   <li>输入支付密码后请求创建红包</li>
 *   <li>跳转至 RedPacketPaymentActivity 等待支付完成</li>
 * </ul>
 */
public class RedPacketSendActivity
        extends BaseActivity
{

	// ===== 常量 =====
	private static final String TAG = RedPacketSendActivity.class.getSimpleName();

	// ===== 视图 =====
	private EditText amountInput;
	private EditText messageInput;
	private TextView amountDisplay;
	private Button sendButton;
	private Button backButton;

	// ===== Intent extras =====
	private String packetId;
	private int sendType;

	// ===== 发送数据 =====
	private String amount;
	/**
	 * Set only by sendRedPacket, so this field and amount, message and drixpayToken stay null
	 * until a send starts.
	 */
	private String currency;
	private String message;
	private String drixpayToken;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(com.selsatec.chat.R.layout.activity_red_packet_send);

		// The first argument becomes the packetId field, the chat target; it is sent as the order
		// code and later given to the payment page as its receiver UID.
		Object[] data = ActivityIntents.parseChatTargetArgs(getIntent());
		packetId = (String) data[0];
		// The cast unboxes, so the parser must put a non-null Integer in the second slot.
		sendType = (Integer) data[1];

		bindViews();
		bindListeners();
	}

	/**
	 * 绑定视图组件
	 */
	private void bindViews()
	{
		amountInput = (EditText) findViewById(com.selsatec.chat.R.id.et_red_packet_amount);
		messageInput = (EditText) findViewById(com.selsatec.chat.R.id.et_red_packet_message);
		amountDisplay = (TextView) findViewById(com.selsatec.chat.R.id.tv_amount_display);
		sendButton = (Button) findViewById(com.selsatec.chat.R.id.btn_send_red_packet);
		backButton = (Button) findViewById(com.selsatec.chat.R.id.btn_back);
		Translator.translateViewTree(this, findViewById(android.R.id.content));
		// The default message doubles as the hint, matching the text validateAndSend substitutes
		// when the message is left blank.
		messageInput.setHint(Translator.translate(this, "red_packet_default_message"));
	}

	/**
	 * 绑定事件监听器
	 */
	private void bindListeners()
	{
		// 返回按钮
		backButton.setOnClickListener(v -> onBackClicked(v));

		// 金额输入变化时实时更新显示
		amountInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Runs on every edit, so the display always mirrors the current input, rounded as
				// in updateAmountDisplay.
				updateAmountDisplay();
			}
		});

		// 发送按钮
		sendButton.setOnClickListener(v -> onSendClicked(v));
	}

	/**
	 * 返回按钮点击
	 *
	 * @param view 视图
	 */
	private void onBackClicked(View view)
	{
		finish();
	}

	/**
	 * 发送按钮点击 — 校验数据并调用 API 创建红包
	 *
	 * @param view 视图
	 */
	private void onSendClicked(View view)
	{
		validateAndSend();
	}

	/**
	 * 校验输入后发送请求
	 */
	private void validateAndSend()
	{
		// Checks run in order, and the first failure shows its toast and stops: empty, unparsable,
		// not above zero, above 200. Because compareTo ignores scale, "200.00" passes, while
		// "200.01" and "0" are rejected.
		String amountStr = amountInput.getText().toString().trim();
		String msgStr = messageInput.getText().toString().trim();

		// 校验金额
		if (amountStr.isEmpty())
		{
			WidgetUtils.showToast(this, Translator.translate(this, "red_packet_amount_required"), WidgetUtils.ToastType.WARN);
			return;
		}

		BigDecimal amount;
		try
		{
			amount = new BigDecimal(amountStr);
		}
		catch (NumberFormatException e)
		{
			WidgetUtils.showToast(this, Translator.translate(this, "red_packet_amount_invalid"), WidgetUtils.ToastType.WARN);
			return;
		}

		if (amount.compareTo(BigDecimal.ZERO) <= 0)
		{
			WidgetUtils.showToast(this, Translator.translate(this, "red_packet_amount_positive"), WidgetUtils.ToastType.WARN);
			return;
		}

		if (amount.compareTo(new BigDecimal("200")) > 0)
		{
			WidgetUtils.showToast(this, Translator.translate(this, "red_packet_single_limit_200"), WidgetUtils.ToastType.WARN);
			return;
		}

		// 默认留言
		if (msgStr.isEmpty())
		{
			msgStr = Translator.translate(this, "red_packet_default_message");
		}

		// 获取当前用户信息（IM user_uid）
		UserEntity myInfo = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
		// The logged-in user's UID is later sent as the request's receiverUid.
		if (myInfo == null)
		{
			WidgetUtils.showToast(this, Translator.translate(this, "red_packet_im_not_logged_in"), WidgetUtils.ToastType.WARN);
			return;
		}

		// 获取 DrixPay Token
		String drixpayToken = fetchDrixPayToken();
		// A missing token stops the send here, before the password is asked for.
		if (drixpayToken == null || drixpayToken.isEmpty())
		{
			WidgetUtils.showToast(this, Translator.translate(this, "red_packet_wallet_login_shop"), WidgetUtils.ToastType.WARN);
			return;
		}
		// Logs only the token's length, not the token itself.
		Log.i(TAG, "DrixPay token 已获取，长度: " + drixpayToken.length());

		final String finalMsg = msgStr;

		// Effectively final copies let the anonymous callback capture these values.
		BigDecimal finalAmount = amount;

		// The dialog shows the plain amount; for example, "1.5e1" parses to 1.5E+1 and appears as
		// "15 USDT".
		requestPaymentPassword(amount.toPlainString() + " USDT",

				new PasswordCallback()
				{
					@Override
					public void onPasswordEntered(String password)
					{
						proceedAfterAuth(finalAmount, finalMsg, myInfo, drixpayToken, password);
					}

				});
	}

	/**
	 * 获取 DrixPay Token：优先使用内存中的 Token，否则从持久化的登录信息恢复
	 *
	 * @return Token，无可用 Token 时返回 null
	 */
	private String fetchDrixPayToken()
	{
		// 优先从 TokenManager 内存获取
		String token = TokenManager.getInstance().getAccessToken();
		Log.d(TAG, "【DrixPay Token】1.检查内存: " + (token != null ? "有值(长度:" + token.length() + ")" : "null"));
		// Null, empty and the literal "N/A" all count as no token, so the saved login info is
		// tried next.
		if (token == null || token.isEmpty() || "N/A".equals(token))
		{
			token = null;
		}
		else
		{
			Log.d(TAG, "【DrixPay Token】使用内存中的 Token");
		}

		// 如果内存未持有，尝试从持久化存储恢复
		if (token == null)
		{
			try
			{
				LoginInfoToSave loginInfo = PreferencesToolkits.getLoginInfo(this);
				Log.d(TAG, "【DrixPay Token】2.检查持久化存储: " + (loginInfo != null ? "存在, loginType=" + loginInfo.getLoginType() : "null"));
				// Only a saved login of type 1 supplies a token; any other type leaves the result
				// null.
				if (loginInfo != null && loginInfo.getLoginType() == 1)
				{
					String savedToken = loginInfo.getToken();
					if (savedToken != null && !savedToken.isEmpty() && !"N/A".equals(savedToken))
					{
						// Writing the saved token and refresh token back to TokenManager lets the
						// next call find them in memory.
						token = savedToken;
						// 恢复到 TokenManager 内存缓存
						TokenManager.getInstance().setTokens(savedToken, loginInfo.getRefreshToken());
						Log.d(TAG, "【DrixPay Token】从持久化存储恢复 (长度:" + savedToken.length() + ")");
					}
				}
			}
			catch (Exception e)
			{
				// A failure while reading preferences is logged and treated as no token.
				Log.e(TAG, "【DrixPay Token】从持久化存储读取失败", e);
			}
		}

		Log.d(TAG, "【DrixPay Token】最终结果: " + (token != null ? "有值(长度:" + token.length() + ")" : "null"));
		return token != null ? token : null;
	}

	/**
	 * 在后台线程发送创建红包请求
	 *
	 * @param packetId     聊天目标 ID
	 * @param amount       总金额
	 * @param currency     币种（USDT）
	 * @param sendType     发送类型
	 * @param quantity     数量
	 * @param message      留言
	 * @param msgType      消息类型
	 * @param receiverUid  当前用户 UID
	 * @param drixpayToken DrixPay Token
	 * @param paymentPassword 用户支付密码
	 */
	private void sendRequestInBackground(	String packetId, String amount, String currency, int sendType,
			int quantity, String message, String msgType, String receiverUid, String drixpayToken,
			String paymentPassword)
	{
		// A blocking network call on the executor thread created in sendRedPacket; its result is
		// handled on the UI thread.
		DataFromServer info = HttpRestHelper.sendRedPacket(packetId, amount, currency, sendType,
				quantity, message, msgType, receiverUid, drixpayToken, paymentPassword);

		runOnUiThread(() -> handleSendResponse(info));
	}

	/**
	 * 处理服务器返回
	 *
	 * @param info 服务器返回的 DataFromServer
	 */
	private void handleSendResponse(DataFromServer info)
	{
		// The button is re-enabled first, so every outcome below, parse errors included, leaves it
		// usable again.
		sendButton.setEnabled(true);
		sendButton.setText(Translator.translate(this, "red_packet_put_money"));

		if (!info.isSuccess())
		{
			String err = info.getReturnValue() != null
					? info.getReturnValue().toString()
					: Translator.translate(this, "location_unknown_error");
			showError(Translator.formatText(this, "red_packet_network_failed_format", err));
			return;
		}

		// 解析 JSON 响应
		try
		{
			String json = info.getReturnValue() != null
					? info.getReturnValue().toString() : null;
			if (json == null)
			{
				WidgetUtils.showToast(this, Translator.translate(this, "red_packet_server_empty"), WidgetUtils.ToastType.WARN);
				return;
			}

			JSONObject response = JSON.parseObject(json);
			int code = response.getIntValue("code");

			if (code == 0)
			{
				// 创建成功，拿到 packet_id 和 trade_no，跳转支付页
				String packetId = response.getString("packet_id");
				// The local packetId is the server's new packet ID and shadows the chat-target
				// field, which openPaymentPage reads through this.packetId.
				String tradeNo = response.getString("trade_no");
				Log.i(TAG, "红包创建成功: packetId=" + packetId + ", tradeNo=" + tradeNo);

				// 跳转至支付页
				openPaymentPage(packetId, tradeNo);
			}
			else
			{
				String msg = response.getString("message");
				// Shows the server's message if there is one, otherwise a generic failure text.
				showError(msg != null ? msg : Translator.translate(this, "red_packet_create_failed"));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "解析响应失败: " + e.getMessage(), e);
			WidgetUtils.showToast(this, Translator.translate(this, "red_packet_parse_failed"), WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * 跳转到支付页面
	 *
	 * @param packetId 红包 ID
	 * @param tradeNo  交易号
	 */
	private void openPaymentPage(String packetId, String tradeNo)
	{
		Intent intent = RedPacketPaymentActivity.createIntent(this, packetId, tradeNo, amount, currency, this.packetId /* receiverUid */,
				message, drixpayToken);
		// The result comes back in onActivityResult under REQUEST_CODE_PAYMENT.
		startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}

	private void requestPaymentPassword(String amountText, PasswordCallback passwordCallback)
	{
		// The listener only forwards the password to the callback; it is not checked locally and
		// travels with the send request.
		PasswordDialogs.showPasswordDialog(this, Translator.translate(this, "payment_password_title"), amountText,
				Translator.translate(this, "red_packet_send_title"), new PasswordDialogs.PasswordListener()

				{

					@Override
					public void onPasswordEntered(String password)
					{
						passwordCallback.onPasswordEntered(password);
					}

				});
	}

	private void proceedAfterAuth(	BigDecimal amount, String msgStr, UserEntity myInfo,
			String drixpayToken, String paymentPassword)
	{
		// Disabling the button stops a second request while this one is in flight, and
		// handleSendResponse re-enables it.
		sendButton.setEnabled(false);
		sendButton.setText(Translator.translate(this, "common_processing"));

		// Sends fixed values: currency USDT, send type 1, quantity 1 and message type "drixpay".
		sendRedPacket(packetId, amount.toPlainString(), "USDT", 1, 1, msgStr, "drixpay",
				myInfo.getUser_uid(), drixpayToken, paymentPassword);
	}

	/**
	 * 显示错误
	 *
	 * @param msg 错误消息
	 */
	private void showError(String msg)
	{
		// Texts that PasswordDialogs recognizes as password errors go to its status display;
		// everything else becomes a toast.
		if (PasswordDialogs.isPasswordErrorText(msg))
		{
			PasswordDialogs.showPasswordStatus(this, msg);
		}
		else
		{
			WidgetUtils.showToast(this, msg, WidgetUtils.ToastType.WARN);
		}
	}

	private void sendRedPacket(	String orderCode, String totalAmount, String currency,
			int sendType, int quantity, String message, String msgType,
			String receiverUid, String drixpayToken, String paymentPassword)
	{
		// Stored before the request starts, so openPaymentPage, called later from the response,
		// passes the values that were actually sent.
		this.amount = totalAmount;
		this.currency = currency;
		this.message = message;
		this.drixpayToken = drixpayToken;

		// Creates a new single-thread executor for each send; calling shutdown right after execute
		// still lets the submitted task run, and then the thread ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> sendRequestInBackground(orderCode, totalAmount, currency,
				sendType, quantity, message, msgType, receiverUid, drixpayToken, paymentPassword));
		executor.shutdown();
	}

	/**
	 * 实时更新金额显示
	 */
	private void updateAmountDisplay()
	{
		// For example, "12.345" shows "12.35" and "12.344" shows "12.34" under HALF_UP; empty or
		// unparsable input shows "0.00".
		String str = amountInput.getText().toString().trim();
		if (str.isEmpty())
		{
			amountDisplay.setText("0.00");
			return;
		}
		try
		{
			BigDecimal bd = new BigDecimal(str);
			amountDisplay.setText(bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
		}
		catch (NumberFormatException e)
		{
			amountDisplay.setText("0.00");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the payment request is handled here; other request codes only reach the superclass.
		if (requestCode == REQUEST_CODE_PAYMENT)
		{
			// Any other code keeps this screen open, including 101 from the cancel dialog and 0
			// when the payment page finishes without setting a result.
			if (resultCode == RedPacketPaymentActivity.RESULT_SUCCESS)
			{
				// 支付成功，关闭发红包页面并返回聊天界面
				Log.i(TAG, "红包支付成功，返回聊天界面");
				// The payment page's extras (packet ID, amount, currency, message and receiver)
				// are passed on unchanged.
				setResult(RESULT_OK, data);
				finish();
			}
			else
			{
				// 支付失败或取消，留在发红包页面
				Log.i(TAG, "红包支付取消或失败");
				WidgetUtils.showToast(this, Translator.translate(this, "red_packet_payment_cancelled"), WidgetUtils.ToastType.INFO);
			}
		}
	}


	// ===== 请求码 =====
	private static final int REQUEST_CODE_PAYMENT = 1001;
	
	/**
	 * Lets the password dialog's listener reach proceedAfterAuth without that listener depending
	 * on this screen.
	 */
	private interface PasswordCallback
	{
		void onPasswordEntered(String password);
	}


}
