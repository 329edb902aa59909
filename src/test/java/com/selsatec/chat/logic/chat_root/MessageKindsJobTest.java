/*
 * Drives each message kind end to end through the real chat screens under Robolectric, with a
 * second signed-in IM client acting as the peer. setUp builds a ChatUsers pair, makes them
 * friends, signs in, loads the friend list and marks the peer online, then copies its fields;
 * peerGot is the list the peer client fills, and peerMessage/find poll it. Each sending test taps
 * the chat's "+" or voice controls, hands results between pages by hand, waits for the peer to
 * receive a message of the expected type, and compares the downloaded bytes with the local file.
 * The last test runs the other way: peerSends pushes six messages, and each list row is tapped to
 * check which viewer opens.
 */
package com.selsatec.chat.logic.chat_root;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.android.shortvideo.ShortVideoRecordActivity;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.MeetingMessage;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.selsatec.chat.logic.chat_root.sendimg.ChatImageBrowserActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.ViewLocationActivity;
import com.selsatec.chat.logic.main.FriendInfoFlutterActivity;
import com.selsatec.chat.logic.main.GroupInviteFlutterActivity;
import com.selsatec.chat.logic.meeting.MeetingFlutterActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.GetLocationActivity;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import app.chat.paste.FileDownloader;
import filepicker.FilePickerActivity;
import io.flutter.embedding.android.FlutterActivity;
import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import app.config.AppComponents;
import app.config.AppConfig;
import chat.shortvideo.FileCacheUtils;
import common.AppInfoUtils;
import location.LocationUtils;
import app.sleeptimer.AudioDuration;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import stubs.server.ChatStore;
import testsupport.Views;
import testsupport.Wait;
import testsupport.LocalBroadcasts;

/**
 * Message kinds sent from the chat screens as the app opens them (ActivityIntents), through the IM and
 * REST replacements, with a second IM client as the other user: voice, image, file, short video,
 * location, contact card; then a received message of each kind opened from the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MessageKindsJobTest {
    /**
     * ChatStore.get() is a shared store for every test in the run, so registered users and stored
     * files stay; names built from System.nanoTime() below keep them distinct.
     */
    private final ChatStore db = ChatStore.get();
    private AppComponents app;
    private Activity host;
    private ImClient other;
    private String me, peer;
    /** what the other user's client received: {from, dataContent, typeu} */
    private List<String[]> peerGot;
    private ChatUsers users;

    @Before
    public void setUp() {
        // Broadcasts are cleared before the users are built, so none from an earlier test reach
        // this one.
        LocalBroadcasts.reset();
        users = new ChatUsers();
        // The friendship is stored before signing in and loading friends, so the loaded friend
        // list already contains the peer.
        db.makeFriends(users.me, users.peer);
        users.signInToIm();
        users.loadFriends();
        users.peerOnline();
        host = users.activity;
        app = users.app;
        me = users.me;
        peer = users.peer;
        other = users.other;
        peerGot = users.got;
        // The recorder, camera and location flows check these permissions; granting them up front
        // lets the tests go past the permission request.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // Closes the users' sessions after each test, including the peer's IM client.
        users.close();
    }

    // ------------------------------------------------------------------ helpers


    private FriendChattingActivity openFriendChat() {
        // The intent comes from the same ActivityIntents factory the app uses; setup() takes the
        // activity through create, start and resume.
        return Robolectric.buildActivity(FriendChattingActivity.class, ActivityIntents.createFriendChattingIntent(host, peer)).setup().get();
    }

    /** The other user's first received chat message of this message type (MsgBodyRoot json). */
    private MsgBodyRoot peerMessage(int msgType) {
        // Wait.until polls until the lambda returns true; find is called again afterwards because
        // the lambda's result is not kept.
        Wait.until(() -> find(msgType) != null);
        return find(msgType);
    }

    private MsgBodyRoot find(int msgType) {
        for (String[] d : peerGot) {
            // Only entries whose third field is "3" or "45" are parsed as chat bodies; every other
            // entry is skipped.
            if (!"3".equals(d[2]) && !"45".equals(d[2])) continue;
            // The body JSON is parsed for each entry, and the first entry in arrival order with
            // the matching ty is returned.
            MsgBodyRoot b = new Gson().fromJson(d[1], MsgBodyRoot.class);
            if (b.getTy() == msgType) return b;
        }
        // Returning null while nothing matches is what keeps peerMessage's wait polling.
        return null;
    }

    /** Taps a cell of the chat's "+" tool box by its label. */
    private static void tapPlusItem(Activity chat, int plusButtonId, String labelKey) {
        // The label key is translated first, so the cell is found by the text actually shown in
        // the current locale.
        Views.tapPlusItem(chat, plusButtonId, Translator.translate(chat, labelKey));
    }


    /** What the other user downloads for a file name the message carries. */
    private static byte[] download(String url) throws Exception {
        // A plain HTTP GET; any status other than 200 fails the test before the body is read.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo copies until end of stream, so the whole file body is returned.
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static File pngFile(String name) throws Exception {
        // A 40x30 bitmap filled with one colour gives a small, valid image; PNG is lossless, so
        // the quality argument 100 has no effect.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 40, 40));
        // Written to the app's cache directory under the given name; a second call with the same
        // name overwrites the file.
        File f = new File(MyApplication.getInstance().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    // ------------------------------------------------------------------ jobs

    /** Hold-to-talk in a group chat records (microphone stand-in), uploads and sends a voice message. */
    @Test
    public void holdToTalkSendsAVoiceMessageThePeerCanDownload() throws Exception {
        // The group holds both users, so the voice message recorded in it reaches the peer's
        // client.
        ChatStore.Group g = db.createGroup(me, "me");
        db.addMember(g, me, "me");
        db.addMember(g, peer, "peer");
        GroupChattingActivity chat = users.openGroupChat(g, "g");

        // Tapping the voice button switches the input row to voice mode: the text field is hidden
        // and the hold-to-talk button is shown.
        Views.tap(chat.findViewById(R.id.multi_chatting_list_view_sendVoiceBtn));
        assertFalse(chat.findViewById(R.id.multi_chatting_list_view_msgEdit).isShown());
        View hold = chat.findViewById(R.id.multi_chatting_list_view_holdToTalkBtn);
        assertTrue(hold.isShown());
        long t = SystemClock.uptimeMillis();
        // Both touch events share the down time t, and idling the main looper for 3 seconds moves
        // the clock between them, so the recording lasts about 3 seconds.
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        hold.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));

        MsgBodyRoot got = peerMessage(2);
        // The message content is the voice file's name; getDuration turns it into whole seconds,
        // so the 3-second hold gives 3.
        assertEquals(3, AudioDuration.getDuration(got.getM()));
        // The voice file is looked up in the chat's voice directory under that name, and its bytes
        // must equal what the download URL serves.
        byte[] local = Files.readAllBytes(new File(AudioDuration.getVoiceDir(chat), got.getM()).toPath());
        assertArrayEquals(local, download(FileDownloader.buildDownloadUrl(chat, got.getM(), false)));
    }

    /** Album -> preview page -> send: the image is uploaded and the peer gets an image message. */
    @Test
    public void anAlbumImageIsPreviewedSentAndDownloadable() throws Exception {
        FriendChattingActivity chat = openFriendChat();
        tapPlusItem(chat, R.id.friend_chatting_list_view_plusBtn, "chat_plus_photo");
        // The photo cell starts ACTION_PICK for a result; the test answers it with a file Uri of a
        // generated PNG, as a gallery would.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pngFile("album.png"))));

        // After the pick, the chat starts the preview page as a normal activity rather than for a
        // result.
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(PreviewAndSendActivity.class.getName(), preview.getComponent().getClassName());
        PreviewAndSendActivity page = Robolectric.buildActivity(PreviewAndSendActivity.class, preview).setup().get();
        // The send button is clicked only once the preview's ImageView has a drawable, that is,
        // once the picked image has been loaded.
        Wait.until(() -> ((android.widget.ImageView) page.findViewById(R.id.image_view_imageView)).getDrawable() != null);
        // The right title button sends the image and finishes the page.
        page.getRightButton().performClick();
        assertTrue(page.isFinishing());

        MsgBodyRoot got = peerMessage(1);
        // The sent copy is read from FileDownloader's base directory under the name the message
        // carries.
        byte[] local = Files.readAllBytes(new File(FileDownloader.getBaseDir(), got.getM()).toPath());
        assertArrayEquals(local, download(FileDownloader.buildDownloadUrl(chat, got.getM(), false)));
    }

    /** File picker -> md5 check at the REST server -> chunked upload -> the peer gets a file message. */
    @Test
    public void aPickedFileIsUploadedInChunksAndSent() throws Exception {
        FriendChattingActivity chat = openFriendChat();
        tapPlusItem(chat, R.id.friend_chatting_list_view_plusBtn, "chat_plus_file");
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // Asserted request code 1004; the chat's result handler is fed later with the same intent.
        assertEquals(1004, pick.requestCode);
        File report = new File(MyApplication.getInstance().getCacheDir(), "report.pdf");
        // 700 KiB of random bytes from the fixed seed 7, so the content is identical on every run
        // and byte comparison is exact.
        byte[] content = new byte[700 * 1024];
        new java.util.Random(7).nextBytes(content);
        Files.write(report.toPath(), content);
        // the picker page hands over to the system's document chooser (a device page), which returns the document
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup().get();
        // The picker page in turn starts ACTION_OPEN_DOCUMENT for a result.
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The picker finishes after receiving the document; Robolectric does not pass its result
        // back to the chat, so the result code and intent are forwarded by hand.
        assertTrue(picker.isFinishing());
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // A type 5 message's content is FileMeta JSON carrying the name, length and md5 used
        // below.
        FileMeta got = FileMeta.fromJSON(peerMessage(5).getM());
        assertEquals("report.pdf", got.getFileName());
        assertEquals(content.length, got.getFileLength());
        // Big files are fetched by md5 from the big-file download URL, not by name.
        assertArrayEquals(content, download(AppConfig.bigFileDownloadUrl + "?file_md5=" + got.getFileMd5()));
    }

    /** The short-video recorder (camera stand-in: hands back a clip) -> confirm -> upload -> video message. */
    @Test
    public void aRecordedShortVideoIsConfirmedUploadedAndSent() throws Exception {
        FriendChattingActivity chat = openFriendChat();
        tapPlusItem(chat, R.id.friend_chatting_list_view_plusBtn, "chat_plus_short_video");
        ShadowActivity.IntentForResult rec = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(1006, rec.requestCode);
        assertEquals(ShortVideoRecordActivity.class.getName(), rec.intent.getComponent().getClassName());
        // The clip is written into the directory the chat passed to the recorder in "__saveDir__",
        // as the recorder would save it.
        File clip = new File(rec.intent.getStringExtra("__saveDir__"), "shortvideo_1.mp4");
        byte[] content = new byte[300 * 1024];
        new java.util.Random(9).nextBytes(content);
        Files.write(clip.toPath(), content);
        // the clip's first frame, as the decoder (a device) reads it from the renamed file
        String renamed = clip.getParent() + "/" + FileCacheUtils.getShortVideoFileName(4000, AppInfoUtils.getFileMd5(clip.getAbsolutePath()));
        ShadowMediaMetadataRetriever.addFrame(renamed, 0, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        // The result carries the clip path, its duration in milliseconds, and reachedMaxRecordTime
        // false.
        shadowOf(chat).receiveResult(rec.intent, Activity.RESULT_OK, new Intent().putExtra("path", clip.getAbsolutePath())
                .putExtra("duration", 4000L).putExtra("reachedMaxRecordTime", false));

        // The chat asks for confirmation in an AlertDialog; the positive button starts the upload
        // and send.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        FileMeta got = FileMeta.fromJSON(peerMessage(6).getM());
        // The video's file name encodes its duration: 4000 ms is read back as 4 seconds.
        assertEquals(4, AudioDuration.getDuration(got.getFileName()));
        assertEquals(content.length, got.getFileLength());
        assertArrayEquals(content, download(AppConfig.bigFileDownloadUrl + "?file_md5=" + got.getFileMd5()));
        // The first frame registered above must have been saved as a non-empty image in the
        // first-frame directory.
        assertTrue(new File(FileCacheUtils.getFirstFrameDir() + FileCacheUtils.getFirstFrameFileName(got.getFileName())).length() > 0);
    }

    /** Locate (device fix), POI list from the map search stand-in, send the chosen place as a location card. */
    @Test
    public void theCurrentPlaceIsPickedFromThePoiListAndSent() throws Exception {
        // The GPS provider is enabled and the fix is simulated before the chat opens, so the
        // location page finds a last known position at once.
        LocationManager lm = (LocationManager) MyApplication.getInstance().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);

        FriendChattingActivity chat = openFriendChat();
        tapPlusItem(chat, R.id.friend_chatting_list_view_plusBtn, "chat_plus_location");
        // Asserted request code 1015; the location page is built from the very intent the chat
        // started.
        ShadowActivity.IntentForResult req = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(1015, req.requestCode);
        GetLocationActivity page = Robolectric.buildActivity(GetLocationActivity.class, req.intent).setup().get();
        View send = page.findViewById(R.id.widget_title_right_generalBtn);
        // The send button is clicked only after the page has enabled it.
        Wait.until(send::isEnabled);
        send.performClick();
        Wait.until(page::isFinishing);
        // The location page's result is forwarded to the chat by hand, as Robolectric does not
        // route it.
        shadowOf(chat).receiveResult(req.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        LocationMeta got = LocationMeta.fromJSON(peerMessage(8).getM());
        // A tolerance of 0.01 degrees allows for rounding between the fix and the coordinates
        // stored in the card.
        assertEquals(39.9087, got.getLatitude(), 0.01);
        assertEquals(116.3975, got.getLongitude(), 0.01);
        assertNotNull(got.getLocationTitle());
        // the map screenshot is uploaded as the card's preview
        Wait.until(() -> db.file("big/" + got.getPrewviewImgFileName()) != null);
        assertTrue(download(LocationUtils.getLocationImageUrl(chat, got.getPrewviewImgFileName(), false)).length > 0);
    }

    /** A friend's card picked on the contacts page and a group's card picked on the groups page are sent. */
    @Test
    public void aContactCardAndAGroupCardArePickedConfirmedAndSent() {
        // The nanoTime suffix keeps the e-mail unique in the shared store across tests.
        String carol = db.register("carol" + System.nanoTime() + "@test.example", "secret", "carol", "2");
        ChatStore.Group g = db.createGroup(me, "me");
        db.addMember(g, me, "me");
        FriendChattingActivity chat = openFriendChat();

        tapPlusItem(chat, R.id.friend_chatting_list_view_plusBtn, "chat_plus_contact_card");
        // Each card cell opens a Flutter selection page; the contacts channel returns a friend and
        // the groups channel returns a group.
        pickOnFlutterPage(chat, "com.selsatec.chat/contacts", "selectFriend", Map.of("uid", carol, "nickname", "carol"));
        tapPlusItem(chat, R.id.friend_chatting_list_view_plusBtn, "chat_plus_group_card");
        pickOnFlutterPage(chat, "com.selsatec.chat/groups", "selectGroup", Map.of("groupId", g.gid, "groupName", "our group"));

        // The two cards are counted by their raw JSON text containing "ty":7 before parsing them.
        Wait.until(() -> peerGot.stream().filter(d -> d[1].contains("\"ty\":7")).count() == 2);
        ContactMeta user = null, group = null;
        for (String[] d : peerGot) {
            MsgBodyRoot b = new Gson().fromJson(d[1], MsgBodyRoot.class);
            if (b.getTy() != 7) continue;
            ContactMeta c = ContactMeta.fromJSON(b.getM());
            // A ContactMeta of type 0 is a user card; any other type is taken as the group card.
            if (c.getType() == 0) user = c; else group = c;
        }
        assertEquals(carol, user.getUid());
        assertEquals("carol", user.getNickName());
        assertEquals(g.gid, group.getUid());
        assertEquals("our group", group.getNickName());
    }

    /** Plays the Dart side of the selection page the chat opened (request 1011), then confirms the card dialog. */
    private void pickOnFlutterPage(FriendChattingActivity chat, String channel, String method, Map<String, Object> args) {
        // Both card cells must use request code 1011.
        ShadowActivity.IntentForResult req = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(1011, req.requestCode);
        Class<? extends FlutterActivity> cls;
        try {
            // The started class is loaded by name and must be a FlutterActivity subclass; a
            // missing class fails the test as an AssertionError.
            cls = Class.forName(req.intent.getComponent().getClassName()).asSubclass(FlutterActivity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        FlutterActivity page = Robolectric.buildActivity(cls, req.intent).setup().get();
        // invokeFromDart delivers the method call on the channel as if the Dart page had made it,
        // with the arguments copied into a HashMap.
        page.getFlutterEngine().getDartExecutor().invokeFromDart(channel, method, new HashMap<>(args));
        Wait.until(page::isFinishing);
        // The page's result is forwarded by hand; the chat then shows a confirm dialog, and its
        // positive button sends the card.
        shadowOf(chat).receiveResult(req.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm click before the next card is
        // picked.
        ShadowLooper.idleMainLooper();
    }

    /** Received messages of each kind, tapped in the chat list, open their viewers. */
    @Test
    public void tappingReceivedContentOpensItsViewer() throws Exception {
        // Group id used both in the group card and in the expected QR value at the end of the
        // test.
        String g = "123";
        String carol = db.register("carol" + System.nanoTime() + "@test.example", "secret", "carol", "2");
        peerSends(1, "abc.jpg");
        peerSends(7, new Gson().toJson(new ContactMeta(0, carol, "carol", null)));
        byte[] plan = "the plan, as the peer uploaded it".getBytes();
        // The file is stored under the same md5 the FileMeta below carries, so the viewer's
        // download finds it.
        db.putFile("big/0123456789abcdef0123456789abcdef", plan);
        peerSends(5, new Gson().toJson(new FileMeta("plan.txt", "0123456789abcdef0123456789abcdef", plan.length, null)));
        peerSends(8, new Gson().toJson(new LocationMeta("天安门", "北京市东城区东长安街", 116.397477, 39.908692, "map.jpg")));
        peerSends(7, new Gson().toJson(new ContactMeta(1, g, "our group", null)));
        peerSends(11, "{\"kind\":\"" + MeetingMessage.KIND + "\",\"meetingId\":\"12345678\"}");
        // The chat is opened only after all six messages are in the provider, so the list shows
        // every row.
        Wait.until(() -> app.getMessagesProvider().getObservable(host, peer).getDataList().size() == 6);

        FriendChattingActivity chat = openFriendChat();
        android.widget.ListView list = chat.findViewById(R.id.friend_chatting_list_view_listView);
        BaseChatAdapter adapter = (BaseChatAdapter) list.getAdapter();
        // Each row is tapped in turn; getNextStartedActivity removes the intent it reads, so the
        // next row's wait sees only its own start.
        for (int i = 0; i < adapter.getCount(); i++) {
            Message m = (Message) adapter.getItem(i);
            Views.tap(Views.row(list, i).findViewById(R.id.mv_chatcontent_main_layout));
            Wait.until(() -> shadowOf(chat).peekNextStartedActivity() != null);
            Intent opened = shadowOf(chat).getNextStartedActivity();
            switch (m.getMsgType()) {
                case 1:
                    assertEquals(ChatImageBrowserActivity.class.getName(), opened.getComponent().getClassName());
                    assertEquals("abc.jpg", opened.getStringArrayListExtra("__chat_image_file_names__").get(0));
                    // The image browser must stay open after setup rather than finish at once.
                    assertFalse(Robolectric.buildActivity(ChatImageBrowserActivity.class, opened).setup().get().isFinishing());
                    break;
                case 5:
                    assertEquals(BigFileViewerActivity.class.getName(), opened.getComponent().getClassName());
                    BigFileViewerActivity viewer = Robolectric.buildActivity(BigFileViewerActivity.class, opened).setup().get();
                    // The viewer's action button downloads the file into the directory given in
                    // "__fileDir__"; the wait ends once the saved length equals the upload.
                    Views.tap(viewer.findViewById(R.id.big_file_viewer_activity_oprBtn));
                    File saved = new File(opened.getStringExtra("__fileDir__"), "plan.txt");
                    Wait.until(() -> saved.length() == plan.length);
                    assertArrayEquals(plan, readAll(saved));
                    break;
                case 8:
                    assertEquals(ViewLocationActivity.class.getName(), opened.getComponent().getClassName());
                    ViewLocationActivity view = Robolectric.buildActivity(ViewLocationActivity.class, opened).setup().get();
                    // The location viewer must show the card's title text.
                    assertNotNull(Views.findText(view.getWindow().getDecorView(), "天安门"));
                    break;
                case 7:
                    if (ContactMeta.fromJSON(m.getText()).getType() == 0) {
                        assertEquals(FriendInfoFlutterActivity.class.getName(), opened.getComponent().getClassName());
                    } else {
                        assertEquals(GroupInviteFlutterActivity.class.getName(), opened.getComponent().getClassName());
                        // A group card opens the invite page with the QR value groupId + "_" +
                        // sender, here "123_" followed by the peer's id.
                        assertEquals(g + "_" + peer, opened.getStringExtra("__qrcodeValue__"));
                    }
                    break;
                case 11:
                    assertEquals(MeetingFlutterActivity.class.getName(), opened.getComponent().getClassName());
                    assertEquals("12345678", opened.getStringExtra("initial_meeting_id"));
                    break;
                default:
                    // Any other message type in the list fails the test.
                    fail("unexpected message type " + m.getMsgType());
            }
        }
    }

    /**
     * An IOException is rethrown as an AssertionError, so a read failure fails the test with its
     * cause.
     */
    private static byte[] readAll(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private void peerSends(int msgType, String content) {
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(msgType);
        body.setM(content);
        // The peer's client sends the JSON body to this user; the call must return 0 for the test
        // to go on.
        assertEquals(0, other.send(me, new Gson().toJson(body), true, Protocal.genFingerPrint(), 3));
    }
}
