/*
 * Requests a list of department names and parses the "depts" array of the response into strings.
 */
package com.huawei.it.w3m.im.contact.task;

import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Department list request.
 *
 */
public class YellowPageDeptRequest extends Request<List<String>> {
	private final String TAG = YellowPageDeptRequest.class.getSimpleName();


	public YellowPageDeptRequest(Object params) {
		// Sends the given params to the PersonServlet path under the current proxy.
		super(0, MPUtils.getProxy() + "/m/Service/PersonServlet?", params);
	}

	/**
	 * Parses the department list.
	 */
	@Override
	public List<String> parseRequestResult(MPHttpResult httpResult) throws MPBusinessException {

		List<String> departments = new ArrayList<>();
		try {
			// Invalid JSON is caught below and logged, so the caller gets an empty list instead of
			// an exception.
			JSONObject jsonObject = new JSONObject(httpResult.getResult().toString());

			// A response without a "depts" key also yields an empty list. Each array element is
			// cast to String and kept in order.
			if (jsonObject != null && jsonObject.has("depts")) {
				JSONArray array = jsonObject.getJSONArray("depts");
				departments = new ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					// Retrive elements in this json
					String role = (String) array.get(i);
					departments.add(role);
				}
			}
		} catch (JSONException e) {
			LogTools.e(TAG, e);
		}

		return departments;
	}
}
