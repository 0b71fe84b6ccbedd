/*
 * Requests the hotline country and city list in the app's request language, and returns the
 * reply's "list" value as a string, leaving its parsing to the caller.
 */
package com.huawei.it.w3m.im.contact.task;

import android.content.Context;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.RLUtility;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.MPUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>功能描述：</p> 请求热线国家和地区列表。
 */
public class RequestHotlineLoactionTask extends Request<String>
{

    public RequestHotlineLoactionTask()
    {
        super(0, null, null);

        setRequestUrl(getRequestUrls());
        // Uses the application context, so no caller context is needed to build this request.
        setParams(getRequestParams(W3mApp.getInstance().getApplicationContext()));
        setRequestContentTypeJson();
    }

    public String getRequestUrls()
    {

        return MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?service=mcontact&"
                + "services/userbehavior/countryCityService/findCityCountry";
    }

    public String getRequestParams(Context context)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // A JSONException here is swallowed, and the body is then sent without the language.
            jsonObject.put("language", RLUtility.getRequestLang(context));
        }
        catch (JSONException e)
        {
        }

        return jsonObject.toString().trim();
    }

    /** {@inheritDoc} */
    @Override
    public String parseRequestResult(MPHttpResult httpResult) throws MPBusinessException
    {
        // Stays null when httpResult is null, when its body is not a JSON object, or when the
        // object has no "list" key; a JSONException is printed, not thrown.
        String result = null;
        if (httpResult != null)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(httpResult.getResult());
                if (jsonObject.has("list"))
                {
                    result = jsonObject.getString("list");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

}
