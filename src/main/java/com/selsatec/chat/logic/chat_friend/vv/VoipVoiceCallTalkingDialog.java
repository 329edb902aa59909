/*
 * Shows the in-call screen of a voice call and forwards its buttons to Runnables supplied by the
 * caller; the dialog itself ends no call and routes no audio. onCreate builds a non-cancelable
 * view, fills in the friend's name and avatar, hides optional buttons and applies the stored
 * speaker state. The owner pushes later state through setSpeakerOn and setTimerText. Both may be
 * called before onCreate: the speaker flag is stored and applied then, and timer text is dropped.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.call.livekit.CallCoordinator;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.callui.UiHelper;

import app.chat.util.Translator;

/**
 * 语音通话中界面。
 * <p>
 * 动作（挂断/最小化/扬声器切换/切换线路）通过 Runnable 回调委托给调用方。
 */
public class VoipVoiceCallTalkingDialog extends AppCompatDialog {
    private static final String TAG = VoipVoiceCallTalkingDialog.class.getSimpleName();

    private final Activity activity;
    private final String friendUid;
    /**
     * A null minimizeAction hides its button. A null value for any other action makes taps on its
     * button do nothing.
     */
    private final Runnable minimizeAction;
    private final Runnable hangupAction;
    private final Runnable audioRouteAction;
    private final Runnable switchLineAction;

    private TextView timerView;
    private ImageView audioRouteIcon;
    private TextView audioRouteCaption;
    /**
     * Holds the latest requested state even before the views exist, so onCreate can apply it.
     */
    private boolean speakerOn;

    /**
     * @param minimizeAction 切换到小窗
     * @param hangupAction   挂断
     * @param audioRouteAction 切换扬声器
     * @param switchLineAction 切换线路
     * @param initialSpeakerOn 初始扬声器状态
     */
    public VoipVoiceCallTalkingDialog(Activity activity, String friendUid,
                                      Runnable minimizeAction, Runnable hangupAction,
                                      Runnable audioRouteAction, Runnable switchLineAction,
                                      boolean initialSpeakerOn) {
        super(activity, R.style.voice_call_dialog);
        this.activity = activity;
        this.friendUid = friendUid;
        this.minimizeAction = minimizeAction;
        this.hangupAction = hangupAction;
        this.audioRouteAction = audioRouteAction;
        this.switchLineAction = switchLineAction;
        this.speakerOn = initialSpeakerOn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voip_voice_call_talking_dialog);
        // Neither back nor an outside touch closes the dialog, so leaving the call goes through
        // hangupAction.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            UiHelper.setupTransparentWindow(getWindow());
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        ImageView avatarView = (ImageView) findViewById(R.id.voip_voice_talking_avatarView);
        ImageView bgBlurView = (ImageView) findViewById(R.id.voip_blur_background);
        TextView nameView = (TextView) findViewById(R.id.voip_voice_talking_nameView);
        timerView = (TextView) findViewById(R.id.voip_voice_talking_timerView);
        View audioRouteBtn = findViewById(R.id.voip_voice_talking_audioRouteBtn);
        audioRouteIcon = (ImageView) findViewById(R.id.voip_voice_talking_audioRouteIcon);
        audioRouteCaption = (TextView) findViewById(R.id.voip_voice_talking_audioRouteCaption);

        UserEntity bigUserEntity = MyApplication.getInstance().getAppHelper()
                .getContactManager().findFriend(friendUid);

        // 显示对方头像与昵称
        avatarView.setVisibility(View.VISIBLE);
        nameView.setVisibility(View.VISIBLE);
        nameView.setText(UiHelper.getDisplayName(bigUserEntity, friendUid));
        UiHelper.loadAvatarWithBlur(activity, bigUserEntity, friendUid, avatarView, bgBlurView);

        View minimizeBtn = findViewById(R.id.voip_voice_talking_minimizeBtn);
        View hangupBtn = findViewById(R.id.voip_voice_talking_hangupBtn);

        // The listener is still set below, but it does nothing while the action is null.
        if (minimizeAction == null) {
            minimizeBtn.setVisibility(View.GONE);
        }
        audioRouteBtn.setOnClickListener(this::onAudioRouteClicked);
        minimizeBtn.setOnClickListener(this::onMinimizeClicked);
        hangupBtn.setOnClickListener(this::onHangupClicked);
        View switchLineBtn = findViewById(R.id.voip_voice_talking_switchLineBtn);
        // The switch-line button is optional in the layout. It is shown only when a switch action
        // exists and the coordinator reports canSwitchToLiveKit for this friend at creation time;
        // the check is not repeated later.
        if (switchLineBtn != null) {
            boolean canSwitch = switchLineAction != null
                    && CallCoordinator.getInstance(activity.getApplicationContext())
                    .canSwitchToLiveKit(friendUid);
            switchLineBtn.setVisibility(canSwitch ? View.VISIBLE : View.GONE);
            switchLineBtn.setOnClickListener(this::onSwitchLineClicked);
        }
        // Applies the value from the constructor, or from a later setSpeakerOn call, now that the
        // icon and caption exist.
        setSpeakerOn(speakerOn);
    }

    private void onAudioRouteClicked(View v) {
        // Only runs the callback; the icon changes when the owner calls setSpeakerOn with the new
        // state.
        if (audioRouteAction != null) audioRouteAction.run();
    }

    private void onMinimizeClicked(View v) {
        if (minimizeAction != null) minimizeAction.run();
    }

    private void onHangupClicked(View v) {
        if (hangupAction != null) hangupAction.run();
    }

    private void onSwitchLineClicked(View v) {
        if (switchLineAction != null) switchLineAction.run();
    }

    /** 同步扬声器图标与文字状态 */
    public void setSpeakerOn(boolean on) {
        // The flag is stored first, so a call made before onCreate is not lost. True shows the
        // speaker icon and label, false the earpiece ones, and the label is also set as the
        // content description.
        this.speakerOn = on;
        if (audioRouteIcon == null || audioRouteCaption == null) return;
        String label = Translator.translate(activity,
                on ? "voip_audio_route_speaker" : "voip_audio_route_earpiece");
        audioRouteIcon.setImageResource(on ? R.drawable.ic_voip_audio_speaker : R.drawable.ic_voip_audio_earpiece);
        audioRouteCaption.setText(label);
        audioRouteCaption.setContentDescription(label);
    }

    /** 更新通话时长显示 */
    public void setTimerText(String text) {
        // Text sent before onCreate is dropped; the next call after creation shows the current
        // value.
        if (timerView != null) {
            timerView.setText(text);
        }
    }
}
