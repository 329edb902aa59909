/*
 * Offers the gift grid for sending a gift to friendUid. Tapping a cell reaches onGiftChosen
 * through the base class's item handler, which asks for confirmation and shows the price.
 * Confirming looks up the logged-in user and starts a SendGiftTask. Its success, not-enough-score
 * and fail callbacks each push the reported balance to the BalanceUpdater. On success it also
 * calls the abstract onGiftSent and then sends the gift through CallRecordHelper, whose observer
 * recomputes the balance from GiftManager and calls onGiftSelected.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.ui.CallRecordHelper;
import app.ui.GridPanelView;
import app.ui.GridPanelView.BaseGridAdapter;
import app.ui.GridPanelView.GridItem;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.mall.logic.score.RechargeActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 礼物赠送界面：选定礼物并确认后，发起礼物赠送。
 *
 */
public abstract class GiftForSendPager extends GiftViewPager
{
	/**
	 * Receives each balance shown after a send attempt; the send callbacks call it directly, so it
	 * must be non-null.
	 */
	private BalanceUpdater balanceUpdater;
	
	
	/**
	 * Uses the shared simple view-pager layout; the pages themselves are filled later by showGifts
	 * in the base class.
	 */
	public GiftForSendPager(Activity activity, String friendUid, BalanceUpdater balanceUpdater)
	{
		super(activity,friendUid, R.layout.widget_simple_viewpager
				, R.id.widget_simple_viewpager_layoutBottom
				, R.id.widget_simple_viewpager_viewPager);
		this.balanceUpdater = balanceUpdater;
	}


	@Override
	protected GridPanelView createGridAdapter(final Activity activity, ArrayList<GridItem> items)
	{
		// Each page is its own GridPanelView whose adapter is a SendGiftCell over that page's
		// slice of items, so every cell shows a price as well as name and image.
		GridPanelView gridPanel = new GridPanelView(activity, R.layout.chatting_gift_forsend_gridview
				, R.id.chatting_gift_forsend_gridview_id, R.layout.chatting_gift_forsend_gridview_item
				, R.id.chatting_gift_forsend_gridview_item_nameView, R.id.chatting_gift_forsend_gridview_item_imageView
				,items)
		{
			@Override
			protected BaseGridAdapter createAdapter(Activity ctx, int layout_id, int nameViewId
					, int imageViewId, ArrayList<GridItem> data)
			{
				SendGiftCell gridviewAdapter = new SendGiftCell(ctx
						, layout_id, nameViewId, imageViewId);
				gridviewAdapter.setData(data);
				return gridviewAdapter;
			}
		};
		
		return gridPanel;
	}

	@Override
	protected void onGiftChosen(final com.selsatec.chat.logic.chat_friend.gift.model.Gift gift)
	{
		// MessageFormat fills the hint's placeholder with the price; a numeric price is formatted
		// for the default locale, so 1200 may appear as 1,200.
		new AlertDialogs.AlertDialogBuilder(activity)
		.setTitle(R.string.general_prompt)
		.setMessage( MessageFormat.format(activity.getString(R.string.chatting_gift_before_send_hint),
				gift.getPrice()) )
		.setPositiveButton(R.string.general_yes, new ConfirmSendListener(this, gift)) 
		.setNegativeButton(activity.getString(R.string.general_no), null) 
		.show();
	}	
	
	
	/**
	 * Non-static inner class: besides the explicit pager and gift it reads activity, friendUid and
	 * balanceUpdater from the enclosing pager, and it keeps the gift chosen when the dialog was
	 * built.
	 */
	class ConfirmSendListener implements DialogInterface.OnClickListener { 
		final GiftForSendPager pager;
		final com.selsatec.chat.logic.chat_friend.gift.model.Gift gift;
		
		ConfirmSendListener(GiftForSendPager pager, com.selsatec.chat.logic.chat_friend.gift.model.Gift gift)
		{
			this.pager = pager;
			this.gift = gift;
		}
		
		@Override 
		public void onClick(DialogInterface dialog, int which)
		{
			// 获得当前登录用户的UID
			UserEntity loginUser = MyApplication.getApp(activity).getAppHelper().getCurrentUser();
			// Without a logged-in user no task starts, and only a warning toast is shown.
			if (loginUser != null)
			{
				String userUid = loginUser.getUser_uid();
				String giftIdent = gift.getGift_ident();

				// 发起礼物赠送业务
				new SendGiftTask(activity, userUid, friendUid, giftIdent).execute();
			}
			else
			{
				WidgetUtils.showToast(activity, activity.getString(R.string.chatting_gift_send_for_faild2), WidgetUtils.ToastType.WARN);
			}
    	} 

		
    	/**
    	 * Bridges GiftManager's send result to this pager: the superclass gets sender, recipient
    	 * and gift ident, and calls back one of the three methods below with the balance it
    	 * reports.
    	 */
    	private class SendGiftTask extends GiftManager.SendResultListener
    	{
    		SendGiftTask(Context ctx, String fromUid, String toUid, String giftIdent)
    		{
    			super(ctx, fromUid, toUid, giftIdent);
    		}

    		/**
    		 * Shared by all three outcomes, so the displayed balance follows the reported value
    		 * even when the send fails.
    		 */
    		private void updateBalance(int newBalance)
    		{
				// 同时更新当前界面的礼物余额显示
				balanceUpdater.setBalance(newBalance);
    		}

    		@Override
    		protected void onSuccess(int newBalance)
    		{
				// Order decides what the user sees last: toast and onGiftSent first, then the
				// reported balance, then CallRecordHelper sends the gift message, whose observer
				// may overwrite that balance.
				WidgetUtils.showToast(activity, MessageFormat.format(activity.getString(R.string.chatting_gift_after_send_hint)
						, gift.getGift_name()), WidgetUtils.ToastType.OK);
				// 通知礼物已送出
				pager.onGiftSent();
				
				// 更新界面上的礼物余额
				updateBalance(newBalance);
				
				// This observer is the only path from a successful send to onGiftSelected.
				CallRecordHelper.sendGift(activity, 0, friendUid
						, null, gift.getGift_ident()
						, new BalanceRefreshObserver());
    		}

    		@Override
    		protected void onNotEnoughScore(int newBalance)
    		{
				// 同时更新当前界面的礼物余额显示
				updateBalance(newBalance);
				
				// 余额不足提示
				new AlertDialogs.AlertDialogBuilder(activity)
				.setTitle(R.string.general_prompt)
				.setMessage(activity.getString(R.string.chatting_gift_send_for_score_not_enough))
				.setPositiveButton(R.string.general_yes, new RechargeClickListener()) 
				.setNegativeButton(activity.getString(R.string.general_no), null) 
				.show();
    		}

    		@Override
    		protected void onFail(int newBalance)
    		{
				// 同时更新当前界面的礼物余额显示
				updateBalance(newBalance);
				
				// Offers only an acknowledgement button; the failure text names the gift through
				// MessageFormat.
				new AlertDialogs.AlertDialogBuilder(activity)
				.setTitle(R.string.general_prompt)
				.setMessage(MessageFormat.format(activity.getString(R.string.chatting_gift_send_for_faild)
						, gift.getGift_name()))
				.setPositiveButton(R.string.general_got_it, null) 
				.show();
    		}

    		/**
    		 * Opens RechargeActivity for a result; the reply arrives in the hosting activity's
    		 * onActivityResult under request code 1003, so any handler there must check that code.
    		 */
    		class RechargeClickListener implements DialogInterface.OnClickListener { 
    			@Override 
    			public void onClick(DialogInterface dialog, int which)
    			{
    		         // 跳转到充值界面
    		         Intent intent = new Intent(activity, RechargeActivity.class);
    		         activity.startActivityForResult(intent, 1003);
    			} 
			}
    		
    		
    		/**
    		 * 礼物消息发出后，在本地扣减礼物余额，然后回调onGiftSelected。
    		 *
    		 */
    		class BalanceRefreshObserver implements Observer
    		{
				@Override
				public void update(Observable o, Object arg)
				{
					// Takes GiftManager's current balance minus the gift price, e.g. 500 and 120
					// give 380, replacing the balance onSuccess already set.
					int giftsTotalScores = GiftManager.getInstance().getBalance()-gift.getPrice();
					balanceUpdater.setBalance(giftsTotalScores);
    				// onGiftSelected is an empty hook in GiftViewPager unless a subclass overrides
    				// it.
    				onGiftSelected(gift);
				}
    		}
    	}
 	} 
	
	
    /**
     * 礼物成功送出后回调。
     */
    protected abstract void onGiftSent();
    
	
	
	/**
	 * 礼物网格界面单格适配器。
	 * 
	 */
	private class SendGiftCell extends BaseGridAdapter
	{
		/**
		 * Kept here because getView looks up the views by these ids on every call.
		 */
		protected final int nameViewId, imageViewId;

		public SendGiftCell(Activity ctx, int _layout_id, int nameViewId, int imageViewId)
		{
			super(ctx, _layout_id, nameViewId, imageViewId);
			this.nameViewId = nameViewId;
			this.imageViewId = imageViewId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{		
			// Inflates only when the grid passes no recycled view; every field is rebound below
			// either way, so a reused cell never keeps another gift's name, image or price.
			boolean forInit = convertView == null;
			GridItem item = (GridItem)items.get(position);
			com.selsatec.chat.logic.chat_friend.gift.model.Gift gip = (Gift)item.getValue();
			
			if(forInit)
				convertView = inflater.inflate(layoutId, null);
			
			TextView descView= (TextView) convertView.findViewById(nameViewId);
			ImageView imgView = (ImageView) convertView.findViewById(imageViewId);
			// The price view id is fixed to the forsend item layout, so this cell works only with
			// that layout.
			TextView priceView  = (TextView) convertView.findViewById(R.id.chatting_gift_forsend_gridview_item_priceView);
			
			descView.setText(gip.getGift_name());
			GiftsMeta.showGiftDrawable(context, imgView, gip.getRes_drawable_id());
			priceView.setText(String.valueOf(gip.getPrice()));
			
			return convertView;
		}
	}

}
