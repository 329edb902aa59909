/*
 * Drives the global search page against locally started servers. Each test makes the signed-in
 * user and its friends in the shared store, signs in, waits until the friend cache holds every
 * friend, then types a keyword and checks what the result list shows. Typing, result lookup and
 * text checks come from the SearchJobTest helpers. The tests cover a case-blind match on a
 * friend's remark, the cap of three rows with a see-more row, and the empty-result view.
 */
package com.selsatec.chat.logic.search;

import static com.selsatec.chat.logic.main.ContactsTestSupport.db;
import static com.selsatec.chat.logic.main.ContactsTestSupport.newUser;
import static com.selsatec.chat.logic.main.ContactsTestSupport.signIn;
import static com.selsatec.chat.logic.search.SearchJobTest.openSearch;
import static com.selsatec.chat.logic.search.SearchJobTest.results;
import static com.selsatec.chat.logic.search.SearchJobTest.shows;
import static com.selsatec.chat.logic.search.SearchJobTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.ContactsTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import session.SessionManager;
import testsupport.Wait;

/** How the global search matches and caps its results. */
@RunWith(RobolectricTestRunner.class)
public class SearchRuleTest {
    /**
     * Set in setUp before each test; every friend link made by friend() starts from this uid.
     */
    private String me;

    @Before
    public void setUp() {
        // Started first, since the later steps sign in and load friends through these servers.
        ContactsTestSupport.startServers();
        me = newUser("me");
    }

    @After
    public void tearDown() {
        // Ends the IM session so its events do not reach the next test's pages.
        SessionManager.getInstance().stopImService();
    }

    /**
     * Makes a user with this nickname and records the friendship in the store before sign-in,
     * returning the uid for signInWithFriends to wait on.
     */
    private String friend(String nickname) {
        String uid = newUser(nickname);
        db.makeFriends(me, uid);
        return uid;
    }

    /**
     * Polls after sign-in until the friend cache holds every given uid, so the search runs only
     * once all friends can be found; with no uids the wait ends at once.
     */
    private void signInWithFriends(String... uids) {
        signIn(me);
        Wait.until(() -> {
            for (String u : uids) if (!MyApplication.getInstance().getAppHelper().getFriendCache().containsFriend(u)) return false;
            return true;
        });
    }

    @Test
    public void aFriendIsFoundByRemarkAndCaseIsIgnored() {
        // The nickname does not contain the keyword, so a hit can only come from the remark.
        String bob = friend("Robert");
        String carol = friend("Carol");
        // Set on the stored link before sign-in, so the friend list loaded at sign-in carries it.
        db.friendLink(me, bob).remark = "Bobby Tables";
        signInWithFriends(bob, carol);
        SearchMainActivity page = openSearch();
        // An upper-case keyword against a mixed-case remark: a hit shows case is ignored.
        type(page, "BOBBY");
        Wait.until(() -> shows(page, "Bobby Tables"));
        assertFalse(shows(page, "Carol"));
    }

    @Test
    public void moreThanThreeMatchesShowThreeAndSeeMoreOpensThemAll() {
        // Each nickname contains "Sam", so the keyword matches four friends, one more than the
        // cap.
        String[] uids = {friend("Sam One"), friend("Sam Two"), friend("Sam Three"), friend("Sam Four")};
        signInWithFriends(uids);
        SearchMainActivity page = openSearch();
        type(page, "sam");
        // Four items are three friend rows plus the see-more row.
        Wait.until(() -> results(page).getAdapter() != null && results(page).getAdapter().getItemCount() == 4);
        assertTrue(shows(page, "Sam Three"));
        assertFalse(shows(page, "Sam Four"));

        // Position 3, the last item, is the see-more row.
        results(page).findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent all = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchFriendsActivity.class.getName(), all.getComponent().getClassName());
        // The keyword travels as the "keyword" extra so the full list repeats the same search.
        assertEquals("sam", all.getStringExtra("keyword"));
        // Built from the captured intent, since Robolectric only records the start.
        SearchFriendsActivity more = Robolectric.buildActivity(SearchFriendsActivity.class, all).setup().get();
        // The first match and the held-back fourth both show in the full list.
        Wait.until(() -> shows(more, "Sam Four") && shows(more, "Sam One"));
    }

    @Test
    public void noMatchShowsTheNoResultView() {
        signInWithFriends(friend("Dave"));
        SearchMainActivity page = openSearch();
        type(page, "zzz");
        // Both conditions are checked together, so a page that only half switched does not pass.
        Wait.until(() -> page.findViewById(R.id.search_result_fragment_nodataLL).getVisibility() == View.VISIBLE
                && results(page).getVisibility() == View.GONE);
    }
}
