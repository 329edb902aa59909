/*
 * Lists the signed-in user's recharge records. initViews attaches a plain RecordAdapter to the
 * list view. doLoad requests the records by the user's uid, and onDataLoaded places the returned
 * rows into that adapter and refreshes the list.
 */
package com.selsatec.mall.logic.score;

import android.os.Bundle;
import android.widget.ListView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.mall.MallContext;
import com.selsatec.mall.logic.shop.RecordAdapter;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.Vector;

public class RechargeHistoryActivity extends DataLoadableActivity
{

	private RecordAdapter historyAdapter;
	private ListView historyListView;
	
	/**
	 * The screen only shows data, so no listeners are bound.
	 */
	@Override
	protected void bindListeners()
	{
		
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.titleBarId = R.id.common_score_layout_recharge_history_titleBar;
		setContentView(R.layout.common_score_layout_recharge_history_activity);
		setTitle(R.string.common_mall_recharge_history_title);
		historyListView = (ListView) findViewById(R.id.rechange_history_list_view);
		historyAdapter = new RecordAdapter(this);
		historyListView.setAdapter(historyAdapter);
		
	}

	@Override
	protected DataFromServer doLoad(String... paramVarArgs)
	{
		// Uses action 5 with processor 8001 and dispatch 1; there is no login check here, so the
		// uid is sent whatever the login state.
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
										5)
								.setNewData(
										MallContext
												.get(this)
												.getUserUid()));
	}

	@Override
	protected void onDataLoaded(Object data)
	{
		// The unchecked cast expects a list of string rows; a result of any other type fails here
		// with a ClassCastException.
		ArrayList<Vector<String>> listData = (ArrayList<Vector<String>>)data;
		historyAdapter.setItems(listData);
		historyAdapter.notifyDataSetChanged();
	}


}
