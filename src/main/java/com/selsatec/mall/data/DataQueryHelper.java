/*
 * Runs a query on the server through the mall connection and hands the rows back as a Vector of
 * Vectors instead of the ArrayList that Connection produces.
 */
package com.selsatec.mall.data;

import com.selsatec.mall.MallContext;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 数据查询：把查询语句发给服务端（8001/1/0），应答的行数据以 Vector<Vector<String>> 返回.
 */
public class DataQueryHelper {
	public static DataFromServer query(MallContext.Connection connection, String sql) {
		DataFromServer dfs = connection.sendRequest(DataFromClient.n()
				.setProcessorId(8001).setJobDispatchId(1).setActionId(0).setNewData(sql));
		// A failed or non-row reply is returned unchanged.
		if (dfs.getReturnValue() instanceof ArrayList) {
			dfs.setReturnValue(new Vector<Vector<String>>((ArrayList<Vector<String>>) dfs.getReturnValue()));
		}
		return dfs;
	}
}
