/*
 * Collects a meeting's name, description, start date and time, duration and optional password in a
 * dialog. It validates them and passes them, with the current user's id, nickname and avatar URL,
 * to MeetingManager.createMeeting. The constructor seeds meetingTime, onCreate sizes the window
 * and wires the views, and the date and time pickers write into that shared Calendar and refresh
 * its labels through updateTimeDisplay. submitMeeting reads the fields and disables the create
 * button while the request runs. It then either notifies the registered listener and closes, or
 * re-enables the button and shows the error.
 */
package com.selsatec.chat.logic.meeting;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarCache;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 创建会议对话框
 */
public class CreateMeetingDialog extends Dialog {
    
    private Context context;
    private EditText nameInput;
    private EditText descriptionInput;
    private TextView dateText;
    private TextView timeText;
    private Spinner durationSpinner;
    private SwitchCompat passwordSwitch;
    private EditText passwordInput;
    private Button createButton;
    
    /**
     * Single Calendar holding the chosen start; both picker callbacks change it in place and
     * submitMeeting reads its millis.
     */
    private Calendar meetingTime;
    /**
     * Parallel to durationLabels: the spinner shows the labels and submitMeeting uses the selected
     * position as an index here, so both arrays must keep the same length and order.
     */
    private int[] durationMinutes = {30, 60, 90, 120, 180, 240};
    private String[] durationLabels = {"30分钟", "1小时", "1.5小时", "2小时", "3小时", "4小时"};
    
    private MeetingCreatedListener listener;
    
    public interface MeetingCreatedListener {
        void onCreated(MeetingInfo meeting);
    }
    
    public CreateMeetingDialog(Context context) {
        super(context);
        this.context = context;
        // Default start is the next full hour: at 14:37, adding one hour gives 15:37 and zeroing
        // minutes and seconds gives 15:00; at 23:30 it rolls to 00:00 on the next day.
        // Milliseconds are left as they were.
        meetingTime = Calendar.getInstance();
        meetingTime.add(Calendar.HOUR_OF_DAY, 1);
        meetingTime.set(Calendar.MINUTE, 0);
        meetingTime.set(Calendar.SECOND, 0);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_create_meeting);
        
        // 设置对话框大小
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is 90% of the screen width, e.g. 1080 px gives 972 px.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(params);
            window.setBackgroundDrawableResource(R.drawable.bg_dialog);
        }
        
        // Views must be found first, because updateTimeDisplay writes into dateText and timeText,
        // which stay null until initViews runs.
        initViews();
        updateTimeDisplay();
    }
    
    private void initViews() {
        nameInput = findViewById(R.id.et_meeting_name);
        descriptionInput = findViewById(R.id.et_description);
        dateText = findViewById(R.id.tv_date);
        timeText = findViewById(R.id.tv_time);
        durationSpinner = findViewById(R.id.spinner_duration);
        passwordSwitch = findViewById(R.id.switch_password);
        passwordInput = findViewById(R.id.et_password);
        Button cancelButton = findViewById(R.id.btn_cancel);
        createButton = findViewById(R.id.btn_create);
        
        // 设置时长选择器
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item, durationLabels);
        durationSpinner.setAdapter(adapter);
        // Position 1 selects "1小时", which is 60 minutes in durationMinutes, as the default.
        durationSpinner.setSelection(1);
        
        // 点击事件
        dateText.setOnClickListener(v -> showDatePicker());
        timeText.setOnClickListener(v -> showTimePicker());
        
        passwordSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The password field is shown only while the switch is on; submitMeeting likewise
            // reads it only when the switch is checked.
            passwordInput.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
        
        cancelButton.setOnClickListener(v -> dismiss());
        createButton.setOnClickListener(v -> submitMeeting());
    }
    
    private void showDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                (view, year, month, dayOfMonth) -> {
                    // Only the date fields change here, so the hour and minute chosen earlier are
                    // kept.
                    meetingTime.set(Calendar.YEAR, year);
                    meetingTime.set(Calendar.MONTH, month);
                    meetingTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateTimeDisplay();
                },
                meetingTime.get(Calendar.YEAR),
                meetingTime.get(Calendar.MONTH),
                meetingTime.get(Calendar.DAY_OF_MONTH));
        
        // Days before today cannot be picked, but an earlier hour on today still can; the time
        // check in submitMeeting rejects that case.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }
    
    private void showTimePicker() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(context,
                (view, hourOfDay, minute) -> {
                    meetingTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    meetingTime.set(Calendar.MINUTE, minute);
                    updateTimeDisplay();
                },
                meetingTime.get(Calendar.HOUR_OF_DAY),
                meetingTime.get(Calendar.MINUTE),
                true);
        
        timePickerDialog.show();
    }
    
    private void updateTimeDisplay() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        
        Calendar today = Calendar.getInstance();
        // Year and day-of-year must both match today to show "今天"; any other day is formatted as
        // month and day, e.g. 03月05日.
        if (meetingTime.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && meetingTime.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            dateText.setText("今天");
        } else {
            dateText.setText(dateFormat.format(meetingTime.getTime()));
        }
        
        timeText.setText(timeFormat.format(meetingTime.getTime()));
    }
    
    private void submitMeeting() {
        // Checks run in the order name, password, start time, user; the first failure shows a
        // toast and returns before the button is touched.
        String meetingName = nameInput.getText().toString().trim();
        if (meetingName.isEmpty()) {
            Toast.makeText(context, "请输入会议名称", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String description = descriptionInput.getText().toString().trim();
        long startTime = meetingTime.getTimeInMillis();
        int duration = durationMinutes[durationSpinner.getSelectedItemPosition()];
        boolean needPassword = passwordSwitch.isChecked();
        // Password is null when the switch is off, so the manager receives null rather than
        // leftover text from the hidden field.
        String password = needPassword ? passwordInput.getText().toString().trim() : null;
        
        if (needPassword && (password == null || password.isEmpty())) {
            Toast.makeText(context, "请输入会议密码", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 验证时间
        if (startTime < System.currentTimeMillis()) {
            Toast.makeText(context, "开始时间不能早于当前时间", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 获取用户信息
        UserEntity userEntity = fetchCurrentUser();
        if (userEntity == null) {
            Toast.makeText(context, "用户信息获取失败", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String hostId = userEntity.getUser_uid();
        String hostName = userEntity.getNickname();
        if (hostName == null || hostName.isEmpty()) {
            // A missing or empty nickname falls back to 用户 plus the uid, e.g. uid 42 gives 用户42.
            hostName = "用户" + hostId;
        }
        
        // 使用 AvatarCache 生成完整的头像 URL
        String hostAvatar = AvatarCache.buildAvatarUrl(hostId);
        Log.d("CreateMeetingDialog", "Creating meeting - hostId: " + hostId + ", hostName: " + hostName + ", hostAvatar: " + hostAvatar);
        
        // 禁用按钮
        createButton.setEnabled(false);
        createButton.setText("创建中...");
        
        // 调用创建会议接口
        MeetingManager.getInstance(context).createMeeting(
                meetingName, description, startTime, duration,
                needPassword, password, hostId, hostName, hostAvatar,
                new MeetingManager.ResultCallback<MeetingInfo>() {
                    @Override
                    public void onSuccess(MeetingInfo meeting) {
                        if (listener != null) {
                            listener.onCreated(meeting);
                        }
                        // On success the listener, if one is set, receives the meeting before the
                        // dialog closes.
                        dismiss();
                    }
                    
                    @Override
                    public void onError(String error) {
                        createButton.setEnabled(true);
                        createButton.setText("创建会议");
                        Toast.makeText(context, "创建失败: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
    }
    
    /**
     * Any exception from the application helper is printed and turned into null, which
     * submitMeeting reports as a failure to get user info.
     */
    private UserEntity fetchCurrentUser() {
        try {
            return MyApplication.getApp(context).getAppHelper().getCurrentUser();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public void setListener(MeetingCreatedListener listener) {
        this.listener = listener;
    }
}
