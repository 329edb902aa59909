/*
 * Collects search criteria and starts a user search. Two radio buttons switch between a
 * random-search panel (online and gender filters) and a strict panel with one uid or email field.
 * initViews hides the random-mode choice, so strict search is what users see. A random search
 * opens the result list with string filter codes. A strict search validates the text, then opens
 * the user's own profile if it is their id, or hands the id to UserLookupTask. No data is loaded
 * by this screen itself.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.UserInfoFlutterActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;

import common.AppInfoUtils;

import app.chat.util.ActivityIntents;

import chat.roster.UserLookupTask;

import util.StringUtils;

/**
 * 查找好友界面。<br>
 * 此界面中依用户点"随机搜索"还是“精确搜索”单选按钮而显示不同搜索条件。
 */
public class FindFriendFormActivity extends DataLoadableActivity
{
	/** 随机搜索设置界面 */
	private ViewGroup randomSearchLayout = null;
	/** 精确搜索设置界面 */
	private ViewGroup strictSearchLayout = null;
	/** 随机搜索设置按钮 */
	private RadioButton randomSearchRadio = null;
	/** 精确搜索设置按钮 */
	private RadioButton strictSearchRadio = null;
	/** 随机搜索设置全部在线按钮 */
	private RadioButton onlineAllRadio = null;
	/** 随机搜索设置在线按钮 */
	private RadioButton onlineRadio = null;
	/** 随机搜索设置不在线按钮 */
	private RadioButton offlineRadio = null;
	/** 随机搜索设置全部按钮 */
	private RadioButton genderAllRadio = null;
	/** 随机搜索设置男按钮 */
	private RadioButton maleRadio = null;
	/** 随机搜索设置女按钮 */
	private RadioButton femaleRadio = null;
	/** 精确搜索设置UID输入框 */
	private EditText uidEdit = null;
	/** 搜索按钮 */
	private Button searchButton = null;

	/**
	 * Acts only on the newly checked radio, so unchecking fires nothing; the soft keyboard is
	 * closed because the uid field becomes hidden.
	 */
	private void onRandomSearchChecked(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			randomSearchLayout.setVisibility(View.VISIBLE);
			strictSearchLayout.setVisibility(View.GONE);
			AppInfoUtils.hideSoftInput(self(), uidEdit);
		}
	}
	
	/**
	 * Focus moves to the uid field so the user can type right away.
	 */
	private void onStrictSearchChecked(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			randomSearchLayout.setVisibility(View.GONE);
			strictSearchLayout.setVisibility(View.VISIBLE);
			uidEdit.requestFocus();
		}
	}

	private void onSearchClick(View view)
	{
		// Each filter becomes a string code: "all" is "-1", the first specific choice is "1", and
		// any other state is "0". For example, online plus female gives online "1" and gender "0".
		if(randomSearchRadio.isChecked())
		{
			// 查找在线的好友信息，“-1”表示不限定是否在线
			String online = "-1";
			if(onlineAllRadio.isChecked())
				online = "-1";
			else if(onlineRadio.isChecked())
				online = "1";
			else
				online = "0";
			// 性别默认为“所有”
			String gender = "-1";
			if(genderAllRadio.isChecked())
				gender = "-1";
			else if(maleRadio.isChecked())
				gender = "1";
			else
				gender = "0";
			// 进入搜索结果列表界面
			Intent in = ActivityIntents.createFindFriendResultIntent(this, online, gender);
			startActivity(in);
		}
		else if(strictSearchRadio.isChecked())
		{
			String text = String.valueOf(uidEdit.getText()).trim();
			// Blank input gets the empty-text error. Text passes only if it is digits and
			// underscores, or an email per AppInfoUtils. For example, "12_34" passes as a uid,
			// while "abc" fails both tests and gets the format error.
			if(StringUtils.isEmpty(text))
			{
				uidEdit.setError(str(R.string.sns_find_firend_form_check_text_empty));
			}
			else if(!text.matches("^[0-9_]+$") && !AppInfoUtils.isEmail(text))
			{
				uidEdit.setError(str(R.string.sns_find_firend_form_check_mail_format));
			}
			else
			{
				// 判断是用uid还是email搜索
				boolean isMail = AppInfoUtils.isEmail(text);
				
				// 查找的是自己时，打开自己的资料页
				if(MyApplication.getInstance().getAppHelper().isLocalUser(text))
				{
					// When the text is the local user's own id, that user's profile opens with
					// request code 1 and no lookup is run.
					Intent in = UserInfoFlutterActivity.createIntent(self());
					self().startActivityForResult(in, 1);
					return;
				}

				// 按email或uid搜索
				UserLookupTask ut = new UserLookupTask(this);
				ut.execute(isMail, isMail?text:""
						, isMail?"":text
						);
			}
		}
	}

	//--------------------------------------------------- Super extends methods
	@Override
	protected void initListeners()
	{
		randomSearchRadio.setOnCheckedChangeListener((buttonView,isChecked)->
			onRandomSearchChecked(buttonView,isChecked));
		strictSearchRadio.setOnCheckedChangeListener((buttonView,isChecked)->
			onStrictSearchChecked(buttonView,isChecked));
		searchButton.setOnClickListener((view)->
			onSearchClick(view));
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		titleBarResId = R.id.sns_add_friend_form_random_titleBar;
		setContentView(R.layout.sns_find_friend_form_all_v9);
		

		randomSearchLayout = (ViewGroup) findViewById(R.id.sns_add_friend_form_random_search_LL);
		strictSearchLayout = (ViewGroup) findViewById(R.id.sns_add_friend_form_strict_search_LL);
		randomSearchRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_radio);
		strictSearchRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_strict_search_radio);
		onlineAllRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_isonline_all_radio);
		onlineRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_online_radio);
		offlineRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_offline_radio);
		genderAllRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_gender_all_radio);
		maleRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_male_radio);
		femaleRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_female_radio);
		uidEdit = (EditText) findViewById(R.id.sns_add_friend_form_strict_uidEdit);
		searchButton = (Button) findViewById(R.id.sns_add_friend_form_search_btn);
		setTitle(R.string.sns_find_firend_form_title);
		
		// 不自动加载数据
		setAutoLoad(false);

		// 更新提示信息
		UserEntity ue = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
		((TextView)findViewById(R.id.sns_add_friend_form_random_hintView)).setText(
				MessageFormat.format(str(R.string.sns_find_firend_form_random_search_hint)
				, ue==null?"1":ue.getMaxFriend()));
		
		// 隐藏随机搜索，默认使用精确搜索
		View v = (ViewGroup)randomSearchRadio.getParent();
		// Hides the parent row of the random-search radio so the mode cannot be switched. Strict
		// mode is then shown and checked directly, so the layout is right even if the change
		// listeners are not attached yet.
		if(v!=null)
			v.setVisibility(View.GONE);
		randomSearchLayout.setVisibility(View.GONE);
		strictSearchLayout.setVisibility(View.VISIBLE);
		strictSearchRadio.setChecked(true);
	}

	@Override
	protected DataFromServer doLoad(String... params)
	{
		// Returns nothing; with auto-load turned off in initViews, this form makes no requests of
		// its own.
		return null;
	}

	@Override
	protected void onDataLoaded(Object result)
	{
	}
}
