/*
 * Shows a list of MeetingInfo objects as cards in a RecyclerView. setMeetings swaps in the backing
 * list and rebinds every row. onBindViewHolder fills each card with the name, optional
 * description, status label, time text, host avatar loaded through Glide, participant count and
 * join button. Taps go through onItemClick and onJoinClick to the listener given to setListener;
 * until one is set, taps do nothing. Whether join buttons can appear at all is fixed when the
 * adapter is constructed.
 */
package com.selsatec.chat.logic.meeting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.selsatec.chat.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MeetingAdapter extends RecyclerView.Adapter<MeetingAdapter.MeetingViewHolder> {
    
    /**
     * Used to inflate card layouts and as the scope for Glide requests.
     */
    private Context context;
    /**
     * Starts empty, so getItemCount returns 0 before setMeetings is called; elements are cast to
     * MeetingInfo on bind.
     */
    private List meetings;
    /**
     * When false, the join button stays hidden on every card, whatever the meeting status.
     */
    private boolean showJoinButton;
    private OnMeetingActionListener listener;
    
    public interface OnMeetingActionListener {
        void onMeetingClicked(MeetingInfo meeting);
        void onJoinClicked(MeetingInfo meeting);
    }
    
    public MeetingAdapter(Context context, boolean showJoinButton) {
        this.context = context;
        this.meetings = new ArrayList<>();
        this.showJoinButton = showJoinButton;
    }
    
    @NonNull
    @Override
    public MeetingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the card itself.
        View view = LayoutInflater.from(context).inflate(
            R.layout.item_meeting_card, parent, false);
        return new MeetingViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull MeetingViewHolder holder, int position) {
        // An element that is not a MeetingInfo fails here with a ClassCastException.
        MeetingInfo meeting = (MeetingInfo) meetings.get(position);
        
        // 绑定数据
        holder.meetingNameView.setText(meeting.getMeetingName());
        
        // 显示会议描述（如果有）
        if (meeting.getDescription() != null && !meeting.getDescription().isEmpty()) {
            holder.descriptionView.setText(meeting.getDescription());
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }
        
        // 设置状态标签
        if (meeting.isOngoing()) {
            holder.statusView.setText("进行中");
            holder.statusView.setBackgroundResource(R.drawable.bg_status_ongoing_new);
        } else if (meeting.isEnded()) {
            holder.statusView.setText("已结束");
            holder.statusView.setBackgroundResource(R.drawable.bg_status_ended_new);
        } else {
            holder.statusView.setText("即将开始");
            holder.statusView.setBackgroundResource(R.drawable.bg_status_upcoming_new);
        }
        
        // 格式化时间显示
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
        Date startTime = new Date(meeting.getStartTime());
        // Duration is taken as minutes: a start of 10:00 with duration 90 adds 90*60*1000 =
        // 5,400,000 ms, giving an end of 11:30; the long literal makes the last multiplication
        // long.
        Date endTime = new Date(meeting.getStartTime() + meeting.getDuration() * 60 * 1000L);
        
        // 判断是否是今天
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String todayStr = sdfDate.format(new Date());
        String meetingDateStr = sdfDate.format(startTime);
        
        String timeText;
        // A meeting today shows a range such as "10:00 - 11:30"; on any other day only the month,
        // day and start time are shown, with no end.
        if (todayStr.equals(meetingDateStr)) {
            // 今天的会议，只显示时间
            timeText = sdfTime.format(startTime) + " - " + sdfTime.format(endTime);
        } else {
            // 非今天的会议，显示日期和时间
            timeText = sdfDateTime.format(startTime);
        }
        holder.timeView.setText(timeText);
        
        // 显示发起人名称
        String displayName = meeting.getHostName();
        holder.hostNameView.setText(displayName);
        
        // 使用发起人头像
        String avatarUrl = meeting.getHostAvatar();
        android.util.Log.d("MeetingAdapter", "Meeting: " + meeting.getMeetingName() + 
            ", HostId: " + meeting.getHostId() + 
            ", HostName: " + meeting.getHostName() + 
            ", HostAvatar: " + avatarUrl);
        // Only strings starting with "http" (which includes https) are loaded remotely; null,
        // empty or other values get the bundled default avatar.
        if (avatarUrl != null && !avatarUrl.isEmpty() && avatarUrl.startsWith("http")) {
            // 使用 Glide 加载网络头像，并记录加载结果
            RequestOptions options = new RequestOptions()
                .transform(new CircleCrop())
                .placeholder(R.drawable.default_avatar_yuan_50_3x)
                .error(R.drawable.default_avatar_yuan_50_3x)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true);
            
            // into(avatarView) makes this request take the place of any earlier one on the
            // recycled view.
            Glide.with(this.context).load(avatarUrl).apply(options).listener(new RequestListener<android.graphics.drawable.Drawable>() {
                @Override
                public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, Target<android.graphics.drawable.Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    android.util.Log.d("MeetingAdapter", "Glide load success for: " + avatarUrl);
                    // Returning false lets Glide still put the image into the view; the listener
                    // only logs.
                    return false;
                }
                
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                    android.util.Log.e("MeetingAdapter", "Glide load failed for: " + avatarUrl + ", error: " + (e != null ? e.getMessage() : "null"));
                    // Returning false lets Glide go on to show the error drawable.
                    return false;
                }
            }).into(holder.avatarView);
        } else {
            // 使用默认头像
            android.util.Log.w("MeetingAdapter", "Invalid hostAvatar URL: " + avatarUrl);
            // Setting the image explicitly replaces an avatar left over from a recycled row.
            holder.avatarView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
        }
        
        // 设置参与人数
        int participantCount = 0;
        // A null participant list counts as zero.
        if (meeting.getParticipants() != null) {
            participantCount = meeting.getParticipants().size();
        }
        holder.participantCountView.setText(participantCount + "人");
        
        // Join button - 只在进行中显示
        if (showJoinButton && meeting.isOngoing()) {
            holder.joinButton.setVisibility(View.VISIBLE);
            holder.joinButton.setOnClickListener(v -> onJoinClick(meeting, v));
        } else {
            holder.joinButton.setVisibility(View.GONE);
        }
        
        // Click to view details
        holder.itemView.setOnClickListener(v -> onItemClick(meeting, v));
    }
    
    @Override
    public int getItemCount() {
        return meetings.size();
    }
    
    private void onItemClick(MeetingInfo meeting, View view) {
        // Taps before setListener are dropped.
        if (listener != null) {
            listener.onMeetingClicked(meeting);
        }
    }
    
    private void onJoinClick(MeetingInfo meeting, View view) {
        if (listener != null) {
            listener.onJoinClicked(meeting);
        }
    }
    
    public void setMeetings(List meetings) {
        // Null becomes an empty list; a non-null list is stored as passed, not copied.
        this.meetings = meetings != null ? meetings : new ArrayList<>();
        // Rebinds every visible row, since no item-level change is tracked.
        notifyDataSetChanged();
    }
    
    public void setListener(OnMeetingActionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Looks up the card's views once per inflation, so binding does not repeat findViewById.
     */
    static class MeetingViewHolder extends RecyclerView.ViewHolder {
        TextView statusView;           // 状态标签
        TextView timeView;             // 时间
        TextView meetingNameView;      // 会议标题
        TextView descriptionView;      // 会议描述（可选）
        ImageView avatarView;          // 发起人头像
        TextView hostNameView;         // 发起人名称
        TextView participantCountView; // 参与人数（X人格式）
        Button joinButton;             // 加入会议按钮
        
        /**
         * Each ID must exist in item_meeting_card, or its field is null and binding throws.
         */
        MeetingViewHolder(@NonNull View itemView) {
            super(itemView);
            statusView = itemView.findViewById(R.id.tv_status);
            timeView = itemView.findViewById(R.id.tv_time);
            meetingNameView = itemView.findViewById(R.id.tv_meeting_name);
            descriptionView = itemView.findViewById(R.id.tv_description);
            avatarView = itemView.findViewById(R.id.iv_host_avatar);
            hostNameView = itemView.findViewById(R.id.tv_host_name);
            participantCountView = itemView.findViewById(R.id.tv_participant_count);
            joinButton = itemView.findViewById(R.id.btn_join);
        }
    }
}
