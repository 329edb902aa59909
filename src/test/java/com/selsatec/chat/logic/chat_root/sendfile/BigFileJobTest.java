/*
 * Runs a whole big-file download through the real BigFileViewerActivity against the stub REST
 * server. The static uploaded helper puts bytes on the server under their MD5, and BigFileRuleTest
 * reuses it. The test has the peer send a type 5 message whose body is FileMeta JSON, opens the
 * chat, taps the row, and builds the viewer from the intent the chat started. The viewer's single
 * button is clicked through download, pause, continue and open, while the app's shared
 * BigFileDownloadManager is polled for its paused and complete states.
 */
package com.selsatec.chat.logic.chat_root.sendfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.network.http.HttpUploader;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Random;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import app.config.AppConfig;
import testsupport.Views;
import testsupport.Wait;

/**
 * Large file download: the friend uploads a file to the REST server and sends it as a
 * file message; tapping it in the chat opens the file viewer, which downloads it, pauses and goes
 * on from where it stopped, then offers to open the complete file with another app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BigFileJobTest {
    /**
     * Fixture created in setUp and closed in tearDown after each test.
     */
    private ChatUsers u;

    @Before
    public void setUp() {
        u = new ChatUsers();
        u.db.makeFriends(u.me, u.peer);
        u.signInToIm();
        u.loadFriends();
        u.peerOnline();
    }

    @After
    public void tearDown() {
        u.close();
    }

    /** The friend's app uploads the bytes (as one chunk) and returns their md5. */
    public static String uploaded(byte[] content) throws Exception {
        // The bytes go to a temp file first, since HttpUploader is given a file path.
        File f = File.createTempFile("upload", ".bin");
        Files.write(f.toPath(), content);
        // Hex MD5 of the whole content: BigInteger(1, digest) reads the digest as a positive
        // number, and %032x keeps the leading zeros that would otherwise be dropped.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        HashMap<String, String> params = new HashMap<>();
        params.put("file_md5", md5);
        // The whole file is declared as chunk 0 of a count of 1, so it goes up in a single
        // request.
        params.put("chunk_index", "0");
        params.put("chunk_count", "1");
        // The upload must report success, or the test fails here before any message is sent.
        assertTrue(HttpUploader.upload(AppConfig.bigFileUploadUrl, md5, f.getAbsolutePath(), params));
        return md5;
    }

    @Test
    public void aReceivedFileIsDownloadedPausedResumedAndOpened() throws Exception {
        // 3 MiB (3 * 1024 * 1024 bytes) from the fixed seed 11, so each run uses the same content
        // and the final comparison is against known bytes.
        byte[] content = new byte[3 * 1024 * 1024];
        new Random(11).nextBytes(content);
        String md5 = uploaded(content);
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(5);
        // FileMeta carries the file name, the MD5 under which it was uploaded, and the byte
        // length.
        body.setM(new Gson().toJson(new FileMeta("minutes.pdf", md5, content.length, null)));
        u.peerSends(body, 3);

        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup().get();
        ListView list = chat.findViewById(R.id.friend_chatting_list_view_listView);
        // The peer's message must reach the list before its row can be tapped.
        Wait.until(() -> list.getAdapter().getCount() == 1);
        Views.tap(Views.row(list, 0).findViewById(R.id.mv_chatcontent_main_layout));
        // Tapping the row starts the viewer; the test builds the viewer from that captured intent.
        Intent opened = shadowOf(chat).getNextStartedActivity();
        BigFileViewerActivity page = Robolectric.buildActivity(BigFileViewerActivity.class, opened).setup().get();
        Button opr = page.findViewById(R.id.big_file_viewer_activity_oprBtn);
        BigFileDownloadManager bfdm = MyApplication.getInstance().getAppHelper().getBigFileDownloadManager();
        assertEquals(Translator.translate(page, "file_download_action"), opr.getText().toString());

        // The first click starts the download and the second pauses it; the test relies on the
        // pause arriving before all 3 MiB are fetched.
        opr.performClick();
        opr.performClick();
        Wait.until(() -> Translator.translate(page, "file_continue_download").equals(opr.getText().toString()));
        assertTrue(bfdm.isPaused());

        // A third click resumes; the download must reach FILE_COMPLETE and the button must change
        // to the open label.
        opr.performClick();
        Wait.until(() -> bfdm.getFileStatus() == BigFileDownloadManager.FileStatus.FILE_COMPLETE);
        Wait.until(() -> Translator.translate(page, "file_open_action").equals(opr.getText().toString()));
        // The file is saved under the directory the intent carries as __fileDir__, with its
        // original name, and must equal the uploaded bytes after the pause and resume.
        File local = new File(opened.getStringExtra("__fileDir__"), "minutes.pdf");
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));

        // When the file is complete the button starts an ACTION_VIEW intent with type
        // application/pdf, matching the .pdf name.
        opr.performClick();
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }
}
