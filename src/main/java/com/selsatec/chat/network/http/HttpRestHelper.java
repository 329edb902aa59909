/*
 * Wraps each client-to-server operation of the chat app (profile, friends, groups, gifts, files,
 * resources, red packets, payments) as a static method. Each one turns its arguments into a JSON
 * string and puts it in a DataFromClient tagged with a processor id, and usually a job-dispatch id
 * and an action id, then passes it through the private send method. send hands the request to the
 * shared HttpServiceProvider service and shows a token-invalid dialog when the reply fails with
 * code 1. It returns the DataFromServer either way. The parse methods turn reply strings back into
 * entities with Gson; the group parsers also re-read the same JSON with fastjson to store a
 * message-retention value through GroupMemberStore.
 */
package com.selsatec.chat.network.http;

import app.finance.LoginHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.epc.common.util.RestHashMap;
import com.selvanor.chat.common.dto.cnst.MyProcessorConst;
import com.selvanor.chat.http.logic.dto.GiftProcessResult;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.OfflineMsgDTO;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.framework.dto.LoginInfo2;
import com.selvanor.framework.dto.LogoutInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import group.GroupMemberStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Declared abstract and holds no fields; everything is reached through static methods, so calls
 * share no state and need no particular order.
 */
public abstract class HttpRestHelper {
	public static DataFromServer updateUserProfile(String nickName, String sex, String userUid) {
		// The map keys are the wire field names of the request, so renaming a key changes what the
		// receiving handler gets even though the Java call still compiles.
		String data = new Gson().toJson(RestHashMap.n().p("nickName", nickName).p("sex", sex).p("uid", userUid));
		// The processor id, job-dispatch id and action id together pick the server handler; two
		// methods that share all three ids (for example queryGroupDetail and
		// queryGroupMembersPage) differ only in their payload.
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(1)
				.setActionId(8)
				.setNewData(data);
		// Routing through send rather than calling the service directly is what gives every
		// request the same token-invalid handling.
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer updateUserDesc(String userDesc, String userUid) {
		String data = new Gson().toJson(RestHashMap.n()
				.p("uid", userUid).p("user_desc", userDesc));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(1)
				.setActionId(24)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer updateWhatsUp(String whatsUp, String userUid) {
		String data = new Gson().toJson(RestHashMap.n()
				.p("uid", userUid).p("whats_up", whatsUp));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(1)
				.setActionId(22)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer changePassword(String oldPsw, String psw, String userUid) {
		String data = new Gson().toJson(RestHashMap.n()
				.p("uid", userUid)
				.p("old_psw", oldPsw)
				.p("psw", psw));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(1)
				.setActionId(9)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}
	
	public static DataFromServer register(UserRegisterDTO user)
	{
		// The whole DTO is serialized by Gson, so its field names become the JSON keys and a
		// renamed field changes the request.
		Gson gson = new Gson();
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(1)
				.setActionId(7)
				.setNewData(gson.toJson(user));
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer searchUsers(String userUid, String sexCondition, String onlineCondition) {
		// local_uid is the searching user; the two condition strings are passed through unchanged,
		// with no check or default applied here.
		String data = new Gson().toJson(RestHashMap.n()
				.p("local_uid", userUid)
				.p("sex_condition", sexCondition)
				.p("online_condition", onlineCondition));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(3)
				.setActionId(23)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	/**
	 * Shared by every request method; a failed reply is never turned into an exception, so each
	 * caller must check isSuccess itself.
	 */
	private static DataFromServer send(DataFromClient dfc) {
		// dfs is dereferenced on the next line, so this code relies on sendToServer returning a
		// reply object rather than null, even when the request fails.
		DataFromServer dfs = HttpServiceProvider.getInstance().getService().sendToServer(dfc);
		// code 1 means the token is no longer valid
		if (!dfs.isSuccess() && dfs.getCode() == 1) {
			// The dialog is built from the application instance, so it can appear while the caller
			// gets the failed dfs back and may react to it as well.
			LoginHelper.showErrorDialog(MyApplication.getInstance(), MyApplication.getInstance().getString(R.string.token_invalid_title), MyApplication.getInstance().getString(R.string.token_invalid_content_for_http));
		}
		return dfs;
	}

	/**
	 * The caller's string is sent as-is, without any JSON building here, and no job-dispatch or
	 * action id is set, unlike the logic-processor requests.
	 */
	public static DataFromServer postRaw(String rawJsonData) {
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_CHECK_UPDATE_4A)
				.setNewData(rawJsonData);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	
	/**
	 * groupMemberList is a raw ArrayList; whatever element type it holds is serialized by Gson
	 * as-is.
	 */
	public static DataFromServer createGroup(String g_owneruid, String g_nickname,  ArrayList groupMemberList)
	{
		// members is encoded twice: the list becomes a JSON string first, and that string becomes
		// a string value inside the outer object. So [{"a":1}] arrives as "members":"[{\"a\":1}]",
		// and the receiver has to parse it a second time.
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(7)
				.setNewData(new Gson().toJson(RestHashMap.n()
						.p("owner_uid", g_owneruid).p("owner_nickname", g_nickname).
								p("members", new Gson().toJson(groupMemberList))));//发给服务器的时候，在内层加一个 members的 Json对象。
		DataFromServer dfs = send(dfc);
		return dfs;		
	}

    public static DataFromServer requestFriend(String myUserUid, String friendUid) {
        // A plain HashMap is used here instead of RestHashMap; Gson still writes it as a flat
        // object with local_uid and friend_uid.
        HashMap data = new HashMap();
        data.put("local_uid", myUserUid);
        data.put("friend_uid", friendUid);
        DataFromClient dfc = DataFromClient.n()
                .setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
                .setJobDispatchId(5)
                .setActionId(7)
                .setNewData(new Gson().toJson(data));
        DataFromServer dfs = send(dfc);
        return dfs;
    }



	public static DataFromServer queryUserByUid(String userUid)
	{
		// Sent to the gift processor even though it looks up a user, so moving it to another
		// processor constant would route it to a different handler.
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GIFT)
				.setJobDispatchId(21)
				.setActionId(7)
				.setNewData(new Gson().toJson(RestHashMap.n()
						.p("user_uid", userUid)));
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer queryUserGifts(String localUid) {
		String data = new Gson().toJson(RestHashMap.n()
				.p("local_uid", localUid));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GIFT)
				.setJobDispatchId(21)
				.setActionId(23)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	/**
	 * Carries no newData at all; only the three routing ids identify the request.
	 */
	public static DataFromServer queryAllGifts() {
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GIFT)
				.setJobDispatchId(21)
				.setActionId(24);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

    public static DataFromServer uploadLoginInfo(LoginInfo2 loginInfo) {
        // Serialized with fastjson instead of Gson, so the JSON keys follow LoginInfo2's getters
        // as fastjson reads them. No job or action id is set.
        DataFromClient dfc = DataFromClient.n()
                .setProcessorId(MyProcessorConst.PROCESSOR_LOGIN$CHECKUPDATE_4A)
                .setNewData(JSON.toJSONString(loginInfo));
        DataFromServer dfs = send(dfc);
        return dfs;
    }

	public static DataFromServer uploadLogoutInfo(LogoutInfo logoutInfo) {
		// Same shape as uploadLoginInfo: fastjson payload, processor id only.
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGOUT)
				.setNewData(JSON.toJSONString(logoutInfo));
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer updateFriendRemark(String remarkName, String mobileNo, String description, String myUid, String friendUid) {
		String data = new Gson().toJson(RestHashMap.n()
				.p("remark", remarkName)
				.p("mobile_num", mobileNo)
				.p("more_desc", description)
				.p("user_uid", myUid)
				.p("friend_user_uid", friendUid));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(2)
				.setActionId(8)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	/**
	 * reqData must already be the JSON the handler expects; nothing is built or checked here.
	 * queryContactRequests works the same way.
	 */
	public static DataFromServer queryFriends(String reqData) {
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(4)
				.setActionId(7)
				.setNewData(reqData);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer queryFriendsWithFingerprint(String userUid, String sinceFp) {
		// include_fp is always "1" here, and the sinceFp argument travels under the from_user_uid
		// key.
		String includeFp = "1";
		String data = new Gson().toJson(RestHashMap.n()
				.p("user_uid", userUid)
				.p("from_user_uid", sinceFp)
				.p("include_fp", includeFp));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(4)
				.setActionId(8)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}
	
	/**
	 * The gid is sent bare as newData, not wrapped in a JSON object, which is how this handler
	 * tells it apart from the JSON payload of queryGroupMember.
	 */
	public static DataFromServer queryGroupInfo(String gid)
	{
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(25)
				.setActionId(7)
				.setNewData(gid);
		DataFromServer dfs = send(dfc);
		return dfs;	
	}
	
	/**
	 * Uses the same three ids as queryGroupMembersPage; here newData is the bare gid, there it is
	 * a JSON object with gid, offset and limit.
	 */
	public static DataFromServer queryGroupDetail(String gid){
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(25)
				.setActionId(9)
				.setNewData(gid);
		DataFromServer dfs = send(dfc);
		return dfs;	
	}
	
	public static DataFromServer queryGroupMembersPage(String gid, int offset, int limit)
	{
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("gid", gid);
		// The paging values are clamped before sending: offset -5 and limit 0 go out as offset 0
		// and limit 1. The limit is never sent as zero or negative, and no upper bound is applied.
		int startIndex = Math.max(0, offset);
		int pageSize = Math.max(1, limit);
		item.put("offset", startIndex);
		item.put("limit", pageSize);

		Gson gson = new Gson();
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(25)
				.setActionId(9)
				.setNewData(gson.toJson(item));
		DataFromServer dfs = send(dfc);
		return dfs;
	}
	
	public static DataFromServer sendEmailInvite(String receiverMail, String localNickname, String localMail, String localUid)
	{
		Gson gson = new Gson();
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(3)
				.setActionId(7)
				.setNewData(gson.toJson(RestHashMap.n()
						.p("receiver_mail", receiverMail).p("local_nickname", localNickname).
								p("local_mail", localMail).p("local_uid", localUid)));
		// Only this method and queryOfflineData call setDoInput(false) before sending.
		dfc.setDoInput(false);
		DataFromServer dfs = send(dfc);
		return dfs;	
	}
	
	public static DataFromServer queryContactRequests(String reqData) {
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(2)
				.setActionId(7)
				.setNewData(reqData);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer queryGroupMember(String groupId, String userUid) {
		String data = new Gson().toJson(RestHashMap.n().
				p("gid", groupId)
				.p("my_user_id", userUid));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(25)
				.setActionId(8)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer queryGroupMessages(String groupId, String userUid, String orderBy,
											 int rowCount, String startTimeStamp,
											 boolean includeStartTimestamp, String endTimestamp,
											 String endFingerprint, boolean isIncludeEndTimeStamp,
											 String msgTypes) {
		// rowCount is sent as a string, so 20 becomes "20" rather than a JSON number.
		RestHashMap<String, Object> dataMap = RestHashMap.n()
				.p("gid", groupId)
				.p("luid", userUid)
				.p("orderby", orderBy)
				.p("rowcount", String.valueOf(rowCount));
		// Start fields are sent only for a non-empty start timestamp. includestarttimestamp goes
		// with them, so the flag is dropped whenever there is no start value.
		if (startTimeStamp != null && !startTimeStamp.isEmpty()) {
			dataMap.p("starttimestamp", startTimeStamp)
					.p("includestarttimestamp", includeStartTimestamp ? "1" : "0");
		}
		// A null or empty endTimestamp or endFingerprint leaves its key out of the payload
		// entirely rather than sending an empty string.
		if (endTimestamp != null && !endTimestamp.isEmpty()) {
			dataMap.p("endtimestamp", endTimestamp);
		}
		if (endFingerprint != null && !endFingerprint.isEmpty()) {
			dataMap.p("endfingerprint", endFingerprint);
		}
		// Unlike the start flag, includeendtimestamp is always sent, even when no end timestamp is
		// present. Example: start "t1" with include true and no end gives gid, luid, orderby,
		// rowcount, starttimestamp, includestarttimestamp "1" and includeendtimestamp "0".
		dataMap.p("includeendtimestamp", isIncludeEndTimeStamp ? "1" : "0");
		if (msgTypes != null && !msgTypes.isEmpty()) {
			dataMap.p("msgtypes", msgTypes);
		}
		String data = new Gson().toJson(dataMap);
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(26)
				.setActionId(8)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer queryGroupMessagesBefore(String groupId, String msgType,
												   long lastId, int rowCount) {
		// Here lastId and rowCount are serialized as JSON numbers under before_id and count, not
		// as strings as in queryGroupMessages.
		String data = new Gson().toJson(RestHashMap.n()
				.p("gid", groupId)
				.p("msg_type", msgType)
				.p("before_id", lastId)
				.p("count", rowCount));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(25)
				.setActionId(22)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static GroupEntity parseGroupEntity(String dsDataStr) {
		// "0" stands for no group
		if ("0".equals(dsDataStr)) {
			return null;
		}
		// Gson builds the entity first; the same string is then parsed again with fastjson,
		// because the retention value may sit under any of three key names.
		Gson gson = new Gson();
		GroupEntity rtnGroup = gson.fromJson(dsDataStr, GroupEntity.class);
		// Runs for its side effect: any retention value found is stored in GroupMemberStore. Parse
		// failures there are swallowed, so the entity is still returned.
		applyRetentionFromString(dsDataStr, rtnGroup);
		return rtnGroup;
	}

	public static ArrayList parseGroupList(String dsDataStr) {
		Gson gson = new Gson();
		// The TypeToken keeps the element type at runtime; without it Gson would fill the list
		// with generic maps and the GroupEntity cast in applyRetentionDays would fail.
		ArrayList rtnList = gson.fromJson(dsDataStr, new TypeToken<ArrayList<GroupEntity>>() {
		}.getType());
		// Given the same reply string, it is parsed as an array again so each element's retention
		// value can be paired with the entity at the same index.
		applyRetentionDays(dsDataStr, rtnList);
		return rtnList;

	}

	public static ArrayList<GroupMemberEntity> parseGroupMemberList(String dsDataStr) {
		Gson gson = new Gson();
		// Plain Gson parse with no retention handling; a JSON null reply yields null rather than
		// an empty list.
		ArrayList rtnList = gson.fromJson(dsDataStr,
				new TypeToken<ArrayList<GroupMemberEntity>>() {
				}.getType());
		return rtnList;
	}

	public static ArrayList parseUserList(String dsDataStr) {
		Gson gson = new Gson();
		ArrayList rtnList = gson.fromJson(dsDataStr, new TypeToken<ArrayList<UserEntity>>() {
		}.getType());
		return rtnList;
	}

	public static UserEntity parseUserEntity(String dsDataStr) {
		Gson gson = new Gson();
		// parseUserEntity and parseCurrentUser have identical bodies; they differ only in name.
		UserEntity rtnEntity = gson.fromJson(dsDataStr, UserEntity.class);
		return rtnEntity;
	}

	public static UserEntity parseCurrentUser(String dsDataStr) {
		Gson gson = new Gson();
		UserEntity rtnEntity = gson.fromJson(dsDataStr, UserEntity.class);
		return rtnEntity;
	}

	public static GroupEntity parseGroupEntityRaw(String dsDataStr) {
		Gson gson = new Gson();
		// Unlike parseGroupEntity, there is no "0" shortcut here, so the caller must pass a JSON
		// object. The retention value is still stored as a side effect.
		GroupEntity rntGroup = gson.fromJson(dsDataStr, GroupEntity.class);
		applyRetentionFromString(dsDataStr, rntGroup);
		return rntGroup;
	}

	public static ArrayList parseOfflineMessages(String dsDataStr) {
		Gson gson = new Gson();
		// Elements come back as OfflineMsgDTO through the TypeToken; no extra processing is done.
		ArrayList rtnList = gson.fromJson(dsDataStr,
				new TypeToken<ArrayList<OfflineMsgDTO>>() {
				}.getType());
		return rtnList;
	}

	public static GiftProcessResult parseGiftResult(String dsDataStr) {
		Gson gson = new Gson();
		GiftProcessResult rtnEntity = gson.fromJson(dsDataStr, GiftProcessResult.class);
		return rtnEntity;
	}

	public static ArrayList parseContactList(String dsDataStr) {
		Gson gson = new Gson();
		ArrayList rtnList = gson.fromJson(dsDataStr, new TypeToken<ArrayList<UserEntity>>() {
		}.getType());
		return rtnList;
	}

	public static ArrayList parseUserSearchResults(String dsDataStr) {
		Gson gson = new Gson();
		ArrayList rtnList = gson.fromJson(dsDataStr, new TypeToken<ArrayList<UserEntity>>() {
		}.getType());
		return rtnList;
	}

	public static JSONObject parseJsonObject(String dsDataStr) {
		// Returns fastjson's generic JSONObject for callers that read fields by name instead of
		// mapping them to an entity.
		return JSON.parseObject(dsDataStr);
	}

	public static String parseNewUid(String dsDataStr) {
		JSONObject jsonObj = JSON.parseObject(dsDataStr);
		// getString returns null when the reply has no new_uid key, so callers see null rather
		// than an exception in that case.
		return jsonObj.getString("new_uid");
	}

	/**
	 * Pairs the fastjson array with the Gson list by index. All work sits inside one try, so an
	 * exception on any element stops the remaining elements from being stored, and nothing is
	 * thrown to the caller.
	 */
	private static void applyRetentionDays(String dsDataStr, ArrayList list) {
		try {
			JSONArray array = JSON.parseArray(dsDataStr);
			// A reply that parses to a null array leaves the store untouched.
			if (array == null) {
				return;
			}
			for (int i = 0; i < array.size(); i++) {
				JSONObject json = array.getJSONObject(i);
				GroupEntity group = null;
				// When the Gson list is null or shorter than the array, group stays null and the
				// retention value is stored by the element's own g_id instead.
				if (list != null && i < list.size()) {
					group = (GroupEntity) list.get(i);
				}
				applyRetentionFromJson(json, group);
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * The single-object counterpart of applyRetentionDays; a string that is not a JSON object
	 * leaves the store untouched.
	 */
	private static void applyRetentionFromString(String dsDataStr, GroupEntity group) {
		try {
			JSONObject json = JSON.parseObject(dsDataStr);
			applyRetentionFromJson(json, group);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Stores nothing unless one of the three keys is present; the first non-null key wins in the
	 * order checked.
	 */
	private static void applyRetentionFromJson(JSONObject json, GroupEntity group) {
		if (json == null) {
			return;
		}
		// the retention days may come under any of these keys
		Object daysVal = json.get("g_msg_retention_days");
		if (daysVal == null) {
			daysVal = json.get("msgRetentionDays");
		}
		if (daysVal == null) {
			daysVal = json.get("autoClearDays");
		}
		if (daysVal == null) {
			return;
		}
		// A value that is not a whole number still gets stored, as 0. For example "30" or 30
		// stores 30, while "abc" stores 0.
		int mappedDays = 0;
		try {
			mappedDays = Integer.parseInt(String.valueOf(daysVal));
		} catch (Exception ignore) {
		}
		// gid is only used in the else branch; when a group entity exists, its own g_id is used by
		// saveRetentionDays.
		String gid = group != null ? group.getG_id() : json.getString("g_id");
		if (group != null) {
			// Saves against the parsed entity, so the stored value follows the same group the
			// caller gets back.
			GroupMemberStore.saveRetentionDays(MyApplication.getInstance(), group, mappedDays);
		} else {
			GroupMemberStore.saveRetentionDaysByGid(MyApplication.getInstance(), gid, mappedDays);
		}
	}

	public static DataFromServer uploadResourceInfo(String resourceId, String fileName, String resType) {
		// Resource requests share job-dispatch id 10 and differ by action id (7 upload, 8 list, 9
		// list by type, 22 count).
		String data = new Gson().toJson(RestHashMap.n().
				p("resourceId", resourceId)
				.p("fileName", fileName)
				.p("resType", resType)
		);
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(10)
				.setActionId(7)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer queryUserResources(String uid) {
		String data = new Gson().toJson(RestHashMap.n().
				p("user_uid", uid)
		);
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(10)
				.setActionId(8)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer queryUserResourcesByType(String uid, int type) {
		// type is an int, so res_type goes out as a JSON number.
		String data = new Gson().toJson(RestHashMap.n().
				p("user_uid", uid)
				.p("res_type", type)
		);
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(10)
				.setActionId(9)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer queryUserResourceCount(String uid) {
		String data = new Gson().toJson(RestHashMap.n().
				p("user_uid", uid)
		);
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(10)
				.setActionId(22)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

    public static DataFromServer queryOfflineData(String reqData) {
        // reqData is sent verbatim, and like sendEmailInvite this request calls setDoInput(false).
        DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
                .setJobDispatchId(3)
                .setActionId(9)
                .setNewData(reqData);
        dfc.setDoInput(false);
        DataFromServer dfs = send(dfc);
        return dfs;
    }

	public static DataFromServer checkFileExists(String md5, String uid, int type) {
		// The file is identified by its MD5 together with the owner uid and a numeric type, sent
		// to the file processor.
		String data = new Gson().toJson(RestHashMap.n()
				.p("file_md5", md5)
				.p("user_uid", uid)
				.p("file_type", type));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_FILE)
				.setJobDispatchId(23)
				.setActionId(7)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer queryGiftRecords(String uid) {
		// Gift requests share processor PROCESSOR_GIFT and job 21; this one keys on src_uid,
		// meaning the sender side of the records.
		String data = new Gson().toJson(RestHashMap.n()
				.p("src_uid", uid));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GIFT)
				.setJobDispatchId(21)
				.setActionId(9)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer sendGift(String srcUid, String destUid, String giftIdent) {
		String data = new Gson().toJson(RestHashMap.n()
				.p("src_uid", srcUid)
				.p("dest_uid", destUid)
				.p("gift_ident", giftIdent));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GIFT)
				.setJobDispatchId(21)
				.setActionId(8)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer updateGiftIdent(String uid, String ident) {
		// The key is spelled gif_ident here, unlike gift_ident in sendGift, and it is sent exactly
		// as written.
		String data = new Gson().toJson(RestHashMap.n()
				.p("local_uid", uid)
				.p("gif_ident", ident));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GIFT)
				.setJobDispatchId(21)
				.setActionId(22)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer updateGroupName(String newGroupName, String gid, String modifyByUid, String modifyByNickname) {
		// Group-admin updates share job 24 on the group-chat processor; the action id picks name
		// (8), nickname (9), notice (22) or owner nickname (26).
		String data = new Gson().toJson(RestHashMap.n()
				.p("group_name", newGroupName)
				.p("gid", gid)
				.p("modify_by_uid", modifyByUid)
				.p("modify_by_nickname", modifyByNickname));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(8)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer updateGroupNickname(String groupNickname, String groupId, String myUid) {
		String data = new Gson().toJson(RestHashMap.n()
				.p("nickname_ingroup", groupNickname)
				.p("gid", groupId)
				.p("user_uid", myUid));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(9)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	/**
	 * This group of updates uses the g_id key rather than gid, like updateGroupOwnerNickname and
	 * transferGroupOwner.
	 */
	public static DataFromServer updateGroupNotice(String notice, String updateUid, String gID) {
		String data = new Gson().toJson(RestHashMap.n()
				.p("g_notice", notice)
				.p("g_notice_updateuid", updateUid)
				.p("g_id", gID));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(22)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer updateGroupOwnerNickname(String ownerUid, String nickname, String gID) {
		String data = new Gson().toJson(RestHashMap.n()
				.p("owner_uid", ownerUid)
				.p("owner_nickname", nickname)
				.p("g_id", gID));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(26)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer queryRedPacketDetail(String packetId) {
		// Red-packet requests share job 27; the action id picks send (0), open (5), grab (7),
		// detail (8), balance (9) or status (22).
		String data = new Gson().toJson(RestHashMap.n()
				.p("packet_id", packetId));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_RED_PACKET)
				.setJobDispatchId(27)
				.setActionId(8)
				.setNewData(data);
		return send(dfc);
	}

	public static DataFromServer sendRedPacket(
			String receiverUid,
			String amount,
			String currency,
			int totalCount,
			int packetType,
			String message,
			String paymentMethod,
			String myUid,
			String payToken,
			String payPassword) {
		// amount stays a string while count and type are ints, so the payload mixes quoted and
		// numeric values.
		String data = new Gson().toJson(RestHashMap.n()
				.p("receiver_uid", receiverUid)
				.p("amount", amount)
				.p("currency", currency)
				.p("count", totalCount)
				.p("type", packetType)
				.p("message", message)
				.p("payment_method", paymentMethod)
				.p("im_uid", myUid)
				.p("drixpay_token", payToken)
				.p("pay_password", payPassword));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_RED_PACKET)
				.setJobDispatchId(27)
				.setActionId(0)
				.setNewData(data);
		return send(dfc);
	}

	public static DataFromServer grabRedPacket(String packetId, String myUid, String payToken) {
		// Sends the caller's pay token under drixpay_token together with the packet id and own
		// uid.
		String data = new Gson().toJson(RestHashMap.n()
				.p("packet_id", packetId)
				.p("im_uid", myUid)
				.p("drixpay_token", payToken));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_RED_PACKET)
				.setJobDispatchId(27)
				.setActionId(7)
				.setNewData(data);
		return send(dfc);
	}

	public static DataFromServer queryRedPacketStatus(String myUid) {
		// Same routing ids as the two-argument queryRedPacketStatus below; only the payload
		// differs, im_uid here versus packet_id and token there.
		String data = new Gson().toJson(RestHashMap.n()
				.p("im_uid", myUid));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_RED_PACKET)
				.setJobDispatchId(27)
				.setActionId(22)
				.setNewData(data);
		return send(dfc);
	}

	public static DataFromServer openRedPacket(String packetId, String payToken) {
		RestHashMap<String, Object> dataMap = RestHashMap.n()
				.p("packet_id", packetId);
		// The token is optional here: a null or empty payToken leaves drixpay_token out instead of
		// sending an empty value.
		if (payToken != null && !payToken.isEmpty()) {
			dataMap.p("drixpay_token", payToken);
		}
		String data = new Gson().toJson(dataMap);
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_RED_PACKET)
				.setJobDispatchId(27)
				.setActionId(5)
				.setNewData(data);
		return send(dfc);
	}

	public static DataFromServer sendGroupRedPacket(
			String groupId,
			String amount,
			String currency,
			int totalCount,
			int packetType,
			String exclusiveUid,
			String message,
			String paymentMethod,
			String myUid,
			String payToken,
			String payPassword) {
		// Shares action 0 with sendRedPacket; the handler tells them apart by group_id versus
		// receiver_uid in the payload.
		RestHashMap<String, Object> dataMap = RestHashMap.n()
				.p("group_id", groupId)
				.p("amount", amount)
				.p("currency", currency)
				.p("count", totalCount)
				.p("type", packetType)
				.p("message", message)
				.p("payment_method", paymentMethod)
				.p("im_uid", myUid)
				.p("drixpay_token", payToken)
				.p("pay_password", payPassword);
		// exclusive_uid is added only when non-empty, so an ordinary group packet carries no such
		// key.
		if (exclusiveUid != null && !exclusiveUid.isEmpty()) {
			dataMap.p("exclusive_uid", exclusiveUid);
		}
		String data = new Gson().toJson(dataMap);
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_RED_PACKET)
				.setJobDispatchId(27)
				.setActionId(0)
				.setNewData(data);
		return send(dfc);
	}

	public static DataFromServer inviteGroupMembers(
			String srcFrom,
			String inviteUid,
			String inviteNickname,
			String groupId,
			List groupMemberList) {
		// members is double-encoded as in createGroup; invite_to_gid names the target group and
		// src_from is passed through as given.
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(24)
				.setNewData(new Gson().toJson(RestHashMap.n().
						p("src_from", srcFrom).p("invite_uid", inviteUid).
								p("invite_nickname", inviteNickname).
								p("invite_to_gid", groupId).
								p("members", new Gson().toJson(groupMemberList))));
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer deleteGroupMembers(String operatorUid,
													String operatorNickname, String groupId,
													List groupMemberList) {
		// Same double-encoded members field as inviteGroupMembers, but action 23 and operator keys
		// prefixed del_opr_.
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(23)
				.setNewData(new Gson().toJson(RestHashMap.n().
						p("del_opr_uid", operatorUid).p("del_opr_nickname", operatorNickname).
								p("gid", groupId).
								p("members", new Gson().toJson(groupMemberList))));
		DataFromServer dfs = send(dfc);
		return dfs;
	}

    public static DataFromServer sendFriendMailRequest(boolean useMail, String friendMail, String friendUid) {
        RestHashMap<String, Object> dataMap = RestHashMap.n()
                .p("use_mail", useMail ? "1" : "0")
                .p("friend_mail", friendMail)
                .p("friend_uid", friendUid);
        String myUid = null;
        // my_uid comes from the locally stored user info rather than a parameter; it stays null
        // when no local user info is loaded.
        if (MyApplication.getInstance().getAppHelper().getLocalUserInfo() != null) {
            myUid = MyApplication.getInstance().getAppHelper().getLocalUserInfo().getUser_uid();
        }
        dataMap.p("my_uid", myUid);
        DataFromClient dfc = DataFromClient.n()
                .setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
                .setJobDispatchId(3)
                .setActionId(8)
                .setNewData(new Gson().toJson(dataMap));
        DataFromServer dfs = send(dfc);
        return dfs;
    }

    public static DataFromServer queryGroupSourceFingerprint(String gid, String fingerprint) {
        // queryGroupSourceFingerprint and queryGroupMessageSource send identical payloads and
        // differ only in action id (28 versus 29).
        String data = new Gson().toJson(RestHashMap.n()
                .p("gid", gid)
                .p("source_fp", fingerprint));
        DataFromClient dfc = DataFromClient.n()
                .setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
                .setJobDispatchId(24)
                .setActionId(28)
                .setNewData(data);
        DataFromServer dfs = send(dfc);
        return dfs;
    }

	public static DataFromServer queryGroupMessageSource(String gid, String fingerprint) {
		String data = new Gson().toJson(RestHashMap.n()
				.p("gid", gid)
				.p("source_fp", fingerprint));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(29)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer setGroupMsgRetention(String userUid, String gid, int days) {
		// days is normalized by GroupMemberStore first, so the server receives the normalized
		// value, not the raw argument.
		int finalDays = GroupMemberStore.normalizeRetentionDays(days);
		String data = new Gson().toJson(RestHashMap.n()
				.p("owner_uid", userUid)
				.p("gid", gid)
				.p("msg_retention_days", finalDays));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(30)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer setGroupNoAddFriend(String userUid, String gid, int status) {
		// status is an int sent as a JSON number under no_add_friend; no range check is done here.
		String data = new Gson().toJson(RestHashMap.n()
				.p("owner_uid", userUid)
				.p("gid", gid)
				.p("no_add_friend", status));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(27)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer transferGroupOwner(String myUid, String newOwnerUid, String newOwnerNickname, String groupId) {
		// Passes the caller's uid as old_owner_uid; the new owner's nickname travels with the
		// request.
		String data = new Gson().toJson(RestHashMap.n()
				.p("old_owner_uid", myUid)
				.p("new_owner_uid", newOwnerUid)
				.p("new_owner_nickname", newOwnerNickname)
				.p("g_id", groupId));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(25)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	public static DataFromServer createOpenPlatformPayment(
			String openPlatformOrderId,
			String amount,
			String currency,
			String subject,
			String userImUid,
			String payToken,
			String payPassword,
			String clientId) {
		RestHashMap<String, Object> dataMap = RestHashMap.n()
				.p("open_platform_order_id", openPlatformOrderId)
				.p("amount", amount)
				.p("currency", currency)
				.p("subject", subject)
				.p("im_uid", userImUid)
				.p("drixpay_token", payToken)
				.p("pay_password", payPassword);
		// client_id is optional and omitted when null or empty, while the other payment fields are
		// always present.
		if (clientId != null && !clientId.isEmpty()) {
			dataMap.p("client_id", clientId);
		}
		String data = new Gson().toJson(dataMap);
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(1019)
				.setJobDispatchId(28)
				.setActionId(0)
				.setNewData(data);
		return send(dfc);
	}

	// ---------------------------------------------------------------- 调用方使用、上面没有的请求

	/**
	 * 群主解散群，返回"1"成功.
	 */
	public static DataFromServer dismissGroup(String ownerUid, String ownerNickname, String gid) {
		// Shares job 24 with the other group-admin requests; action 10 selects dismissal.
		String data = new Gson().toJson(RestHashMap.n()
				.p("owner_uid", ownerUid)
				.p("owner_nickname", ownerNickname)
				.p("gid", gid));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(24)
				.setActionId(10)
				.setNewData(data);
		DataFromServer dfs = send(dfc);
		return dfs;
	}

	/**
	 * 查询一个红包的支付状态（status 1 为已支付）.
	 */
	public static DataFromServer queryRedPacketStatus(String packetId, String payToken) {
		// Overloads the one-argument queryRedPacketStatus with the same ids 27 and 22; Java picks
		// the overload by argument count, and the handler sees packet_id plus token instead of
		// im_uid.
		String data = new Gson().toJson(RestHashMap.n()
				.p("packet_id", packetId)
				.p("drixpay_token", payToken));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_RED_PACKET)
				.setJobDispatchId(27)
				.setActionId(22)
				.setNewData(data);
		return send(dfc);
	}

	/**
	 * 查询红包支付钱包的余额，返回 {code, data:{usdt_amount, ...}}.
	 */
	public static DataFromServer queryWalletBalance(String myUid) {
		// Only the own uid is sent; action 9 on the red-packet processor selects the balance
		// lookup.
		String data = new Gson().toJson(RestHashMap.n()
				.p("im_uid", myUid));
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_RED_PACKET)
				.setJobDispatchId(27)
				.setActionId(9)
				.setNewData(data);
		return send(dfc);
	}

}
