package app.chat.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import factory.NotificationFactory;

public abstract class NotificationHelper {

    /**
     * Every argument is passed through unchanged except the sound flag, which is derived from the
     * stored preference for this context.
     */
    public static NotificationManager buildNotificationManager(int notifyId,
                                                               Context context, Intent contentIntent,
                                                               int iconResId, String tickerText, String title, String content,
                                                               boolean useDefaultIcon,
                                                               boolean useDefaultAlarmAudio, boolean useLightLed) {
        // The flag passed on is the inverse of the message-tone preference: it is true when
        // message tones are disabled and false when they are enabled.
        boolean all_sound_on = !PreferencesToolkits.isMessageToneEnabled(
                context);
        return NotificationFactory.create(notifyId, context, contentIntent, iconResId, tickerText, title, content, useDefaultIcon, useDefaultAlarmAudio, all_sound_on, useLightLed);
    }
}
