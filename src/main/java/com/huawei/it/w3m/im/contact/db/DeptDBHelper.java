package com.huawei.it.w3m.im.contact.db;

/**
 * 
 * Title: 部门
 * 
 */
public class DeptDBHelper {
}
