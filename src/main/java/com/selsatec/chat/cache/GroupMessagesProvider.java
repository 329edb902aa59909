/*
 * Supplies group chat messages to the per-target message cache of MessagesProvider, backed by
 * GroupChatDao. Loading history first deletes stored messages from before the user's join time, or
 * expired ones when no join time is known. It then reads the rest, passes them through
 * markShowTopTime and inserts them into the observable list. Adding a message first trims the
 * in-memory list from its front once it grows too large. Each DAO use opens it, does its work and
 * closes it in a finally block that swallows close errors; world-chat messages are never written
 * to the database.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import chat.storage.GroupChatDao;
import group.GroupMemberStore;
import reflect.ReflectUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupMessagesProvider extends MessagesProvider {

	private static String TAG = GroupMessagesProvider.class.getSimpleName();

	/**
	 * 判断缓存内实际消息量是否超过允许的大小。
	 * 
	 * 当前实现为：内存中消息的总数除以单页行数（10）若大于最大页数（5），则认为缓存内消息已超量。
	 * 
	 * @param context
	 * @param targetId
	 * @return true表示当前缓存内的消息量已超出系统所认为的最大量，否则表示未超过
	 */
	private boolean isOverflow(Context context, String targetId) {
		// Because of integer division, overflow starts at 60 messages: 59 / 10 is 5, which is not
		// above 5, while 60 / 10 is 6.
		ArrayListObservable<Message> messages = getObservable(context, targetId);

		int totalSize = messages.getDataList().size();// 当前
		int maxPageSize = 5;// 最大允许页数

		return totalSize / 10 > maxPageSize;
	}

	/**
	 * trim给定targetId的本地消息，只保留最新的50条消息
	 * 
	 * @param targetId 目标通话id
	 */
	private void trimMessages(Context context, String targetId) {
		ArrayListObservable<Message> messages = getObservable(context, targetId);

		Log.d(TAG, "【群聊】trim前的消息总数=" + getObservable(context, targetId).getDataList().size() + "[1]");

		// removeRange is protected in ArrayList, so it is called reflectively. It drops the first
		// size − 50 entries; for example, a list of 60 messages loses indices 0 to 9.
		int keepLen = 50;
		if ((messages.getDataList().size() - keepLen) > 0)
			ReflectUtil.invokeMethod(ArrayList.class, messages.getDataList(), "removeRange", new Class<?>[] { int.class, int.class }, new Object[] { 0, (messages.getDataList().size() - keepLen) }, true);

		Log.d(TAG, "【群聊】trim后的消息总数=" + getObservable(context, targetId).getDataList().size() + "[2]");
	}
	/**
	 * 本地数据库删除一条消息
	 *
	 * @param context
	 * @param fp
	 */
	@Override
	protected void deleteFromDb(Context context, String fp) {
		// The fp value is passed to deleteByGroupId, so it is used as a group id and every stored
		// message of that group for the local user is removed.
		UserEntity u = MyApplication.getApp(context).getAppHelper().getLocalUserInfo();
		if(u != null && fp != null){
			GroupChatDao friendChatDao = null;
			try {
				//首先删除本地数据
				friendChatDao = GroupChatDao.getInstance(context);
				friendChatDao.open();
				friendChatDao.deleteByGroupId(u.getUser_uid(), fp);
			} catch (Exception e) {
				Log.w(TAG, e);
			} finally {
				try {
					if (friendChatDao != null) {
						friendChatDao.close();
					}
				} catch (Exception e2) {

				}
			}

		}

	}

	@Override
	protected void deleteFromDbOnly(Context context, String fp){
		UserEntity u = MyApplication.getApp(context).getAppHelper().getLocalUserInfo();
		if(u != null && fp != null){
			GroupChatDao friendChatDao = null;
			try {
				//首先删除本地数据
				friendChatDao = GroupChatDao.getInstance(context);
				friendChatDao.open();
				// Deletes stored rows whose fingerprint equals fp for the local user; only the
				// database is touched here.
				friendChatDao.deleteByFingerPrint(u.getUser_uid(), fp);
			} catch (Exception e) {
				Log.w(TAG, e);
			} finally {
				try {
					if (friendChatDao != null) {
						friendChatDao.close();
					}
				} catch (Exception e2) {

				}
			}

		}

	}
	/**
	 * 加载某个群的全部历史聊天消息（本地）
	 *
	 */
	@Override
	protected void loadHistory(Context context, ArrayListObservable list, String targetId) {
		if (list == null)
			return;

		UserEntity u = MyApplication.getApp(context).getAppHelper().getLocalUserInfo();
		if(u != null){
			GroupChatDao friendChatDao = null;
			try {
				friendChatDao = GroupChatDao.getInstance(context);
				friendChatDao.open();

				// 从DB将离线消息搬运到本地消息表中
				int joinGroupTime = GroupMemberStore.getJoinGroupTime(context, targetId);
				if(joinGroupTime>0){
					friendChatDao.deleteGroupMessagesOlderThan(u.getUser_uid(), targetId, joinGroupTime);
				}else{
					friendChatDao.deleteExpiredGroupMessages(u.getUser_uid(), targetId);
				}

				//再从DB中取群消息记录加载到内存中
				ArrayList<Message> msgList = null;

				if(joinGroupTime>0){
					msgList = friendChatDao.getRecentMessages(u.getUser_uid(), targetId, joinGroupTime);
				}else{
					msgList = friendChatDao.getMessages(u.getUser_uid(), targetId);
				}

				// Each message is later inserted at index 0 without notification, so the DAO's
				// order ends up reversed, ahead of any entries already in the list.
				if (msgList != null && msgList.size() > 0) {
					// Walks from the last entry to the first, passing the entry at i+1 as the
					// previous message, so the last entry is paired with null.
					for(int i = (msgList.size() -1) ; i >= 0 ; i--) {
						Message msg = msgList.get(i);
						Message preMsg = ((i==msgList.size()-1) ? null:msgList.get(i+1));
						markShowTopTime(msg, preMsg);
					}

					// 并更新到内存中
					for (Message message : msgList)
						list.insert(0, message, false);
				}

			} catch (Exception e) {
				Log.w(TAG, e);
			} finally {
				try {
					if (friendChatDao != null) {
						friendChatDao.close();
					}
				} catch (Exception e2) {
				}
			}

		}

	}

	@Override
	public synchronized boolean addMessage(Context context, String targetId, Message o) {
		boolean r = false;
		ArrayListObservable<Message> messages = getObservable(context, targetId);
		// Locks both this provider and the target's list, so the overflow check, the trim and the
		// add happen as one step, and the check sees the list before the new message is added.
		synchronized (messages) {
			// 判断缓存内实际消息量是否超过允许的大小
			boolean overflow = isOverflow(context, targetId);
			Log.d(TAG, "【群聊】当前消息总数=" + messages.getDataList().size() + ", 允许的每页行数=10, 最大页数=5, 是否溢出？" + overflow);
			if(overflow) {
				// trim本地消息
				trimMessages(context, targetId);
			}

			r = super.addMessage(context, targetId, o);
		}
		return r;
	}

	/**
	 * 持久化消息到数据库
	 *
	 * @param o
	 */
	@Override
	protected void persistMessage(Context context, String targetId, Message o) {
		if(!GroupEntity.isWorldChat(targetId)) {
//			只有普通群才存储群聊天，世界频道不存储
			UserEntity u = MyApplication.getApp(context).getAppHelper().getLocalUserInfo();
			if(u != null){
				GroupChatDao groupChatDao = null;
				try {
					groupChatDao = GroupChatDao.getInstance(context);
					groupChatDao.open();
					groupChatDao.insertMessage(u.getUser_uid(), targetId, o);
				} catch (Exception e) {
					Log.w(TAG, e);
				} finally {
					try {
						if (groupChatDao != null) {
							groupChatDao.close();
						}
					} catch (Exception e2) {

					}
				}

			}
		}
	}

	/**
	 * 查找本地指定群中的具有给定fp值的消息.
	 * 
	 * @param targetId
	 * @param fp
	 * @return 找到消息则返回此消息，否则返回null
	 */
	public Message findMessageByFp(String targetId, String fp) {
		if (fp != null) {
			// Reads the superclass map directly, so a target without a list gives null instead of
			// a new list; messages are matched on their parent fingerprint, not their own.
			ArrayListObservable<Message> l = observables.get(targetId);
			if (l != null && l.getDataList().size() > 0) {
				ArrayList<Message> c = l.getDataList();
				Iterator<Message> i = c.iterator();
				while (i.hasNext()) {
					Message p = i.next();
					if (fp.equals(p.getFingerPrintOfParent()))
						return p;
				}
			}
		}
		return null;
	}

	/**
	 * 根据聊天id查询本地历史消息记录，按给定的分页参数取出指定页的数据
	 *
	 * @param context
	 * @param targetId 聊天id
	 * @param excludeLessThan 参考id
	 * @param pageSize 页大小
	 * @return 本地历史消息记录
	 */
	public ArrayList<Message> queryMessages(Context context, String targetId, long excludeLessThan, int pageSize){
		UserEntity u = MyApplication.getApp(context).getAppHelper().getLocalUserInfo();
		if(u == null){
			return new ArrayList<>();
		}

		ArrayList<Message> msgList = null;
		GroupChatDao groupChatDao = null;
		try {
			groupChatDao = GroupChatDao.getInstance(context);
			groupChatDao.open();

			// The join time is passed to getMessagesBefore along with the paging bounds. When
			// there is no user, or the query fails, an empty list is returned, never null.
			int joinGroupTime = GroupMemberStore.getJoinGroupTime(context, targetId);
			// 加载本地指定分页记录
			msgList = groupChatDao.getMessagesBefore(u.getUser_uid(), targetId, excludeLessThan, pageSize, joinGroupTime);
			if(msgList != null && msgList.size() > 0) {
				for(int i = (msgList.size() -1) ; i >= 0 ; i--) {
					Message msg = msgList.get(i);
					Message preMsg = ((i==msgList.size()-1) ? null:msgList.get(i+1));
					markShowTopTime(msg, preMsg);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			try {
				if (groupChatDao != null) {
					groupChatDao.close();
				}
			} catch (Exception e2) {
			}
		}

		if(msgList == null) {
			msgList = new ArrayList<Message>();
		}
		return msgList;
	}

	public RemovalResult removeMessageByFp(Context context, String targetId, String fp, boolean fromHistory){
		// Stays -1 when fp is null, the target has no list or nothing matches; removeAt in the
		// superclass then builds the result, which is checked through isFound below.
		int i = -1;
		if (fp != null) {
			ArrayListObservable<Message> l = observables.get(targetId);
			if (l != null && l.getDataList().size() > 0) {
				for (int index = 0; index < l.getDataList().size(); index++) {
					Message p1 = l.getDataList().get(index);
					if (fp.equals(p1.getFingerPrintOfParent())) {
						i = index;
						break;
					}
				}
			}
		}

		RemovalResult result = removeAt(targetId, i);
//		不管内存中是否存在该消息，均尝试直接从本地数据库删除
		if(fromHistory) {
			UserEntity u = MyApplication.getApp(context).getAppHelper().getLocalUserInfo();
			if(u != null){
				GroupChatDao dao = null;
				try {
					dao = GroupChatDao.getInstance(context);
					dao.open();
					// Deletes by parent fingerprint, the same field the in-memory search above
					// compares.
					dao.deleteByParentFingerPrint(u.getUser_uid(), fp);
				} catch (Exception e) {
					Log.w(TAG, e);
				} finally {
					try {
						if (dao != null) {
							dao.close();
						}
					} catch (Exception e2) {
					}
				}
			}
		}

		if(!result.isFound()){
			Log.w(TAG, "removeMessageByParentFp时内存中未找到消息（index="+i+"），已尝试直接删除本地DB记录，parentFp="+fp);
		}
		return result;
	}

}
