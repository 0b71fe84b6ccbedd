/*
 * Column name, declared type and reflected field of one mapped field.
 */
package com.huawei.it.w3m.im.commom.db.core;

import java.lang.reflect.Field;

public class NormalKey {
	
	public String columnName;
	
	public Class<?> type;

    public Field field;
	
}
