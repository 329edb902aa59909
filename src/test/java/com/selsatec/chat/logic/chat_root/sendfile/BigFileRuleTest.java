/*
 * Exercises BigFileViewerActivity's edge cases with no chat involved. setUp starts the stub REST
 * server, registers a fresh user, sets it as current user with a server-issued token, and builds a
 * plain host activity to launch the viewer from. Each test writes a local file in the upload
 * directory, or writes none, then opens the viewer for a given name, MD5 and length. It then
 * checks the progress bar, the hint text, the button label and the app's shared
 * BigFileDownloadManager.
 */
package com.selsatec.chat.logic.chat_root.sendfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import app.upload.UploadPaths;
import stubs.server.ChatStore;
import stubs.server.RestServer;
import testsupport.Wait;

/**
 * The file viewer's download rules: a partly downloaded file goes on from its length, a local
 * file longer than the message says is refused, a file the server does not have shows the error.
 */
@RunWith(RobolectricTestRunner.class)
public class BigFileRuleTest {
    private Activity host;
    /**
     * The app helper's download manager, the same one the viewer uses, so tests can read its
     * status.
     */
    private BigFileDownloadManager bfdm;

    @Before
    public void setUp() {
        RestServer.start();
        ChatStore db = ChatStore.get();
        // System.nanoTime makes the email differ on each run, so registering does not clash with a
        // user already in the store.
        String me = db.register("me" + System.nanoTime() + "@test.example", "secret", "me", "1");
        // The user is built from JSON with only uid, nickname and token set.
        MyApplication.getInstance().getAppHelper().setCurrentUser(new Gson().fromJson("{\"user_uid\":\"" + me
                + "\",\"nickname\":\"me\",\"token\":\"" + db.issueToken(me) + "\"}", UserEntity.class));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        bfdm = MyApplication.getInstance().getAppHelper().getBigFileDownloadManager();
    }

    /** Opens the viewer for a received file, as the group media page and the chat do. */
    private BigFileViewerActivity open(String name, String md5, long length) {
        // The directory passed is the parent of the upload path for this name, the same place
        // local() points to, so files a test writes are the ones the viewer finds.
        return Robolectric.buildActivity(BigFileViewerActivity.class, ActivityIntents.createBigFileViewerIntent(host, name,
                new File(UploadPaths.getUploadDirPathSlash() + name).getParent(), md5, length, true)).setup().get();
    }

    private static File local(String name) {
        return new File(UploadPaths.getUploadDirPathSlash() + name);
    }

    /**
     * Returns the hint only while it is visible; null means no message is shown, and tests wait on
     * that.
     */
    private static String hint(Activity page) {
        TextView v = page.findViewById(R.id.big_file_viewer_activity_hintView);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void aPartDownloadGoesOnFromItsLength() throws Exception {
        // 900 KiB go to the server and the first 300 KiB are already on disk: 300 / 900 is one
        // third, so the bar starts at 33.
        byte[] content = new byte[900 * 1024];
        new Random(3).nextBytes(content);
        String md5 = BigFileJobTest.uploaded(content);
        File f = local("part.zip");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Arrays.copyOf(content, 300 * 1024));

        BigFileViewerActivity page = open("part.zip", md5, content.length);
        ProgressBar bar = page.findViewById(R.id.big_file_viewer_activity_downloadbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(33, bar.getProgress());
        Button opr = page.findViewById(R.id.big_file_viewer_activity_oprBtn);
        opr.performClick();
        Wait.until(() -> bfdm.getFileStatus() == BigFileDownloadManager.FileStatus.FILE_COMPLETE);
        // After the download the local file must equal the whole upload byte for byte.
        assertArrayEquals(content, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void aLocalFileLongerThanTheMessageSaysIsNotDownloaded() throws Exception {
        File f = local("long.txt");
        f.getParentFile().mkdirs();
        // 500 bytes on disk against a message length of 100.
        Files.write(f.toPath(), new byte[500]);
        BigFileViewerActivity page = open("long.txt", "0123456789abcdef0123456789abcdef", 100);
        ((Button) page.findViewById(R.id.big_file_viewer_activity_oprBtn)).performClick();
        // The click only shows the size error: no task is started for this MD5, and the file keeps
        // its 500 bytes.
        assertEquals(Translator.translate(page, "file_size_error"), hint(page));
        assertFalse(bfdm.isCurrentTask("0123456789abcdef0123456789abcdef"));
        assertEquals(500, f.length());
    }

    @Test
    public void aFileTheServerDoesNotHaveShowsTheErrorAndCanBeTriedAgain() {
        // This MD5 was never uploaded to the stub server, so the download fails; the error hint
        // appears and the button goes back to its download label for another try.
        BigFileViewerActivity page = open("gone.doc", "ffffffffffffffffffffffffffffffff", 4096);
        Button opr = page.findViewById(R.id.big_file_viewer_activity_oprBtn);
        opr.performClick();
        Wait.until(() -> hint(page) != null);
        assertEquals(Translator.translate(page, "file_download_error"), hint(page));
        assertEquals(Translator.translate(page, "file_download_action"), opr.getText().toString());
    }
}
