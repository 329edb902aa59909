/*
 * Checks the rules the message kinds rest on by driving the send helpers and chat screens, then
 * reading what was left behind: the latest alert title, the latest toast, files on disk and the
 * message provider's list. setUp builds the same friend pair as the job tests but grants only
 * audio and camera permissions. myChatWithPeer is the shared check that nothing was queued, and
 * latestAlertTitle reads the title of the last dialog shown.
 */
package com.selsatec.chat.logic.chat_root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import app.config.AppComponents;
import app.config.AppConfig;
import app.sleeptimer.AudioDuration;
import app.upload.FileSendHelper;
import chat.shortvideo.FileCacheUtils;
import stubs.server.ChatStore;
import testsupport.Views;
import testsupport.Wait;

/**
 * The rules the message kinds rest on: size limits of files and short videos, the short-clip rules of
 * voice and video, the server's md5 check that spares a second upload, and a failed upload.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageKindsRuleTest {
    private final ChatStore db = ChatStore.get();
    private AppComponents app;
    private Activity host;
    private String me, peer;
    private ChatUsers users;

    @Before
    public void setUp() {
        users = new ChatUsers();
        db.makeFriends(users.me, users.peer);
        users.signInToIm();
        users.loadFriends();
        host = users.activity;
        app = users.app;
        me = users.me;
        peer = users.peer;
        // Only audio and camera are granted, as these tests cover voice and short-video recording
        // and no location.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        users.close();
    }


    private FriendChattingActivity openFriendChat() {
        return Robolectric.buildActivity(FriendChattingActivity.class, ActivityIntents.createFriendChattingIntent(host, peer)).setup().get();
    }

    /**
     * The provider's list for this peer; an empty list means no message was created or queued.
     */
    private ArrayList<?> myChatWithPeer() {
        return app.getMessagesProvider().getObservable(host, peer).getDataList();
    }

    private static String latestAlertTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown yet.
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    @Test
    public void aFileAboveTheSizeLimitIsRefusedBeforeAnyCopyOrUpload() throws Exception {
        FriendChattingActivity chat = openFriendChat();
        File huge = new File(chat.getCacheDir(), "huge.bin");
        try (RandomAccessFile f = new RandomAccessFile(huge, "rw")) {
            // setLength makes a sparse file exactly one byte over maxFileBytes without writing its
            // content.
            f.setLength(AppConfig.maxFileBytes + 1);
        }
        // the file picker page hands back the chosen document Uri, marked "used"
        Intent picked = new Intent().setData(Uri.fromFile(huge)).putExtra("used", "1");
        // The pick result is handed straight to FileSendHelper with request 1004, as the picker
        // page would return it.
        FileSendHelper.handleFilePickResult(chat, 1004, Activity.RESULT_OK, picked, 0, peer, null);
        ShadowLooper.idleMainLooper();

        assertEquals(Translator.translate(chat, "file_limit_title"), latestAlertTitle());
        assertTrue(myChatWithPeer().isEmpty());
    }

    @Test
    public void aShortVideoAboveItsLimitOrShorterThanOneSecondIsNotSent() throws Exception {
        FriendChattingActivity chat = openFriendChat();
        File big = new File(FileCacheUtils.getSaveDir(), "big.mp4");
        // The save directory is created first, since RandomAccessFile does not create missing
        // directories.
        big.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(AppConfig.maxShortVideoBytes + 1);
        }
        File clip = new File(FileCacheUtils.getSaveDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[1024]);

        // The oversized clip is confirmed in the dialog and must be refused with the size-limit
        // alert.
        recordShortVideo(chat, big, 5000L);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Translator.getString(chat, "short_video_file_limit_title"), latestAlertTitle());

        // 999 ms is one millisecond under one second, so the second clip must be refused with the
        // too-short toast.
        recordShortVideo(chat, clip, 999L);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Translator.getString(chat, "short_video_too_short_cancel"), ShadowToast.getTextOfLatestToast());

        assertTrue(myChatWithPeer().isEmpty());
        // The too-short clip's file is left on disk rather than deleted.
        assertTrue(clip.exists());
    }

    /** The plus menu's short video cell; the recorder (camera stand-in) hands back the clip. */
    private static void recordShortVideo(FriendChattingActivity chat, File clip, long durationMs) {
        Views.tapPlusItem(chat, R.id.friend_chatting_list_view_plusBtn, Translator.translate(chat, "chat_plus_short_video"));
        // The recorder's result carries only the path and duration; no reachedMaxRecordTime extra
        // is set.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("path", clip.getAbsolutePath()).putExtra("duration", durationMs));
    }


    @Test
    public void aHoldToTalkClipUnderOneSecondIsDroppedAndItsFileDeleted() {
        ChatStore.Group g = db.createGroup(me, "me");
        db.addMember(g, me, "me");
        db.addMember(g, peer, "peer");
        GroupChattingActivity chat = users.openGroupChat(g, "g");
        chat.findViewById(R.id.multi_chatting_list_view_sendVoiceBtn).performClick();
        View hold = chat.findViewById(R.id.multi_chatting_list_view_holdToTalkBtn);

        long t = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // An 800 ms hold is under one second, so the clip must be dropped.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        hold.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));

        assertEquals(Translator.translate(chat, "chat_voice_too_short"), ShadowToast.getTextOfLatestToast());
        String[] left = new File(AudioDuration.getVoiceDir(chat)).list();
        // list() returns null when the directory does not exist, which counts as no files left.
        assertEquals(0, left == null ? 0 : left.length);
        assertTrue(app.getGroupsMessagesProvider().getObservable(chat, g.gid).getDataList().isEmpty());
    }

    @Test
    public void aFileTheServerAlreadyHoldsIsSentWithoutUploadingItAgain() throws Exception {
        FriendChattingActivity chat = openFriendChat();
        File doc = new File(chat.getCacheDir(), "known.txt");
        byte[] content = "the same bytes again".getBytes();
        Files.write(doc.toPath(), content);
        String md5 = common.AppInfoUtils.getFileMd5(doc.getAbsolutePath());
        // The bytes are stored under "big/" + md5 first, so the server's md5 check finds them.
        db.putFile("big/" + md5, content);

        FileSendHelper.sendFileFromPath(chat, 0, peer, null, doc.getAbsolutePath());
        // Waits for the first message to reach secondary status 3.
        Wait.until(() -> !myChatWithPeer().isEmpty() && ((Message) myChatWithPeer().get(0)).getSendStatusSecondary() == 3);
        // No chunk 0 stored under the md5 shows that no chunk was uploaded.
        assertNull(db.file("chunk/" + md5 + "/0"));
        assertFalse(((Message) myChatWithPeer().get(0)).getSendStatus() == Message.SendStatus.sendFaild);
    }

    @Test
    public void anImageWhoseUploadFailsIsMarkedFailedAndOffersResend() {
        FriendChattingActivity chat = openFriendChat();
        // the picture was removed before the chat list could upload it
        PreviewAndSendActivity.sendImage(chat, peer, 0, "gone.jpg");
        Wait.until(() -> !myChatWithPeer().isEmpty() && ((Message) myChatWithPeer().get(0)).getSendStatus() == Message.SendStatus.sendFaild);

        ListView list = chat.findViewById(R.id.friend_chatting_list_view_listView);
        // The row view is built through the adapter and its content layout clicked; a failed
        // message must open the resend prompt.
        list.getAdapter().getView(0, null, list).findViewById(R.id.mv_chatcontent_main_layout).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(chat.getString(R.string.chat_resend_prompt_title), String.valueOf(shadowOf(prompt).getTitle()));
    }
}
