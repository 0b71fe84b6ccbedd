/*
 * Parses the reply of a news permission query into a NewsPermissionEntity, turning the "isComment"
 * and "result" fields into booleans and copying "message".
 */
package com.huawei.it.w3m.im.subscription.task;

import com.huawei.it.w3m.im.subscription.entity.NewsPermissionEntity;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.LogTools;

import org.json.JSONException;
import org.json.JSONObject;

public class W3PubNewsPermissionTask extends JsonObjectRequest<NewsPermissionEntity> {

    private final String TAG = W3PubNewsPermissionTask.class.getSimpleName();
    
    public W3PubNewsPermissionTask(String url, Object params) {
        super(0, url, params);
        setRequestContentTypeJson();
    }

    @Override
    public NewsPermissionEntity parseJsonObjectRequestResult(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        NewsPermissionEntity entity = new NewsPermissionEntity();

        try {
			
        	// Only the exact string "1" enables comments; a missing field or any other value
        	// disables them.
        	if (jsonObject.has("isComment")) {
				String strIsComment = jsonObject.getString("isComment");
				if ("1".equals(strIsComment)) {
					entity.setComment(true);
				} else {
					entity.setComment(false);
				}
			} else {
				entity.setComment(false);
			}
        	
        	// Only the exact string "success" grants viewing; a missing field or any other value
        	// denies it.
        	if (jsonObject.has("result")) {
				String strResult = jsonObject.getString("result");
				if ("success".equals(strResult)) {
					entity.setCanLook(true);
				} else {
					entity.setCanLook(false);
				}
			} else {
				entity.setCanLook(false);
			}
        	
        	// getString throws when "message" is missing; the catch keeps the entity with both
        	// flags already set and no message.
        	entity.setMessage(jsonObject.getString("message"));
            
        } catch (JSONException e) {
        	LogTools.e(TAG, e.getMessage());
        }

        return entity;
    }
}
