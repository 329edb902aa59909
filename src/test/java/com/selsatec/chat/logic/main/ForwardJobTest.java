/*
 * Drives three forward flows end to end under Robolectric, each reaching
 * ForwardTargetFlutterActivity from a different entry: the group chat's long-press menu, the image
 * browser's action dialog, or SystemShareActivity receiving an ACTION_SEND intent. Each test
 * builds the forward page from the intent the previous screen started, then plays the page's Dart
 * side by calling methods on CHANNEL through the engine's DartExecutor and waiting for the
 * replies. Results are checked on what the peer's IM client received and, for images, on the bytes
 * downloaded for the file name in the message body. The shared fixture u is rebuilt before each
 * test and closed after it.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_root.sendimg.ChatImageBrowserActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.paste.FileDownloader;
import app.chat.util.ActivityIntents;
import io.flutter.embedding.engine.dart.DartExecutor;
import stubs.server.ChatStore;
import testsupport.Views;
import testsupport.Wait;

/**
 * Forwarding: a group message forwarded from the long-press menu to a friend
 * through the forward page (its Dart side asks the mode, lists friends and groups, picks the
 * friend), a received image forwarded from the image viewer to a friend, and an Android
 * share of a text and an image received by the app and sent to a friend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ForwardJobTest {
    /**
     * Channel name passed to every invokeFromDart call in this class.
     */
    private static final String CHANNEL = "com.selsatec.chat/forwardtarget";
    /**
     * Holds both users, the store (db), the peer's client and what the peer received; a fresh one
     * is made for each test.
     */
    private ChatUsers u;

    @Before
    public void setUp() {
        u = new ChatUsers();
        // The friendship is written to the store before sign-in and loadFriends, so the friend
        // list loaded afterwards can contain peer; peerOnline then puts a receiver up before any
        // test sends.
        u.db.makeFriends(u.me, u.peer);
        u.signInToIm();
        u.loadFriends();
        u.peerOnline();
    }

    @After
    public void tearDown() {
        u.close();
    }

    /**
     * Builds the forwardTo arguments for a one-to-one target: the display name is fixed to "peer",
     * and isGroup false selects a friend rather than a group.
     */
    private static Map<String, Object> friend(String uid) {
        Map<String, Object> args = new HashMap<>();
        args.put("targetId", uid);
        args.put("targetName", "peer");
        args.put("isGroup", false);
        return args;
    }

    /**
     * Parses the JSON body held in element 1 of a received packet, the form u.got and u.peerGot
     * return, into a MsgBodyRoot.
     */
    private static MsgBodyRoot body(String[] packet) {
        return new Gson().fromJson(packet[1], MsgBodyRoot.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aGroupMessageIsForwardedToAFriendPickedFromTheList() {
        // The group is created by peer and both users join it, so me can open its chat and the
        // target list later has a group to report.
        ChatStore.Group g = u.db.createGroup(u.peer, "peer");
        g.name = "book club";
        u.db.addMember(g, u.peer, "peer");
        u.db.addMember(g, u.me, "me");
        GroupChattingActivity chat = u.openGroupChat(g, g.name);
        // One fingerprint is used both inside the group body and for the packet the peer's client
        // sends; the send call's return value is asserted to be 0.
        String fp = Protocal.genFingerPrint();
        MsgBody4Group said = MsgBody4Group.constructGroupChatMsgBody(0, u.peer, "peer", g.gid, "chapter 3 tonight", fp, null);
        assertEquals(0, u.other.send("0", new Gson().toJson(said), true, fp, 44));
        ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
        // The message arrives asynchronously, so the test waits until the chat list shows exactly
        // this one row.
        Wait.until(() -> list.getAdapter().getCount() == 1);

        // Calls the long-press listener directly with a freshly built view for row 0, which shows
        // a popup window rather than a dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        LinearLayout menu = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String forward = chat.getString(R.string.abstract_chat_message_popmenu_forward);
        // Finds the forward entry by its label text rather than its position; every child of the
        // menu is cast to TextView.
        for (int k = 0; k < menu.getChildCount(); k++)
            if (forward.equals(((TextView) menu.getChildAt(k)).getText().toString())) menu.getChildAt(k).performClick();
        // The forward page is started for result, so its intent is taken from the
        // started-for-result queue.
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        ForwardTargetFlutterActivity page = Robolectric.buildActivity(ForwardTargetFlutterActivity.class, chooser).setup().get();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();

        // Opened for a chat message, the page reports systemShareMode false.
        assertEquals(false, ((Map<String, Object>) dart.invokeFromDart(CHANNEL, "getForwardTargetMode", null).result()).get("systemShareMode"));
        DartExecutor.DartReply targets = dart.invokeFromDart(CHANNEL, "getFriendsAndGroups", null);
        // getFriendsAndGroups answers asynchronously, so the reply is only read after it is
        // answered.
        Wait.until(targets::isAnswered);
        Map<String, Object> lists = targets.result();
        assertEquals(u.peer, ((List<Map<String, Object>>) lists.get("friends")).get(0).get("id"));
        assertEquals("book club", ((List<Map<String, Object>>) lists.get("groups")).get(0).get("name"));

        // Clearing what the peer has received means the wait below can only be met by a message
        // arriving after forwardTo.
        u.got.clear();
        DartExecutor.DartReply sent = dart.invokeFromDart(CHANNEL, "forwardTo", friend(u.peer));
        // A successful reply alone is not enough; the wait also requires the forwarded text to
        // reach the peer.
        Wait.until(() -> sent.isSuccess() && u.peerGot("chapter 3 tonight") != null);
        assertEquals("3", u.peerGot("chapter 3 tonight")[2]);
    }

    /** What the friend downloads for an image file name. */
    private static byte[] download(String url) throws Exception {
        // Plain HTTP GET that requires status 200 before reading; the whole body is copied into
        // memory, and the stream is closed by try-with-resources.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aTextAndAnImageSharedFromAnotherAppAreSentToAFriend() throws Exception {
        // A 120x80 PNG is registered as the stream behind a content URI, so the share receiver can
        // read it through the ContentResolver.
        Bitmap b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://com.example.gallery/photos/42");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // A single ACTION_SEND carries both text and an image stream; the wait for two received
        // items below shows they are sent as two messages.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_TEXT, "look at this").putExtra(Intent.EXTRA_STREAM, photo);

        // Checks that SystemShareActivity is the first activity that resolves this share.
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0);
        assertEquals(SystemShareActivity.class.getName(), handlers.get(0).activityInfo.name);
        SystemShareActivity receiver = Robolectric.buildActivity(SystemShareActivity.class, share).setup().get();
        // The receiver finishes itself after starting the forward page, so the started intent is
        // read only once it is finishing.
        Wait.until(receiver::isFinishing);
        // Unlike the chat entries, the share entry starts the forward page plainly, not for
        // result.
        Intent chooser = shadowOf(receiver).getNextStartedActivity();
        ForwardTargetFlutterActivity page = Robolectric.buildActivity(ForwardTargetFlutterActivity.class, chooser).setup().get();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();
        assertEquals(true, ((Map<String, Object>) dart.invokeFromDart(CHANNEL, "getForwardTargetMode", null).result()).get("systemShareMode"));

        // u.got is not cleared here because nothing was received before this forward.
        DartExecutor.DartReply sent = dart.invokeFromDart(CHANNEL, "forwardTo", friend(u.peer));
        Wait.until(() -> sent.isSuccess() && u.got.size() == 2);
        // Order is checked by index: the text arrives first, then the image.
        assertEquals("look at this", body(u.got.get(0)).getM());
        MsgBodyRoot image = body(u.got.get(1));
        // The image body's type is asserted to be 1, the same value the test below sets on its
        // image message.
        assertEquals(1, image.getTy());
        // The body's m is a file name; it is turned into a download URL and fetched, and only the
        // decoded width, 120 as created above, is compared.
        byte[] got = download(FileDownloader.buildDownloadUrl(page, image.getM(), false));
        Bitmap shown = android.graphics.BitmapFactory.decodeByteArray(got, 0, got.length);
        assertEquals(120, shown.getWidth());
    }

    @Test
    public void anImageOpenedFromTheChatIsForwardedToAFriendsChat() throws Exception {
        // A 60x40 JPEG is stored under "big/beach.jpg", while the message itself carries only the
        // name "beach.jpg".
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(240, 200, 60));
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        u.db.putFile("big/beach.jpg", jpg.toByteArray()); // the sender's upload
        MsgBodyRoot img = new MsgBodyRoot();
        img.setTy(1);
        img.setM("beach.jpg");
        u.peerSends(img, 3);
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup().get();
        ListView list = chat.findViewById(R.id.friend_chatting_list_view_listView);
        Wait.until(() -> list.getAdapter().getCount() == 1);
        // Tapping the content area of row 0 opens the image browser, which is built from the
        // intent that chat started.
        Views.tap(Views.row(list, 0).findViewById(R.id.mv_chatcontent_main_layout));
        ChatImageBrowserActivity browser = Robolectric.buildActivity(ChatImageBrowserActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        // ivRight opens an action dialog, and the test clicks its item 0 to reach the forward
        // page.
        Views.tap(browser.findViewById(R.id.ivRight));
        ListView actions = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        ForwardTargetFlutterActivity page = Robolectric.buildActivity(ForwardTargetFlutterActivity.class, chooser).setup().get();

        DartExecutor.DartReply sent = page.getFlutterEngine().getDartExecutor().invokeFromDart(CHANNEL, "forwardTo", friend(u.peer));
        // Waits for both the successful reply and the file name arriving at the peer.
        Wait.until(() -> sent.isSuccess() && u.peerGot("beach.jpg") != null);
        MsgBodyRoot image = body(u.peerGot("beach.jpg"));
        assertEquals(1, image.getTy());
        assertEquals("beach.jpg", image.getM());
        // The forwarded message names the same file, and that name downloads exactly the bytes
        // stored as the sender's upload.
        assertArrayEquals(jpg.toByteArray(), download(FileDownloader.buildDownloadUrl(page, image.getM(), false)));
    }
}
