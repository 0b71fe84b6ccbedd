/*
 * Runtime-retained marker for the field Table treats as primary key.
 */
package com.huawei.it.w3m.im.commom.db.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
	
}
