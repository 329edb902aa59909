/*
 * Shows the uid and email of the UserRegisterDTO read from the starting intent. Its button returns
 * RESULT_OK with a login intent carrying that uid and password, then finishes. The status bar is
 * made translucent before super.onCreate runs.
 */
package com.selsatec.chat.logic.register;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;

import app.chat.util.ActivityIntents;

import app.ui2.StatusBarUtils;

public class RegisterSuccessActivity extends ActivityRoot{
	private UserRegisterDTO registerDto;

	private TextView uidText;
	private TextView emailText;
	private Button goButton;

	private void onGoClicked(final View clickedView) {
		// This result goes to the screen that started this one for a result, which in the register
		// flow forwards it unchanged.
		setResult(RESULT_OK, ActivityIntents.createLoginIntent(this, registerDto.getUser_uid(), registerDto.getUser_psw()));
		finish();
	}

	@Override
	protected void initData() {
		registerDto = ActivityIntents.getUserRegisterDto(getIntent());
	}

	@Override
	protected void setListeners() {
		 goButton.setOnClickListener(view -> onGoClicked(view));
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.register_success);

		uidText = (TextView) findViewById(R.id.register_sucess_uid_text);
		emailText = (TextView) findViewById(R.id.register_sucess_email_text);

		// If the intent carries no DTO, both labels are left unset.
		if(registerDto!=null){
			uidText.setText(registerDto.getUser_uid());
			emailText.setText(registerDto.getUser_mail());
		}

		goButton = (Button) findViewById(R.id.register_success_go_btn);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		StatusBarUtils.setTranslucentStatus(this, true);
		super.onCreate(savedInstanceState);
	}
}
