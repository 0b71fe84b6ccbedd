/*
 * Holds one hotline support record as a row of table t_hotline, with each field mapped to a column
 * through @Column and the column names repeated as string constants for queries. Records arrive in
 * two ways. fromJson rebuilds an entity from the JSON form that toJson produces. parseData copies
 * fields from a server JSONObject whose keys differ from the field names. parseContactPhones later
 * splits the stored phone string into single numbers.
 */
package com.huawei.it.w3m.im.contact.entity;

import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.entity.BaseEntity;
import com.huawei.it.w3m.im.commom.util.LanguageUtil;
import com.huawei.it.w3m.im.commom.util.RLUtility;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *<企业热线实体bean>
 */
public class HotlineEntity extends BaseEntity{
    
    private static final long serialVersionUID = 6481024631840312949L;
    
    /**
     * Values expected in hotlineCallType. parseData copies the integer callType key unchanged, so
     * nothing limits the field to these three.
     */
    public static final int CALL_TYPE_NORMAL = 1;
    public static final int CALL_TYPE_BUSINESS = 2; 
    public static final int CALL_TYPE_OFFICE = 3;

    /*邮件地址*/
    @Column(column = "hotline_email")
    public String hotlineEmail;
    
    /*热线号码,多个以分号分隔*/
    @Column(column = "hotline_contact_phones")
    public String hotlineContactPhones;
    
    /*描述*/
    @Column(column = "hotline_description")
    public String hotlineDescription;
    
    /*记录状态*/
    @Column(column = "hotline_status")
    public String hotlineStatus;
    
    /*地址*/
    @Column(column = "hotline_service_address")
    public String hotlineServiceAddress;
    
    /*支持机构*/
    @Column(column = "hotline_name")
    public String hotlineName;
    
    /*创建时间*/
    @Column(column = "hotline_create_time")
    public String hotlineCreateTime;
    
    /*是否置顶*/
    @Column(column = "hotline_is_top")
    public boolean hotlineIsTop;
    
    /*服务时间*/
    @Column(column = "hotline_service_hours")
    public String hotlineServiceHours;

    @Column(column = "remark_info")
    public String remarkInfo;
    
    /*热线图标地址*/
    @Column(column = "hotline_icon_url")
    public String hotlineIconUrl;
    
    /*呼入热线ID*/
    @Column(column = "hotline_id")
    public String hotlineId;
    
    /*传真*/
    @Column(column = "hotline_fax")
    public String hotlineFax;
    
    /*区域代码*/
    @Column(column = "hotline_region_code")
    public String hotlineRegionCode;
    
    /*所属地*/
    @Column(column = "hotline_region_name")
    public String hotlineRegionName;
    
    /*代表处代码*/
    @Column(column = "hotline_repoffice_code")
    public String hotlineRepofficeCode;
    
    /*代表处名称*/
    @Column(column = "hotline_repoffice_name")
    public String hotlineRepofficeName;
    
    /*Office代码*/
    @Column(column = "hotline_office_code")
    public String hotlineOfficeCode;
    
    /*Office名称*/
    @Column(column = "hotline_office_name")
    public String hotlineOfficeName;
    
    /*城市名称*/
    @Column(column = "hotline_city")
    public String hotlineCity;
    
    /*呼叫类型:见CALL_TYPE_*常量*/
    @Column(column = "hotline_call_type")
    public int hotlineCallType;
    
    /*联系人*/
    @Column(column = "hotline_charge_person")
    public String hotlineChargePerson;
    
    /*网址*/
    @Column(column = "hotline_web_url")
    public String hotlineWebUrl;
    
    @Column(column = "hotline_all_spelling")
    public String hotlineAllSpelling;
    
    @Column(column = "hotline_letter_index")
    public int hotlineLetterIndex;
    
    public static final String TABLE_NAME = "t_hotline";
    public static final String HOTLINE_EMAIL = "hotline_email";
    public static final String HOTLINE_CONTACT_PHONES = "hotline_contact_phones";
    public static final String HOTLINE_DESCRIPTION = "hotline_description";
    public static final String HOTLINE_STATUS = "hotline_status";
    public static final String HOTLINE_SERVICE_ADDRESS = "hotline_service_address";
    public static final String HOTLINE_NAME = "hotline_name";
    public static final String HOTLINE_CREATE_TIME = "hotline_create_time";
    public static final String HOTLINE_IS_TOP = "hotline_is_top";
    public static final String HOTLINE_SERVICE_HOURS = "hotline_service_hours";
    public static final String REMARK_INFO = "remark_info";
    public static final String HOTLINE_ICON_URL = "hotline_icon_url";
    public static final String HOTLINE_FAX = "hotline_fax";
    public static final String HOTLINE_ID = "hotline_id";
    public static final String HOTLINE_REGION_CODE = "hotline_region_code";
    public static final String HOTLINE_REGION_NAME = "hotline_region_name";
    public static final String HOTLINE_REPOFFICE_CODE = "hotline_repoffice_code";
    public static final String HOTLINE_REPOFFICE_NAME = "hotline_repoffice_name";
    public static final String HOTLINE_OFFICE_CODE = "hotline_office_code";
    public static final String HOTLINE_OFFICE_NAME = "hotline_office_name";
    public static final String HOTLINE_CITY = "hotline_city";
    public static final String HOTLINE_CALL_TYPE = "hotline_call_type";
    public static final String HOTLINE_CHARGE_PERSON = "hotline_charge_person";
    public static final String HOTLINE_WEB_URL = "hotline_web_url";
    public static final String HOTLINE_ALL_SPELLING = "hotline_all_spelling";
    
    /*
    * 从json转bean
    */
    public static HotlineEntity fromJson(String json)
    {
        // Returns null for a null or empty string without calling the parser. Otherwise it returns
        // whatever JsonUtils produces, cast to this class.
        HotlineEntity response = null;
        if (!TextUtils.isEmpty(json))
        {
            response = (HotlineEntity)JsonUtils.parseJson2Object(json, HotlineEntity.class);
        }
        return response;
    }
    
    /**
     * Fills this instance in place from a server object and returns this, so it can be chained
     * after new HotlineEntity(). Each field is written only when its key is present, so absent
     * keys leave earlier values untouched. A null object changes nothing.
     */
    public HotlineEntity parseData(JSONObject data) {
    	try{
    		if(data != null)
    		{    			
    			if(data.has("serviceScope")){
    				hotlineDescription = RLUtility.checkStr(data.getString("serviceScope"));
    			}
    			if(data.has("serviceAddress")){
    				hotlineServiceAddress = RLUtility.checkStr(data.getString("serviceAddress"));
    			}
    			if(data.has("supportChannel")){
    				hotlineName = RLUtility.checkStr(data.getString("supportChannel"));
    			}
    			// isTop becomes true only when the checked text equals 1. Any other value, such as
    			// 0 or true, sets false.
    			if(data.has("isTop")){
    				String cTop = RLUtility.checkStr(data.getString("isTop"));
    				if("1".equals(cTop)){
    					hotlineIsTop = true;
    				}else{
    					hotlineIsTop = false;
    				}
    			}
    			if(data.has("createdDate")){
    				hotlineCreateTime = RLUtility.checkStr(data.getString("createdDate"));
    			}
    			if(data.has("serviceHours")){
    				hotlineServiceHours = RLUtility.checkStr(data.getString("serviceHours"));
    			}
    			if(data.has("remarkInfo")){
    				remarkInfo = RLUtility.checkStr(data.getString("remarkInfo"));
    			}
    			if(data.has("serviceCallId")){
    				hotlineId = RLUtility.checkStr(data.getString("serviceCallId"));
    			}
    			if(data.has("contactWebUrl")){
    				hotlineWebUrl = RLUtility.checkStr(data.getString("contactWebUrl"));
    			}
    			if(data.has("contactPhone")){
    				hotlineContactPhones = RLUtility.checkStr(data.getString("contactPhone"));
    			}
    			if(data.has("language")){
    				// languageType is not declared in this class, so it is inherited from the
    				// parent entity.
    				languageType = RLUtility.checkStr(data.getString("language"));
    			}
    			// This must stay after the serviceCallId read, because the icon URL ends with
    			// hotlineId. When that key is absent, the id left from before is used, or null,
    			// which Java string concatenation writes as the text null.
    			hotlineIconUrl = MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?service=mcontact&services/userbehavior/callLinePicDownLoad/downLoad?serviceCallId=" + hotlineId;
    			if(data.has("contactEmail")){
    				hotlineEmail = RLUtility.checkStr(data.getString("contactEmail"));
    			}
    			if(data.has("status")){
    				hotlineStatus = RLUtility.checkStr(data.getString("status"));
    			}
    			if(data.has("regionCode")){
    				hotlineRegionCode = RLUtility.checkStr(data.getString("regionCode"));
    			}
    			// The Chinese name is used only when it is present and the UI language is Chinese.
    			// Otherwise the English name is used if present, and with neither key the field
    			// keeps its old value. The rep office and office names below follow the same rule.
    			if(data.has("regionNameZh") && LanguageUtil.isChinese()){
    				hotlineRegionName = RLUtility.checkStr(data.getString("regionNameZh"));
    			}else if(data.has("regionNameEn")){
    				hotlineRegionName = RLUtility.checkStr(data.getString("regionNameEn"));
    			}
    			if(data.has("repOfficeCode")){
    				hotlineRepofficeCode = RLUtility.checkStr(data.getString("repOfficeCode"));
    			}
    			if(data.has("repOfficeNameZh") && LanguageUtil.isChinese()){
    				hotlineRepofficeName = RLUtility.checkStr(data.getString("repOfficeNameZh"));
    			}else if(data.has("repOfficeNameEn")){
    				hotlineRepofficeName = RLUtility.checkStr(data.getString("repOfficeNameEn"));
    			}
    			if(data.has("officeCode")){
    				hotlineOfficeCode = RLUtility.checkStr(data.getString("officeCode"));
    			}
    			if(data.has("officeNameZh") && LanguageUtil.isChinese()){
    				hotlineOfficeName = RLUtility.checkStr(data.getString("officeNameZh"));
    			}else if(data.has("officeNameEn")){
    				hotlineOfficeName = RLUtility.checkStr(data.getString("officeNameEn"));
    			}
    			// getInt throws JSONException for a value that is not a number. The catch below
    			// then logs it and skips every field after this one, while fields already set stay
    			// filled.
    			if(data.has("callType")){
    				hotlineCallType = data.getInt("callType");
    			}
    			if(data.has("chargePersonView")){
    				hotlineChargePerson = RLUtility.checkStr(data.getString("chargePersonView"));
    			}
    			if(data.has("fax")){
    				hotlineFax = RLUtility.checkStr(data.getString("fax"));
    			}    			 			
    		}    		    					
    	}
    	catch(JSONException e)
    	{
    		// Errors are only logged, and the caller still gets this, possibly half filled.
    		LogTools.e(e);  
    	}
        return this;
    }
    
    /**
     * Splits hotlineContactPhones on semicolons after turning every comma into a semicolon, so
     * both separators work. For example, 123,456;789 gives [123, 456, 789]. Returns null when the
     * string is null or empty.
     */
    public List<String> parseContactPhones(){
        List<String> mContactPhoneList = null;
    	if(!TextUtils.isEmpty(hotlineContactPhones)){
    		// The replacement is written back to the field, so after the first call the stored
    		// value uses only semicolons.
    		if(hotlineContactPhones.contains(",")){
    			hotlineContactPhones = hotlineContactPhones.replaceAll(",", ";");
    		}
    		String[] phones = hotlineContactPhones.split(";");
            // Arrays.asList gives a fixed-size list backed by the split array, so callers cannot
            // add or remove numbers. An empty segment between two separators, as in 1;;2, comes
            // through as an empty string, while trailing empty segments are dropped by split.
            mContactPhoneList = Arrays.asList(phones);
            
    	}
    	return mContactPhoneList;
    }
    
    
    /*
     * 从bean转json
     */
    public String toJson()
    {
        // Serializes this object with JsonUtils; fromJson performs the reverse step.
        return JsonUtils.parseObject2Json(this);
    }
}
