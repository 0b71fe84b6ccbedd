package com.huawei.it.w3m.im.commom.db.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 注释属性与数据库字段间的关系
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    //数据库中字段名称
    String column();
}
