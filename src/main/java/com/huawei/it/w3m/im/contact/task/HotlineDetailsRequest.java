/*
 * Builds a JSON request that looks up one hotline by its service call id, and turns the JSON reply
 * into a HotlineEntity. The constructor sets the URL, body and content type before the request is
 * sent.
 */
package com.huawei.it.w3m.im.contact.task;

import com.huawei.it.w3m.im.contact.entity.HotlineEntity;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.MPUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HotlineDetailsRequest extends JsonObjectRequest<HotlineEntity> {

	/**
	 * @param serviceCallId
	 */
	public HotlineDetailsRequest(String serviceCallId) {
		super(0, null, null);
        setRequestUrl(getRequestUrl());
        setParams(getParams(serviceCallId));
        setRequestContentTypeJson();
	}

	/**
	 * The body carries the id and the current language; a JSONException is printed and the object
	 * built so far is still sent, so a field may be missing.
	 */
	private String getParams(String serviceCallId){
	    JSONObject jsonObject = new JSONObject();
	    try {
	        jsonObject.put("serviceCallId", serviceCallId);
            jsonObject.put("language", Commons.getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
	    
	    return jsonObject.toString();
	}
	
	public String getRequestUrl() {
		
		return MPUtils.getProxy()
                + "/m/Service/MEAPRESTServlet?service=mcontact&"
                + "services/userbehavior/callLineService/findCallLine";
	}

	/** {@inheritDoc} */
	@Override
	public HotlineEntity parseJsonObjectRequestResult(JSONObject commonResult)
			throws JSONException {
		HotlineEntity hotlineVO = null;
		
		// A null reply gives null rather than an empty entity, so callers must check for it.
		if(commonResult == null){
			return hotlineVO;
		}else{
			hotlineVO = new HotlineEntity();
			hotlineVO.parseData(commonResult);
			
			return hotlineVO;
		}
	}
	
}
