/*
 * Request envelope whose three numeric ids pick the server-side handler and whose newData carries
 * the payload. The id and data setters return this, so a request can be built as one chain
 * starting from n(). doInput and token have void setters and must be set as separate statements.
 */
package com.selvanor.framework.dto;

import java.io.Serializable;

/**
 * 客户端发往服务端的请求：由处理器ID、作业调度ID、动作ID定位服务端的处理逻辑，
 * newData 为请求数据（通常是JSON文本，也可能是一个简单字符串）.
 */
public class DataFromClient implements Serializable {
	/**
	 * The three ids default to 0 until set.
	 */
	protected int processorId = 0;
	protected int jobDispatchId = 0;
	protected int actionId = 0;
	protected String newData = null;
	/** false 表示客户端不关心服务端返回的数据 */
	protected boolean doInput = true;
	/** 当前登录用户的token（由传输层填入） */
	protected String token = null;

	/**
	 * Short factory that starts a chain, for example
	 * n().setProcessorId(1).setActionId(2).setNewData(json).
	 */
	public static DataFromClient n() {
		return new DataFromClient();
	}

	public int getProcessorId() {
		return processorId;
	}

	public DataFromClient setProcessorId(int processorId) {
		this.processorId = processorId;
		return this;
	}

	public int getJobDispatchId() {
		return jobDispatchId;
	}

	public DataFromClient setJobDispatchId(int jobDispatchId) {
		this.jobDispatchId = jobDispatchId;
		return this;
	}

	public int getActionId() {
		return actionId;
	}

	public DataFromClient setActionId(int actionId) {
		this.actionId = actionId;
		return this;
	}

	public String getNewData() {
		return newData;
	}

	public DataFromClient setNewData(String newData) {
		this.newData = newData;
		return this;
	}

	public boolean isDoInput() {
		return doInput;
	}

	public void setDoInput(boolean doInput) {
		this.doInput = doInput;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
