/*
 * Lists the user's groups. The fragment observes group data from an activity-scoped
 * GroupsViewModel and asks it to reload on every resume and whenever it becomes visible. Each
 * result is put into GroupListAdapter, which hides the list and shows the "add group" row when it
 * is empty. Tapping a group opens its chat. The add row opens the member picker with request code
 * 1016, and a RESULT_OK reply refreshes the list.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;
import app.config.AppConfig;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.sns_group.viewmodel.GroupsViewModel;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.List;

public class GroupsFragment extends DataLoadableFragment {

  private static final String TAG = GroupsFragment.class.getSimpleName();

  private ViewGroup addGroupLayout = null;// “添加讨论组”行

  private RecyclerView recyclerView;
  private GroupListAdapter adapter;
  private LinearLayoutManager layoutManager = null;
  private GroupsViewModel viewModel;
  
  /**
   * Builds an avatar download URL from the configured base URL, the local user's uid and the given
   * id with ".jpg" appended; it returns null when there is no local user.
   */
  public static String buildAvatarUrl(String newFileID)
  {
    if (MyApplication.getInstance().getAppHelper().getLocalUserInfo() == null) return null;
    return AppConfig.binaryDownloadUrl + "?action=gavartar_d" + "&user_uid=" + MyApplication.getInstance().getAppHelper().getLocalUserInfo().getUser_uid() +
    "&file_name=" + newFileID + ".jpg";
  }


  public GroupsFragment() {
  }
  
  @Override
  public void initViewModel() {
    // Scoped to the host activity, so the ViewModel survives this fragment being recreated and is
    // shared with anything else in the activity that asks for the same class.
    viewModel = new ViewModelProvider(getActivity()).get(GroupsViewModel.class);
  }


  @Override
  protected int getContentLayout() {
    return R.layout.groupchat_groups_fragment;
  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container) {
    // The order matters: addGroupLayout must be found before the adapter exists because
    // onListDataChanged toggles it, and the observer is added last because its callback uses the
    // adapter.
    View contentView = super.createView(inflater, container);
    addGroupLayout = (ViewGroup) contentView.findViewById(R.id.groupchat_groups_list_view_addGroupLL);
    initRecyclerView(contentView);
    observeGroups();
    return contentView;
  }
  
  @Override
  protected void initListeners() {
    addGroupLayout.setOnClickListener(view -> onAddGroupClick(view));
  }

  private void observeGroups() {
    viewModel.getGroupsData().observe(this, groups -> onGroupsLoaded((List) groups));
  }
  
  private void onGroupsLoaded(List<GroupEntity> groups) {
    // A null result keeps the previous rows but still refreshes them and leaves the loading state.
    if (groups != null) {
      adapter.setListData(groups);
    }
    adapter.notifyDataSetChanged();
    showContent();
    Log.i(TAG, "@@@@2【GroupsFragment】收到reload完成的postValue！");
  }

  private void initRecyclerView(View contentView) {
    recyclerView = (RecyclerView) contentView.findViewById(R.id.groupchat_groups_list_listView);
    recyclerView.setHasFixedSize(true);

    // 设置横向分割线
    DividerItemDecoration itemDecoration = new DividerItemDecoration(this.getHostContext(), DividerItemDecoration.VERTICAL);
    itemDecoration.setDrawable(
        ContextCompat.getDrawable(this.getHostContext(), R.drawable.groupchat_groups_listview_divider));
    recyclerView.addItemDecoration(itemDecoration);

    // 设置LayoutManager
    layoutManager = new LinearLayoutManager(this.getHostContext());
    recyclerView.setLayoutManager(layoutManager);

    // The click callback receives an adapter position, which onGroupItemClick uses as an index
    // into the adapter's list.
    adapter = new GroupListAdapter(this.getHostActivity(), this::onGroupItemClick);
    recyclerView.setAdapter(adapter);
  }
  
  public void onAddGroupClick(View view) {
    // Request code 1016 is the one onActivityResult checks before refreshing.
    Intent intent = ActivityIntents.createGroupMemberIntent(getActivity(), 0, null, true, null);
    startActivityForResult(intent, 1016);
  }
  
  /**
   * Because this starts from the activity, the result goes to that activity's onActivityResult,
   * not to this fragment's; the gid is passed on to the picker.
   */
  public static void openGroupCreate(Activity activity, String gid) {
    Intent intent = ActivityIntents.createGroupMemberIntent(activity, 0, null, true, gid);
    activity.startActivityForResult(intent, 1016);
  }


  /**
   * 点击群组列表项时触发.
   */
  private void onGroupItemClick(int clickPosition) {
    // A null entry at that position is ignored and nothing opens.
    GroupEntity group = (GroupEntity) adapter.getListData().get(clickPosition);
    if (group != null) {
      Intent intent =
          ActivityIntents.createGroupChattingIntent(getActivity(), group.getG_id(), group.getG_name());
      startActivity(intent);
    }
  }

  private class GroupViewHolder2 extends RecyclerView.ViewHolder {
    ViewGroup contentLayout = null;
    TextView nameView = null;
    TextView createTimeView = null;
    TextView memberCountView = null;
    ImageView avatarView = null;// 群头像
    ImageView ownerIcon = null; //群主角
    ImageView silentIcon = null; //免打扰角


    public GroupViewHolder2(View itemView) {
      super(itemView);
      this.contentLayout = (ViewGroup) itemView.findViewById(R.id.groupchat_groups_list_item_contentLL);
      this.nameView = (TextView) itemView.findViewById(R.id.groupchat_groups_list_item_nameView);
      this.memberCountView = (TextView) itemView.findViewById(R.id.groupchat_groups_list_item_membernumView);
      this.avatarView = (ImageView) itemView.findViewById(R.id.groupchat_groups_list_item_imageView); 
      this.ownerIcon = itemView.findViewById(R.id.groupchat_groups_list_item_ownerView);
      this.createTimeView = itemView.findViewById(R.id.groupchat_groups_list_item_createTimeView);
      this.silentIcon = itemView.findViewById(R.id.groupchat_groups_list_item_silentIconView);
    }
  }


  private class GroupListAdapter extends ARecyclerViewAdapter {

    public GroupListAdapter(Activity context, ARecyclerViewAdapter.ItemClickListener listener) {
      super(context, R.layout.groupchat_groups_fragment_list_item, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View layout = layoutInflater.inflate(itemLayoutId, parent, false);
      return new GroupViewHolder2(layout);
    }

    @Override
    protected void onListDataChanged() {
      // An empty list shows only the "add group" row; any groups hide that row and show the list.
      boolean hasGroups = getListData().size() > 0;
      addGroupLayout.setVisibility(hasGroups ? View.GONE : View.VISIBLE);
      recyclerView.setVisibility(hasGroups ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      super.onBindViewHolder(holder, position);
      GroupViewHolder2 holder_ = (GroupViewHolder2) holder;

      GroupEntity group = (GroupEntity) listData.get(position);

      holder_.nameView.setText(group.getG_name());
      holder_.memberCountView.setText("(" + group.getG_member_count() + "人)");
      // INVISIBLE keeps the owner icon's space so rows stay aligned, while the silent icon below
      // uses GONE.
      holder_.ownerIcon.setVisibility(GroupCache.isCurrentUser(group.getG_owner_user_uid()) ? View.VISIBLE : View.INVISIBLE);
      holder_.createTimeView.setText("创建于：" + group.getCreate_time());
      // The do-not-disturb icon appears when message tones are turned off for this group.
      if (PreferencesToolkits.isChatMessageToneEnabled(GroupsFragment.this.getActivity(), group.getG_id())) {
        holder_.silentIcon.setVisibility(View.GONE);
      } else {
        holder_.silentIcon.setVisibility(View.VISIBLE);
      }
      // Clearing and resetting to the default image stops a recycled row from keeping the previous
      // group's avatar, which would otherwise stay when a group has no id.
      Glide.with(this.context).clear(holder_.avatarView);
      holder_.avatarView.setImageResource(R.drawable.groupchat_groups_icon_default);// 群头像的默认设置

      if (group.getG_id() != null)
      {
        AvatarLoader.loadGroupAvatar(Glide.with(getContext()), group.getG_id(), holder_.avatarView, 7, false, -1);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only code 1016 with RESULT_OK triggers a refresh; cancelled results do nothing, and other
    // codes are only logged.
    if (requestCode == 1016) {
      if (resultCode == Activity.RESULT_OK) {
        refreshListView(layoutManager, adapter);
      }
    } else {
      Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.i(TAG, "@@@@2 AA-onResume已被调用，马上开始 loadGroupsData... " + System.currentTimeMillis());
    // The reload result arrives through the observer set up in observeGroups.
    viewModel.loadGroupsData();
  }


  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // The adapter is null until the views are created, so visibility changes before that point
    // skip the reload and leave it to onResume.
    if (adapter != null) {
      if (isVisibleToUser) {
        Log.i(TAG, "@@@@2 AA-setUserVisibleHint已被调用，马上开始 loadGroupsData... " + System.currentTimeMillis());
        viewModel.loadGroupsData();
      }
    }
  }

}
