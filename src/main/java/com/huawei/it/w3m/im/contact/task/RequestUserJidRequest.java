package com.huawei.it.w3m.im.contact.task;

import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.MPUtils;

/**
 * Sends a request to a URL chosen by the caller and returns the raw reply body unparsed.
 * getIsIMUrl builds such a URL for one account under the proxy's route path.
 */
public class RequestUserJidRequest extends Request<String>
{
    public RequestUserJidRequest(String url)
    {
        super(1, url, null);
        setRequestContentTypeJson();
    }
    
    /** {@inheritDoc} */
    @Override
    public String parseRequestResult(MPHttpResult httpResult) throws MPBusinessException
    {
        return httpResult.getResult();
    }
    
    public static String getIsIMUrl(String account){
    	
		// The account is appended as it is, with no encoding, so it must already be valid inside a
		// URL path.
		return MPUtils.getProxy()
											+ "/m/Service/MEAPRESTServlet?service=mchat_service&"
											+ "prest/users/route/"
											+ account;
    }
}
