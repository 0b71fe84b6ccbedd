/*
 * Holds one row of t_contacts, with each public field bound through @Column to the column named by
 * its constant. List data such as phones, faxes, voice numbers and assistants is stored as one
 * "/"-joined string per column: a generate method joins a List into the field and the matching
 * get...2List method splits it back. Display fields are derived either by explicit generate calls
 * or lazily in getFullName and getPrimaryAndLastDeptName, which cache their first result in the
 * field. The icon methods may overwrite employeeId from contactsId as a side effect.
 */
package com.huawei.it.w3m.im.contact.entity;

import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.entity.BaseEntity;
import com.huawei.it.w3m.im.commom.util.RLUtility;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 说明：我的通讯录表与好友表融合为一张表，不再做区分
 * 
 */
public class ContactEntity extends BaseEntity
{
    public static final String TABLE_NAME = "t_contacts";
    
    public static final String CONTACTS_ID = "contacts_id";
    
    public static final String CONTACTS_TYPE = "contacts_type";
    
    public static final String NAME = "name";
    
    public static final String NAME_SPELLING = "name_spelling";
    
    public static final String ALL_SPELLING = "all_spelling";
    
    public static final String LAST_UPDATE_DATE = "last_update_date";
    
    public static final String PRIMARY_AND_LASTDEPTNAME =
            "primary_and_lastdeptname";
    
    public static final String PRIMARY_DEPARTMENT = "primary_department";
    
    public static final String SORTLETTERNAME = "sortLetterName";
    
    public static final String DEPARTMENT = "department";
    
    public static final String DEPARTMENT_CODE = "department_code";
    
    public static final String EMPLOYEE_ID = "employee_id";
    
    public static final String FULL_NAME = "full_name";
    
    public static final String EMAIL = "email";
    
    public static final String MOBILE_PHONES = "mobile_phones";
    
    public static final String TELE_PHONES = "tele_phones";
    
    public static final String FAXS = "faxs";
    
    public static final String MOBILE_VOIPS = "mobile_voips";
    
    public static final String TELE_VOIPS = "tele_voips";
    
    public static final String ROOM = "room";
    
    public static final String SEX = "sex";
    
    public static final String TIME_ZONE = "time_zone";
    
    public static final String IS_MANAGER = "is_manager";
    
    public static final String MANAGER_NAME = "manager_name";
    
    public static final String MANAGER_ID = "manager_id";
    
    /* 保留字段 */
    public static final String OTHER = "other";
    
    public static final String ADDRESS = "address";
    
    public static final String HIGHER_DEPARTMENT_CODE = "higher_department_code";
    
    public static final String TRAVEL_CODE = "travel_code";
    
    public static final String OTHER_NAME = "other_name";
    
    public static final String OTHER_NOTE_NAME = "other_note_name";
    
    public static final String NOTES_NAME = "notes_name";
    
    public static final String IS_FRIEND = "is_friend";
    
    public static final String IS_MCHAT_USER = "is_mchat_user";
    
    public static final String ICON_URL = "icon_url";
    
    public static final String NICK_NAME = "nick_name";
    
    public static final String PERSON_ASSISTANT_ALL = "person_assistant_all";
    
    public static final String PERSON_ASSISTANT_MOBILE_ALL =
            "person_assistant_mobile_all";
    
    public static final String PERSON_ASSISTANT_TEL_ALL =
            "person_assistant_tel_all";
    
    public static final String LETTER_INDEX = "letter_index";
    
    public static final String SOFT_DELETE = "soft_delete";
    
    /**
     * Photo path template with one %s for the employee number. getUserIconUrl prefixes it with the
     * MPUtils proxy and uses it for every size except 0.
     */
    public static final String YPAGE_ICON_URL_120 =
            "/m/Service/PersonServlet?method=GETPHOTO&empNo=%s&photoSize=120";
    
    /**
     * Smaller photo template, chosen only when size is 0.
     */
    public static final String YPAGE_ICON_URL_45 =
            "/m/Service/PersonServlet?method=GETPHOTO&empNo=%s&photoSize=45";
    
    private static final long serialVersionUID = 2539102817197870305L;
    
    public static final String FROM_YP = "from_yp";
    
    @Column(column = CONTACTS_ID)
    public String contactsId;
    
    @Column(column = CONTACTS_TYPE)
    public String contactsType;
    
    @Column(column = NAME)
    public String name;
    
    /**
     * Written by generateNameSpelling as a plain concatenation of the name fields and contactsId.
     */
    @Column(column = NAME_SPELLING)
    public String nameSpelling;
    
    @Column(column = ALL_SPELLING)
    public String allSpelling;
    
    /**
     * Filled lazily by getFullName only while null; once set it is not rebuilt when the name
     * fields change.
     */
    @Column(column = FULL_NAME)
    public String fullName;
    
    @Column(column = LAST_UPDATE_DATE)
    public String lastUpdateDate;
    
    /**
     * Filled lazily by getPrimaryAndLastDeptName only while null, the same way as fullName.
     */
    @Column(column = PRIMARY_AND_LASTDEPTNAME)
    public String primaryAndLastdeptname;
    
    @Column(column = PRIMARY_DEPARTMENT)
    public String primaryDepartment;
    
    @Column(column = SORTLETTERNAME)
    public String sortLetterName;
    
    @Column(column = DEPARTMENT)
    public String department;
    
    @Column(column = DEPARTMENT_CODE)
    public String departmentCode;
    
    @Column(column = EMPLOYEE_ID)
    public String employeeId;
    
    @Column(column = EMAIL)
    public String email;
    
    /**
     * Stored as one string with the numbers separated by "/", written by generateMobilePhones and
     * read back through getMobilePhones2List.
     */
    @Column(column = MOBILE_PHONES)
    public String mobilePhones;
    
    /**
     * telePhones, faxs, mobileVoips and teleVoips below use the same "/"-joined format, each with
     * its own generate and get...2List pair.
     */
    @Column(column = TELE_PHONES)
    public String telePhones;
    
    @Column(column = FAXS)
    public String faxs;
    
    @Column(column = MOBILE_VOIPS)
    public String mobileVoips;
    
    @Column(column = TELE_VOIPS)
    public String teleVoips;
    
    @Column(column = ROOM)
    public String room;
    
    @Column(column = SEX)
    public String sex;
    
    @Column(column = TIME_ZONE)
    public String timeZone;
    
    @Column(column = IS_MANAGER)
    public boolean isManager;
    
    @Column(column = MANAGER_NAME)
    public String managerName;
    
    @Column(column = MANAGER_ID)
    public String managerId;
    
    // 保留
    @Column(column = OTHER)
    public String other;
    
    @Column(column = ADDRESS)
    public String address;
    
    @Column(column = HIGHER_DEPARTMENT_CODE)
    public String higherDepartmentCode;
    
    @Column(column = TRAVEL_CODE)
    public String travelCode;
    
    // 直通车扩展字段
    @Column(column = OTHER_NAME)
    public String otherName;
    
    @Column(column = OTHER_NOTE_NAME)
    public String otherNoteName;
    
    @Column(column = NOTES_NAME)
    public String notesName;
    
    @Column(column = IS_FRIEND)
    public boolean isFriend;
    
    @Column(column = IS_MCHAT_USER)
    public boolean isMchatUser;
    
    @Column(column = ICON_URL)
    public String iconUrl;
    
    /**
     * Set by generateNickName to name and employeeId separated by one space, trimmed.
     */
    @Column(column = NICK_NAME)
    public String nickName;
    
    /**
     * Same "/"-joined format as the phone columns, handled by generatePersonAssistantAll and
     * getPersonAssistantAll2List.
     */
    @Column(column = PERSON_ASSISTANT_ALL)
    public String personAssistantAll;
    
    @Column(column = PERSON_ASSISTANT_MOBILE_ALL)
    public String personAssistantMobileAll;
    
    @Column(column = PERSON_ASSISTANT_TEL_ALL)
    public String personAssistantTelAll;
    
    @Column(column = LETTER_INDEX)
    public int letterIndex;
    
    // 软删除字段
    @Column(column = SOFT_DELETE)
    public String softDelete;
    
    @Column(column = FROM_YP)
    public boolean fromYp;
    
    /**
     * 生成手机号码字符串
     * 
     * @param mobilePhones List<String>
     */
    public void generateMobilePhones(List<String> mobilePhones)
    {
        // A null or empty list leaves the current field value unchanged rather than clearing it.
        if (mobilePhones == null || mobilePhones.isEmpty())
        {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String str : mobilePhones)
        {
            // Each entry is followed by "/" and the last slash is cut off below, so ["123","456"]
            // becomes "123/456" and a single entry is stored with no separator.
            sb.append(str.concat("/"));
        }
        this.mobilePhones = sb.substring(0, sb.length() - 1);
    }
    
    /**
     * 得到手机号码List<String>
     */
    public List<String> getMobilePhones2List()
    {
        List<String> phones = new ArrayList<String>();
        // The stored string goes through RLUtility.checkStr first, and only a non-empty result is
        // split. An empty field therefore yields an empty list, not a list holding one empty
        // string.
        String str = RLUtility.checkStr(mobilePhones);
        if (!TextUtils.isEmpty(str))
        {
            // String.split drops trailing empty pieces, so "123//456" gives three entries with an
            // empty middle one, while "123/" gives just one.
            Collections.addAll(phones, str.split("/"));
        }
        return phones;
    }
    
    /**
     * 生成市内固话字符串
     * 
     * @param telePhones List<String>
     */
    public void generateTelePhones(List<String> telePhones)
    {
        // Same join as generateMobilePhones: null or empty input keeps the old value, and
        // otherwise entries are joined with "/".
        if (telePhones == null || telePhones.isEmpty())
        {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String str : telePhones)
        {
            sb.append(str.concat("/"));
        }
        this.telePhones = sb.substring(0, sb.length() - 1);
    }
    
    /**
     * 得到市内固话List<String>
     */
    public List<String> getTelePhones2List()
    {
        List<String> phones = new ArrayList<String>();
        // Splits the checked string on "/" as getMobilePhones2List does; an empty result gives an
        // empty list.
        String str = RLUtility.checkStr(telePhones);
        if (!TextUtils.isEmpty(str))
        {
            Collections.addAll(phones, str.split("/"));
        }
        return phones;
    }
    
    /**
     * 生成传真字符串
     * 
     * @param faxs List<String>
     */
    public void generateFaxs(List<String> faxs)
    {
        // Null or empty input keeps the stored faxs; otherwise the entries are "/"-joined without
        // a trailing slash.
        if (faxs == null || faxs.isEmpty())
        {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String str : faxs)
        {
            sb.append(str.concat("/"));
        }
        this.faxs = sb.substring(0, sb.length() - 1);
    }
    
    /**
     * 得到传真List<String>
     */
    public List<String> getFaxs2List()
    {
        List<String> phones = new ArrayList<String>();
        // An empty checked string returns an empty list; otherwise the list holds the
        // "/"-separated pieces.
        String str = RLUtility.checkStr(faxs);
        if (!TextUtils.isEmpty(str))
        {
            Collections.addAll(phones, str.split("/"));
        }
        return phones;
    }
    
    /**
     * 生成手机和短号字符串
     * 
     * @param mobileVoips List<String>
     */
    public void generateMobileVoips(List<String> mobileVoips)
    {
        // Null or empty input keeps the stored mobileVoips; otherwise the entries are "/"-joined
        // without a trailing slash.
        if (mobileVoips == null || mobileVoips.isEmpty())
        {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String str : mobileVoips)
        {
            sb.append(str.concat("/"));
        }
        this.mobileVoips = sb.substring(0, sb.length() - 1);
    }
    
    /**
     * 得到手机和短号List<String>
     */
    public List<String> getMobileVoips2List()
    {
        List<String> phones = new ArrayList<String>();
        // Same split as the other getters, applied to mobileVoips.
        String str = RLUtility.checkStr(mobileVoips);
        if (!TextUtils.isEmpty(str))
        {
            Collections.addAll(phones, str.split("/"));
        }
        return phones;
    }
    
    /**
     * 得到市内加短号List<String>
     */
    public List<String> getTeleVoips2List()
    {
        List<String> phones = new ArrayList<String>();
        // Same split as the other getters, applied to teleVoips, which generateTeleVoips below
        // writes.
        String str = RLUtility.checkStr(teleVoips);
        if (!TextUtils.isEmpty(str))
        {
            Collections.addAll(phones, str.split("/"));
        }
        return phones;
    }
    
    /**
     * 生成市内加短号字符串
     * 
     * @param teleVoips List<String>
     */
    public void generateTeleVoips(List<String> teleVoips)
    {
        // Null or empty input keeps the stored teleVoips; otherwise the entries are "/"-joined
        // without a trailing slash.
        if (teleVoips == null || teleVoips.isEmpty())
        {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String str : teleVoips)
        {
            sb.append(str.concat("/"));
        }
        this.teleVoips = sb.substring(0, sb.length() - 1);
    }
    
    /**
     * 生成personAssistantAll字符串
     * 
     * @param personAssistantAll List<String>
     */
    public void generatePersonAssistantAll(List<String> personAssistantAll)
    {
        // Null or empty input keeps the stored value; otherwise the entries are "/"-joined without
        // a trailing slash.
        if (personAssistantAll == null || personAssistantAll.isEmpty())
        {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String str : personAssistantAll)
        {
            sb.append(str.concat("/"));
        }
        this.personAssistantAll = sb.substring(0, sb.length() - 1);
    }
    
    /**
     * 得到personAssistantAll为List<String>
     */
    public List<String> getPersonAssistantAll2List()
    {
        List<String> phones = new ArrayList<String>();
        // Same split as the phone getters, applied to personAssistantAll.
        String str = RLUtility.checkStr(personAssistantAll);
        if (!TextUtils.isEmpty(str))
        {
            Collections.addAll(phones, str.split("/"));
        }
        return phones;
    }
    
    public String getFullName()
    {
        // Computed once through Utils.getFullName(this) and stored in the field. Later calls
        // return the stored value even if name or employeeId change, until fullName is set back to
        // null.
        if (fullName == null)
        {
            fullName = Utils.getFullName(this);
        }
        return fullName;
    }
    
    /**
     * 得到主部门名加上子部门名
     */
    public String getPrimaryAndLastDeptName()
    {
        // Computed once through Utils.getPrimaryAndLastDeptName(this) and cached in the field, so
        // later department changes are not reflected while it is non-null.
        if (primaryAndLastdeptname == null)
        {
            primaryAndLastdeptname = Utils.getPrimaryAndLastDeptName(this);
        }
        return primaryAndLastdeptname;
    }
    
    public void generateNameSpelling()
    {
        StringBuilder stringBuffer = new StringBuilder();
        // Appends name, notesName, otherName, otherNoteName and contactsId in that order with no
        // separator. The three plain fields become "" when null, while notesName and otherNoteName
        // are passed to Utils.replaceBlank as they are. With name "abc", contactsId "x1" and the
        // other three adding nothing, the result is "abcx1".
        stringBuffer.append(name == null ? "" : name)
                .append(Utils.replaceBlank(notesName))
                .append(otherName == null ? "" : otherName)
                .append(Utils.replaceBlank(otherNoteName))
                .append(contactsId == null ? "" : contactsId);
        nameSpelling = stringBuffer.toString();
    }
    
    /**
     * 名字＋空格＋工号
     */
    public void generateNickName()
    {
        StringBuilder buffer = new StringBuilder("");
        // Only non-empty parts are used and the result is trimmed. Name "abc" with employeeId
        // "12345" gives "abc 12345", and with no name the result is just "12345" with no leading
        // space.
        if (!TextUtils.isEmpty(name))
        {
            buffer.append(name);
        }
        if (!TextUtils.isEmpty(employeeId))
        {
            buffer.append(" ");
            buffer.append(employeeId);
        }
        nickName = buffer.toString().trim();
    }
    
    /**
     * 生成头像链接, 头像大小为120
     */
    public void generateIconUrl()
    {
        // Any non-zero size selects the photoSize=120 template in getUserIconUrl, so passing 1
        // gives the 120 size.
        iconUrl = generateIconUrl(1);
    }
    
    /**
     * Returns the URL without storing it in iconUrl; only the no-argument overload stores it.
     */
    public String generateIconUrl(int size)
    {
        // Side effect: when employeeId is empty and contactsId is not, employeeId is overwritten
        // with the id derived from contactsId, so later reads and saves see it. If both are empty
        // the result is "".
        if (TextUtils.isEmpty(employeeId) && !TextUtils.isEmpty(contactsId))
        {
            // 工号为空时，用contactsId转换为工号
            employeeId = XmppUtil.format2EmployeeId(contactsId);
        }
        return getUserIconUrl(employeeId, size);
    }
    
    /**
     * Static, so a URL can be built from an employee number alone, without an entity.
     */
    public static String getUserIconUrl(String emp, int size)
    {
        // An empty employee number returns "" instead of a URL, so no link is built with a blank
        // empNo.
        if (TextUtils.isEmpty(emp))
        {
            return "";
        }
        // Size 0 picks the 45 template and every other value, negatives included, picks 120. The
        // MPUtils proxy is prepended in both cases.
        return size == 0 ? MPUtils.getProxy()
                + String.format(YPAGE_ICON_URL_45, emp) : MPUtils.getProxy()
                + String.format(YPAGE_ICON_URL_120, emp);
    }
}
