/*
 * Robolectric test of the native meeting screens against the meeting API. One test runs the whole
 * flow in order: it signs a user in, schedules a password meeting through the list's dialog and
 * confirms it on the API, then finds the meeting's card and opens its detail page. From the detail
 * page it joins with the password, then reopens the page and deletes the meeting as host. Waits
 * poll UI text, visibility or API state, because loads and requests finish asynchronously. bind
 * builds and binds a detached view holder so list items can be read and clicked without layout.
 */
package com.selsatec.chat.logic.meeting;

import static com.selsatec.chat.logic.meeting.MeetingTestSupport.api;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.conference;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.exists;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.nextStarted;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selsatec.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import testsupport.Wait;

/**
 * Legacy native meetings: the meeting list schedules a password meeting through
 * CreateMeetingDialog on the meeting API, its card opens the detail page, which joins with the
 * password and, for the host, deletes the meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyMeetingJobTest {

    @Test
    public void scheduleOpenJoinWithPasswordAndDelete() {
        // signIn returns the user's uid, which is matched against host_id below.
        String me = signIn("Lea");
        MeetingListActivity list = Robolectric.buildActivity(MeetingListActivity.class).setup().get();
        TextView emptyTitle = list.findViewById(R.id.tv_empty_title);
        // The list's first load is awaited by its empty-state title leaving the loading text, so
        // later checks see data fetched after that load.
        Wait.until(() -> !"加载中...".contentEquals(emptyTitle.getText()));

        list.findViewById(R.id.btn_schedule_meeting).performClick();
        // The latest dialog is the create dialog just opened by the schedule button.
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.et_meeting_name)).setText("Roadmap");
        ((CompoundButton) create.findViewById(R.id.switch_password)).setChecked(true);
        ((EditText) create.findViewById(R.id.et_password)).setText("2468");
        create.findViewById(R.id.btn_create).performClick();
        // The dialog closes once creation finishes; the API is then read directly, and the last
        // meeting whose host_id is this user is kept.
        Wait.until(() -> !create.isShowing());
        JsonObject stored = null;
        for (JsonElement e : api("GET", "/meetings", null).getAsJsonArray("data")) {
            if (me.equals(e.getAsJsonObject().get("host_id").getAsString())) stored = e.getAsJsonObject();
        }
        assertNotNull(stored);
        assertEquals("Roadmap", stored.get("name").getAsString());
        // With the password switch on, the stored meeting has require_password set to 1.
        assertEquals(1, stored.get("require_password").getAsInt());

        // the new meeting is listed as upcoming; its card opens the detail page
        RecyclerView upcoming = list.findViewById(R.id.rv_upcoming);
        // The upcoming section becomes visible once the list refresh includes the new meeting.
        Wait.until(() -> list.findViewById(R.id.section_upcoming).getVisibility() == View.VISIBLE);
        int pos = -1;
        // The loop stops at the first card named Roadmap because the pos < 0 condition ends it.
        for (int i = 0; i < upcoming.getAdapter().getItemCount() && pos < 0; i++) {
            MeetingAdapter.MeetingViewHolder h = bind(upcoming, i);
            if ("Roadmap".contentEquals(h.meetingNameView.getText())) pos = i;
        }
        assertTrue(pos >= 0);
        // The click listener is attached during binding, so clicking a detached holder still
        // starts the detail page.
        bind(upcoming, pos).itemView.performClick();
        Intent detailIntent = nextStarted(list);
        MeetingDetailActivity detail = Robolectric.buildActivity(MeetingDetailActivity.class, detailIntent).setup().get();
        Wait.until(() -> "Roadmap".contentEquals(((TextView) detail.findViewById(R.id.tv_meeting_name)).getText()));
        // The password row shows because the meeting requires one; the delete button shows because
        // the viewer is the host.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_password).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_delete).getVisibility());

        detail.findViewById(R.id.btn_join).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.et_password)).setText("2468");
        password.findViewById(R.id.btn_confirm).performClick();
        // The join started from the password dialog must carry the stored room_id as its
        // conference room, after which the detail page finishes.
        assertEquals(stored.get("room_id").getAsString(), conference(nextStarted(detail)).getRoom());
        assertTrue(detail.isFinishing());

        // the host deletes it from the detail page
        MeetingDetailActivity again = Robolectric.buildActivity(MeetingDetailActivity.class, detailIntent).setup().get();
        Wait.until(() -> "Roadmap".contentEquals(((TextView) again.findViewById(R.id.tv_meeting_name)).getText()));
        again.findViewById(R.id.btn_delete).performClick();
        // The latest dialog is the delete confirmation opened by the delete button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        String id = stored.get("id").getAsString();
        // Deletion is confirmed on the API first; the page finishes after that.
        Wait.until(() -> !exists(id));
        Wait.until(again::isFinishing);
    }

    private static MeetingAdapter.MeetingViewHolder bind(RecyclerView rv, int position) {
        MeetingAdapter adapter = (MeetingAdapter) rv.getAdapter();
        // The FrameLayout only serves as the inflation parent; view type 0 is passed.
        MeetingAdapter.MeetingViewHolder h = adapter.createViewHolder(new FrameLayout(rv.getContext()), 0);
        adapter.bindViewHolder(h, position);
        return h;
    }
}
