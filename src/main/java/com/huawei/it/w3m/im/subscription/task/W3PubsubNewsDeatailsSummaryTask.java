/*
 * Requests a news article's summary and parses the reply into a DocSummaryEntity holding the
 * comment count, the like count and whether the user has liked it.
 */
package com.huawei.it.w3m.im.subscription.task;

import com.huawei.it.w3m.im.subscription.entity.DocSummaryEntity;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.LogTools;

import org.json.JSONException;
import org.json.JSONObject;

public class W3PubsubNewsDeatailsSummaryTask extends JsonObjectRequest<DocSummaryEntity> {
    
    private final String TAG = W3PubsubNewsDeatailsSummaryTask.class.getSimpleName();
    
    public W3PubsubNewsDeatailsSummaryTask(String url, Object params) {
        // Unlike the other tasks, this one passes 1 as the first argument and sets no JSON content
        // type.
        super(1, url, params);
    }

    @Override
    public DocSummaryEntity parseJsonObjectRequestResult(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        DocSummaryEntity entity = new DocSummaryEntity();

        try {
            // getInt throws when a field is missing or not numeric; the catch then returns the
            // entity with only the fields read so far set.
            int commentCount = jsonObject.getInt("commentCount");
            entity.setCommentCount(commentCount);
            
            int likeCount = jsonObject.getInt("likeCount");
            entity.setLikeCount(likeCount);
            
            int isPraised = jsonObject.getInt("like");
            // Only 1 counts as liked; for example 0 or 2 leaves praised false.
            if (isPraised == 1) {
                entity.setPraised(true);
            } else {
                entity.setPraised(false);
            }
            
        } catch (JSONException e) {
        	LogTools.e(TAG, e.getMessage());
        }

        return entity;
    }
}
