/*
 * Pairs a SQL statement with the values bound to its ? placeholders, in order.
 */
package com.huawei.it.w3m.im.commom.db.core;

public class SqlInfo {
	
	public String sql;
	
	public Object[] args;

	public SqlInfo() {
	}

	public SqlInfo(String pSql, Object[] pArgs) {
		this.sql = pSql;
		this.args = pArgs;
	}

}
