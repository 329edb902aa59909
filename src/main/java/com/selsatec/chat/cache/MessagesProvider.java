/*
 * Keeps one in-memory, observable message list per conversation id and mirrors changes to a local
 * message database. getObservable creates each list on first use and fills it from stored history.
 * addMessage appends to that list, also records any message with a fingerprint in a pending map
 * until removeGhost or removeTimedOutGhost drops it, and then saves it. The preload methods
 * prepend older pages so a target message or search hits are in memory. The removal methods take
 * items out by fingerprint or index. The lists, the pending map and a static set of recent packet
 * ids are shared by every caller.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import app.config.AppConfig;
import chat.storage.GroupChatDao;
import chat.storage.MessageStore;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.UserEntity;
import group.GroupMemberStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesProvider
{
	private final static String TAG = MessagesProvider.class.getSimpleName();

	/**
	 * One list per conversation id, filled by getObservable. updateSession empties a list but no
	 * code here removes an entry, so a cleared id keeps its empty list and is not reloaded.
	 */
	protected ConcurrentHashMap<String, ArrayListObservable> observables = new ConcurrentHashMap<String, ArrayListObservable>();
	/**
	 * Keyed by protocol fingerprint. addMessage puts entries, and removeGhost and
	 * removeTimedOutGhost take them out.
	 */
	protected ConcurrentHashMap<String, Message> ghostMessages = new ConcurrentHashMap<String, Message>();

	// 没有上一条消息、或与上一条消息的时间间隔超过阈值时，显示消息时间topTime
	public static void markShowTopTime(Message currentMessage, Message previousMessage) {
		if (currentMessage == null) return;

		if (previousMessage == null) {
			currentMessage.setShowTopTime(true);
		} else {
			long timeDiff = currentMessage.getDate() - previousMessage.getDate();
			// This only ever sets the flag and never clears it. The threshold is
			// AppConfig.timeLabelGapMs, compared in the same unit as getDate().
			if (timeDiff > AppConfig.timeLabelGapMs) {
				currentMessage.setShowTopTime(true);
			}
		}
	}

	/**
	 * 缓存最近出现的红包 packetId，用于去重（最多保留 200 个，超出时移除最早加入的）
	 */
	private static final Set<String> redPacketIds = Collections.synchronizedSet(
			new LinkedHashSet<String>() {
				@Override
				public boolean add(String object) {
					// LinkedHashSet iterates in insertion order, so the first element is the
					// oldest added. It is dropped to hold the set at 200. Re-adding an id that is
					// already present does not move it to the end.
					if (size() >= 200) {
						Iterator<String> it = iterator();
						it.next();
						it.remove();
					}
					return super.add(object);
				}
			}
	);

	/**
	 * 把与指定聊天对象的聊天记录从数据库中删除
	 *
	 * @param poChatting 聊天对象id
	 */
	protected void deleteFromDb(Context ctx, String poChatting)
	{
		// Removes every stored row between the local user and this peer. Without a local user or a
		// peer id nothing happens. Errors are only logged, and a failing close is swallowed so it
		// cannot hide the result.
		com.selvanor.chat.http.logic.dto.UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUser();

		if (me != null && poChatting != null)
		{
			MessageStore messageStore = null;
			try
			{
				messageStore = MessageStore.getInstance(ctx);
				messageStore.open();
				messageStore.deleteByUid(me.getUser_uid(), poChatting);

			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				try
				{
					if (messageStore != null)
						messageStore.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * 从数据库中删除指定指纹的消息记录
	 *
	 * @param poChatting 消息指纹
	 */
	protected void deleteFromDbOnly(Context ctx, String poChatting)
	{
		// Here poChatting is passed to deleteByFingerPrint, so it deletes a single message row
		// rather than a whole conversation.
		com.selvanor.chat.http.logic.dto.UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUser();

		if (me != null && poChatting != null)
		{
			MessageStore messageStore = null;
			try
			{
				messageStore = MessageStore.getInstance(ctx);
				messageStore.open();
				messageStore.deleteByFingerPrint(me.getUser_uid(), poChatting);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				try
				{
					if (messageStore != null)
						messageStore.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * 获取指定消息在实时列表中的索引位置号。
	 *
	 * @param fromid      来源id：好友的id或群id
	 * @param fingerPrint fp
	 * @return 找到消息则返回其索引号（其值始终>=0）否则返回-1
	 */
	public int indexOf(String fromid, String fingerPrint)
	{
		// The index is only valid until the list changes, for example through an insert at the
		// front by a preload.
		IndexedMessage indexedMessage = locate(fromid, fingerPrint);
		return indexedMessage != null ? indexedMessage.getIndex() : -1;
	}

	public Message findMessage(String fromid, String fingerPrint)
	{
		IndexedMessage indexedMessage = locate(fromid, fingerPrint);
		return indexedMessage != null?indexedMessage.getMessage():null;
	}

	/**
	 * This does a linear scan and returns the first match. It reads the map directly, so an id
	 * whose list was never created gives null instead of triggering a history load.
	 */
	public IndexedMessage locate(String fromid, String fingerPrint){
		if ((fingerPrint == null || fingerPrint.isEmpty()))
			return null;

		ArrayListObservable data = observables.get(fromid);

		if (data != null && data.getDataList().size() > 0)
		{
			for(int i = 0; i < data.getDataList().size(); i++)
			{
				Message m = (Message)data.getDataList().get(i);
				if(fingerPrint.equals(m.getFingerPrintOfProtocal()))
					return new IndexedMessage(m, i);
			}
		}

		return null;
	}

	/**
	 * 查找内存列表中引用了指定消息的所有消息
	 *
	 * @param fromid 消息来源id（聊天对象id）
	 * @param quoteFp 被引用的消息fp
	 * @return 引用了该消息的消息列表
	 */
	public ArrayList findQuotes(String fromid, String quoteFp)
	{
		// This returns an empty list when quoteFp is null or no list is loaded for fromid.
		// Otherwise it returns every item whose quote fingerprint equals quoteFp, in list order.
		ArrayList ret = new ArrayList();

		//注意，引用某条消息，并不是直接存储的该消息的完整对象信息，而是仅存了fp
		if ((quoteFp == null))
			return ret;

		ArrayListObservable data = observables.get(fromid);

		if (data != null && data.getDataList().size() > 0)
		{
			ArrayList chatMessage_msg_ay = data.getDataList();
			for (Object anAy : chatMessage_msg_ay)
			{
				Message gcItem = (Message) anAy;
				if (quoteFp.equals(gcItem.getQuote_fp()))
				{
					ret.add(gcItem);
				}
			}
		}

		return ret;
	}

	/**
	 * 删除待处理列表中指定指纹的消息（如收到应答就应该把待处理列表中的项删除了）。
	 */
	public void removeGhost(String fingerPrintOfProtocal)
	{
		if (fingerPrintOfProtocal != null)
		{
			// The log line is written only when an entry was actually present.
			if (ghostMessages.remove(fingerPrintOfProtocal) != null)
			{
				Log.w(TAG, "【QoS------------R1】fingerPrint=" + fingerPrintOfProtocal + "已收到应答，已从ghost中删除！" + ghostMessages
						.size());
			}
		}
	}

	/**
	 * This hands out the live map itself, so changes made by a caller act on the same pending
	 * entries this class uses.
	 */
	public ConcurrentHashMap getGhostMessages()
	{
		return this.ghostMessages;
	}
	/**
	 * 获取指定id的聊天数据，如果本地映射中没有查到，则会创建一个并加载本地历史记录。
	 *
	 * @param fromid 聊天对象id：好友的uid或群id
	 * @return
	 */
	public synchronized ArrayListObservable getObservable(Context ctx, String fromid)
	{
		// Synchronized so two threads cannot each build and load a list for the same id. History
		// is loaded before the put, so unsynchronized readers never see a half-filled list. If
		// loading fails, the empty list is still stored and will not be reloaded.
		ArrayListObservable data = observables.get(fromid);
		if (data == null)
		{
			data = new ArrayListObservable();
			loadHistory(ctx, data, fromid);
			observables.put(fromid, data);
		}
		return observables.get(fromid);
	}
	/**
	 * 加载指定id的最近聊天记录 .
	 *
	 * @param ctx
	 * @param data
	 * @param fromid
	 */
	protected void loadHistory(Context ctx, ArrayListObservable data,  String fromid)
	{
		if (data == null)
			return;

		//自已的帐号
		UserEntity owner = MyApplication.getInstance().getAppHelper().getLocalUser();
		if (owner != null)
		{
			MessageStore messageStore = null;
			try
			{
				messageStore = MessageStore.getInstance(ctx);
				messageStore.open();
				// 删除超出存储期限的老消息记录。
				long row = messageStore.deleteOlderByUid(owner.getUser_uid(), fromid);
				Log.i(TAG, "删除与uid:" + fromid + "的超出存储期限的老聊天消息完成，影响的行数为：" + row);

				ArrayList<Message> r = messageStore.getRecentMessages(owner.getUser_uid(), fromid);
				if (r != null && r.size() > 0)
				{
					// The loop treats r.get(i + 1) as the message before r.get(i), so r is taken
					// as newest-first. For r = [m3, m2, m1], m1 has no predecessor and always
					// shows its time, m2 is compared with m1, and m3 with m2.
					for(int i = r.size() - 1; i >= 0 ; i--)
					{
						Message m = r.get(i);
						Message mLast = i == r.size() - 1?null:r.get(i + 1);
						MessagesProvider.markShowTopTime(m, mLast);
					}

					// Each item goes to index 0 in turn, which reverses r into oldest-first order:
					// m3 gives [m3], then [m2, m3], then [m1, m2, m3].
					for(Message e : r)
						data.insert(0, e, false);

					Log.i(TAG, "与uid:" + fromid + "本地历史记录读取完成，读取的行数为：" + r.size());
				}
				else
					Log.i(TAG, "与uid:" + fromid + "本地历史记录读取完成，但没有数据记录.");
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				try
				{
					if (messageStore != null)
						messageStore.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public void notifyAllObservers()
	{
		// ConcurrentHashMap iterators are weakly consistent, so lists added meanwhile do not cause
		// an exception and may or may not be visited.
		Iterator<String> it = observables.keySet().iterator();
		while(it.hasNext())
		{
			String uid = (String) it.next();
			ArrayListObservable observable = observables.get(uid);
			if(observable != null)
				observable.dispatchUpdate(new ArrayListObservable.ObservableUpdate(ArrayListObservable.UpdateTypeToObserver.unknow, null));
		}
	}

	/**
	 * 从本地数据库加载搜索关键词命中的消息到ObservableData头部，
	 * 并向上预加载若干页更早的消息，供搜索高亮跳转使用
	 */
	public void preloadForSearchHighlight(Context ctx, String fromid, String keyword, boolean isGroup)
	{
		if (ctx == null || fromid == null || keyword == null || keyword.trim().isEmpty())
			return;
		keyword = keyword.trim();

		com.selvanor.chat.http.logic.dto.UserEntity owner = MyApplication.getInstance().getAppHelper().getLocalUser();
		if (owner == null) return;

		// The role is looked up only for groups and passed to every group query below. For
		// one-to-one chats it stays 0 and is not used.
		int friendsRole = 0;
		ArrayList<Message> hits;
		try
		{
			if (isGroup)
				friendsRole = GroupMemberStore.getFriendsRole(ctx, fromid);

			// 1) 查询关键词命中的消息
			if (isGroup)
			{
				GroupChatDao dao = GroupChatDao.getInstance(ctx);
				dao.open();
				try
				{
					hits = dao.searchByKeyword(owner.getUser_uid(), fromid, keyword, friendsRole);
				} finally
				{
					dao.close();
				}
			} else
			{
				MessageStore store = MessageStore.getInstance(ctx);
				store.open();
				try
				{
					hits = store.searchByKeyword(owner.getUser_uid(), fromid, keyword);
				} finally
				{
					store.close();
				}
			}
		} catch (Exception e)
		{
			Log.w(TAG, "preloadForSearchHighlight anchor", e);
			return;
		}

		if (hits == null || hits.isEmpty()) return;

		// 2) 命中的消息按指纹去重后加入内存列表头部
		ArrayListObservable data = getObservable(ctx, fromid);
		Set<String> existingFps = new HashSet<String>();
		for (Object o : data.getDataList())
		{
			String fp = ((Message) o).getFingerPrintOfProtocal();
			if (fp != null && !fp.isEmpty())
				existingFps.add(fp);
		}

		synchronized (data)
		{
			for (Message m : hits)
			{
				String fp = m.getFingerPrintOfProtocal();
				if (fp != null && !fp.isEmpty() && existingFps.contains(fp))
					continue;
				if (fp != null && !fp.isEmpty())
					existingFps.add(fp);
				// Each new hit is placed at index 0 in turn, so hits end up ahead of all earlier
				// items and in reverse of the order the query returned them.
				data.insert(0, m, false);
			}
		}

		// 3) 把“向上加载”也预热若干页，尽量保证跳转后滚动时更平滑
		try
		{
			// At most two rounds of up to 100 messages each. Every round uses the date of whatever
			// item is currently at index 0 as the bound for the next query.
			for (int i = 0; i < 2 && !data.getDataList().isEmpty(); i++)
			{
				long oldestDate = ((Message) data.getDataList().get(0)).getDate();
				ArrayList<Message> more;
				if (isGroup)
				{
					GroupChatDao dao = GroupChatDao.getInstance(ctx);
					dao.open();
					try
					{
						more = dao.getMessagesBefore(owner.getUser_uid(), fromid, oldestDate, 100, friendsRole);
					} finally
					{
						dao.close();
					}
				} else
				{
					MessageStore store = MessageStore.getInstance(ctx);
					store.open();
					try
					{
						more = store.loadMessagesBefore(owner.getUser_uid(), fromid, oldestDate, 100);
					} finally
					{
						store.close();
					}
				}
				// An empty page ends the whole method, which also skips any remaining round.
				if (more == null || more.isEmpty()) return;

				synchronized (data)
				{
					for (Message m : more)
					{
						String fp = m.getFingerPrintOfProtocal();
						if (fp != null && !fp.isEmpty() && existingFps.contains(fp))
							continue;
						if (fp != null && !fp.isEmpty())
							existingFps.add(fp);
						data.insert(0, m, false);
					}
				}
			}
		} catch (Exception e)
		{
			Log.w(TAG, "preloadForSearchHighlight older pages", e);
		}
	}

	/**
	 * 从本地数据库载入该会话的聊天记录，直到指纹为fp的消息已在内存列表中（或已无更早的记录），
	 * 供打开聊天界面后定位到该消息
	 */
	public void preloadHistory(Context ctx, String fromid, String fp, boolean isGroup)
	{
		// The list is created, with history loaded, before the guard below, so an early return
		// still leaves it in the map.
		ArrayListObservable data = getObservable(ctx, fromid);
		UserEntity owner = MyApplication.getInstance().getAppHelper().getLocalUser();
		if (owner == null || fp == null || fp.isEmpty())
			return;
		try
		{
			int friendsRole = isGroup ? GroupMemberStore.getFriendsRole(ctx, fromid) : 0;
			while (!containsFp(data, fp))
			{
				// With an empty list the bound is Long.MAX_VALUE, so the first query asks for the
				// newest page.
				long oldestDate = data.getDataList().isEmpty() ? Long.MAX_VALUE : ((Message) data.getDataList().get(0)).getDate();
				ArrayList<Message> more;
				if (isGroup)
				{
					GroupChatDao dao = GroupChatDao.getInstance(ctx);
					dao.open();
					try { more = dao.getMessagesBefore(owner.getUser_uid(), fromid, oldestDate, 100, friendsRole); } finally { dao.close(); }
				}
				else
				{
					MessageStore store = MessageStore.getInstance(ctx);
					store.open();
					try { more = store.loadMessagesBefore(owner.getUser_uid(), fromid, oldestDate, 100); } finally { store.close(); }
				}
				if (more == null || more.isEmpty())
					return;
				// This repeats one page of up to 100 at a time until the fingerprint is found or
				// the store returns nothing more. A very old target can therefore take many round
				// trips.
				prependMessages(data, more);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "preloadHistory", e);
		}
	}

	private static boolean containsFp(ArrayListObservable data, String fp)
	{
		for (Object o : data.getDataList())
		{
			Message m = (Message) o;
			// A match on the parent fingerprint also counts as found.
			if (fp.equals(m.getFingerPrintOfProtocal()) || fp.equals(m.getFingerPrintOfParent()))
				return true;
		}
		return false;
	}

	/**
	 * 将历史消息批量插入到缓存列表头部。
	 *
	 * @param data        目标缓存
	 * @param ascMessages 要插入的消息列表（逐条插入到位置0）
	 */
	public void prependMessages(ArrayListObservable data, java.util.ArrayList<Message> ascMessages)
	{
		// Each message is inserted at index 0 in turn, so the last one in the page ends up first.
		// Adding the page [a, b, c] to [x] gives [c, b, a, x].
		if (data == null || ascMessages == null || ascMessages.isEmpty())
			return;
		
		synchronized (data)
		{
			for (Message e : ascMessages)
				data.insert(0, e, false);
		}
	}

	public synchronized boolean addMessage(Context ctx, String fromid, Message msg)
	{
		// 红包消息去重：同一个packet_id只保留一次
		if (msg.getMsgType() == 10 && msg.getText() != null)
		{
			try
			{
				// The text is parsed as JSON. A parse error is ignored and the message is added as
				// usual. An empty packet_id skips the duplicate check.
				org.json.JSONObject jo = new org.json.JSONObject(msg.getText());
				String packetId = jo.optString("packet_id", "");
				// Set.add returns false for an id already held. The message is then dropped with
				// false, and nothing is appended, marked pending or saved.
				if (!packetId.isEmpty() && !redPacketIds.add(packetId))
				{
					Log.d(TAG, "【红包去重】跳过重复的红包消息: packetId=" + packetId);
					return false;
				}
			}
			catch (Exception ignored) {}
		}

		ArrayListObservable data = getObservable(ctx, fromid);
		if (data != null)
		{
			synchronized (data)
			{
				int size = data.getDataList().size();
				// The time label is decided against the current last item before appending. For an
				// empty list there is no previous item, so the time is always shown.
				final Message lastItem = (size > 0) ? (Message) data.get(size-1) : null;
				markShowTopTime(msg, lastItem);
				// 将本地消息加入聊天缓存
				data.append(msg);
			}
		}

		//如果消息指纹不为空则将它放到待发送列表中
		if (msg.getFingerPrintOfProtocal() != null)
		{
			// Any message with a fingerprint is recorded here, and stays until one of the two
			// ghost-removal methods is called with that fingerprint.
			this.ghostMessages.put(msg.getFingerPrintOfProtocal(), msg);

			Log.w(TAG, "【QoS------------A0】fingerPrint=" + msg.getFingerPrintOfProtocal() + "已发出，正在放入ghost列表中哦." + this.ghostMessages.size());
		}

		// Saving happens after the in-memory append. A save failure is only logged, so this still
		// returns true.
		persistMessage(ctx, fromid, msg);
		return true;
	}

	public RemovalResult removeMessage(Context ctx, String fromid, String fingerPrint, boolean removeLocalDB)
	{
		// 先获得要删除的这条消息的索引号
		final int localIndex = indexOf(fromid, fingerPrint);
		// 执行删除
		RemovalResult removalResult = removeAt(fromid, localIndex);
		// 按需删除本地数据库中的记录
		if(removeLocalDB)
			deleteFromDbOnly(ctx, fingerPrint);
		// The database delete above has already run whether or not the message was in memory. Both
		// branches return the same object.
		if (removalResult.isFound())
		{
			return removalResult;
		}
		else
		{
			Log.w(TAG, "removeMessage时内存中未找到消息（index=" + localIndex + "），已尝试直接删除本地DB记录。");

		}

		return removalResult;
	}

	/**
	 * 删除指定索引位置的消息（聊天中的消息也表示为聊天项）。
	 * 注意：本方法因为是按索引，而索引值的始终有效性是由调用者的业务逻辑保证的，所以调用者要注意调用此方法的时机。
	 *
	 * @param position 要删除的消息的位置索引
	 * @see MessagesProvider#removeMessage(Context, String, String, boolean)
	 */
	public synchronized RemovalResult removeAt(String fromid, int position)
	{
		// If no list exists for fromid, the resulting exception is caught and logged, and a
		// not-found result is returned.
		RemovalResult r = new RemovalResult();
		try
		{
			if(position >= 0)
			{
				ArrayListObservable data = observables.get(fromid);
				int chatMessage_size = data.getDataList().size();
				// 从内存中移除
				if(chatMessage_size > 0 && position <= chatMessage_size-1)
				{
					boolean lastPosition = position == chatMessage_size-1;

					Message pmsg = null;
					Message nmsg = null;

					// Only one neighbour is recorded. For size 3, position 2 records item 1 as
					// previous and leaves next null, while position 0 records item 1 as next and
					// leaves previous null.
					if(lastPosition)
						pmsg = position-1 >= 0 ?(Message) data.get(position-1):null;
					else
						nmsg = position+1 <= chatMessage_size - 1 ? (Message) data.get(position+1):null;

					Message removed = (Message) data.remove(position,true);
					if(removed != null)
					{
						r.setFound(true)
								.setRemoved(removed)
								.setLast(lastPosition)
								.setPrevious(pmsg)
								.setNext(nmsg)
						;
					}
				}
			}
			else
			{
				Log.w(TAG, "removeMessage时，无效的index=" + position + "，无法完成删除操作！");
			}
		}
		catch (Exception eee)
		{
			Log.w(TAG, eee);
		}

		return r;
	}

	/**
	 * 清空内存中与指定聊天对象的消息，并可选地删除数据库中的聊天记录。
	 *
	 * @param resetLocatUnreadMessageCount 传给内存列表清空操作的参数
	 * @param deleteIfExists       是否同时删除数据库中的聊天记录
	 */
	public void updateSession(Context ctx, String fromid, boolean resetLocatUnreadMessageCount, boolean deleteIfExists)
	{
		// 删除内存中fromid聊天的消息行
		ArrayListObservable data = observables.get(fromid);
		if (data != null)
			data.clear(resetLocatUnreadMessageCount);

		if (deleteIfExists)
		{
			deleteFromDb(ctx, fromid);
		}
	}

	/**
	 * 本地存储：把消息保存到数据库
	 *
	 * @param fromid 聊天对象id
	 * @param msg    要保存的消息
	 */
	protected void persistMessage(Context ctx, String fromid, Message msg)
	{
		// Like the other store methods, this needs a local user, logs failures, and swallows
		// errors from close.
		com.selvanor.chat.http.logic.dto.UserEntity owner = MyApplication.getApp(ctx).getAppHelper().getLocalUser();
		if (owner != null)
		{
			MessageStore messageStore = null;
			try
			{
				messageStore = MessageStore.getInstance(ctx);
				messageStore.open();
				messageStore.saveMessage(owner.getUser_uid(), fromid, msg);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				try
				{
					if (messageStore != null)
						messageStore.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Holds what removeAt found. found and last default to false, and the message fields stay null
	 * when nothing was removed. setNext returns void, which is why it ends the setter chain in
	 * removeAt.
	 */
	public static class RemovalResult
	{
		private Message removed;
		private Message previous;
		private Message next;
		private boolean found = false;
		private boolean last = false;

		public Message getNext() {
			return next;
		}

		public Message getRemoved() {
			return removed;
		}

		public Message getPrevious() {
			return previous;
		}

		public boolean isFound() {
			return found;
		}

		public boolean isLast() {
			return last;
		}

		public void setNext(Message next) {
			this.next = next;
		}

		public RemovalResult setRemoved(Message removed) {
			this.removed = removed;
			return this;
		}

		public RemovalResult setFound(boolean found) {
			this.found = found;
			return this;
		}

		public RemovalResult setLast(boolean last) {
			this.last = last;
			return this;
		}

		public RemovalResult setPrevious(Message previous) {
			this.previous = previous;
			return this;
		}
	}


	/**
	 * 未收到应答且超时的情况下：从ghost列表中移除该消息
	 * @param fingerPrintOfProtocal
	 */
	public void removeTimedOutGhost(String fingerPrintOfProtocal)
	{
		// Unlike removeGhost, this logs even when no entry existed for the fingerprint.
		if (fingerPrintOfProtocal != null)
		{
			ghostMessages.remove(fingerPrintOfProtocal);
			Log.w(TAG, "【QoS------------R2】fingerPrint=" + fingerPrintOfProtocal + "未收到应答且超时了，已从ghost中删除！" + ghostMessages.size());
		}
	}

	/**
	 * Pairs a message with its position at lookup time. The index goes stale once the list is
	 * modified.
	 */
	public static class IndexedMessage{
		private int index;
		private Message message;

		public IndexedMessage(Message m, int i){
			this.message = m;
			this.index = i;
		}

		public int getIndex() {
			return index;
		}

		public Message getMessage() {
			return message;
		}
	}
}
