/*
 * Bottom-anchored, transparent dialog hosting a ProfileVoiceRecorder: show starts recording, hide
 * and dismiss both stop it, and each saved recording is passed to the subclass's onRecorded. The
 * recorder is built in onCreate through setup and initPanel, which Android runs during the first
 * show, so the panel exists before show reaches startRecording.
 */
package com.selsatec.chat.logic.profile.voice;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.selsatec.chat.R;

/**
 * 录音并上传（到服务器）对话框.
 *
 */
public abstract class UploadPVoiceDialog extends AppCompatDialog
{
	    
	private Activity activity = null;
	
    public UploadPVoiceDialog(Activity context)
    {
        super(context);
        this.activity = context;
    }
	
	/**
	 * 主工作界面
	 */
	protected ProfileVoiceRecorder panel = null;
	
	private void setup()
	{
		initPanel();
		
		onReady();
	}
	
    protected void onReady()
    {

    }

    protected void initPanel()
	{
		this.setContentView(R.layout.main_more_profile_pvoice_recording_popup);
		
		// Touches outside the dialog do not close it, so a recording only ends through the panel
		// or the dialog's own hide and dismiss.
		this.setCanceledOnTouchOutside(false);
		
		this.panel = new ProfileVoiceRecorder(activity)
		{
			@Override
			public void dismiss()
			{
				// Hides rather than dismisses, so the same dialog can be shown again, as
				// PVoiceViewActivity does with its single instance.
				UploadPVoiceDialog.this.hide();
			}

			@Override
			protected View findView(int id)
			{
				return UploadPVoiceDialog.this.findViewById(id);
			}

			@Override
			protected void onRecordingSaved(String filePath)
			{
				UploadPVoiceDialog.this.onRecorded(filePath);
			}
		};
	}
	
    @Override
    public void dismiss()
    {
        this.panel.stopRecording(false);
        super.dismiss();
    }

	protected abstract void onRecorded(String filePath);
	
    @Override
    public void hide()
    {
        super.hide();
        
        this.panel.stopRecording(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        this.getWindow().setGravity(Gravity.BOTTOM);
        
        this.setup();
    }

    @Override
    public void show()
    {
        super.show();
        
        this.panel.startRecording();
    }
}
