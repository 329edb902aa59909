/*
 * Shows a user's personal voice clips in a grid, plays them on tap and, on the user's own profile,
 * lets them record, upload and delete clips. DataLoadableActivity drives loading: doLoad fetches
 * JSON, onDataLoaded turns each row into a PhotoItem wrapped in a GridItem, and PVoiceGridAdapter
 * binds them to rows. The adapter and its inner VoicePlayer share selectedItem, the clip marked as
 * playing; a tap selects it and either plays the local file or downloads it first, tracking
 * download status on the item. Every notifyDataSetChanged also switches between the grid and the
 * empty view, and finish reports the final item count to the caller.
 */
package com.selsatec.chat.logic.profile.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.chat.util.ActivityIntents;
import app.chat.util.ChatObserver;
import app.sleeptimer.AudioDuration;
import app.ui.GridPanelView;

import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity.PhotoItem;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import permission.PermissionHelper;
import app.chat.paste.FileDownloader;
import common.ObservableBase;

/**
 * 个人语音浏览主界面.
 * 
 * */
public class PVoiceViewActivity extends DataLoadableActivity
{
	
	private static final String TAG = "PVoiceViewActivity";

	/**
	 * The profile owner's uid and whether this is the viewer's own profile, both read from the
	 * intent in parseArgs; userUid selects the clips to fetch, and ownProfile shows the add button
	 * and each row's delete view.
	 */
	private String userUid = null;
	private boolean ownProfile = false;

	/**
	 * Shown instead of the grid whenever the adapter has no rows; the adapter dereferences it
	 * without a null check.
	 */
	private LinearLayout emptyView = null;// 当无任何语音时显示的控件
	private GridPanelView gridView = null;
	
	/**
	 * Created lazily on the first permission callback and reused afterwards; hidden in onPause and
	 * dismissed in onDestroy.
	 */
	private UploadPVoiceDialog uploadDialog = null;//录音上传界面
	/**
	 * Created in initViews and shown while uploadVoice's upload is in progress.
	 */
	private AProgressDialog progressDialog = null;//上传语音时显示
	
	/**
	 * 适配器(负责将单条语音呈现到界面上).
	 * 
	 */
	class PVoiceGridAdapter extends GridPanelView.BaseGridAdapter
	{		
		private VoicePlayer player = null;// 语音播放器

		/**
		 * The clip currently marked as playing, or null; VoicePlayer sets and compares it, and
		 * updatePlayIcon draws the animated icon for it.
		 */
		private PhotoItem selectedItem = null;// 选中的某个语音Item

		/**
		 * 构造函数
		 */
		public PVoiceGridAdapter(Activity activity, int itemLayoutId,
				int columns, int columnsHolderTextView)
		{
			super(activity, itemLayoutId, columns, columnsHolderTextView);
			
			// 初始化播放器
			this.player = new VoicePlayer();
		}

		/**
		 * 供删除确认监听器访问所属界面.
		 */
		PVoiceViewActivity getOwnerActivity()
		{
			return PVoiceViewActivity.this;
		}

		/**
		 * 更新某条语音播放状态的动画
		 * 
		 * 
		 * @param item
		 * @param playStatusIv
		 */
		protected void updatePlayIcon(PhotoItem item, ImageView playStatusIv)
		{
			if (player.isSelected(item))// 是当前正在播放的语音?
			{
				// 选中则显示播放动画
				int res = R.drawable.main_more_profile_pvoice_playing_anim;
				if (res != 0)
				{
					playStatusIv.setImageResource(res);
					// The cast requires the playing drawable resource to be an animation drawable;
					// start runs its frames on this row's icon.
					AnimationDrawable ad = (AnimationDrawable) playStatusIv
							.getDrawable();
					ad.start();
				}
			} else
			{
				// 默认显示播放图标
				playStatusIv
						.setImageResource(R.drawable.main_more_profile_pvoice_gridview_item_voice_icon);
			}
		}
		
		/**
		 * 本类定义了某条语音被“点击”后对应的播放控制行为.
		 * 
		 *
		 */
		private class VoicePlayer
		{
			/**
			 * Held as ObservableBase so an observer can be attached; play, stop and reset are
			 * delegated to it.
			 */
			private ObservableBase player = null;

			/**
			 * 构造播放器并监听其状态变化.
			 * 
			 * 
			 */
			public VoicePlayer()
			{
				player = new ChatObserver(context, true);

				// 播放器通知时取消选中并刷新列表
				Observer observer = new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						refresh(true);
					}
				};
				player.addObserver(observer);
			}

			/**
			 * 刷新列表(让选中状态的Item显示为未选中).
			 * 
			 */
			private void refresh(boolean dataChanged)
			{
				select(null, dataChanged);
			}

			/**
			 * 判断传入的语音item是否是选中的语音.
			 * 
			 * @param item
			 * @return true表示选中，否则不是选中的
			 */
			private boolean isSelected(PhotoItem item)
			{
				// Compares by reference, so once onDataLoaded replaces the rows with new PhotoItem
				// objects, no row matches an older selection.
				boolean yes = selectedItem != null && selectedItem == item;
				return yes;
			}
			
			/**
			 * 播放本地语音文件，本地不存在时则下载.
			 * @param item 要播放的语音
			 * @return true表示本地语音已开始播放，否则返回false
			 */
			private boolean playOrDownload(PhotoItem item){
				// Checks selectedItem rather than item, so callers must select the clip first, as
				// PlayClickListener does; with no selection nothing happens and false is returned.
				if (selectedItem != null)
				{
					String fileName = item.getFileName();
					if (fileName != null)
					{
						String localPath = VoiceUtils.getVoiceDirPrefix(context)
								+ fileName;
						// 如果本地不存在此文件，则下载
						File f = new File(localPath);
						if (f.exists())
						{
							// 播放本地语音
							try
							{
								// The only path that returns true; a failed play shows a warning
								// toast and returns false.
								player.play(localPath);
								return true;
							} catch (Exception e)
							{
								WidgetUtils
								.showToast(
										context,
										context.getString(R.string.chat_playvoice_play_faild),
										WidgetUtils.ToastType.WARN);
								return false;
							}
						} else
						{
							// 下载对应的语音文件
							new FileDownloader.DownloadTask(
									(Activity) context,
									VoiceUtils
											.getVoiceUrl(context,
                                                  fileName),
									VoiceUtils
											.getVoiceDirPath(context))
							{
								// The download runs asynchronously, so playOrDownload has already
								// returned false and the click handler has cleared the selection
								// by the time these callbacks run.
								@Override
								protected void onFailure(Exception e)
								{
									WidgetUtils
									.showToast(
											context,
											context.getString(R.string.chat_playvoice_play_faild4),
											WidgetUtils.ToastType.WARN);
                                
                                    // Status 3 makes updateProgress hide the bar, and refresh
                                    // redraws the row with the default icon.
                                    item.getDownloadState().setStatus(3);
                                    refresh(true);
								}

								@Override
								protected void onSuccess(String filePath)
								{
                                    try
									{
										// Plays the downloaded file, then reselects the clip that
										// the click handler cleared, so its row shows the playing
										// animation.
										player.play(filePath);
										
										// 自动切换选中
										select(item, false/*刷新交给后面的方法 */ );

                                        // Status 2 marks the download finished, so the next redraw
                                        // hides the progress bar.
                                        item.getDownloadState().setStatus(2);
										
										notifyDataSetChanged();
										
									} catch (Exception e)
									{
                                        WidgetUtils
                                        .showToast(
                                                context,
                                                context.getString(R.string.chat_playvoice_play_faild3),
                                                WidgetUtils.ToastType.WARN);
										
										// Clears the selection again so the row does not keep the
										// playing animation for a clip that failed to play.
										refresh(true);
									}

								}

								protected void showProgress(Integer... values)
								{
									// Only the first value is used as the bar's progress, and each
									// update redraws the whole grid.
									item.getDownloadState().setProgress(values[0]);
									notifyDataSetChanged();
								}

                                @Override
                                protected void onPreExecute()
                                {
                                    // Status 1 makes updateProgress show the bar for this row
                                    // before any progress arrives.
                                    item.getDownloadState().setStatus(1);
                                    notifyDataSetChanged();                                
                                }

								@Override
								protected void onProgressUpdate(
										Object[] values)
								{
									showProgress((Integer[]) values);
								}
							}.execute();

						}
					}
				}
				// Reached when nothing is selected, when the file name is null, or when a download
				// has just started.
				return false;
			}
			
			/**
			 * 停止播放
			 * 
			 * 
			 */
			private void stop()
			{
				player.stop();
			}
			
			/**
			 * 更新选中的语音条目.
			 * 
			 * @param item
			 *            选中的语音条目，为null表示取消选中
			 * @param needNotifyDataChanged
			 *            是否刷新整个列表
			 */
			private void select(PhotoItem item, boolean needNotifyDataChanged)
			{
				selectedItem = item;// 更新选中项
				if (needNotifyDataChanged)
					// 更新整个列表
					notifyDataSetChanged();
			}
			
			/**
			 * 停止播放和点击时，重置.
			 * 
			 * 
			 */
			public void reset()
			{
				// Clears the selection and redraws first, so the icon resets even if the
				// underlying player's reset throws; that exception is only logged.
				refresh(true);
				try
				{
					player.reset();
				} catch (Exception e)
				{
					Log.w(TAG, e);
				}
			}
		}

		/**
		 * 播放“暂停”按钮的响应监听器实现.
		 * 
		 * 
		 */
		private class PlayClickListener implements View.OnClickListener
		{
			/**
			 * Rebound in getView each time the recycled row is shown, so a click always refers to
			 * the clip currently displayed in it.
			 */
			private PhotoItem item = null;

			public void setItem(PhotoItem item)
			{
				this.item = item;
			}

			/**
			 * Toggles playback: a tap on the selected clip resets the player; any other tap
			 * selects the clip and redraws, then plays it or starts its download, and clears the
			 * selection again unless local playback started, leaving a successful download to
			 * reselect it.
			 */
			@Override
			public void onClick(View v)
			{
                /*如果语音正在播放*/
				if (player.isSelected(item))
				{
                    player.reset();
				} 
                /*一开始没有播放*/
                else
				{
                    /*设置当前选中的语音*/
					player.select(item, true);
                    
                    /*启动播放*/
                    if(player.playOrDownload(item))
                        return;
                    
                    /*不成功重置*/
		            player.refresh(true);
				}
			}
		}

        class DeleteClickListener  implements View.OnClickListener
        { 
            /**
             * Row index, reset by getView whenever the recycled row is bound; read when the
             * confirm dialog opens and again by DeleteTask when it removes the row.
             */
            int position = 0;// 当前所处位置
            
            public void setPosition(int position)
            {
                this.position = position;
            }
               
            private DeleteClickListener(){  
            }       

            /**
             * 供删除确认监听器访问所属适配器.
             */
            PVoiceGridAdapter getAdapter()
            {
                return PVoiceGridAdapter.this;
            }
            
            @Override
            public void onClick(View v)
            {
                // The item is fixed here and handed to the confirm listener, while the position
                // stays on this object; only the positive button has a listener that acts.
                final PhotoItem item = getPhotoItem(position);
                
                AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(context);
                builder
                .setTitle(R.string.general_prompt)
                .setMessage(getStr(R.string.main_more_profile_pvoice_viewall_deletehint))
                .setPositiveButton(R.string.general_yes, new DeleteConfirmListener(this, item))
                .setNegativeButton(context.getString(R.string.general_no), null).show();
                
            }
        }

		
		/**
		 * 
		 * 释放资源
		 */
		public void release()
		{
			// Called from the activity's onDestroy to stop any playback.
			player.stop();
		}

        /**
         * 获取当前位置的语音Item
         * @param position
         * @return 该位置的语音Item，不存在时返回null
         */
        public PhotoItem getPhotoItem(int position)
        {
            // Accepts 0 through size-1; for example, with three rows positions 0, 1 and 2 are
            // valid, and with no rows the upper bound is -1, so every position yields null. The
            // row's value must be a PhotoItem or the cast fails.
            if(position >= 0 && position <= items.size() - 1)
            {
                GridPanelView.GridItem gi = (GridPanelView.GridItem)items.get(position);
                if(gi != null)
                    return (PhotoItem)gi.getValue();
            }
            
            return null;
        }
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            boolean toConstruct = false;
            
            // A null convertView means a fresh row that needs inflating and new listeners; a
            // recycled row keeps the listeners stored in its tags.
            if(convertView == null)
            {
                toConstruct = true;
            }
            
            PhotoItem item = getPhotoItem(position);
            
            if(item == null)
                return null;
            
            if(toConstruct)
            {
                convertView = inflater.inflate(this.layoutId, null);
            }
           
            ViewGroup voiceClickableMainFL= (ViewGroup)convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_voiceClickableMainFL);
            ViewGroup deleteView= (ViewGroup)convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_deleteView_RL);

            TextView tv = (TextView) convertView.findViewById(columns);
            TextView countTv = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_downloadCountView);
            TextView fileSizeHumanTv = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_fileSizeHumanView);
            TextView descriptionTv = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_duationView);
            ImageView playStatusIv = (ImageView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_playStatus_for_voice);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_downloadProgress_for_voice);
            
            if(toConstruct)
            {
                // Listeners are stored as view tags so recycled rows can reuse them; they are
                // rebound to this row's item and position at the end of getView.
                PlayClickListener pcl = new PlayClickListener();
                voiceClickableMainFL.setOnClickListener(pcl); 
                voiceClickableMainFL.setTag(pcl);
                
                DeleteClickListener pcl2 = new DeleteClickListener();
                deleteView.setOnClickListener(pcl2); 
                deleteView.setTag(pcl2);
            }
            
            if(ownProfile) /*是自己*/
            {
                deleteView.setVisibility(View.VISIBLE);
            }
            else /*其他人*/
            {
                deleteView.setVisibility(View.GONE);
            }
            
            // 显示下载次数
            countTv.setText(item.getDownloadCount());
            
            fileSizeHumanTv.setText(item.getFileSizeText());

            // 显示语音时长
            String fileName = item.getFileName();
            if(fileName != null)
            {
                // Shows the duration followed by two single quotes, so a value of 12 displays as
                // 12''; with a null file name no text is set, and a recycled row keeps its
                // previous duration.
                descriptionTv.setText(String.valueOf(AudioDuration.getDuration(fileName))
                        + "''");
            }
                        
            updatePlayIcon(item, playStatusIv);
            
            /*
             * 调用以便同步显示下载进度条
             */
            this.updateProgress(item, progressBar);
            
            // 各控件应用绑定新内容
            ((PlayClickListener) voiceClickableMainFL.getTag()).setItem(item);
            
            ((DeleteClickListener) deleteView.getTag()).setPosition(position);
            
            return convertView;
        }       

		/**
		 * 因为要处理界面显示待以列表项是否为空，此处要监禁数据的改变.
		 */
		@Override
		public void notifyDataSetChanged()
		{
			// Every change, including redraws caused by playback and downloads, re-evaluates
			// emptiness: zero rows show emptyView and hide the grid, otherwise the reverse.
			// gridView is checked because it is unassigned until createGridView returns.
			super.notifyDataSetChanged();

            if(this.getCount() <= 0)
            {
                PVoiceViewActivity.this.emptyView.setVisibility(View.VISIBLE);
                if (PVoiceViewActivity.this.gridView != null)
                    PVoiceViewActivity.this.gridView.setVisibility(View.GONE);
            } 
            else
            {
                PVoiceViewActivity.this.emptyView.setVisibility(View.GONE);
                if (PVoiceViewActivity.this.gridView != null)
                    PVoiceViewActivity.this.gridView.setVisibility(View.VISIBLE);
            }
		}
        
        /**
         * 根据下载状态同步显示下载进度条
         * 
         * @param progressBar
         */
        protected void updateProgress(PhotoItem data, ProgressBar progressBar)
        {
            // Codes are set by playOrDownload's download: 1 (downloading) shows the bar with the
            // stored progress, while 2 (finished), 3 (failed) and 0 hide it; any other value
            // leaves the bar unchanged.
            int s = data.getDownloadState().getStatus();
            
            switch(s)
            {
            case 0:
                progressBar.setVisibility(View.GONE);
                break; 
            case 2:// 下载完成
                progressBar.setVisibility(View.GONE);
                break;
            case 1:// 正在下载
                progressBar.setVisibility(View.VISIBLE);
                
                progressBar.setProgress(data.getDownloadState().getProgress());
                break; 
            case 3:// 下载失败
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }        
	}
	
	/**
	 * 为gridPanelView提供数据
	 * 
	 * @return 列表上需要绑定的数据列表
	 */
	private ArrayList createEmptyList(
			Activity activity)
	{
		// Starts empty; the real rows arrive in onDataLoaded.
		ArrayList list = new ArrayList();
        
		return list;
	}

	/**
	 * 创建gridView.
	 */
	private GridPanelView createGridView(Activity activity, ArrayList items)
	{
		// The anonymous subclass overrides createAdapter so the grid uses PVoiceGridAdapter,
		// filled with the given rows.
		return new GridPanelView(activity,
				R.layout.main_more_profile_pvoice_gridview,
				R.id.main_more_profile_pvoice_gridview_id,
				R.layout.main_more_profile_pvoice_gridview_item,
				R.id.main_more_profile_pvoice_gridview_item_textView,
				R.id.main_more_profile_pvoice_gridview_item_imageView,
				items)
		{

			@Override
			protected GridPanelView.BaseGridAdapter createAdapter(Activity activity,
					int itemLayoutId, int columns, int columnsHolderTextView,
					ArrayList items)
			{
				PVoiceGridAdapter adapter = new PVoiceGridAdapter(activity,
						itemLayoutId, columns, columnsHolderTextView);
				adapter.setData(items);
				return adapter;
			}
		};
	}

	private GridPanelView.GridItemHandler createCallback(Context context, Object itemValue)
	{
		// Holds the PhotoItem passed as itemValue; grid selection does nothing, because playback
		// and deletion are driven by each row's own click listeners.
		return new GridPanelView.GridItemHandler(itemValue)
		{
			@Override
			public void onSelected(Object itemValue)
			{

			}

		};
	}

    @Override
    protected void parseArgs()
    {
        // Expects the list from ActivityIntents.parsePhotoArgs, with the uid at index 0 and a
        // non-null Boolean at index 1; a null there would fail on unboxing.
        ArrayList al = ActivityIntents.parsePhotoArgs(this.getIntent());
        userUid = (String)al.get(0);
        ownProfile = (Boolean)al.get(1);
    }

    @Override
    protected void bindListeners()
    {
        this.getTitleBar().getRightGeneralButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {               
                // The recording dialog is only built and shown from the observer that
                // PermissionHelper notifies; it is created once and reused on later taps.
                PermissionHelper.requestPermission(PVoiceViewActivity.this,
                    new Observer(){
                  
                        @Override
                        public void update(Observable observable, Object data)
                        {
                            if(uploadDialog == null)
                                uploadDialog = new UploadPVoiceDialog(PVoiceViewActivity.this)
                                {
                                    @Override
                                    protected void onRecorded(String filePath)
                                    {
                                        // 上传录音
                                        uploadVoice(filePath);
                                    };
                                };
                            
                            uploadDialog.show();
                        }
                    }, null
                );
            }
        });
    }
    
    
    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        this.titleBarId = R.id.main_more_profile_pvoice_gridview_list_titleBar;
        
        // The layout must be set before any findViewById, and emptyView must be found before the
        // grid is built, because the adapter's notifyDataSetChanged uses it.
        this.setContentView(R.layout.main_more_profile_pvoice_gridview_list);
        
        emptyView = (LinearLayout) PVoiceViewActivity.this.findViewById(R.id.main_more_profile_pvoice_gridview_list_noAlarmsLL);
        
        ArrayList items = this.createEmptyList(PVoiceViewActivity.this);
        gridView = this.createGridView(PVoiceViewActivity.this, items);
        ViewGroup listContainer = (ViewGroup) PVoiceViewActivity.this.findViewById(R.id.main_more_profile_pvoice_gridview_list_contentLL);
        listContainer.addView(gridView);
        
        this.progressDialog = new AProgressDialog(PVoiceViewActivity.this, this.getStr(R.string.main_more_profile_pvoice_viewall_uploading));
                
        if(this.ownProfile == true)
        {
            this.getTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
            this.getTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.main_more_profile_voice_add_btn);
            this.setTitle(this.getStr(R.string.main_more_profile_pvoice_viewall_forme_title));
        }
        else
        {
            this.getTitleBar().getRightGeneralButton().setVisibility(View.GONE);
            this.setTitle(this.getStr(R.string.main_more_profile_pvoice_viewall_forother_title));
        }
        
        // With the initial empty list, this shows the empty view until onDataLoaded fills the
        // grid.
        this.gridView.getGridViewAdapter().notifyDataSetChanged();
    }
    
    @Override
    public void finish()
    {
        final int resultCode = android.app.Activity.RESULT_OK;
        
        Bundle b = new Bundle();
        // Reports the row count under the key __current_count_, so the caller sees the count after
        // any uploads or deletions.
        b.putInt("__current_count_", this.gridView.getGridViewAdapter().getItems().size());
        
        Intent data = new Intent();
        data.putExtras(b);
        
        // 设置结果
        PVoiceViewActivity.this.setResult(resultCode, data);
        
        super.finish();
    }
	
    /**
     * Uses the same value 1 that onDataLoaded passes to toPhotoItem.
     */
    @Override
    protected DataFromServer doLoad(String... params)
    {
        // 到服务器端获取某个条件下列表信息
    	return PhotosViewActivity.fetchPhotos(userUid, 1);
    }
    
    @Override
    protected void onDataLoaded(Object result)
    {
        if(result != null)
        {
            // The result is a JSON array of arrays; each inner array becomes one PhotoItem for
            // userUid, wrapped in a GridItem with empty text.
            String json = (String)result;

            /*
             * 获取数据
             */
            final Vector<Vector> v = new Gson().fromJson(json,
              new TypeToken<Vector<Vector>>(){}.getType());
            
            ArrayList photoList = new ArrayList();
            
            for (Vector p : v)
            {
                PhotosViewActivity.PhotoItem photo = PhotosViewActivity.toPhotoItem(p, userUid, 1);
                photoList.add(new GridPanelView.GridItem(createCallback(PVoiceViewActivity.this, photo),
                        "",
                        null));
            }
            
            // 为列表框装载数据
            gridView.getGridViewAdapter().setData(photoList);
            
            // 提示：控件中会自动判断是否有数据并自动显示或隐藏空提示
            this.gridView.getGridViewAdapter().notifyDataSetChanged();
        }
        else 
        {
            // A null result is only logged; the grid keeps its current rows.
            Log.w(PVoiceViewActivity.class.getSimpleName(),
                    "result==null!!");
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops playback through release and dismisses the upload dialog, whose dismiss also stops
        // recording.
        if (this.gridView.getGridViewAdapter() != null)
        {
            ((PVoiceGridAdapter) this.gridView.getGridViewAdapter()).release();
        }
        
        if(this.uploadDialog != null)
            this.uploadDialog.dismiss();
        
        super.onDestroy();
    }
       
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Hiding the upload dialog also stops any recording in progress, but keeps the dialog for
        // reuse.
        if(this.uploadDialog != null)
            this.uploadDialog.hide();
    }
    
    /**
     * 上传（到服务器）.
     * 
     * @param fullFilePath
     *            语音文件名（全路径）
     */
    private void uploadVoice(String fullFilePath)
    {        
        // The progress dialog is shown while processing and closed on either outcome; success
        // reloads the list with loadData so the new clip appears.
        AudioDuration.upload(PVoiceViewActivity.this, fullFilePath,
            new Message.SendStatusSecondaryResult()
            {
                
                @Override
                public void processing()
                {
                    progressDialog.show();
                }
                
                @Override
                public void processOk()
                {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    
                    WidgetUtils.showToast(PVoiceViewActivity.this, PVoiceViewActivity.this.getStr(R.string.main_more_profile_pvoice_viewall_uploadok),
                            WidgetUtils.ToastType.OK);

                    // 更新列表
                    loadData();
                }
                
                @Override
                public void processFaild()
                {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    
                    WidgetUtils.showToast(PVoiceViewActivity.this, PVoiceViewActivity.this.getStr(R.string.main_more_profile_pvoice_viewall_uploadfaild),
                            WidgetUtils.ToastType.WARN);
                }
            }, 
            true);
    }
}
