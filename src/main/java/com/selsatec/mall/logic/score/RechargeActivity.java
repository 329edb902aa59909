/*
 * Shows the user's current token balance, a price preview for a typed score amount and a list of
 * recharge records. The fields found in initViews are read by the listeners set in bindListeners.
 * ScoreCountTask queries the balance and writes it into scoreAmountView, while doLoad fetches
 * records and onDataLoaded puts them into historyAdapter. The refresh and history buttons, and the
 * first refresh in initViews, check MallContext login first and start the login flow instead when
 * the user is signed out.
 */
package com.selsatec.mall.logic.score;

import common.ServiceIntentFactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ui.LoadingTask;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.mall.MallContext;
import com.selsatec.mall.data.DataQueryHelper;
import com.selsatec.mall.logic.shop.RecordAdapter;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.paypal.android.sdk.payments.PayPalService;

import java.util.ArrayList;
import java.util.Vector;

import util.StringUtils;

public class RechargeActivity extends DataLoadableActivity
{

	private Button buyButton;

	private EditText scoreInput;

	private TextView payAmountView;

	private TextView scoreAmountView = null;

	private Button historyButton = null;

	private ViewGroup emptyHintLayout = null;
	private Button refreshButton = null;

	private RecordAdapter historyAdapter;
	private ListView historyListView;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
		}
	};

	@Override
	protected void bindListeners()
	{
		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// An empty input only shows a toast and returns, so the dialog below appears only
				// when some text was typed.
				if (StringUtils.isEmpty(scoreInput.getText().toString()))
				{
					Toast.makeText(RechargeActivity.this,
							R.string.common_mall_recharge_score_count_tip, Toast.LENGTH_LONG).show();
					return;
				}
				// Payment is disabled; only an informational dialog is shown
				new AlertDialog.Builder(RechargeActivity.this)
						.setTitle(getString(R.string.general_prompt))
						.setMessage("本APP仅作演示和技术体验之用，为防止被非法利用，此功能已关闭！" )
						.setPositiveButton(getString(R.string.general_got_it),
								null)
						.show();
			}

		});
		historyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// A signed-out user is sent to login and not to the history screen; the history
				// screen opens only on a later click made while signed in.
				if(! MallContext.get(RechargeActivity.this)
							.isLoggedIn())
				{
					MallContext.get(RechargeActivity.this)
							.login(RechargeActivity.this);
					return;
					
				}
				
				Intent intent = new Intent(RechargeActivity.this,
						RechargeHistoryActivity.class);
				startActivity(intent);
			}

		});
		
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The refresh click needs the same login check, because requestTokenCount returns
				// a failed result for a signed-out user.
				if(! MallContext.get(RechargeActivity.this)
							.isLoggedIn())
				{
					MallContext.get(RechargeActivity.this)
							.login(RechargeActivity.this);
					return;
					
				}
				
				refreshScoreCount();
			}

		});

		scoreInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// The preview is the typed score times 0.01; typing 250 gives 2.5 before
				// formatDouble applies its two-decimal setting, and clearing the field blanks the
				// preview.
				String score = scoreInput.getText().toString();
				if (!StringUtils.isEmpty(score))
				{
					payAmountView.setText(String.valueOf(StringUtils
							.formatDouble(
									StringUtils.toDouble(score) * 0.01D, 2,
									false)));
				} else
				{
					payAmountView.setText("");
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.titleBarId = R.id.common_score_layout_rechange_titleBar;
		setContentView(R.layout.common_score_layout_recharge_activity);
		setTitle(R.string.common_mall_recharge_title);
		buyButton = (Button) findViewById(R.id.recharge_buy_btn);
		scoreInput = (EditText) findViewById(R.id.recharge_score_count_text);
		payAmountView = (TextView) findViewById(R.id.recharge_score_pay_amount);
		scoreAmountView = (TextView) findViewById(R.id.common_mall_main_layout_entrance_score_scoreAmountView);
		historyButton = (Button) findViewById(R.id.common_mall_main_layout_entrance_score_goToChongZhiHistoryBtn);
		refreshButton = (Button) findViewById(R.id.common_mall_main_layout_entrance_jifen_refreshBtn);
		emptyHintLayout = (ViewGroup) findViewById(R.id.rechange_history_list_view_notDataHintLL);
		historyListView = (ListView) findViewById(R.id.rechange_history_list_view);
		// This adapter subclass also shows or hides the empty-list hint each time the data set
		// changes, so the hint follows every setItems and notify pair.
		historyAdapter = new RecordAdapter(this)
		{
			@Override
			public void notifyDataSetChanged()
			{
				super.notifyDataSetChanged();
				// Null and empty item lists both count as no data and leave the hint visible.
				if(this.items != null && this.items.size() > 0)
				{
					emptyHintLayout.setVisibility(View.GONE);
					return ;
				}
				emptyHintLayout.setVisibility(View.VISIBLE);
			}
		};
		historyListView.setAdapter(historyAdapter);
		
		
		startService(ServiceIntentFactory.createIntent(this));
		// When the user is signed out, initViews returns here after starting login, so the balance
		// is not fetched; the views, adapter and service start above are still set up.
		if(! MallContext.get(this).isLoggedIn())
		{
			MallContext.get(this).login(this);
			return ;
			
		}
		refreshScoreCount();
	}

	@Override
	public void finish()
	{
		// Both finish and onBackPressed set RESULT_OK, so the calling screen gets OK however this
		// screen is left.
		this.setResult(Activity.RESULT_OK);
		super.finish();
	}

	@Override
	protected DataFromServer doLoad(String... paramVarArgs)
	{
		// Sends processor 8001, dispatch 1, action 9 with the user's uid; RechargeHistoryActivity
		// sends the same ids with action 5. No login check is made here.
		return MallContext
				.get(this)
				.getConnection()
				.sendRequest(
						DataFromClient
								.n()
								.setProcessorId(
										8001)
								.setJobDispatchId(1)
								.setActionId(
										9)
								.setNewData(
										MallContext
												.get(this)
												.getUserUid()));
	}

	@Override
	protected void onDataLoaded(Object data)
	{
		// The unchecked cast expects the loaded data to be a list of string rows; any other type
		// fails here with a ClassCastException.
		ArrayList<Vector<String>> listData = (ArrayList<Vector<String>>)data;
		historyAdapter.setItems(listData);
		historyAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than RESULT_OK, including a cancel, shows the failure toast.
		if(resultCode == Activity.RESULT_OK)
		{
			WidgetUtils.showToast(this,
					getStringById(R.string.common_mall_recharge_score_pay_success),
					WidgetUtils.ToastType.INFO);
		} else {
			WidgetUtils.showToast(this,
					getStringById(R.string.common_mall_recharge_score_pay_failure),
					WidgetUtils.ToastType.INFO);
		}
		// The balance is fetched again whether the result was success or failure.
		refreshScoreCount();
		
	}

	@Override
	public void onBackPressed()
	{
		this.setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}
	
	@Override
    public void onDestroy() {
        // Stops PayPalService by its class when this screen is destroyed.
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

	
	public void refreshScoreCount()
	{
		// Runs with an empty argument array; requestTokenCount takes the user from MallContext and
		// never reads the params.
		new ScoreCountTask(this).execute(new String[0]);
	}
	
	
	public class ScoreCountTask extends LoadingTask
	{
		public ScoreCountTask(Context context)
		{
			super(context);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return requestTokenCount((String[]) params);
		}

		protected DataFromServer requestTokenCount(String... params)
		{
			MallContext userInfo = MallContext.get(context);
			
			if(!userInfo.isLoggedIn())
			{
				// A signed-out user gets a default failed result and no query is run.
				return DataFromServer.createDefaultFailed();
			}
			// Quotes in the uid are doubled so it stays a single SQL literal
			return DataQueryHelper
					.query(userInfo.getConnection(), "select current_token_count from token_user_token where user_uid = '"
							+ String.valueOf(userInfo.getUserUid()).replace("'", "''") + "'");
		}

		@Override
		protected void onSuccess(Object data)
		{
			Vector<Vector<String>> vector = (Vector<Vector<String>>)data; 
			System.out.println("=========size:" + vector.size());
			if(vector.size() > 0)
			{
				// Only the first column of the first row is shown; an empty result shows "0"
				// instead.
				String count = vector.get(0).get(0);
				System.out.println("=========count:" + count);
				scoreAmountView.setText(count);
			} else {
				scoreAmountView.setText("0");
			}
		}
	}
}
