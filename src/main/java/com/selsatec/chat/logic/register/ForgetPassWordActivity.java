/*
 * Asks for an email address and, once it is non-blank and passes AppInfoUtils.isEmail, runs
 * SendResetRequestTask, which sends the trimmed address through HttpRestHelper.queryOfflineData
 * off the UI thread. When LoadingTask reports success, a tip dialog appears and its OK button
 * closes the screen. doLoad returns null and onDataLoaded is empty, so the inherited loading hooks
 * add nothing here.
 */
package com.selsatec.chat.logic.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import app.ui.LoadingTask;

import common.AppInfoUtils;

public class ForgetPassWordActivity extends DataLoadableActivity {
    private EditText mailEdit = null;
    private Button nextButton = null;

    @Override
    protected void setListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The blank check runs first, so an empty or all-space field gets the "enter an
                // address" error rather than the invalid-format one. Each failure sets an error on
                // the field and stops before any request is made.
                if (String.valueOf(mailEdit.getText()).trim().length() <= 0) {
                    mailEdit.setError(getStr(R.string.forget_password_mail_address));
                    return;
                }
                if (!AppInfoUtils.isEmail(String.valueOf(mailEdit.getText()).trim())) {
                    mailEdit.setError(getStr(R.string.forget_password_mail_address_invalid));
                    return;
                }

                // The empty String[] matters because doInBackground casts its varargs array to
                // String[]. The address itself is not passed here; it is read from the field.
                new SendResetRequestTask().execute(new String[0]);
            }
        });
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        titleBarId = R.id.forget_password_title_bar;

        setContentView(R.layout.forget_password);

        mailEdit = (EditText) findViewById(R.id.forget_password_edit_text);
        nextButton = (Button) findViewById(R.id.forget_password_next_btn);

        setTitle(R.string.forget_password_title);

        super.initView(savedInstanceState);
    }

    @Override
    protected DataFromServer doLoad(String... params) {
        return null;
    }

    @Override
    protected void onDataLoaded(Object data) {

    }

    private class SendResetRequestTask extends LoadingTask {
        public SendResetRequestTask() {
            super(ForgetPassWordActivity.this, getStr(R.string.general_send));
        }

        @Override
        protected Object doInBackground(Object... objects) {
            return requestPasswordReset((String[]) objects);
        }

        @Override
        protected void onSuccess(Object dataObject) {
            new AlertDialogs.AlertDialogBuilder(ForgetPassWordActivity.this).setTitle(R.string.general_tip).setMessage(R.string.forget_password_send_request_message).setNegativeButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }

        protected DataFromServer requestPasswordReset(String... params) {
            return HttpRestHelper.queryOfflineData(String.valueOf(mailEdit.getText()).trim());
        }
    }
}
