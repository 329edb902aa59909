/*
 * Reads and writes one-to-one chat messages in the "chat_msg" table, and runs two keyword searches
 * that also read "groupchat_msg". Each row carries an account uid and a chat uid, and each read,
 * update and delete filters on the account. Readers map a fixed column order into Message objects
 * by position, parse msgType and the quote fields from text with defaults, and mostly mark results
 * as sent with no pending download. Revocation rewrites the revoked message and flags every
 * message quoting it. Ids and fingerprints placed into SQL text have single quotes doubled.
 */
package chat.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selvanor.chat.im.dto.RevokedMeta;

import app.chat.util.CommonUtils;
import app.config.AppConfig;
import util.StringUtils;

import java.util.ArrayList;

public class MessageStore extends BaseDao {
	private static final String TAG = "MessageStore";
	/**
	 * Created lazily on first getInstance call, with no locking.
	 */
	private static MessageStore instance;

	private MessageStore(Context context) {
		super(context);
	}

	/**
	 * Fixes the projection order that callers read by index, from 0 (senderId) up to 11
	 * (quote_type). The account filter is always applied, and a non-null condition is appended
	 * after "and". Because of this, callers can end the condition with an ORDER BY, as
	 * getRecentMessages and loadMessagesFrom do. A null condition selects every message of the
	 * account.
	 */
	private Cursor queryMessages(String acountUid, String condition) {
		String[] columns = new String[12];
		columns[0] = "senderId";
		columns[1] = "senderDisplayName";
		columns[2] = "date";
		columns[3] = "text";
		columns[4] = "finger_print_of_protocal";
		columns[5] = "msgType";
		columns[6] = "quote_fp";
		columns[7] = "quote_sender_uid";
		columns[8] = "quote_sender_nick";
		columns[9] = "quote_status";
		columns[10] = "quote_content";
		columns[11] = "quote_type";
		String selection = "_acount_uid='" + escapeLiteral(acountUid) + "'" + (condition == null ? "" : (" and " + condition));
		return query2(columns, selection);
	}

	@Override
	public String getTableName() {
		return "chat_msg";
	}

	/**
	 * Doubling a single quote is how SQL writes a quote inside a '...' literal, so "O'Neil"
	 * becomes "O''Neil" and the literal does not end early. null is returned as null, which string
	 * concatenation then writes as the text "null".
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Later calls ignore the context argument and return the store built on the first call.
	 */
	public static MessageStore getInstance(Context context) {
		if (instance == null)
			instance = new MessageStore(context);
		return instance;
	}

	// Deletes all messages of the given chat.
	public long deleteByUid(String acountUid, String uid) {
		return super.delete2("chat_msg", "_acount_uid='" + escapeLiteral(acountUid)
				+ "' and _uid='" + escapeLiteral(uid) + "'");
	}

	// Deletes the message with the given fingerprint.
	public long deleteByFingerPrint(String acountUid, String fp) {
		return super.delete2("chat_msg", "_acount_uid='" + escapeLiteral(acountUid)
				+ "' and finger_print_of_protocal='" + escapeLiteral(fp) + "'");
	}

	// Deletes the chat's messages that are older than the configured number of days.
	public long deleteOlderByUid(String acountUid, String uid) {
		// datetime('<current date>','-N day') is SQLite's date arithmetic: it moves the current
		// date back AppConfig.messageKeepDays days. Rows whose _update_time is at or before that
		// point are removed. With 7 keep days, a row updated exactly 7 days before the current
		// date is deleted.
		return super.delete2(
				"chat_msg",
				"_acount_uid='"
						+ escapeLiteral(acountUid)
						+ "' and _uid='"
						+ escapeLiteral(uid)
						+ "'"
						+ " and _update_time<=datetime('"
						+ CommonUtils.getCurrentDate()
						+ "'"
						+ ",'-"
						+ AppConfig.messageKeepDays
						+ " day'"
						+ ")");
	}

	/**
	 * Returns the chat's messages newest first, using the same cutoff as deleteOlderByUid but with
	 * ">" instead of "<=". This means any row with an _update_time falls into exactly one of the
	 * two methods. The ORDER BY travels at the end of the condition string.
	 */
	public ArrayList getRecentMessages(String acountUid, String uid) {
		ArrayList messages = new ArrayList();
		Cursor cursor = queryMessages(acountUid,
				"_uid='"
						+ escapeLiteral(uid)
						+ "' and _update_time>datetime('"
						+ CommonUtils.getCurrentDate()
						+ "'"
						+ ",'-"
						+ AppConfig.messageKeepDays
						+ " day'"
						+ ")"
						+ "  order by "
						+ "date" + " desc");
		// On an empty cursor moveToFirst leaves it after the last row, so the loop body never runs
		// and an empty list is returned.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
				.moveToNext()) {
			Message message = new Message();
			message.setSenderId(cursor.getString(0));
			message.setSenderDisplayName(cursor.getString(1));
			message.setDate(cursor.getLong(2));
			message.setText(cursor.getString(3));
			message.setFingerPrintOfProtocal(cursor.getString(4));

			// msgType is stored as text (see saveMessage), so it is parsed here; null or
			// non-numeric text becomes -1. quote_status and quote_type fall back to 0.
			message.setMsgType(StringUtils.parseIntOrDefault(
					cursor.getString(5), -1));
			
			message.setQuote_fp(cursor.getString(6));
			message.setQuote_sender_uid(cursor.getString(7));
			message.setQuote_sender_nick(cursor.getString(8));
			message.setQuote_status(StringUtils.parseIntOrDefault(
					cursor.getString(9), 0));
			message.setQuote_content(cursor.getString(10));
			message.setQuote_type(StringUtils.parseIntOrDefault(
					cursor.getString(11), 0));
			
			// Messages loaded from storage are treated as already sent, with no download in
			// progress.
			message.setSendStatus(1);
			message.setSendStatusSecondary(0);
			message.getDownloadStatus().setStatus(0);

			messages.add(message);
		}
		cursor.close();
		return messages;
	}

	/**
	 * Pages backwards through a chat: up to pageSize messages dated strictly before timestamp,
	 * newest first. To get the next page, pass the date of the oldest message just returned. For
	 * example, with pageSize 20 and 45 older messages, successive calls give 20, 20, 5, then an
	 * empty list. Null ids or a pageSize of 0 or less return an empty list without a query.
	 */
	public ArrayList loadMessagesBefore(String acountUid, String uid, long timestamp, int pageSize) {
		ArrayList result = new ArrayList();
		if (uid == null || acountUid == null || pageSize <= 0) {
			return result;
		}

		// The SQL is sent to rawQuery as finished text with no bound arguments, so quotes are
		// doubled here by hand. timestamp and pageSize are numbers and need no quoting.
		uid = uid.replace("'", "''");

		String sql = "SELECT senderId,senderDisplayName,date,text,finger_print_of_protocal,msgType,quote_fp,quote_sender_uid,quote_sender_nick,quote_status,quote_content,quote_type"
				+ " FROM chat_msg"
				+ " WHERE _acount_uid='" + acountUid.replace("'", "''") + "'"
				+ " AND _uid='" + uid + "'"
				+ " AND date<" + timestamp
				+ " ORDER BY date DESC"
				+ " LIMIT " + pageSize;

		SQLiteDatabase db = dbManager.getDatabase(false);
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Message data = new Message();
			data.setSenderId(cursor.getString(0));
			data.setSenderDisplayName(cursor.getString(1));
			data.setDate(cursor.getLong(2));
			data.setText(cursor.getString(3));
			data.setFingerPrintOfProtocal(cursor.getString(4));

			data.setMsgType(StringUtils.parseIntOrDefault(cursor.getString(5), -1));

			data.setQuote_fp(cursor.getString(6));
			data.setQuote_sender_uid(cursor.getString(7));
			data.setQuote_sender_nick(cursor.getString(8));
			data.setQuote_status(StringUtils.parseIntOrDefault(cursor.getString(9), 0));
			data.setQuote_content(cursor.getString(10));
			data.setQuote_type(StringUtils.parseIntOrDefault(cursor.getString(11), 0));

			data.setSendStatus(1);
			data.setSendStatusSecondary(0);
			data.getDownloadStatus().setStatus(0);

			result.add(data);
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns the chat's messages from the one with fingerprint fp through the newest, newest
	 * first, by comparing _id with that row's _id. If the target row has _id 120, rows 120, 121
	 * and later are returned. When no row has that fingerprint, the sub-select yields NULL and
	 * IFNULL turns it into 0, so every row with _id >= 0 is returned. A blank fp or null chatId
	 * returns an empty list.
	 */
	public ArrayList loadMessagesFrom(String acountUid, String chatId, String fp) {
		ArrayList result = new ArrayList();
		if (fp == null || fp.trim().isEmpty() || chatId == null) {
			return result;
		}

		chatId = chatId.replace("'", "''");

		// The sub-select repeats the account and chat filter so that the fingerprint lookup stays
		// within this chat. The outer account filter is added by queryMessages.
		String whereClause = "_uid='" + chatId + "' AND " +
				"_id >= IFNULL((SELECT _id FROM chat_msg WHERE " +
				"_acount_uid='" + (acountUid != null ? acountUid.replace("'", "''") : "") + "' AND " +
				"_uid='" + chatId + "' AND " +
				"finger_print_of_protocal='" + fp.trim().replace("'", "''") + "'),0)" +
				" ORDER BY date DESC";
		Cursor cursor = queryMessages(acountUid, whereClause);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Message data = new Message();
			data.setSenderId(cursor.getString(0));
			data.setSenderDisplayName(cursor.getString(1));
			data.setDate(cursor.getLong(2));
			data.setText(cursor.getString(3));
			data.setFingerPrintOfProtocal(cursor.getString(4));

			data.setMsgType(StringUtils.parseIntOrDefault(cursor.getString(5), -1));

			data.setQuote_fp(cursor.getString(6));
			data.setQuote_sender_uid(cursor.getString(7));
			data.setQuote_sender_nick(cursor.getString(8));
			data.setQuote_status(StringUtils.parseIntOrDefault(cursor.getString(9), 0));
			data.setQuote_content(cursor.getString(10));
			data.setQuote_type(StringUtils.parseIntOrDefault(cursor.getString(11), 0));

			data.setSendStatus(1);
			data.setSendStatusSecondary(0);
			data.getDownloadStatus().setStatus(0);

			result.add(data);
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/**
	 * Uses bound ? arguments, so the ids need no quote doubling. Only six columns are read, so the
	 * quote fields and send status keep whatever a new Message holds. Returns null when the chat
	 * has no messages. The finally block closes the cursor even if mapping throws.
	 */
	public Message getLatestMessage(String acountUid, String uid) {
		String[] args = new String[]{acountUid, uid};
		String sql = "SELECT senderId,senderDisplayName,date,text,finger_print_of_protocal,msgType"
					+ " FROM chat_msg"
					+ " WHERE _acount_uid=?"
					+ " AND _uid=?"
					+ " ORDER BY date DESC LIMIT 1";

		SQLiteDatabase db = dbManager.getDatabase(false);
		Cursor cursor = db.rawQuery(sql, args);
		try {
			if ((cursor != null) && (cursor.moveToFirst())) {
				Message message = new Message();
				message.setSenderId(cursor.getString(0));
				message.setSenderDisplayName(cursor.getString(1));
				message.setDate(cursor.getLong(2));
				message.setText(cursor.getString(3));
				message.setFingerPrintOfProtocal(cursor.getString(4));
				message.setMsgType(StringUtils.parseIntOrDefault(cursor
						.getString(5), -1));
				return message;
			}
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns -1 without writing when the message is null, or when its text is non-null but not a
	 * String. Otherwise it returns insert2's result.
	 */
	public long saveMessage(String acountUid, String uid, Message message) {
		if ((message == null)
				|| ((message.getText() != null) && (!(message
						.getText() instanceof String)))) {
			Log.w(MessageStore.class.getSimpleName(), "未知的"+"text"+"类型："
					+ (message != null ? message.getText() : null));
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("_acount_uid", acountUid);
		values.put("_uid", uid);
		values.put("senderId", message.getSenderId());
		values.put("senderDisplayName",
				message.getSenderDisplayName());
		values.put("date", message.getDate());
		values.put("text", message.getText());
		// msgType is written as the text form of the int, which is the form the readers parse back
		// with parseIntOrDefault.
		values.put("msgType",
				String.valueOf(message.getMsgType()));
		values.put("finger_print_of_protocal", message
				.getFingerPrintOfProtocal());
		values.put("quote_fp", message
				.getQuote_fp());
		values.put("quote_sender_uid", message
				.getQuote_sender_uid());
		values.put("quote_sender_nick", message
				.getQuote_sender_nick());
		values.put("quote_status", message
				.getQuote_status());
		values.put("quote_content", message
				.getQuote_content());
		values.put("quote_type", message
				.getQuote_type());
		return super.insert2("chat_msg", null, values);
	}

	/**
	 * Searches one conversation's plain text messages (msgType 0) for the local user's account.
	 * Type 0 reads chat_msg keyed by _uid, type 1 reads groupchat_msg keyed by _gid, and any other
	 * type returns an empty list. At most the 100 newest matches are returned, each with
	 * resultCount 1 and the chat or group id as dataId.
	 */
	public ArrayList searchMessages(int searchResultChatType, String chatIdOrGroupId, String keyword) {
		ArrayList al = new ArrayList();
		
		String localUid = MyApplication.getInstance().getAppHelper().
							getLocalUserInfo().getUser_uid();
		
		if(StringUtils.isBlank(keyword, true)
			|| (localUid == null)) {
			Log.w(TAG, "searchSomeoneMessages()时，无效的参数：keyword=" +keyword+ ", uidOrGid="+chatIdOrGroupId 
					+ ", localUid=" + localUid);
			return al;
		}
		
		// Quotes in the keyword are doubled so they stay inside the SQL literal.
		String safeKeyword = keyword != null ? keyword.replace("'", "''") : null;
		
		String[] columns = null;
		String selection = null;
		String tableName = null;

		if(searchResultChatType == 0)
		{
			columns = new String[]{"_uid", "senderId", "senderDisplayName", "date", "text", "finger_print_of_protocal"};
			tableName =  "chat_msg";
			
			selection = "_acount_uid='" + escapeLiteral(localUid) +"' and _uid='"+ escapeLiteral(chatIdOrGroupId) +"'"
					+ " AND msgType=0"
					+ " AND text"
					+" like '%"+ safeKeyword +"%'";
		}
		else if(searchResultChatType == 1)
		{
			columns = new String[]{"_gid", "senderId", "senderDisplayName", "date", "text", "finger_print_of_protocal"};
			tableName =  "groupchat_msg";
			
			selection = "_acount_uid='" + escapeLiteral(localUid) +"' and _gid='"+ escapeLiteral(chatIdOrGroupId) +"'"
					+ " AND msgType=0"
					+ " AND text"
					+" like '%"+ safeKeyword +"%'";
		}
		else
		{
			Log.w(TAG, "searchSomeoneMessages()时，无效的searchResultChatType="+searchResultChatType);
			return al;
		}
		
		String orderBy = "date DESC";

		String limit = "100";
		// buildQueryString only renders the SQL text for the log line. db.query below receives the
		// same pieces and runs the query.
		String sql = SQLiteQueryBuilder.buildQueryString(false, tableName, columns, selection, null, null, orderBy, limit);
		Log.i(TAG, "searchSomeoneMessages()方法内组织完成的SQL=" + sql);
		SQLiteDatabase db = dbManager.getDatabase(false);
		Cursor cp = db.query(
				tableName,
				columns,  
				selection,  
				null,
				null,
				null,
				orderBy,  
				limit);  
		
		cp.moveToFirst();
        while (!cp.isAfterLast()){
			MsgDetailContentDTO dto = new MsgDetailContentDTO();
			dto.setChatType(searchResultChatType);
			dto.setResultCount(1);
			dto.setDataId(cp.getString(0));

			dto.setSenderId(cp.getString(1));
			dto.setSenderDisplayName(cp.getString(2));
			dto.setDate(cp.getLong(3));
			dto.setText(cp.getString(4));
			dto.setFp(cp.getString(5));
			
			Log.w(TAG, "** cp.toString()="+dto);
			al.add(dto);
			cp.moveToNext();
        }
        cp.close();
		
		return al;
	}

	/**
	 * Returns one row per private chat or group that contains a matching text message, newest
	 * first. cnt holds the number of matches and chatType is 0 for chat_msg or 1 for
	 * groupchat_msg. For example, 3 matches with user A and 2 in group G give two rows: (0, 3, A)
	 * and (1, 2, G). Under SQLite's rules, the date, text and fp of a grouped row are taken from
	 * one of that group's rows.
	 */
	public ArrayList searchSummaries(String keyword, int limit) {
		ArrayList al = new ArrayList();
		
		String localUid = MyApplication.getInstance().getAppHelper().
							getLocalUserInfo().getUser_uid();
		
		if(StringUtils.isBlank(keyword, true)
			|| (localUid == null)) {
			Log.w(TAG, "searchAllMessagesSummery()时，无效的参数：keyword=" +keyword
					+ ", localUid=" + localUid);
			return al;
		}
		
		// Quotes in the keyword are doubled so they stay inside the SQL literal.
		String safeKeyword = keyword != null ? keyword.replace("'", "''") : null;
		
		String[] columns = new String[]{"chatType", "cnt", "dataId", "date", "text", "fp"};  
		
		// Sub-query over private and group chats, used as the queried table.
		String selection = "" +
				"(" +
				"\t\tSELECT 0 as chatType, count(_uid) AS cnt, _uid as dataId, date, text, finger_print_of_protocal as fp" +
				"\t\tFROM chat_msg " +
				"\t\tWHERE _acount_uid='" + escapeLiteral(localUid) + "'" +
				" AND msgType=0" +
				" AND text like '%"+safeKeyword+"%' " +
				"\t\tGROUP BY _uid " +
				"\t\tUNION all " +
				"\t\tSELECT 1 as chatType, count(_gid) AS cnt, _gid as dataId, date, text, finger_print_of_protocal as fp" +
				"\t\tFROM groupchat_msg " +
				"\t\tWHERE _acount_uid='" + escapeLiteral(localUid) + "'" +
				" AND msgType=0" +
				" AND text like '%"+safeKeyword+"%' " +
				"\t\tGROUP BY _gid " +
				")";


		// Passing the parenthesized union as the table name makes it the FROM source of the outer
		// query. That is why the outer column names are the sub-query's aliases.
		String tableName = selection;
		String orderBy = "date DESC";
		
		String sql = SQLiteQueryBuilder.buildQueryString(false, tableName, columns, null, null, null, orderBy, null);
		Log.i(TAG, "本次searchAllMessagesSummery()方法内组织完成的SQL=" + sql);
		
		SQLiteDatabase db = dbManager.getDatabase(false);
		Cursor cp = db.query(
				tableName,
				columns,  
				null,
				null,
				null,
				null,
				orderBy);  
		
		cp.moveToFirst();
        while (!cp.isAfterLast()){
			MsgSummaryContentDTO dto = new MsgSummaryContentDTO();
			dto.setChatType(cp.getInt(0));
			dto.setResultCount(cp.getInt(1));
			dto.setDataId(cp.getString(2));

			dto.setDate(cp.getLong(3));
			dto.setText(cp.getString(4));
			dto.setFp(cp.getString(5));
			
			Log.w(TAG, "** cp.toString()="+dto);
			al.add(dto);
			cp.moveToNext();
        }
        cp.close();
		
		return al;
	}

    /**
     * Works in two updates within the account. First, the message with fingerprint fp gets msgType
     * 91, stored as text like other types, and its text is replaced by the JSON of revokedMeta.
     * Second, every message whose quote_fp is fp gets quote_status 1. Only the first update's row
     * count is returned.
     */
    public long updateForRevoke(String acountUid, String fp, RevokedMeta revokedMeta) {
        ContentValues values = new ContentValues();
        values.put("msgType", String.valueOf(91));
        values.put("text", RevokedMeta.toJSON(revokedMeta));
        String where = "finger_print_of_protocal="+"'"+escapeLiteral(fp) +"'";
        where = "_acount_uid='" + escapeLiteral(acountUid)  + "' and "+where;

        Log.i(TAG, "********************************** updateForRevoke-单聊 START");
        Log.i(TAG, "【消息撤回 1/2开始】updateForRevoke时where=" + where);
        long effectCount = super.update2(getTableName(), values, where);
        Log.i(TAG, "【消息撤回 1/2完成】影响行数=" + effectCount);

        ContentValues values2 = new ContentValues();
        values2.put("quote_status", Integer.valueOf(1));
        String where2 = "quote_fp="+"'"+escapeLiteral(fp) +"'";
        where2 = "_acount_uid='" + escapeLiteral(acountUid)  + "' and "+where2;

        Log.i(TAG, "【消息撤回 2/2开始】updateForRevoke时where=" + where2);
        long effectCount2 = super.update2(getTableName(), values2, where2);
        Log.i(TAG, "【消息撤回 2/2完成】影响行数=" + effectCount2);

        Log.i(TAG, "********************************** updateForRevoke-单聊 END");

        return effectCount;

    }
    /**
     * A null or empty fingerprint returns -1 before the database is touched. Otherwise it returns
     * update2's result for the message with that fingerprint in the account; text may be null.
     */
    public long updateMessageText(String acountUid, String fp, String text) {
        if(fp == null || fp.isEmpty()) {
            Log.w(TAG, "updateMessageText: 无效的指纹码");
            return -1;
        }
    	
    	ContentValues values = new ContentValues();
    	values.put("text", text);
    	String where = "finger_print_of_protocal=" + "'" + escapeLiteral(fp) + "'";
    	where = "_acount_uid='" + escapeLiteral(acountUid)  + "' and "+where;
    	Log.d(TAG, "[updateMessageText] where=" + where);
    	long effectRow = super.update2("chat_msg", values, where);
    	Log.d(TAG, "[updateMessageText] 更新结果: effectRow=" + effectRow + ", fp=" + fp);
    	return effectRow;
    }

	/** 在与某聊天对象的文本消息中按关键字查找，按时间倒序返回。 */
	public ArrayList<Message> searchByKeyword(String acountUid, String uid, String keyword) {
		ArrayList<Message> result = new ArrayList<Message>();
		// With bound arguments, quotes in the keyword need no escaping, but % and _ inside it
		// still act as LIKE wildcards. msgType is compared with '0' because it is stored as text.
		Cursor cursor = dbManager.getDatabase(false).rawQuery(
				"SELECT senderId,senderDisplayName,date,text,finger_print_of_protocal,msgType FROM chat_msg"
				+ " WHERE _acount_uid=? AND _uid=? AND msgType='0' AND text LIKE ? ORDER BY date DESC",
				new String[]{acountUid, uid, "%" + keyword + "%"});
		try {
			// The cursor starts before the first row, so moveToNext visits each row once and
			// returns false at the end; an empty result adds nothing.
			while (cursor.moveToNext()) {
				Message m = new Message();
				m.setSenderId(cursor.getString(0));
				m.setSenderDisplayName(cursor.getString(1));
				m.setDate(cursor.getLong(2));
				m.setText(cursor.getString(3));
				m.setFingerPrintOfProtocal(cursor.getString(4));
				m.setMsgType(StringUtils.parseIntOrDefault(cursor.getString(5), -1));
				m.setSendStatus(1);
				result.add(m);
			}
		} finally {
			cursor.close();
		}
		return result;
	}
}
