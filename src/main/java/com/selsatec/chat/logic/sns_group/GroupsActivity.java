/*
 * Hosts GroupsFragment under a title bar whose create-group button is shown. An optional first
 * intent argument says whether the screen is standalone, and if so the back button is hidden.
 */
package com.selsatec.chat.logic.sns_group;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.helpers.GroupsTitleBar;
import app.chat.util.ActivityIntents;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import java.util.ArrayList;

/**
 * <p>Description: 群聊列表页面.</p> 
 * @extends ActivityRoot
 */
public class GroupsActivity extends ActivityRoot {
  private boolean isStandalone = true;
  private GroupsFragment groupsFragment = null;
  private GroupsTitleBar controller = null;
  
  @Override
  protected void initDataFromIntent() {
    // With no arguments isStandalone stays true; if there is a first element, it must be a
    // Boolean.
    ArrayList args = ActivityIntents.parseGoHomeArgs(getIntent());
    if(args.size() > 0)
      this.isStandalone = (Boolean)args.get(0);
  }
  
  @Override
  protected void initViews(Bundle savedInstanceState) {
    this.titleBarId = R.id.groupchat_groups_list_view_titleBar;
    setContentView(R.layout.groupchat_groups_activity);
    
    setTitle("群聊");
    
    super.hideBackButton = this.isStandalone;
    getCustomTitleBar().setLeftBackButtonVisible(! isStandalone);
    
    this.groupsFragment = new GroupsFragment();
    FragmentManager fm = this.getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.contentLayout, this.groupsFragment);
    ft.commit();
    
    // Wraps the same fragment instance that was just added; hideLeftBackButton is overridden to do
    // nothing, so back-button visibility is decided only by the lines above.
    this.controller = new GroupsTitleBar(this, this.groupsFragment) {
      @Override
      protected void hideLeftBackButton() {
        // 此处无需处理
      }
    };
    this.controller.showCreateGroupButton();
  }
  
}
