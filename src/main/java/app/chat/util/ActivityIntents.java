/*
 * Builds the Intents that open the app's screens and reads their extras back on the receiving
 * side. Each create method either fills a new Intent with extras, mostly under keys wrapped in
 * double underscores, or delegates to a screen's own factory. The matching parse method reads the
 * same keys into a positional ArrayList or Object array, and callers must follow its index order.
 * Short overloads chain into a full variant that carries every option. A few builders also act on
 * the shared application helper, such as logging out.
 */
package app.chat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsatec.android.shortvideo.ShortVideoRecordActivity;
import com.selsatec.android.widget.CommonWebActivity2;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_friend.gift.GiftsHistoryActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallComeActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallOutActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.GetLocationActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.ViewLocationActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4Friend;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4Group;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4GroupMember;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4LatestChatting;
import com.selsatec.chat.logic.main.AddFriendFlutterActivity;
import com.selsatec.chat.logic.main.ChatInfoFlutterActivity;
import com.selsatec.chat.logic.main.ContactsFlutterActivity;
import com.selsatec.chat.logic.main.CreateGroupFlutterActivity;
import com.selsatec.chat.logic.main.ForwardTargetFlutterActivity;
import com.selsatec.chat.logic.main.FriendInfoFlutterActivity;
import com.selsatec.chat.logic.main.FriendRequestsFlutterActivity;
import com.selsatec.chat.logic.main.GroupInfoFlutterActivity;
import com.selsatec.chat.logic.main.GroupInviteFlutterActivity;
import com.selsatec.chat.logic.main.GroupsFlutterActivity;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.LoginFlutterActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.logic.profile.photo.PreviewAndUploadActivity;
import com.selsatec.chat.logic.profile.photo.ViewPhotoActivity;
import com.selsatec.chat.logic.profile.voice.PVoiceViewActivity;
import com.selsatec.chat.logic.qrcode.QRCodeGenerateActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.logic.register.ForgetPassWordActivity;
import com.selsatec.chat.logic.register.RegisterActivity;
import com.selsatec.chat.logic.register.RegisterSuccessActivity;
import com.selsatec.chat.logic.sns_friend.FindFriendResultActivity2;
import com.selsatec.chat.logic.sns_friend.FriendRemarkEditActivity;
import com.selsatec.chat.logic.sns_friend.FriendReqProcessActivity;
import com.selsatec.chat.logic.sns_friend.InviteFriendActivity;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;

import java.io.Serializable;
import java.util.ArrayList;

import chat.shortvideo.FileCacheUtils;
import factory.IntentFactory;

/**
 *	跳转用Intent的创建与解析工具方法。
 */
public abstract class ActivityIntents
{
	public static Intent createLogoutLoginIntent(Context context)
	{
		// The logout runs as soon as the Intent is built, before anything is started, so calling
		// this method alone ends the session even if the returned Intent is never launched.
		MyApplication.getInstance().getAppHelper().logout();
		return new Intent(context, LoginActivity.class);
	}
	
	/**
	 * The uid and manage flag are read back by parsePhotoArgs or parsePhotoViewerArgs, which use
	 * the same two keys and default the flag to false.
	 */
	public static Intent createPVoiceViewIntent(Context context, String photoOfuid, boolean canMgr)
	{
		Intent it = new Intent(context, PVoiceViewActivity.class);
		it.putExtra("__photoOfUid__", photoOfuid);
		it.putExtra("__canMgr__", canMgr);
		return it;
	}
	public static Intent createPhotosViewIntent(Context context, String photoOfuid, boolean canMgr)
	{
		// Uses the same two extras as the voice viewer, so the same parsers apply on the receiving
		// side.
		Intent it = new Intent(context, PhotosViewActivity.class);
		it.putExtra("__photoOfUid__", photoOfuid);
		it.putExtra("__canMgr__", canMgr);
		return it;
	}
	
	public static Intent createMainIntent(Context context) 
	{
		Intent it = new Intent(context, MainActivity.class);
		// With CLEAR_TOP, if the main screen is already in the task, the activities above it are
		// removed instead of a second copy being stacked; setFlags replaces any flags set earlier
		// on this Intent.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return it;
	}
	
	public static Intent createPreviewAndSendIntent(Context context, int imageWidth, String imageFile, String targetUid, int chatType)
	{
		// chatType is turned into its decimal string (2 becomes "2") to fit a String slot of the
		// shared factory; the two -1 arguments and the trailing nulls fill slots this caller
		// leaves unset.
		return IntentFactory.create(context, imageWidth, imageFile, PreviewAndSendActivity.class, -1, -1, targetUid, ""+chatType, null, null, null, null);
	}
	
	public static Intent createPreviewAndUploadIntent(Context context, int imageWidth, String imageFile, String targetUid)
	{
		// Same factory call as the send preview, but the chat-type slot is left null.
		return IntentFactory.create(context, imageWidth, imageFile, PreviewAndUploadActivity.class, -1, -1, targetUid, null, null, null, null, null);
	}
	
	public static Intent createJoinGroupQrIntent(Context context, String gid)
	{
		// Pairs the group id with the join-group scheme prefix, so the QR screen receives the
		// scheme and the id as separate extras.
		return ActivityIntents.createQRCodeGenerateIntent(context, "demoapp://join_group/", gid);
	}
	
	/**
	 * Scheme and value are stored under the keys that parseQrSchemeArgs and parseQrSchemeAndIdArgs
	 * read back, both returning them as [scheme, id].
	 */
	public static Intent createQRCodeGenerateIntent(Context context, String qrScheme, String qrValue)
	{
		Intent intent = new Intent(context, QRCodeGenerateActivity.class);
		intent.putExtra("__scheme__", qrScheme);
		intent.putExtra("__id__", qrValue);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static Intent createAddUserQrIntent(Context context)
	{
		// Returns null when no current user is set, so callers must check the result before
		// starting it.
		UserEntity currAccountUserInfo = MyApplication.getInstance().getAppHelper().getCurrentUser();
		if(currAccountUserInfo != null)
			return ActivityIntents.createQRCodeGenerateIntent(context, "demoapp://add_user/", currAccountUserInfo.getUser_uid());
		return null;
	}

	public static Intent createQRCodeScanIntent(Context context)
	{
		Intent intent = new Intent(context, QRCodeScanActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static Intent createRegisterIntent(Activity context)
	{		
		return new Intent(context, RegisterActivity.class);
	}
	
	public static Intent createRegisterSuccessIntent(Activity context, UserRegisterDTO urd)
	{
		Intent intent = new Intent(context, RegisterSuccessActivity.class);
		// The DTO travels as a Serializable extra, and getUserRegisterDto reads it back.
		intent.putExtra("__UserRegisterDTO__", urd);
		return intent;
	}
	
	public static Intent createShortVideoRecordIntent(Context context)
	{
		Intent intent = new Intent(context, ShortVideoRecordActivity.class);
		// The save directory is resolved when the Intent is built, using the short-video cache
		// helper, and is handed to the recorder as a String extra.
		intent.putExtra("__saveDir__", FileCacheUtils.getSaveDir());
		return intent;
	}
	
	/**
	 * Message is tested before String, so any Message goes to the message-forward screen. A null
	 * extraObj matches neither instanceof test and takes the generic branch.
	 */
	public static Intent createTargetChooseIntent(Context context, int supportedTargetSource
			, TargetSourceFilter4LatestChatting tsf4LatestChatting
			, TargetSourceFilter4Friend tsf4Friend
			, TargetSourceFilter4Group tsf4Group
			, TargetSourceFilter4GroupMember tsf4GroupMembers
			, Serializable extraObj
			, String gid)
	{
		//消息转发的特例
		if(extraObj instanceof Message)
		{
			return ForwardTargetFlutterActivity.createMessageIntent(context, (Message)extraObj, 0);
		}
		//图片转发的特例
		else if(extraObj instanceof String)
		{
			// A String extraObj is routed to the image-forward screen. On both special branches,
			// supportedTargetSource, the four filters and gid are not passed on.
			return ForwardTargetFlutterActivity.createImageIntent(context, (String)extraObj);
		}
		else
		{
			// On the generic path the source mask is always put, but filters, extraObj and gid are
			// added only when non-null, so parseTargetChooseArgs returns null in those positions.
			Intent intent = new Intent(context, TargetChooseActivity.class);
			intent.putExtra("__supportedTargetSource__", supportedTargetSource);
			if(tsf4LatestChatting != null)
				intent.putExtra("__targetSourceFilterLatestChatting__", tsf4LatestChatting);
			if(tsf4Friend != null)
				intent.putExtra("__targetSourceFilterFriend__", tsf4Friend);
			if(tsf4Group != null)
				intent.putExtra("__targetSourceFilterGroup__", tsf4Group);
			if(tsf4GroupMembers != null)
				intent.putExtra("__targetSourceFilterGroupMembers__", tsf4GroupMembers);
			if(extraObj != null)
				intent.putExtra("__extraObj__", extraObj);
			if(gid != null)
				intent.putExtra("__gid__", gid);
			return intent;
		}
	}
	
	public static Intent createTempChattingIntent(Context context, String fromUid, String fromNickName)
	{
		// Delegates with a friend limit of 0; the next overload then sets CLEAR_TOP.
		return ActivityIntents.createTempChattingWithLimitIntent(context, fromUid, fromNickName, 0);
	}
	public static Intent createTempChattingWithLimitIntent(Context context, String fromUid, String fromNickName, int maxFriendNum)
	{
		return ActivityIntents.createTempChattingFullIntent(context, fromUid, fromNickName, maxFriendNum, true);
	}
	/**
	 * Passing false for setClearTopExFlag keeps the default launch flags; the shorter overloads
	 * always pass true.
	 */
	public static Intent createTempChattingFullIntent(Context context, String fromUid, String fromNickName
			, int maxFriendNum, boolean setClearTopExFlag)
	{
		Intent intent = new Intent(context, TempChattingActivity.class);
		intent.putExtra("__fromUserUid__", fromUid);
		intent.putExtra("__fromUserNickName__", fromNickName);
		intent.putExtra("__maxFriend__", maxFriendNum);
		if(setClearTopExFlag)
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static Intent createFriendRequestsIntent(Context context)
	{
		return FriendRequestsFlutterActivity.createIntent(context);
	}

	public static Intent createVideoCallComeIntent(Context context, String friendUidForInit)
	{
		Intent intent = new Intent(context, VideoCallComeActivity.class);
		// The uid extra is added only when non-null, so getFriendUidForInit returns null on the
		// called side when none was given.
		if(friendUidForInit != null)
			intent.putExtra("__friendUIDForInit__", friendUidForInit);
		return intent;
	}
	
	public static Intent createVideoCallOutIntent(Context context, String friendUidForInit)
	{
		Intent intent = new Intent(context, VideoCallOutActivity.class);
		// Same uid handling as the incoming-call Intent; either getFriendUidForInit or
		// getFriendUidForInitValue reads it, since both use the same key.
		if(friendUidForInit != null)
			intent.putExtra("__friendUIDForInit__", friendUidForInit);
		return intent;
	}
	
	public static Intent createViewLocationIntent(Context context, LocationMeta locationMeta)
	{
		Intent intent = new Intent(context, ViewLocationActivity.class);
		// Read back as the single element of parseLocationMetaArgs.
		intent.putExtra("__locationMeta__", locationMeta);
		return intent;
	}
	
	public static Intent createViewPhotoIntent(Context context, int imageWidth, String imageFile, String targetUid, boolean canRemove,String senderId,String showName)
	{
		// canRemove is encoded into a String slot as "1" or "0", and senderId and showName fill
		// the next two slots of the shared factory.
		return IntentFactory.create(context, imageWidth, imageFile, ViewPhotoActivity.class, -1, -1, targetUid, (canRemove?"1":"0"), senderId, showName, null, null);
	}

	/**
	 * Returns [gid, gname] as written by createGroupChattingFullIntent; both come back through
	 * getSerializableExtra, so callers cast them to String.
	 */
	public static ArrayList parseGroupChattingArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getSerializableExtra("__gid__"));
		params.add(intent.getSerializableExtra("__gname__"));
	   return  params;
	}


	/**
	 * Returns [name, dir, md5, length, canDownload] in the put order of createBigFileViewerIntent;
	 * a missing length reads as 0L and a missing flag as false.
	 */
	public static ArrayList parseBigFileViewerArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getSerializableExtra("__fileName__"));
		params.add(intent.getSerializableExtra("__fileDir__"));
		params.add(intent.getSerializableExtra("__fileMd5__"));
		params.add(intent.getLongExtra("__fileLength__",0L));
		params.add(intent.getBooleanExtra("__canDownload__",false));
	   return  params;
	}


	/**
	 * Returns [uid, nickname]; each entry is null when its extra is absent.
	 */
	public static ArrayList parseUidNicknameArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getStringExtra("__uid__"));
		params.add(intent.getStringExtra("__nickname__"));
	   return  params;
	}


	/**
	 * Returns [friend uid, incoming-voice flag, call time] in the order
	 * createFriendChattingFullIntent writes them; the uid is stored as a String but read through
	 * getSerializableExtra, and the flag and time default to false and 0L.
	 */
	public static ArrayList parseFriendChattingArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getSerializableExtra("__selected$friend__"));
		params.add(intent.getBooleanExtra("__startupRealTimeVoiceBeCallingForInit__",false));
		params.add(intent.getLongExtra("__startupRealTimeVoiceBeCallingTimeForInit__",0L));
	   return  params;
	}


	public static Intent createBigFileViewerIntent(Context context, String fileName, String fileDir, String fileMd5,  long fileLength, boolean canDownload)
	{
	   Intent mIntent = new Intent(context, BigFileViewerActivity.class);

		//Set解析
		mIntent.putExtra("__fileName__", fileName);
		mIntent.putExtra("__fileDir__", fileDir);
		mIntent.putExtra("__fileMd5__", fileMd5);
		mIntent.putExtra("__fileLength__", fileLength);
		mIntent.putExtra("__canDownload__", canDownload);
	   return mIntent;
	}

	/**
	 * Returns [url, title, forSafe]. forSafe was put as a boolean, so element 2 comes back as a
	 * boxed Boolean, or null when absent rather than false.
	 */
	public static ArrayList parseCommonWebArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getSerializableExtra("__url__"));
		params.add(intent.getSerializableExtra("__title__"));
		params.add(intent.getSerializableExtra("__for_safe__"));
	   return  params;
	}


	public static Intent createChatInfoIntent(Context context, String name, String id)
	{
	   return ChatInfoFlutterActivity.newIntent(context, name, id);
	}

	/**
	 * Single-element list holding the serialized user under the key that
	 * createFriendReqProcessIntent writes.
	 */
	public static ArrayList parseFriendEntityArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getSerializableExtra("__friendInfo__"));
	   return  params;
	}


	public static Intent createFriendChattingIntent(Context context, String friendUIDForInit)
	{
	   // Opens the chat without an incoming voice call (flag false, time 0) and with CLEAR_TOP
	   // set.
	   return ActivityIntents.createFriendChattingFullIntent(context,friendUIDForInit
   ,false
   ,0
   						,true);
	}

	/**
	 * Returns [onlineStatus, male] as the Strings written by createFindFriendResultIntent.
	 */
	public static ArrayList parseFindFriendResultArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getSerializableExtra("__onlineStatus__"));
		params.add(intent.getSerializableExtra("__male__"));
	   return  params;
	}


	public static Intent createFriendChattingWithVoiceIntent(Context context, String friendUIDForInit, boolean startupRealTimeVoiceBeCallingForInit, long startupRealTimeVoiceBeCallingTimeForInit)
	{
	   // Carries the caller's being-called flag and time into the full variant; CLEAR_TOP is set,
	   // so activities above an existing chat screen are cleared.
	   return ActivityIntents.createFriendChattingFullIntent(context,friendUIDForInit
   ,startupRealTimeVoiceBeCallingForInit
   ,startupRealTimeVoiceBeCallingTimeForInit
   						,true);
	}

	/**
	 * Reads the friend uid written by createFriendRemarkEditIntent.
	 */
	public static ArrayList parseFriendUidArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getSerializableExtra("__friend_uid__"));
	   return  params;
	}


	public static Intent createFriendChattingFullIntent(Context context, String friendUIDForInit, boolean startupRealTimeVoiceBeCallingForInit, long startupRealTimeVoiceBeCallingTimeForInit, boolean setClearTopExFlag)
	{
	   Intent mIntent = new Intent(context, FriendChattingActivity.class);

		//Set解析
		mIntent.putExtra("__selected$friend__", friendUIDForInit);
		mIntent.putExtra("__startupRealTimeVoiceBeCallingForInit__", startupRealTimeVoiceBeCallingForInit);
		mIntent.putExtra("__startupRealTimeVoiceBeCallingTimeForInit__", startupRealTimeVoiceBeCallingTimeForInit);
	   
// Flags are replaced only when requested; otherwise the Intent keeps its default launch behaviour.
if(setClearTopExFlag)
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	   return mIntent;
	}

	/**
	 * Reads the same key as parseFriendEntityArgs.
	 */
	public static ArrayList parseFriendRequestArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getSerializableExtra("__friendInfo__"));
	   return  params;
	}


	public static Intent createCommonWebIntent(Activity context, String url, String title, boolean forsafe)
	{
	   Intent mIntent = new Intent(context, CommonWebActivity2.class);

		//Set解析
		mIntent.putExtra("__url__", url);
		mIntent.putExtra("__title__", title);
		// forsafe is stored as a primitive boolean; see parseCommonWebArgs for how it comes back.
		mIntent.putExtra("__for_safe__", forsafe);
	   return mIntent;
	}

	/**
	 * 加群页的参数：[0] 分享码（群id_分享者uid）.
	 */
	public static ArrayList parseJoinGroupArgs(Intent intent)
	{
		// The shared code is returned as one string and is not split here.
		ArrayList l = new ArrayList();
		l.add(intent.getStringExtra("__sharedCode__"));
		return l;
	}

	/**
	 * Returns [local uid, gift ident], matching createGiftsHistoryIntent.
	 */
	public static ArrayList parseGiftsHistoryArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getStringExtra("__local_uid__"));
		params.add(intent.getStringExtra("__gift_ident__"));
	   return  params;
	}


	public static Intent createLoginFlutterIntent(Context context)
	{
		// Like createLogoutLoginIntent, this logs out as a side effect before the Flutter login
		// Intent is created.
		MyApplication.getInstance().getAppHelper().logout();
		return LoginFlutterActivity.createIntent(context);
	}

	/**
	 * Single-element list holding the serialized group object.
	 */
	public static ArrayList parseGroupInfoArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getSerializableExtra("__groupInfo__"));
	   return  params;
	}


	public static Intent createAddFriendIntent(Activity context)
	{
	   return AddFriendFlutterActivity.createIntent(context);
	}

	/**
	 * Returns [usedFor, gid, isGroupOwner, defaultSelectedUid, noAddFriend]. usedFor defaults to
	 * -1 and both flags to false, so a missing usedFor is distinct from the 0 that
	 * createGroupMemberFullIntent routes to group creation.
	 */
	public static ArrayList parseGroupMemberArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getIntExtra("__usedFor__", -1));
		params.add(intent.getStringExtra("__gid__"));
		params.add(intent.getBooleanExtra("__isGroupOwner__",false));
		params.add(intent.getStringExtra("__defaultSelectedUid__"));
		params.add(intent.getBooleanExtra("__noAddFriend__",false));
	   return  params;
	}


	public static Intent createForgetPasswordIntent(Context context)
	{
	   return new Intent(context, ForgetPassWordActivity.class);
	}

	/**
	 * Returns {groupId, memberCount}; a missing count reads as 10.
	 */
	public static Object[] parseGroupIdAndCount(Intent intent)
	{
	   //Get解析


	   return new Object[]{
	intent.getStringExtra("__group_id__")
	,intent.getIntExtra("__member_count__",10)
	};
	}


	public static Intent createFriendInfoIntent(Context context, UserEntity info)
	{
	   Intent it = FriendInfoFlutterActivity.createIntent(context, info);
		 // setFlags replaces any flags the Flutter factory set with CLEAR_TOP alone.
		 it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   return it;
	}

	public static ArrayList parseGoHomeArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   // A missing extra reads as true, not false.
	   params.add(intent.getBooleanExtra("__goHomeOnBackPressed__",true));
	   return  params;
	}


	public static Intent createFindFriendResultIntent(Activity context, String onlineStatus, String male)
	{
	   Intent mIntent = new Intent(context, FindFriendResultActivity2.class);

		//Set解析
		mIntent.putExtra("__onlineStatus__", onlineStatus);
		mIntent.putExtra("__male__", male);
	   return mIntent;
	}

	public static ArrayList parseJiaochengArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   // These keys are plain names without the double underscores used elsewhere, so writers must
	   // use them exactly; finish_action defaults to -1 and isJiaocheng to false.
	   params.add(intent.getIntExtra("finish_action",-1));
		params.add(intent.getBooleanExtra("isJiaocheng",false));
	   return  params;
	}


	public static Intent createContactsIntent(Context context)
	{
	   return ContactsFlutterActivity.createIntent(context);
	}

	/**
	 * Returns the address put by createInviteFriendByMailIntent, or null when the screen was
	 * opened through createInviteFriendIntent.
	 */
	public static String getSendToMail(Intent intent)
	{
	   //解析get
	   return intent.getStringExtra("__sendToMail__");
	}

	public static ArrayList parseQrArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   // Returns [qr value, joinBy], with joinBy defaulting to 0.
	   params.add(intent.getStringExtra("__qrv__"));
		params.add(intent.getIntExtra("__join_by__",0));
	   return  params;
	}


	public static Intent createFriendRemarkEditIntent(Context context, String friendUid)
	{
	   Intent mIntent = new Intent(context, FriendRemarkEditActivity.class);

		//Set解析
		mIntent.putExtra("__friend_uid__", friendUid);
	   return mIntent;
	}

	public static ArrayList parseQrSchemeArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   // Returns [scheme, id] as written by createQRCodeGenerateIntent.
	   params.add(intent.getStringExtra("__scheme__"));
		params.add(intent.getStringExtra("__id__"));
	   return  params;
	}


	public static Intent createFriendReqProcessIntent(Context context, UserEntity friendInfo)
	{
	   Intent intent = new Intent(context, FriendReqProcessActivity.class);
		// The UserEntity is stored as a Serializable under the key that parseFriendRequestArgs and
		// parseFriendEntityArgs read.
		intent.putExtra("__friendInfo__", friendInfo);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   return intent;
	}

	public static ArrayList parseLoginArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   // Returns [uid or email, password] in the order createLoginIntent writes them; each entry
	   // is null when absent.
	   params.add(intent.getSerializableExtra("__loginUidOrEmail__"));
		params.add(intent.getSerializableExtra("__loginPassword__"));
	   return  params;
	}


	public static Intent createGetLocationIntent(Activity context)
	{
	   return new Intent(context, GetLocationActivity.class);
	}

	public static ArrayList parsePhotoArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getStringExtra("__photoOfUid__"));
		params.add(intent.getBooleanExtra("__canMgr__",false));
	   return  params;
	}


	public static Intent createGiftsHistoryIntent(Activity context, String localUserUid, String giftIdent)
	{
	   Intent mIntent = new Intent(context, GiftsHistoryActivity.class);

		//Set解析
		mIntent.putExtra("__local_uid__", localUserUid);
		mIntent.putExtra("__gift_ident__", giftIdent);
	   return mIntent;
	}

	public static ArrayList parsePhotoViewerArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getStringExtra("__photoOfUid__"));
		// Same keys and defaults as parsePhotoArgs.
		params.add(intent.getBooleanExtra("__canMgr__",false));
	   return  params;
	}


	public static Intent createGroupChattingIntent(Context context, String gid, String gname)
	{
	   // Always sets CLEAR_TOP; the notification helper builds its group-chat Intents through this
	   // overload.
	   return ActivityIntents.createGroupChattingFullIntent(context,gid
   ,gname
   						,true);
	}

	public static ArrayList parseQrSchemeAndIdArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   // Reads the same two keys as parseQrSchemeArgs.
	   params.add(intent.getStringExtra("__scheme__"));
		params.add(intent.getStringExtra("__id__"));
	   return  params;
	}


	public static Intent createGroupChattingFullIntent(Context context, String gid, String gname, boolean setClearTopExFlag)
	{
	   Intent mIntent = new Intent(context, GroupChattingActivity.class);

		//Set解析
		mIntent.putExtra("__gid__", gid);
		mIntent.putExtra("__gname__", gname);
	   
if(setClearTopExFlag)
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	   return mIntent;
	}

	public static Object[] parsePacketIdArgs(Intent intent)
	{
	   //Get解析


	   return new Object[]{
	intent.getStringExtra("__packet_id__")
	};
	}


	public static Intent createGroupInfoIntent(Context context, GroupEntity groupInfo)
	{
	   return GroupInfoFlutterActivity.createIntent(context, groupInfo);
	}

	public static Object[] parseChatTargetArgs(Intent intent)
	{
	   //Get解析


	   return new Object[]{
	intent.getStringExtra("__to_id__")
	,intent.getIntExtra("__chat_type__",0)
	};
	}


	public static Intent createGroupMemberIntent(Context context, int usedFor, String gid, boolean isGroupOwner, String defaultSelectedUid)
	{
	   // Passes noAddFriend as false.
	   return ActivityIntents.createGroupMemberFullIntent(context,usedFor
											,gid
								,isGroupOwner
								,defaultSelectedUid
   ,false
   						);
	}

	public static UserRegisterDTO getUserRegisterDto(Intent intent)
	{
	   // The cast throws ClassCastException if the extra holds another type; when the extra is
	   // absent, null passes through.
	   return (UserRegisterDTO) intent.getSerializableExtra("__UserRegisterDTO__");
	}


	public static Intent createGroupMemberFullIntent(Context context, int usedFor, String gid, boolean isGroupOwner, String defaultSelectedUid, boolean noAddFriend)
	{
	   // usedFor 为 0 时走建群页面
	   if(usedFor == 0) {
            // When usedFor is 0, only defaultSelectedUid reaches the create-group screen; gid,
            // isGroupOwner and noAddFriend are not passed.
            return CreateGroupFlutterActivity.createIntentWithDefaultUid(context, defaultSelectedUid);
	} else {
            // Any other usedFor value, negatives included, opens the member list with all five
            // extras, which parseGroupMemberArgs reads back in the same order.
            Intent mIntent = new Intent(context, GroupMemberActivity.class);

		//Set解析
		mIntent.putExtra("__usedFor__", usedFor);
		mIntent.putExtra("__gid__", gid);
		mIntent.putExtra("__isGroupOwner__", isGroupOwner);
		mIntent.putExtra("__defaultSelectedUid__", defaultSelectedUid);
		mIntent.putExtra("__noAddFriend__", noAddFriend);
		return mIntent;
	}
	}

	public static ArrayList parseTargetChooseArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   // Returns seven entries in put order: the source mask (-1 if absent), four filters,
	   // extraObj and gid; an entry whose builder argument was null comes back null.
	   params.add(intent.getIntExtra("__supportedTargetSource__", -1));
		params.add(intent.getSerializableExtra("__targetSourceFilterLatestChatting__"));
		params.add(intent.getSerializableExtra("__targetSourceFilterFriend__"));
		params.add(intent.getSerializableExtra("__targetSourceFilterGroup__"));
		params.add(intent.getSerializableExtra("__targetSourceFilterGroupMembers__"));
		params.add(intent.getSerializableExtra("__extraObj__"));
		params.add(intent.getSerializableExtra("__gid__"));
	   return  params;
	}


	public static Intent createGroupsIntent(Context context, boolean choose)
	{
	   return GroupsFlutterActivity.createIntent(context);
	}

	public static ArrayList parseTempChattingArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   // Returns [uid, nickname, maxFriend] as written by createTempChattingFullIntent; a missing
	   // limit reads as 0.
	   params.add(intent.getSerializableExtra("__fromUserUid__"));
		params.add(intent.getSerializableExtra("__fromUserNickName__"));
		params.add(intent.getIntExtra("__maxFriend__",0));
	   return  params;
	}


	public static Intent createInviteFriendIntent(Activity context)
	{
	   return new Intent(context, InviteFriendActivity.class);
	}

	public static String getFriendUidForInit(Intent intent)
	{
	   //解析get
	   return intent.getStringExtra("__friendUIDForInit__");
	}


	public static Intent createInviteFriendByMailIntent(Activity context, String sendToMail)
	{
	   // Same target screen as createInviteFriendIntent; getSendToMail returns this address, and
	   // returns null for the plain overload.
	   Intent mIntent = new Intent(context, InviteFriendActivity.class);

		//Set解析
		mIntent.putExtra("__sendToMail__", sendToMail);
	   return mIntent;
	}

	public static String getFriendUidForInitValue(Intent intent)
	{
	   //解析get
	   return intent.getStringExtra("__friendUIDForInit__");
	}


	public static Intent createGroupInviteIntent(Context context, String gid, int joinBy)
	{
	   return GroupInviteFlutterActivity.newQrcodeIntent(context, gid, joinBy);
	}

	public static ArrayList parseLocationMetaArgs(Intent intent)
	{
	   //Get解析


	   ArrayList params = new ArrayList();
	   params.add(intent.getSerializableExtra("__locationMeta__"));
	   return  params;
	}


	public static Intent createLoginIntent(Activity context, String loginUidOrEmail, String loginPassword)
	{
	   Intent mIntent = new Intent(context, LoginActivity.class);

		//Set解析
		mIntent.putExtra("__loginUidOrEmail__", loginUidOrEmail);
		mIntent.putExtra("__loginPassword__", loginPassword);
	   return mIntent;
	}

}
