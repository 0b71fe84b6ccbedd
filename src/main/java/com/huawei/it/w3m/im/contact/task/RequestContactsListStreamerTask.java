/*
 * Sends a list of contacts together with the request language, and reads back an integer batchId
 * of the kind that RequestContactsListTask takes. The constructor sets the URL, body and content
 * type. parseJsonObjectRequestResult turns every reply it cannot read into RESULT_CODE_ERROR.
 */
package com.huawei.it.w3m.im.contact.task;

import android.content.Context;

import com.huawei.it.w3m.im.commom.util.RLUtility;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.MPUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestContactsListStreamerTask extends JsonObjectRequest<Integer>
{

    /** 结果异常 **/
    public static final int RESULT_CODE_ERROR = -1;
    

    /**
     * @param context
     * @param contacts
     */
    public RequestContactsListStreamerTask(Context context, String contacts)
    {
        super(0, null, null);
        String requestUrl = MPUtils.getProxy()
                + "/m/Service/MEAPRESTServlet?service=mcontact&"
                + "services/userbehavior/employeeInfoService/findBatchHWUserList";
        setRequestUrl(requestUrl);
        setParams(getRequestParams(context, contacts));
        setRequestContentTypeJson();
    }
    
    /**
     * contacts is sent as one string value, not as a JSON array; its format is up to the caller.
     */
    public String getRequestParams(Context context, String contacts)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("language", RLUtility.getRequestLang(context));
            jsonObject.put("contacts", contacts);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject.toString().trim();
    }
    
    /** {@inheritDoc} */
    @Override
    public Integer parseJsonObjectRequestResult(JSONObject commonResult) throws JSONException
    {
        // Example: a reply {"batchId":"42"} gives 42; {"batchId":"abc"} raises
        // NumberFormatException, which is printed, and gives -1; a reply without the key also
        // gives -1.
        Integer batchId = RESULT_CODE_ERROR;

        if (commonResult == null)
        {
            return batchId;
        }
        else
        {
            try
            {
                // 有返回batchId
                if (commonResult.has("batchId"))
                {
                    String result = commonResult.getString("batchId");
                    batchId = Integer.parseInt(result);
                    return batchId;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();

            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }

        return batchId;
    }

}
