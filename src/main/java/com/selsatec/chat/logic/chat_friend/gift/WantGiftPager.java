/*
 * Shows a gift grid for asking friendUid for a gift. A tap goes straight to onGiftChosen with no
 * confirmation, which sends the request through CallRecordHelper. The observer passed with it
 * calls onGiftSelected, an empty hook in GiftViewPager unless overridden. Cells show name, image
 * and a fixed prompt line instead of a price.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.ui.CallRecordHelper;
import app.ui.GridPanelView;
import app.ui.GridPanelView.BaseGridAdapter;
import app.ui.GridPanelView.GridItem;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 对礼物的“想要”。
 *
 */
public class WantGiftPager extends GiftViewPager
{
	/**
	 * Same shared pager layout as the send pager; pages arrive later through showGifts.
	 */
	public WantGiftPager(Activity activity, String friendUid)
	{
		super(activity,  friendUid, R.layout.widget_simple_viewpager
				, R.id.widget_simple_viewpager_layoutBottom
				, R.id.widget_simple_viewpager_viewPager);
	}



	//--创建分页GridView内容
	@Override
	protected GridPanelView createGridAdapter(final Activity activity, ArrayList<GridItem> items)
	{
		// Each page is a GridPanelView over the forget_gridview layouts, with a WantGiftCell
		// adapter bound to that page's items.
		GridPanelView gridPanel = new GridPanelView(activity, R.layout.chatting_gift_forget_gridview
				, R.id.chatting_gift_forget_gridview_id, R.layout.chatting_gift_forget_gridview_item
				, R.id.chatting_gift_forget_gridview_item_nameView, R.id.chatting_gift_forget_gridview_item_imageView
				, items){
			@Override
			protected BaseGridAdapter createAdapter(Activity ctx, int layout_id, int nameViewId
					, int imageViewId, ArrayList<GridItem> data)
			{
				WantGiftCell gridviewAdapter = new WantGiftCell(ctx, layout_id, nameViewId, imageViewId);
				gridviewAdapter.setData(data);
				return gridviewAdapter;
			}
		};
		
		return gridPanel;
	}


	//--选定了Gift后的处理
	@Override
	protected void onGiftChosen(final Gift gift)
	{
		// Unlike sending, no balance is read or changed here; the request carries the gift ident,
		// and the observer keeps this gift for onGiftSelected.
		CallRecordHelper.requestGift(activity, 0, friendUid
				, null, gift.getGift_ident()
				, new Observer(){
					@Override
					public void update(Observable observable, Object data)
					{
						onGiftSelected(gift);
					}
				});
	}
	
	
	
	/**
	 * 礼物网格界面单格适配器。
	 * 
	 */
	private class WantGiftCell extends BaseGridAdapter
	{
		protected final int nameViewId, imageViewId;

		public WantGiftCell(Activity ctx, int _layout_id, int nameViewId, int imageViewId)
		{
			super(ctx, _layout_id, nameViewId, imageViewId);
			this.nameViewId = nameViewId;
			this.imageViewId = imageViewId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{		
			// Inflates only without a recycled view; name, image and prompt are rebound on every
			// call so a reused cell shows the right gift.
			boolean forInit = convertView == null;
			GridItem item = (GridItem)items.get(position);
			Gift gift = (Gift)item.getValue();
			
			if(forInit)
				convertView = inflater.inflate(layoutId, null);
			
			TextView descView= (TextView) convertView.findViewById(nameViewId);
			ImageView imgView = (ImageView) convertView.findViewById(imageViewId);
			TextView descView2= (TextView) convertView.findViewById(R.id.chatting_gift_forget_gridview_item_hintView);
			
			descView.setText(gift.getGift_name());
			GiftsMeta.showGiftDrawable(context, imgView, gift.getRes_drawable_id());
			// The prompt is a literal prefix joined to the gift name, not a string resource.
			descView2.setText("我想要 " + gift.getGift_name());
			
			return convertView;
		}
	}

}
