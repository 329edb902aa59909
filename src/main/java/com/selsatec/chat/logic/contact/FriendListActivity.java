/*
 * Shows the friend list screen. It inflates the layout, titles it, shows the back button, places a
 * FriendListFragment with a letter index into the content area, and passes that fragment to a
 * FriendListTitleBar. The back button closes the activity.
 */
package com.selsatec.chat.logic.contact;

import android.os.Bundle;
import android.view.View;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import app.helpers.FriendListTitleBar;

public class FriendListActivity extends ActivityRoot {
    private FriendListTitleBar presenter = null;
    private FriendListFragment fragment = null;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        //titleBar
        titleBarResId = R.id.contact_list_activity_titleBar;
        this.setContentView(R.layout.contact_list_activity);
        this.setTitle(R.string.portal_activity_partner);
        this.getTitleBar().setLeftBackButtonVisible(true);

        //fragment
        fragment = new FriendListFragment().setShowLetterIndex(true);
        // commit() only schedules the transaction, so the fragment may not be attached yet when
        // the title bar below is built and refreshed with it.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();

        this.presenter = new FriendListTitleBar(this, fragment);
        this.presenter.refreshTitleBar();

        this.getTitleBar().setLeftBackButtonVisible(true);
        this.getTitleBar().getLeftBackButton().setOnClickListener(v -> onBackClicked(v));
    }

    /**
     * Finishing pops this screen off the back stack, so no result is returned to the caller.
     */
    private void onBackClicked(View v) {
        this.finish();
    }
}
