/*
 * Stores and reads group chat messages in groupchat_msg, scoped per local account (_acount_uid)
 * and group (_gid). Writes go through the BaseDao helpers, or through one transaction for batches;
 * reads build a Message from each row and set send and download state to fixed values because
 * those are not stored. Messages are found by their own or their parent fingerprint, and several
 * reads and deletes limit rows by _update_time against a retention in days. The shared instance
 * must be opened through BaseDao.open before any call.
 */
package chat.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.util.ArrayList;
import java.util.HashSet;

import util.StringUtils;
import app.config.AppConfig;
import app.chat.util.CommonUtils;

public class GroupChatDao extends BaseDao {
    private static final String TAG = "GroupChatDao";
	private static GroupChatDao instance = null;

	private GroupChatDao(Context context) {
		super(context);
	}

	/**
	 * Creates one shared instance lazily and without locking; the context from the first call is
	 * the one kept.
	 */
	public static GroupChatDao getInstance(Context context) {
		if (instance == null) {
			instance = new GroupChatDao(context);
		}
		return instance;
	}

	// 转义单引号，防止拼接进SQL的值造成注入
	private static String escape(String value) {
		// String.valueOf turns null into the text null, so a null argument yields a condition
		// comparing with that word rather than a test for SQL NULL.
		return String.valueOf(value).replace("'", "''");
	}

    /**
     * Puts the account filter before every condition. Any ORDER BY must come at the very end of
     * where, because query2 passes no separate order clause.
     */
    private Cursor queryMessageColumns(String acountUid, String where) {
        String sql = "_acount_uid='" + escape(acountUid) + "'";
        if (where != null) {
            sql += " and " + where;
        }
        return query2(new String[]{"senderId", "senderDisplayName", "date", "text", "finger_print_of_protocal", "finger_print_of_parent", "msgType", "quote_fp", "quote_sender_uid", "quote_sender_nick", "quote_status", "quote_content", "quote_type"}, sql);
    }

    @Override
	public String getTableName() {
		return "groupchat_msg";
	}

	public long deleteByGroupId(String acountUid, String gid) {
		return super.delete2("groupchat_msg", "_acount_uid='" + escape(acountUid) + "' and _gid='" + escape(gid) + "'");
	}

	/**
	 * Returns the number of deleted rows; this matches the message's own fingerprint, while
	 * deleteByParentFingerPrint removes every row that names fp as its parent.
	 */
	public long deleteByFingerPrint(String acountUid, String fp) {
		return super.delete2("groupchat_msg", "_acount_uid='" + escape(acountUid) + "' and finger_print_of_protocal='" + escape(fp) + "'");
	}

	public long deleteByParentFingerPrint(String acountUid, String fp) {
		return super.delete2("groupchat_msg", "_acount_uid='" + escape(acountUid) + "' and finger_print_of_parent='" + escape(fp) + "'");
	}

	/**
	 * Uses the configured retention, so it behaves like deleteGroupMessagesOlderThan with day 0.
	 */
	public long deleteExpiredGroupMessages(String acountUid, String gid) {
		return deleteGroupMessagesOlderThan(acountUid, gid, AppConfig.messageKeepDays);
	}

	/**
	 * A day value of 0 or less falls back to AppConfig.messageKeepDays. With day 7 the cutoff is
	 * datetime(now,'-7 day'), and rows updated at or before it are removed. This works as a string
	 * comparison because datetime() and the column default share the YYYY-MM-DD HH:MM:SS form.
	 */
	public long deleteGroupMessagesOlderThan(String acountUid, String gid, int day) {
		if (day <= 0) {
			day = AppConfig.messageKeepDays;
		}
		return super.delete2("groupchat_msg", "_acount_uid='" + escape(acountUid) + "' and _gid='" + escape(gid) + "' and _update_time<=datetime('" + CommonUtils.getCurrentDate() + "','-" + day + " day')");
	}

	/**
	 * Gathers both fingerprint columns of every stored message of the group into one set, skipping
	 * null and empty values; a null gid or account gives an empty set without a query. Example:
	 * rows (a, null) and (b, a) give {a, b}.
	 */
	public HashSet getFingerPrints(String acountUid, String gid) {
		HashSet set = new HashSet<>();
		if (gid == null || acountUid == null) {
			return set;
		}
		// Bound arguments here, so these values need no escaping.
		Cursor cursor = dbManager.getDatabase(false).rawQuery("SELECT finger_print_of_protocal,finger_print_of_parent FROM groupchat_msg WHERE _acount_uid=? AND _gid=?", new String[]{acountUid, gid});
		try {
			while (cursor != null) {
				if (!cursor.moveToNext()) {
					break;
				}
				String protocol_fp = cursor.getString(0);
				String parent_fp = cursor.getString(1);
				if (protocol_fp != null && !protocol_fp.isEmpty()) {
					set.add(protocol_fp);
				}
				if (parent_fp != null && !parent_fp.isEmpty()) {
					set.add(parent_fp);
				}
			}
			return set;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public ArrayList getMessages(String acountUid, String gid) {
		return getRecentMessages(acountUid, gid, AppConfig.messageKeepDays);
	}

	/**
	 * Returns the group's messages updated within the last day days, newest date first; day 0 or
	 * less falls back to AppConfig.messageKeepDays.
	 */
	public ArrayList getRecentMessages(String acountUid, String gid, int day) {
		ArrayList list = new ArrayList();
		if (day <= 0) {
			day = AppConfig.messageKeepDays;
		}
		String where = "_gid='" + escape(gid) + "' and _update_time>datetime('" + CommonUtils.getCurrentDate() + "','-" + day + " day')  order by date desc";
		Cursor cursor = queryMessageColumns(acountUid, where);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Message be = new Message();
			be.setSenderId(cursor.getString(0));
			be.setSenderDisplayName(cursor.getString(1));
			be.setDate(cursor.getLong(2));
			be.setText(cursor.getString(3));
			be.setFingerPrintOfProtocal(cursor.getString(4));
			be.setFingerPrintOfParent(cursor.getString(5));
			// msgType is stored as text; a value that does not parse becomes -1, while quote
			// status and type fall back to 0.
			be.setMsgType(StringUtils.toInt(cursor.getString(6), -1));
			be.setQuote_fp(cursor.getString(7));
			be.setQuote_sender_uid(cursor.getString(8));
			be.setQuote_sender_nick(cursor.getString(9));
			be.setQuote_status(StringUtils.toInt(cursor.getString(10), 0));
			be.setQuote_content(cursor.getString(11));
			be.setQuote_type(StringUtils.toInt(cursor.getString(12), 0));
			// Send and download state are not columns of the table, so every loaded message gets
			// these same fixed values.
			be.setSendStatus(1);
			be.setSendStatusSecondary(0);
			be.getDownloadStatus().setStatus(0);
			list.add(be);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Pages backwards, returning at most limit messages dated strictly below before_time_excl,
	 * newest first. Unlike getRecentMessages, a retentionDays of 0 or less applies no age filter.
	 * Example: before_time_excl 5000 and limit 20 give the 20 newest messages dated below 5000.
	 */
	public ArrayList getMessagesBefore(String myUid, String gid, long before_time_excl, int limit, int retentionDays) {
		ArrayList list = new ArrayList();
		String sql = "SELECT senderId,senderDisplayName,date,text,finger_print_of_protocal,finger_print_of_parent,msgType,quote_fp,quote_sender_uid,quote_sender_nick,quote_status,quote_content,quote_type FROM groupchat_msg WHERE _acount_uid='" + escape(myUid) + "' AND _gid='" + escape(gid) + "' AND date<" + before_time_excl;
		if (retentionDays > 0) {
			sql = sql + " AND _update_time>datetime('" + CommonUtils.getCurrentDate() + "','-" + retentionDays + " day')";
		}
		sql = sql + " ORDER BY date DESC LIMIT " + limit;
		Cursor cursor = dbManager.getDatabase(false).rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Message be = new Message();
			be.setSenderId(cursor.getString(0));
			be.setSenderDisplayName(cursor.getString(1));
			be.setDate(cursor.getLong(2));
			be.setText(cursor.getString(3));
			be.setFingerPrintOfProtocal(cursor.getString(4));
			be.setFingerPrintOfParent(cursor.getString(5));
			be.setMsgType(StringUtils.toInt(cursor.getString(6), -1));
			be.setQuote_fp(cursor.getString(7));
			be.setQuote_sender_uid(cursor.getString(8));
			be.setQuote_sender_nick(cursor.getString(9));
			be.setQuote_status(StringUtils.toInt(cursor.getString(10), 0));
			be.setQuote_content(cursor.getString(11));
			be.setQuote_type(StringUtils.toInt(cursor.getString(12), 0));
			be.setSendStatus(1);
			be.setSendStatusSecondary(0);
			be.getDownloadStatus().setStatus(0);
			list.add(be);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns the group's messages from the one whose own fingerprint is fp onward in insertion
	 * order (by _id), newest date first; a blank fp or null gid gives an empty list. Example: if
	 * fp sits at _id 40, rows 40, 41 and later qualify.
	 */
	public ArrayList getMessagesFromFingerPrint(String myUid, String gid, String fp, int retentionDays) {
		ArrayList list = new ArrayList<>();
		if (fp == null || fp.trim().isEmpty() || gid == null) {
			return list;
		}
		String escaped_gid = gid.replace("'", "''");

		// When fp matches no row the subquery is null and IFNULL turns it into 0, so every message
		// of the group passes the _id test.
		StringBuilder sb = new StringBuilder()
				.append("_gid='").append(escaped_gid).append("'")
				.append(" AND _id >= IFNULL((SELECT _id FROM groupchat_msg WHERE _acount_uid='")
				.append(myUid != null ? myUid.replace("'", "''") : "")
				.append("' AND _gid='").append(escaped_gid)
				.append("' AND finger_print_of_protocal='").append(fp.trim().replace("'", "''"))
				.append("'),0)");
		if (retentionDays > 0) {
			sb.append(" AND _update_time>datetime('").append(CommonUtils.getCurrentDate()).append("','-").append(retentionDays).append(" day')");
		}
		sb.append(" ORDER BY date DESC");

		Cursor cursor = queryMessageColumns(myUid, sb.toString());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Message be = new Message();
			be.setSenderId(cursor.getString(0));
			be.setSenderDisplayName(cursor.getString(1));
			be.setDate(cursor.getLong(2));
			be.setText(cursor.getString(3));
			be.setFingerPrintOfProtocal(cursor.getString(4));
			be.setFingerPrintOfParent(cursor.getString(5));
			be.setMsgType(StringUtils.toInt(cursor.getString(6), -1));
			be.setQuote_fp(cursor.getString(7));
			be.setQuote_sender_uid(cursor.getString(8));
			be.setQuote_sender_nick(cursor.getString(9));
			be.setQuote_status(StringUtils.toInt(cursor.getString(10), 0));
			be.setQuote_content(cursor.getString(11));
			be.setQuote_type(StringUtils.toInt(cursor.getString(12), 0));
			be.setSendStatus(1);
			be.setSendStatusSecondary(0);
			be.getDownloadStatus().setStatus(0);
			list.add(be);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Reads only six columns, so the parent fingerprint and quote fields stay unset on the result;
	 * returns null when the group has no stored messages.
	 */
	public Message getLatestMessage(String acountUid, String gid) {
		Cursor cursor = dbManager.getDatabase(false).rawQuery("SELECT senderId,senderDisplayName,date,text,finger_print_of_protocal,msgType FROM groupchat_msg WHERE _acount_uid=? AND _gid=? ORDER BY date DESC LIMIT 1", new String[]{acountUid, gid});
		try {
			if (cursor != null && cursor.moveToFirst()) {
				Message message = new Message();
				message.setSenderId(cursor.getString(0));
				message.setSenderDisplayName(cursor.getString(1));
				message.setDate(cursor.getLong(2));
				message.setText(cursor.getString(3));
				message.setFingerPrintOfProtocal(cursor.getString(4));
				message.setMsgType(StringUtils.toInt(cursor.getString(5), -1));
				return message;
			}
			if (cursor != null) {
				cursor.close();
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Looks for fp as either a message's own or its parent fingerprint and returns that row's own
	 * fingerprint, so passing a parent fingerprint yields a child's. Returns null for a blank fp,
	 * null ids or no match.
	 */
	public String findFingerPrint(String myUid, String gid, String fp) {
		if (fp == null || fp.trim().isEmpty() || gid == null || myUid == null) {
			return null;
		}
		String escaped_gid = gid.replace("'", "''");
		String escaped_uid = myUid.replace("'", "''");
		String escaped_fp = fp.trim().replace("'", "''");
		String sql = "SELECT finger_print_of_protocal FROM groupchat_msg WHERE _acount_uid='" + escaped_uid + "' AND _gid='" + escaped_gid + "' AND (finger_print_of_protocal='" + escaped_fp + "' OR finger_print_of_parent='" + escaped_fp + "') LIMIT 1";
		Cursor cursor = dbManager.getDatabase(false).rawQuery(sql, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the new row id, or -1 when msg is null or the insert fails. msgType is written as
	 * text, which is why reads parse it back with StringUtils.toInt.
	 */
	public long insertMessage(String acountUid, String gid, Message msg) {
		if (msg != null && (msg.getText() == null || msg.getText() != null)) {
			ContentValues values = new ContentValues();
			values.put("_acount_uid", acountUid);
			values.put("_gid", gid);
			values.put("senderId", msg.getSenderId());
			values.put("senderDisplayName", msg.getSenderDisplayName());
			values.put("date", Long.valueOf(msg.getDate()));
			values.put("text", msg.getText());
			values.put("msgType", String.valueOf(msg.getMsgType()));
			values.put("finger_print_of_protocal", msg.getFingerPrintOfProtocal());
			values.put("finger_print_of_parent", msg.getFingerPrintOfParent());
			values.put("quote_fp", msg.getQuote_fp());
			values.put("quote_sender_uid", msg.getQuote_sender_uid());
			values.put("quote_sender_nick", msg.getQuote_sender_nick());
			values.put("quote_status", Integer.valueOf(msg.getQuote_status()));
			values.put("quote_content", msg.getQuote_content());
			values.put("quote_type", Integer.valueOf(msg.getQuote_type()));
			return super.insert2("groupchat_msg", null, values);
		}
		Log.w(GroupChatDao.class.getSimpleName(), "未知的text类型：" + (msg != null ? msg.getText() : null));
		return -1;
	}

	/**
	 * Inserts all messages in one transaction and returns how many rows got an id; null entries
	 * are skipped. Because insert reports a failing row as -1 rather than throwing, one bad row
	 * does not undo the others, but an exception that escapes skips setTransactionSuccessful, so
	 * endTransaction rolls back the whole batch.
	 */
	public int insertMessages(String acountUid, String gid, ArrayList<Message> messages) {
        int successCount = 0;
        if (messages != null && !messages.isEmpty()) {
            SQLiteDatabase db = dbManager.getDatabase(true);
            db.beginTransaction();
            try {
                for (Message msg : messages) {
                    if (msg != null && (msg.getText() == null || msg.getText() != null)) {
                        ContentValues values = new ContentValues();
                        values.put("_acount_uid", acountUid);
                        values.put("_gid", gid);
                        values.put("senderId", msg.getSenderId());
                        values.put("senderDisplayName", msg.getSenderDisplayName());
                        values.put("date", Long.valueOf(msg.getDate()));
                        values.put("text", msg.getText());
                        values.put("msgType", String.valueOf(msg.getMsgType()));
                        values.put("finger_print_of_protocal", msg.getFingerPrintOfProtocal());
                        values.put("finger_print_of_parent", msg.getFingerPrintOfParent());
                        values.put("quote_fp", msg.getQuote_fp());
                        values.put("quote_sender_uid", msg.getQuote_sender_uid());
                        values.put("quote_sender_nick", msg.getQuote_sender_nick());
                        values.put("quote_status", Integer.valueOf(msg.getQuote_status()));
                        values.put("quote_content", msg.getQuote_content());
                        values.put("quote_type", Integer.valueOf(msg.getQuote_type()));
                        if (db.insert("groupchat_msg", null, values) > 0) {
                            successCount++;
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return successCount;
        }
        return 0;
    }

	/**
	 * Runs two updates: rows whose parent fingerprint is fp get msgType 91 and the meta as JSON
	 * text, then every message quoting fp gets quote_status 1. Only the first update's row count
	 * is returned.
	 */
	public long markRevoked(String acountUid, String fp, RevokedMeta meta) {
		ContentValues cv = new ContentValues();
		cv.put("msgType", String.valueOf(91));
		cv.put("text", RevokedMeta.toJSON(meta));
		String subWhere = "finger_print_of_parent='" + escape(fp) + "'";
		String where = "_acount_uid='" + escape(acountUid) + "' and " + subWhere;
		String str = TAG;
		Log.i(str, "********************************** updateForRevoke-群聊 START");
		Log.i(str, "【消息撤回-群聊 1/2开始】updateForRevoke时where=" + where);
		long effectRow = super.update2("groupchat_msg", cv, where);
		Log.i(str, "【消息撤回-群聊 1/2完成】影响行数=" + effectRow);

		ContentValues cv1 = new ContentValues();
		cv1.put("quote_status", Integer.valueOf(1));
		String subWhere1 = "quote_fp='" + escape(fp) + "'";
		String where1 = "_acount_uid='" + escape(acountUid) + "' and " + subWhere1;
		Log.i(str, "【消息撤回-群聊 2/2开始】updateForRevoke时where=" + where1);
		long effectRow1 = super.update2("groupchat_msg", cv1, where1);
		Log.i(str, "【消息撤回-群聊 2/2完成】影响行数=" + effectRow1);
		Log.i(str, "********************************** updateForRevoke-群聊 END");
		return effectRow;
	}

	/**
	 * Rewrites the text of the message whose own fingerprint is fp; a null or empty fp returns -1
	 * without touching the database, otherwise the result is the number of updated rows.
	 */
	public long updateMessageText(String acountUid, String fp, String newText) {
		if (fp == null || fp.isEmpty()) {
			Log.w(TAG, "updateMessageText: 无效的指纹码");
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("text", newText);
		String subWhere = "finger_print_of_protocal='" + escape(fp) + "'";
		String where = "_acount_uid='" + escape(acountUid) + "' and " + subWhere;
		Log.d(TAG, "[updateMessageText] where=" + where);
		long effectRow = super.update2("groupchat_msg", values, where);
		Log.d(TAG, "[updateMessageText] 更新结果: effectRow=" + effectRow + ", fp=" + fp);
		return effectRow;
	}

	/**
	 * 在群的文本消息中按关键字查找，按时间倒序返回；retentionDays大于0时只查保留期内的消息。
	 */
	public ArrayList<Message> searchByKeyword(String myUid, String gid, String keyword, int retentionDays) {
		ArrayList<Message> list = new ArrayList<Message>();
		// msgType is compared with the text '0' because inserts store it through String.valueOf.
		String sql = "SELECT senderId,senderDisplayName,date,text,finger_print_of_protocal,finger_print_of_parent,msgType FROM groupchat_msg"
				+ " WHERE _acount_uid=? AND _gid=? AND msgType='0' AND text LIKE ?";
		if (retentionDays > 0) {
			sql = sql + " AND _update_time>datetime(?,?)";
		}
		sql = sql + " ORDER BY date DESC";
		// The keyword is bound, so quotes need no escaping, but any % or _ inside it still acts as
		// a LIKE wildcard. With retentionDays 7 the last two arguments are the current date string
		// and '-7 day'.
		String[] args = retentionDays > 0
				? new String[]{myUid, gid, "%" + keyword + "%", CommonUtils.getCurrentDate(), "-" + retentionDays + " day"}
				: new String[]{myUid, gid, "%" + keyword + "%"};
		Cursor cursor = dbManager.getDatabase(false).rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				Message be = new Message();
				be.setSenderId(cursor.getString(0));
				be.setSenderDisplayName(cursor.getString(1));
				be.setDate(cursor.getLong(2));
				be.setText(cursor.getString(3));
				be.setFingerPrintOfProtocal(cursor.getString(4));
				be.setFingerPrintOfParent(cursor.getString(5));
				be.setMsgType(StringUtils.toInt(cursor.getString(6), -1));
				// Quote columns are not read here, so quote fields on these messages stay unset.
				be.setSendStatus(1);
				list.add(be);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
