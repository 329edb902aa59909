/*
 * Lists gift records for two uids taken from the intent. parseIntent must run before doLoad, which
 * sends those uids to HttpRestHelper. initView must run before onDataLoaded, which fills the
 * adapter it creates. onDataLoaded parses the returned JSON text into GiftHistory rows and redraws
 * the list.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.util.ActivityIntents;
import app.ui.BaseListAdapter;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftHistory;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 礼物记录。
 *
 */
public class GiftsHistoryActivity extends DataLoadableActivity
{
	/** 当前用户的user_uid */
	private String userUid;
	/**
	 * Second intent argument, passed as the second parameter of the loading request.
	 */
	private String friendUid;
	
	
	//======= UI
	/** 礼物记录列表 */
	private ListView listView;
	private HistoryAdapter adapter;

	
	@Override
	protected void parseIntent()
	{
		// Reads exactly two positions, user uid first; fewer entries throw
		// IndexOutOfBoundsException.
		ArrayList<String> 参数 = ActivityIntents.parseGiftsHistoryArgs(getIntent());
		userUid = 参数.get(0);
		friendUid = 参数.get(1);
	}

	@Override
	protected void setupLogic()
	{
	}

	@Override
	protected void initView(Bundle savedInstanceState)
	{
		titleBarResId = R.id.chatting_gift_history_titleBar;
		setContentView(R.layout.chatting_gift_history);
		setTitle(R.string.chatting_gift_history_title);

		// The adapter starts empty and is filled only in onDataLoaded.
		this.listView = (ListView)findViewById(R.id.chatting_gift_history_list_view);
		this.adapter = new HistoryAdapter(this);
		this.listView.setAdapter(adapter);
	}


	@Override
	protected DataFromServer doLoad(String... params)
	{		
		// Its result is what onDataLoaded receives as retValue.
		return HttpRestHelper.updateGiftIdent(userUid, friendUid);
	}

	@Override
	protected void onDataLoaded(Object retValue)
	{
		Gson gson = new Gson();
		// retValue must be JSON text holding an array of arrays; Gson turns each inner array into
		// a Vector.
		Vector<Vector> data = gson.fromJson(((String)retValue), new TypeToken<Vector<Vector>>(){}.getType());	
		
		ArrayList<GiftHistory> giftList = new ArrayList<>();

		// An empty outer array leaves giftList empty, which is still passed to the adapter and
		// clears the list.
		if (data.size() > 0)
		{
			for (Vector gift : data)
			{
				GiftHistory giftitem = new GiftHistory();
				// Columns map by position 0 to 9, and each is cast to String: a JSON number or a
				// row with fewer than ten entries throws.
				giftitem.setMy_gift_rec_id((String) gift.get(0));
				giftitem.setUser_uid((String) gift.get(1));
				giftitem.setFrom_user_uid((String) gift.get(2));
				giftitem.setGet_time((String) gift.get(3));
				giftitem.setGet_time2((String) gift.get(4));
				giftitem.setSrc_consume_id((String) gift.get(5));
				giftitem.setGift_ident((String) gift.get(6));
				giftitem.setFriendNickName((String) gift.get(7));
				giftitem.setPrice((String) gift.get(8));
				giftitem.setRes_drawable_id((String) gift.get(9));
				giftList.add(giftitem);
			}
		}

		// Replaces the whole list with the new rows, then redraws.
		adapter.setData(giftList);
		adapter.notifyDataSetChanged();
	}

	
	
	/**
	 * 礼物记录列表的适配器。
	 * 
	 */
	private class HistoryAdapter extends BaseListAdapter{

		public HistoryAdapter(Activity ctx)
		{
			super(ctx, R.layout.chatting_gift_history_list_item);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates only when no recycled row exists; all four views are rebound every time.
			boolean forInit = convertView == null;
			GiftHistory item = (GiftHistory)items.get(position);
			
			if(forInit)
				convertView = inflater.inflate(layoutId, null);
			
			ImageView giftImage = (ImageView) convertView.findViewById(R.id.chatting_gift_history_list_item_imageView);
			TextView nNameView= (TextView) convertView.findViewById(R.id.chatting_gift_history_list_item_nickname);
			TextView giveTimeView = (TextView) convertView.findViewById(R.id.chatting_gift_history_list_item_givetime);
			TextView priceView  = (TextView) convertView.findViewById(R.id.chatting_gift_history_list_item_desc);

			GiftsMeta.showGiftDrawable(context, giftImage, item.getRes_drawable_id());
			nNameView.setText(item.getFriendNickName());
			// Shows get_time2 converted to the default time zone as yyyy-MM-dd HH:mm:ss; get_time
			// is not displayed.
			giveTimeView.setText(TimeToolKit.convertTimstampToDefaultTimeZone(item.getGet_time2(), "yyyy-MM-dd HH:mm:ss"));
			priceView.setText(item.getPrice());
			
			return convertView;
		}
		
	}
}
