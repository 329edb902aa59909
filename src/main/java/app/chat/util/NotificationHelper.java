package app.chat.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import factory.MediaRecorderFactory;

public abstract class NotificationHelper {

    /**
     * Every argument is passed through unchanged except the sound flag, which is derived from the
     * stored preference for this context.
     */
    public static NotificationManager buildNotificationManager(int defaultIconResId,
                                                               Context context, Intent contentIntent,
                                                               int notifyId, String title, String content, String tickerText,
                                                               boolean useDefaultIcon,
                                                               boolean useDefaultAlarmAudio, boolean useLightLed) {
        // The flag passed on is the inverse of the message-tone preference: it is true when
        // message tones are disabled and false when they are enabled.
        boolean all_sound_on = !PreferencesToolkits.isMessageToneEnabled(
                context);
        return MediaRecorderFactory.create(defaultIconResId, context, contentIntent, notifyId, title, content, tickerText, useDefaultIcon, useDefaultAlarmAudio, all_sound_on, useLightLed);
    }
}
