/*
 * Robolectric test that a meeting card loads its host's avatar over HTTP. It starts the REST
 * server, registers a host and stores a 16×16 PNG as that host's avatar file. It then binds a
 * detached card whose host avatar URL points at the server's download endpoint. bindHostAvatar
 * pumps the main looper until Glide replaces the placeholder drawable, and the test checks that
 * the bitmap shown matches the avatar view's layout size.
 */
package com.selsatec.chat.logic.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.selsatec.chat.R;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.config.AppConfig;
import stubs.server.ChatStore;
import stubs.server.RestServer;

/**
 * The meeting list card shows the host's avatar, fetched by Glide from the chat server's avatar
 * download URL (as the meeting list stores it), cropped to a circle.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingHostAvatarJobTest {

    @Test
    public void hostAvatarFromServerIsShownOnTheCard() throws Exception {
        // The REST server must run so Glide's request to the avatar URL reaches ChatStore's files.
        RestServer.start();
        ChatStore db = ChatStore.get();
        String hostUid = db.register("host-avatar-1@example.com", "pw123456", "Host", "1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The avatar is stored under "avatar/" plus the uid, the key the download URL is expected
        // to serve.
        db.putFile("avatar/" + hostUid, png.toByteArray());

        MeetingAdapter.MeetingViewHolder shown = bindHostAvatar(hostUid);
        // the server's image, cropped by Glide to the 32dp avatar view (the default avatar is 48px)
        assertEquals(shown.avatarView.getLayoutParams().width, bitmapOf(shown).getWidth());
        assertEquals(shown.avatarView.getLayoutParams().height, bitmapOf(shown).getHeight());
    }

    private static MeetingAdapter.MeetingViewHolder bindHostAvatar(String hostUid) throws InterruptedException {
        // A themed context lets the card layout resolve the app's theme attributes when inflated.
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        MeetingInfo meeting = new MeetingInfo();
        meeting.setMeetingName("weekly");
        meeting.setHostName("Host");
        // The URL is built with the same query parameters the meeting list stores, spelling
        // included.
        meeting.setHostAvatar(AppConfig.userAvatarDownloadUrl + "?action=ad&user_uid=" + hostUid + "&enforceDawnload=1");
        meeting.setStartTime(System.currentTimeMillis());
        meeting.setDuration(30);

        MeetingAdapter adapter = new MeetingAdapter(ctx, true);
        adapter.setMeetings(Collections.singletonList(meeting));
        MeetingAdapter.MeetingViewHolder holder = adapter.createViewHolder(new FrameLayout(ctx), 0);
        adapter.bindViewHolder(holder, 0);
        // Waits until the drawable differs from the one set at bind time, or 10 seconds pass;
        // idling delivers Glide's posted result and the sleep gives its background threads time.
        // On timeout the holder comes back with the placeholder, and bitmapOf's type check fails.
        Drawable placeholder = holder.avatarView.getDrawable();
        long end = System.currentTimeMillis() + 10000;
        while (holder.avatarView.getDrawable() == placeholder && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return holder;
    }

    private static Bitmap bitmapOf(MeetingAdapter.MeetingViewHolder holder) {
        Drawable d = holder.avatarView.getDrawable();
        // The message shows the actual drawable when it is not a bitmap.
        assertTrue(String.valueOf(d), d instanceof BitmapDrawable);
        return ((BitmapDrawable) d).getBitmap();
    }
}
