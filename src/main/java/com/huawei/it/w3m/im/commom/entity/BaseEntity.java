/*
 * Base for persisted entities: the id is the `_id` key column, and each new instance records the
 * current language from `LanguageUtil.getLanguage()` in `language_type`.
 */
package com.huawei.it.w3m.im.commom.entity;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.db.core.Id;
import com.huawei.it.w3m.im.commom.util.LanguageUtil;

import java.io.Serializable;

public class BaseEntity implements Serializable
{
    private static final long serialVersionUID = 7344027470317045405L;
    public static final String ID = "_id";
    @Column(column = ID)
    @Id
    public int Id;
    
    public static final String LANGUAGETYPE = "language_type";
    @Column(column = LANGUAGETYPE)
    public String languageType = LanguageUtil.getLanguage();
	
}
