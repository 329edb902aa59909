/*
 * Exercises the Me tab against a local REST server and its ChatStore. setUp registers a fresh
 * user, installs it as the current user, opens MainActivity on the Me tab and keeps that
 * fragment's DartExecutor. Each test then acts as the Dart side through call() on the mine channel
 * and checks either the server's records, read directly from db, or the native pages the channel
 * opens. Pages opened this way are built by the test from the intents that MainActivity started.
 * Replies are judged by the success flag in their result maps.
 */
package com.selsatec.chat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.MainTabsJobTest;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.logic.profile.photo.ViewPhotoActivity;
import com.selsatec.chat.logic.profile.voice.PVoiceViewActivity;
import com.selsatec.chat.logic.profile.voice.VoiceUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import stubs.server.ChatStore;
import stubs.server.RestServer;
import testsupport.Wait;

/**
 * The Me tab: after sign-in the Me page's Dart side edits the profile and password,
 * uploads an avatar, album photos and voice introductions, lists and deletes them and reads the
 * wallet balance, all over the mine channel of MyFlutterFragment hosted by MainActivity; the album
 * and voice introduction pages it opens show a photo full size and play an introduction.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobTest {
    /**
     * Channel that every call() goes through.
     */
    private static final String MINE = "com.selsatec.chat/mine";
    private final ChatStore db = ChatStore.get();
    private String me;
    private MainActivity main;
    private DartExecutor dart;

    @Before
    public void setUp() {
        RestServer.start();
        // nanoTime in the address gives each test its own account in the shared ChatStore, so
        // registrations never collide.
        me = db.register("me" + System.nanoTime() + "@test.example", "secret", "me", "1");
        String token = db.issueToken(me);
        // The entity carries the uid, nickname and an issued token. Installing it as the current
        // user makes the app's REST calls act as this account.
        UserEntity u = new Gson().fromJson("{\"user_uid\":\"" + me + "\",\"nickname\":\"me\",\"token\":\"" + token + "\"}", UserEntity.class);
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        main = MainTabsJobTest.openMainAfterSignIn();
        // Clicking the Me tab and idling lets the fragment transaction attach MyFlutterFragment
        // before minePage looks for it.
        main.findViewById(R.id.main_tab_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dart = minePage(main).getFlutterEngine().getDartExecutor();
    }

    /**
     * MyFlutterFragment is nested, so it is searched among the child fragments of each top-level
     * fragment. If none is found it throws, which fails setUp.
     */
    private static MyFlutterFragment minePage(MainActivity main) {
        for (Fragment tab : main.getSupportFragmentManager().getFragments())
            for (Fragment f : tab.getChildFragmentManager().getFragments())
                if (f instanceof MyFlutterFragment) return (MyFlutterFragment) f;
        throw new AssertionError("Me page not shown");
    }

    /**
     * kv is a flat list of key/value pairs, for example call("m", "a", 1, "b", 2) sends {a=1,
     * b=2}; an odd length throws ArrayIndexOutOfBoundsException. It waits for the asynchronous
     * reply and fails with the reply's text unless the call succeeded.
     */
    private Object call(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        DartExecutor.DartReply r = dart.invokeFromDart(MINE, method, args);
        Wait.until(r::isAnswered);
        assertTrue(r.toString(), r.isSuccess());
        return r.result();
    }

    @SuppressWarnings("unchecked")
    private static boolean succeeded(Object reply) {
        return Boolean.TRUE.equals(((Map<String, Object>) reply).get("success"));
    }


    /**
     * Writes a 32 by 32 single-colour PNG to a temp file. The 32 px width is what
     * albumPhotoOpensFullSize checks for.
     */
    private static File picture(int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void profileAndPasswordChangesReachTheServer() {
        // sex is sent as the string "0" and stored as that same string.
        assertTrue(succeeded(call("updateUserProfile", "nickname", "Neo", "sex", "0")));
        assertTrue(succeeded(call("updateUserDesc", "userDesc", "about me")));
        assertTrue(succeeded(call("updateWhatsUp", "whatsUp", "busy")));
        ChatStore.User u = db.user(me);
        assertEquals("Neo", u.nickname);
        assertEquals("0", u.sex);
        assertEquals("about me", u.userDesc);
        assertEquals("busy", u.whatsUp);
        // A profile update also refreshes the in-memory current user, not just the server record.
        assertEquals("Neo", MyApplication.getInstance().getAppHelper().getCurrentUser().getNickname());

        // a wrong old password changes nothing and is not reported as done
        assertFalse(succeeded(call("updatePassword", "oldPassword", "wrong", "newPassword", "next")));
        assertTrue(db.checkPassword(u, "secret"));
        assertTrue(succeeded(call("updatePassword", "oldPassword", "secret", "newPassword", "next")));
        assertTrue(db.checkPassword(u, "next"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void avatarPhotosAndVoiceIntrosAreUploadedListedAndDeleted() throws Exception {
        // The reply's avatarUrl must contain the file name the server stored for the user.
        Map<String, Object> avatar = (Map<String, Object>) call("uploadAvatarFromPath", "path", picture(Color.RED).getPath());
        assertEquals(Boolean.TRUE, avatar.get("success"));
        String avatarFile = db.user(me).avatarFileName;
        assertNotNull(avatarFile);
        assertTrue(String.valueOf(avatar.get("avatarUrl")).contains(avatarFile));

        assertTrue(succeeded(call("uploadProfilePhotoFromPath", "path", picture(Color.BLUE).getPath())));
        List<Map<String, Object>> photos = (List<Map<String, Object>>) call("listProfilePhotos");
        assertEquals(1, photos.size());

        // The content is 2048 zero bytes; the duration is passed separately as 3000 ms.
        File voice = File.createTempFile("voice", ".amr");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write(new byte[2048]);
        }
        assertTrue(succeeded(call("uploadVoiceIntroFromPath", "path", voice.getPath(), "durationMs", 3000)));
        assertEquals(1, ((List<?>) call("listVoiceIntros")).size());

        Map<String, Object> photo = photos.get(0);
        // resType "0" selects photos. The checks after it show the photo list emptied while the
        // voice intro is kept.
        assertTrue(succeeded(call("deleteProfileMedia", "resourceId", photo.get("resourceId"),
                "fileName", photo.get("fileName"), "resType", "0")));
        assertTrue(((List<?>) call("listProfilePhotos")).isEmpty());
        assertEquals(1, ((List<?>) call("listVoiceIntros")).size());
    }

    @Test
    public void albumPhotoOpensFullSize() throws Exception {
        assertTrue(succeeded(call("uploadProfilePhotoFromPath", "path", picture(Color.BLUE).getPath())));
        // Clears earlier starts so the next intent read is the album page opened by
        // openPhotoAlbum.
        shadowOf(main).clearNextStartedActivities();
        call("openPhotoAlbum");
        PhotosViewActivity album = Robolectric.buildActivity(PhotosViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = album.findViewById(R.id.main_more_profile_photos_gridView);
        // The grid fills from an asynchronous load, so the test waits for its single uploaded
        // photo.
        Wait.until(() -> grid.getCount() == 1);
        // Clicking position 0 makes the album start ViewPhotoActivity, read back from the album's
        // started intents.
        grid.performItemClick(null, 0, 0);
        ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        ImageView photo = viewer.findViewById(R.id.image_view_imageView);
        // Waiting ends on either a drawable or a toast. A failed load then fails the width
        // assertion instead of timing out.
        Wait.until(() -> photo.getDrawable() != null || ShadowToast.getLatestToast() != null);
        // the uploaded 32 px picture (the stand-in bitmap decoder makes up 100 px ones for paths it cannot read)
        assertEquals(32, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void voiceIntroNotOnTheDeviceIsDownloadedAndPlayed() {
        // Every media source is reported as 3000 ms long, so playback can start on the downloaded
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The intro exists only on the server. The local file is shown absent before the tap, so
        // playing it requires a download.
        db.addResource(me, "1", "intro_3000.amr", new byte[20000]);
        shadowOf(main).clearNextStartedActivities();
        call("openVoiceIntro");
        PVoiceViewActivity page = Robolectric.buildActivity(PVoiceViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Local path is the voice directory prefix followed by the server file name.
        File local = new File(VoiceUtils.getVoiceDirPrefix(page) + "intro_3000.amr");
        assertFalse(local.exists());
        // The row exists only after the intro list loads, so the test waits for it before
        // clicking.
        Wait.until(() -> page.findViewById(R.id.main_more_profile_pvoice_gridview_item_voiceClickableMainFL) != null);
        page.findViewById(R.id.main_more_profile_pvoice_gridview_item_voiceClickableMainFL).performClick();
        // downloaded (with progress shown on the row), then played: the row shows the playing animation
        Wait.until(() -> ((ImageView) page.findViewById(R.id.main_more_profile_pvoice_gridview_item_playStatus_for_voice))
                .getDrawable() instanceof AnimationDrawable);
        // Length 20000 matches the server resource, showing the whole file was written locally.
        assertEquals(20000, local.length());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void walletBalanceIsReadFromTheServer() {
        // A deposit of 12.5 comes back as "12.50", two decimals. With USDT the only currency held,
        // total equals the usdt value.
        db.deposit(me, "USDT", "12.5");
        Map<String, Object> balance = (Map<String, Object>) call("getWalletBalance");
        assertEquals("12.50", balance.get("usdt"));
        assertEquals(balance.get("usdt"), balance.get("total"));
    }
}
