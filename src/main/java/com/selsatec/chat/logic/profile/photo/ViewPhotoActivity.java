/*
 * Shows one photo through ImageViewActivity and offers a delete button when the launch flag is
 * "1". initData copies the superclass's extra fields into this activity's state, and initViews
 * uses the flag to decide whether the action button appears. onActionButtonClick asks for
 * confirmation, then runs deletePhoto on a LoadingTask. The static helpers all funnel into
 * requestPhotoAction, which hands the user id, resource id and action code to
 * HttpRestHelper.uploadResourceInfo. After a successful delete, the app helper's photos-changed
 * flag is set before the activity closes.
 */
package com.selsatec.chat.logic.profile.photo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import app.ui.LoadingTask;

public class ViewPhotoActivity extends ImageViewActivity {

	/**
	 * Only the exact value "1" turns on deletion in initViews; any other value, including null,
	 * leaves the action area as the superclass set it.
	 */
	private String deletableFlag = null;
	private String photoUid = null;
	private String fileName = null;

	/**
	 * 请求远程服务，对指定照片执行 action 所给出的操作。
	 * 
	 * @param userUid String 用户ID
	 * @param recourseUid String 照片
	 * @param action String "0" 或 "1"
	 * @return DataFromServer 返回远程服务上响应的数据。
	 */
	public static DataFromServer requestPhotoAction(String userUid ,String recourseUid,
			String action) {
		return HttpRestHelper.uploadResourceInfo(userUid, recourseUid, action);
	}

	/**
	 * 删除用户照片。
	 * 
	 * @param recourseUid String 照片id
	 * @return 返回远程服务上响应的数据。
	 */
	public static DataFromServer deletePhoto(String userUid , String recourseUid) {
		return requestPhotoAction(userUid, recourseUid, "0");
	}

	/**
	 * 以 action "1" 请求照片操作。
	 * 
	 * @param recourseUid String 照片id
	 * @return 返回远程服务上响应的数据。
	 */
	public static DataFromServer restorePhoto(String userUid , String recourseUid) {
		return requestPhotoAction(userUid, recourseUid, "1");
	}

	@Override
	protected void initData() {
		super.initData();

		// These fields are copied after super.initData(), so the superclass's own setup has
		// already run.
		this.deletableFlag = extraFlag;
		this.photoUid = extraUid;
		this.fileName = extraFileName;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		this.setTitle(getResString(R.string.main_more_profile_photo_viewphoto_title));

		if ("1".equals(this.deletableFlag)) {
			getActionLayout().setVisibility(View.VISIBLE);

			getActionButton().setVisibility(View.VISIBLE);
			getActionButton().setText(getResString(R.string.main_more_profile_photo_viewphoto_deletebtn));
			getActionButton().setBackgroundResource(R.drawable.common_btn_lightred_2019);
			
			secondaryView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActionButtonClick() {
		AlertDialogs.AlertDialogBuilder dialog = new AlertDialogs.AlertDialogBuilder(this);
				dialog.setTitle(R.string.general_prompt)
				.setMessage(getResString(R.string.main_more_profile_photo_viewphoto_deletehint))
				.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                LoadingTask showWaiting = new LoadingTask(ViewPhotoActivity.this , getResString(R.string.main_more_profile_photo_viewphoto_deletewaiting)) {

					@Override
                    protected DataFromServer doInBackground(
                            Object... params) {
                        // Runs off the UI thread. photoUid is passed as the user id argument and
                        // fileName as the resource id, and deletePhoto sends action "0".
                        return deletePhoto(photoUid, fileName);
                    }                    

                    @Override
                    protected void onSuccess(Object result)
                    {
						// This runs only when the task reports success. The app-wide
						// photos-changed flag is set before finish(), so it is already set when
						// this activity closes.
						MyApplication.getApp(ViewPhotoActivity.this)
								.getAppHelper().setPhotosChanged(true);

						ViewPhotoActivity.this.finish();
                    }
                };

				showWaiting.execute();
            }
        }).setNegativeButton(getString(R.string.general_no), null).show();
	}
}
