/*
 * Screen for signing in with an email address and a verification code. initViews finds the views
 * and takes the TokenManager singleton. bindListeners then uses those buttons, so it has to run
 * after initViews. Both actions check the trimmed inputs before calling TokenManager, and they
 * switch to the UI thread before any callback touches the views. Sending a code keeps its button
 * disabled until either an error or the end of a 60-second countdown in countDownTimer; onDestroy
 * cancels that countdown.
 */
package com.selsatec.chat.logic.main;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.finance.TokenManager;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import app.ui2.StatusBarUtils;

/**
 * 邮箱登录界面
 * 提供邮箱验证码登录功能
 */
public class EmailLoginActivity extends ActivityRoot {
    
    private EditText emailInput;
    private EditText codeInput;
    private ImageView backButton;
    private Button sendCodeButton;
    private Button loginButton;
    private TextView titleView;
    
    /**
     * Taken in initViews; sendCode and login both go through it, and their callbacks post back
     * with runOnUiThread before touching any view.
     */
    private TokenManager emailAuthService;
    private boolean sendingCode = false;
    /**
     * Stays null until a code has been sent successfully, which is why onDestroy checks it before
     * cancelling.
     */
    private CountDownTimer countDownTimer;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 状态栏与导航栏透明
        StatusBarUtils.setTranslucentStatus(this, true);
        // Both translucent flags are applied before super.onCreate runs.
        StatusBarUtils.setTranslucentNavigation(this, true);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_email_login);
        emailAuthService = TokenManager.getInstance();
        emailInput = findViewById(R.id.edt_email);
        codeInput = findViewById(R.id.edt_code);
        sendCodeButton = findViewById(R.id.btn_send_code);
        loginButton = findViewById(R.id.btn_login);
        backButton = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.tv_title);
        
        // The title is set only when the layout actually contains tv_title.
        if (titleView != null) {
            titleView.setText(R.string.email_login_title);
        }
    }
    
    @Override
    protected void setupToolbar() {
    }
    
    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this::onBackClick);
        sendCodeButton.setOnClickListener(this::onSendCodeClick);
        loginButton.setOnClickListener(this::onLoginClick);
    }
    
    private void onBackClick(View v) {
        finish();
    }
    
    private void onSendCodeClick(View v) {
        sendCode();
    }
    
    private void onLoginClick(View v) {
        login();
    }
    
    /**
     * 发送验证码
     */
    private void sendCode() {
        // Trimmed, so leading or trailing spaces neither count as input nor make the email pattern
        // fail.
        String email = emailInput.getText().toString().trim();
        
        // 验证邮箱
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getStringRes(R.string.email_login_email_empty));
            return;
        }
        
        // An empty address is reported first, and only a non-empty one is checked against the
        // platform email pattern.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getStringRes(R.string.email_login_email_invalid));
            return;
        }
        
        if (sendingCode) {
            return;
        }
        
        // The button stays disabled so repeated taps cannot start more requests. The error path
        // below enables it again and restores its label; after a sent code it counts down first.
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText(R.string.email_login_sending);
        
        emailAuthService.sendCode(email, new TokenManager.SendCodeCallback() {
            @Override
            public void onSuccess() {
                // The timer is created on the UI thread, so its onTick and onFinish callbacks run
                // there and may change the button directly; it lasts 60,000 ms with 1,000 ms
                // ticks.
                runOnUiThread(() -> countDownTimer = new CountDownTimer(60_000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounds the remaining time up to whole seconds: 59,400 ms shows (59,400 +
                        // 999) / 1000 = 60, and 1,200 ms shows 2.
                        sendCodeButton.setText(getString(R.string.email_login_resend_format, (int) ((millisUntilFinished + 999) / 1000)));
                    }

                    @Override
                    public void onFinish() {
                        // After a successful send, only the end of the countdown enables the
                        // button again.
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setText(R.string.email_login_send_code);
                    }
                }.start());
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    WidgetUtils.showToast(getActivity(),error,
                            WidgetUtils.ToastType.ERROR);
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText(R.string.email_login_send_code);
                });
            }
        });
    }
    
    /**
     * 登录
     */
    private void login() {
        String email = emailInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        
        // 验证输入
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getStringRes(R.string.email_login_email_empty));
            return;
        }
        
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getStringRes(R.string.email_login_email_invalid));
            return;
        }
        
        if (TextUtils.isEmpty(code)) {
            codeInput.setError(getStringRes(R.string.email_login_code_empty));
            return;
        }
        
        // Codes shorter than four characters are rejected here; any longer code is passed to
        // TokenManager as typed.
        if (code.length() < 4) {
            codeInput.setError(getStringRes(R.string.email_login_code_invalid));
            return;
        }
        
        loginButton.setEnabled(false);
        loginButton.setText(R.string.email_login_logging_in);
        
        // Only onError is overridden here; it shows the message and restores the login button so
        // the user can try again.
        emailAuthService.login(email, code, null, new TokenManager.LoginCallback() {
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    WidgetUtils.showToast(getActivity(),error,
                            WidgetUtils.ToastType.ERROR);
                    loginButton.setEnabled(true);
                    loginButton.setText(R.string.email_login_btn_login);
                });
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the countdown from updating the button after the screen is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
