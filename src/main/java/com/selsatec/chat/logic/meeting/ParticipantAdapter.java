/*
 * Binds a list of meeting participants to rows that show an avatar, a nickname and a host tag.
 * setParticipants replaces the whole list and redraws every row. Each bind loads the avatar with
 * Glide only when the URL starts with "http", and otherwise shows the default drawable.
 */
package com.selsatec.chat.logic.meeting;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 参会人员列表 Adapter
 * 显示头像 + 名字 + 主持人标签
 */
public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder> {

    /**
     * The inflater is created from this context, and Glide loads are scoped to it.
     */
    private Context context;
    private List<MeetingInfo.Participant> participants;

    public ParticipantAdapter(Context context) {
        this.context = context;
        this.participants = new ArrayList<>();
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_participant, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ParticipantViewHolder holder, int position) {
        MeetingInfo.Participant participant = participants.get(position);

        holder.name.setText(participant.getNickname());

        String avatarUrl = participant.getAvatar();
        Log.d("ParticipantAdapter", "Loading participant avatar: " + avatarUrl);

        // Null, empty or non-"http" avatar values get the default image directly. The else branch
        // also resets recycled rows that last showed another participant's avatar. Glide uses that
        // same drawable while loading and on error. DiskCacheStrategy.ALL caches both the
        // downloaded original and the circle-cropped result.
        if (avatarUrl != null && !avatarUrl.isEmpty() && avatarUrl.startsWith("http")) {
            RequestOptions options = new RequestOptions()
                    .transform(new CircleCrop())
                    .placeholder(R.drawable.default_avatar_yuan_50_3x)
                    .error(R.drawable.default_avatar_yuan_50_3x)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(context)
                    .load(avatarUrl)
                    .apply(options)
                    .into(holder.avatar);
        } else {
            holder.avatar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
        }

        // 主持人标签
        holder.hostTag.setVisibility(participant.isHost() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    /**
     * 设置参会人员列表
     */
    public void setParticipants(List<MeetingInfo.Participant> participants) {
        // A null argument becomes an empty list. A non-null list is kept as given, not copied, so
        // later changes to it by the caller show up after the next notify.
        this.participants = participants != null ? participants : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Looks up the avatar, name and host-tag views once per row so binding does not search the
     * layout again.
     */
    static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView hostTag;

        ParticipantViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_avatar);
            name = itemView.findViewById(R.id.tv_name);
            hostTag = itemView.findViewById(R.id.tv_host_tag);
        }
    }
}
