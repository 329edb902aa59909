/*
 * Three tests drive the short-video player page from three entry points: the group media page, a
 * direct play intent for a missing file, and a video message tapped in a friend chat. Playback
 * never decodes real video, because ShadowMediaPlayer supplies each clip's length, either per data
 * source or from a provider for every source. Each test first captures the intent the entry page
 * started with getNextStartedActivity and then builds the player page from it. The page's state is
 * read from two views: the continue-play icon, shown while paused, and the no-video layout, shown
 * when the clip cannot be played.
 */
package com.selsatec.android.shortvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.sendfile.BigFileJobTest;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.GroupMediaFlutterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.chat.util.ActivityIntents;
import chat.shortvideo.FileCacheUtils;
import testsupport.Views;
import testsupport.Wait;

/**
 * Short-video playback: a received short video already saved in the video cache, played
 * from the group's media page: the player page opens and plays it (the decoder is the device's:
 * Robolectric's media player stands in, told the clip's length), a tap pauses, a tap goes on, and
 * leaving the page pauses it; a received clip not yet saved, tapped in the chat, is downloaded by
 * the player page first; a clip that is not there is shown as unplayable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ShortVideoPlayJobTest {
    /**
     * Plain activity rebuilt before each test; it is used only as the Context for building
     * intents.
     */
    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs every task queued on the main looper, so work the pages post, such as starting an
     * activity after a channel call, has happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSavedClipPlaysFromTheGroupMediaPageAndPausesAndGoesOn() throws Exception {
        // The file goes straight into the cache root under the same name the playVideo call passes
        // below; its bytes only make the file exist, since the shadow player does not read them.
        File clip = new File(FileCacheUtils.getCacheRoot() + "clip_5.mp4");
        Files.write(clip.toPath(), new byte[2048]);
        // MediaInfo(5000, 0) gives a 5000 ms duration with no preparation delay; it is keyed by
        // the clip's absolute path, so it only applies if the player sets exactly that path as its
        // data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));

        GroupMediaFlutterActivity media = Robolectric.buildActivity(GroupMediaFlutterActivity.class,
                GroupMediaFlutterActivity.createIntent(host, "1001", null)).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("fileName", "clip_5.mp4");
        args.put("fileMd5", "00112233445566778899aabbccddeeff");
        // Stands in for the Dart side calling playVideo on the group media channel; the fileName
        // must match the file written above for the page to find a saved clip.
        media.getFlutterEngine().getDartExecutor().invokeFromDart("com.selsatec.chat/groupmedia", "playVideo", args);
        idle();
        Intent play = shadowOf(media).getNextStartedActivity();
        assertEquals(ShortVideoPlayerActivity.class.getName(), play.getComponent().getClassName());

        // The controller is kept rather than just the activity, so the test can drive the pause
        // lifecycle step at the end.
        ActivityController<ShortVideoPlayerActivity> ctl = Robolectric.buildActivity(ShortVideoPlayerActivity.class, play).setup();
        ShortVideoPlayerActivity page = ctl.get();
        idle();
        View cont = page.findViewById(R.id.common_short_video_player_ac_continuePlayImageView);
        // A hidden continue icon means the clip is playing, and a hidden no-video layout means the
        // file was found; the non-empty duration text comes from the 5000 ms registered above.
        assertEquals(View.GONE, cont.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.common_short_video_player_ac_noVideoLL).getVisibility());
        assertFalse(((TextView) page.findViewById(R.id.common_short_video_player_ac_videoDurationView)).getText().toString().isEmpty());

        // Tapping the video pauses, which shows the continue icon, and clicking that icon resumes
        // and hides it again.
        Views.tap(page.findViewById(R.id.common_short_video_player_ac_videoView));
        assertEquals(View.VISIBLE, cont.getVisibility());
        cont.performClick();
        assertEquals(View.GONE, cont.getVisibility());
        // Moving the page through onPause must pause playback, and the icon reappearing is how the
        // test sees that.
        ctl.pause();
        assertEquals(View.VISIBLE, cont.getVisibility());
    }

    @Test
    public void aClipThatIsNotThereShowsThatItCannotBePlayed() {
        // The play intent is built directly with a path under the cache root that was never
        // written, skipping any entry page.
        ShortVideoPlayerActivity page = Robolectric.buildActivity(ShortVideoPlayerActivity.class,
                video.VideoPlayerIntents.createPlayIntent(host, FileCacheUtils.getCacheRoot() + "missing.mp4", FileCacheUtils.getCacheRoot())).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.common_short_video_player_ac_noVideoLL).getVisibility());
        assertEquals(page.getString(R.string.widgets_short_video_play_failed),
                ((TextView) page.findViewById(R.id.common_short_video_player_ac_viewHintText)).getText().toString());
    }

    @Test
    public void aReceivedClipTappedInTheChatIsDownloadedThenPlayed() throws Exception {
        ChatUsers u = new ChatUsers();
        try {
            u.db.makeFriends(u.me, u.peer);
            u.signInToIm();
            u.loadFriends();
            u.peerOnline();
            // 200 KiB of pseudo-random bytes from a fixed seed, so every run uploads the same
            // content; the value uploaded returns is carried as the md5 in the FileMeta sent
            // below.
            byte[] content = new byte[200 * 1024];
            new java.util.Random(5).nextBytes(content);
            String md5 = BigFileJobTest.uploaded(content);
            MsgBodyRoot body = new MsgBodyRoot();
            body.setTy(6);
            body.setM(new Gson().toJson(new FileMeta("beach_4.mp4", md5, content.length, null)));
            u.peerSends(body, 3);
            // A provider rather than a per-path entry, because the downloaded file's path is
            // chosen by the page; every data source then reports 4000 ms.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));

            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup().get();
            ListView list = chat.findViewById(R.id.friend_chatting_list_view_listView);
            // The peer's message arrives asynchronously over the IM connection, so the test polls
            // until the list holds its single row.
            Wait.until(() -> list.getAdapter().getCount() == 1);
            Views.tap(Views.row(list, 0).findViewById(R.id.mv_chatcontent_main_layout));
            Intent play = shadowOf(chat).getNextStartedActivity();
            assertEquals(ShortVideoPlayerActivity.class.getName(), play.getComponent().getClassName());

            ShortVideoPlayerActivity page = Robolectric.buildActivity(ShortVideoPlayerActivity.class, play).setup().get();
            View cont = page.findViewById(R.id.common_short_video_player_ac_continuePlayImageView);
            // The continue icon hides only once playback starts, which here comes after the
            // download, so the wait covers both steps; the byte comparison then shows the page
            // saved the clip into the video cache dir under its message name.
            Wait.until(() -> cont.getVisibility() == View.GONE);
            assertEquals(View.GONE, page.findViewById(R.id.common_short_video_player_ac_noVideoLL).getVisibility());
            assertArrayEquals(content, Files.readAllBytes(new File(FileCacheUtils.getVideoCacheDir() + "beach_4.mp4").toPath()));
        } finally {
            // Runs even when an assertion fails, so the users and connections set up by ChatUsers
            // do not leak into later tests.
            u.close();
        }
    }
}
