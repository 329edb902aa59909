/*
 * Shows a group's members as RecyclerView tiles followed by one trailing invite tile, so the item
 * count is the number of displayed members plus one. In the collapsed state at most collapsedCount
 * (14) members are shown; when expanded, all of them are. setMemberList and setExpanded trigger a
 * full rebind. editMode, isAdmin and currentUid are read only while a tile is bound, and they
 * decide the owner badge and the delete button. Clicks go to OnMemberActionListener, and readOnly
 * blocks only taps and long presses on member tiles.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.avatar.AvatarCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊成员网格Adapter - 多类型布局（成员项 + 添加邀请按钮）
 * 支持展开/收起功能（收起时最多显示14个成员）
 */
public class GroupMemberGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  
  /**
   * Callbacks for tile actions; each member callback gets the holder's adapter position at the
   * moment of the click, not the position it had when bound.
   */
  public interface OnMemberActionListener {
    void onMemberClick(GroupMemberEntity member, int position);
    void onMemberLongClick(GroupMemberEntity member, int position);
    void onMemberDeleteClick(GroupMemberEntity member, int position);
    void onAddInviteClick();
  }
  
  private Activity context;
  /**
   * Raw list whose elements are cast to GroupMemberEntity when bound, so any other element type
   * throws ClassCastException; it is never null because the constructor and setMemberList
   * substitute an empty list.
   */
  private List memberList;
  private OnMemberActionListener listener;
  private boolean editMode = false;
  /**
   * Checked when the click happens rather than when the tile is bound, which is why setReadOnly
   * needs no rebind.
   */
  private boolean readOnly = false; // 只读模式：显示成员但禁用点击和长按
  /**
   * Like currentUid, this is read only during binding and its setter does not notify, so set both
   * before setMemberList or setEditMode to see the effect.
   */
  private boolean isAdmin;
  /**
   * The member whose uid equals this value gets the badge and never a delete button.
   */
  private String currentUid;
  
  // 展开/收起功能
  private int collapsedCount = 14;  // 收起状态最多显示14个成员
  private boolean expanded = false; // 当前是否展开
  
  private static final int TYPE_MEMBER = 0;      // 成员项类型
  private static final int TYPE_ADD_INVITE = 1;  // 添加邀请按钮类型
  
  public GroupMemberGridAdapter(Activity activity) {
    this.context = activity;
    this.memberList = new ArrayList<>();
  }
  
  public void setEditMode(boolean editMode) {
    this.editMode = editMode;
    notifyDataSetChanged();
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }
  
  /**
   * 获取实际显示的成员数量（不含添加邀请按钮）
   * 收起状态：最多14个成员
   * 展开状态：所有成员
   */
  private int getDisplayCount() {
    // Example: with 20 members this gives 14 when collapsed and 20 when expanded; with 5 members
    // it gives 5 either way.
    int result = expanded ? memberList.size() : Math.min(collapsedCount, memberList.size());
    android.util.Log.d("GroupMemberGridAdapter", "【Adapter】getDisplayMemberCount: isExpanded=" + expanded + ", memberList.size=" + memberList.size() + ", 返回=" + result);
    return result;
  }
  
  @Override
  public int getItemViewType(int position) {
    // With 20 members collapsed, positions 0 to 13 are member tiles and position 14 is the invite
    // tile, which is also the last position.
    if (position < getDisplayCount()) {
      return TYPE_MEMBER;  // 成员项
    } else {
      return TYPE_ADD_INVITE;  // 最后一个位置：添加邀请按钮
    }
  }
  
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    LayoutInflater inflater = LayoutInflater.from(context);
    
    if (viewType == TYPE_ADD_INVITE) {
      // 添加邀请按钮布局
      view = inflater.inflate(R.layout.groupchat_groupinfo_add_invite_item, parent, false);
      return new AddInviteViewHolder(view);
    } else {
      // 成员项布局
      view = inflater.inflate(R.layout.groupchat_groupinfo_member_grid_item, parent, false);
      return new MemberViewHolder(view);
    }
  }
  
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof MemberViewHolder) {
      bindMemberHolder((MemberViewHolder) holder, position);
    } else if (holder instanceof AddInviteViewHolder) {
      bindAddInviteHolder((AddInviteViewHolder) holder);
    }
  }
  
  /**
   * 绑定成员项
   */
  private void bindMemberHolder(MemberViewHolder holder, int position) {
    // Adapter positions map directly onto list indices, and the view type check guarantees that
    // position is below the display count.
    GroupMemberEntity member = (GroupMemberEntity) memberList.get(position);
    
    // 设置显示名称（优先群昵称）
    String displayName = member.getNickname_ingroup();
    if (displayName == null || displayName.isEmpty()) {
      displayName = member.getNickname();
    }
    holder.nicknameView.setText(displayName);
    
    // 绑定用户头像
    Glide.with(context).clear(holder.avatarView);

    // Captured as final so the Glide listener below can name the member in its failure log.
    final String memberDisplayName = displayName;
    // 从AvatarCache获取URL，以头像文件名作为缓存签名
    String avatarUrl = AvatarCache.buildAvatarUrl(member.getUser_uid());

    // The cache signature is the avatar file name, so a new file name forces a fresh load even
    // though the uid-based URL is unchanged; a null name is replaced so ObjectKey never gets null.
    RequestBuilder<Drawable> requestBuilder =
            Glide.with(context)
                    .load(avatarUrl)
                    .signature(new ObjectKey(member.getUserAvatarFileName() != null ? member.getUserAvatarFileName() : ""));

    int defaultAvatar = R.drawable.default_avatar_yuan_50_3x;
    requestBuilder
            .placeholder(defaultAvatar)
            .error(defaultAvatar)
            .centerCrop()
            .listener(new RequestListener<Drawable>() {
              @Override
              public boolean onLoadFailed(
                      GlideException e,
                      Object model,
                      Target<Drawable> target,
                      boolean isFirstResource) {
                if (e != null) {
                  android.util.Log.w("GroupMemberGridAdapter", "头像加载失败 [" + memberDisplayName + "]: " + e.getMessage());
                }
                // Returning false lets Glide go on to show the error drawable as usual; the
                // listener only logs.
                return false;
              }

              @Override
              public boolean onResourceReady(
                      Drawable resource,
                      Object model,
                      Target<Drawable> target,
                      DataSource dataSource,
                      boolean isFirstResource) {
                // Returning false lets Glide put the image into the view itself.
                return false;
              }
            })
            .into(holder.avatarView);
    
    // 显示群主标识
    boolean isOwner = member.getUser_uid().equals(currentUid);
    // The member's uid must be non-null because equals is called on it; a null currentUid simply
    // means no member gets the badge.
    holder.ownerBadge.setVisibility(isOwner ? View.VISIBLE : View.GONE);
    
    // 编辑模式：显示删除按钮（仅管理员可见，群主项不显示）
    if (editMode && isAdmin && !isOwner) {
      // The listener is set again on every bind because holders are recycled and the member
      // captured in the lambda changes.
      holder.deleteButton.setVisibility(View.VISIBLE);
      holder.deleteButton.setOnClickListener(v -> onDeleteClick(member, holder, v));
    } else {
      holder.deleteButton.setVisibility(View.GONE);
    }
    
    // 设置点击监听器
    holder.container.setOnClickListener(v -> onMemberClick(member, holder, v));
    
    // 长按监听器
    holder.container.setOnLongClickListener(v -> onMemberLongClick(member, holder, v));
  }
  
  /**
   * 绑定添加邀请按钮
   */
  private void bindAddInviteHolder(AddInviteViewHolder holder) {
    // 设置点击监听器
    holder.container.setOnClickListener(v -> onAddInviteClick(v));
  }
  
  @Override
  public int getItemCount() {
    // Even an empty member list gives a count of 1, so the invite tile is always there.
    return getDisplayCount() + 1;  // 实际项数 = 显示的成员数 + 1个添加按钮
  }
  
  public void setMemberList(List memberList) {
    // Stores the caller's list itself, not a copy.
    this.memberList = memberList != null ? memberList : new ArrayList<>();
    android.util.Log.d("GroupMemberGridAdapter", "【Adapter】setMemberList: 成员数=" + this.memberList.size() + ", isExpanded=" + expanded);
    notifyDataSetChanged();
  }
  
  public void setAdmin(boolean isAdmin) {
    this.isAdmin = isAdmin;
  }
  
  public void setCurrentUid(String currentUid) {
    this.currentUid = currentUid;
  }
  
  public void setListener(OnMemberActionListener listener) {
    this.listener = listener;
  }
  
  /**
   * 获取是否展开
   */
  public boolean isExpanded() {
    return expanded;
  }
  
  /**
   * 设置展开/收起状态
   * @param expanded true=展开（显示全部），false=收起（最多显示14个成员）
   */
  public void setExpanded(boolean expanded) {
    android.util.Log.d("GroupMemberGridAdapter", "【Adapter】setExpanded: 当前=" + this.expanded + ", 新值=" + expanded);
    // Notifies only when the state actually changes, so repeated calls with the same value do not
    // rebind the grid.
    if (this.expanded != expanded) {
      this.expanded = expanded;
      android.util.Log.d("GroupMemberGridAdapter", "【Adapter】setExpanded: 更新后isExpanded=" + this.expanded + ", 将显示=" + getDisplayCount() + "个成员");
      notifyDataSetChanged();
    } else {
      android.util.Log.d("GroupMemberGridAdapter", "【Adapter】setExpanded: 值相同，跳过更新");
    }
  }
  
  /**
   * 判断是否有可展开的内容（成员数量 > 收起显示数量，即 > 14个）
   */
  public boolean hasOverflow() {
    // Tells whether an expand control is worth showing: true from 15 members up, whether or not
    // the grid is expanded right now.
    return memberList.size() > collapsedCount;
  }
  
  private void onMemberClick(GroupMemberEntity member, MemberViewHolder holder, View v) {
    if (!readOnly && listener != null) {
      listener.onMemberClick(member, holder.getAdapterPosition());
    }
  }
  
  /**
   * Returns true in both branches, so a long press is consumed even when it is blocked or no
   * listener is set.
   */
  private boolean onMemberLongClick(GroupMemberEntity member, MemberViewHolder holder, View v) {
    if (!readOnly && listener != null) {
      listener.onMemberLongClick(member, holder.getAdapterPosition());
      return true;
    }
    return true;  // 只读模式下长按也消费事件，防止事件冒泡
  }
  
  /**
   * Not gated by readOnly; the button is only visible in edit mode for an admin, on tiles that are
   * not the owner's.
   */
  private void onDeleteClick(GroupMemberEntity member, MemberViewHolder holder, View v) {
    if (listener != null) {
      listener.onMemberDeleteClick(member, holder.getAdapterPosition());
    }
  }
  
  /**
   * The invite tile ignores readOnly and responds whenever a listener is set.
   */
  private void onAddInviteClick(View v) {
    if (listener != null) {
      listener.onAddInviteClick();
    }
  }
  
  /**
   * 成员项ViewHolder
   */
  static class MemberViewHolder extends RecyclerView.ViewHolder {
    LinearLayout container;
    ImageView avatarView;
    ImageView ownerBadge;
    ImageView deleteButton;
    TextView nicknameView;
    
    MemberViewHolder(View itemView) {
      super(itemView);
      // The item layout's root must be a LinearLayout, otherwise this cast throws.
      this.container = (LinearLayout) itemView;
      this.avatarView = itemView.findViewById(R.id.member_avatar);
      this.ownerBadge = itemView.findViewById(R.id.member_owner_badge);
      this.deleteButton = itemView.findViewById(R.id.member_delete_btn);
      this.nicknameView = itemView.findViewById(R.id.member_nickname);
    }
  }
  
  /**
   * 添加邀请按钮ViewHolder
   */
  static class AddInviteViewHolder extends RecyclerView.ViewHolder {
    LinearLayout container;
    ImageView iconView;
    TextView textView;
    
    AddInviteViewHolder(View itemView) {
      super(itemView);
      // The invite layout's root must also be a LinearLayout for this cast to work.
      this.container = (LinearLayout) itemView;
      this.iconView = itemView.findViewById(R.id.add_invite_icon);
      this.textView = itemView.findViewById(R.id.add_invite_text);
    }
  }
}
