/*
 * Static helpers that build ContactEntity objects from directory JSON records and copy a small set
 * of fields between ContactEntity and ColleagueEntity. Three parsers read three key schemes:
 * parseUserJsonObject uses camelCase keys with has() guards, parseJSONObjectOld uses snake_case
 * keys with numbered phone fields, and parseJsonObject uses camelCase keys with slash-joined
 * lists. Each parser fills plain fields first, then picks display names by language, and calls the
 * entity's generate methods only after that. The class keeps no state beyond the log tag, so every
 * method can be called in any order.
 */
package com.huawei.it.w3m.im.contact.util;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.util.LanguageUtil;
import com.huawei.it.w3m.im.commom.util.RLUtility;
import com.huawei.it.w3m.im.commom.util.Sort;
import com.huawei.it.w3m.im.contact.entity.ColleagueEntity;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact utils.
 */
public class ContactUtils {

    /**
     * Log tag, used only when reflective instantiation fails in parseJsonObject.
     */
    private static final String TAG = ContactUtils.class.getSimpleName();

    /**
     * Parse json data to Contact Entity.
     *
     * @param data json object
     * @return ContactEntity
     * @throws JSONException json parse
     */
    public static ContactEntity parseUserJsonObject(JSONObject data) throws JSONException {
        ContactEntity user = new ContactEntity();
        // The language code is compared below with Locale.CHINESE and Locale.ENGLISH, whose
        // language codes are "zh" and "en".
        String lang = Commons.getLanguage();

        if (TextUtils.isEmpty(user.contactsId) && data.has("w3account")) {
            String key = data.getString("w3account");
            // Each field in this method is copied only when its text is non-empty and not "null"
            // in any letter case, so such a value leaves the entity's default untouched.
            if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key)) {
                user.contactsId = key;
            }
        }
        if (data.has("employeeNumber")) {
            String key = data.getString("employeeNumber");
            if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key)) {
                user.employeeId = key;
                // isManager is evaluated only when a usable employee number exists, and it is true
                // only on an exact match, e.g. "12345" against "12345"; "012345" gives false.
                if (data.has("currManagerNumber")) {
                    user.isManager = key.equals(data.getString("currManagerNumber"));
                }
            }
        }
        // Only Chinese and English pick a name here; under any other language code, name stays at
        // the entity's default.
        if (Locale.CHINESE.getLanguage().equals(lang)) {
            if (data.has("chineseName")) {
                String key = data.getString("chineseName");
                if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key)) {
                    user.name = key;
                }
            }
        } else if (Locale.ENGLISH.getLanguage().equals(lang)) {
            if (data.has("englishName")) {
                String key = data.getString("englishName");
                if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key)) {
                    user.name = key;
                }
            }
        }
        if (data.has("notesName")) {
            String key = data.getString("notesName");
            if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key)) {
                user.notesName = key;
            }
        }
        if (data.has("deptL1Name")) {
            String key = data.getString("deptL1Name");
            if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key)) {
                user.primaryDepartment = key;
            }
        }
        if (data.has("deptName")) {
            String key = data.getString("deptName");
            if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key)) {
                user.department = key;
            }
        }
        if (data.has("deptCode")) {
            String key = data.getString("deptCode");
            if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key)) {
                user.departmentCode = key;
            }
        }
        if (data.has("upperDeptCode")) {
            String key = data.getString("upperDeptCode");
            if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key)) {
                user.higherDepartmentCode = key;
            }
        }
        // The String overload of parsePhoneNumber returns null when the field text is exactly
        // "null", so that null list is what gets passed on.
        if (data.has("personMobileCode")) {
            List<String> list = parsePhoneNumber(data.getString("personMobileCode"));
            user.generateMobilePhones(list);
        }
        if (data.has("personPhoneCode")) {
            List<String> list = parsePhoneNumber(data.getString("personPhoneCode"));
            user.generateTelePhones(list);
        }
        // The generate calls come after every field is set.
        user.generateIconUrl();
        user.generateNameSpelling();
        // 昵称
        user.generateNickName();
        return user;
    }

    /**
     * Old version of the parser.
     *
     * @param jsonObject json data
     * @param context application context
     * @param clazz class
     * @param <T> T
     * @return ContactEntity
     * @throws Exception when the entity cannot be created
     */
    public static <T extends ContactEntity> T parseJSONObjectOld(JSONObject jsonObject, Context context,
                                                                 Class<T> clazz) throws Exception {
        // Instantiation goes through the no-argument constructor; any reflection failure is thrown
        // to the caller, unlike parseJsonObject, which logs it and returns null.
        T vo = clazz.newInstance();
        // parseJsonObject sets fromYp the same way; parseUserJsonObject never sets it.
        vo.fromYp = true;

        // The account is always lowercased here with the default locale, while parseJsonObject
        // lowercases it only when it contains "WX".
        vo.contactsId = RLUtility.checkStr(jsonObject.optString("w3account")).toLowerCase(Locale.getDefault());
        vo.employeeId = RLUtility.checkStr(jsonObject.optString("employee_number"));
        vo.primaryDepartment = RLUtility.checkStr(jsonObject.optString("l1_name"));

        // The department name is read from the plain key "name" in this key scheme.
        vo.department = RLUtility.checkStr(jsonObject.optString("name"));
        vo.sex = RLUtility.checkStr(jsonObject.optString("sex"));
        vo.managerId = RLUtility.checkStr(jsonObject.optString("org_manager_number"));

        vo.email = RLUtility.checkStr(jsonObject.optString("person_mail"));
        vo.address = RLUtility.checkStr(jsonObject.optString("person_location"));
        vo.room = RLUtility.checkStr(jsonObject.optString("person_room"));

        // Each numbered-field helper keeps up to five non-empty values in key order, so a record
        // with only the second and fourth phone keys yields a two-element list.
        List<String> telephones = parsePhoneNumber(jsonObject);
        vo.generateTelePhones(telephones);

        List<String> mobiles = parseMobileNumber(jsonObject);
        vo.generateMobilePhones(mobiles);

        List<String> faxs = parseFax(jsonObject);
        vo.generateFaxs(faxs);

        List<String> mobileVoips = parseMobileVoip(jsonObject);
        vo.generateMobileVoips(mobileVoips);

        List<String> teleVoips = parseTelVoip(jsonObject);
        vo.generateTeleVoips(teleVoips);

        vo.departmentCode = RLUtility.checkStr(jsonObject.optString("dept_code"));
        vo.notesName = RLUtility.checkStr(jsonObject.optString("person_notes_eng_name"));
        // otherNoteName has to be set before setNameByLanguage runs, because that method derives
        // sortLetterName from it.
        vo.otherNoteName = RLUtility.checkStr(jsonObject.optString("person_notes_cn"));
        vo.travelCode = RLUtility.checkStr(jsonObject.optString("person_travel_code"));
        vo.timeZone = RLUtility.checkStr(jsonObject.optString("person_difference_time"));

        // Sets name, otherName and managerName from the request language of the context, then the
        // sort letter.
        setNameByLanguage(context, vo, jsonObject);

        vo.generateIconUrl();
        vo.generateNickName();
        vo.generateNameSpelling();

        // Their return values are not used here.
        vo.getFullName();
        vo.getPrimaryAndLastDeptName();

        return vo;
    }

    /**
     * Parse json object to ContactEntity.
     *
     * @param jsonObject json object
     * @return ContactEntity
     */
    public static ContactEntity parseJsonObject(JSONObject jsonObject) {
        // Shorthand for the generic overload with the base ContactEntity class.
        return parseJsonObject(jsonObject, ContactEntity.class);
    }

    /**
     * Parse json object to an entity of the given class.
     *
     * @param jsonObject json data
     * @param clazz class
     * @param <T> T
     * @return ContactEntity
     */
    public static <T extends ContactEntity> T parseJsonObject(JSONObject jsonObject, Class<T> clazz) {
        T vo = null;

        // A null record and a failed instantiation both produce null, so callers must check the
        // result.
        if (jsonObject == null) {
            return null;
        } else {
            try {
                vo = clazz.newInstance();
            } catch (InstantiationException e) {
                LogTools.e(TAG, e);
            } catch (IllegalAccessException e) {
                LogTools.e(TAG, e);
            }
        }

        if (vo == null) {
            return null;
        }

        vo.fromYp = true;
        String w3account = RLUtility.checkStr(jsonObject.optString("w3account"));
        // The test is case-sensitive: "abWX12" becomes "abwx12", while "abwx12" and "AB12" are
        // kept as they are.
        if (w3account.contains("WX")) {
            w3account = w3account.toLowerCase(Locale.getDefault());
        }
        vo.contactsId = w3account;
        vo.employeeId = RLUtility.checkStr(jsonObject.optString("employeeNumber"));
        vo.primaryDepartment = RLUtility.checkStr(jsonObject.optString("deptL1Name"));
        vo.departmentCode = RLUtility.checkStr(jsonObject.optString("deptCode"));
        vo.department = (RLUtility.checkStr(jsonObject.optString("deptName")));
        vo.managerId = RLUtility.checkStr(jsonObject.optString("currManagerNumber"));
        vo.sex = RLUtility.checkStr(jsonObject.optString("sex"));
        vo.email = RLUtility.checkStr(jsonObject.optString("personMail"));
        vo.address = RLUtility.checkStr(jsonObject.optString("personLocation"));
        vo.room = RLUtility.checkStr(jsonObject.optString("personRoom"));
        vo.travelCode = RLUtility.checkStr(jsonObject.optString("personTravelCode"));
        vo.timeZone = RLUtility.checkStr(jsonObject.optString("personDifferenceTime"));
        // optInt yields 0 for a missing or non-numeric value, so only a value of 1 (number or
        // numeric string) marks a manager.
        vo.isManager = jsonObject.optInt("isManager") == 1;
        vo.lastUpdateDate = RLUtility.checkStr(jsonObject.optString("lastUpdateDate"));
        vo.higherDepartmentCode = RLUtility.checkStr(jsonObject.optString("upperDeptCode"));
        // This sets name, otherName and managerName; otherName is then overwritten two lines below
        // with notesChmName.
        ContactUtils.setByLanguage(vo, jsonObject);

        vo.notesName = RLUtility.checkStr(jsonObject.optString("notesEngName"));
        vo.otherName = RLUtility.checkStr(jsonObject.optString("notesChmName"));
        // Fallback name: the first token of notesChmName split on runs of spaces, e.g. "Zhang San"
        // gives "Zhang"; a value starting with a space gives an empty first token.
        if (TextUtils.isEmpty(vo.name)) {
            vo.name = RLUtility.checkStr(jsonObject.optString("notesChmName")).split(" +")[0];
        }

        // 移动电话
        List<String> mobiles = new ArrayList<>();
        String mobilesStr = RLUtility.checkStr(jsonObject.optString("personMobileCodeAll"));
        // An empty field leaves the list empty rather than null; "123/456" adds "123" and "456",
        // and unlike the String overload of parsePhoneNumber, text after a space is kept.
        if (!TextUtils.isEmpty(mobilesStr)) {
            Collections.addAll(mobiles, mobilesStr.split("/"));
        }
        vo.generateMobilePhones(mobiles);

        // 办公电话
        List<String> telephones = new ArrayList<>();
        String telephonesStr = RLUtility.checkStr(jsonObject.optString("personPhoneCodeAll"));
        if (!TextUtils.isEmpty(telephonesStr)) {
            Collections.addAll(telephones, telephonesStr.split("/"));
        }
        vo.generateTelePhones(telephones);

        // 传真
        List<String> fax = new ArrayList<>();
        String faxStr = RLUtility.checkStr(jsonObject.optString("personFaxCodeAll"));
        if (!TextUtils.isEmpty(faxStr)) {
            Collections.addAll(fax, faxStr.split("/"));
        }
        vo.generateFaxs(fax);

        // 助理
        List<String> assistantall = new ArrayList<>();
        String assistantallStr = RLUtility.checkStr(jsonObject.optString("personAssistantAll"));
        if (!TextUtils.isEmpty(assistantallStr)) {
            Collections.addAll(assistantall, assistantallStr.split("/"));
        }
        // Assistants come as a slash-joined list, like the phone fields above.
        vo.generatePersonAssistantAll(assistantall);

        // 移动电话网络电话号
        List<String> mobileVoips = new ArrayList<>();
        String mobileVoipsStr = RLUtility.checkStr(jsonObject.optString("personMobileVoipAll"));
        if (!TextUtils.isEmpty(mobileVoipsStr)) {
            Collections.addAll(mobileVoips, mobileVoipsStr.split("/"));
        }
        vo.generateMobileVoips(mobileVoips);

        // 办公电话网络电话号
        List<String> tleVoips = new ArrayList<>();
        String tleVoipsStr = RLUtility.checkStr(jsonObject.optString("personTelVoipAll"));
        if (!TextUtils.isEmpty(tleVoipsStr)) {
            Collections.addAll(tleVoips, tleVoipsStr.split("/"));
        }
        vo.generateTeleVoips(tleVoips);
        String otherNoteName = vo.otherNoteName;
        String name = vo.name;
        // With no otherNoteName, the sort letter comes from Sort for the display name; otherwise
        // it is the first character of otherNoteName, uppercased, e.g. "li" gives "L".
        vo.sortLetterName = TextUtils.isEmpty(otherNoteName)
                ? Sort.getInstance().getSortLetter(name)
                : otherNoteName.substring(0, 1).toUpperCase(Locale.getDefault());

        vo.other = RLUtility.checkStr(jsonObject.optString("personOther"));
        // Derived values are computed last, once all fields above are filled.
        vo.getFullName();
        vo.getPrimaryAndLastDeptName();
        vo.generateIconUrl();
        vo.generateNameSpelling();
        // 昵称
        vo.generateNickName();
        return vo;
    }

    /**
     * Set language data.
     *
     * @param <T> T
     * @param vo ContactEntity
     * @param jsonObject data
     */
    public static <T extends ContactEntity> void setByLanguage(T vo, JSONObject jsonObject) {
        String chnName = RLUtility.checkStr(jsonObject.optString("chineseName"));
        String engName = RLUtility.checkStr(jsonObject.optString("englishName"));
        String displayName = RLUtility.checkStr(jsonObject.optString("personDisplayName"));
        String managerName_chn = RLUtility.checkStr(jsonObject.optString("managerLastName"));
        String managerName_eng = RLUtility.checkStr(jsonObject.optString("managerEnglishName"));
        // The choice follows LanguageUtil.getLanguage(), compared as "zh" ignoring case; every
        // other language takes the else branch.
        if ("zh".equalsIgnoreCase(LanguageUtil.getLanguage())) {
            // Chinese UI: the Chinese name is preferred, with the English name as fallback, and
            // the English name always becomes otherName.
            if (TextUtils.isEmpty(chnName)) {
                vo.name = engName;
            } else {
                vo.name = chnName;
            }
            vo.otherName = engName;
            if (TextUtils.isEmpty(managerName_chn)) {
                vo.managerName = managerName_eng;
            } else {
                vo.managerName = managerName_chn;
            }
        } else {
            // Other UIs: English name first, then personDisplayName, then the Chinese name; the
            // Chinese name becomes otherName.
            if (TextUtils.isEmpty(engName)) {
                if (!TextUtils.isEmpty(displayName)) {
                    vo.name = displayName;
                } else {
                    vo.name = chnName;
                }
            } else {
                vo.name = engName;
            }
            vo.otherName = chnName;
            if (TextUtils.isEmpty(managerName_eng)) {
                vo.managerName = managerName_chn;
            } else {
                vo.managerName = managerName_eng;
            }
        }
        // When both names are empty, the display name wins in either language, e.g. chineseName ""
        // and englishName "" with personDisplayName "Li" gives name "Li".
        if (TextUtils.isEmpty(chnName) && TextUtils.isEmpty(engName)) {
            vo.name = displayName;
        }
    }

    /**
     * Same name, otherName and managerName selection as setByLanguage, but it reads snake_case
     * keys and takes the language from RLUtility.getRequestLang(context); it also sets
     * sortLetterName, so otherNoteName must already be filled.
     */
    public static <T extends ContactEntity> void setNameByLanguage(Context context, T vo, JSONObject jsonObject) {
        String chnName = RLUtility.checkStr(jsonObject.optString("last_name"));
        String engName = RLUtility.checkStr(jsonObject.optString("english_name"));
        String displayName = RLUtility.checkStr(jsonObject.optString("person_display_name"));
        String managerName_chn = RLUtility.checkStr(jsonObject.optString("manager_last_name"));
        String managerName_eng = RLUtility.checkStr(jsonObject.optString("manager_english_name"));
        String reqLang = RLUtility.getRequestLang(context);
        if ("zh".equalsIgnoreCase(reqLang)) {
            if (TextUtils.isEmpty(chnName)) {
                vo.name = engName;
            } else {
                vo.name = chnName;
            }
            vo.otherName = engName;
            if (TextUtils.isEmpty(managerName_chn)) {
                vo.managerName = managerName_eng;
            } else {
                vo.managerName = managerName_chn;
            }
        } else {
            if (TextUtils.isEmpty(engName)) {
                if (!TextUtils.isEmpty(displayName)) {
                    vo.name = displayName;
                } else {
                    vo.name = chnName;
                }
            } else {
                vo.name = engName;
            }
            vo.otherName = chnName;
            if (TextUtils.isEmpty(managerName_eng)) {
                vo.managerName = managerName_chn;
            } else {
                vo.managerName = managerName_eng;
            }
        }
        if (TextUtils.isEmpty(chnName) && TextUtils.isEmpty(engName)) {
            vo.name = displayName;
        }
        // Same sort-letter rule as in parseJsonObject: the first letter of otherNoteName if
        // present, otherwise the Sort letter of the chosen name.
        String otherNoteName = vo.otherNoteName;
        String name = vo.name;
        vo.sortLetterName = TextUtils.isEmpty(otherNoteName)
                ? Sort.getInstance().getSortLetter(name)
                : otherNoteName.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /**
     * Reads person_mobile_voip and its suffixes _2 to _5, skipping empty ones; the result is never
     * null, but it may be empty.
     */
    public static List<String> parseMobileVoip(JSONObject fjs) {
        List<String> list = new ArrayList<String>();
        String mobileVoip = RLUtility.checkStr(fjs.optString("person_mobile_voip"));
        if (!TextUtils.isEmpty(mobileVoip)) {
            list.add(mobileVoip);
        }
        String mobileVoip2 = RLUtility.checkStr(fjs.optString("person_mobile_voip_2"));
        if (!TextUtils.isEmpty(mobileVoip2)) {
            list.add(mobileVoip2);
        }
        String mobileVoip3 = RLUtility.checkStr(fjs.optString("person_mobile_voip_3"));
        if (!TextUtils.isEmpty(mobileVoip3)) {
            list.add(mobileVoip3);
        }
        String mobileVoip4 = RLUtility.checkStr(fjs.optString("person_mobile_voip_4"));
        if (!TextUtils.isEmpty(mobileVoip4)) {
            list.add(mobileVoip4);
        }
        String mobileVoip5 = RLUtility.checkStr(fjs.optString("person_mobile_voip_5"));
        if (!TextUtils.isEmpty(mobileVoip5)) {
            list.add(mobileVoip5);
        }
        return list;
    }

    /**
     * Same pattern for person_tel_voip and _2 to _5.
     */
    public static List<String> parseTelVoip(JSONObject fjs) {
        List<String> list = new ArrayList<String>();
        String telVoip = RLUtility.checkStr(fjs.optString("person_tel_voip"));
        if (!TextUtils.isEmpty(telVoip)) {
            list.add(telVoip);
        }
        String telVoip2 = RLUtility.checkStr(fjs.optString("person_tel_voip_2"));
        if (!TextUtils.isEmpty(telVoip2)) {
            list.add(telVoip2);
        }
        String telVoip3 = RLUtility.checkStr(fjs.optString("person_tel_voip_3"));
        if (!TextUtils.isEmpty(telVoip3)) {
            list.add(telVoip3);
        }
        String telVoip4 = RLUtility.checkStr(fjs.optString("person_tel_voip_4"));
        if (!TextUtils.isEmpty(telVoip4)) {
            list.add(telVoip4);
        }
        String telVoip5 = RLUtility.checkStr(fjs.optString("person_tel_voip_5"));
        if (!TextUtils.isEmpty(telVoip5)) {
            list.add(telVoip5);
        }
        return list;
    }

    /**
     * The fax keys put the digit right after "code" with no underscore (person_fax_code2), unlike
     * the other numbered keys in this class.
     */
    public static List<String> parseFax(JSONObject fjs) {
        List<String> list = new ArrayList<String>();
        String fax = RLUtility.checkStr(fjs.optString("person_fax_code"));
        if (!TextUtils.isEmpty(fax)) {
            list.add(fax);
        }
        String fax2 = RLUtility.checkStr(fjs.optString("person_fax_code2"));
        if (!TextUtils.isEmpty(fax2)) {
            list.add(fax2);
        }
        String fax3 = RLUtility.checkStr(fjs.optString("person_fax_code3"));
        if (!TextUtils.isEmpty(fax3)) {
            list.add(fax3);
        }
        String fax4 = RLUtility.checkStr(fjs.optString("person_fax_code4"));
        if (!TextUtils.isEmpty(fax4)) {
            list.add(fax4);
        }
        String fax5 = RLUtility.checkStr(fjs.optString("person_fax_code5"));
        if (!TextUtils.isEmpty(fax5)) {
            list.add(fax5);
        }
        return list;
    }

    /**
     * Same pattern for person_mobile_code and _2 to _5.
     */
    public static List<String> parseMobileNumber(JSONObject fjs) {
        List<String> list = new ArrayList<String>();
        String mobileCode = RLUtility.checkStr(fjs.optString("person_mobile_code"));
        if (!TextUtils.isEmpty(mobileCode)) {
            list.add(mobileCode);
        }
        String mobileCode2 = RLUtility.checkStr(fjs.optString("person_mobile_code_2"));
        if (!TextUtils.isEmpty(mobileCode2)) {
            list.add(mobileCode2);
        }
        String mobileCode3 = RLUtility.checkStr(fjs.optString("person_mobile_code_3"));
        if (!TextUtils.isEmpty(mobileCode3)) {
            list.add(mobileCode3);
        }
        String mobileCode4 = RLUtility.checkStr(fjs.optString("person_mobile_code_4"));
        if (!TextUtils.isEmpty(mobileCode4)) {
            list.add(mobileCode4);
        }
        String mobileCode5 = RLUtility.checkStr(fjs.optString("person_mobile_code_5"));
        if (!TextUtils.isEmpty(mobileCode5)) {
            list.add(mobileCode5);
        }
        return list;
    }

    /**
     * Overload for the snake_case record; the String overload below handles slash-joined text
     * instead.
     */
    public static List<String> parsePhoneNumber(JSONObject fjs) {
        List<String> list = new ArrayList<String>();
        String phoneCode = RLUtility.checkStr(fjs.optString("person_phone_code"));
        if (!TextUtils.isEmpty(phoneCode)) {
            list.add(phoneCode);
        }
        String phoneCode2 = RLUtility.checkStr(fjs.optString("person_phone_code_2"));
        if (!TextUtils.isEmpty(phoneCode2)) {
            list.add(phoneCode2);
        }
        String phoneCode3 = RLUtility.checkStr(fjs.optString("person_phone_code_3"));
        if (!TextUtils.isEmpty(phoneCode3)) {
            list.add(phoneCode3);
        }
        String phoneCode4 = RLUtility.checkStr(fjs.optString("person_phone_code_4"));
        if (!TextUtils.isEmpty(phoneCode4)) {
            list.add(phoneCode4);
        }
        String phoneCode5 = RLUtility.checkStr(fjs.optString("person_phone_code_5"));
        if (!TextUtils.isEmpty(phoneCode5)) {
            list.add(phoneCode5);
        }
        return list;
    }

    /**
     * Parse contact data.
     *
     * @param phoneString source data
     * @return phone number list.
     */
    public static List<String> parsePhoneNumber(String phoneString) {
        List<String> list = null;

        // 多个号码以/分隔，每个号码只保留第一个空格之前的部分
        if (phoneString != null && !"null".equals(phoneString)) {
            String[] phones = phoneString.split("/");
            for (int i = 0; i < phones.length; i++) {
                // Example: "123 ext/456" gives ["123", "456"]; an all-space entry splits to an
                // empty array and is kept unchanged, and an empty input gives a single empty
                // string.
                String[] tempPhones = phones[i].split(" ");
                if (tempPhones.length > 0) {
                    phones[i] = phones[i].split(" ")[0];
                }
            }
            list = Arrays.asList(phones);
        }
        return list;
    }

    /**
     * Parse json to object.
     *
     * @param json json data
     * @return ContactEntity.
     */
    public static ContactEntity fromJson(String json) {
        // Null or empty text yields null without calling the JSON parser.
        return !TextUtils.isEmpty(json)
                ? (ContactEntity) JsonUtils.parseJson2Object(json, ContactEntity.class) : null;
    }

    /**
     * Covert ContactEntity to ColleagueEntity.
     *
     * @param list data
     * @return List ColleagueEntity.
     */
    public static List<ColleagueEntity> convertContact(List<ContactEntity> list) {
        List<ColleagueEntity> result = null;

        // A null or empty input list yields null, not an empty list; a null element becomes a
        // blank ColleagueEntity.
        if (list != null && !list.isEmpty()) {
            result = new ArrayList<>();
            for (ContactEntity entity : list) {
                ColleagueEntity colleagueEntity = convertContact(entity);
                result.add(colleagueEntity);
            }
        }
        return result;
    }

    /**
     * Only convert short info.
     *
     * @param contact contact entity.
     * @return colleague entity.
     */
    public static ColleagueEntity convertContact(ContactEntity contact) {
        // Copies only identity, name, icon, department and sort fields; a null contact yields a
        // new entity with no fields copied and generateFullName not called.
        ColleagueEntity colleagueEntity = new ColleagueEntity();
        if (contact != null) {
            colleagueEntity.account = contact.contactsId;
            colleagueEntity.employeeId = contact.employeeId;
            colleagueEntity.iconUrl = contact.iconUrl;
            colleagueEntity.name = contact.name;
            colleagueEntity.nameSpelling = contact.nameSpelling;
            colleagueEntity.fullName = contact.fullName;
            colleagueEntity.departmentCode = contact.departmentCode;
            colleagueEntity.department = contact.department;
            colleagueEntity.primaryDepartment = contact.primaryDepartment;
            colleagueEntity.primaryAndLastdeptname = contact.primaryAndLastdeptname;
            colleagueEntity.sortLetterName = contact.sortLetterName;
            // Called after fullName has been copied.
            colleagueEntity.generateFullName();
        }
        return colleagueEntity;
    }

    /**
     * Convert ColleagueEntity to ContactEntity.
     *
     * @param list data.
     * @return ContactEntity List.
     */
    public static List<ContactEntity> convertColleague(List<ColleagueEntity> list) {
        List<ContactEntity> result = null;

        // Same contract as the list form of convertContact: null for null or empty input, one
        // entry per element otherwise.
        if (list != null && !list.isEmpty()) {
            result = new ArrayList<>();
            for (ColleagueEntity entity : list) {
                ContactEntity contactEntity = convertColleague(entity);
                result.add(contactEntity);
            }
        }
        return result;
    }

    /**
     * Only convert short info.
     *
     * @param coll ColleagueEntity.
     * @return ContactEntity
     */
    public static ContactEntity convertColleague(ColleagueEntity coll) {
        ContactEntity contactEntity = new ContactEntity();
        // A null colleague yields a new ContactEntity with no fields copied and generateNickName
        // not called.
        if (coll != null) {
            contactEntity.contactsId = coll.account;
            contactEntity.employeeId = coll.employeeId;
            contactEntity.iconUrl = coll.iconUrl;
            contactEntity.name = coll.name;
            contactEntity.nameSpelling = coll.nameSpelling;
            contactEntity.fullName = coll.fullName;
            contactEntity.departmentCode = coll.departmentCode;
            contactEntity.department = coll.department;
            contactEntity.primaryDepartment = coll.primaryDepartment;
            contactEntity.primaryAndLastdeptname = coll.primaryAndLastdeptname;
            contactEntity.sortLetterName = coll.sortLetterName;
            contactEntity.generateNickName();
        }
        return contactEntity;
    }
}
