/*
 * Starts a conference from intent extras. A missing or empty room id shows a toast and closes the
 * screen. A missing user name falls back to a default. A JitsiMeetManager is created with a
 * listener that logs conference and participant events, shows errors as toasts and finishes this
 * activity on termination. startMeeting is called, the activity finishes within onCreate, and
 * onDestroy releases the manager.
 */
package com.selsatec.chat.logic.meeting;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 会议Activity
 */
public class MeetingActivity extends AppCompatActivity {
    /**
     * Stays null when the room-id check finishes the activity early, so onDestroy checks for null.
     */
    private JitsiMeetManager meetingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get meeting parameters from intent
        String roomId = getIntent().getStringExtra("room_id");
        getIntent().getStringExtra("room_name");
        String userName = getIntent().getStringExtra("user_name");
        String userAvatar = getIntent().getStringExtra("user_avatar");

        if (roomId == null || roomId.isEmpty()) {
            Toast.makeText(this, "会议ID不能为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (userName == null || userName.isEmpty()) {
            // Covers both a null and an empty name.
            userName = "用户";
        }

        android.util.Log.d("MeetingActivity", "Starting meeting: roomId=" + roomId + ", userName=" + userName);

        // Create meeting client with Activity context
        meetingClient = new JitsiMeetManager(this);
        meetingClient.setListener(new JitsiMeetManager.MeetingListener() {
            @Override
            public void onConferenceWillJoin(String url) {
                android.util.Log.d("MeetingActivity", "Conference will join: " + url);
            }

            @Override
            public void onConferenceJoined(String url) {
                android.util.Log.d("MeetingActivity", "Conference joined: " + url);
            }

            @Override
            public void onConferenceTerminated(String url) {
                android.util.Log.d("MeetingActivity", "Conference terminated: " + url);
                // Finishes this activity when the conference ends, in addition to the finish at
                // the end of onCreate.
                MeetingActivity.this.finish();
            }

            @Override
            public void onParticipantJoined(String participantId) {
                android.util.Log.d("MeetingActivity", "Participant joined: " + participantId);
            }

            @Override
            public void onParticipantLeft(String participantId) {
                android.util.Log.d("MeetingActivity", "Participant left: " + participantId);
            }

            @Override
            public void onMeetingError(String error) {
                android.util.Log.e("MeetingActivity", "Meeting error: " + error);
                // Uses this activity as the toast's context.
                Toast.makeText(MeetingActivity.this, "会议错误: " + error, Toast.LENGTH_LONG).show();
            }
        });

        // Start meeting
        meetingClient.startMeeting(this, roomId, userName, null, userAvatar);

        // Close this Activity right away
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (meetingClient != null) {
            // Runs when the activity is destroyed after the finish in onCreate, so it follows
            // startMeeting closely rather than waiting for the conference to end.
            meetingClient.release();
        }
    }
}
