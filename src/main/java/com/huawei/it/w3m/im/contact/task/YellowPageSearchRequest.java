/*
 * Builds and parses a paged contact search against the proxy's person servlet. getSearchParams
 * assembles the query map, including a fixed page size of 20. The constructor sets the request
 * URL. parseJsonObjectRequestResult turns the JSON reply into ContactEntity objects: it stores the
 * page count derived from totalNum, then passes the members array to parsePersonsList. That method
 * calls parsePerson for each element, and parsePerson uses parsePhone for the phone fields.
 * totalPage changes only when a reply carries totalNum, so callers should read getTotalPage after
 * a result has been parsed.
 */
package com.huawei.it.w3m.im.contact.task;

import android.text.TextUtils;

import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人搜索请求
 */
public class YellowPageSearchRequest extends JsonObjectRequest<List<ContactEntity>> {
    /**
     * 一页的数量
     */
    private static final int PAGENUM = 20;

    /**
     * 总页数
     */
    private int totalPage = 0;

    /**
     * 构造一个请求
     *
     * @param method http请求方式
     * @param obj    用来表示此次请求区别于其他请求的对像
     */
    public YellowPageSearchRequest(int method, Object obj) {
        super(method, null, obj);
        // The parent is built with a null URL, and the real one is set here from the proxy
        // returned by MPUtils when the request is constructed.
        setRequestUrl(getRequestUrl());
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    @Override
    public List<ContactEntity> parseJsonObjectRequestResult(final JSONObject jsonObject) throws JSONException {
        // A null reply yields null rather than an empty list, so callers must null-check the
        // result.
        if (jsonObject == null) {
            return null;
        }

        try {
            List<ContactEntity> contactVOList = null;

            if (jsonObject.has("totalNum")) {
                // Going through toString accepts totalNum sent either as a JSON number or as a
                // numeric string, for example 45 or "45".
                int totalNum = Integer.parseInt(jsonObject.get("totalNum").toString());
                // Ceiling division by the page size: 45 gives 45/20 = 2 with remainder 5, so 3
                // pages; 40 gives exactly 2; 0 gives 0.
                int totalPage = totalNum % PAGENUM > 0 ? totalNum / PAGENUM + 1 : totalNum / PAGENUM;
                setTotalPage(totalPage);
            }

            // Without a members key the method returns null, even though totalPage may already
            // have been updated above.
            if (jsonObject.has("members")) {
                JSONArray jsonArray = jsonObject.getJSONArray("members");
                contactVOList = parsePersonsList(jsonArray);
            }
            return contactVOList;
        } catch (JSONException e) {
            // A malformed members value ends here; the page count set above is kept, but the
            // method returns null.
            LogTools.e(e);
        }
        return null;
    }

    /**
     * 解析联系人列表数据
     */
    private List<ContactEntity> parsePersonsList(JSONArray personsListArray) {
        // A null array gives null, while an empty array gives an empty list.
        if (personsListArray == null) {
            return null;
        }

        List<ContactEntity> personsList = new ArrayList<ContactEntity>();

        for (int i = 0; i < personsListArray.length(); i++) {
            // The try sits inside the loop, so one malformed element is logged and skipped and the
            // rest of the page is still parsed.
            try {
                JSONObject personObje = personsListArray.getJSONObject(i);

                // 解析一个联系人数据
                ContactEntity personVO = parsePerson(personObje);
                if (personVO != null) {
                    personsList.add(personVO);
                }
            } catch (JSONException e) {
                LogTools.e(e);
            }
        }

        return personsList;
    }

    /**
     * 解析一个联系人数据
     */
    private ContactEntity parsePerson(JSONObject jsonObject) {

        // The entity is created outside the try, so a JSONException part way through still returns
        // the fields filled so far.
        ContactEntity personVO = new ContactEntity();

        try {
            if (jsonObject != null) {
                if (jsonObject.has("employee_number")) {
                    personVO.employeeId = jsonObject.getString("employee_number");
                }

                if (jsonObject.has("person_notes_cn")) {
                    // The account id is built from the space-separated notes name. With an
                    // employee number it is the first letter of the first word plus that number,
                    // so "ab cd 123" with id "123" gives "a123". Without one it needs at least two
                    // words and uses the first letter plus the last word, so "ab cd x9" gives
                    // "ax9". Otherwise it stays empty. The result is lowercased with the default
                    // locale.
                    String[] strArray = jsonObject.getString("person_notes_cn").split(" ");
                    int nameLength = strArray.length;
                    String account = "";
                    if (!TextUtils.isEmpty(personVO.employeeId)) {
                        if (strArray[0].length() != 0) {
                            account = strArray[0].charAt(0) + personVO.employeeId;
                        }
                    } else {
                        if (strArray.length > 1) {
                            if (strArray[0].length() != 0) {
                                account = strArray[0].charAt(0) + strArray[nameLength - 1];
                            }
                        }
                    }
                    personVO.contactsId = account.toLowerCase(Locale.getDefault());
                    personVO.otherName = jsonObject.getString("person_notes_cn");
                }
                if (jsonObject.has("l1Dept")) {
                    personVO.primaryDepartment = jsonObject.getString("l1Dept");
                }
                if (jsonObject.has("dept")) {
                    personVO.department = jsonObject.getString("dept");
                }
                // The display name follows the app language: last_name for "zh" in any case,
                // pinyin_name for everything else.
                String lang = Commons.getLanguage();
                if ("zh".equalsIgnoreCase(lang)) {
                    if (jsonObject.has("last_name")) {
                        personVO.name = jsonObject.getString("last_name");
                    }
                } else {
                    if (jsonObject.has("pinyin_name")) {
                        personVO.name = jsonObject.getString("pinyin_name");
                    }
                }

                if (jsonObject.has("english_name")) {
                    personVO.notesName = jsonObject.getString("english_name");
                }

                // When person_notes_cn was absent, otherName falls back to the pinyin name
                // followed by a space and the employee id.
                if (TextUtils.isEmpty(personVO.otherName)) {
                    if (jsonObject.has("pinyin_name")) {
                        personVO.otherName = jsonObject.getString("pinyin_name") + " " + personVO.employeeId;
                    }
                }
                if (jsonObject.has("person_mobile_code_all")) {
                    List<String> mobiles = parsePhone(jsonObject.getString("person_mobile_code_all"));
                    if (mobiles != null) {
                        personVO.generateMobilePhones(mobiles);
                    }
                }
                if (jsonObject.has("person_phone_code_all")) {
                    List<String> telephones = parsePhone(jsonObject.getString("person_phone_code_all"));
                    if (telephones != null) {
                        personVO.generateTelePhones(telephones);
                    }
                }
                // An icon URL is generated only when an employee number was parsed.
                if (!TextUtils.isEmpty(personVO.employeeId)) {
                    // 生成iconUrl
                    personVO.generateIconUrl();
                }
            }

            // These derived fields run after all raw fields are set, and they also run when
            // jsonObject was null, on an empty entity.
            personVO.generateNickName();
            personVO.getPrimaryAndLastDeptName();
        } catch (JSONException e) {
            LogTools.e("W3sYellowPageSearchRequest", e);
        }
        return personVO;
    }

    /**
     * 解析电话
     */
    private List<String> parsePhone(String phone) {
        // A null or empty string returns null, which the callers treat as "no phones" and skip.
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        // Numbers are separated by "/", and only the first space-separated word of each piece is
        // kept, so "111 work/222 home" gives ["111", "222"].
        String[] array = phone.split("/");
        if (array.length > 0) {
            for (String subStr : array) {
                String[] words = subStr.split(" ");
                if (words.length > 0) {
                    result.add(words[0]);
                }
            }
        }
        return result;
    }

    /**
     * 构造搜索参数
     */
    public static HashMap<String, String> getSearchParams(String keywords, int currentPage, String dept) {
        // The size is PAGENUM, so the page count computed in parseJsonObjectRequestResult matches
        // the server's paging. The page number is passed through as given, and dept is added only
        // when non-empty.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "ISEARCH");
        params.put("lang", Commons.getLanguage());
        params.put("value", keywords);
        params.put("page", String.valueOf(currentPage));
        params.put("size", String.valueOf(PAGENUM));
        if (!TextUtils.isEmpty(dept)) {
            params.put("dept", dept);
        }
        return params;
    }

    public String getRequestUrl() {
        return MPUtils.getProxy() + "/m/Service/PersonServlet?";
    }
}
