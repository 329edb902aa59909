/*
 * Builds Message entities for chat traffic and turns stored message content back into short
 * display text, keyed on one set of integer type codes (0 text through 11 meeting, 90 system, 91
 * revoke). Incoming data enters through prepareChatMessageData_incoming, which parses the meta
 * JSON for rich types and hands the result to one of the INCOME factories. The OUTGO factories
 * stamp the logged-in user as sender and attach the protocol fingerprint. For display,
 * parseMessageContentPreview switches on the same codes: system text goes through a chain of
 * pattern matchers that rebuild localized strings, and revoke content goes through the revoke
 * preview. Everything is static and no mutable state is shared between calls.
 */
package com.selsatec.chat.logic.chat_root.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.upload.UploadPaths;

import chat.shortvideo.FileCacheUtils;

import app.sleeptimer.AudioDuration;

import session.SessionManager;

import app.chat.util.Translator;
import app.chat.util.CommonUtils;

import util.StringUtils;

/**
 * 消息数据对象工厂：负责创建聊天消息实体。
 * 支持入站(INCOME)与出站(OUTGO)两种路径 + 富媒体消息的meta包装。
 */
public class MessageExt {

	///////////////////////////////////////////////////// incoming message 入站方法 
	// 入站：静态工厂方法 — 不同类型的消息 (文本/图片/视频/文件/位置/名片) ///////////////////////////////////////////////////////////////////////////////////
	public static Message createChatMsgEntity_INCOME_TEXT(String from, String to, String content, long timestamp)
	{
		// A timestamp of zero or less means none was supplied, so the current time is used
		// instead; every INCOME factory and the fallbacks in prepareChatMessageData_incoming apply
		// this same rule.
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, content, 0);
	}
	public static Message createChatMsgEntity_INCOME_IMAGE(String from, String to, String content, long timestamp)
	{
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, content, 1);
	}
	public static Message createChatMsgEntity_INCOME_VOICE(String from, String to, String content, long timestamp)
	{
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, content, 2);
	}
	public static Message createChatMsgEntity_INCOME_GIFT$FOR$SEND(String from, String to, String content, long timestamp)
	{
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, content, 3);
	}
	public static Message createChatMsgEntity_INCOME_GIFT$FOR$GET(String from, String to, String content, long timestamp)
	{
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, content, 4);
	}
	public static Message createChatMsgEntity_INCOME_FILE(String from, String to, FileMeta fm, long timestamp)
	{
		// The local path is built from the upload directory plus only the last name component, so
		// a sender-supplied name such as "a/b/report.pdf" is stored as "report.pdf" under that
		// directory.
		String filePath = UploadPaths.getUploadDirPathSlash()+localFileName(fm.getFileName());
		// Whatever setFilePath returns is what Gson serializes, so the stored content carries the
		// rewritten local path rather than the sender's original value.
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, new Gson().toJson(fm.setFilePath(filePath)), 5);
	}
	public static Message createChatMsgEntity_INCOME_SHORTVIDEO(String from, String to, FileMeta fm, long timestamp)
	{
		// Short videos use the same rule as files but are placed under the short-video cache
		// directory instead of the upload directory.
		String filePath = FileCacheUtils.getCacheDirPath()+localFileName(fm.getFileName());
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, new Gson().toJson(fm.setFilePath(filePath)), 6);
	}
	private static String localFileName(String fileName)
	{
		// String.valueOf turns a null name into the text "null"; File.getName then drops every
		// directory part and keeps only the final component.
		String name = new File(String.valueOf(fileName)).getName();
		// A final component of "." or ".." would point at the directory itself or its parent once
		// appended, so it is prefixed to become "_." or "_..".
		return ".".equals(name) || "..".equals(name) ? "_" + name : name;
	}
	public static Message createChatMsgEntity_INCOME_LOCATION(String from, String to, LocationMeta lm, long timestamp)
	{
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, new Gson().toJson(lm), 8);
	}
	public static Message createChatMsgEntity_INCOME_CONTACT(String from, String to, ContactMeta cm, long timestamp)
	{
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, new Gson().toJson(cm), 7);
	}
	public static Message createChatMsgEntity_INCOME_VOIPRECORD(String from, String to, VoipRecordMeta vm, long timestamp)
	{
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, new Gson().toJson(vm), 9);
	}
	public static Message createChatMsgEntity_INCOME_REVOKE(String from, String content, long timestamp)
	{
		// Revoke and system messages carry no recipient, so the to-field is always the empty
		// string here.
		return new Message(from, "", timestamp<=0?CommonUtils.getCurrentTime():timestamp, content, 91);
	}
	public static Message createChatMsgEntity_INCOME_SYSTEAMINFO(String from, String content, long timestamp)
	{
		return new Message(from, "", timestamp<=0?CommonUtils.getCurrentTime():timestamp, content, 90);
	}
	public static Message createChatMsgEntity_INCOME_REDPACKET(String from, String to, String content, long timestamp)
	{
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, content, 10);
	}
	public static Message createChatMsgEntity_INCOME_MEETING(String from, String to, String content, long timestamp)
	{
		return new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, content, 11);
	}

	////////////////////////////////////////////////// outgoing message 出站方法
	// 出站：静态工厂方法 — 创建发送消息 (设置 fingerPrint) ///////////////////////////////////////////////////////////////////////////////////
	public static Message createChatMsgEntity_OUTGO_TEXT(String content, String fingerPrint)
	{
		// Outgoing messages always use the logged-in user's id as sender, the literal "我" as the
		// second argument, and the current time, because no timestamp is accepted. The fingerprint
		// is set after construction.
		Message msgEntity = new Message(SessionManager.getInstance().getLoginUserId(), "我", CommonUtils.getCurrentTime(), content, 0);
		msgEntity.setFingerPrintOfProtocal(fingerPrint);
		return msgEntity;
	}
	public static Message createChatMsgEntity_OUTGO_IMAGE(String content, String fingerPrint)
	{
		// Image, voice, file and short-video builders pass an extra trailing 1 to the constructor,
		// which the text, gift, location, contact, VoIP and meeting builders leave out.
		Message msgEntity = new Message(SessionManager.getInstance().getLoginUserId(), "我", CommonUtils.getCurrentTime(), content, 1, 1);
		msgEntity.setFingerPrintOfProtocal(fingerPrint);
		return msgEntity;
	}
	public static Message createChatMsgEntity_OUTGO_VOICE(String content, String fingerPrint)
	{
		Message msgEntity = new Message(SessionManager.getInstance().getLoginUserId(), "我", CommonUtils.getCurrentTime(), content, 2, 1);
		msgEntity.setFingerPrintOfProtocal(fingerPrint);
		return msgEntity;
	}
	public static Message createChatMsgEntity_OUTGO_FILE(FileMeta fm, String fingerPrint)
	{
		Message msgEntity = new Message(SessionManager.getInstance().getLoginUserId(), "我", CommonUtils.getCurrentTime(), new Gson().toJson(fm),5, 1);
		msgEntity.setFingerPrintOfProtocal(fingerPrint);
		return msgEntity;
	}
	public static Message createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta fm, String fingerPrint)
	{
		Message msgEntity = new Message(SessionManager.getInstance().getLoginUserId(), "我", CommonUtils.getCurrentTime(), new Gson().toJson(fm),6, 1);
		msgEntity.setFingerPrintOfProtocal(fingerPrint);
		return msgEntity;
	}
	public static Message createChatMsgEntity_OUTGO_LOCATION(LocationMeta lm, String fingerPrint)
	{
		Message msgEntity = new Message(SessionManager.getInstance().getLoginUserId(), "我", CommonUtils.getCurrentTime(), new Gson().toJson(lm),8);
		msgEntity.setFingerPrintOfProtocal(fingerPrint);
		return msgEntity;
	}
	public static Message createChatMsgEntity_OUTGO_CONTACT(ContactMeta cm, String fingerPrint)
	{
		Message msgEntity = new Message(SessionManager.getInstance().getLoginUserId(), "我", CommonUtils.getCurrentTime(), new Gson().toJson(cm),7);
		msgEntity.setFingerPrintOfProtocal(fingerPrint);
		return msgEntity;
	}
	public static Message createChatMsgEntity_OUTGO_VOIPRECORD(VoipRecordMeta vm, String fingerPrint)
	{
		// This is the only builder that reads the user id through getLoginSession() rather than
		// directly from the SessionManager instance.
		Message msgEntity = new Message(SessionManager.getInstance().getLoginSession().getLoginUserId(), "我", CommonUtils.getCurrentTime(), new Gson().toJson(vm),9);
		msgEntity.setFingerPrintOfProtocal(fingerPrint);
		return msgEntity;
	}
	public static Message createChatMsgEntity_OUTGO_GIFT$FOR$SEND(String content, String fingerPrint)
	{
		Message msgEntity = new Message(SessionManager.getInstance().getLoginUserId(), "我", CommonUtils.getCurrentTime(), content, 3);
		msgEntity.setFingerPrintOfProtocal(fingerPrint);
		return msgEntity;
	}	
	public static Message createChatMsgEntity_OUTGO_GIFT$FOR$GET(String content, String fingerPrint)
	{
		Message msgEntity = new Message(SessionManager.getInstance().getLoginUserId(), "我", CommonUtils.getCurrentTime(), content, 4);
		msgEntity.setFingerPrintOfProtocal(fingerPrint);
		return msgEntity;
	}	
	public static Message createChatMsgEntity_OUTGO_MEETING(String content, String fingerPrint)
	{
		Message msgEntity = new Message(SessionManager.getInstance().getLoginUserId(), "我", CommonUtils.getCurrentTime(), content, 11);
		msgEntity.setFingerPrintOfProtocal(fingerPrint);
		return msgEntity;
	}

	////////////////////////////////////////////////// 消息快照/预览方法
	/**
	 * 获取撤回消息的预览文本（操作者 + 被撤回消息的所属者）。
	 */
	public static String getMessageContentPreviewForRevoked(Context context, RevokedMeta meta)
	{
		// Without a context nothing can be translated, so the result is an empty string, not the
		// default text.
		if(context == null)
			return "";

		// The default text is looked up before the null check on meta because it is the whole
		// result when meta is missing.
		String defaultText = Translator.translate(context, "message_revoked_default");
		if(meta == null)
			return defaultText;

		String uid = meta.getUid();
		String nickName = meta.getNickName();
		String beUid = meta.getBeUid();
		String beNickName = meta.getBeNickName();
		UserEntity localUser = MyApplication.getInstance().getAppHelper().getLocalUserInfo();

		// The operator becomes the "you" form only when a local user exists and its uid equals
		// meta's uid. Otherwise the nickname is inserted into the named format, falling back to
		// the unknown-user label when it is empty.
		String operator = localUser != null && uid != null && uid.equals(localUser.getUser_uid())
				? Translator.translate(context, "chat_you")
				: Translator.formatText(context, "chat_operator_named_format",
						StringUtils.isEmpty(nickName) ? Translator.translate(context, "chat_unknown_user") : nickName);

		// 仅当撤回的是他人的消息时才显示被撤回者
		String target = "";
		// The target part is produced only when both uids are present and differ. A user revoking
		// their own message therefore gets an empty target.
		if(beUid != null && uid != null && !beUid.equals(uid))
		{
			target = localUser != null && beUid.equals(localUser.getUser_uid())
					? Translator.translate(context, "chat_target_your")
					: Translator.formatText(context, "chat_target_named_format",
							StringUtils.isEmpty(beNickName) ? Translator.translate(context, "chat_unknown_user") : beNickName);
		}
		// Example: uid "u1" is the local user, beUid "u2" has nickname "Bob", so operator is the
		// chat_you text and target is chat_target_named_format filled with "Bob".
		return Translator.formatText(context, "message_revoked_format", operator, target);
	}

	/**
	 * 获取系统消息的展示文本（已知的系统通知会被翻译）。
	 */
	public static String getSystemMessageDisplayText(Context context, String msgContent)
	{
		if(msgContent == null)
			return "";

		String translated = translateKnownSystemMessage(context, msgContent);
		// The pipe rule runs again after translation, so a claim notice that
		// translateRedPacketClaimNotice could not parse still loses everything after its first
		// "|".
		translated = hideRedPacketClaimNoticeId(translated);
		return translated;
	}

	private static String hideRedPacketClaimNoticeId(String content)
	{
		// All three markers must be present; any other content, including null, comes back
		// unchanged.
		if(content == null || !content.contains("领取了") || !content.contains("红包") || !content.contains("|"))
			return content;

		// A limit of 2 splits only at the first pipe, so "A领取了B 5红包|7|x" yields "A领取了B 5红包".
		String[] parts = content.split("\\|", 2);
		return parts[0];
	}

	private static String localizeLegacyMemberNames(Context context, String value)
	{
		if(value == null)
			return "";

		// Matches a quoted name list ending in " 等", then a count and 人. For example "\"Ann、Bob
		// 等\" 5人" gives group 1 "Ann、Bob" and group 2 "5". Non-matching input is returned
		// untrimmed.
		Matcher matcher = Pattern.compile("^\"(.+) 等\"\\s*(\\d+)人$").matcher(value.trim());
		if(matcher.find())
			return Translator.formatText(context, "group_system_member_name_many_format", matcher.group(1), matcher.group(2));

		return value;
	}

	private static boolean isTransferCard(String msgContent)
	{
		try
		{
			JSONObject json = JSON.parseObject(msgContent);
			// Content that is not JSON, a missing message_kind, or a null parse result all give
			// false, which makes the preview fall back to the red-packet label. The comparison
			// ignores case.
			return json != null && "transfer".equalsIgnoreCase(json.getString("message_kind"));
		}
		catch(Exception e)
		{
			return false;
		}
	}

	private static String translateKnownSystemMessage(Context context, String msgContent)
	{
		// Matching is done on trimmed text, but the untouched original is returned when no pattern
		// applies, including when the text is only whitespace.
		String content = msgContent.trim();
		if(content.length() == 0)
			return msgContent;

		// Each matcher returns null when its pattern does not apply, and the first non-null result
		// wins, so the order of these checks decides which template is used.
		String redPacketClaim = translateRedPacketClaimNotice(context, content);
		if(redPacketClaim != null)
			return redPacketClaim;

		// The QR variant, with its longer prefix "你通过扫描", is tried before the contact-card
		// variant, which shares the prefix "你通过".
		String fromQrCard = translateJoinGroupNotice(context, content, true);
		if(fromQrCard != null)
			return fromQrCard;

		String fromContactCard = translateJoinGroupNotice(context, content, false);
		if(fromContactCard != null)
			return fromContactCard;

		if("你们已经是好友了，现在可以好友模式聊天了。".equals(content)
				|| "You are already friends, now you can chat in friend mode.".equals(content))
			return Translator.translate(context, "system_friend_added");

		// textBetween returns the text between the opening quote and the first occurrence of the
		// suffix, or null when the content does not start with a quote or lacks the suffix.
		String invitedName = textBetween(content, "\"", "\"邀请您加入了群聊");
		if(invitedName != null)
			return Translator.formatText(context, "group_system_invited_you_format", invitedName);

		// The group-owner name ends at the first quote after the prefix, so a name that itself
		// contains a quote is cut short.
		String transferOwner = textBetween(content, "你已将群主权限转让给\"", "\"");
		if(transferOwner != null)
			return Translator.formatText(context, "group_system_transfer_owner_format", transferOwner);

		// The member list goes through localizeLegacyMemberNames, so "\"X 等\" 3人" style lists are
		// rebuilt with the localized many-members template.
		String removeMembers = textBetween(content, "你将", "移出了本群");
		if(removeMembers != null)
			return Translator.formatText(context, "group_system_remove_members_format", localizeLegacyMemberNames(context, removeMembers));

		String inviteMembers = textBetween(content, "你邀请", "加入了群聊");
		if(inviteMembers != null)
			return Translator.formatText(context, "group_system_invite_members_format", localizeLegacyMemberNames(context, inviteMembers));

		String renameGroup = textBetween(content, "你已将群名修改为\"", "\"");
		if(renameGroup != null)
			return Translator.formatText(context, "group_system_rename_format", renameGroup);

		if("群主已禁止群内添加好友".equals(content))
			return Translator.translate(context, "group_system_add_friend_forbidden");

		if("群主已允许群内添加好友".equals(content))
			return Translator.translate(context, "group_system_add_friend_allowed");

		// Unrecognized system text is shown exactly as received.
		return msgContent;
	}

	private static String translateRedPacketClaimNotice(Context context, String content)
	{
		// The same three markers as hideRedPacketClaimNoticeId gate the parse; a null return lets
		// the caller try the next pattern.
		if(!content.contains("领取了") || !content.contains("红包") || !content.contains("|"))
			return null;

		String[] parts = content.split("\\|", 2);
		if(parts.length < 2)
			return null;

		String head = parts[0].trim();
		// indexOf finds the first claim marker and lastIndexOf the last packet marker, so a sender
		// name containing the packet marker still leaves it inside the middle segment.
		int claimIndex = head.indexOf("领取了");
		int packetIndex = head.lastIndexOf("红包");
		// A claim index of 0 means no receiver name precedes the marker. The packet marker must
		// come after the claim marker, otherwise the slice below would be empty or reversed.
		if(claimIndex <= 0 || packetIndex <= claimIndex)
			return null;

		String receiver = head.substring(0, claimIndex).trim();
		// The offset 3 is the length of "领取了". Example: head "Ann领取了Bob 8.88红包" gives receiver
		// "Ann" and middle "Bob 8.88".
		String middle = head.substring(claimIndex + 3, packetIndex).trim();
		String[] tokens = middle.split("\\s+");
		if(receiver.length() == 0 || tokens.length < 2)
			return null;

		// The amount is the last whitespace-separated token, so with middle "Bob Lee 8.88" funds
		// is "8.88".
		String funds = tokens[tokens.length - 1];
		// Cutting the amount's length off the end of the trimmed middle keeps any inner spaces in
		// the sender, giving "Bob Lee".
		String sender = middle.substring(0, middle.length() - funds.length()).trim();
		String luckNum = parts[1].trim();
		String result = Translator.formatText(context, "red_packet_claim_notice_format", receiver, sender, funds, luckNum);
		// If the formatted text contains a pipe, from the template or any argument, only the part
		// before it is returned.
		int splitAt = result.indexOf("|");
		return splitAt >= 0 ? result.substring(0, splitAt) : result;
	}

	private static String textBetween(String value, String prefix, String suffix)
	{
		if(value == null || !value.startsWith(prefix))
			return null;

		int start = prefix.length();
		// An empty suffix means the match runs to the end of the value; otherwise the search for
		// the suffix starts right after the prefix.
		int end = suffix.length() == 0 ? value.length() : value.indexOf(suffix, start);
		// indexOf returns -1 when the suffix is missing, which is below start, so a missing suffix
		// gives null.
		if(end < start)
			return null;

		return value.substring(start, end);
	}

	private static String translateJoinGroupNotice(Context context, String content, boolean qr)
	{
		String prefix = qr ? "你通过扫描" : "你通过";
		String marker = qr ? "二维码加入群聊" : "群名片加入群聊";
		if(!content.startsWith(prefix) || !content.contains(marker))
			return null;

		int markerIndex = content.indexOf(marker);
		// The marker cannot overlap the prefix because they share no characters, so middle is the
		// text between them. It is empty when nothing separates them.
		String middle = content.substring(prefix.length(), markerIndex);
		String tail = content.substring(markerIndex + marker.length());
		// Example: for "你通过扫描\"Ann\"分享的二维码加入群聊，当前群聊参与者共12人", middle is "\"Ann\"分享的", so sharedBy
		// is "Ann", and the tail pattern below gives memberCount "12".
		String sharedBy = textBetween(middle, "\"", "\"分享的");

		String memberCount = null;
		// The member count is optional; when either piece is missing, an empty string is passed to
		// the template in its place.
		Matcher matcher = Pattern.compile("当前群聊参与者共(\\d+)人").matcher(tail);
		if(matcher.find())
			memberCount = matcher.group(1);

		String sharedByText = sharedBy != null ? Translator.formatText(context, "group_system_shared_by", sharedBy) : "";
		String memberCountText = memberCount != null ? Translator.formatText(context, "group_system_member_count", memberCount) : "";
		String key = qr ? "group_system_join_qr_format" : "group_system_join_card_format";
		// The result is never null once prefix and marker match, so a matching notice always ends
		// the search in translateKnownSystemMessage.
		return Translator.formatText(context, key, sharedByText, memberCountText);
	}
	
	/**
	 * 获取消息的基本预览内容文本
	 *
	 * @return 如果是图片、语音等不支持文本展示的消息则返回被包装后的 msgContent 内容
	 */
	public static String parseMessageContentPreview(Context context, String msgContent, int msgType)
	{
		if(msgContent == null)
			return "";
		
		switch(msgType) 
		{
	    	case 0 : // 文本
	    	{
	    		return msgContent;
	    	}
	    	case 1 : // 图片
	    	{
	    		// 代码中识别包装为[图片]以表示是图片消息
	    		return "[" + Translator.translate(context, "message_preview_image") + "]"; 
	    	}
	    	case 2 : // 语音
	    	{
	    		String text = "[" + Translator.translate(context, "message_preview_voice") + "]";
	    		// 代码中识别包装为[语音]以表示是语音消息
	    		int vt = AudioDuration.getDuration(msgContent);
	    		// The duration is appended only when positive; a duration of 5 turns the voice
	    		// label into the bracketed label followed by " 5''".
	    		if(vt > 0 )
	    			// 附加语音时长（秒）
	    			text += " "+ vt + "''";
	    		return text;
	    	}
	    	case 3 : // 送礼
	    	{
	    		return "[" + Translator.translate(context, "message_preview_gift_send") + "]"; 
	    	}
	    	case 4 : // 索礼
	    	{
	    		return "[" + Translator.translate(context, "message_preview_gift_get") + "]"; 
	    	}
	    	case 5 : // 文件
	    	{
	    		FileMeta fm = FileMeta.fromJSON(msgContent);
	    		// The file name is appended only when the meta parses. Otherwise the bracketed
	    		// label stands alone.
	    		return "[" + Translator.translate(context, "message_preview_file") + "]" + (fm != null ? " "+fm.getFileName() : "");
	    	}
	    	case 6 : // 短视频
	    	{
	    		return "[" + Translator.translate(context, "message_preview_short_video") + "]"; 
	    	}
	    	case 8 : // 位置
	    	{
	    		LocationMeta lm = LocationMeta.fromJSON(msgContent);
	    		String locationTitle = "";
	    		if(lm != null && !StringUtils.isBlank(lm.getLocationTitle(), true))
	    			locationTitle = " "+ lm.getLocationTitle();
	    		return "[" + Translator.translate(context, "message_preview_location") + "]" + locationTitle; 
	    	}
	    	case 7 : // 名片
	    	{
	    		ContactMeta cm = ContactMeta.fromJSON(msgContent);
	    		// A contact meta of type 1 shows the group-card label; any other type, or content
	    		// that fails to parse, shows the contact-card label.
	    		if(cm != null && cm.getType() == 1)
	    			return "[" + Translator.translate(context, "message_preview_group_card") + "]";
	    		return "[" + Translator.translate(context, "message_preview_contact_card") + "]";
	    	}
	    	case 9 : // 音视频通话记录
	    	{
	    		String tmp = "";
	    		VoipRecordMeta vm = VoipRecordMeta.fromJSON(msgContent);
	    		if(vm == null)
	    			tmp = "[" + Translator.translate(context, "chat_unknown_content") + "]";
	    		else
	    		{
	    			// voipType 0 selects the voice-call label and every other value the video-call
	    			// label.
	    			tmp = "[" + Translator.translate(context, vm.getVoipType() == 0?"chat_plus_voice_call":"chat_plus_video_call") + "]";
	    			
	    			String dt = null;
	    			switch(vm.getRecordType())
	    			{
	    				case 2:
	    					// 对方未接听
	    					dt = Translator.translate(context, "voip_record_missed");
	    					break;
	    				case 1:
	    					dt = Translator.translate(context, "voip_record_rejected");
	    					break;
	    				case 0:
	    					dt = Translator.translate(context, "voip_record_cancelled");
	    					break;
	    				// A record type of 3 adds text only when the duration is positive. A zero
	    				// duration, or any record type outside 0 to 3, leaves just the bracketed
	    				// call label.
	    				case 3:
	    					if(vm.getDuration() > 0)
	    						// 语音/视频 00:05
	    						dt = Translator.formatText(context, "voip_record_duration_format", TimeToolKit.getMMSSFromSS(vm.getDuration()));
	    					break;
	    			}
	    			// dt stays null when no case produced text, and null is turned into nothing
	    			// rather than the word "null".
	    			tmp += (dt != null?dt:"");
	    		}
	    		return tmp;
	    	}
	    	case 90 : // 系统消息
	    	{
	    		return getSystemMessageDisplayText(context, msgContent);
	    	}
	    	case 91 : // 撤回
	    	{
	    		// A revoke payload that fails to parse reaches the revoke preview as a null meta
	    		// and shows the default revoked text.
	    		return getMessageContentPreviewForRevoked(context, RevokedMeta.fromJSON(msgContent));
	    	}
	    	case 10 : // 红包/转账
	    	{
	    		// Type 10 covers both red packets and transfers; the transfer label is used only
	    		// when the JSON's message_kind is "transfer".
	    		return "[" + Translator.translate(context, isTransferCard(msgContent) ? "message_preview_transfer" : "message_preview_red_packet") + "]";
	    	}
	    	case 11 : // 会议
	    	{
	    		return "[" + Translator.translate(context, "message_preview_meeting") + "]"; 
	    	}
	    	case 92 :
	    	{
	    		// Type 92 has no preview text at all.
	    		return "";
	    	}
	    	default :
	    	{
	    		// Unknown type codes show the raw content, the same as plain text.
	    		return msgContent;
	    	}
	    }
	}

	/**
	 * 根据一条收到的消息内容创建对应类型的消息实体
	 */
	public static Message prepareChatMessageData_incoming(String from, String to, String content, Context ctx, long timestamp, int msgType)
	{
		Message msgEntity = null;

		switch (msgType)
		{
			case 0:
			{
				msgEntity = MessageExt.createChatMsgEntity_INCOME_TEXT(from, to, content, timestamp);
				break;
			}
			case 1:
			{
				msgEntity = MessageExt.createChatMsgEntity_INCOME_IMAGE(from, to, content, timestamp);
				break;
			}
			case 2:
			{
				msgEntity = MessageExt.createChatMsgEntity_INCOME_VOICE(from, to, content, timestamp);
				break;
			}
			case 3:
			{
				msgEntity = MessageExt.createChatMsgEntity_INCOME_GIFT$FOR$SEND(from, to, content, timestamp);
				break;
			}
			case 4:
			{
				msgEntity = MessageExt.createChatMsgEntity_INCOME_GIFT$FOR$GET(from, to, content, timestamp);
				break;
			}
			case 5:
			{
				// 注意：这里接收到的是包装了meta的文件消息
				FileMeta fm = FileMeta.fromJSON(content);
				// When the file meta does not parse, the raw content is kept under type 5 with no
				// local path rewrite; only parsed metas get the upload-directory path.
				msgEntity = fm != null ? MessageExt.createChatMsgEntity_INCOME_FILE(from, to, fm, timestamp)
						: new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, content, 5);
				break;
			}
			case 6:
			{
				// 注意：这里接收到的是包装了meta的小视频消息
				FileMeta fm = FileMeta.fromJSON(content);
				msgEntity = fm != null ? MessageExt.createChatMsgEntity_INCOME_SHORTVIDEO(from, to, fm, timestamp)
						: new Message(from, to, timestamp<=0?CommonUtils.getCurrentTime():timestamp, content, 6);
				break;
			}
			case 7:
			{
				// 注意：这里接收到的是包装了meta的名片消息
				ContactMeta cm = ContactMeta.fromJSON(content);
				// Unlike types 5 and 6 there is no fallback here: if fromJSON yields null, Gson
				// writes the text null as the content. Location and VoIP records below behave the
				// same way.
				msgEntity = MessageExt.createChatMsgEntity_INCOME_CONTACT(from, to, cm, timestamp);
				break;
			}
			case 8:
			{
				// 注意：这里接收到的是包装了meta的位置消息
				LocationMeta lm = LocationMeta.fromJSON(content);
				msgEntity = MessageExt.createChatMsgEntity_INCOME_LOCATION(from, to, lm, timestamp);
				break;
			}
			case 9:
			{
				// 注意：这里接收到的是包装了meta的音视频通话记录消息
				VoipRecordMeta jm = VoipRecordMeta.fromJSON(content);
				msgEntity = MessageExt.createChatMsgEntity_INCOME_VOIPRECORD(from, to, jm, timestamp);
				break;
			}
			case 91:
			{
				// The to argument is not passed on; revoke and system builders always store an
				// empty recipient.
				msgEntity = MessageExt.createChatMsgEntity_INCOME_REVOKE(from, content, timestamp);
				break;
			}
			case 90:
			{
				msgEntity = MessageExt.createChatMsgEntity_INCOME_SYSTEAMINFO(from, content, timestamp);
				break;
			}
			case 10:
			{
				msgEntity = MessageExt.createChatMsgEntity_INCOME_REDPACKET(from, to, content, timestamp);
				break;
			}
			case 11:
			{
				msgEntity = MessageExt.createChatMsgEntity_INCOME_MEETING(from, to, content, timestamp);
				break;
			}
			default:
				// Any type code not handled above is stored as a type 0 text message carrying the
				// raw content.
				msgEntity = MessageExt.createChatMsgEntity_INCOME_TEXT(from, to, content, timestamp);
				break;
		}
		return msgEntity;
	}
}
