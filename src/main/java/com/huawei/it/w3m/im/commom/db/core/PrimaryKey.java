/*
 * Field name, column name and reflected field of an entity's primary key.
 */
package com.huawei.it.w3m.im.commom.db.core;

import java.lang.reflect.Field;

public class PrimaryKey {
	
	public String fieldName;
	
	public String columnName;
	
	public Field field;

}
