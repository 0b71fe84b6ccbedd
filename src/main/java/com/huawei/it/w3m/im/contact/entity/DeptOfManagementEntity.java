/*
 * Stores the name, code, level, manager and type of one department as a row of
 * t_dept_of_management, with each public field bound through @Column to the column named by the
 * constant above it.
 */
package com.huawei.it.w3m.im.contact.entity;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.entity.BaseEntity;

/**
 * 管理团部门数据表
 * 
 */
public class DeptOfManagementEntity extends BaseEntity
{
    public static final String TABLE_NAME = "t_dept_of_management";
    
    public static final String DEPT_NAME = "dept_name";
    
    public static final String DEPT_CODE = "dept_code";
    
    public static final String LEVEL = "level";
    
    public static final String DEPT_MANAGER = "dept_manager";
    
    public static final String DEPT_TYPE = "dept_type";
    
    @Column(column = DEPT_NAME)
    public String deptName;
    
    @Column(column = DEPT_CODE)
    public String deptCode;
    
    /**
     * Has no initializer, so a new instance starts at 0, unlike level in DeptEntity.
     */
    @Column(column = LEVEL)
    public int level;
    
    @Column(column = DEPT_MANAGER)
    public String deptManager;
    
    @Column(column = DEPT_TYPE)
    public String deptType;
}
