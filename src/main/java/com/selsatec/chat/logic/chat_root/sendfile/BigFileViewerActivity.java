/*
 * Shows one file's icon, name and size, with a single action button whose label and colour switch
 * between open, download, pause and continue. The state comes from the local copy at
 * fileDir/fileName and from the app-wide BigFileDownloadManager, matched by this file's md5.
 * fillData reads the intent arguments, and init needs those fields: it validates them, closes the
 * screen if they are bad, binds the views, builds the listener and draws the first state. The
 * listener is registered in onResume and cleared in onPause, so download callbacks reach these
 * views only while the screen is in front. Progress is always derived from the on-disk length
 * against fileLength.
 */
package com.selsatec.chat.logic.chat_root.sendfile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager.FileStatus;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.util.ArrayList;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import media.FileUriProvider;
import fileutil.FileUtils;
import util.StringUtils;

/**
 * 大文件查看器Activity。
 */
public class BigFileViewerActivity extends DataLoadableActivity {
    /**
     * Tag used for every log line of this screen.
     */
    private static final String TAG = "BigFileViewerActivity";
    
    /**
     * Filled from the intent in fillData. fileDir and fileName together form the local path, and
     * fileMd5 is the key passed to isCurrentTask to match the manager's task to this file.
     * fileLength is the full expected size, clamped to at least zero.
     */
    private String fileName = null;
    private String fileDir = null;
    private String fileMd5 = null;
    private long fileLength = 0L;
    /** 默认为false，表示不是下载任务（即从本地直接打开文件），true表示是下载过来的远程文件。 */
    private boolean isDownloadTask = false;
    
    /**
     * View references bound in init; they stay null until init has run.
     */
    private ImageView fileIconView = null;
    private TextView fileNameView = null;
    private TextView fileSizeView = null;
    private ProgressBar downloadBar = null;
    private Button oprBtn = null;
    private TextView hintView = null;
    
    /** 下载监听器对象。此对象在被回调时，需要与fileMd5进行比较，如果相同则证明
     * 回调是针对这个md5文件的，否则不需要理睬。 */
    private BigFileDownloadManager.DownloadListener downloadListener = null;
    
    /**
     * Matches the extension case-insensitively and returns the unknown-type icon when there is no
     * extension or no match. For example "Report.DOCX" gives "docx" and the Word icon. Each test
     * is separate, but the extensions are all distinct, so at most one of them sets the result.
     */
    public static int getFileIconRes(String fileName)
    {
        int fileIconRes = R.drawable.file_type_unknow_big;
        
        // 找出文件类型分别设置相应的图标
        String ext = FileUtils.getExtension(fileName);
        if(ext != null)
        {
            // Lowercasing lets "JPG" or "Pdf" match the lowercase literals below.
            ext = ext.toLowerCase();
            if("xls".equals(ext) || "xlsx".equals(ext))
                fileIconRes=R.drawable.file_type_excel_big;
            if("gif".equals(ext))
                fileIconRes=R.drawable.file_type_gif_big;
            if("html".equals(ext) || "htm".equals(ext))
                fileIconRes=R.drawable.file_type_html_big;
            if("jpg".equals(ext) || "jpeg".equals(ext))
                fileIconRes=R.drawable.file_type_jpg_big;
            if("mp4".equals(ext))
                fileIconRes=R.drawable.file_type_mp4_big;
            if("pdf".equals(ext))
                fileIconRes=R.drawable.file_type_pdf_big;
            if("png".equals(ext))
                fileIconRes=  R.drawable.file_type_png_big;
            if("ppt".equals(ext) || "pptx".equals(ext))
                fileIconRes=R.drawable.file_type_ppt_big;
            if("rar".equals(ext))
                fileIconRes= R.drawable.file_type_rar_big;
            if("txt".equals(ext))
                fileIconRes=R.drawable.file_type_txt_big;
            if("apk".equals(ext))
                fileIconRes=R.drawable.file_type_apk_big;
            if("doc".equals(ext) || "docx".equals(ext))
                fileIconRes=R.drawable.file_type_word_big;
            if("zip".equals(ext)
                    || "7z".equals(ext)
                    || "gz".equals(ext)
                    || "tar".equals(ext))
                fileIconRes=R.drawable.file_type_zip_big;
        }

        return fileIconRes;
    }
    
    @Override
    protected void fillData()
    {
        // The five values are read by position: name, directory, md5, length, download flag. The
        // casts depend on that order.
        ArrayList<Object> objs = ActivityIntents.parseBigFileViewerArgs(getIntent());
        this.fileName = (String)objs.get(0);
        this.fileDir = (String)objs.get(1);
        this.fileMd5 = (String)objs.get(2);
        this.fileLength = (Long)objs.get(3);
        this.isDownloadTask = (Boolean)objs.get(4);
        
        Log.w(TAG, "【文件查看】Intent传进来的参数：fileName="+this.fileName+", fileDir=" +
                this.fileDir+", fileMd5="+this.fileMd5+", fileLen=" + this.fileLength);
        
        // 防止特殊情况下小于0的情况发生
        if(this.fileLength < 0)
            this.fileLength = 0L;
    }
    
    /**
     * 获取需要下载文件的已下载文件的长度。
     * 
     * @return 已下载文件的长度
     */
    private long getDownloadedLength()
    {
        // Uses File.length(), which returns 0 for a missing file, so a download that has not
        // started reads as zero bytes.
        File file = getLocalFile();
        return file.length();
    }
    
    /**
     * 根据视图上相关文件参数，返回本地文件File对象。<br>
     * 本地文件的具体路径：fileDir+separator+fileName。
     * 
     * @return 根据视图上相关文件参数计算出来的本地文件File对象
     */
    private File getLocalFile()
    {
        // Plain concatenation, so fileDir is expected without a trailing separator; the path is
        // rebuilt on each call rather than cached.
        return new File(fileDir+File.separator+fileName);
    }
    
    /**
     * 判断要下载的文件是否已完整下载到本地（即比较文件长度是否与传入参数中定义的是否一致）。
     * 
     * @return boolean true表示文件存在且文件长度等于fileLength，否则返回false
     */
    private boolean isFileComplete()
    {
        File f = getLocalFile();
        // Complete only on an exact size match; a local file larger than fileLength also counts as
        // incomplete.
        if (f.exists() && f.length() == fileLength)
            return true;
        else
            return false;
    }

    /**
     * 根据本地文件是否存在和下载进度更新"操作按钮"的文案和下载进度组件的显示与否。
     */
    private void refreshFileStatus()
    {
        // 非下载过来的程序（即本地文件），直接按钮显示为"打开"文案
        if(!isDownloadTask)
        {
            // 直接设为"打开"按钮文案即可
            updateOprButton(BigFileDownloadManager.FileStatus.FILE_COMPLETE);
            // Local files skip the download manager entirely and are always shown as openable.
            return;
        }
        
        // Only used for the log line below; the completeness test builds its own File.
        File f = getLocalFile();
        // 本地文件存在的情况
        if(isFileComplete())
        {
            // 直接设为"打开"按钮文案即可
            updateOprButton(BigFileDownloadManager.FileStatus.FILE_COMPLETE);
        }
        else
        {
            Log.i(TAG, f.getAbsolutePath()+" 未下载完成。。。");
            // If the manager's current task is this md5, its live status drives the button and the
            // bar shows while downloading or paused. Otherwise the button offers download, and a
            // partial file left on disk still shows its progress so the user sees how far an
            // earlier attempt got.
            BigFileDownloadManager bfdm = this.getMainApp().getBigFileDownloadManager();
            
            // 文件下载任务在下载管理器中正在进行的情况
            if(bfdm.isCurrentTask(fileMd5))
            {
                // 设为相应状态对应的按钮文案
                updateOprButton(bfdm.getFileStatus());
                // 需要显示"已下载进度"效果的状态
                if(bfdm.isDownloading() || bfdm.isPaused())
                    updateProgress(true);
            }
            // 文件没有下载完成
            else
            {
                // 直接设为"下载"按钮文案即可
                updateOprButton(BigFileDownloadManager.FileStatus.FILE_NOT_COMPLETE);
                // 以下载文件内容大于0时，显示"已下载进度"效果
                if(getDownloadedLength() > 0)
                    updateProgress(true);
            }
        }
    }

    /**
     * 初始化下载监听器。
     */
    private void initDownloadListener()
    {
        // Every callback first checks isCurrentTask(fileMd5), because the manager may report
        // events for another file. Those events are only logged.
        this.downloadListener = new BigFileDownloadManager.DownloadListener()
        {
            // The manager is looked up once when the listener is built and reused by every
            // callback.
            private final BigFileDownloadManager bfdm = getMainApp().getBigFileDownloadManager();

            // Only the button is refreshed here, but updateOprButton also sets the bar's
            // visibility and the size text.
            private void autoRefreshOprBtnAndProgressBar()
            {
                // 只处理当前文件的下载任务
                if(!bfdm.isCurrentTask(fileMd5))
                    return;

                FileStatus fs = bfdm.getFileStatus();
                // 获取最新的下载状态，并在UI上更新"操作按钮"和"进度条"
                updateOprButton(fs);
            }

            @Override
            protected void onPreExecute(String taskCode)
            {
                if(bfdm.isCurrentTask(fileMd5))
                {
                    Log.d(TAG, "[观察者实现类中-当前任务] onPreExecute被调用了！");

                    autoRefreshOprBtnAndProgressBar();

                    // At the start of a task the bar is shown with the percentage already on disk,
                    // so a resumed download does not jump back to zero. showHint(null) clears any
                    // earlier error text.
                    updateProgress(true);
                    showHint(null);
                }
                else
                {
                    Log.d(TAG, "[观察者实现类中-非当前任务] onPreExecute被调用了！");
                }
            }

            @Override
            protected void onProgressUpdate(String taskCode, Integer... values)
            {
                // 仅处理当前文件相关的下载
                if(bfdm.isCurrentTask(fileMd5))
                {
                    autoRefreshOprBtnAndProgressBar();

                    // values其实就是进度号了（整型）
                    downloadBar.setProgress(values[0]);
                    // The size text is recomputed from the file on disk, so it grows as bytes are
                    // written.
                    updateFileSizeText();
                }
            }

            @Override
            protected void onPostExecuteSuccess(String taskCode, String rtnString)
            {
                if(bfdm.isCurrentTask(fileMd5))
                {
                    Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onSucess被调用了！");

                    // The manager's status after success decides the label, typically turning the
                    // button into the open action.
                    autoRefreshOprBtnAndProgressBar();
                }
                else
                {
                    Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onSucess被调用了！");
                }
            }

            @Override
            protected void onPostExecuteException(String taskCode, Exception e)
            {
                if(bfdm.isCurrentTask(fileMd5))
                {
                    Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onException被调用了！");

                    autoRefreshOprBtnAndProgressBar();

                    // The translated error stays visible until the next onPreExecute clears it;
                    // the exception message goes only to the log.
                    showHint(Translator.translate(BigFileViewerActivity.this, "file_download_error"));

                    Log.d(TAG, "【文件查看】文件下载停止了，原因是："+e.getMessage());
                }
                else
                {
                    Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onException被调用了！");
                }
            }

            @Override
            protected void onPause(String taskCode)
            {
                if(bfdm.isCurrentTask(fileMd5))
                {
                    Log.d(TAG, "[观察者实现类中-当前任务] onPause被调用了！");

                    // Pause and cancel only redraw the button from the manager's status; the bar
                    // and any partial file are left as they are.
                    autoRefreshOprBtnAndProgressBar();
                }
                else
                {
                    Log.d(TAG, "[观察者实现类中-非当前任务] onPause被调用了！");
                }
            }

            @Override
            protected void onCancel(String taskCode)
            {
                if(bfdm.isCurrentTask(fileMd5))
                {
                    Log.d(TAG, "[观察者实现类中-当前任务] onCancel被调用了！");

                    autoRefreshOprBtnAndProgressBar();
                }
                else
                {
                    Log.d(TAG, "[观察者实现类中-非当前任务] onCancel被调用了！");
                }
            }
        };
    }
    
    /**
     * 开始文件下载。
     */
    private void startDownload(BigFileDownloadManager bfdm)
    {
        // checkArguments shows its own alert when it fails, so callers need only stop.
        if(!checkArguments() || bfdm == null)
            return;
        
        // The resume offset is the number of bytes already on disk. For example, with 4,000,000 of
        // 10,000,000 bytes present, the manager is asked for the file starting at 4,000,000 with a
        // total of 10,000,000.
        long currentLength = this.getDownloadedLength();
        // 防止特殊情况下小于0的情况发生
        if(currentLength < 0)
            currentLength = 0;
        
        // 当前已下载的文件内容大小大于要下载的文件大小时，
        // 则提示无法下载
        if(currentLength > this.fileLength)
        {
            // A local file longer than expected cannot be resumed, so an error hint is shown and
            // no download is requested.
            showHint(Translator.translate(this, "file_size_error"));
            
            Log.w(TAG, "【文件查看】文下载无法完成，原因是：currentLength="
                    +currentLength+" > fileLength="+this.fileLength);
            
            return;
        }
        
        // 开始文件下载
        bfdm.download(fileMd5, currentLength, fileDir, fileName, fileLength);
    }
    
    /**
     * 打开已下载好的本地文件。
     */
    private void openFile()
    {
        // An existing file is handed to FileUriProvider. A false return means no app could open
        // it, and an alert explains that.
        File f = getLocalFile();
        if(f.exists())
        {
            // 打开文件
            if(!FileUriProvider.openFile(this, f.getAbsolutePath()))
            {
                WidgetUtils.showAlert(BigFileViewerActivity.this
                        , Translator.translate(BigFileViewerActivity.this, "common_prompt")
                        , Translator.translate(BigFileViewerActivity.this, "file_no_app_to_open"));
            }
        }
        else
        {
            // The file was expected but is gone, so the user is prompted to retry.
            WidgetUtils.showAlert(BigFileViewerActivity.this
                    , Translator.translate(BigFileViewerActivity.this, "common_prompt")
                    , Translator.translate(BigFileViewerActivity.this, "file_not_exists_retry"));
        }
    }
    
    
    /**
     * 检查传过来的文件相关参数是否合法，不合法就要提示并退出此界面。
     * 
     * @return true表示合法，否则表示不合法，外面的流程需要放弃处理
     */
    private boolean checkArguments()
    {
        // The md5 is not validated here. A length of zero is invalid, so a negative length, which
        // fillData clamps to 0, is rejected too: -5 becomes 0 and fails this test.
        if(StringUtils.isEmpty(fileName)
            || StringUtils.isEmpty(fileDir)
            || (fileLength <= 0))
        {
            WidgetUtils.showAlert(BigFileViewerActivity.this
                    , Translator.translate(BigFileViewerActivity.this, "common_prompt")
                    , Translator.translate(BigFileViewerActivity.this, "file_invalid_params"));

            Log.w(TAG, "【文件查看】fileName="+fileName+", fileDir="+fileDir
                    +", fileMd5="+fileMd5+", fileLen=" + fileLength);
            return false;
        }
        return true;
    }
    
    @Override
    protected void init(Bundle savedInstanceState)
    {
        // 指定标题栏组件的id
        titleBarResId = R.id.big_file_viewer_activity_titleBar;
        // The layout must be set before findViewById below, or every view lookup returns null.
        setContentView(R.layout.big_file_viewer_activity);
        
        this.fileIconView = (ImageView)findViewById(R.id.big_file_viewer_activity_fileiconView);
        this.fileNameView = (TextView)findViewById(R.id.big_file_viewer_activity_filenameView);
        this.fileSizeView = (TextView)findViewById(R.id.big_file_viewer_activity_filesizeView);
        this.downloadBar = (ProgressBar)findViewById(R.id.big_file_viewer_activity_downloadbar);
        this.oprBtn = (Button)findViewById(R.id.big_file_viewer_activity_oprBtn);
        this.hintView = (TextView) findViewById(R.id.big_file_viewer_activity_hintView);
        
        // 坚持显示"操作按钮"，下载进度组件和信息提示组件先设为隐藏的
        downloadBar.setVisibility(View.GONE);
        // Both the bar and the hint start hidden; refreshFileStatus shows the bar again if there
        // is progress to show.
        hintView.setVisibility(View.GONE);
        
        // 翻译文字内容
        Translator.translateViewTree(this, findViewById(android.R.id.content));
        
        // 标题文字内容
        setTitle(Translator.translate(this, "file_info_title"));
        
        // 错误信息就不详细提示了
        if(!checkArguments())
        {
            // On bad arguments the screen closes before the listener is built. downloadListener
            // then stays null, so onResume registers null with the manager.
            finish();
            return;
        }
        
        // 设置文件图标
        fileIconView.setImageDrawable(getResources().getDrawable(getFileIconRes(fileName)));
        // 设置文件名
        fileNameView.setText(this.fileName);
        
        // 初始化监听器等
        initDownloadListener();
        
        // 显示操作按钮
        refreshFileStatus();
    }
    
    /**
     * Nothing is fetched for this screen, so there is no server result.
     */
    @Override
    protected DataFromServer doLoad(String... methodNameAndParams)
    {
        // 因里没有要加载的数据，所以本方法不需要实现。
        return null;
    }

    /**
     * Never receives data because doLoad returns null.
     */
    @Override
    protected void onDataLoaded(Object o)
    {
        
    }
    
    @Override
    protected void addEventListeners()
    {
        // 窗口内的“操作按钮”什么都能做（只要其文案合法的话，比如“下载”文案，点击了就能下载了）
        oprBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // All clicks go through onOprBtnClick, which decides the action from the current
                // state rather than from the button text.
                onOprBtnClick(v);
            }
        });
    }
    
    /**
     * 根据指定的状态更新操作按钮的文字，同时按需显示下载进度组件。
     * 
     * @param fs 文件状态
     */
    private void updateOprButton(FileStatus fs)
    {
        // Each state sets a label, a background and the bar's visibility. Complete and
        // not-complete hide the bar, while downloading and paused show it.
        switch (fs)
        {
            case FILE_COMPLETE:
            {
                oprBtn.setText(Translator.translate(this, "file_open_action"));
                oprBtn.setBackgroundResource(R.drawable.common_btn_lightgreen_2019);
                // 文件下载完成时，不需要显示“下载进度”组件
                downloadBar.setVisibility(View.GONE);
                break;
            }
            case FILE_NOT_COMPLETE:
            {
                oprBtn.setText(Translator.translate(this, "file_download_action"));
                oprBtn.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
                // 未下载完成时，不显示“下载进度”组件
                downloadBar.setVisibility(View.GONE);
                break;
            }
            case FILE_DOWNLOADING:
            {
                oprBtn.setText(Translator.translate(this, "file_pause_download"));
                oprBtn.setBackgroundResource(R.drawable.common_btn_lightred_2019);
                // 正在下载时，要显示“下载进度”组件
                downloadBar.setVisibility(View.VISIBLE);
                break;
            }
            case FILE_DOWNLOAD_PAUSE:
            {
                oprBtn.setText(Translator.translate(this, "file_continue_download"));
                oprBtn.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
                // 暂停状态也要显示“下载进度”组件
                downloadBar.setVisibility(View.VISIBLE);
                break;
            }
        }

        // The size text is refreshed after every state change so it matches the file on disk.
        updateFileSizeText();
    }
    
    /**
     * 更新"已下载进度"效果。
     * 
     * @param show 是否需要将"已下载进度"效果进行显示或隐藏
     */
    private void updateProgress(boolean show)
    {
        // Callers pass true in practice; false only hides the bar.
        if(show)
        {
            downloadBar.setVisibility(View.VISIBLE);

            long currentLength = getDownloadedLength();
            // The product is computed in long before dividing so that large files do not overflow.
            // fileLength is above zero once init has passed checkArguments, so the division is
            // defined. For example, 2,500,000 of 10,000,000 bytes gives 25, and any on-disk length
            // at or above fileLength is capped at 100.
            int progress = (currentLength >= fileLength?100:(int)((currentLength*100)/fileLength));
            downloadBar.setProgress(progress);
        }
        else
            downloadBar.setVisibility(View.GONE);
    }
    
    /**
     * 更新"下载信息提示"效果。
     * 
     * @param hintMsg 要显示的"下载信息提示"效果，如果为空将不显示
     */
    private void showHint(String hintMsg)
    {
        // The hint is shown only when the text is not empty per StringUtils.isEmptyTrimmed. The
        // text is set in both cases, so passing null also clears it.
        if(!StringUtils.isEmptyTrimmed(hintMsg, true))
        {
            // 非空时才将提示内容显示出来
            hintView.setVisibility(View.VISIBLE);
        }
        else
            hintView.setVisibility(View.GONE);

        hintView.setText(hintMsg);
    }

    /**
     * 设置窗口上显示的文件大小（未下载时，为文件总大小；下载过程中，为已下载大小/
     * 文件总大小）。
     */
    private void updateFileSizeText()
    {
        // Shows the total alone when nothing is on disk or the file is complete; otherwise shows
        // downloaded/total. A file larger than the total also falls into that second form.
        long currentLength = getDownloadedLength();
        // 文件完全没有下载或已下载完成的情况
        if(currentLength <= 0 || currentLength == fileLength)
            this.fileSizeView.setText(StringUtils.formatSize(fileLength, 2));
            // 文件部分已下载
        else
            this.fileSizeView.setText(StringUtils.formatSize(currentLength, 2)+"/"+StringUtils.formatSize(fileLength, 2));
    }
    
    /**
     * “大文件查看窗口”中的操作按钮
     * （一身多任、见机行事：“打开文件”或者“下载文件”或者“暂停下载”）。
     */
    private void onOprBtnClick(View v)
    {
        // 下载过来的远程文件时
        if(isDownloadTask)
        {
            // When this md5 is not the manager's task, the only choices are opening a complete
            // file or starting a download.
            BigFileDownloadManager bfdm = this.getMainApp().getBigFileDownloadManager();
            // 非当前文件的任务提示
            if(!bfdm.isCurrentTask(fileMd5))
            {
                if(isFileComplete())
                {
                    Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户可以直接打开文件，因为文件已就绪。");
                    openFile();
                }
                else
                {
                    Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户应是点击 doDownload()了");

                    doDownload2();
                }
            }
            else
            {
                // 点击时重新判断文件是否已完整
                if(isFileComplete())
                {
                    Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=true]initListeners调用中。。");
                    // Completeness is checked again at click time because the file may have
                    // finished since the last redraw.
                    openFile();
                }
                else
                {
                    Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=false]initListeners调用中。。（bfdm.getFileStatus()="
                            +bfdm.getFileStatus()+")");

                    // Downloading pauses, while not-complete and paused both start the download.
                    // Starting resumes from the on-disk length either way.
                    switch (bfdm.getFileStatus())
                    {
                        case FILE_NOT_COMPLETE:
                        {
                            doDownload2();
                            break;
                        }
                        case FILE_DOWNLOADING:
                        {
                            pauseDownload();
                            break;
                        }
                        case FILE_DOWNLOAD_PAUSE:
                        {
                            doDownload2();
                            break;
                        }
                        case FILE_COMPLETE:
                            openFile();
                            break;
                        default:
                            break;
                    }
                    // Redraws from the manager's status after the action, which may already have
                    // changed it.
                    updateOprButton(bfdm.getFileStatus());
                }
            }
        }
        // 默认为本地文件，所以直接打开即可
        else
        {
            // Local files have no download states, so every click opens them.
            openFile();
        }
    }

    /**
     * 文件开始下载的入口方法，执行时，可能是从FILE_NOT_COMPLETE状态，也可能是从
     * FILE_DOWNLOAD_PAUSE状态过来。
     */
    private void doDownload2()
    {
        BigFileDownloadManager bfdm = this.getMainApp().getBigFileDownloadManager();
        
        Log.d(TAG, "【文件查看】[doDownload] bfdm="+bfdm+", bfdm.fileStatus="+bfdm.getFileStatus());

        // The status is refreshed before the check so the choice uses the manager's latest state.
        bfdm.refreshStatus();
        // The download starts at once if this file is already the task or nothing is downloading.
        // Otherwise the user must confirm stopping the other file, which is named in the prompt by
        // bfdm.getFileName().
        if(bfdm.isCurrentTask(fileMd5) || !bfdm.isDownloading())
            startDownload(bfdm);
        else
        {
            Log.d(TAG, "【文件查看】下载管理器中存在未完成的下载任务。。。");
            
            // 提示是否停止当前正在后台下载的文件
            final BigFileViewerActivity _this = this;
            // Cancel has no listener, so it only closes the dialog and leaves the other download
            // running.
            new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(Translator.translate(this, "common_prompt"))
                .setMessage(Translator.formatText(this,
                        "file_background_download_confirm_format", 
                        bfdm.getFileName()))
                .setPositiveButton(Translator.translate(this, "common_ok")
                    , (dialog, which) -> _this.onDownloadConfirm(bfdm, dialog, which))
                .setNegativeButton(Translator.translate(this, "common_cancel")
                    , null)
                .show();
        }
    }

    private void onDownloadConfirm(BigFileDownloadManager bfdm, DialogInterface dialog, int which)
    {
        // 标记需要停止当前任务
        bfdm.setStopCurrent(true);
        startDownload(bfdm);
    }

    private void pauseDownload()
    {
        BigFileDownloadManager bfdm = this.getMainApp().getBigFileDownloadManager();
        // After pausing, the button is redrawn from the manager's reported status, which should
        // offer continue.
        bfdm.pause();
        updateOprButton(bfdm.getFileStatus());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clearing the listener stops callbacks from updating this screen's views while it is not
        // in front.
        getMainApp().getBigFileDownloadManager().setDownloadListener(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-registers on each resume, so the button and bar follow the manager again; super runs
        // first.
        getMainApp().getBigFileDownloadManager().setDownloadListener(downloadListener);
    }

}
