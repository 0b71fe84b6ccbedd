package com.huawei.it.w3m.im.contact.db;

/**
 * 
 * Title: 我管理的部门
 * 
 */
public class DeptOfManagementDBHelper {
}
