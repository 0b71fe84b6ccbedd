/*
 * Maps one department node to a row of t_depts, with each field bound through @Column to the
 * column named by its constant. A node links to its parent through higherDeptCode and carries
 * counts of its workmates and child departments.
 */
package com.huawei.it.w3m.im.contact.entity;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.entity.BaseEntity;

/**
 * 我的部门层级数据表
 * 
 */
public class DeptEntity extends BaseEntity
{
    public static final String TABLE_NAME = "t_depts";
    public static final String DEPT_CODE = "dept_code";
    /**
     * The stored column name is the literal "higer_dept_code", so queries must use this constant
     * to match it.
     */
    public static final String HIGHER_DEPT_CODE = "higer_dept_code";
    public static final String MANAGER_ACCOUNT = "manager_account";
    public static final String LEVEL = "level";
    public static final String STATE = "state";
    
    public static final String WORKMATES_COUNT = "workmates_count";
    public static final String CHILD_DEPT_COUNT = "child_dept_count";
    public static final String DEPT_NAME = "dept_name";
    public static final String MANAGER_NAME = "manager_name";

    @Column(column = DEPT_CODE)
    public String deptCode;
    
    @Column(column = HIGHER_DEPT_CODE)
    public String higherDeptCode;
    
    @Column(column = MANAGER_ACCOUNT)
    public String managerAccount;
    
    /**
     * Unlike DeptOfManagementEntity, a new instance starts with level 8 rather than 0. The two
     * counts start at 0 until they are assigned.
     */
    @Column(column = LEVEL)
    public int level = 8;
    
    @Column(column = STATE)
    public String state;
    
    @Column(column = WORKMATES_COUNT)
    public int workmatesCount = 0;
    
    @Column(column = CHILD_DEPT_COUNT)
    public int childDeptCount = 0;
    
    @Column(column = DEPT_NAME)
    public String deptName;
    
    @Column(column = MANAGER_NAME)
    public String managerName;
    
}
