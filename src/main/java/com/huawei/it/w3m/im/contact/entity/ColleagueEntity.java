/*
 * Holds one row of the t_colleague table, with each public field bound through @Column to the
 * column named by its constant, plus two helpers that fill derived fields from the others.
 * generateIconUrl and generateFullName both read employeeId. generateIconUrl may first fill
 * employeeId from account, so calling it before generateFullName lets that derived id appear in
 * the full name.
 */
package com.huawei.it.w3m.im.contact.entity;

import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.entity.BaseEntity;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.MPUtils;

/**
 * 同事
 * 
 */
public class ColleagueEntity extends BaseEntity
{
    public static final String TABLE_NAME = "t_colleague";
    
    public static final String ACCOUNT = "account";
    
    public static final String NAME_SPELLING = "name_spelling";
    
    public static final String NAME = "name";
    
    /* 名字(或账号) 工号 */
    public static final String FULL_NAME = "full_name";
    
    public static final String EMPLOYEE_ID = "employee_id";
    
    public static final String DEPARTMENT = "department";
    
    public static final String DEPARTMENT_CODE = "department_code";
    
    public static final String PRIMARY_AND_LASTDEPTNAME =
            "primary_and_lastdeptname";
    
    public static final String PRIMARY_DEPARTMENT = "primary_department";
    
    public static final String SORTLETTERNAME = "sortLetterName";
    
    public static final String ICON_URL = "icon_url";
    
    @Column(column = ACCOUNT)
    public String account;
    
    @Column(column = NAME)
    public String name;
    
    /* 名字(或账号) 工号 */
    @Column(column = FULL_NAME)
    public String fullName;
    
    @Column(column = NAME_SPELLING)
    public String nameSpelling;
    
    @Column(column = EMPLOYEE_ID)
    public String employeeId;
    
    @Column(column = DEPARTMENT)
    public String department;
    
    @Column(column = DEPARTMENT_CODE)
    public String departmentCode;
    
    @Column(column = PRIMARY_AND_LASTDEPTNAME)
    public String primaryAndLastdeptname;
    
    @Column(column = PRIMARY_DEPARTMENT)
    public String primaryDepartment;
    
    @Column(column = SORTLETTERNAME)
    public String sortLetterName;
    
    @Column(column = ICON_URL)
    public String iconUrl;
    
    /**
     * 生成头像
     */
    public void generateIconUrl()
    {
        // When employeeId is empty it is derived from account and written back to the field. If
        // account is empty too, the method returns and iconUrl keeps its previous value.
        if (TextUtils.isEmpty(employeeId))
        {
            if (TextUtils.isEmpty(account))
            {
                return;
            }
            employeeId = XmppUtil.format2EmployeeId(account);
        }
        
        // The MPUtils proxy prefix is joined with the photo path, always at size 120; for
        // employeeId "12345" the URL ends in empNo=12345&photoSize=120.
        iconUrl = MPUtils.getProxy()
                + String.format("/m/Service/PersonServlet?method=GETPHOTO&empNo=%s&photoSize=120",
                        employeeId);
    }
    
    /**
     * 生成显示名称：“名字(或账号) 工号”
     */
    public void generateFullName()
    {
        StringBuilder sb = new StringBuilder();
        // Name wins over account, and an empty but non-null account appends nothing. Name "abc"
        // with employeeId "12345" gives "abc 12345". With no name, no account and employeeId
        // "12345" the result is " 12345", because the leading space is not trimmed here.
        if (!TextUtils.isEmpty(name))
        {
            sb.append(name);
        }else if (account != null){
            sb.append(account);
        }
        if (!TextUtils.isEmpty(employeeId))
        {
            sb.append(" ").append(employeeId);
        }
        fullName = sb.toString();
    }
    
}
