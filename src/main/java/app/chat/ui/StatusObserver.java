/*
 * Splits a String[] notification into uid, status and extra (indices 0, 1 and 2), then calls
 * onEnabled for status "1" or onDisabled for "0". Null payloads and any other status are ignored.
 */
package app.chat.ui;

import java.util.Observable;

import observer.MessageObserver;

public abstract class StatusObserver extends MessageObserver
{
	public StatusObserver()
	{}

	@Override
	public void update(Observable observable, Object object)
	{
		if(object != null)
		{
			String[] strings = (String[]) object;
			
			//状态为"1"或"0"时分别回调
			if("1".equals(strings[1]))
			{
				onEnabled(strings[0], strings[2]);
			}
			else if("0".equals(strings[1]))
			{
				onDisabled(strings[0], strings[2]);
			}
		}
	}
	
	protected abstract void onEnabled(String uid, String extra);
	protected abstract void onDisabled(String uid, String extra);
}
