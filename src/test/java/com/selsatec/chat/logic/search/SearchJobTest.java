/*
 * Checks the global search screen against in-process servers. setUp makes me and Alice friends in
 * the store; the test then adds a group holding both and has Alice send me a text over a second IM
 * client. It searches for a keyword and reads the result list. The group and the friendship are in
 * the store before signIn. aliceSays runs after sign-in and waits until the app has stored the
 * message, so all three kinds of result exist before SearchMainActivity opens. shows lays the
 * RecyclerView out by hand and scans its visible texts; tearDown stops the IM service and closes
 * Alice's client.
 */
package com.selsatec.chat.logic.search;

import static com.selsatec.chat.logic.main.ContactsTestSupport.db;
import static com.selsatec.chat.logic.main.ContactsTestSupport.newUser;
import static com.selsatec.chat.logic.main.ContactsTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.ContactsTestSupport;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.chat.util.Translator;
import app.config.AppConfig;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import session.SessionManager;
import stubs.server.ChatStore;
import testsupport.Views;
import testsupport.Wait;

/**
 * Global search (the search bar of the chats tab): friends, groups and chat records matching the
 * typed keyword, each section capped at three rows with "see more".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SearchJobTest {
    private String me, alice;
    /**
     * Alice's own IM connection, opened only by aliceSays; tearDown closes it when it was set.
     */
    private ImClient other;

    @Before
    public void setUp() {
        ContactsTestSupport.startServers();
        me = newUser("me");
        alice = newUser("Alice Walker");
        db.makeFriends(me, alice);
    }

    @After
    public void tearDown() {
        SessionManager.getInstance().stopImService();
        if (other != null) other.close();
    }

    private String group(String name, String... members) {
        ChatStore.Group g = db.createGroup(me, "me");
        // Renames the store's group object directly; the test calls this helper before signIn.
        g.name = name;
        // The current user is added as a member alongside the listed users.
        db.addMember(g, me, null);
        for (String m : members) db.addMember(g, m, null);
        return g.gid;
    }

    /** alice sends me a text over IM; the app stores it as a chat record. */
    private void aliceSays(String text) {
        other = new ImClient(AppConfig.imServerHost, AppConfig.imServerPort);
        other.connect();
        // Alice signs in with a token issued straight from the store, not through the login
        // screens.
        other.login(new PLoginInfo(alice, db.issueToken(alice)));
        Wait.until(other::isLoggedIn);
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(0);
        body.setM(text);
        String fp = Protocal.genFingerPrint();
        // A return of 0 means the send was accepted.
        assertEquals(0, other.send(me, new Gson().toJson(body), true, fp, 3));
        // Waits on the app's message store, looked up by sender and fingerprint, so the record
        // exists before searching.
        Wait.until(() -> MyApplication.getInstance().getAppHelper().getMessagesProvider().locate(alice, fp) != null);
    }

    static SearchMainActivity openSearch() {
        // as the chats tab's search bar opens it
        return Robolectric.buildActivity(SearchMainActivity.class,
                new Intent(MyApplication.getInstance(), SearchMainActivity.class)).setup().get();
    }

    static void type(AbstractSearchActivity page, String keyword) {
        ((EditText) page.findViewById(R.id.search_input_toolbar_search_input_view).findViewById(R.id.search_input_view_editText)).setText(keyword);
    }

    static RecyclerView results(AbstractSearchActivity page) {
        return page.findViewById(R.id.search_result_fragment_recyclerView);
    }

    /**
     * Collects the text of every visible TextView, depth-first. Views with null text and views
     * that are not visible are skipped, but the children of a hidden group are still visited.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText() != null && v.getVisibility() == View.VISIBLE)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static boolean shows(AbstractSearchActivity page, String text) {
        RecyclerView list = results(page);
        // Without a real layout pass the list binds no rows; measuring and laying it out at 1080
        // by 4000 pixels makes it bind rows that can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // A substring match, so a row showing a longer message still counts.
        for (String t : texts(list)) if (t.contains(text)) return true;
        return false;
    }

    @Test
    public void searchFindsFriendsGroupsAndChatRecords() {
        group("Alpine Club", alice);
        signIn(me);
        Wait.until(() -> MyApplication.getInstance().getAppHelper().getFriendCache().containsFriend(alice));
        aliceSays("see you in the alps on friday");
        SearchMainActivity page = openSearch();
        // The lowercase keyword is expected to match the capitalized friend and group names as
        // well as the message text.
        Views.type(page.findViewById(R.id.search_input_view_editText), "al");
        Wait.until(() -> shows(page, "Alice Walker") && shows(page, "Alpine Club") && shows(page, "alps on friday"));

        // With results shown, the no-result title must be absent.
        assertNull(Views.findText(page.getWindow().getDecorView(), Translator.translate(page, "search_no_result_title")));
        // Row 0 is expected to be the friend; tapping it opens a chat whose extra names alice.
        Views.tap(Views.row(results(page), 0));
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(alice, chat.getStringExtra("__selected$friend__"));
    }
}
