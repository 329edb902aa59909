/*
 * Runs a registration form with nickname, email, password, confirmation, sex and an agreement
 * checkbox. Submitting validates the fields and, if all pass, SubmitRegisterTask builds a
 * UserRegisterDTO and sends it with HttpRestHelper.register in the background. The uid parsed from
 * the reply picks an error dialog or opens the success screen with request code 3. When that
 * screen returns RESULT_OK, this one forwards its intent as its own result and finishes. The
 * submit button stays disabled from onPreExecute until onRegisterResult.
 */
package com.selsatec.chat.logic.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;
import com.selvanor.framework.dto.DataFromServer;

import app.chat.util.ActivityIntents;
import app.chat.util.CommonUtils;
import app.config.AppConfig;
import app.ui.AsyncFileTask;

import common.AppInfoUtils;

import util.StringUtils;

public class RegisterActivity extends DataLoadableActivity {
    private TextView nickEdit = null;
    private TextView emailEdit = null;
    private TextView passwordEdit = null;
    private TextView confirmPasswordEdit = null;
    private RadioButton manRadio = null;
    private RadioButton womanRadio = null;
    private CheckBox agreeCheckBox = null;
    private TextView clauseText = null;
    private Button submitButton = null;

    @Override
    protected void setListeners() {
        //查看协议
        clauseText.setOnClickListener(view -> openClause(view));

        submitButton.setOnClickListener(view -> onSubmitClicked(view));
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        titleBarId = R.id.register_form_titleBar;

        setContentView(R.layout.register_form);

        setTitle(R.string.register_form_title);

        setAutoLoad(false);

        nickEdit = (TextView) findViewById(R.id.resigter_form_nicknameEdit);
        emailEdit = (TextView) findViewById(R.id.register_form_emailEdit);
        passwordEdit = (TextView) findViewById(R.id.register_form_passwordEdit);
        confirmPasswordEdit = (TextView) findViewById(R.id.register_form_conformPswEdit);

        manRadio = (RadioButton) findViewById(R.id.register_form_manCb);
        womanRadio = (RadioButton) findViewById(R.id.register_form_womanCb);

        agreeCheckBox = (CheckBox) findViewById(R.id.register_form_agreeLisenseCb);
        clauseText = (TextView) findViewById(R.id.register_form_to_clause);

        submitButton = (Button) findViewById(R.id.register_form_submitBtn);
    }

    @Override
    protected DataFromServer doLoad(String... params) {
        return null;
    }

    @Override
    protected void onDataLoaded(Object dataObject) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 is the one handleResult uses to start the success screen. On RESULT_OK,
        // the returned intent (the login intent built by RegisterSuccessActivity) is passed on
        // unchanged.
        if (requestCode == 3 && resultCode == RESULT_OK) {//注册成功
            setResult(RESULT_OK, data);

            finish();//注册成功，关闭注册页面
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one field shows an error
     * at a time; only when all pass is the task started. The emptiness checks trim, but the
     * password match compares raw text, so "abc " and "abc" count as different.
     */
    private void validateForm() {
        if (String.valueOf(nickEdit.getText()).trim().length() <= 0) {
            nickEdit.setError(getStr(R.string.register_form_valid_nick_name));
            return;
        }

        if (String.valueOf(emailEdit.getText()).trim().length() <= 0) {
            emailEdit.setError(getStr(R.string.register_form_valid_mail));
            return;
        }

        if (!AppInfoUtils.isEmail(String.valueOf(emailEdit.getText()).trim())) {
            emailEdit.setError(getStr(R.string.general_invild));
            return;
        }

        if (String.valueOf(passwordEdit.getText()).trim().length() <= 0) {
            passwordEdit.setError(getStr(R.string.register_form_valid_psw));
            return;
        }

        if (!String.valueOf(passwordEdit.getText()).equals(String.valueOf(confirmPasswordEdit.getText()))) {
            confirmPasswordEdit.setError(getStr(R.string.register_form_valid_psw_not_same));
            return;
        }

        if (!agreeCheckBox.isChecked()) {
            agreeCheckBox.setError(getStr(R.string.register_form_valid_agree_role));
            return;
        }

        //验证成功后提交
        new SubmitRegisterTask().start(new String[0]);
    }

    private void openClause(final View clickedView) {
        // The Chinese agreement URL is used when CommonUtils.isChineseLocale is true; otherwise
        // the default URL is used.
        Intent intent = ActivityIntents.createCommonWebIntent(this, CommonUtils.isChineseLocale() ? AppConfig.agreementCnUrl : AppConfig.agreementUrl, getStr(R.string.register_form_view_look_caluse_simple), true);

        startActivity(intent);
    }

    private void onSubmitClicked(final View clickedView) {
        validateForm();
    }

    public UserRegisterDTO buildUserDto() {
        UserRegisterDTO user = new UserRegisterDTO();

        user.setNickname(String.valueOf(nickEdit.getText()));
        user.setUser_mail(String.valueOf(emailEdit.getText()).trim().toLowerCase());
        user.setUser_psw(String.valueOf(passwordEdit.getText()));

        user.setUser_sex(manRadio.isChecked() ? "1" : "0");

        return user;
    }

    protected class SubmitRegisterTask extends AsyncFileTask {
        private UserRegisterDTO registerDto = null;

        public SubmitRegisterTask() {
            super(RegisterActivity.this, getStr(R.string.general_submitting));
        }

        protected DataFromServer submitRegister(String... params) {
            // Kept in the field so that handleResult can later set the new uid on this same DTO
            // and hand it to the success screen.
            registerDto = buildUserDto();
            return HttpRestHelper.register(registerDto);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return submitRegister((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRegisterResult((DataFromServer) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled before the request starts so further taps cannot submit again.
            // onRegisterResult re-enables it whatever the outcome.
            submitButton.setEnabled(false);
        }

        @Override
        protected void handleResult(Object result) {
            // The reply is cast to a String and parsed for a uid. "-1" and "0" each show their own
            // error dialog, and any other non-empty value is taken as the new account id. A null
            // reply or an empty uid falls through to the generic error dialog at the end.
            if (result != null) {
                String uid = HttpRestHelper.parseNewUid((String) result);
                if (!StringUtils.isEmpty(uid)) {
                    if (uid.equals("-1")) {
                        new AlertDialogs.AlertDialogBuilder(RegisterActivity.this).setTitle(R.string.general_error).setMessage(R.string.register_form_error_mail_valid).setPositiveButton(R.string.general_ok, null).setNegativeButton(R.string.general_cancel, null).show();

                    } else if (uid.equals("0")) {
                        new AlertDialogs.AlertDialogBuilder(RegisterActivity.this).setTitle(R.string.general_error).setMessage(R.string.register_form_error_mail_exist).setPositiveButton(R.string.general_ok, null).setNegativeButton(R.string.general_cancel, null).show();
                    } else {
                        // The uid goes onto the DTO built in submitRegister, so the success screen
                        // receives both the uid and the password that was sent.
                        registerDto.setUser_uid(uid);

                        Intent successIntent = ActivityIntents.createRegisterSuccessIntent(RegisterActivity.this, this.registerDto);
                        startActivityForResult(successIntent, 3);
                    }
                    // Returning here means a parsed uid never also triggers the generic error
                    // dialog below.
                    return;
                }
            }

            new AlertDialogs.AlertDialogBuilder(RegisterActivity.this).setTitle(R.string.general_error).setMessage(R.string.register_form_error_message).setPositiveButton(R.string.general_ok, null).setNegativeButton(R.string.general_cancel, null).show();
        }

        protected void onRegisterResult(DataFromServer result) {
            // Calls AsyncFileTask's own onPostExecute through super, because calling the
            // overridden onPostExecute in this class would loop back here. The button is
            // re-enabled after that call.
            super.onPostExecute(result);
            submitButton.setEnabled(true);
        }
    }
}
