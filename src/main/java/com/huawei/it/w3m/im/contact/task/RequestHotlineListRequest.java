/*
 * Syncs the hotlines for one country and city into the local hotline database. The constructor
 * builds a body whose lastUpdateDate is read from shared preferences only when the caller reports
 * local rows. parseRequestResult stores the server's "time" under the same user,country,city key,
 * parses "list" into HotlineEntity objects and hands them to executeLocalDataUpdate. The key
 * written by saveLocalUpdateDate must match the one read by getHotlineRequestParams. The result is
 * UPDATA_SUCCESS when at least one entity was parsed, otherwise NO_HOTlINE.
 */
package com.huawei.it.w3m.im.contact.task;

import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.contact.db.HotlineDBHelper;
import com.huawei.it.w3m.im.contact.entity.HotlineEntity;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热线列表更新
 *
 */
public class RequestHotlineListRequest extends Request<String>
{

    /** 更新成功的标识 **/
    private static final String UPDATA_SUCCESS = "update success";

    /** 无热线的标识 **/
    public static final String NO_HOTlINE = "no hotline";

    private HotlineDBHelper hotlineHelper = HotlineDBHelper.getInstance();

    /**
     * Empty by default, so a null argument becomes "" in both the body and the preference key; for
     * example, user u1 with a null country and city c gives the key u1,,c.
     */
    private String countryCode = "";

    private String cityCode = "";

    private SharedPreferencesUtils sp;
    
    /**
     * @param localSize
     * @param countryCode
     * @param cityCode
     */
    public RequestHotlineListRequest(final int localSize, final String countryCode, final String cityCode)
    {
        super(0, null, null);
        
        // 设置国家code和城市code
        if (countryCode != null)
        {
            this.countryCode = countryCode;
        }
        if (cityCode != null)
        {
            this.cityCode = cityCode;
        }
        
        // sp must be set before getHotlineRequestParams runs below, because that method reads the
        // saved time through it.
        sp = SharedPreferencesUtils.getInstance();

        String requestUrl = MPUtils.getProxy()
                + "/m/Service/MEAPRESTServlet?service=mcontact&"
                + "services/userbehavior/callLineService/findCallLinesNew";
        setRequestUrl(requestUrl);
        setParams(getHotlineRequestParams(localSize));
        setRequestContentTypeJson();
    }
    
    /** {@inheritDoc} */
    @Override
    public String parseRequestResult(MPHttpResult httpResult) throws MPBusinessException
    {
        // Starts as NO_HOTlINE, which is also what a null or empty body returns, and what
        // malformed JSON returns, since that exception is swallowed below.
        String commonResult = NO_HOTlINE;
        String lastUpdateDate;
        if (httpResult == null || TextUtils.isEmpty(httpResult.getResult()))
        {
            return commonResult;
        }
        try
        {
            JSONObject resultJsonObject = new JSONObject(httpResult.getResult());
            boolean isUpdate = false;

            // The time is saved before the list is read, so it is kept even if reading the list
            // later throws.
            if (resultJsonObject.has("time"))
            {
                lastUpdateDate = resultJsonObject.getString("time");
                if (!TextUtils.isEmpty(lastUpdateDate))
                {
                    saveLocalUpdateDate(lastUpdateDate);
                }
            }

            if (resultJsonObject.has("list"))
            {
                JSONArray jsonArray = resultJsonObject.getJSONArray("list");

                if (jsonArray != null && jsonArray.length() > 0)
                {
                    List<HotlineEntity> hotlineList = parseHotlineListData(jsonArray);

                    // isUpdate is set once any entity was parsed, even if none of them has a
                    // status that changes the database.
                    if (hotlineList != null && hotlineList.size() > 0)
                    {
                        // 判断操作
                        executeLocalDataUpdate(hotlineList);
                        isUpdate = true;
                    }
                }
            }

            if (isUpdate)
            {
                commonResult = UPDATA_SUCCESS;
            }

        }
        catch (JSONException e)
        {
        }

        return commonResult;
    }

    /**
     * <p>
     * 功能描述：执行本地更新操作
     * </p>
     */
    private void executeLocalDataUpdate(List<HotlineEntity> hotlineList)
    {
        if (hotlineList != null)
        {
            // Each hotline's hotlineCity becomes country,city, for example "c1,c2", or "c1," when
            // cityCode is empty. Status "0" deletes by hotlineId, "1" saves, and any other value
            // leaves the database unchanged.
            StringBuilder countryAndCityCode = new StringBuilder(countryCode);
            countryAndCityCode.append(",");
            if (!TextUtils.isEmpty(cityCode))
            {
                countryAndCityCode.append(cityCode);
            }
            for (HotlineEntity hotline : hotlineList)
            {
                hotline.hotlineCity = countryAndCityCode.toString();
                if ("0".equalsIgnoreCase(hotline.hotlineStatus))
                {
                    hotlineHelper.deleteByHotlineId(hotline.hotlineId);
                }
                else if ("1".equalsIgnoreCase(hotline.hotlineStatus))
                {
                    hotlineHelper.save(hotline);
                }
            }
        }
    }

    /**
     * <p>
     * 功能描述：解析热线数据
     * </p>
     * 
     * @param jsonArray
     * @return
     */
    private List<HotlineEntity> parseHotlineListData(JSONArray jsonArray)
    {

        // A JSONException on any element ends the loop, and the entities parsed so far are still
        // returned, so a bad element drops itself and every element after it.
        List<HotlineEntity> hotlineVOs = null;

        if (jsonArray != null)
        {
            try
            {
                hotlineVOs = new ArrayList<HotlineEntity>();
                for (int i = 0; i < jsonArray.length(); i++)
                {

                    // 解析热线VO
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HotlineEntity hotlineVO = parseHotline(jsonObject);
                    if (hotlineVO != null)
                    {
                        hotlineVOs.add(hotlineVO);
                    }
                }
            }
            catch (JSONException e)
            {
                LogTools.e(LOG_TAG, e);

            }
        }

        return hotlineVOs;
    }

    /**
     * <p>
     * 功能描述：解析一条热线数据
     * </p>
     * 
     * @param jsonObject
     * @return
     */
    private HotlineEntity parseHotline(JSONObject jsonObject)
    {
        HotlineEntity hotlineVO = null;

        if (jsonObject != null)
        {
            hotlineVO = new HotlineEntity();
            hotlineVO.parseData(jsonObject);
        }
        return hotlineVO;
    }

    /**
     * <p>
     * 功能描述：保存更新时间
     * </p>
     * 
     * @param time
     */
    private void saveLocalUpdateDate(String time)
    {
        // Two values are stored: the local clock time of this sync, and the server's time string
        // under the user,country,city key that getHotlineRequestParams later reads.
        sp.setHotLineUpdateTime(System.currentTimeMillis());
        sp.putString(Commons.getUserName() + "," + countryCode + "," + cityCode, time);
    }
    
    /**
     * 
     * <p>功能描述：热线页面列表刷新请求参数</p>
     * @param localSize 本地数据长度
     * @return
     */
    private String getHotlineRequestParams(final int localSize)
    {
        String userName = Commons.getUserName();
        String lastupdateDate = "";
        //如果本地缓存大于"0"
        if (localSize > 0)
        {
            // When localSize is zero or negative, an empty lastUpdateDate is sent even if a time
            // was stored earlier.
            lastupdateDate = sp.getString(userName + "," + countryCode + "," + cityCode);
        }
        
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("country", countryCode);
            jsonObject.put("city", cityCode);
            jsonObject.put("lastUpdateDate", lastupdateDate);
        }
        catch (JSONException e)
        {
            LogTools.e(LOG_TAG, e);
        }
        
        return jsonObject.toString();
    }
}
