/*
 * Shows and edits the signed-in user's own profile. initViews takes the current user from the
 * application helper and fills in the labels, the avatar and the photo and voice counts.
 * setupListeners then connects each button to an open or edit action. Each edit dialog's save
 * handler checks the input and, when something changed, runs an UpdateTask with an integer action
 * code followed by string arguments: 0 for nickname and sex, 1 for password, 2 for the what's-up
 * text, 3 for the description. On a "1" result the task writes the new value into the shared user
 * object and calls showUserInfo to redraw. The photo and voice screens send their new counts back
 * through onActivityResult, and their "new" badges follow two boolean preferences.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.avatar.AvatarCache;
import avatar.ProfileViewHelper;
import app.chat.util.ActivityIntents;
import app.chat.util.CommonUtils;
import app.chat.util.PreferencesToolkits;
import app.ui.AsyncFileTask;

import util.StringUtils;

import java.lang.reflect.Field;

/**
 * UserActivity display user's profile.
 */
public class UserActivity extends DataLoadableActivity {
	private final static String TAG = "UserActivity";

	/**
	 * Current user, assigned once in initViews and updated in place by UpdateTask. It may be null,
	 * in which case showUserInfo and loadAvatar do nothing and the edit dialogs open with empty
	 * text or female preselected.
	 */
	private UserEntity user;
	private TextView nameText, uidText, emailText, sexText, whatsUpText, otherCaptionText;
	private TextView photosCountView, voicesCountView;
	private Button nickNameButton, qrCodeButton, sexButton, changePswButton,
		whatsUpButton, otherCaptionButton
		, photosButton, voicesButton
	;

	private ImageView avatarView = null;
	private ProfileViewHelper profileHelper = null;
	
	/**
	 * Returns null. initViews switches auto-loading off and fills the screen from the in-memory
	 * user instead.
	 */
	@Override
	protected DataFromServer doLoad(String... arg0) {
		return null;
	}
	
	/**
	 * Left empty because doLoad produces no data.
	 */
	@Override
	protected void onDataLoaded(Object result) {
	}

	@Override
	public void finish() {
		// Every exit reports RESULT_OK to the caller, whether or not anything was edited.
		setResult(Activity.RESULT_OK);
		super.finish();
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		titleBarId = R.id.user_info_title_bar;

		setContentView(R.layout.user_info);
		
		nameText = (TextView) findViewById(R.id.user_info_name_text);
		uidText = (TextView) findViewById(R.id.user_info_uid_text);
		emailText = (TextView) findViewById(R.id.user_info_email_text);
		sexText = (TextView) findViewById(R.id.user_info_sex_text);
		changePswButton = (Button)findViewById(R.id.user_info_update_psw_btn);
		whatsUpText = (TextView) findViewById(R.id.user_info_update_whatsup_text);
		otherCaptionText = (TextView) findViewById(R.id.user_info_update_othercaption_text);

		photosCountView = (TextView) findViewById(R.id.user_info_photos_count);
		voicesCountView = (TextView) findViewById(R.id.user_info_voices_count);
		
		avatarView = (ImageView) findViewById(R.id.main_more_settings_avatarView);
		nickNameButton = (Button) findViewById(R.id.user_info_nick_nameBtn);
		qrCodeButton = (Button) findViewById(R.id.user_info_other_qrcodeBtn);
		sexButton = (Button) findViewById(R.id.user_info_sexBtn);
		whatsUpButton = (Button) findViewById(R.id.user_info_what_s_up_btn);
		otherCaptionButton  = (Button) findViewById(R.id.user_info_other_captionBtn);

		photosButton = (Button) findViewById(R.id.user_info_photosBtn);
		voicesButton = (Button) findViewById(R.id.user_info_profilevoicesBtn);
		
		setTitle(R.string.user_info_title);

		// Loading stays off because doLoad returns nothing; the screen is filled from the user
		// object fetched next.
		setAutoLoad(false);
		
		// Must be assigned before showUserInfo and loadAvatar, which both read this field.
		user = MyApplication.getApp(this).getAppHelper().getCurrentUser();

		// Badge preferences default to true, so both badges show until openPhotos or openVoices
		// clears them.
		updateNewFlags();
		
		showUserInfo();
		// Created after showUserInfo. onActivityResult passes every request code other than 1 and
		// 2 to this helper.
		profileHelper = new ProfileViewHelper(this, findViewById(R.id.user_info_MainLL));

		loadAvatar();
	}

	@Override
	protected void setupListeners() {
		
		// Tapping the avatar shows the current user's avatar through AvatarCache rather than
		// opening an editor.
		avatarView.setOnClickListener(v -> openProfile(v));
		
		qrCodeButton.setOnClickListener(v -> openQrCode(v));
		
		nickNameButton.setOnClickListener(v -> showNicknameDialog(v));
		
		whatsUpButton.setOnClickListener(v -> showWhatsUpDialog(v));
		
		otherCaptionButton.setOnClickListener(v -> showOtherCaptionDialog(v));
		
		sexButton.setOnClickListener(v -> showGenderDialog(v));		 
		
		changePswButton.setOnClickListener(v -> showChangePasswordDialog(v));
		
		photosButton.setOnClickListener(v -> openPhotos(v));
		
		voicesButton.setOnClickListener(v -> openVoices(v));
		
		super.setupListeners();
	}

	/**
	 * Process result for sub activities. call back by system framework
	 * 
	 * @param requestCode
	 *            request type code
	 * @param responseCode
	 *            response code.
	 * @param data
	 *            param data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) 
	{
		super.onActivityResult(requestCode, responseCode, data);

		// Codes 1 and 2 are the ones openPhotos and openVoices pass to startActivityForResult. The
		// child screen returns its current item count under the "__current_count_" extra.
		if(requestCode == 1 || requestCode == 2)
		{
			if(responseCode == Activity.RESULT_OK)
			{
				Bundle extra = data.getExtras();
				if(extra != null)
				{
					int currentCount = extra.getInt("__current_count_");
					// Example: the photos screen returns 4, so the label reads "4" and stays
					// visible. If it returns 0, setPhotosCount hides the label even though its
					// text was just set to "0".
					if(requestCode == 1)
					{
						photosCountView.setText(String.valueOf(currentCount));
						setPhotosCount(currentCount);
					}
					else if(requestCode == 2)
					{
						voicesCountView.setText(String.valueOf(currentCount));
						setVoicesCount(currentCount);
					}
				}
			}
		}
		else
		{
			// Any other request code belongs to the profile helper's own flows.
			profileHelper.handleActivityResult(requestCode, responseCode, data);
		}
	}
	
	/**
	 * Writes a private mShowing field on the dialog through reflection. savePassword sets it to
	 * false when validation fails and to true after a valid submit, and cancelPassword sets it
	 * back to true.
	 */
	private void setDialogShowing(DialogInterface i, boolean show)
	{
		try
		{
			// The field is looked up only on the direct superclass of the dialog's runtime class.
			// Any failure, such as the field not existing there or access being refused, is logged
			// and otherwise ignored.
			Field field = i.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			// sets the dialog's internal mShowing flag
			field.set(i, show);
		}
		catch(Exception e)
		{
			Log.w(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Runs its checks in a fixed order and stops at the first failure: old empty, new empty,
	 * repeat empty, new not equal to repeat, new shorter than 6, new equal to old. Only one field
	 * gets an error, except on a mismatch, which marks both new fields. Example: old "abc123", new
	 * "abc12", repeat "abc12" passes the match check but fails the length check, since 5 is less
	 * than 6.
	 */
	private boolean validatePasswordInputs(TextView oldPswView
			, TextView newPswView, TextView repeatNewPswView)
	{
		String oldPswString = String.valueOf(oldPswView.getText());
		String newPswString = String.valueOf(newPswView.getText());
		String repeatPswString = String.valueOf(repeatNewPswView.getText());

		if(StringUtils.isEmpty(oldPswString))
		{
			oldPswView.setError(getResString(R.string.user_info_update_user_psw_invalid_hint1));

			return false;
		}
		else if(StringUtils.isEmpty(newPswString))
		{
			newPswView.setError(getResString(R.string.user_info_update_user_psw_invalid_hint2));

			return false;
		}
		else if(StringUtils.isEmpty(repeatPswString))
		{
			repeatNewPswView.setError(getResString(R.string.user_info_update_user_psw_invalid_hint3));

			return false;
		}
		else if(!newPswString.equals(repeatPswString))
		{
			newPswView.setError(getResString(R.string.user_info_update_user_psw_new_psw_not_equal));
			repeatNewPswView.setError(getResString(R.string.user_info_update_user_psw_new_psw_not_equal));

			return false;
		}

		else if(newPswString.length() < 6)
		{
			newPswView.setError(getResString(R.string.user_info_update_user_psw_length));

			return false;
		}
		else if(oldPswString.equals(newPswString))
		{
			newPswView.setError(getResString(R.string.user_info_update_user_psw_old_equal_new));

			return false;
		}

		return true;
	}
	
	/**
	 * Reads getCurrentUser() rather than the user field; when it yields null the tap does nothing.
	 */
	private void openProfile(View v)
	{
		UserEntity currentUser = getCurrentUser();
		if (currentUser != null)
		{
			AvatarCache.showAvatar(getActivity(), currentUser.getUser_uid(), null);
		}
	}
	
	private void openQrCode(View v)
	{
		// The activity starts only when ActivityIntents actually returns an intent.
		Intent qrIntent = ActivityIntents.createAddUserQrIntent(getActivity());
		if(qrIntent != null)
		{
			startActivity(qrIntent);
		}
	}

	/**
	 * The three fields are cleared before the dialog shows. Save goes through savePassword, which
	 * validates the input and either submits it or sets the showing flag to false. Cancel goes
	 * through cancelPassword, which sets the flag back to true.
	 */
	private void showChangePasswordDialog(View clickedBtn)
	{
		LayoutInflater factory = getLayoutInflater();
		final View textEntryView = factory.inflate(R.layout.user_info_update_user_psw,
				(ViewGroup)findViewById(R.id.user_info_update_user_psw_LL));

		final EditText oldPswView = (EditText)textEntryView.findViewById(R.id.user_info_update_user_psw_old_psw);
		final EditText newPswView = (EditText)textEntryView.findViewById(R.id.user_info_update_user_psw_new_psw);
		final EditText repeatNewPswView = (EditText)textEntryView.findViewById(R.id.user_info_update_user_psw_repeat_new_psw);

		oldPswView.setText("");
		newPswView.setText("");
		repeatNewPswView.setText("");

		new AlertDialogs.AlertDialogBuilder(this)
		.setTitle(getResString(R.string.user_info_update_psw_title))
		.setView(textEntryView)
		.setPositiveButton(getResString(R.string.general_save), (di, i) -> savePassword(oldPswView, newPswView, repeatNewPswView, di, i))
		.setNegativeButton(getResString(R.string.general_cancel), (di, i) -> cancelPassword(di, i))
		.show();
	}
	
	/**
	 * The badge preference is cleared even when user is null and no screen opens. updateNewFlags
	 * then hides the badge straight away. Request code 1 ties the result to the photo branch of
	 * onActivityResult.
	 */
	private void openPhotos(View v){
		if(user!=null)
			startActivityForResult(ActivityIntents.createPhotosViewIntent(this, user.getUser_uid(), true), 1);

		PreferencesToolkits.putBooleanPref(this, "__my_profile_photo_new__", false);
		updateNewFlags();
	}
	
	/**
	 * Same flow as openPhotos, but for voices: request code 2 and the voice badge preference.
	 */
	private void openVoices(View v){
		if(user!=null)
        	startActivityForResult(ActivityIntents.createPVoiceViewIntent(this, user.getUser_uid(), true), 2);
        
        PreferencesToolkits.putBooleanPref(this, "__my_profile_voice_new__", false);
        updateNewFlags();
	}

	/**
	 * On valid input, sends action 1 with the old password, the new password and the user id, in
	 * the order doRequest reads them as params[1] to params[3].
	 */
	private void savePassword(EditText oldPswView, EditText newPswView, EditText repeatNewPswView, DialogInterface i, int w)
	{
		if(validatePasswordInputs(oldPswView, newPswView, repeatNewPswView))
		{
			String newPswString = String.valueOf(newPswView.getText());
			String oldPswString = String.valueOf(oldPswView.getText());

			(new UpdateTask()).execute(1, oldPswString, newPswString, user.getUser_uid());
			// Valid input sets the showing flag back to true after the request has been started.
			setDialogShowing(i, true);
		}
		else
		{
			// Invalid input sets the showing flag to false; the error texts set by
			// validatePasswordInputs stay on the fields.
			setDialogShowing(i, false);
		}
	}

	/**
	 * Sets the showing flag back to true, undoing a false left by an earlier failed save.
	 */
	private void cancelPassword(DialogInterface i, int w)
	{
		setDialogShowing(i, true);
	}
	
	/**
	 * Empty input only shows a toast. Non-empty input is trimmed and compared with the stored
	 * nickname. If it differs, the untrimmed text is sent as action 0 together with the user's
	 * current sex, because that update carries both fields.
	 */
	private void saveNickname(EditText nickNameView, DialogInterface i, int w)
	{
		if (!StringUtils.isEmpty(nickNameView.getText().toString()))
		{
			if(!user.getNickname().equals(nickNameView.getText().toString().trim()))
			{
				new UpdateTask().execute(0, nickNameView.getText().toString(), user.getUser_sex(),user.getUser_uid());
			}
		}
		else
		{
			Toast.makeText(this, R.string.user_info_update_nick_name_validate, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Prefills the stored nickname, or an empty string when there is no user, and places the
	 * cursor at its end. The cancel button has no listener.
	 */
	private void showNicknameDialog(View clickedBtn)
	{
		LayoutInflater factory = getLayoutInflater();
		final View textEntryView = factory.inflate(R.layout.user_info_update_user_nickname,
				(ViewGroup)findViewById(R.id.user_info_update_user_nickname_LL));

		final EditText nickNameView = (EditText)textEntryView.findViewById(R.id.user_info_update_user_nicknameView);
		nickNameView.setText(user==null?"":user.getNickname());

		WidgetUtils.setCursorToEnd(nickNameView, true);
		
		new AlertDialogs.AlertDialogBuilder(this)
		.setTitle(getResString(R.string.user_info_update_nick_name_title))
		.setView(textEntryView)
		.setPositiveButton(getResString(R.string.general_save), (di, i) -> saveNickname(nickNameView, di, i))
		.setNegativeButton(getResString(R.string.general_cancel), null)
		.show();
	}
	
	private void saveWhatsUp(EditText editTXT, DialogInterface i, int w)
	{
		// A request is made only when the trimmed input differs from the stored value. A null
		// stored value counts as different.
		if(!editTXT.getText().toString().trim().equals(user.getWhatsUp())){
			(new UpdateTask()).execute(2, editTXT.getText().toString(),user.getUser_uid());
		}
	}
	
	/**
	 * Binds a length counter to the input, prefills the stored text, moves the cursor to the end
	 * and requests focus. Save goes to saveWhatsUp.
	 */
	private void showWhatsUpDialog(View clickedBtn)
	{
		LayoutInflater factory = getLayoutInflater();
		final View textEntryView = factory.inflate(R.layout.user_info_update_whatsup,
				(ViewGroup)findViewById(R.id.user_info_update_what_s_up_LL));

		final EditText whatsUpView = (EditText)textEntryView.findViewById(R.id.user_info_update_whatsupView);
		final TextView whatsUpCountView = (TextView)textEntryView.findViewById(R.id.user_info_other_whatsup_form_moreDescLengthCountView);
		WidgetUtils.setTextLengthCounter(whatsUpView, whatsUpCountView);
		whatsUpView.setText(user==null?"":user.getWhatsUp());
		WidgetUtils.setCursorToEnd(whatsUpView, true);
		whatsUpView.requestFocus();

		new AlertDialogs.AlertDialogBuilder(this)
		.setTitle(getResString(R.string.user_info_what_s_up))
		.setView(textEntryView)
		.setIcon(R.drawable.user_info_edit_icon_whatsup)
		.setPositiveButton(getResString(R.string.general_save), (di, i) -> saveWhatsUp(whatsUpView, di, i))
		.setNegativeButton(getResString(R.string.general_cancel), null)
		.show();
	}
	
	private void saveOtherCaption(EditText editTXT, DialogInterface i, int w)
	{
		// Same rule as for "what's up": trimmed input equal to the stored description sends no
		// request.
		if(!editTXT.getText().toString().trim().equals(user.getUserDesc())){
			(new UpdateTask()).execute(3, editTXT.getText().toString(),user.getUser_uid());
		}
	}

	/**
	 * Same setup as showWhatsUpDialog, but for the description and without requesting focus. Save
	 * goes to saveOtherCaption.
	 */
	private void showOtherCaptionDialog(View clickedBtn)
	{
		LayoutInflater factory = getLayoutInflater();
		final View textEntryView = factory.inflate(R.layout.user_info_update_othercaption,
				(ViewGroup)findViewById(R.id.user_info_update_othercaption_LL));

		final EditText otherCaptionView = (EditText)textEntryView.findViewById(R.id.user_info_update_othercaptionView);
		final TextView otherCaptionCountView = (TextView)textEntryView.findViewById(R.id.user_info_other_caption_form_moreDescLengthCountView);
		WidgetUtils.setTextLengthCounter(otherCaptionView, otherCaptionCountView);
		otherCaptionView.setText(user==null?"":user.getUserDesc());
		WidgetUtils.setCursorToEnd(otherCaptionView, true);

		new AlertDialogs.AlertDialogBuilder(this)
		.setTitle(getResString(R.string.user_info_other_caption))
		.setIcon(R.drawable.user_info_edit_icon_othercaption)
		.setView(textEntryView)
		.setPositiveButton(getResString(R.string.general_save), (di, i) -> saveOtherCaption(otherCaptionView, di, i))
		.setNegativeButton(getResString(R.string.general_cancel), null)
		.show();
	}
	
	/**
	 * Skips the request only when the user is already male and male is still checked. Every other
	 * choice sends action 0 with the current nickname and "1" for male or "0" for female,
	 * including a female user keeping female.
	 */
	private void saveGender(RadioButton male, DialogInterface i,int w)
	{
		if(user.isMan() && male.isChecked())
		{
			return;
		}
		
		(new UpdateTask()).execute(0, user.getNickname(), male.isChecked()?"1":"0", user.getUser_uid());
	}

	/**
	 * Male is preselected only when a user exists and isMan() is true; a null user or a female
	 * user gets female preselected.
	 */
	private void showGenderDialog(View clickedBtn)
	{
		LayoutInflater factory = getLayoutInflater();
		final View textEntryView = factory.inflate(R.layout.user_info_update_gender,
				(RadioGroup)findViewById(R.id.user_info_update_gender_radio_group));
		final RadioButton male = (RadioButton)textEntryView.findViewById(R.id.user_info_update_gender_male);
		final RadioButton female = (RadioButton)textEntryView.findViewById(R.id.user_info_update_gender_female);

		if(user!=null && user.isMan())
		{
			male.setChecked(true);
		}
		else
		{
			female.setChecked(true);
		}

		new AlertDialogs.AlertDialogBuilder(this)
		.setTitle(getResString(R.string.user_info_update_gender_title))
		.setIcon(R.drawable.user_info_edit_icon_sex)
		.setView(textEntryView)
		.setPositiveButton(getResString(R.string.general_save), (di, i) -> saveGender(male, di, i))
		.setNegativeButton(getResString(R.string.general_cancel), null)
		.show();
	}
	
	/**
	 * Anonymous subclass of the count query that sends the voice count to setVoicesCount and the
	 * photo count to setPhotosCount. It reads user without a null check, so it runs only from the
	 * non-null branch of showUserInfo.
	 */
	private void loadCounts()
	{
		new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, user.getUser_uid())
		{
			@Override
	        protected void setPVoiceCount(int count)
	    	{
	    		setVoicesCount(count);
	    	}
	    	
			@Override
	    	protected void setPhotoCount(int count)
	    	{
	    		setPhotosCount(count);
	    	}
		}.execute();
	}
	
	
	/**
	 * Redraws every label from the user object, using hint strings when the what's-up text or
	 * description is empty. It ends with loadCounts, so each successful update that calls this
	 * method also queries the counts again.
	 */
	private void showUserInfo()
	{
		Log.e(TAG, "----> u="+user);
		
		if(this.user != null)
		{
			Log.e(TAG, "----> u is not null");
			
			this.nameText.setText(this.user.getNickname());
			this.uidText.setText(this.user.getUser_uid());
			this.emailText.setText(this.user.getUser_mail());
			this.sexText.setText(getResString(this.user.isMan()
					? R.string.user_info_sex_male
							: R.string.user_info_sex_female));

			if(!StringUtils.isEmpty(this.user.getWhatsUp(), true))
			{
				this.whatsUpText.setText(user.getWhatsUp());
			}else
			{
				this.whatsUpText.setText(getResString(R.string.user_info_what_s_up_enter_hint));
			}
			
			if(!StringUtils.isEmpty(this.user.getUserDesc(), true))
			{
				this.otherCaptionText.setText(user.getUserDesc());
			}else
			{
				this.otherCaptionText.setText(getResString(R.string.user_info_other_caption_hint));
			}
			
			Log.e(TAG, "----> u.getUserAvatarFileName="+this.user.getUserAvatarFileName() +", isNull?"+(this.user.getUserAvatarFileName() == null));
			
			if(StringUtils.isEmpty(this.user.getUserAvatarFileName()))
			{
				Log.e(TAG, "----> u.isMan?"+this.user.isMan());
			}
			
			// load photo and voice counts
			loadCounts();
		}
	}
		
	// update the "new" flags of the photos and voices buttons
	private void updateNewFlags()
	{
		View photoNewFlagView = findViewById(R.id.user_info_photos_viewNewFlag);
		View voiceNewFlagView = findViewById(R.id.user_info_voices_viewNewFlag);
		if(PreferencesToolkits.getBooleanPref(this, "__my_profile_photo_new__", true))
		{
			photoNewFlagView.setVisibility(View.VISIBLE);
		}
		else
		{
			photoNewFlagView.setVisibility(View.GONE);
		}
		if(PreferencesToolkits.getBooleanPref(this, "__my_profile_voice_new__", true))
		{
			voiceNewFlagView.setVisibility(View.VISIBLE);
		}
		else
		{
			voiceNewFlagView.setVisibility(View.GONE);
		}
	}

	/**
	 * Counts of zero or below hide the label instead of showing a number.
	 */
	private void setVoicesCount(int count)
	{
		if(count > 0)
		{
			voicesCountView.setVisibility(View.VISIBLE);
			voicesCountView.setText(String.valueOf(count));
		}
		else
		{
			voicesCountView.setVisibility(View.GONE);
		}
	}

	private void setPhotosCount(int count)
	{
		if(count > 0)
		{
			photosCountView.setVisibility(View.VISIBLE);
			photosCountView.setText(String.valueOf(count));
		}
		else
		{
			photosCountView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing without a user. The ImageView is found again by the same id that initViews used
	 * for avatarView.
	 */
	public void loadAvatar()
	{
		if(user != null)
		{
			AvatarLoader.loadImage(this
					, user.getUser_uid()
					, user.getUserAvatarFileName()
					, (ImageView) findViewById(R.id.main_more_settings_avatarView)
					, 30
					, R.drawable.default_avatar_yuan_60_3x
					, false
					, false);
		}
	}

	/**
	 * Performs one profile change per instance. params[0] selects the action, and the base task is
	 * given the general_submitting text. doRequest produces the server result, and onResult turns
	 * it into model updates and a toast.
	 */
	protected class UpdateTask extends AsyncFileTask
	{
		/**
		 * Both fields are filled in doRequest so that onResult can tell which change finished and
		 * reuse the values that were sent.
		 */
		private int action = 0;
		private Object[] args = null;

		public UpdateTask()
		{
			super(UserActivity.this, UserActivity.this.getResString(R.string.general_submitting));
		}

		@Override
		protected DataFromServer doRequest(Object... params)
		{
			DataFromServer ret = null;

			args = params;
			// Parameter layout by action: 0 is nickname, sex, uid; 1 is old password, new
			// password, uid; 2 is what's-up text, uid; 3 is description, uid.
			int action = ((Integer) params[0]).intValue();

			this.action = action;

			if(action == 1)
			{
				String oldPsw = (String) params[1];
				String newPsw = (String) params[2];
				String userUid = (String) params[3];
				ret = HttpRestHelper.changePassword(oldPsw, newPsw, userUid);
			}
			else if(action == 0)
			{
				String nickname = (String)params[1];
				String sex = (String)params[2];
				String userUid = (String)params[3];
				ret = HttpRestHelper.updateUserProfile(nickname, sex, userUid);
			}
			else if(action == 2)
			{
				String whatsUp = (String)params[1];
				String userUid = (String)params[2];
				ret = HttpRestHelper.updateWhatsUp(whatsUp, userUid);
			}
			else if(action == 3)
			{
				String userDesc = (String)params[1];
				String userUid = (String)params[2];
				ret = HttpRestHelper.updateUserDesc(userDesc, userUid);
			}
			else if(action == 0)
			{
				ret = new DataFromServer();
				ret.setSuccess(false);
			}
			// Stays null for any action code that none of the branches above handles.
			return ret;
		}

		@Override
		protected void onResult(Object callbackData)
		{
			// The callback data is read as a string status; only "1" counts as success, and every
			// other value takes the error prompt by default.
			String result = (String) callbackData;

			boolean success = "1".equals(result);
			int promptResId = success ? R.string.user_info_update_success
					: R.string.general_error;

			if(this.action == 1)
			{
				// For a password change, a "2" status switches the message to the
				// wrong-old-password text, while success stays false.
				if("2".equals(result))
				{
					promptResId = R.string.user_info_update_user_psw_old_psw_false;
				}
			}
			else if(this.action == 0)
			{
				// Example: saveGender with male checked sent (0, nickname, "1", uid). On a "1"
				// status the user gets sex "1", the labels redraw and the success prompt shows;
				// any other status gives the update-failure message.
				if(success)
				{
					user.setNickname((String) args[1]);
					user.setUser_sex((String) args[2]);
					showUserInfo();
					promptResId = R.string.user_info_update_success;
				}
				else
				{
					promptResId = R.string.user_info_update_failure;
				}
			}
			else if(action==2)
			{
				// Stores the text exactly as it was sent, without trimming.
				if(success){
					user.setWhatsUp((String) args[1]);
					showUserInfo();
				}
			}
			else if(action==3)
			{
				if(success){
					user.setUserDesc((String) args[1]);
					showUserInfo();
				}
			}

			// One toast per result, built from the success flag and the message chosen above.
			CommonUtils.showToastRes(UserActivity.this, success, promptResId, Toast.LENGTH_SHORT);
		}
	}
}
