/*
 * Group chat message body that extends MsgBody4Guest with a parent fingerprint and an array of
 * mention targets. Static factories fill a new instance through its setters. parseFromSender
 * rebuilds an instance from JSON with the shared Gson instance.
 */
package com.selvanor.chat.im.dto;

import com.google.gson.JsonSyntaxException;

public class MsgBody4Group extends MsgBody4Guest implements ParentFingerPrint{
	protected String parentFp = null;
	protected String[] at = null;
	
	public static MsgBody4Group constructGroupSystenMsgBody(String from, String msg){
		return constructGroupSystenMsgBody(from,msg,null);
	}
	
	public static MsgBody4Group constructGroupSystenMsgBody(String from, String msg,String loc){
		// The sender id is fixed to "0" with an empty nickname. The caller's from goes into t, loc
		// is stored as parentFp, and no mentions are set.
		return constructGroupChatMsgBody(MsgType.TYPE_SYSTEAM$INFO,"0","",from,msg,loc,null);
	}
	
	public MsgBody4Group(){
		super();
		cy = 2;
	}
	
	public static MsgBody4Group constructGroupChatMsgBody(int ty, String f, String nickName, String t, String m, String parentFp,String[] ats){
		MsgBody4Group mb = new MsgBody4Group();
		mb.setF(f);
		mb.setNickName(nickName);
		mb.setT(t);
		mb.setM(m);
		mb.setTy(ty);
		mb.setParentFp(parentFp);
		mb.setAt(ats);
		
		return mb;
	}
	
	public static MsgBody4Group parseFromSender(String jsn){
		try{
			return MsgBodyRoot.GSON.fromJson(jsn, MsgBody4Group.class);
		}catch(JsonSyntaxException e){
			return null;
		}
	}


	public String[] getAt() {
		return at;
	}

	@Override
	public String getParentFp() {
		return parentFp;
	}
	public void setAt(String[] at) {
		this.at = at;
	}

	@Override
	public void setParentFp(String parentFp) {
		this.parentFp = parentFp;
	}

}
