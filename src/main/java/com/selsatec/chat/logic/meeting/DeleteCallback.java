/*
 * Receives the result of a meeting deletion for MeetingDetailActivity. Success shows a toast and
 * closes that screen; failure shows a toast with the error text and leaves the screen open.
 */
package com.selsatec.chat.logic.meeting;

import android.widget.Toast;

class DeleteCallback implements MeetingManager.ResultCallback {

        private final MeetingDetailActivity activity;

        DeleteCallback(MeetingDetailActivity a) {
            this.activity = a;
        }

        @Override
        public void onSuccess(Object data) {
            onDeleted((Void) data);
        }

        public void onDeleted(Void v) {
            Toast.makeText(activity, "会议已删除", Toast.LENGTH_SHORT).show();
            activity.finish();
        }

        @Override
        public void onError(String error) {
            Toast.makeText(activity, "删除失败: " + error, Toast.LENGTH_SHORT).show();
        }
    }
