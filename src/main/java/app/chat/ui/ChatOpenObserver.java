/*
 * Observer that takes a user id string and opens the friend chat screen with voice for it in the
 * held activity, doing nothing when the activity is null.
 */
package app.chat.ui;

import android.app.Activity;

import java.util.Observable;

import observer.MessageObserver;

import app.chat.util.ActivityIntents;

public class ChatOpenObserver extends MessageObserver
{
	private Activity activity = null; 

	public ChatOpenObserver(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void update(Observable observable, Object object)
	{
		final String A_UID = (String) object;
		if(activity != null)
		{
			activity.startActivity(ActivityIntents.createFriendChattingWithVoiceIntent(activity, A_UID, true,System.currentTimeMillis()));
		}
	}
}
