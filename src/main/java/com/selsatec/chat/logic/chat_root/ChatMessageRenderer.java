/*
 * Binds chat-list rows for each message kind: inflateItemLayout picks a left or right layout from
 * a type code, and bindMessageContent fills the shared views of a ChatListViewHolder (timeView,
 * unreadView, avatarView and others) differently for each type. Quotes go through bindQuote, and
 * pictures and thumbnails go through AsyncImageLoader, Glide and RoundedImageUtils. File and voice
 * downloads are driven by the message's secondary send status, which the download callbacks move
 * from 1 to 2 to 3, or to 4 on failure. Red packets are drawn from their JSON and then refreshed
 * off the main thread by queryRedPacketStatus. It posts results back to the main looper, uses a
 * view tag to skip rows that have been reused, and stores final states through
 * persistRedPacketStatus.
 */
package com.selsatec.chat.logic.chat_root;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.RequestBuilder;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.chat_friend.gift.GiftManager;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.MeetingMessage;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.framework.dto.DataFromServer;

import app.sleeptimer.AudioDuration;
import app.finance.TokenManager;
import media.BitmapSaver;
import app.chatlist.ChatListViewHolder;
import app.chat.paste.FileDownloader;
import emoji.EmojiRenderer;
import app.chat.util.Translator;
import app.ui.AsyncImageLoader;
import location.LocationUtils;
import chatlogic.QuoteResolver;
import app.redpacket.CurrencyTheme;
import app.ui2.RoundedImageUtils;
import chat.shortvideo.FileCacheUtils;
import chat.storage.GroupChatDao;
import chat.storage.MessageStore;
import app.upload.FileSendHelper;
import util.StringUtils;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every member is static, so the class is only a namespace for row-binding helpers and is never
 * instantiated for its state.
 */
public abstract class ChatMessageRenderer {
	/**
	 * Tag for every warning and debug line written here, including the ones written from anonymous
	 * callbacks.
	 */
	private final static String LOG_TAG = ChatMessageRenderer.class.getSimpleName();

	/**
	 * Lets the anonymous Observer callbacks in the gift branches log under the same tag as the
	 * rest of the class.
	 */
	static String getLogTag() {
		return LOG_TAG;
	}

	/**
	 * Package-visible entry point for picture messages. The retry click handler in
	 * loadPictureWithPlaceholder calls back into this method, so a retry runs the same hide-retry,
	 * load and placeholder sequence as the first attempt.
	 */
	static void loadPictureMessage(final Context context, final BaseAdapter a_list_adapter,
			final ImageView imageView, final TextView faildView, final String image_url,
			final String save_file_name,
			final AsyncImageLoader mAsyncBitmapLoader) {
		loadPictureWithPlaceholder(context, a_list_adapter, imageView, faildView, image_url,
				save_file_name, mAsyncBitmapLoader);
	}

	/**
	 * Wrapper around loadResourceImage, so the resource is decoded to a bitmap and drawn with the
	 * standard rounded corners and white stroke.
	 */
	static void showResourceImage(Context context, int resId, ImageView imageView) {
		loadResourceImage(context, resId, imageView);
	}

	/**
	 * Wrapper around showRoundedBitmap, used by the picture-loaded callback so async results match
	 * the look of cached ones.
	 */
	static void showBitmapImage(Context context, Bitmap bitmap, ImageView imageView) {
		showRoundedBitmap(context, bitmap, imageView);
	}

	/**
	 * Sizes a voice bubble by clip length with a square-root curve, so short clips still grow
	 * noticeably while long ones level off.
	 */
	private static void setBubbleWidthByDuration(Context ctx, ChatListViewHolder holder, int duration) {
		// Nothing is sized when the context, holder or bubble container is missing, so rows
		// without a contentContainer keep their layout width.
		if (ctx == null || holder == null || holder.contentContainer == null) {
			return;
		}

		// Clamps to 1..60 seconds. A duration of 0 is treated as 1 and anything over 60 as 60, so
		// the ratio below stays between about 0.13 and 1.
		int sec = Math.max(1, Math.min(duration, 60));
		// Base and extra widths in dp: the bubble spans 74 dp plus up to 130 dp, so a 60-second
		// clip reaches 204 dp.
		double base = 74.0;
		double maxW = 130.0;
		// Worked example: 15 s gives sqrt(15/60) = 0.5, so widthDp = 74 + 65 = 139. A 1 s clip
		// gives about 0.129, so widthDp is about 90.8.
		double ratio = Math.sqrt(sec / 60.0);
		double widthDp = base + (maxW * ratio);
		// The dp value is rounded to a whole number before conversion, so 90.8 becomes 91 dp. At a
		// density of 2 that is 182 px.
		int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) Math.round(widthDp), ctx.getResources().getDisplayMetrics());

		// Layout params are reassigned only when the width actually changes, which avoids
		// requesting a new layout on every rebind of the same clip.
		ViewGroup.LayoutParams params = holder.contentContainer.getLayoutParams();
		if (params != null && params.width != widthPx) {
			params.width = widthPx;
			holder.contentContainer.setLayoutParams(params);
		}
	}

	/**
	 * Styles a red-packet row as a transfer. The same holder views are reused with fixed white
	 * text and a blue gradient in place of the currency theme, and the round badge shows an arrow
	 * glyph instead of an icon.
	 */
	private static void bindTransferMessage(Context context, ChatListViewHolder holder, String amountRaw, String currency, String note) {
		// A missing amount is shown as "0" rather than an empty label.
		String amountText = amountRaw != null ? amountRaw : "0";
		// Any parse failure is swallowed and the raw string is shown unchanged. For example, "abc"
		// stays "abc" while "12.50" becomes "12.50".
		try {
			double amount = Double.parseDouble(amountText);
			// Whole numbers drop the decimals: "12.0" parses to 12.0, equals (long) 12, and is
			// printed as "12". Otherwise two decimals are kept, so "0.5" prints "0.50".
			if (amount == (long) amount) {
				amountText = String.format("%.0f", amount);
			} else {
				amountText = String.format("%.2f", amount);
			}
		} catch (Exception ignored) {
		}

		if (holder.subtitleView != null) {
			holder.subtitleView.setText(amountText + " " + currency);
			// Transfers have no claimed/expired styling: the colors below do not depend on the message's state.
			holder.subtitleView.setTextColor(0xFFFFFFFF); // #FFFFFFFF
		}
		if (holder.timeView != null) {
			// A blank or whitespace-only note falls back to a translated default note, so the
			// second line is never empty.
			String senderNote = StringUtils.isBlank(note, true) ? Translator.translate(context, "chat_transfer_default_note") : note;
			holder.timeView.setText(senderNote);
			holder.timeView.setTextColor(0xE6FFFFFF); // #E6FFFFFF
		}
		if (holder.unreadView != null) {
			holder.unreadView.setText(Translator.translate(context, "chat_transfer_completed"));
			holder.unreadView.setTextColor(0xBFFFFFFF); // #BFFFFFFF
		}
		if (holder.dateView != null) {
			// The header reuses dateView and pairs the wallet label with the translated transfer
			// caption.
			holder.dateView.setText("ExampleWallet " + Translator.translate(context, "message_preview_transfer"));
		}

		// The gradient runs top-left to bottom-right between two fixed blues with 10 dp corners,
		// replacing whatever theme background a reused row carried.
		if (holder.contentContainer != null) {
			float radiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
			GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF1E40AF, 0xFF3B82F6});
			drawable.setCornerRadius(radiusPx);
			holder.contentContainer.setBackground(drawable);
		}
		// rootView here acts as the circular badge behind the glyph, given a translucent white
		// fill.
		if (holder.rootView != null) {
			GradientDrawable avatarBg = new GradientDrawable();
			avatarBg.setShape(GradientDrawable.OVAL);
			avatarBg.setColor(0x33FFFFFF); // #33FFFFFF (20% 白色背景)
			holder.rootView.setBackground(avatarBg);
		}

		// The icon is hidden and its color filter cleared, because a reused row may still hold a
		// tinted call-record icon or a currency icon.
		if (holder.avatarView != null) {
			holder.avatarView.setVisibility(View.GONE);
			holder.avatarView.clearColorFilter();
		}
		// nameView is forced visible because applyRedPacketStyle hides it for some currencies on
		// reused rows.
		if (holder.nameView != null) {
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText("⇄");
			holder.nameView.setTextColor(0xFFFFFFFF); // #FFFFFFFF
		}
	}

	/**
	 * Maps a message type code to an inflated row view. The view is inflated without a parent, so
	 * the caller attaches it. It returns null for codes not listed and when inflation throws, so
	 * callers must handle null.
	 */
	static View inflateItemLayout(LayoutInflater vi, int typeId, boolean isFromMe) {

		// Type codes 7 and 11 share the contact layouts, and codes 90 and 91 ignore isFromMe
		// because system and revoked rows have a single centered layout.
		switch (typeId) {
		// Each case logs the failure and breaks out, falling through to the final null return
		// instead of propagating the inflation exception.
		case 0: {
			try {
				return vi.inflate(
						isFromMe ? R.layout.chatting_list_item_right_text
								: R.layout.chatting_list_item_left_text,
						null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 1: {
			try {
				return vi.inflate(
						isFromMe ? R.layout.chatting_list_item_right_image
								: R.layout.chatting_list_item_left_image,
						null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 2: {
			try {
				return vi.inflate(
						isFromMe ? R.layout.chatting_list_item_right_voice
								: R.layout.chatting_list_item_left_voice,
						null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 3: {
			try {
				return vi.inflate(isFromMe ? R.layout.chatting_list_item_right_gift4send
						: R.layout.chatting_list_item_left_gift4send, null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 4: {
			try {
				return vi.inflate(isFromMe ? R.layout.chatting_list_item_right_gift4get
						: R.layout.chatting_list_item_left_gift4get, null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 5: {
			try {
				return vi.inflate(isFromMe ? R.layout.chatting_list_item_right_file
						: R.layout.chatting_list_item_left_file, null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 6: {
			try {
				return vi.inflate(isFromMe ? R.layout.chatting_list_item_right_shortvideo
						: R.layout.chatting_list_item_left_shortvideo, null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 7: {
			try {
				return vi.inflate(isFromMe ? R.layout.chatting_list_item_right_contact
						: R.layout.chatting_list_item_left_contact, null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		// Case 9 appears before case 8, which makes no difference because every case either
		// returns or breaks.
		case 9: {
			try {
				return vi.inflate(isFromMe ? R.layout.chatting_list_item_right_voip
						: R.layout.chatting_list_item_left_voip, null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 8: {
			try {
				return vi.inflate(
						isFromMe ? R.layout.chatting_list_item_right_location
								: R.layout.chatting_list_item_left_location,
						null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 90: {
			try {
				return vi.inflate(R.layout.chatting_list_item_systeminfo , null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 10: {
			try {
				return vi.inflate(
						isFromMe ? R.layout.chatting_list_item_right_redpacket
								: R.layout.chatting_list_item_left_redpacket,
						null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 91: {
			try {
				return vi.inflate(R.layout.chatting_list_item_revoked , null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		case 11: {
			try {
				return vi.inflate(
						isFromMe ? R.layout.chatting_list_item_right_contact
								: R.layout.chatting_list_item_left_contact,
						null);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
			break;
		}
		}
		// Reached for unknown type codes and after any logged inflation failure.
		return null;
	}

	/**
	 * Shows a user or group avatar for a contact card or quoted contact. The fallback image is set
	 * first, and the remote image replaces it if loading succeeds.
	 */
	private static void loadContactAvatar(
			final Context ctx, final int contentType, final String userOrGroupAvatar,
			final ImageView avatarView, final int quoteRoundedCornersDimensionDp, int errorResId) {
		if (avatarView != null) {
			// Cancels any Glide request still bound to this reused ImageView, so a late image from
			// an earlier row cannot overwrite this one.
			com.bumptech.glide.Glide.with(ctx).clear(avatarView);
			// contentType 0 takes the user path, and any other value takes the group path, each
			// with its own default image.
			if (contentType == 0) {
				// An errorResId of -1 means "use the default for this kind", so callers pass -1
				// unless they need a quote-specific placeholder.
				errorResId = errorResId == -1 ? R.drawable.main_alarms_chat_message_icon : errorResId;
				avatarView.setImageResource(errorResId);
				// A null identifier leaves only the placeholder showing. Callers pass the
				// contact's uid here, not a URL.
				if (userOrGroupAvatar != null) {
					AvatarLoader.loadImage(ctx, userOrGroupAvatar, null, avatarView, quoteRoundedCornersDimensionDp, errorResId, true, false);
				}
			} else {
				errorResId = errorResId == -1 ? R.drawable.groupchat_groups_icon_default : errorResId;
				avatarView.setImageResource(errorResId);
				if (userOrGroupAvatar != null) {
					AvatarLoader.loadGroupAvatar(com.bumptech.glide.Glide.with(ctx), userOrGroupAvatar, avatarView, quoteRoundedCornersDimensionDp, false, errorResId);
				}
			}
		}
	}

	/**
	 * Shared thumbnail loader. It asks AsyncImageLoader for a cached bitmap and registers a
	 * callback for the later async result. A value of -1 for defaultRes or errorRes means "leave
	 * the view as is", and a corner radius of 0 or less turns rounding and stroke off.
	 */
	private static void loadThumbnail(final Context ctx, final BaseAdapter a_list_adapter,
			final ImageView thumbnailView, final String thumbnailPath, final String thumbnailName,
			final AsyncImageLoader mAsyncBitmapLoader, final int defaultRes, final int errorRes,
			final int roundedCornersDimensionDp, final int strokeWidth, final int strokeColorResId) {
		// The returned bitmap is non-null only on a cache hit. On a miss, onLoaded or onFailed
		// fires later with the target view.
		Bitmap bitmap = mAsyncBitmapLoader.loadImage(thumbnailView, thumbnailPath,
				thumbnailName, new AsyncImageLoader.ImageLoadCallback() {

					@Override
					public void onLoaded(ImageView imageView, Bitmap bitmap) {
						// Rounding is applied only for a positive dp radius, converted to pixels
						// with the given stroke width and color resource.
						if (roundedCornersDimensionDp > 0) {
							RoundedImageUtils.setRoundedImageBitmap(ctx,
									bitmap, imageView,
									WidgetUtils.dip2px(ctx, roundedCornersDimensionDp),
									strokeWidth,
									strokeColorResId);
						} else {
							imageView.setImageBitmap(bitmap);
						}
						// Tells the list to redraw so row sizes can adjust to the newly loaded
						// image.
						a_list_adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailed(ImageView imageView) {
						// With errorRes == -1, a failed load keeps whatever placeholder the
						// synchronous branch below already set.
						if (errorRes != -1) {
							if (roundedCornersDimensionDp > 0) {
								RoundedImageUtils.setRoundedImageResource(
										ctx, errorRes,
										imageView,
										WidgetUtils.dip2px(ctx, roundedCornersDimensionDp),
										strokeWidth,
										strokeColorResId);
							} else {
								imageView.setImageResource(errorRes);
							}
						}
					}
				});
		// On a cache miss the default resource is shown at once as a placeholder until the
		// callback replaces it.
		if (bitmap == null) {
			if (defaultRes != -1) {
				if (roundedCornersDimensionDp > 0) {
					RoundedImageUtils.setRoundedImageResource(ctx, defaultRes, thumbnailView,
							WidgetUtils.dip2px(ctx, roundedCornersDimensionDp),
							strokeWidth, strokeColorResId);
				} else {
					thumbnailView.setImageResource(defaultRes);
				}
			}
		} else {
			if (roundedCornersDimensionDp > 0) {
				RoundedImageUtils.setRoundedImageBitmap(ctx, bitmap, thumbnailView,
						WidgetUtils.dip2px(ctx, roundedCornersDimensionDp),
						strokeWidth,
						strokeColorResId);
			} else {
				thumbnailView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Loads a chat picture capped at 450x450. It shows a cached bitmap right away or a default
	 * placeholder, and on failure shows a failed image plus a tappable retry label.
	 */
	private static void loadPictureWithPlaceholder(final Context ctx, final BaseAdapter a_list_adapter,
			final ImageView imageView, final TextView faildView, final String image_url,
			final String save_file_name,
			final AsyncImageLoader mAsyncBitmapLoader) {
		// The retry label is hidden and its listener removed first, because a reused row may still
		// carry a retry bound to another image.
		if(faildView != null) {
			faildView.setVisibility(View.GONE);
			faildView.setOnClickListener(null);
		}

		// The async result and the cached bitmap both end in showRoundedBitmap, so loaded and
		// cached images look the same.
		Bitmap cacheBitmap = mAsyncBitmapLoader.loadImageSized(imageView, image_url,
				save_file_name, new AsyncImageLoader.ImageLoadCallback() {

					@Override
					public void onLoaded(ImageView imageView, Bitmap bitmap) {
						// The list is refreshed after the image is drawn so the row can take the
						// real image size.
						showBitmapImage(ctx, bitmap, imageView);
						a_list_adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailed(ImageView view) {
						// The failure image is drawn through the same rounded path as every other
						// picture.
						showResourceImage(ctx, R.drawable.chatting_send_pic_faild, view);
						if(faildView != null) {
							faildView.setVisibility(View.VISIBLE);
							// 点击失败提示时重新加载图片
							faildView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The retry handler captures all original arguments, so a tap
									// repeats the load for the same file with the same views.
									loadPictureMessage(ctx, a_list_adapter, imageView, faildView, image_url, save_file_name, mAsyncBitmapLoader);
								}
							});
						}
					}
				}, 450, 450); // 聊天窗口中图片放在聊天窗口时最大的尺寸

		// A cache miss shows the default picture until the callback runs.
		if (cacheBitmap == null) {
			loadResourceImage(ctx, R.drawable.chatting_send_pic_defalt, imageView);
		} else {
			showRoundedBitmap(ctx, cacheBitmap, imageView);
		}
	}

	/**
	 * Location previews use the shared thumbnail loader with one resource as both placeholder and
	 * error image, and no rounding or stroke (-1 values).
	 */
	private static void loadLocationPreview(final Context ctx, final BaseAdapter a_list_adapter,
			final ImageView imageView, final String image_url,
			final String save_file_name,
			final AsyncImageLoader mAsyncBitmapLoader) {
		loadThumbnail(ctx, a_list_adapter, imageView, image_url, save_file_name,
				mAsyncBitmapLoader, R.drawable.chatting_location_preview_default,
				R.drawable.chatting_location_preview_default, -1, -1, -1);
	}

	/**
	 * Short-video thumbnails use 14 dp rounded corners with a 1-pixel white stroke and a default
	 * video thumb as both placeholder and error image.
	 */
	private static void loadShortVideoThumb(final Context ctx, final BaseAdapter a_list_adapter,
			final ImageView thumbnailView, final String thumbnailPath, final String thumbnailName,
			final AsyncImageLoader mAsyncBitmapLoader) {
		loadThumbnail(ctx, a_list_adapter, thumbnailView, thumbnailPath, thumbnailName,
				mAsyncBitmapLoader, R.drawable.common_default_short_video_thumb_120dp_3x,
				R.drawable.common_default_short_video_thumb_120dp_3x, 14, 1, R.color.white);
	}

	/**
	 * Syncs the upload progress strip with the message's secondary status. This code expects
	 * holder.bottomView and holder.progressBar to be non-null.
	 */
	static void updateSendStatusProgress(final Message msg, final ChatListViewHolder holder) {
		// Status 1 shows the strip, 2 shows it with the current progress, and 3 writes the last
		// progress, hides the strip and resets the stored value. Status 4 hides it, and 0 hides it
		// and resets. Any other value changes nothing.
		switch (msg.getSendStatusSecondary()) {
			case 1:
				holder.bottomView.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.bottomView.setVisibility(View.VISIBLE);
				holder.progressBar.setProgress(msg.getSendStatusSecondaryProgress());
				break;
			case 3:
				holder.progressBar.setProgress(msg.getSendStatusSecondaryProgress());
				holder.bottomView.setVisibility(View.GONE);
				// The stored progress is reset to 0 once the transfer finishes, so a later
				// transfer of the same message starts the bar from zero.
				msg.setSendStatusSecondaryProgress(0);
				break;
			case 4:
				holder.bottomView.setVisibility(View.GONE);
				break;
			case 0:
				holder.bottomView.setVisibility(View.GONE);
				msg.setSendStatusSecondaryProgress(0);
				break;
		}
	}

	/**
	 * Drives a download from the message's secondary status. State 1 starts the download, and the
	 * callback moves the message to 2 while in progress, to 3 on success and to 4 on failure.
	 * downloadDilatorOfPower selects the downloader: 1 for files and 2 for audio.
	 */
	static void bindSendStatus(final Context pContext, final Message msg,
								final View view, final TextView extraText,
								final Observer downloadFromServerCallback,
								final int downloadDilatorOfPower) {
		// States 0, 3 and 4 hide the status view, states 1 and 2 show it with an empty text, and
		// other values leave the views alone.
		switch (msg.getSendStatusSecondary()) {
			case 3:
				// 下载已完成：隐藏状态图标
				setSendStatusVisible(view, extraText, false);
				break;
			case 1:
				// 设置图标（表示消息正在下载中）
				setSendStatusVisibleWithText(view, extraText, true, "");
				// 开始下载
				if (msg.getText() != null) {
					// Text and fingerprint are captured as finals so the success callback can
					// report them after the row may have been rebound.
					final String text = msg.getText();
					final String fp = msg.getFingerPrintOfProtocal();
					// The callback changes the Message object itself, so the state it sets is what
					// the next bind of that message will read.
					Message.SendStatusSecondaryResult sosr = new Message.SendStatusSecondaryResult() {
						@Override
						public void processing() {
							// Moving to 2 means a later bind shows the busy icon without starting
							// a second download.
							msg.setSendStatusSecondary(2);
							setSendStatusVisibleWithText(view, extraText, true, "");

						}

						@Override
						public void processOk() {
							// On success the icon is hidden and the observer receives an Object
							// array of {file name, fingerprint}.
							msg.setSendStatusSecondary(3);
							setSendStatusVisible(view, extraText, false);
							if (downloadFromServerCallback != null)
								downloadFromServerCallback.update(null, new Object[]{text, fp});
						}

						@Override
						public void processFaild() {
							// Failure marks the secondary status 4 and the main send status 2.
							// This callback does not touch the view, and a later bind with state 4
							// hides the icon.
							msg.setSendStatusSecondary(4);
							msg.setSendStatus(2);
						}
					};
					// Any value other than 1 or 2 starts no download, yet the icon stays visible
					// from the line above.
					if (downloadDilatorOfPower == 1) {
						String file_name = text;
						FileDownloader.downloadFile(pContext, file_name, sosr, false);
					} else if (downloadDilatorOfPower == 2) {
						// In both branches the message text is used directly as the file name to
						// fetch, and the final argument passed to the downloader is false.
						String file_name = text;
						AudioDuration.downloadAudio(pContext, file_name, sosr, false);
					}
				}
				break;
			case 2:
				// 设置图标（表示消息正在下载中）
				setSendStatusVisibleWithText(view, extraText, true, "");
				break;
			case 4:
				setSendStatusVisible(view, extraText, false);
				break;
			case 0:
				setSendStatusVisible(view, extraText, false);
				break;
		}
	}

	/**
	 * Resets the progress strip and caption for a rebind without starting anything. State 4 hides
	 * the strip but keeps the caption text, unlike 0 and 3, which clear it.
	 */
	static void resetSendStatusView(final Message msg, final ChatListViewHolder holder) {
		switch (msg.getSendStatusSecondary()) {
			case 3:
				holder.bottomView.setVisibility(View.GONE);
				holder.extraText.setText("");
				break;
			case 1:
				holder.bottomView.setVisibility(View.VISIBLE);
				holder.extraText.setText("");
				break;
			case 2:
				holder.bottomView.setVisibility(View.VISIBLE);
				holder.extraText.setText("");
				break;
			case 4:
				holder.bottomView.setVisibility(View.GONE);
				break;
			case 0:
				holder.bottomView.setVisibility(View.GONE);
				holder.extraText.setText("");
				break;
		}
	}

	/**
	 * Fills a ChatListViewHolder for one message, switching on the message type. The holder's
	 * generic views take per-type roles: timeView holds the main text, unreadView a secondary
	 * line, avatarView the image, and countView a label. Text and unknown types also render the
	 * quote block through bindQuote.
	 */
	static void bindMessageContent(
			final Context ctx, final BaseAdapter a_list_adapter,
			final ChatListViewHolder holder,
			final int chatType, final String dialogId, final String _msgText,
			final int _msgType, final AsyncImageLoader mAsyncBitmapLoader,
			final boolean isMsgFromMe, final QuoteMeta quoteMeta) {
		// Local copies keep the values final for the anonymous gift observers and callbacks below.
		final String msgText = _msgText;
		final int msgType = _msgType;
		switch (msgType)
		{
			case 0: // 文本
				// Emoji images are rendered at 50x50 inside the span before the text is set.
				final SpannableString spandable = EmojiRenderer.render(ctx, msgText, (int) 50f, (int) 50f, 0);
				holder.timeView.setText(spandable);
				bindQuote(ctx, holder, chatType, dialogId, quoteMeta);
				break;
			// Received pictures look up and cache the "th_" thumbnail name, while the sender's own
			// pictures use the plain name. The load path is the local "th_" path in both cases.
			case 1: // 图片
				if (msgText != null) {
					String path = FileDownloader.getLocalPath(ctx, "th_" + msgText, false);
					String thName;
					if (!isMsgFromMe) {
						thName = "th_" + msgText;
					} else {
						thName = msgText;
					}
					// For picture rows avatarView is the picture itself and picFailedView is the
					// retry label.
					loadPictureWithPlaceholder(ctx, a_list_adapter, holder.avatarView, holder.picFailedView, path, thName, mAsyncBitmapLoader);
				}
				break;
			// File messages carry JSON metadata. When parsing yields null, no view is set in this
			// branch.
			case 5: // 文件
				FileMeta fm = FileMeta.fromJSON(msgText);
				if (fm != null)
				{
					holder.timeView.setText(fm.getFileName());
					// The size is formatted with two decimal places from the byte length, and the
					// icon is chosen from the file name's type.
					holder.unreadView.setText(StringUtils.formatFileSize(fm.getFileLength(), 2));
					holder.avatarView.setImageDrawable(ctx.getResources().getDrawable(FileSendHelper.getFileTypeIcon(fm.getFileName())));
				}
				break;
			case 2: // 语音
				int duration = 0;
				if (msgText != null){
					// Duration stays 0 when the text is null. setBubbleWidthByDuration then clamps
					// that 0 to 1 s, which gives the smallest bubble.
					duration = AudioDuration.getDuration(msgText);
				}
				// Shown with two apostrophes as a seconds mark, so 15 s reads 15''.
				holder.timeView.setText(String.valueOf(duration) + "''");
				// 基于语音时长调整气泡宽度
				setBubbleWidthByDuration(ctx, holder, duration);
				break;
			// Short-video JSON gives the file name and MD5. The duration comes from the file name
			// and is formatted as minutes and seconds.
			case 6: // 短视频
				FileMeta vfm = FileMeta.fromJSON(msgText);
				if(vfm != null)
				{
					String vfn = vfm.getFileName();
					String vfmd5 = vfm.getFileMd5();

					if(vfn != null)
					{
						int vduration = AudioDuration.getDuration(vfn);
						String durationStr = TimeToolKit.getMMSSFromSS(vduration);
						holder.timeView.setText(durationStr);
					}

					// The thumbnail's cache name comes from the video file name, and its path
					// comes from that name plus the MD5. Both reach getThumbName and getThumbPath
					// even when the file name is null.
					String thumbnailName = FileCacheUtils.getThumbName(vfn);
					String thumbnailPath = FileCacheUtils.getThumbPath(ctx, thumbnailName, vfmd5);
					loadShortVideoThumb(ctx, a_list_adapter, holder.avatarView, thumbnailPath, thumbnailName, mAsyncBitmapLoader);
				}
				break;
			// Gift type 3 looks the gift up by the message text as its identifier in the shared
			// gift catalogue.
			case 3: // 赠送礼物
				/*
				 * 礼物数据尚未加载时，先异步加载，加载完成后再显示
				 */
				final GiftsMeta gm = GiftManager.getInstance().getGifts(false);
				// If the catalogue is not loaded yet, a load task is started and the method
				// returns. Only the drawable is applied when the load finishes, so the price line
				// stays unset until the next bind.
				if (!gm.isHasLoaded()) {
					// The task runs with its dialog turned off, and its observer receives the
					// loaded GiftsMeta as the data argument.
					new GiftManager.GiftInitTask(ctx).setShowDialog(false).execute(gm, new Observer() {
						@Override
						public void update(Observable observable, Object data) {

							GiftsMeta gmTmp = (GiftsMeta) data;
							Gift g = gmTmp.getGift(msgText);
							if (g != null) {
								GiftsMeta.showGiftDrawable(ctx, holder.avatarView, g.getRes_drawable_id());
							} else {
								Log.w(getLogTag(), "gm.getGift(giftIdent) is null!!!!");
							}
						}
					});
					//执行结束就可以了
					return;
				}

				// An unknown gift identifier leaves the row unchanged. Otherwise the drawable is
				// shown and the price is written into unreadView.
				if (gm.getGift(msgText) != null) {
					GiftsMeta.showGiftDrawable(ctx, holder.avatarView, gm.getGift(msgText).getRes_drawable_id());
					// 显示赠送礼品消息内容的特有字段
					TextView gPriceView = holder.unreadView;
					if (gPriceView != null){
						gPriceView.setText(String.valueOf(gm.getGift(msgText).getPrice()));
					}
				}
				break;
			// Meeting messages parse to a JSONObject. A null result makes the id, title and start
			// time null, and each line then falls back to a default.
			case 11: { // 会议
				JSONObject meetingInfo = MeetingMessage.parse(msgText);
				String meetingId = meetingInfo == null ? null : meetingInfo.getString("meetingId");
				String meetingTitle = meetingInfo == null ? null : meetingInfo.getString("title");
				String meetingStart = meetingInfo == null ? null : meetingInfo.getString("startTime");
				if (holder.timeView != null) {
					holder.timeView.setText(StringUtils.isBlank(meetingTitle, true)
							? Translator.translate(ctx, "meeting")
							: meetingTitle);
				}
				// Example: id "123" and start "10:00" produce the translated id label, ": 123", a
				// newline, then "10:00". A blank id shows dashes, and a blank start drops the
				// second line.
				if (holder.unreadView != null) {
					String line1 = Translator.translate(ctx, "meeting_id") + ": "
							+ (StringUtils.isBlank(meetingId, true) ? "--------" : meetingId);
					String line2 = StringUtils.isBlank(meetingStart, true) ? line1 : line1 + "\n" + meetingStart;
					holder.unreadView.setText(line2);
				}
				if (holder.avatarView != null) {
					holder.avatarView.setImageResource(R.drawable.main_alarms_chat_message_icon);
				}
				if (holder.countView != null) {
					holder.countView.setText(Translator.translate(ctx, "message_meeting"));
				}
				break;
			}
			// Contact cards reuse timeView for the nickname, unreadView for a description or id,
			// and countView for the user-or-group label.
			case 7: // 名片
				ContactMeta cm = ContactMeta.fromJSON(msgText);
				if (cm != null){
					final TextView nickName = holder.timeView;
					final TextView aliasAndgID = holder.unreadView;
					final TextView contactTypeView = holder.countView;
					final ImageView userOrGroupAvatar = holder.avatarView;

					String userUid = cm.getUid();
					String userNickName = cm.getNickName();

					nickName.setText(StringUtils.isEmpty(userNickName)?Translator.translate(ctx, "chat_undefined"):userNickName);
					// A non-null description wins. Otherwise type 0 shows "UID: " and any other
					// type shows the translated group prefix, followed by the uid or a translated
					// placeholder.
					if(cm.getDesc() != null) {
						aliasAndgID.setText(cm.getDesc());
					} else {
						aliasAndgID.setText((cm.getType() == 0?"UID: ":Translator.translate(ctx, "chat_group_id_prefix")) + (userUid == null?Translator.translate(ctx, "chat_undefined"):userUid));
					}
					// After the labels, loadContactAvatar receives the uid with no rounding (0)
					// and -1 for the default image.
					contactTypeView.setText(cm.getType() == 0?R.string.general_card_user_desc:R.string.general_card_group_desc);

					// 加载显示用户/群头像
					loadContactAvatar(ctx, cm.getType(), userUid, userOrGroupAvatar, 0, -1);
				}
				break;
			// Location messages show a title and description, each with a fallback, and a map
			// preview image.
			case 8: // 位置
				LocationMeta lm = LocationMeta.fromJSON(msgText);
				if (lm != null){
					String title = lm.getLocationTitle();
					String desc = lm.getLocationContent();
					String previewFn = lm.getPrewviewImgFileName();
					double lon = lm.getLongitude();
					double lat = lm.getLatitude();

					// A blank title uses the generic location string.
					holder.timeView.setText(StringUtils.isBlank(title, true) ? ctx.getResources().getString(R.string.general_location_desc) : title);
					// A blank description is replaced by the coordinates, longitude first, then
					// latitude.
					holder.unreadView.setText(StringUtils.isBlank(desc, true) ? Translator.formatText(ctx, "location_coordinate_format", String.valueOf(lon), String.valueOf(lat)) : desc);

					// 没有预览图文件名时使用按经纬度生成的静态地图
					String staticMapURL = StringUtils.isEmpty(previewFn) ? LocationUtils.getStaticMapUrl(ctx, lon, lat) : LocationUtils.getLocationImageUrl(ctx, previewFn, false);

					// Without a preview file name the preview is a static map built from the
					// coordinates. Otherwise it is the stored preview image's URL.
					Log.d(LOG_TAG, "[AAAAAAAAAAAA]httpURL="+staticMapURL);

					// The sender's own messages go through the async loader with the preview file
					// name as cache key, while received ones load straight through Glide with the
					// same default image as placeholder.
					if(isMsgFromMe) {
						loadLocationPreview(ctx, a_list_adapter, holder.avatarView, staticMapURL, previewFn, mAsyncBitmapLoader);
					} else {
						((RequestBuilder) com.bumptech.glide.Glide.with(ctx).load(staticMapURL)
								.placeholder(R.drawable.chatting_location_preview_default))
								.into(holder.avatarView);
					}
				}
				break;
			// Received gifts (type 4) follow the same catalogue path as type 3, but show the
			// gift's dialogue text instead of its price, both after a deferred load and
			// immediately.
			case 4: // 收到礼物
				final GiftsMeta gm2 = GiftManager.getInstance().getGifts(false);
				if (!gm2.isHasLoaded()) {
					new GiftManager.GiftInitTask(ctx).setShowDialog(false).execute(gm2, new Observer() {
						@Override
						public void update(Observable observable, Object data) {

							GiftsMeta gmTmp = (GiftsMeta) data;
							Gift g = gmTmp.getGift(msgText);
							if (g != null) {
								GiftsMeta.showGiftDrawable(ctx, holder.avatarView, g.getRes_drawable_id());
								TextView gTextView = holder.unreadView;
								if (gTextView != null){
									gTextView.setText(g.getRes_dialogue());
								}
							} else {
								Log.w(getLogTag(), "gm.getGift(giftIdent) is null!!!!");
							}
						}
					});
					//执行结束就可以了
					return;
				}

				if (gm2.getGift(msgText) != null) {
					GiftsMeta.showGiftDrawable(ctx, holder.avatarView, gm2.getGift(msgText).getRes_drawable_id());
					TextView gTextView = holder.unreadView;
					if (gTextView != null){
						gTextView.setText(gm2.getGift(msgText).getRes_dialogue());
					}
				}
				break;
			// Call records combine a voice or video icon, chosen by voip type 0 or not, with a
			// text chosen by record type.
			case 9: // 音视频通话记录
				VoipRecordMeta vrm = VoipRecordMeta.fromJSON(msgText);
				if (vrm != null) {
					final int typeResId = vrm.getVoipType() == 0?R.drawable.chatting_voip_record_voice:R.drawable.chatting_voip_record_video;
					final int recordTypeResId = vrm.getRecordType();
					String userNickName = null;
					// Types 0 and 1 (cancel and reject) prefix the other-party wording when the
					// message is not from me. Type 2 (timeout) prefixes it when it is, and uses a
					// different string for each side.
					switch (recordTypeResId) {
						case 0:
							userNickName = (isMsgFromMe?"":"对方");
							userNickName += ctx.getResources().getString(R.string.voip_record_cancel_common);
							break;
						case 1:
							userNickName = (isMsgFromMe?"":"对方");
							userNickName += ctx.getResources().getString(R.string.voip_record_reject_common);
							break;
						case 2:
							userNickName = (isMsgFromMe?"对方":"");
							userNickName += ctx.getResources().getString(isMsgFromMe?R.string.voip_record_timeout_common:R.string.voip_record_timeout2_common);
							break;
						// Type 3 shows the formatted talk time only when the duration is positive.
						// A zero duration, or any unlisted record type, leaves the text null, so
						// the label is cleared.
						case 3:
							if (vrm.getDuration() > 0) {
								userNickName = MessageFormat.format(ctx.getResources().getString(R.string.voip_record_duration_common), TimeToolKit.getMMSSFromSS(vrm.getDuration()));
							}
							break;
					}

					holder.timeView.setText(userNickName);
					// Icon and text colors come from color resources, and the icon is tinted with
					// SRC_IN so the drawable takes that single color.
					int iconColor = ContextCompat.getColor(ctx, R.color.chat_voip_record_icon);
					int textColor = ContextCompat.getColor(ctx, R.color.chat_voip_record_text);
					holder.timeView.setTextColor(textColor);
					// The shadow is removed because other message types may leave one on a reused
					// timeView.
					holder.timeView.setShadowLayer(0, 0, 0, 0);
					holder.avatarView.setImageDrawable(ContextCompat.getDrawable(ctx, typeResId));
					holder.avatarView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
				break;

			// Red packets and transfers share type 10 and differ by message_kind. Any parse or
			// binding exception falls to the catch below, which shows a generic red-packet label.
			case 10: // 红包 / 转账
				try {
					// A null or non-JSON text leaves rpData null or throws, and either way the
					// catch below handles it.
					JSONObject rpData = JSON.parseObject(msgText);
					String packetId = rpData.getString("packet_id");
					String rpMessage = rpData.getString("message");
					String totalAmount = rpData.getString("amount");
					String currency = rpData.getString("currency");
					int status = rpData.getIntValue("status");
					int type = rpData.getIntValue("type");
					// The message_kind comparison ignores case, so "Transfer" also takes the
					// transfer path.
					boolean isTransferMessage = "transfer".equalsIgnoreCase(rpData.getString("message_kind"));

					// 将packet_id存储为tag，异步查询返回时据此判断view是否已被复用
					if (holder.timeView != null) {
						// The packet id is stored on timeView so queryRedPacketStatus can later
						// check that the row still shows the same packet.
						holder.timeView.setTag(R.id.tag_red_packet_id, packetId);
					}

					// A missing currency is styled as USDT, but the raw value, which may be null,
					// is what gets passed to the status query.
					String effectiveCurrency = (currency == null) ? "USDT" : currency;
					CurrencyTheme theme = CurrencyTheme.forCurrencyCode(effectiveCurrency);

					// Transfers skip all red-packet styling and the status query. This break
					// leaves the switch.
					if (isTransferMessage) {
						bindTransferMessage(ctx, holder, totalAmount, effectiveCurrency, rpMessage);
						break;
					}

					// 显示金额和货币
					if (holder.subtitleView != null) {
						// An empty or missing amount shows an empty label. Unparseable amounts are
						// shown as the raw text plus the currency.
						String amountDisplay = "";
						if (totalAmount != null && !totalAmount.isEmpty()) {
							try {
								double amount = Double.parseDouble(totalAmount);
								if (amount == (long) amount) {
									amountDisplay = String.format("%.0f", amount);
								} else {
									amountDisplay = String.format("%.2f", amount);
								}
								amountDisplay += " " + effectiveCurrency;
							} catch (NumberFormatException e) {
								amountDisplay = totalAmount + " " + effectiveCurrency;
							}
						}
						holder.subtitleView.setText(amountDisplay);
						// Statuses 2 and 3 are final: they map to the claimed and expired texts
						// below and switch the amount to the theme's darker accent.
						boolean isFinal = (status == 2 || status == 3);
						// 已领取/已过期时使用另一种金额颜色
						int amountColor = isFinal ? theme.accentDarkColor : theme.accentColor;
						holder.subtitleView.setTextColor(amountColor);
					}

					// 显示红包message
					if (rpMessage != null && !rpMessage.isEmpty()) {
						holder.timeView.setText(rpMessage);
					} else {
						holder.timeView.setText(Translator.translate(ctx, "red_packet_default_message"));
					}

					// 根据状态和currency应用不同背景
					boolean isFinal = (status == 2 || status == 3);
					// Final packets get the theme's primary gradient and open ones the secondary
					// gradient, both with 10 dp corners.
					if (holder.contentContainer != null) {
						float cornerRadiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());
						GradientDrawable contentBg = isFinal 
							? CurrencyTheme.createPrimaryGradient(theme, cornerRadiusPx)
							: CurrencyTheme.createSecondaryGradient(theme, cornerRadiusPx);
						try {
							holder.contentContainer.setBackground(contentBg);
						} catch (Exception e) {
						}
					}
					
					// 应用币种主题颜色
					applyRedPacketStyle(holder, effectiveCurrency, isFinal, theme);

					// 显示红包header
					if (holder.dateView != null) {
						// The header label is rebuilt on every bind because dateView is shared
						// with other row types.
						holder.dateView.setText("ExampleWallet " + Translator.translate(ctx, "red_packet_label"));
					}

					// 设置红包内文字（领取红包 / 已领取 / 已过期）
					if (holder.unreadView != null) {
						// Status 2 or 3 decides the text first. Otherwise the packet type picks
						// the text: 2 and 3 have their own texts, and any other type shows the
						// claim action.
						String statusText;
						if (status == 2) {
							statusText = Translator.translate(ctx, "red_packet_claimed_by_someone");
						} else if (status == 3) {
							statusText = Translator.translate(ctx, "red_packet_expired");
						} else {
							if (type == 2) {
								statusText = Translator.translate(ctx, "red_packet_lucky_type");
							} else if (type == 3) {
								statusText = Translator.translate(ctx, "red_packet_exclusive_type");
							} else {
								statusText = Translator.translate(ctx, "red_packet_claim_action");
							}
						}
						holder.unreadView.setText(statusText);
					}

					// 异步查询当前红包状态
					// 只有本地状态不是最终状态时才去查API
					boolean shouldQueryApi = (packetId != null && !packetId.isEmpty() && status != 2 && status != 3);
					// The server is asked only for packets that have an id and are not yet final,
					// so settled packets cost no network call.
					if (shouldQueryApi) {
						// A status change can be persisted only when the caller passes the Message
						// itself in the quoteMeta slot. Otherwise message is null and only the
						// view is updated.
						Message message = quoteMeta instanceof Message ? (Message) quoteMeta : null;
						queryRedPacketStatus(ctx, holder, packetId, currency, chatType, message);
					} else if (status == 2 || status == 3) {
						Log.d(LOG_TAG, "【红包】本地状态已是最终状态(" + status + ")，跳过API查询: packetId=" + packetId);
					}
				} catch (Exception e) {
					// Text is set only on the timeView here, so other views keep whatever they
					// held before the failure.
					Log.w(LOG_TAG, "解析红包消息失败: " + e.getMessage());
					holder.timeView.setText(Translator.translate(ctx, "red_packet_message"));
				}
				break;
			default:
				 // Unknown types render like plain text with emoji and a quote block.
				 SpannableString spandableDefalt = EmojiRenderer.render(ctx, msgText,
				 (int) 50f, (int) 50f, 0);
				 holder.timeView.setText(spandableDefalt);
				 bindQuote(ctx, holder, chatType, dialogId, quoteMeta);
				break;
		}
	}

	/**
	 * Fills the quote block under a message. divider, menuView and unreadView frame the quote, and
	 * avatarView and quotePlayIconView show its preview. Any exception hides the block instead of
	 * breaking the row.
	 */
	static void bindQuote(final Context ctx, final ChatListViewHolder holder, final int chatType, final String dialogId, final QuoteMeta quoteMeta) {
		try {

			// A missing quote or empty quoted content hides the divider and clears the text, which
			// also wipes leftovers on a reused row.
			if(quoteMeta == null || StringUtils.isEmpty(quoteMeta.getQuote_content())) {
				// 没有可用的quoteMeta时，隐藏引用区域
				holder.divider.setVisibility(View.GONE);
				holder.unreadView.setText(null);
				return;
			}

			holder.divider.setVisibility(View.VISIBLE);
			// 显示引用的消息时判断是否已被撤回掉
			if(quoteMeta.getQuote_status() == 1) {
				// Quote status 1 shows the revoked string and a default icon and hides the preview
				// area, then returns before any content parsing.
				String s = ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_revoked);
				holder.menuView.setVisibility(View.GONE);
				holder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_default);
				holder.unreadView.setText(s);
				return;
			}

			// 构造出显示用的被引用消息原文内容
			String originalText = MessageExt.parseMessageContentPreview(ctx,
					quoteMeta.getQuote_content(),
					quoteMeta.getQuote_type());
			// An empty preview falls back to the "unknown" quote string, so the block never shows
			// only a sender name.
			if(StringUtils.isEmpty(originalText))
				originalText = ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_unknow);

			// 构造出显示用的被引用消息发送方格式化名称
			String fromUserUid = quoteMeta.getQuote_sender_uid();
			// The sender name is resolved from chat type, dialog, uid and nickname. A non-empty
			// name becomes "Name: " and an empty one becomes "".
			String fromUserNickName = quoteMeta.getQuote_sender_nick();
			String quoteSenderTitle = QuoteResolver.resolveSenderName(ctx, chatType, dialogId, fromUserUid, fromUserNickName);
			if(!StringUtils.isEmpty(quoteSenderTitle)) {
				quoteSenderTitle += ": ";
			} else {
				quoteSenderTitle = "";
			}

			// Example: sender "Ann" and preview "hello" give "Ann: hello".
			String showTitle = quoteSenderTitle + originalText;

			// 取消该ImageView上尚未完成的图片加载
			com.bumptech.glide.Glide.with(ctx).clear(holder.avatarView);
			// Corner radius in dp used for quoted image and video thumbnails.
			final int        cornerDimension = 5;
			String           fn              = null;
			ContactMeta      cm              = null;
			FileMeta         vfm             = null;
			// Each quoted type sets preview visibility, icon and play icon itself, because the
			// same views are reused across rows.
			switch (quoteMeta.getQuote_type())
			{
				// Quoted images show only the sender prefix as text, since the thumbnail stands
				// for the content. The thumbnail loads from the local "th_" copy, with the default
				// quote icon as placeholder and error image.
				case 1: // 图片
					// 启用引用预览图标
					holder.menuView.setVisibility(View.VISIBLE);
					// 设置引用预览图标
					holder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_default);
					// 隐藏播放图标
					holder.quotePlayIconView.setVisibility(View.GONE);
					// 显示消息内容
					holder.unreadView.setText(quoteSenderTitle);
					// 构造缩略图
					fn = quoteMeta.getQuote_content();
					// With no file name, only the default icon set above remains.
					if(fn != null) {
						AvatarLoader.loadImageWithError(ctx
								, FileDownloader.getLocalPath(ctx, "th_" + fn, false), "th_" + fn, holder.avatarView, cornerDimension
								, R.drawable.chatting_msg_item_quote_default
								, R.drawable.chatting_msg_item_quote_default, false, false);
					}
					break;
				// Voice quotes show a fixed voice icon and the full preview text, with no
				// thumbnail to load.
				case 2: // 语音
					// 启用引用预览图标
					holder.menuView.setVisibility(View.VISIBLE);
					// 设置引用预览图标
					holder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_voice);
					// 隐藏播放图标
					holder.quotePlayIconView.setVisibility(View.GONE);
					// 显示消息内容
					holder.unreadView.setText(showTitle);
					break;
				// Both gift types hide the preview area and show only text.
				case 3:
				case 4: // 礼物
					holder.menuView.setVisibility(View.GONE);
					holder.unreadView.setText(showTitle);
					break;
				// 文件获取文件名
				case 5:
					// 启用引用预览图标
					holder.menuView.setVisibility(View.VISIBLE);
					// 隐藏播放图标
					holder.quotePlayIconView.setVisibility(View.GONE);
					// 显示消息内容
					String fileTitle = ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_filebad);
					// The file name is used only to pick the type icon. If the JSON does not
					// parse, the "bad file" string is passed instead.
					FileMeta fm = FileMeta.fromJSON(quoteMeta.getQuote_content());
					if(fm != null) {
						fileTitle = fm.getFileName();
					}
					// The text line uses the shared preview, not the file name read above.
					holder.unreadView.setText(showTitle);
					//设置显示图标
					holder.avatarView.setImageDrawable(ctx.getResources().getDrawable(FileSendHelper.getFileTypeIcon(fileTitle)));
					break;
				// Video quotes show a play overlay and a thumbnail found by the same name and MD5
				// lookup as video rows.
				case 6: // 短视频
					// 启用引用预览图标
					holder.menuView.setVisibility(View.VISIBLE);
					// 设置引用预览图标
					holder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_default);
					// 显示播放图标
					holder.quotePlayIconView.setVisibility(View.VISIBLE);
					holder.quotePlayIconView.setImageResource(R.drawable.chatting_msg_item_quote_shortvideo_play_icon);
					// 显示消息内容
					holder.unreadView.setText(quoteSenderTitle);
					// 构造缩略图
					vfm = FileMeta.fromJSON(quoteMeta.getQuote_content());
					if(vfm != null)
					{
						String vfn = vfm.getFileName();
						String vfmd5 = vfm.getFileMd5();

						String thumbnailName = FileCacheUtils.getThumbName(vfn);
						String thumbnailPath = FileCacheUtils.getThumbPath(ctx, thumbnailName, vfmd5);

						AvatarLoader.loadImageWithError(ctx, thumbnailPath, thumbnailName, holder.avatarView, cornerDimension, R.drawable.chatting_msg_item_quote_default, R.drawable.chatting_msg_item_quote_default, false, false);
					}
					break;
				// Contact quotes first show a formatted unknown-user text. If the card has a
				// nickname, that text is replaced with the preview plus the nickname, and the
				// avatar is loaded with 5 dp corners.
				case 7: // 名片
					// 启用引用预览图标
					holder.menuView.setVisibility(View.VISIBLE);
					// 设置引用预览图标
					holder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_default);
					// 隐藏播放图标
					holder.quotePlayIconView.setVisibility(View.GONE);
					// 显示消息内容
					holder.unreadView.setText(Translator.formatText(ctx, "chat_unknown_user_suffix", showTitle));
					cm = ContactMeta.fromJSON(quoteMeta.getQuote_content());
					if (cm != null){
						String userUid = cm.getUid();
						String userNickName = cm.getNickName();
						if(!StringUtils.isEmpty(userNickName))
							holder.unreadView.setText(showTitle+" "+userNickName);
						// 加载显示用户/群头像
						loadContactAvatar(ctx, cm.getType(), userUid, holder.avatarView, 5, R.drawable.chatting_msg_item_quote_default);
					}
					break;
				// Location quotes use a fixed location icon and no map image.
				case 8: // 位置
					// 启用引用预览图标
					holder.menuView.setVisibility(View.VISIBLE);
					// 隐藏播放图标
					holder.quotePlayIconView.setVisibility(View.GONE);
					// 设置引用预览图标
					holder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_location);
					// 显示消息内容
					holder.unreadView.setText(showTitle);
					break;
				// Quoted call records hide the preview area, show an unsupported notice and log a
				// warning.
				case 9:
					// 不支持引用实时语音视频聊天记录！
					holder.menuView.setVisibility(View.GONE);
					// 显示消息内容
					holder.unreadView.setText(ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_unsupported));
					Log.w(LOG_TAG, "不支持实时音视频聊天记录消息的引用和显示！");
					break;
				// Text and unknown types render the preview with emoji images at 50x50.
				default: {
					// 不显示引用预览图标
					holder.menuView.setVisibility(View.GONE);
					// 显示消息内容
					SpannableString spDefalt = EmojiRenderer.render(ctx, showTitle,
							(int) 50f, (int) 50f, 0);
					holder.unreadView.setText(spDefalt);
					break;
				}
			}
		} catch (Exception e) {
			// The catch hides the whole quote block, so a bad quote shows nothing rather than
			// half-filled views.
			holder.divider.setVisibility(View.GONE);
			holder.unreadView.setText(null);
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * Draws the currency badge for a red packet. avatarView is the icon, rootView the round
	 * background and nameView the letter. Each branch resets all three views because rows are
	 * reused across currencies.
	 */
	private static void applyRedPacketStyle(ChatListViewHolder holder, String currency, boolean isFinal, CurrencyTheme theme) {
		if (holder.avatarView != null) {
			// The code is upper-cased, so "usdt" and "USDT" take the same branch, and a null code
			// takes the default branch.
			String c = currency == null ? "" : currency.toUpperCase();

			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);

			// USDT uses a full-size image that fills its parent, and clears the circle and letter.
			if ("USDT".equals(c)) {
				holder.avatarView.setVisibility(View.VISIBLE);
				holder.avatarView.setImageResource(R.drawable.redpacket_icon_usdt);
				FrameLayout.LayoutParams usdtLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				holder.avatarView.setLayoutParams(usdtLp);
				holder.avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				if (holder.nameView != null) {
					holder.nameView.setVisibility(View.GONE);
				}
				if (holder.rootView != null) {
					holder.rootView.setBackground(null);
				}
			} else if ("HKD".equals(c)) {
				// HKD, TET and USD hide the icon and draw a colored circle with a white letter or
				// sign. Each uses a muted version of its color once the packet is final.
				holder.avatarView.setVisibility(View.GONE);
				circle.setColor(isFinal ? 0xFF8E6060 : 0xFFC62828);
				if (holder.rootView != null) holder.rootView.setBackground(circle);
				if (holder.nameView != null) { holder.nameView.setText("H"); holder.nameView.setTextColor(0xFFFFFFFF); holder.nameView.setVisibility(View.VISIBLE); }
			} else if ("TET".equals(c)) {
				holder.avatarView.setVisibility(View.GONE);
				circle.setColor(isFinal ? 0xFF5E827E : 0xFF26A69A);
				if (holder.rootView != null) holder.rootView.setBackground(circle);
				if (holder.nameView != null) { holder.nameView.setText("T"); holder.nameView.setTextColor(0xFFFFFFFF); holder.nameView.setVisibility(View.VISIBLE); }
			} else if ("USD".equals(c)) {
				holder.avatarView.setVisibility(View.GONE);
				circle.setColor(isFinal ? 0xFF4E6B51 : 0xFF2E7D32);
				if (holder.rootView != null) holder.rootView.setBackground(circle);
				if (holder.nameView != null) { holder.nameView.setText("$"); holder.nameView.setTextColor(0xFFFFFFFF); holder.nameView.setVisibility(View.VISIBLE); }
			} else {
				// Other currencies show the generic icon at 22 dp, centered on a gold circle that
				// turns muted once final.
				holder.avatarView.setVisibility(View.VISIBLE);
				holder.avatarView.setImageResource(R.drawable.redpacket_icon);
				// Converts dp to px with rounding: at density 3, 22 * 3 + 0.5 = 66.5, which
				// truncates to 66 px.
				int pxBg = (int) (22 * holder.avatarView.getResources().getDisplayMetrics().density + 0.5f);
				FrameLayout.LayoutParams defaultLp = new FrameLayout.LayoutParams(pxBg, pxBg);
				defaultLp.gravity = Gravity.CENTER;
				holder.avatarView.setLayoutParams(defaultLp);
				holder.avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				circle.setColor(isFinal ? 0xFFB8A070 : 0xFFFFD700);
				if (holder.rootView != null) holder.rootView.setBackground(circle);
				if (holder.nameView != null) holder.nameView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fetches a packet's live status off the main thread and applies it on the main thread. A
	 * final status is stored before the UI check, so it is saved even when the row now shows
	 * another message.
	 */
	private static void queryRedPacketStatus(final Context ctx, final ChatListViewHolder holder, final String packetId, final String currency, final int chatType, final Message message) {
		// Each call gets its own single-thread executor. shutdown at the end lets the queued task
		// run to completion and then lets the thread end.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Views may only be changed on the main thread, so results are posted through a handler on
		// the main looper.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		executor.execute(() -> {
			try {
				String token = TokenManager.getInstance().getAccessToken();
				DataFromServer response = HttpRestHelper.openRedPacket(packetId, token);
				// The UI is updated only when the call succeeds, returns a value, and that value
				// parses to JSON with code 0. Other responses are ignored without logging.
				if (response != null && response.isSuccess() && response.getReturnValue() != null) {
					JSONObject data = JSON.parseObject(response.getReturnValue().toString());
					if (data != null && data.getIntValue("code") == 0) {
						final int status = data.getIntValue("status");
						final int type = data.getIntValue("type");
						final String finalAmount = data.getString("amount");
						final String finalCurrencyFromServer = data.getString("currency");

						// Everything inside runs on the main thread after the network call
						// finishes.
						mainHandler.post(() -> {
							// 关键：如果返回的是最终状态（2或3），先持久化到本地message
							if ((status == 2 || status == 3) && message != null) {
								// Persistence comes before the view check so the database stays
								// current even if the row has been reused.
								persistRedPacketStatus(ctx, message, status, chatType);
							}

							try {
								// 检查view tag中的packet_id是否还是期望的packetId，
								// 防止view被回收复用后，旧的异步结果更新到别的消息上
								if (holder.timeView != null) {
									// A missing tag or a different packet id means the row now
									// belongs to another message, so nothing is drawn.
									Object tagPacketId = holder.timeView.getTag(R.id.tag_red_packet_id);
									if (tagPacketId == null || !packetId.equals(tagPacketId.toString())) {
										Log.d(LOG_TAG, "【红包】视图已被回收复用，跳过UI更新: 期望=" + packetId + ", 当前=" + tagPacketId);
										return;
									}
								}

								// The currency falls back from the server value to the value
								// passed in, then to USDT. A red packet with no currency field
								// therefore ends as USDT here.
								String effectiveCurrency = finalCurrencyFromServer;
								int effectiveStatus = status;
								String effectiveAmount = finalAmount;
								
								// 服务器未返回currency时，使用传入的，仍为null则默认USDT
								if (effectiveCurrency == null) {
									effectiveCurrency = (currency != null) ? currency : "USDT";
								}
								
								CurrencyTheme theme = CurrencyTheme.forCurrencyCode(effectiveCurrency);

								// 更新金额
								if (holder.subtitleView != null && effectiveAmount != null && !effectiveAmount.isEmpty()) {
									// An amount that does not parse leaves the previous amount
									// text and color untouched.
									try {
										double amount = Double.parseDouble(effectiveAmount);
										String amountDisplay;
										if (amount == (long) amount) {
											amountDisplay = String.format("%.0f", amount);
										} else {
											amountDisplay = String.format("%.2f", amount);
										}
										holder.subtitleView.setText(amountDisplay + " " + effectiveCurrency);
										int amountColor = (effectiveStatus == 2 || effectiveStatus == 3) ? theme.accentDarkColor : theme.accentColor;
										holder.subtitleView.setTextColor(amountColor);
									} catch (NumberFormatException e) {
										// 保持原有显示
									}
								}

								// 更新unreadView的状态文案
								if (holder.unreadView != null) {
									// Same status-then-type text rules as in bindMessageContent,
									// applied to the server's values.
									String statusText;
									if (effectiveStatus == 2) {
										statusText = Translator.translate(ctx, "red_packet_claimed_by_someone");
									} else if (effectiveStatus == 3) {
										statusText = Translator.translate(ctx, "red_packet_expired");
									} else {
										if (type == 2) {
											statusText = Translator.translate(ctx, "red_packet_lucky_type");
										} else if (type == 3) {
											statusText = Translator.translate(ctx, "red_packet_exclusive_type");
										} else {
											statusText = Translator.translate(ctx, "red_packet_claim_action");
										}
									}
									holder.unreadView.setText(statusText);
								}

								// 根据服务器返回的状态应用背景色
								boolean isStatusFinal = (effectiveStatus == 2 || effectiveStatus == 3);
								// Same gradient choice as the first bind, using the server status
								// to decide whether the packet is final.
								if (holder.contentContainer != null && holder.contentContainer.getContext() != null) {
									float cornerRadiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, holder.contentContainer.getContext().getResources().getDisplayMetrics());
									GradientDrawable contentBg = isStatusFinal 
										? CurrencyTheme.createPrimaryGradient(theme, cornerRadiusPx)
										: CurrencyTheme.createSecondaryGradient(theme, cornerRadiusPx);
									try {
										holder.contentContainer.setBackground(contentBg);
									} catch (Exception e) {
									}
								}
								
								// 根据状态应用币种样式
								applyRedPacketStyle(holder, effectiveCurrency, isStatusFinal, theme);
							} catch (Exception e) {
								Log.w(LOG_TAG, "更新红包UI失败: " + e.getMessage());
							}
						});
					}
				}
			} catch (Exception e) {
				Log.w(LOG_TAG, "查询红包状态失败: " + e.getMessage());
			}
		});
		// Does not stop the running task. It only stops the executor from accepting more work.
		executor.shutdown();
	}

	/**
	 * 将红包状态写入消息文本并持久化到本地数据库
	 */
	public static void persistRedPacketStatus(Context ctx, Message message, int status, int chatType) {
		// Without a message or its text there is nothing to rewrite. The in-memory text is updated
		// before the database, so the current view reflects the change even if the write fails.
		if (message == null || message.getText() == null) return;
		try {
			// 解析红包消息的TEXT
			JSONObject rpData = JSON.parseObject(message.getText());
			// Only the status field changes. All other JSON fields are written back as parsed.
			if (rpData != null) {
				// 更新status字段
				rpData.put("status", status);
				String updatedText = rpData.toJSONString();
				// The Message object is updated first, so later binds of the same object read the
				// new status and skip the status query.
				message.setText(updatedText);
				
				// 获取当前用户
				UserEntity currentUser = MyApplication.getInstance().getAppHelper().getCurrentUser();
				// Without a signed-in user with a uid, only the in-memory text changes.
				if (currentUser != null && currentUser.getUser_uid() != null) {
					String myUserId = currentUser.getUser_uid();
					// 使用Message的finger_print_of_protocal来更新数据库
					String fp = message.getFingerPrintOfProtocal();
					// The protocol fingerprint is the key for the database update, so a missing
					// fingerprint means no write.
					if (fp != null && !fp.isEmpty()) {
						// 根据chatType选择不同的store
						long updated = 0;
						// chatType 2 writes through GroupChatDao, and every other chat type goes
						// through MessageStore.
						if (chatType == 2) {
							// chatType为2时使用GroupChatDao
							GroupChatDao groupDao = GroupChatDao.getInstance(ctx);
							try {
								// Each store is opened just for this update and closed in finally,
								// and errors from close are ignored so they cannot hide the update
								// result.
								groupDao.open();
								// 仅更新TEXT字段
								updated = groupDao.updateMessageText(myUserId, fp, updatedText);
							} finally {
								try { groupDao.close(); } catch (Exception ignored) {}
							}
						} else {
							// 其它会话类型使用MessageStore
							MessageStore store = MessageStore.getInstance(ctx);
							try {
								store.open();
								// 仅更新TEXT字段
								updated = store.updateMessageText(myUserId, fp, updatedText);
							} finally {
								try { store.close(); } catch (Exception ignored) {}
							}
						}
						// A positive count means at least one row was updated. Zero means no row
						// matched the user and fingerprint.
						if (updated > 0) {
							Log.d(LOG_TAG, "【红包】状态已持久化到本地数据库: status=" + status + ", fp=" + fp);
						} else {
							Log.w(LOG_TAG, "【红包】状态持久化失败: fp=" + fp);
						}
					} else {
						Log.w(LOG_TAG, "【红包】保存状态失败：消息指纹码为空");
					}
				}
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "【红包】保存状态到本地失败: " + e.getMessage());
		}
	}

	/**
	 * Passes null text, so only visibility changes and the caption keeps its current text.
	 */
	static void setSendStatusVisible(View view, TextView extraText, boolean visible) {
		setSendStatusVisibleWithText(view, extraText, visible, null);
	}

	/**
	 * Shows or hides the status view. The caption is rewritten only for non-null text, so passing
	 * "" clears it while null leaves it untouched.
	 */
	static void setSendStatusVisibleWithText(View view, TextView extraText, boolean visible, String text) {
		if (view != null) {
			if (visible) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
		if (extraText != null && text != null) {
			extraText.setText(text);
		}
	}

	/**
	 * 加载资源图片，并以圆角方式显示
	 */
	private static void loadResourceImage(Context ctx, int resId, ImageView imageView) {
		// If the resource cannot be decoded, the view keeps its current image.
		Bitmap cacheBitmap = BitmapSaver.loadResourceBitmap(ctx, resId);
		if (cacheBitmap != null) {
			showRoundedBitmap(ctx, cacheBitmap, imageView);
		}
	}

	/**
	 * Standard look for chat pictures: 14 dp corners converted to pixels and a 1-pixel stroke in
	 * the white color resource.
	 */
	private static void showRoundedBitmap(Context ctx, Bitmap bm, ImageView imageView) {
		RoundedImageUtils.setRoundedImageBitmap(ctx
				, bm, imageView
				, WidgetUtils.dip2px(ctx, 14.0F)
				, 1, R.color.white);
	}
}
