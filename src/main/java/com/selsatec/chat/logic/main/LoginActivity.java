/*
 * Native login form with name and password fields. initListeners uses the views bound in
 * initViews, and afterCreate fills the fields from saved login info unless the name field already
 * has text. Submit validates the fields, trims and lower-cases the name, and runs LoginTask,
 * observing only the IM-connected result, after which restartAfterLogin runs. Registration returns
 * credentials under request code 3, which onActivityResult copies into the fields. Back exits the
 * app rather than leaving the page.
 */
package com.selsatec.chat.logic.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;
import app.finance.LoginHelper;
import app.finance.LoginTask;
import app.ui2.StatusBarUtils;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selvanor.framework.dto.LoginInfo2;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 登录页面
 * 
 * 说明：
 * 1.UID和密码输入框，并载入最后保存的登录名和密码
 * 2.注册、忘记密码及邮箱登录的入口
 * 3.显示版本信息
 *
 */
public class LoginActivity extends ActivityRoot {

	private EditText loginNameEdit = null;
	private EditText passwordEdit = null;
	private CheckBox showPasswordCheckBox = null;
	private Button submitButton = null;
	private Button registerButton = null;
	private Button forgotPasswordButton = null;
	private Button emailLoginButton = null;
	private View backgroundView = null;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.login_form_v9);

		loginNameEdit = (EditText) findViewById(R.id.login_form_uidEdit);
		passwordEdit = (EditText) findViewById(R.id.login_form_passwordEdit);
		showPasswordCheckBox = (CheckBox) findViewById(R.id.login_form_shoiwPassCheckBox);
		submitButton = (Button) findViewById(R.id.login_form_submigBtn);
		registerButton = (Button) findViewById(R.id.login_form_registerBtn);
		forgotPasswordButton = (Button) findViewById(R.id.login_form_forgotPswBtn);
		emailLoginButton = (Button) findViewById(R.id.login_form_emailLoginBtn);
		backgroundView = findViewById(R.id.login_form_bg);

		// 版本信息
		TextView versionView = (TextView) findViewById(R.id.login_form_versionView);
		// MessageFormat fills positional arguments: version name first, then version code.
		versionView.setText(
				MessageFormat.format(getString(R.string.login_form_version_info)
						, LoginHelper.getVersionName()
						, LoginHelper.getVersionCode()));

		setTitle(getText(R.string.app_name2));
		
		startBackgroundAnimation();
	}

	@Override
	protected void initListeners() {
		submitButton.setOnClickListener((View view) -> onSubmitClick(view));
		registerButton.setOnClickListener((View view) -> onRegisterClick(view));
		forgotPasswordButton.setOnClickListener((View view) -> onForgotPasswordClick(view));
		// 是否显示密码明文选择框事件
		showPasswordCheckBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> onShowPasswordToggled(buttonView, isChecked));
		// 邮箱登录按钮 - 跳转到 Flutter 登录页
		if (emailLoginButton != null) {
			emailLoginButton.setOnClickListener((View view) -> onEmailLoginClick(view));
		}
	}

	@Override
	protected void afterCreate(Bundle savedInstanceState) {
		super.afterCreate(savedInstanceState);

		// 加载以前保存的帐号和密码到界面上（连同密码一起）
		this.restoreSavedLogin();
	}


	@Override
	protected void initTitleBar() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 3 matches the request code in onRegisterClick; index 0 of the parsed list is the login
		// name and index 1 is the password.
		if (requestCode == 3 && resultCode == RESULT_OK) {
			ArrayList<String> loginArgs = ActivityIntents.parseLoginArgs(data);
			loginNameEdit.setText(loginArgs.get(0));
			passwordEdit.setText(loginArgs.get(1));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 设置状态栏透明
		StatusBarUtils.setTranslucentStatus(this, true);
		// 设置导航栏透明
		StatusBarUtils.setTranslucentNavigation(this, true);
		
		// Both translucency settings are applied before super.onCreate builds the content.
		super.onCreate(savedInstanceState);
	}

	/**
	 * 校验输入并执行登录，IM 连接成功后跳转主页
	 */
	private void attemptLogin() {
		// Trimming makes a name of only spaces count as empty.
		if (String.valueOf(loginNameEdit.getText()).trim().length() <= 0) {
			loginNameEdit.setError(getString(R.string.login_form_validate_login_name_empty));
			return;
		}
		// This check uses the raw password length, while the value sent to login is trimmed.
		if (passwordEdit.getText().length() <= 0) {
			passwordEdit.setError(getString(R.string.login_form_validate_login_psw_length_less_six));
			return;
		}

		// Example: "Alice " is sent as "alice".
		String loginName = String.valueOf(loginNameEdit.getText()).trim().toLowerCase();
		String password = String.valueOf(passwordEdit.getText()).trim();

		final Observer imConnetedObserver = this::onLoginSucceeded;
		LoginInfo2 loginInfo2 = LoginHelper.createDefaultLoginInfo(this, loginName, password);
		// No HTTP-failure observer is passed, so this page registers no callback for a failed
		// login.
		new LoginTask(this, loginInfo2, null, imConnetedObserver).execute();
	}

	/** 登录成功 → 重启到主页 */
	private void onLoginSucceeded(Observable o, Object arg) {
		LoginHelper.restartAfterLogin(self());
	}

	/** 登录按钮点击 */
	private void onSubmitClick(View v) {
		attemptLogin();
	}

	/** 注册按钮点击 */
	private void onRegisterClick(View v) {
		ActivityCompat.startActivityForResult(
				self(),
				ActivityIntents.createRegisterIntent(self()),
				3, null);
	}

	/** 忘记密码按钮点击 */
	private void onForgotPasswordClick(View v) {
		startActivity(ActivityIntents.createForgetPasswordIntent(self()));
	}

	/** 显示 / 隐藏密码切换 */
	private void onShowPasswordToggled(CompoundButton v, boolean isChecked) {
		if (isChecked) {
			passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		// Keeps the cursor at the end of the password after the display mode changes.
		passwordEdit.setSelection(passwordEdit.length());
	}

	/** 邮箱登录按钮点击 → 跳转 Flutter 邮箱登录页 */
	private void onEmailLoginClick(View v) {
		startActivity(ActivityIntents.createLoginFlutterIntent(self()));
	}
	
	@Override
	public void onBackPressed() {
		// Back exits the app through LoginHelper instead of returning to a previous page.
		LoginHelper.exitApp(self(), true, null);
	}

	/**
	 * 如果以前有持久化登录保存的话，则把用户名和密码取出并用
	 * 来做为当前界面的初始值)。
	 */
	protected void restoreSavedLogin() {
		// Leaves any text already in the name field in place instead of overwriting it with saved
		// data.
		if(loginNameEdit.getText().length() > 0)
			return;
		
		LoginInfoToSave saved = PreferencesToolkits.getLoginInfo(this);
		if(saved != null) {
			loginNameEdit.setText(saved.getLoginName());
			passwordEdit.setText(saved.getLoginPsw());
			// When a saved password was filled in, focus moves to it with the cursor at the end.
			if(passwordEdit.length() > 0) {
				passwordEdit.requestFocus();
				passwordEdit.setSelection(passwordEdit.length());
			}
		}
	}
	
	/**
	 * 开启登录页背景动图
	 */
	private void startBackgroundAnimation() {
		Animation translateAnimation = AnimationUtils.loadAnimation(self(), R.anim.login_bg_translate_anim);
		// The animation is loaded from the login_bg_translate_anim resource and plays on the
		// background view.
		backgroundView.startAnimation(translateAnimation);
	}
	
}
