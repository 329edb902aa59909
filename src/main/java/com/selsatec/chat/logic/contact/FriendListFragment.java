/*
 * Shows the user's friends and the phone's contacts in one list, with four action rows above it, a
 * count row below it, a search box and a letter index bar. onResume asks the two activity-scoped
 * view models to reload. Their LiveData observers then push friends and the unread request count
 * into the adapter. Contacts are read on a worker thread once READ_CONTACTS is granted, then
 * handed back on the UI thread. Both full lists are kept in allFriends and allContacts so that a
 * search filters in memory. initHeaderItems reads friendsReqViewModel, so initViewModels must have
 * run before createView.
 */
package com.selsatec.chat.logic.contact;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ui.GiftReceivedObserver;
import app.chat.util.ActivityIntents;
import app.contact.model.FooterItem;
import app.contact.model.FriendListItem;
import app.contact.model.FriendListRow;
import app.contact.model.FriendSectionRow;
import app.contact.model.MediaItem;

import chat.roster.UserLookupTask;

import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.android.widget.LetterIndexBar;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftController;
import com.selsatec.chat.logic.contact.viewholder.foot.FriendCountItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.AddFriendItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.CreateGroupItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.FriendRequestItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.GroupItemViewHolder;
import com.selsatec.chat.logic.contact.viewmodel.FriendsReqViewModel;
import com.selsatec.chat.logic.contact.viewmodel.FriendsViewModel;
import com.selsatec.chat.logic.sns_group.GroupsFragment;

import java.util.ArrayList;
import java.util.Observer;

/**
 * Acts as its own adapter listener for friend, header and footer clicks, and as the index bar's
 * listener for letter selection.
 */
public class FriendListFragment extends DataLoadableFragment implements LetterIndexBar.OnLetterIndexSelectionListener, FriendListAdapter.Listener {

    private final static String TAG = "FriendListFragment";
    private FriendsViewModel friendsViewModel;
    private FriendsReqViewModel friendsReqViewModel;
    private RecyclerView recyclerView;
    private FriendListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private LetterIndexBar letterIndexBar;
    private TextView indexLetterTextView;
    /**
     * When false, the index bar stays hidden, and neither focus changes nor the cancel button show
     * it again.
     */
    private boolean showLetterIndex;

    private EditText searchEditText;
    private ImageView clearSearchView;
    private TextView cancelSearchView;

    /**
     * Raw, unfiltered copy of the last friend list delivered by the view model. filterByKeyword
     * casts its elements to FriendListItem.
     */
    private java.util.List allFriends;
    /**
     * Raw, unfiltered copy of the last contact list read from the phone. filterByKeyword casts its
     * elements to MediaItem.
     */
    private java.util.List allContacts;

    private GiftController giftController = new GiftController();
    private Observer changeObserver = null;
    /**
     * Set once the permission dialog has been shown, so each later onResume does not ask again
     * while this instance lives.
     */
    private boolean contactsPermissionRequested = false;

    /**
     * When the permission is already granted, each call reloads the contacts, and onResume makes
     * that call every time. Without the permission, the request is made at most once per fragment
     * instance, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestContactsPermission() {
        if (getActivity() == null) return;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            startLoadContacts();
        } else if (!contactsPermissionRequested) {
            contactsPermissionRequested = true;
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS_PERMISSION);
        }
    }

    /**
     * Flag 0 asks the input method to hide unconditionally, using the search box's window token.
     */
    private void hideKeyboard() {
        if (getActivity() == null || searchEditText == null) return;
        android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * Observers are tied to the view lifecycle, so they detach when the view is destroyed. Their
     * callbacks use adapter, which is why createView calls initViews before this method.
     */
    private void observeViewModels() {
        friendsViewModel.getFriendsLiveData().observe(getViewLifecycleOwner(), this::onFriendsReloaded);
        friendsViewModel.getChangeLiveData().observe(getViewLifecycleOwner(), this::onDataChanged);
        friendsReqViewModel.getUnreadCountLiveData().observe(getViewLifecycleOwner(), this::onUnreadRequestCountChanged);
    }

    /**
     * Looks up the views, wires the search box, builds the adapter with its header and footer
     * rows, and registers the gift listener. The search views are optional and null-checked, but
     * recyclerView and letterIndexBar are used without checks.
     */
    private void initViews() {
        recyclerView = contentView.findViewById(R.id.usersRecyclerView);
        letterIndexBar = contentView.findViewById(R.id.quickIndexBar);
        indexLetterTextView = contentView.findViewById(R.id.indexLetterTextView);

        // 搜索框
        searchEditText = contentView.findViewById(R.id.etContactSearch);
        clearSearchView = contentView.findViewById(R.id.ivSearchClear);
        cancelSearchView = contentView.findViewById(R.id.tvSearchCancel);

        if (searchEditText != null) {
            // 实时搜索：输入变化时触发过滤
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The keyword is trimmed, so input made only of spaces counts as empty and
                    // restores the full lists.
                    String keyword = s.toString().trim();
                    if (clearSearchView != null) {
                        clearSearchView.setVisibility(keyword.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    // Filtering runs on every keystroke against the cached lists, not the
                    // database.
                    filterByKeyword(keyword);
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            // 进入搜索：显示取消按钮，隐藏索引条
            searchEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (cancelSearchView != null) {
                    cancelSearchView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                }
                // The index bar is only toggled when the letter index is enabled, so a disabled
                // bar never becomes visible on focus loss.
                if (letterIndexBar != null && showLetterIndex) {
                    letterIndexBar.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }
            });

            // 隐藏键盘
            searchEditText.setOnEditorActionListener((v, actionId, event) -> {
                // Only the search action is consumed. Any other action returns false and keeps its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    return true;
                }
                return false;
            });
        }

        // 清除按钮
        if (clearSearchView != null) {
            clearSearchView.setOnClickListener(v -> {
                // Setting empty text fires onTextChanged, which hides this button and restores the
                // full lists through filterByKeyword.
                searchEditText.setText("");
                searchEditText.requestFocus();
            });
        }

        // 取消按钮：退出搜索，回到正常列表
        if (cancelSearchView != null) {
            cancelSearchView.setOnClickListener(v -> {
                // Same path as the clear button: empty text restores the full lists. Focus is then
                // dropped and the index bar shown by hand.
                searchEditText.setText("");
                searchEditText.clearFocus();
                cancelSearchView.setVisibility(View.GONE);
                if (letterIndexBar != null && showLetterIndex) {
                    letterIndexBar.setVisibility(View.VISIBLE);
                }
                hideKeyboard();
            });
        }

        // The adapter must exist before the header and footer rows are added, because addHeader
        // and addFooter delegate straight to it.
        adapter = createAdapter();
        adapter.setListener(this);
        // Header order here defines the indices 0 to 3 used by onHeaderClick and
        // onUnreadRequestCountChanged.
        initHeaderItems();
        initFooterItems();
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        if (showLetterIndex) {
            letterIndexBar.setVisibility(View.VISIBLE);
            letterIndexBar.setOnLetterIndexSelectionListener(this);
        } else {
            letterIndexBar.setVisibility(View.GONE);
        }


        //设置礼物监听器
        changeObserver = new GiftReceivedObserver(getActivity());
        // The listener is set on the application-wide gift manager and set back to null in
        // onDestroyView.
        MyApplication.getInstance().getAppHelper().getGiftManager().setGiftListener(changeObserver);

        if (giftController != null) {
            giftController.init();
        }
    }


    /**
     * Keeps a copy of the new list in allFriends. If a keyword is present, the list is filtered
     * again so a reload does not undo an active search. On null, the previous list stays on screen
     * and only a warning is logged.
     */
    private void onFriendsReloaded(java.util.List data) {
        if (data != null) {
            allFriends = new ArrayList<>(data);
            showContent();
            // 如果搜索框有关键词，重新执行过滤；否则直接显示全量
            String keyword = searchEditText != null ? searchEditText.getText().toString().trim() : "";
            if (!TextUtils.isEmpty(keyword)) {
                filterByKeyword(keyword);
            } else {
                // With no keyword, the list as received is shown, not the copy.
                adapter.setFriends(data);
            }
        } else {
            Log.w(TAG, "【TODO Fix】FriendListFragment.viewModel4Friends.getFriendsDataReloadLiveData().observe()方法中收到的userInfos==null!");
        }

        Log.i(TAG, "@@@@【FriendListFragment】收到reload完成的postValue！");
    }

    private void onDataChanged(Object event) {
        refreshListView(layoutManager, adapter);

        Log.i(TAG, "@@@@【FriendListFragment】收到dataChanged完成的postValue！");
    }

    /**
     * Row 0 is the friend request row, the first one added in initHeaderItems. Its data is
     * replaced and only that position is redrawn.
     */
    private void onUnreadRequestCountChanged(Integer count) {
        adapter.updateHeader(0, new FriendSectionRow(count));
        adapter.notifyItemChanged(0);

        Log.i(TAG, "@@@@【FriendListFragment】收到unreadreqCount变动的postValue！");
    }

    // ==================== 手机通讯录 ====================

    private static final int REQUEST_CONTACTS_PERMISSION = 201;
    /**
     * Runs on the UI thread. contacts is never null, because readPhoneContacts always returns a
     * list, at worst an empty one.
     */
    private void onContactsLoaded(java.util.List contacts) {
        allContacts = new ArrayList<>(contacts);
        String keyword = searchEditText != null ? searchEditText.getText().toString().trim() : "";
        if (!TextUtils.isEmpty(keyword)) {
            filterByKeyword(keyword);
        } else {
            adapter.setPhoneContacts(contacts);
        }
    }

    /**
     * Runs on the worker thread. The slow read finishes first, and the result is only posted if
     * the fragment still has an activity and the adapter exists. Otherwise it is dropped.
     */
    private void readContactsAndShow() {
        final java.util.List<MediaItem> contacts = readPhoneContacts();
        if (getActivity() == null || adapter == null) return;
        getActivity().runOnUiThread(() -> onContactsLoaded(contacts));
    }

    /**
     * Each call starts a new plain thread, so every onResume with the permission granted triggers
     * a fresh read.
     */
    private void startLoadContacts() {
        new Thread(this::readContactsAndShow).start();
    }

    /**
     * Queries all contacts that have a phone number, sorted by display name. For each one it runs
     * a second query for its phone rows and uses the first non-empty number. Any exception is
     * logged, and the contacts gathered up to that point are returned.
     */
    private java.util.List<MediaItem> readPhoneContacts() {
        java.util.List<MediaItem> contacts = new ArrayList<>();
        if (getActivity() == null) return contacts;
        android.content.ContentResolver cr = getActivity().getContentResolver();
        String[] projection = {
                android.provider.ContactsContract.Contacts._ID,
                android.provider.ContactsContract.Contacts.DISPLAY_NAME,
                android.provider.ContactsContract.Contacts.PHOTO_URI,
                android.provider.ContactsContract.Contacts.HAS_PHONE_NUMBER
        };
        // The filter is applied by the provider, so contacts without a phone number are never
        // returned.
        String selection = android.provider.ContactsContract.Contacts.HAS_PHONE_NUMBER
                + " > 0";
        // Try-with-resources closes the cursor even when a read throws.
        try (android.database.Cursor cursor = cr.query(
                android.provider.ContactsContract.Contacts.CONTENT_URI,
                projection, selection, null, android.provider.ContactsContract.Contacts.DISPLAY_NAME + " ASC")) {
            // A null cursor returns the empty list.
            if (cursor == null) return contacts;
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Contacts.DISPLAY_NAME));
                String photoUriStr = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Contacts.PHOTO_URI));
                // A contact without a photo keeps a null Uri and is still added.
                android.net.Uri photoUri = photoUriStr != null ? android.net.Uri.parse(photoUriStr) : null;
                // 查询联系人的手机号（取第一个）
                String[] phoneProj = {android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER};
                String phoneSel = android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
                String[] phoneArgs = {contactId};
                try (android.database.Cursor phoneCursor = cr.query(
                        android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        phoneProj, phoneSel, phoneArgs, null)) {
                    // No sort order is given, so "first" is whichever phone row the provider
                    // returns first.
                    if (phoneCursor != null && phoneCursor.moveToFirst()) {
                        String number = phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (number != null && !number.isEmpty()) {
                            // A contact with no display name is shown under its number. For
                            // example, a nameless entry with number 5550100 appears as 5550100.
                            String displayName = name != null ? name : number;
                            contacts.add(new MediaItem(displayName, number, photoUri));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readPhoneContacts 出错: " + e.getMessage(), e);
        }
        return contacts;
    }

    /**
     * 根据关键词同时过滤好友列表和手机通讯录
     */
    private void filterByKeyword(String keyword) {
        // An empty keyword restores the cached full lists. A list that has not loaded yet is left
        // untouched.
        if (TextUtils.isEmpty(keyword)) {
            // 关键词为空，恢复全量数据（使用内存中缓存的数据，不刷新数据库）
            if (allFriends != null) {
                adapter.setFriends(allFriends);
            }
            if (allContacts != null) {
                adapter.setPhoneContacts(allContacts);
            }
            return;
        }
        // Lowercases in the default locale, so matching is case-insensitive.
        String lowerKeyword = keyword.toLowerCase();

        // 过滤好友（昵称/备注 或 用户ID）
        java.util.List<FriendListItem> filteredFriends = new ArrayList<>();
        if (allFriends != null) {
            for (FriendListItem user : (java.util.List<FriendListItem>) allFriends) {
                String nickName = user.getUserEntity().getNickNameWithRemark();
                String uid = user.getUserEntity().getUser_uid();
                // A friend matches when the nickname with remark or the user ID contains the
                // keyword. For example, keyword "Bo" becomes "bo" and matches the nickname "Bob"
                // as well as the ID "abo12".
                if ((nickName != null && nickName.toLowerCase().contains(lowerKeyword))
                        || (uid != null && uid.toLowerCase().contains(lowerKeyword))) {
                    filteredFriends.add(user);
                }
            }
        }
        // The adapter always gets the new list, even when it is empty, so no matches shows no
        // friend rows.
        adapter.setFriends(filteredFriends);

        // 过滤通讯录（按名字或手机号过滤）
        java.util.List<MediaItem> filteredContacts = new ArrayList<>();
        if (allContacts != null) {
            for (MediaItem item : (java.util.List<MediaItem>) allContacts) {
                String name = item.name;
                if ((name != null && name.toLowerCase().contains(lowerKeyword))
                        || (item.path != null && item.path.contains(lowerKeyword))) {
                    filteredContacts.add(item);
                }
            }
        }
        adapter.setPhoneContacts(filteredContacts);
    }

    /**
     * Adds the single count row below the list.
     */
    public void initFooterItems() {
        addFooter(FriendCountItemViewHolder.class, R.layout.contact_item_footer, new FooterItem());
    }

    public void initHeaderItems() {
        // The request row starts with the count the view model holds now.
        // onUnreadRequestCountChanged later replaces it.
        addHeader(FriendRequestItemViewHolder.class, R.layout.contact_item_header_friendreq, new FriendSectionRow(friendsReqViewModel.getUnreadCount()));
        addHeader(AddFriendItemViewHolder.class, R.layout.contact_item_header_addfriend, new FriendListRow());
        addHeader(GroupItemViewHolder.class, R.layout.contact_item_header_groups, new FriendListRow());
        addHeader(CreateGroupItemViewHolder.class, R.layout.contact_item_header_creategroup, new FriendListRow());
    }

    /**
     * Protected hook that delegates to the adapter, so it only works after createAdapter has run
     * in initViews.
     */
    protected void addHeader(Class viewHolderClass, @LayoutRes int headerRes, FriendListRow friendListRow) {
        adapter.addHeader(viewHolderClass, headerRes, friendListRow);
    }

    protected void addFooter(Class viewHolderClass, @LayoutRes int footerRes, FooterItem footerItem) {
        adapter.addFooter(viewHolderClass, footerRes, footerItem);
    }

    /**
     * Footer clicks are ignored.
     */
    @Override
    public void onFooterClick(int footerIndex) {
    }

    /**
     * 点击好友item
     */
    @Override
    public void onFriendClick(FriendListItem friend) {
        // Opens the profile by the friend's user ID.
        UserLookupTask.openUserInfo(getActivity(), friend.getUserEntity().getUser_uid(), null);
    }

    /**
     * 点击"新朋友"、"群组"等header按钮事件的通知
     */
    @Override
    public void onHeaderClick(int headerIndex) {
        Log.i(TAG, "点击了头item，index=" + headerIndex + "!!!!!!!");
        // Indices follow the order rows are added in initHeaderItems: 0 friend requests, 1 add
        // friend, 2 groups, 3 create group.
        if (headerIndex == 0) {
            startActivity(ActivityIntents.createFriendRequestsIntent(getActivity()));
        } else if (headerIndex == 1) {
            startActivity(ActivityIntents.createAddFriendIntent(getActivity()));
        } else if (headerIndex == 2) {
            //群组
            startActivity(ActivityIntents.createGroupsIntent(getContext(), false));
        } else if (headerIndex == 3) {
            GroupsFragment.openGroupCreate(getActivity(), null);
        }
    }

    /**
     * Factory that a subclass can override to supply a different adapter.
     */
    protected FriendListAdapter createAdapter() {
        return new FriendListAdapter(this);
    }

    /**
     * Safe to call before the view exists: the flag is stored and applied later in initViews.
     * Returns this so calls can be chained.
     */
    public FriendListFragment setShowLetterIndex(boolean showLetterIndex) {
        this.showLetterIndex = showLetterIndex;
        if (letterIndexBar != null) {
            letterIndexBar.setVisibility(showLetterIndex ? View.VISIBLE : View.GONE);
            letterIndexBar.setOnLetterIndexSelectionListener(this);
            letterIndexBar.invalidate();
        }
        return this;
    }

    @Override
    public void onLetterIndexSelected(String letter) {
        indexLetterTextView.setVisibility(View.VISIBLE);
        indexLetterTextView.setText(letter);

        // Uses the adapter's current list, so during a search the jump goes to positions in the
        // filtered list.
        java.util.List friends = adapter.getFriends();
        if (friends == null || friends.isEmpty()) return;
        // "↑" scrolls to the very top, including the header rows. "☆" scrolls to the first row
        // after the headers.
        if ("↑".equalsIgnoreCase(letter)) {
            layoutManager.scrollToPositionWithOffset(0, 0);
        } else if ("☆".equalsIgnoreCase(letter)) {
            layoutManager.scrollToPositionWithOffset(adapter.getHeaderCount(), 0);
        } else if ("#".equalsIgnoreCase(letter)) {
            // "#" needs an exact section match. If no friend is in the "#" section, nothing
            // scrolls.
            for (int i = 0; i < friends.size(); i++) {
                FriendListItem friend = (FriendListItem) friends.get(i);
                String sectionLetter = friend.getSectionLetter();
                if (sectionLetter.equals(letter)) {
                    layoutManager.scrollToPositionWithOffset(i + adapter.getHeaderCount(), 0);
                    return;
                }
            }
        } else {
            // Jumps to the first friend whose section letter sorts at or after the selected
            // letter, which finds the right section only if the list is ordered by section letter.
            // For example, with sections A, C and D, selecting "B" lands on the C friend at index
            // 1, at position 1 plus the header count. With "Z", no friend qualifies and nothing
            // scrolls.
            for (int i = 0; i < friends.size(); i++) {
                FriendListItem friend = (FriendListItem) friends.get(i);
                String sectionLetter = friend.getSectionLetter();
                if (sectionLetter.compareTo(letter) >= 0) {
                    layoutManager.scrollToPositionWithOffset(i + adapter.getHeaderCount(), 0);
                    return;
                }
            }
        }
    }

    @Override
    public void onLetterIndexReleased() {
        // Hides the large letter overlay shown while the index bar is being touched.
        indexLetterTextView.setVisibility(View.GONE);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // initViews runs before observeViewModels because observers can deliver data once the
        // lifecycle is active, and their callbacks use the adapter.
        View v = super.createView(inflater, container);
        initViews();
        observeViewModels();
        return v;
    }

    @Override
    public void initViewModels() {
        // Both view models are scoped to the activity, so any other fragment in the same activity
        // gets these same instances.
        friendsViewModel = ViewModelProviders.of(getActivity()).get(FriendsViewModel.class);
        friendsReqViewModel = ViewModelProviders.of(getActivity()).get(FriendsReqViewModel.class);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.contact_list_fragment;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result for request code 1003 is passed to giftController.
        if (requestCode == 1003) {
            if (giftController != null) {
                giftController.onResultReturned();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Sets the application-wide gift listener to null, undoing the registration made in
        // initViews.
        super.onDestroyView();

        //去掉礼物监听器
        MyApplication.getInstance().getAppHelper().getGiftManager().setGiftListener(null);
        if (giftController != null) {
            giftController.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Contacts load only if the first result is granted. On a denial, the permission is not
        // asked for again while this fragment instance lives.
        if (requestCode == REQUEST_CONTACTS_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Reads the contacts on a worker thread, the same path as a permission already granted
            // in requestContactsPermission.
            startLoadContacts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "@@@@ AA-onResume已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... " + System.currentTimeMillis());

        // Only starts the reloads. The results arrive through the observers set up in
        // observeViewModels.
        friendsViewModel.reloadFriendsData();
        friendsReqViewModel.reloadUnreadCountData();

        //加载手机通讯录
        requestContactsPermission();
    }

@Override
public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // adapter is non-null only after the view has been built, so a visibility hint that comes
    // before createView triggers no reload.
    if (adapter != null && isVisibleToUser) {
        Log.i(TAG, "@@@@ AA-setUserVisibleHint已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... " + System.currentTimeMillis());

        friendsViewModel.reloadFriendsData();
        friendsReqViewModel.reloadUnreadCountData();
    }
}

}
