/*
 * Reacts to a received-gift notification by running a gift initialisation task. Once the task
 * reports the local gift list, it shows a toast with the name and price of the gift whose id came
 * in the notification. The lookup runs in a nested Observer that is passed to the task together
 * with GiftManager's current gifts.
 */
package app.chat.ui;

import android.app.Activity;
import android.os.AsyncTask;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftManager;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

import observer.MessageObserver;

/**
 * <b>功能说明：</b><br>
 * 
 * 1) 接收到“礼物赠送“指令时的调用接口。<br>
 */
public class GiftReceivedObserver extends MessageObserver
{
	private Activity activity = null;
	
	public GiftReceivedObserver(Activity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void update(Observable observable, Object object)
	{
		// The payload must be an Object[] with the gift id string first and a GiftInPackageMeta
		// second; any other shape throws ClassCastException.
		Object[] infos = (Object[])object;
		final String giftId = (String)infos[0];
		GiftInPackageMeta gipm = (GiftInPackageMeta)infos[1];
		
		AsyncTask task = new GiftManager.GiftInitTask(activity).setSilent(false);
		
		Observer onGiftInitedObserver = new Observer()
        {
			@Override
			public void update(Observable observable, Object object)
			{
				GiftsMeta localGiftsMeta = (GiftsMeta)object;
				
				//遍历本地礼物数据列表找到匹配礼物id的数据
				Gift aGift = localGiftsMeta.getGift(giftId);
				// An id that is not in the local list shows nothing.
				if(aGift != null)
				{
					WidgetUtils.showToast(activity
							, MessageFormat.format(GiftReceivedObserver.this.activity.getString(R.string.chatting_gift_received_hint)
							, aGift.getGift_name(), aGift.getPrice())
							, WidgetUtils.ToastType.OK);
				}
			}
        };
        
        task.execute(GiftManager.getInstance()
        		.getGifts(false)
        		, onGiftInitedObserver);
	}
}
