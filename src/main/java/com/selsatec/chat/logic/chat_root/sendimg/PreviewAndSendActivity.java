/*
 * Provides a full-screen preview where the user edits a picture and then sends it as a chat image.
 * The available edits are brush strokes, mosaic, crop, left rotation and centred text. Each edit
 * renders a new bitmap that replaces the displayed one, and a copy of the previous bitmap is first
 * pushed onto an undo stack of at most twelve entries. The overlay view collects gestures and
 * hands finished point lists back through a listener, and the activity draws them into bitmap
 * pixels. On send, any pending crop is applied, the bitmap is re-encoded at quality 75 over the
 * source file, the file is renamed after its MD5, and the image is queued as an outgoing message.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.chat.ui.CallRecordHelper;
import app.chat.ui.MessageFactory;

import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.android.widget.TouchableImageView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import app.chat.paste.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import media.BitmapSaver;
import media.UriFileResolver;

import fileutil.FileUtils;
import util.StringUtils;

/**
 * 全屏显示封装，全屏后图片显示可放大、旋转，右上角的按钮发送该图片，发送前会先降低图片质量.
 */
public class PreviewAndSendActivity extends ImageViewActivity
{
    private static final String TAG = PreviewAndSendActivity.class.getSimpleName();
    
    /**
     * Passed to BitmapSaver as the encoding quality, on the 0 to 100 scale described by
     * compressAndSave.
     */
    private final int compressQuality = 75;
    /**
     * Despite the name, this holds only the renamed file's name without its directory. The
     * Observer in onRightButtonClick writes it during compressAndSave, and it is read right after
     * that call returns.
     */
    private String compressedFilePath = null;
    /** 图片编辑覆盖层。 */
    private ImageEditOverlayView overlayView = null;
    /** 底部编辑工具按钮所在的布局，按钮通过代码动态创建。 */
    private LinearLayout toolBarLayout = null;
    /** 画笔工具浮出的颜色选择条。 */
    private LinearLayout colorPaletteLayout = null;
    /** 裁剪工具浮出的操作条。 */
    private LinearLayout cropBarLayout = null;
    /**
     * Only the buttons whose look changes later are kept: the three tool buttons get highlighting
     * and undo/reset get enabled states. The rotate and text buttons are not stored.
     */
    private Button brushButton = null;
    private Button mosaicButton = null;
    private Button cropButton = null;
    private Button undoButton = null;
    private Button resetButton = null;
    /** 当前显示的位图之前的简单撤销快照。 */
    private final java.util.ArrayList<Bitmap> historyBitmaps = new java.util.ArrayList<Bitmap>();
    /** 进入页面时的原始位图，重置按钮会恢复到这里。 */
    private Bitmap originalBitmap = null;
    /** 可见画笔线和新增文字使用的当前画笔颜色。 */
    private int brushColor = Color.rgb(255, 56, 46);
    /**
     * Set once by setupEditOverlay so the overlay and bars are never built twice. It also gates
     * initListeners and prepareResetCopy.
     */
    private boolean overlayReady = false;

    public PreviewAndSendActivity() {
        super();
    }

    /**
     * 按指定质量压缩图片并保存为临时文件，随后按MD5重命名该文件.
     * 
     * @param context
     * @param imageDataType 0 表示文件路径，1 表示Uri
     * @param imagePath
     * @param bitmap
     * @param qualityIn0To100
     * @param o 重命名成功后会收到新的文件名
     * @return true表示压缩并重命名成功
     */
    public static boolean compressAndSave(final Context context
            , final int imageDataType, final String imagePath, final Bitmap bitmap
        , final int qualityIn0To100, final Observer o) {
        // A null bitmap fails before any file is touched.
        if (bitmap == null) {
            return false;
        }

        try {
            File savedPath = null;
            // Type 0 treats imagePath as a file path and type 1 resolves it as a content Uri. Any
            // other value leaves savedPath null, so the method returns false. The compressed
            // output is written over that same source location.
            if(imageDataType == 0){
                savedPath = new File(imagePath);
            }
            else if(imageDataType == 1){
                savedPath = UriFileResolver.getFile(context, Uri.parse(imagePath));
            }
            else{
                Log.w(TAG, "无效的imageDataType="+imageDataType);
            }

            if (savedPath != null) {
                // A failed write returns false at once, without attempting the rename.
                if (BitmapSaver.saveBitmap(bitmap, qualityIn0To100, savedPath)) {
                    Log.d(TAG, "【SendPic】质量压缩完成，压缩质量为："+qualityIn0To100+", 临时文件保存路径是："+savedPath);

                    // The Observer hears the new file name from inside this call. A failed rename
                    // only logs and falls through to the final return false.
                    boolean renameSuccess = PreviewAndSendActivity.renameTempFileByMd5(context, savedPath, o);
                    if(renameSuccess) {
                        Log.d(TAG, "【SendPic】要发送的图片重命名完成.");
                        return true;
                    }
                    else {
                        Log.e(TAG, "【SendPic】要发送的图片重命名失败！");
                    }
                } else {
                    Log.w(TAG, "【SendPic】质量压缩失败！！！压缩质量为："+qualityIn0To100+", 将要保存路径是："+savedPath);
                    return false;
                }
            } else {
                Log.e(TAG, "【SendPic】质量压缩时，压缩完成后将要保存的路径居然是null ？！savedPath="
                        + savedPath);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "【SendPic】降低图片质量的过程中出错了！", e);
        }

        return false;
    }
    
    /**
     * 发送图片消息.
     * 
     * @param context
     * @param toId
     * @param chatType
     * @param fileName
     */
    public static void sendImage(final Context context, final String toId
        , final int chatType, final String fileName) {
        // Shortcut for a fresh send: no history record, no saving path and no observer.
        PreviewAndSendActivity.sendImageMessage(context
            , false, toId, null, chatType, fileName, null);
    }
    
    /**
     * 发送图片消息.
     *
     * @param context
     * @param isFromCache 为true时同时加入消息记录
     * @param toId
     * @param targetSavingPath
     * @param chatType
     * @param fileName
     * @param o 会收到创建的消息对象
     */
    public static void sendImageMessage(final Context context
        , final boolean isFromCache, final String toId, final String targetSavingPath
        , final int chatType, final String fileName, Observer o) {
        // ** 增加im协议包的指纹唯一性标识（给客户端发出的消息增加指纹），以便于精确定位某条消息（如消息撤回时就要用到）
        String fingerPrint = Protocal.genFingerPrint();
        // One fingerprint both tags the outgoing entity and is stored with the message record, so
        // the two can be matched later.
        final Message entity = MessageExt.createChatMsgEntity_OUTGO_IMAGE(fileName, fingerPrint);
        
        // Only entities sent with isFromCache get the secondary send status set to 0. Otherwise it
        // is left as createChatMsgEntity_OUTGO_IMAGE set it.
        if(isFromCache) {
            entity.setSendStatusSecondary(0);
        }
        
        // Chat types 0, 1 and 2 all enqueue the entity, and only type 1 passes targetSavingPath to
        // the record. Any other value enqueues and records nothing, but the observer is still
        // notified. When isFromCache is true, context must be an Activity, or the cast throws
        // ClassCastException.
        if (chatType == 0) {
            // 此方法内在排队等着被发送哦
            MessageFactory.enqueueSend(context
                , chatType, toId, entity);
            
            if(isFromCache) {
                // 加入消息记录
                CallRecordHelper.addToMessageRecords((Activity) context, chatType, toId, null, fileName
                    , fingerPrint, null);
            }
        } else if (chatType == 1) {
            MessageFactory.enqueueSend(context
                , chatType, toId, entity);
            
            if(isFromCache) {
                // 加入消息记录
                CallRecordHelper.addToMessageRecords((Activity) context, chatType, toId, targetSavingPath, fileName
                    , fingerPrint, null);
            }
        } else if (chatType == 2) {
            MessageFactory.enqueueSend(context
                , chatType, toId, entity);
            
            if(isFromCache) {
                // 加入消息记录
                CallRecordHelper.addToMessageRecords((Activity) context, chatType, toId, null, fileName
                    , fingerPrint, null);
            }
        }
        
        // The observer receives the Message entity itself, even when the chat type matched no
        // branch.
        if(o != null) {
            o.update(null, entity);
        }
    }
    
    /**
     * 将原始的（临时的）图片文件名按MD5规则改成标准的文件名，以便后续的上传等操作
     */
    private static boolean renameTempFileByMd5(final Context context, File tempFile, final Observer o) {
        try {
            // The whole file is read into memory to hash it, so large images can end in the
            // OutOfMemoryError branch below.
            byte[] fileData = FileUtils.readFileBytes(tempFile);
            if(fileData == null) {
                return false;
            }
            
            String md5 = computeMd5(fileData);
            if(md5 == null) {
                return false;
            }
            
            // The new name is derived from the MD5 by FileDownloader and placed in the temp file's
            // own directory.
            String newFileName = FileDownloader.getFileNameForMd5(md5);
            File newFile = null;
            try {
                newFile = new File(tempFile.getParent()+"/"+newFileName);
                // A false return from renameTo is turned into an IOException so both kinds of
                // failure share one catch block.
                if(!tempFile.renameTo(newFile))
                    throw new java.io.IOException("renameTo returned false");
                
                if(o != null) {
                    // Only the bare file name is reported, not the full path.
                    o.update(null, newFile.getName());
                }
                
                return true;
            } catch(Exception e) {
                Log.e(TAG, "【SendPic】将临时文件"+tempFile+"重命名失败了，"
                + "上传将不能继续！", e);
            }

            // 重命名过程出错时，尝试删除目标文件
            try {
                // Reached only after the inner block failed. Any exception from the delete is
                // swallowed and the method returns false.
                newFile.delete();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            Log.e(TAG, "【SendPic】尝试将图片临时文件数据读取出来时出错了，"
                + e.getMessage() + "，上传将不能继续！", e);
        }
        catch (OutOfMemoryError e) {
            // 提示内存不足
            WidgetUtils.showToast(context, context
                    .getString(R.string.chat_sendpic_preview_and_send_oom)
                , WidgetUtils.ToastType.WARN);
            
            Log.e(TAG, "【SendPic】将图片文件数据读取到内存时内存溢出了，"
                + "上传没有继续！", e);
        }
        
        return false;
    }
    
    /**
     * 计算MD5码.
     * @param data
     * @return 出错时返回null
     */
    private static String computeMd5(byte[] data) {
        String md5 = null;
        try {
            // Exceptions become a null result, which renameTempFileByMd5 treats as failure.
            md5 = FileUtils.getMd5(data);
        } catch (Exception e) {
            Log.w(TAG, "【SendPic】计算MD5码时出错了，" + e.getMessage(), e);
        }

        return md5;
    }

    private int dpToPx(float dp) {
        // Rounds to whole pixels. For example, 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private boolean isViewReady() {
        // Both values are inherited fields. Editing tools are set up only when a recipient and a
        // chat type are known.
        return (toId != null && chatType != null);
    }

    private void setupEditOverlay() {
        // Every condition here leads to a silent skip, leaving the activity as a plain preview
        // with no editing controls.
        if (!isViewReady() || overlayReady
                || imageContainer == null || imageView == null) {
            return;
        }
        // The flag is set before anything is built, so a re-entrant or later call returns early.
        overlayReady = true;

        overlayView = new ImageEditOverlayView(this);
        overlayView.setImageView(imageView);
        overlayView.setBrushColor(brushColor);
        // Finished gestures arrive as point lists and are rendered into the bitmap by the matching
        // brush or mosaic operation.
        overlayView.setEditGestureListener(new ImageEditOverlayView.EditGestureListener() {
            @Override
            public void onDrawPathFinished(List<PointF> path) {
                applyBrushStrokes(path);
            }

            @Override
            public void onMosaicPathFinished(List<PointF> path) {
                applyMosaic(path);
            }
        });

        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (imageContainer instanceof FrameLayout) {
            FrameLayout previewContent = (FrameLayout) imageContainer;
            // Inserts the overlay right after the first child, or at 0 if the container is empty.
            // For example, with 3 children it goes at index 1, above child 0. The palette and crop
            // bar are added later at the end, so they sit on top of it.
            int insertIndex = Math.min(1, previewContent.getChildCount());
            previewContent.addView(overlayView, insertIndex, overlayParams);
        } else {
            imageContainer.addView(overlayView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The bars must exist before selectTool(1) so their visibility can be toggled.
        // updateActionButtons then disables undo, and reset too until a reset copy exists.
        buildToolBar();
        buildColorPalette();
        buildCropBar();
        selectTool(1);
        updateActionButtons();
    }

//region 工具栏

    private void buildToolBar() {
        // If the bottom bar is not a LinearLayout, no tool buttons are created. The button fields
        // stay null, and every later update checks for that.
        if (!(bottomBar instanceof LinearLayout)) {
            return;
        }
        LinearLayout bottomLayout = (LinearLayout) bottomBar;
        bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
        bottomLayout.setPadding(dpToPx(8), 0, dpToPx(8), 0);

        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        toolBarLayout = new LinearLayout(this);
        toolBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        toolBarLayout.setGravity(Gravity.CENTER_VERTICAL);
        scrollView.addView(toolBarLayout, new HorizontalScrollView.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 可横向滚动的工具按钮区放在底部栏最前面，并占满剩余宽度。
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // Index 0 with weight 1 puts the scrollable buttons before any existing bottom-bar
        // children and lets them take the leftover width.
        bottomLayout.addView(scrollView, 0, scrollParams);

        // Buttons are added in this order: brush, rotate, crop, mosaic, text, undo, reset.
        brushButton = addToolButton(getString(R.string.chat_image_edit_brush),
            new Runnable() {
                @Override
                public void run() {
                    selectBrushTool();
                }
            });
        addToolButton(getString(R.string.chat_image_edit_rotate), new Runnable() {
            @Override
            public void run() {
                rotateLeft();
            }
        });
        cropButton = addToolButton(getString(R.string.chat_image_edit_crop), new Runnable() {
            @Override
            public void run() {
                switchToCropTool();
            }
        });
        mosaicButton = addToolButton(getString(R.string.chat_image_edit_mosaic), new Runnable() {
            @Override
            public void run() {
                switchToMosaicTool();
            }
        });
        addToolButton(getString(R.string.chat_image_edit_text), new Runnable() {
            @Override
            public void run() {
                showTextInputDialog();
            }
        });
        undoButton = addToolButton(getString(R.string.chat_image_edit_undo), new Runnable() {
            @Override
            public void run() {
                undoLastEdit();
            }
        });
        resetButton = addToolButton(getString(R.string.chat_image_edit_reset), new Runnable() {
            @Override
            public void run() {
                resetToOriginal();
            }
        });
    }

    /**
     * Requires toolBarLayout to exist already, so it is only called from buildToolBar after that
     * layout is created.
     */
    private Button addToolButton(String text, final Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(12);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setPadding(dpToPx(10), 0, dpToPx(10), 0);
        // This is the unselected look: transparent fill with a faint 1 px outline. It matches
        // updateToolButtonState with selected set to false.
        button.setBackground(createRoundedBackground(0, 0x2EFFFFFF, dpToPx(8), 1));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(38));
        lp.rightMargin = dpToPx(6);
        toolBarLayout.addView(button, lp);
        return button;
    }

//endregion

//region 编辑工具

    private void applyBrushStrokes(List<PointF> points) {
        // A null or empty gesture, or no loaded bitmap, changes nothing and adds no snapshot.
        if (points == null || points.isEmpty() || imageBitmap == null) {
            return;
        }
        try {
            // The snapshot must be taken before the swap, because setWorkingBitmap recycles the
            // bitmap it replaces.
            saveSnapshot();
            // Passing false keeps the current crop frame, since a stroke does not change the image
            // size.
            setWorkingBitmap(
                drawBrushPath(imageBitmap, points),
                false);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "【ImageEdit】画笔编辑时内存不足：", e);
            WidgetUtils.showToast(this, getString(R.string.chat_image_edit_oom),
                WidgetUtils.ToastType.WARN);
        }
    }

    private void onColorSelected(View view) {
        // The tag is the Integer colour set in buildColorPalette. Views without it are ignored.
        Object tag = view.getTag();
        if (!(tag instanceof Integer)) {
            return;
        }
        brushColor = ((Integer) tag).intValue();
        if (overlayView != null) {
            overlayView.setBrushColor(brushColor);
        }
        refreshColorSwatches();
    }

    private void onCropResetClicked(View view) {
        if (overlayView != null) {
            // Re-creates the crop frame in the overlay, discarding the user's adjustments.
            overlayView.initCropRect();
        }
    }

//endregion

//region 视图辅助方法

    private void selectBrushTool() {
        selectTool(1);
    }

    /**
     * 切换编辑工具：1 画笔，2 马赛克，3 裁剪。
     */
    private void selectTool(int tool) {
        if (overlayView == null) {
            return;
        }
        overlayView.setTool(tool);
        if (colorPaletteLayout != null) {
            // The palette shows only for the brush and the crop bar only for crop. Mosaic shows
            // neither.
            colorPaletteLayout.setVisibility(tool == 1 ? View.VISIBLE : View.GONE);
        }
        if (cropBarLayout != null) {
            cropBarLayout.setVisibility(tool == 3 ? View.VISIBLE : View.GONE);
        }

        updateToolButtonState(brushButton, tool == 1);
        updateToolButtonState(mosaicButton, tool == 2);
        updateToolButtonState(cropButton, tool == 3);
    }

    private void switchToMosaicTool() {
        selectTool(2);
    }

    private void switchToCropTool() {
        selectTool(3);
    }

    private void updateToolButtonState(final Button button, boolean selected) {
        if (button == null) {
            return;
        }
        // A selected tool gets a light translucent fill. The outline stays the same for both
        // states.
        button.setBackground(createRoundedBackground(selected ? 0x36FFFFFF : 0, 0x2EFFFFFF, dpToPx(8), 1));
    }

    private void refreshColorSwatches() {
        if (colorPaletteLayout == null) {
            return;
        }
        // Only children tagged with an Integer colour are redrawn. The swatch equal to brushColor
        // gets the thicker white ring.
        for (int index = 0; index < colorPaletteLayout.getChildCount(); index++) {
            View child = colorPaletteLayout.getChildAt(index);
            Object tag = child.getTag();
            if (tag instanceof Integer) {
                int color = ((Integer) tag).intValue();
                child.setBackground(createColorSwatchDrawable(color, color == brushColor));
            }
        }
    }

    private void updateActionButtons() {
        // Undo needs at least one snapshot, and reset needs the copy kept by prepareResetCopy. An
        // unavailable action is disabled and dimmed to 38% alpha.
        boolean canUndo = !historyBitmaps.isEmpty();
        if (undoButton != null) {
            undoButton.setEnabled(canUndo);
            undoButton.setAlpha(canUndo ? 1f : 0.38f);
        }
        if (resetButton != null) {
            boolean canReset = (originalBitmap != null);
            resetButton.setEnabled(canReset);
            resetButton.setAlpha(canReset ? 1f : 0.38f);
        }
    }

    private void showTextInputDialog() {
        if (imageBitmap == null) {
            return;
        }
        // Up to four lines are visible. Newlines typed here become separate lines in
        // wrapTextLines.
        final EditText editText = new EditText(this);
        editText.setSingleLine(false);
        editText.setMinLines(1);
        editText.setMaxLines(4);
        editText.setHint(getString(R.string.chat_image_edit_text_hint));
        editText.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));

        new android.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.chat_image_edit_add_text))
            .setView(editText)
            .setNegativeButton(R.string.general_cancel, null)
            .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Blank input is passed through as well, and applyTextEdit ignores it.
                    applyTextEdit(String.valueOf(editText.getText()));
                }
            })
            .show();
    }

//endregion

//region 撤销快照

    private void saveSnapshot() {
        if (imageBitmap == null) {
            return;
        }
        // An independent copy is needed because the working bitmap itself is recycled when an edit
        // replaces it.
        Bitmap snapshot = copyBitmap(imageBitmap);
        if (snapshot == null) {
            return;
        }
        historyBitmaps.add(snapshot);
        // 保持最近的撤销快照数量有限，避免保存的位图导致内存压力。
        while (historyBitmaps.size() > 12) {
            recycleHistoryBitmap(historyBitmaps.remove(0));
        }
        updateActionButtons();
    }

    private void undoLastEdit() {
        if (historyBitmaps.isEmpty()) {
            return;
        }
        // Pops the newest snapshot and shows that exact bitmap without copying it. The bitmap
        // being replaced is recycled, and passing true realigns the crop frame, since undo can
        // restore a different size.
        setWorkingBitmap(historyBitmaps.remove(historyBitmaps.size() - 1),
            true);
        updateActionButtons();
    }

    private void resetToOriginal() {
        if (originalBitmap == null) {
            return;
        }
        try {
            // The snapshot makes the reset itself undoable. Showing a copy keeps originalBitmap
            // separate from the working bitmap, so later resets still have it.
            saveSnapshot();
            setWorkingBitmap(copyBitmap(originalBitmap),
                true);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "【ImageEdit】重置图片时内存不足：", e);
            WidgetUtils.showToast(this, getString(R.string.chat_image_edit_oom),
                WidgetUtils.ToastType.WARN);
        }
    }

    private void setWorkingBitmap(Bitmap bitmap, boolean resetView) {
        // A null result from a failed operation leaves the current image and history unchanged.
        if (bitmap == null) {
            return;
        }
        Bitmap oldBitmap = imageBitmap;
        imageBitmap = bitmap;
        // Clears any zoom or pan before the new bitmap is shown, so its on-screen position starts
        // fresh.
        if (imageView instanceof TouchableImageView) {
            ((TouchableImageView) imageView).resetMatrix();
        }
        imageView.setImageBitmap(imageBitmap);
        if (overlayView != null) {
            overlayView.setBitmap(imageBitmap);
            // 编辑后旧的裁剪框必须重新对齐，尤其是重置和撤销会替换图片尺寸。
            if (resetView && overlayView.getTool() == 3) {
                overlayView.post(new Runnable() {
                    @Override
                    public void run() {
                        overlayView.initCropRect();
                    }
                });
            }
        }
        // The old bitmap is released unless it is the original. By this point it can no longer be
        // the displayed one.
        recycleHistoryBitmap(oldBitmap);
        updateActionButtons();
    }

    private void recycleHistoryBitmap(Bitmap bitmap) {
        // Never recycles the displayed bitmap or the reset original. Recycling either would break
        // drawing or reset.
        if (bitmap != null && bitmap != imageBitmap && bitmap != originalBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void recycleBitmapIfUnused(Bitmap bitmap) {
        // Unlike recycleHistoryBitmap, this ignores originalBitmap. That lets onDestroy and
        // cropBitmap release bitmaps the other helper would keep.
        if (bitmap != null && bitmap != imageBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void clearHistory() {
        // recycleHistoryBitmap skips any entry that is also the displayed or original bitmap.
        for (Bitmap bitmap : historyBitmaps) {
            recycleHistoryBitmap(bitmap);
        }
        historyBitmaps.clear();
    }

//endregion

//region 内置位图操作

    private Bitmap cloneBitmapByDraw(Bitmap source) {
        // Always produces a mutable ARGB_8888 bitmap of the same size. The draw operations need a
        // mutable bitmap for their Canvas.
        Bitmap copied = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(copied);
        canvas.drawBitmap(source, 0, 0, null);
        return copied;
    }

    private Bitmap copyBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        try {
            // If copy returns null or throws an Exception, the draw-based clone is used instead.
            // OutOfMemoryError is not caught here and reaches the caller's handler.
            Bitmap copied = source.copy(Bitmap.Config.ARGB_8888, true);
            if (copied != null) {
                return copied;
            }
        } catch (Exception ignored) {
        }
        return cloneBitmapByDraw(source);
    }

    private Bitmap drawBrushPath(Bitmap source, List<PointF> points) {
        Bitmap copied = cloneBitmapByDraw(source);
        Canvas canvas = new Canvas(copied);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(brushColor);
        // ImageEditOverlayView 使用 View 像素；这里把画笔宽度转换回当前手势所落的位图像素坐标系。
        paint.setStrokeWidth(scaleStrokeWidth(4, 28, overlayView.getBrushWidthInView()));

        Path path = new Path();
        for (int index = 0; index < points.size(); index++) {
            PointF point = points.get(index);
            if (index == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        // A path with only a moveTo draws nothing. This tiny segment lets a single tap leave a
        // round dot.
        if (points.size() == 1) {
            PointF point = points.get(0);
            path.lineTo(point.x + 0.1f, point.y + 0.1f);
        }
        canvas.drawPath(path, paint);
        return copied;
    }

    private Bitmap drawMosaicStrokes(Bitmap source, List<PointF> points) {
        Bitmap copied = cloneBitmapByDraw(source);
        Canvas canvas = new Canvas(copied);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(false);
        paint.setDither(false);

        // 按拖动点局部打上马赛克，而不是模糊整张图片。
        float radius = scaleStrokeWidth(18, 96, overlayView.getMosaicRadiusInView());
        for (PointF point : points) {
            int left = Math.max(0, (int) Math.floor(point.x - radius));
            int top = Math.max(0, (int) Math.floor(point.y - radius));
            int right = Math.min(copied.getWidth(), (int) Math.ceil(point.x + radius));
            int bottom = Math.min(copied.getHeight(), (int) Math.ceil(point.y + radius));
            int width = right - left;
            int height = bottom - top;
            // A point at or beyond an edge can leave a box 1 px wide or less, which is skipped.
            if (width <= 1 || height <= 1) {
                continue;
            }

            // The area is cut from the bitmap being edited, so later points in the same stroke
            // sample pixels already turned into blocks.
            Bitmap area = Bitmap.createBitmap(copied, left, top, width, height);
            // About 9 blocks fit across the shorter side. For example, a 90x90 box gives scale 10,
            // shrinks to 9x9 and is scaled back to 90x90 without filtering, producing 10 px
            // blocks.
            int scale = Math.max(1, Math.min(width, height) / 9);
            Bitmap smallArea = Bitmap.createScaledBitmap(area,
                Math.max(1, width / scale), Math.max(1, height / scale), false);
            Bitmap blockyArea = Bitmap.createScaledBitmap(smallArea, width, height, false);

            // 只把圆形选区内部的区域替换为低分辨率块。
            Path circle = new Path();
            circle.addCircle(point.x, point.y, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(circle);
            canvas.drawBitmap(blockyArea, left, top, paint);
            canvas.restore();

            // These temporary bitmaps are released each iteration to keep memory flat along long
            // strokes.
            recycleHistoryBitmap(area);
            recycleHistoryBitmap(smallArea);
            recycleHistoryBitmap(blockyArea);
        }
        return copied;
    }

    private Bitmap drawTextOverlay(Bitmap source, String text) {
        Bitmap copied = cloneBitmapByDraw(source);
        Canvas canvas = new Canvas(copied);
        // The text size is 7% of the width, clamped to 30 to 86. For example, 1080 px gives 75.6,
        // and 400 px gives 28, which is raised to 30.
        float baseTextSize = Math.max(30f, Math.min(86f, copied.getWidth() * 0.07f));
        float maxTextWidth = copied.getWidth() * 0.82f;

        Paint textFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textFillPaint.setColor(brushColor);
        textFillPaint.setTextAlign(Paint.Align.CENTER);
        textFillPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textFillPaint.setTextSize(baseTextSize);

        // The outline copies the fill paint's size, font and centring. It is drawn first so the
        // fill lands on top and the dark edge shows around each glyph.
        Paint textStrokePaint = new Paint(textFillPaint);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setStrokeWidth(Math.max(3f, baseTextSize * 0.08f));
        textStrokePaint.setColor(Color.argb(210, 0, 0, 0));

        List<String> lines = wrapTextLines(text, textFillPaint, maxTextWidth);
        Paint.FontMetrics metrics = textFillPaint.getFontMetrics();
        float lineHeight = (metrics.descent - metrics.ascent) * 1.16f;
        float totalHeight = lineHeight * lines.size();
        // Centres the text block vertically, and subtracting the negative ascent moves to the
        // first baseline. For example, a height of 1000 with two 100 px lines and ascent -70 gives
        // a block top of 400 and a baseline of 470.
        float startY = (copied.getHeight() - totalHeight) / 2f - metrics.ascent;

        for (String line : lines) {
            canvas.drawText(line, copied.getWidth() / 2f, startY, textStrokePaint);
            canvas.drawText(line, copied.getWidth() / 2f, startY, textFillPaint);
            startY += lineHeight;
        }
        return copied;
    }

    private List<String> wrapTextLines(String text, Paint paint, float maxWidth) {
        List<String> lines = new ArrayList<String>();
        // Carriage returns are dropped so CRLF and LF both split cleanly. Blank raw lines are kept
        // as empty lines to preserve spacing.
        String[] rawLines = text.replace("\r", "").split("\n");
        for (String rawLine : rawLines) {
            String remaining = rawLine.trim();
            if (remaining.length() <= 0) {
                lines.add("");
                continue;
            }
            while (remaining.length() > 0) {
                // breakText counts how many leading characters fit in maxWidth. If even one does
                // not fit, the loop stops instead of spinning, and the rest of that line is
                // dropped.
                int count = paint.breakText(remaining, true, maxWidth, null);
                if (count <= 0) {
                    break;
                }
                lines.add(remaining.substring(0, count));
                // Trimming removes the space a break landed on, so the next line does not start
                // with it.
                remaining = remaining.substring(count).trim();
            }
        }
        // split returns no elements for input made only of newlines. The whole text is then used
        // as a single line.
        if (lines.isEmpty()) {
            lines.add(text);
        }
        return lines;
    }

    private float scaleStrokeWidth(float minWidth, float maxWidth, float viewWidth) {
        if (overlayView == null || imageBitmap == null) {
            return minWidth;
        }
        RectF imageRect = overlayView.getImageDisplayRect();
        // This is bitmap pixels per view pixel. The 1 px floor avoids dividing by zero when the
        // display rect is still empty before layout.
        float scale = imageBitmap.getWidth() / Math.max(imageRect.width(), 1f);
        return Math.max(minWidth, Math.min(maxWidth, viewWidth * scale));
    }

//endregion

//region 可绘制背景

    private GradientDrawable createRoundedBackground(int fillColor, int strokeColor, int radius,
            int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        // A stroke width of 0 means no outline is set.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    private GradientDrawable createColorSwatchDrawable(int color, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        // The selected swatch gets a 3 dp opaque white ring, and the others get a 1 dp translucent
        // one.
        drawable.setStroke(dpToPx(selected ? 3 : 1), selected ? 0xFFFFFFFF : 0xA0FFFFFF);
        return drawable;
    }

//endregion

@Override
protected void onImageLoaded(Object result) {
    // The superclass handler runs first, and prepareResetCopy then reads the imageBitmap that is
    // current at that point.
    super.onImageLoaded(result);
    prepareResetCopy();
}

    @Override
    protected void initListeners() {
        super.initListeners();
        // The rotate button is re-wired only when the editor is active, so rotation goes through
        // rotateLeft and takes an undo snapshot.
        if(!overlayReady || rotateButton == null) {
            return;
        }
        
        rotateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onRotateClicked(v);
            }
        });
    }
    
    @Override
    protected void initViews(Bundle fragmentArgs) {
        super.initViews(fragmentArgs);

        // The right button is repurposed as the send button, and the save button is hidden before
        // the editor is built.
        setTitle(getResString(R.string.chat_sendpic_preview_and_send_title));
        getRightButtonContainer().setVisibility(View.VISIBLE);
        getRightButton().setVisibility(View.VISIBLE);
        getRightButton().setText(getString(R.string.chat_image_edit_send));
        saveButton.setVisibility(View.GONE);
        setupEditOverlay();
    }

    private void prepareResetCopy() {
        if (!overlayReady || imageBitmap == null || overlayView == null) {
            return;
        }
        // 首次加载图片时保存原图副本，重置时恢复到这里。
        if (originalBitmap == null) {
            try {
                originalBitmap = copyBitmap(imageBitmap);
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "【ImageEdit】保存重置原图副本时内存不足，重置功能将不可用：", e);
            }
        }
        overlayView.setBitmap(imageBitmap);
        // Posting delays the brush selection until the overlay has processed the new bitmap.
        overlayView.post(new Runnable() {
            @Override
            public void run() {
                selectBrushTool();
            }
        });
        updateActionButtons();
    }

    private void buildColorPalette() {
        if (!(imageContainer instanceof FrameLayout)) {
            return;
        }
        FrameLayout previewContent = (FrameLayout) imageContainer;

        colorPaletteLayout = new LinearLayout(this);
        colorPaletteLayout.setOrientation(LinearLayout.HORIZONTAL);
        colorPaletteLayout.setGravity(Gravity.CENTER);
        colorPaletteLayout.setPadding(dpToPx(12), dpToPx(7), dpToPx(12), dpToPx(7));
        colorPaletteLayout.setBackground(createRoundedBackground(0x80000000, 0, dpToPx(20), 0));

        // The first colour equals the initial brushColor, so that swatch starts selected.
        int[] colors = {
            Color.rgb(255, 56, 46),
            Color.rgb(255, 214, 0),
            Color.WHITE,
            Color.rgb(31, 199, 92),
            Color.rgb(48, 140, 255)
        };
        for (int color : colors) {
            Button colorButton = new Button(this);
            colorButton.setMinWidth(0);
            colorButton.setMinHeight(0);
            colorButton.setPadding(0, 0, 0, 0);
            // The tag carries the colour value, which onColorSelected and refreshColorSwatches
            // read back.
            colorButton.setTag(Integer.valueOf(color));
            colorButton.setBackground(createColorSwatchDrawable(color, color == brushColor));
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onColorSelected(v);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(26), dpToPx(26));
            params.leftMargin = dpToPx(7);
            params.rightMargin = dpToPx(7);
            colorPaletteLayout.addView(colorButton, params);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // 使画笔颜色选择器位于底部工具栏上方。
        params.bottomMargin = dpToPx(74);
        previewContent.addView(colorPaletteLayout, params);
    }

    private void buildCropBar() {
        if (!(imageContainer instanceof FrameLayout)) {
            return;
        }
        FrameLayout previewContent = (FrameLayout) imageContainer;

        cropBarLayout = new LinearLayout(this);
        cropBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        cropBarLayout.setGravity(Gravity.CENTER);
        cropBarLayout.setPadding(dpToPx(8), dpToPx(5), dpToPx(8), dpToPx(5));
        cropBarLayout.setBackground(createRoundedBackground(0x80000000, 0, dpToPx(18), 0));
        // Hidden until selectTool(3) shows it.
        cropBarLayout.setVisibility(View.GONE);

        Button resetCrop = createCropButton(getString(R.string.chat_image_edit_crop_reset), false);
        resetCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCropResetClicked(v);
            }
        });
        cropBarLayout.addView(resetCrop, new LinearLayout.LayoutParams(dpToPx(70), dpToPx(32)));

        Button doneCrop = createCropButton(getString(R.string.chat_image_edit_crop_done), true);
        doneCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCropDoneClicked(v);
            }
        });
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(dpToPx(108), dpToPx(32));
        doneParams.leftMargin = dpToPx(8);
        cropBarLayout.addView(doneCrop, doneParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // 使裁剪操作条位于底部工具栏上方。
        params.bottomMargin = dpToPx(74);
        previewContent.addView(cropBarLayout, params);
    }

    private Button createCropButton(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(13);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setPadding(0, 0, 0, 0);
        // A primary button has a solid green fill with no outline. A secondary one has a
        // transparent fill with a 1 px translucent outline.
        button.setBackground(createRoundedBackground(primary ? 0xFF22C45A : 0,
            primary ? 0 : 0x3CFFFFFF, dpToPx(16), primary ? 0 : 1));
        return button;
    }

    private void onRotateClicked(View view) {
        rotateLeft();
    }

    private void onCropDoneClicked(View view) {
        // Passing true takes a snapshot first, so the confirmed crop can be undone.
        cropBitmap(true);
    }

    @Override
    protected void onRightButtonClick() {
        // Applies an unconfirmed crop first so the sent image matches what the user framed.
        commitPendingCrop();
        // Writes the current bitmap over the source location. The Observer fires during this call,
        // so compressedFilePath is already set when it returns true.
        boolean compressResult = compressAndSave(this, imageDataType, imagePath, imageBitmap, compressQuality, new Observer(){
            @Override
            public void update(Observable observable, Object arg) {
                onCompressedPathChanged(observable, arg);
            }
        });
        
        if(compressResult) {
            // An unparsable chatType becomes -1. sendImageMessage enqueues nothing for that value.
            sendImage(this
            , toId
            , StringUtils.toInt(chatType, -1), compressedFilePath);
        }
        else {
            WidgetUtils.showToast(this, getResString(R.string.chat_sendpic_preview_and_send_compressfailed)
                , WidgetUtils.ToastType.WARN);
        }
        
        // The activity closes whether the send was queued or the failure toast was shown.
        finish();
    }

    private void commitPendingCrop() {
        if (overlayView == null
                || overlayView.getTool() != 3) {
            return;
        }
        // 直接点击发送时，也要把尚未确认的裁剪应用到要发送的图片上。
        if (overlayView.isCropVisible()) {
            cropBitmap(false);
        }
    }

    private void cropBitmap(boolean saveSnapshotFirst) {
        if (overlayView == null || imageBitmap == null) {
            return;
        }
        // The rectangle is already in bitmap pixel coordinates.
        RectF selected = overlayView.getCurrentCropRectInImage();
        if (selected.isEmpty()) {
            return;
        }
        // Rounds and clamps to the bitmap. For example, (10.4, -3, 500.6, 820) on a 480x800 bitmap
        // gives left 10, top 0, right 480 and bottom 800, a 470x800 crop.
        int left = Math.max(0, Math.round(selected.left));
        int top = Math.max(0, Math.round(selected.top));
        int right = Math.min(imageBitmap.getWidth(), Math.round(selected.right));
        int bottom = Math.min(imageBitmap.getHeight(), Math.round(selected.bottom));
        int width = right - left;
        int height = bottom - top;
        // An empty result, or a selection covering the whole bitmap, is a no-op and adds no
        // snapshot.
        if (width <= 0 || height <= 0 || (left == 0 && top == 0 && width == imageBitmap.getWidth()
                && height == imageBitmap.getHeight())) {
            return;
        }

        try {
            if (saveSnapshotFirst) {
                saveSnapshot();
            }
            // The subset is copied into a mutable ARGB_8888 bitmap so later brush and mosaic edits
            // can draw on it.
            Bitmap cropped = Bitmap.createBitmap(imageBitmap, left, top, width, height);
            Bitmap croppedCopy = copyBitmap(cropped);
            setWorkingBitmap(croppedCopy, true);
            // The intermediate subset is released once the copy is shown, unless the two are the
            // same object.
            if (croppedCopy != cropped) {
                recycleBitmapIfUnused(cropped);
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "【ImageEdit】裁剪图片时内存不足：", e);
            WidgetUtils.showToast(this, getString(R.string.chat_image_edit_oom),
                WidgetUtils.ToastType.WARN);
        }
    }

    private void applyMosaic(List<PointF> points) {
        // Same pattern as applyBrushStrokes: snapshot, render into a new bitmap, and swap it in
        // without resetting the crop frame.
        if (points == null || points.isEmpty() || imageBitmap == null) {
            return;
        }
        try {
            saveSnapshot();
            setWorkingBitmap(
                drawMosaicStrokes(imageBitmap, points),
                false);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "【ImageEdit】马赛克编辑时内存不足：", e);
            WidgetUtils.showToast(this, getString(R.string.chat_image_edit_oom),
                WidgetUtils.ToastType.WARN);
        }
    }

    private void applyTextEdit(String valueInput) {
        // Whitespace-only input adds nothing. The trimmed text is what gets drawn.
        if (valueInput == null || valueInput.trim().length() <= 0
                || imageBitmap == null) {
            return;
        }
        try {
            saveSnapshot();
            setWorkingBitmap(
                drawTextOverlay(imageBitmap, valueInput.trim()), false);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "【ImageEdit】文字编辑时内存不足：", e);
            WidgetUtils.showToast(this, getString(R.string.chat_image_edit_oom),
                WidgetUtils.ToastType.WARN);
        }
    }

    private void onCompressedPathChanged(Observable observable, Object object) {
        // Assumes a String argument. renameTempFileByMd5 passes the new file name.
        compressedFilePath = (String)object;
    }
    
    @Override
    protected void onDestroy() {
        // History is cleared first, and recycleHistoryBitmap skips the original. The original is
        // then released with recycleBitmapIfUnused, which skips only the displayed bitmap.
        clearHistory();
        recycleBitmapIfUnused(originalBitmap);
        originalBitmap = null;
        super.onDestroy();
    }

    /**
     * 反时针旋转图片
     */
    private void rotateLeft() {
        // Negative degrees turn the image counter-clockwise by a quarter turn.
        rotateBitmap(-90);
    }

    private void rotateBitmap(int degrees) {
        if (imageBitmap == null) {
            return;
        }
        try {
            saveSnapshot();
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Width and height swap with each turn, for example 400x300 becomes 300x400. Passing
            // true to setWorkingBitmap therefore realigns the crop frame.
            Bitmap newBmp = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight()
                    , matrix, true);
            
            setWorkingBitmap(newBmp, true);
        } catch(OutOfMemoryError e) {
            Log.e(TAG, "【ImageEdit】旋转图片时内存不足：", e);
            WidgetUtils.showToast(this, getResString(R.string.chat_sendpic_image_view_oom_for_rotate)
                , WidgetUtils.ToastType.WARN);
        }
    }

}
