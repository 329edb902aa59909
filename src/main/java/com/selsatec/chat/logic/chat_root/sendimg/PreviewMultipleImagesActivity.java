/*
 * Shows a grid of image files passed in by path, lets the user open one in the single-image
 * preview or remove one by long press, and sends them all as image messages. onCreate builds the
 * views first and then reads the intent, so loading can fill the list the adapter was built with
 * and refresh the counter and send button. Sending posts one delayed task per image on the main
 * looper. Each task decodes a downscaled bitmap and hands it to
 * PreviewAndSendActivity.compressAndSave, whose callback builds and sends a message through
 * doSendLogic. The activity finishes on a timer, not when every image is done.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import app.chat.paste.MultiImageAdapter;
import app.chat.ui.CallRecordHelper;
import app.chat.ui.MessageFactory;
import app.chat.util.Translator;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import media.BitmapSaver;

/**
 * 多图预览页面
 * 顶部显示 x/9，点击图片可进入预览，长按可删除图片
 */
public class PreviewMultipleImagesActivity extends Activity
{
	private static final String TAG = "PreviewMultipleImagesActivity";

	/** 压缩质量 */
	private final int quality = 75;

	/** UI 组件 */
	private TextView tvSelectedCount; // x/9显示
	private Button btnSend;

	/** 数据 */
	private ArrayList<String> imagePaths; // 原始图片路径列表
	private MultiImageAdapter adapter;
	/**
	 * onItemLongClicked edits this list and then only calls notifyDataSetChanged, so the grid sees
	 * removals through the list object given to the adapter.
	 */
	private List<String> validPaths = new ArrayList<>(); // 有效图片路径列表（过滤掉不存在的文件）
	private String friendUid = null; // 接收者 UID
	/**
	 * Stays -1 when the intent lacks usedFor, and sendAllImages refuses to send in that case.
	 */
	private int usedFor = -1; // 聊天类型：0=好友聊天，1=临时聊天，2=群聊

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_multiple_images);

		initViews();
		loadIntentData();
	}

	/** 初始化 UI */
	private void initViews()
	{
		// 设置标题
		setTitle(Translator.translate(this, "image_preview_title"));

		// 返回按钮
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this::onBackClicked);

		// 发送按钮
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this::onSendClicked);
		// Kept disabled until refreshSendState finds at least one existing file.
		btnSend.setEnabled(false);

		// 已选择数量显示
		tvSelectedCount = (TextView) findViewById(R.id.tv_selected_count);
		tvSelectedCount.setText("0/9");

		// 九宫格布局
		GridView gvImages = (GridView) findViewById(R.id.gv_images);
		// Built while validPaths is still empty; loadIntentData fills it afterwards.
		adapter = new MultiImageAdapter(this, validPaths);
		gvImages.setAdapter(adapter);

		// 点击图片进入预览
		gvImages.setOnItemClickListener(
				(parent, view, position, id) -> onItemClicked(parent, view, position, id));

		// 长按删除图片
		gvImages.setOnItemLongClickListener(
				(parent, view, position, id) -> onItemLongClicked(parent, view, position, id));
	}

	/** 加载 Intent 数据 */
	private void loadIntentData()
	{
		Intent it = getIntent();
		// With no intent the list stays empty, so the button stays disabled and the counter reads
		// 0/9.
		if (it != null)
		{
			friendUid = it.getStringExtra("friendUID");
			usedFor = it.getIntExtra("usedFor", -1);
			imagePaths = it.getStringArrayListExtra("imageFiles");

			// A missing extra becomes an empty list so the loop and the size log below still run.
			if (imagePaths == null)
			{
				imagePaths = new ArrayList<>();
			}

			// 过滤有效文件
			for (String path : imagePaths)
			{
				File file = new File(path);
				boolean fileExists = file.exists();
				Log.d(TAG, "【MultiImage】检查文件: " + path + ", 存在: " + fileExists
						+ ", 大小: " + (fileExists ? file.length() : 0L));
				// Missing files are dropped without a message: 5 paths with 2 missing files give a
				// grid of 3 and a counter of 3/9. No cap of nine is applied here.
				if (fileExists)
				{
					validPaths.add(path);
				}
			}

			Log.d(TAG, "【MultiImage】收到图片数量: " + imagePaths.size() + ", 有效图片数量: " + validPaths.size()
					+ ", friendUID: " + friendUid + ", usedFor: " + usedFor);

			// 刷新 UI
			adapter.setItems(validPaths);
			adapter.notifyDataSetChanged();
			refreshSendState();
		}
	}

	/** 返回按钮点击 */
	private void onBackClicked(View v)
	{
		finish();
	}

	/** 发送按钮点击 */
	private void onSendClicked(View v)
	{
		sendAllImages();
	}

	/** 点击图片，进入预览 */
	private void onItemClicked(AdapterView<?> parent, View view, int position, long id)
	{
		// The position comes from the grid, which is backed by validPaths, so it indexes that list
		// directly.
		if (validPaths.size() > 0)
		{
			String imagePath = validPaths.get(position);
			openPreview(imagePath, position);
		}
	}

	/** 长按图片，删除该图 */
	private boolean onItemLongClicked(AdapterView<?> parent, View view, int position, long id)
	{
		// At least one image must remain; with a single image the long press only warns. Both
		// branches return true, which consumes the long press so it is not also treated as a
		// click.
		if (validPaths.size() > 1)
		{
			String removedPath = validPaths.get(position);
			validPaths.remove(position);
			adapter.notifyDataSetChanged();
			refreshSendState();
			return true;
		}
		else
		{
			WidgetUtils.showToast(this, Translator.translate(this, "image_keep_one"), WidgetUtils.ToastType.WARN);
			return true;
		}
	}

	/** 发送所有图片 */
	private void sendAllImages()
	{
		if (validPaths.isEmpty())
		{
			WidgetUtils.showToast(this, Translator.translate(this, "image_choose_first"), WidgetUtils.ToastType.WARN);
			return;
		}

		// Loading does not cap the count, so more than nine images are caught only here.
		if (validPaths.size() > 9)
		{
			WidgetUtils.showToast(this, Translator.formatText(this, "image_send_limit_format", 9), WidgetUtils.ToastType.WARN);
			return;
		}

		if (friendUid == null || friendUid.isEmpty())
		{
			WidgetUtils.showToast(this, Translator.translate(this, "image_invalid_chat_target"), WidgetUtils.ToastType.WARN);
			return;
		}

		if (usedFor == -1)
		{
			WidgetUtils.showToast(this, Translator.translate(this, "image_invalid_chat_type"), WidgetUtils.ToastType.WARN);
			return;
		}

		Log.d(TAG, "【MultiImage】开始批量发送图片，数量: " + validPaths.size() + ", friendUID: " + friendUid + ", usedFor: " + usedFor);

		// 提示用户
		btnSend.setEnabled(false);
		WidgetUtils.showToast(this, Translator.formatText(this, "image_sending_format", validPaths.size()), WidgetUtils.ToastType.OK);

		// 为每张图片延迟处理
		Handler handler = new Handler(getMainLooper());
		for (int i = 0; i < validPaths.size(); i++)
		{
			final String imagePath = validPaths.get(i);
			// Image i runs at i*300 ms on the main thread, so four images start at 0, 300, 600 and
			// 900 ms.
			handler.postDelayed(() -> scheduleImage(imagePath), i * 300L); // 每张图片间隔300ms
		}

		Log.d(TAG, "【MultiImage】所有图片处理任务已启动");

		// 暂不立即finish，等待图片处理完成
		finishDelayed(Math.max(2000L, validPaths.size() * 300L + 1000L));
	}

	private void finishDelayed(long delayMillis)
	{
		Handler handler = new Handler(getMainLooper());
		handler.postDelayed(this::finishActivity, delayMillis);
	}

	private void finishActivity()
	{
		finish();
	}

	/**
	 * 处理一张待发送的图片
	 */
	private void scheduleImage(String path)
	{
		processImage(path);
	}

	/** 加载并压缩图片，压缩完成后发送 */
	private void processImage(String path)
	{
		Log.d(TAG, "【MultiImage】开始处理图片: " + path);

		File imageFile = new File(path);
		// Checked again because the file may have been deleted after loadIntentData filtered it.
		if (!imageFile.exists())
		{
			Log.e(TAG, "【MultiImage】图片文件不存在: " + path);
			return;
		}

		Log.d(TAG, "【MultiImage】文件大小: " + imageFile.length() + " bytes");

		Bitmap bitmap = null;
		try
		{
			// The 648 and 864 bounds go to createSampleOptions, which builds the decode options
			// used here.
			bitmap = BitmapSaver.decodeBitmap(path, BitmapSaver.createSampleOptions(path,
					648, 864)); // 多图发送使用较小的尺寸
			Log.d(TAG, "【MultiImage】Bitmap加载结果: " + (bitmap != null ? "成功, 尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight() : "失败"));
		}
		catch (Exception e)
		{
			Log.e(TAG, "【MultiImage】加载图片失败: " + path, e);
		}

		// Both a thrown exception and a null result end here; this image is skipped and the other
		// scheduled images still run.
		if (bitmap == null)
		{
			Log.e(TAG, "【MultiImage】加载图片失败，文件可能损坏或格式不支持: " + path);
			return;
		}

		// Returns only whether compression started; the result arrives later through the observer,
		// whose second argument is the saved file path.
		boolean started = PreviewAndSendActivity.compressAndSave(this, 0,
				path, bitmap, quality, (o, path1) ->
				{
					// 图片压缩和保存完成后的回调
					onImageCompressed(o, path1);
				});

		if (!started)
		{
			Log.e(TAG, "【MultiImage】图片压缩失败: " + path);
		}
		else
		{
			Log.d(TAG, "【MultiImage】图片压缩处理已启动: " + path);
		}
	}

	/**
	 * 图片压缩完成回调 - 创建并发送消息
	 */
	private void onImageCompressed(Observable observable, Object arg)
	{
		// The callback's second argument is the compressed file path, so it is cast to String.
		String compressedFile = (String) arg;
		Log.d(TAG, "【MultiImage】图片压缩完成: " + compressedFile + ", 准备发送...");

		// 创建消息实体并发送
		sendImage(this, friendUid, usedFor, compressedFile);

		Log.d(TAG, "【MultiImage】图片消息已加入待上传队列: " + compressedFile);
	}

	/**
	 * 以首次发送方式发送图片消息
	 * 
	 * @param pThis 当前上下文
	 * @param to_uid 接收者UID
	 * @param usedFor 聊天类型（0=好友聊天, 1=临时聊天, 2=群聊）
	 * @param fileName 已压缩的图片文件路径
	 */
	public static void sendImage(Context pThis, String to_uid, int usedFor, String fileName)
	{
		// First send: not secondary, no temporary-session alias and no observer.
		doSendLogic(pThis, false, to_uid, null, usedFor, fileName, null);
	}

	/**
	 * 发送图片消息的核心逻辑
	 * 
	 * @param pThis Context，二次发送时须为Activity
	 * @param secondarySend 为true时标记为二次发送并存到发送列表中
	 * @param to_uid 接收者UID
	 * @param tempalias 如果是临时会话，该值为会话别名
	 * @param usedFor 聊天类型
	 * @param fileName 文件名
	 * @param observer 消息实体发送后收到该实体的观察者
	 */
	public static void doSendLogic(Context pThis, boolean secondarySend, String to_uid
			, String tempalias, int usedFor, String fileName, Observer observer)
	{
		Log.d(TAG, "【MultiImage】doSendLogic开始: to=" + to_uid + ", chatType=" + usedFor + ", fileName=" + fileName);
		// 构造实体对象：需要指定指纹码
		String fp = Protocal.genFingerPrint();
		Log.d(TAG, "【MultiImage】生成指纹码: " + fp);
		Message entity = MessageExt.createChatMsgEntity_OUTGO_IMAGE(fileName, fp);
		// On failure it returns before sending, and the observer is not notified.
		if (entity == null)
		{
			Log.e(TAG, "【MultiImage】创建消息实体失败");
			return;
		}
		if (secondarySend)
		{
			// Secondary sends get status 0, and only they are added to the pending-upload list
			// below.
			entity.setSendStatusSecondary(0);
		}

		// The three branches differ only in the alias: only the temporary chat passes tempalias.
		// On a secondary send pThis is cast to Activity, so the caller must pass one.
		if (usedFor == 0)
		{
			Log.d(TAG, "【MultiImage】好友聊天发送");
			// 真正的发送图片消息逻辑在此：
			MessageFactory.sendMessage(pThis, usedFor, to_uid, entity);
			// 存到发送列表中
			if(secondarySend) CallRecordHelper.addPendingUpload((Activity) pThis
				, usedFor, to_uid, null, fileName, fp, null);
		}
		else if(1 == usedFor){
			// 真正的发送图片消息逻辑在此：
			Log.d(TAG, "【MultiImage】临时聊天发送");
			MessageFactory.sendMessage(pThis, usedFor, to_uid, entity);
			// 存到发送列表中
			if(secondarySend) CallRecordHelper.addPendingUpload((Activity) pThis
				, usedFor, to_uid, tempalias, fileName, fp, null);
		}
		else if (usedFor == 2)
		{
			Log.d(TAG, "【MultiImage】群聊发送");
			// 群聊图片发送逻辑
			MessageFactory.sendMessage(pThis, usedFor, to_uid, entity);
			// 存到发送列表中
			if(secondarySend) CallRecordHelper.addPendingUpload((Activity) pThis
				, usedFor, to_uid, null, fileName, fp, null);
		}
		else
		{
			// For an unknown type nothing is sent, but the observer below is still given the
			// entity.
			Log.e(TAG, "【MultiImage】未知的聊天类型: " + usedFor);
		}

		// The observer receives a null Observable and the built entity.
		if (observer != null)
			observer.update(null, entity);

		Log.d(TAG, "【MultiImage】doSendLogic完成");
	}

	/** 打开单图预览 */
	private void openPreview(String imagePath, int position)
	{
		// Opens the single-image screen with this file, the chat target and type, and the item's
		// position among the current total.
		Intent it = new Intent(this, PreviewAndSendActivity.class);
		it.putExtra("mImageDataType", 0);
		it.putExtra("mImageDataSrc", imagePath);
		it.putExtra("friendUID", friendUid);
		it.putExtra("usedFor", usedFor);
		// 传递当前位置和总数
		it.putExtra("position", position);
		it.putExtra("totalCount", validPaths.size());
		startActivity(it);
	}

	/** 刷新发送按钮状态 */
	private void refreshSendState()
	{
		// Drives the button and counter together: three images give "3/9" and a button reading the
		// send label plus " (3)".
		int count = validPaths.size();
		btnSend.setEnabled(count > 0);
		tvSelectedCount.setText(count + "/9");
		if (count > 0)
		{
			btnSend.setText(Translator.translate(this, "common_send") + " (" + count + ")");
		}
		else
		{
			btnSend.setText(Translator.translate(this, "common_send"));
		}
	}
}
