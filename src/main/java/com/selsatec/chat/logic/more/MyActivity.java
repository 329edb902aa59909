/*
 * Hosts the profile tab screen: inflates its layout with a custom title bar whose back button is
 * hidden, places a MyFragment in the content container, and then hides the title bar through
 * HiddenTitleBarScreen.
 */
package com.selsatec.chat.logic.more;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import app.helpers.HiddenTitleBarScreen;

public class MyActivity extends ActivityRoot {
  private MyFragment myFragment = null;
  private HiddenTitleBarScreen presenter = null;

  @Override
  protected void initViews(Bundle savedInstanceState) {
    this.titleBarResId = R.id.main_my_titleBar;
    setContentView(R.layout.main_my_activity);
    setTitle(R.string.portal_activity_more);
    this.useCustomTitleBar = true;
    getCustomTitleBar().setLeftBackButtonVisible(false);
    this.myFragment = new MyFragment();
    getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, this.myFragment).commit();
    this.presenter = new HiddenTitleBarScreen(this);
    this.presenter.hideTitleBar();
  }
}
