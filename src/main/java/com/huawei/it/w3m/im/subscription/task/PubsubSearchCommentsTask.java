/*
 * Fetches one page of comments for a document and maps it to a PubsubCommentsAndCountEntity
 * holding the comments, the total count and a last-page flag. The URL asks for 10 comments and may
 * carry a maxDate bound. The response must be an object with content and totalElements.
 */
package com.huawei.it.w3m.im.subscription.task;

import android.content.Context;

import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.entity.PubsubCommentEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubCommentsAndCountEntity;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 订阅号搜索评论列表
 *
 */
public class PubsubSearchCommentsTask extends JsonObjectRequest<PubsubCommentsAndCountEntity>{

    /**
     * JSON keys; CONTENT names both the page's comment array and each comment's text.
     */
    private final String CONTENT = "content";
    private final String ID = "id";
    private final String GOOD_COUNT = "goodCount";
    private final String STATUS = "status";
    private final String USERNAME = "userName";
    private final String DOCID = "docId";
    private final String FROM = "from";
    private final String DATE = "date";
    private final String EMPLOYEE_NUMBER = "employeeNumber";
    private final String URL = "url";
    private final String TOTAL_ELEMENTS = "totalElements";

    /**
     * Pass -1 as maxDate to omit that parameter from the URL.
     */
    public PubsubSearchCommentsTask(Object seq, String md5DocId,
            long maxDate, Context context) {
        super(1, getRequestUrl(context, md5DocId, maxDate), seq);
    }

    @Override
    public PubsubCommentsAndCountEntity parseJsonObjectRequestResult(
            JSONObject jsonResult) throws JSONException {
        // Both the content array and totalElements must be present; otherwise the result is null
        // rather than an empty entity.
        if(null == jsonResult || !jsonResult.has(CONTENT) || !jsonResult.has(TOTAL_ELEMENTS)){
            return null;
        }else{
            return getCommentsAndCount(jsonResult);
        }
    }

    /**
     * count and isLastPage are set before the array is read, so a JSONException while reading it
     * still returns them. pubsubComments, though, is assigned only after the loop and otherwise
     * stays at the entity's default, so one bad comment discards the whole page.
     */
    private PubsubCommentsAndCountEntity getCommentsAndCount(JSONObject jsonResult) {
        List<PubsubCommentEntity> comments = new ArrayList<PubsubCommentEntity>();
        PubsubCommentsAndCountEntity commentsAndCount = new PubsubCommentsAndCountEntity();
        try {
            int totalCount = jsonResult.optInt(TOTAL_ELEMENTS);
            commentsAndCount.count = totalCount;
            // lastPage takes priority over last; with neither, isLastPage keeps its default.
            if (jsonResult.has("lastPage")) {
                commentsAndCount.isLastPage= jsonResult.optBoolean("lastPage");
            } else if (jsonResult.has("last")) {
                commentsAndCount.isLastPage = jsonResult.optBoolean("last");
            }

            JSONArray jsonArray = jsonResult.getJSONArray(CONTENT);
            for (int i = 0;i<jsonArray.length();i++) {
                PubsubCommentEntity comment = new PubsubCommentEntity();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if(jsonObject.has(CONTENT)){
                    comment.content = jsonObject.getString(CONTENT);
                }
                if(jsonObject.has(ID)){
                    comment.id = jsonObject.getString(ID);
                }
                if(jsonObject.has(GOOD_COUNT)){
                    comment.goodCount = jsonObject.getString(GOOD_COUNT);
                }
                if(jsonObject.has(STATUS)){
                    comment.status = jsonObject.getString(STATUS);
                }
                if(jsonObject.has(USERNAME)){
                    comment.userName= jsonObject.getString(USERNAME);
                }
                if(jsonObject.has(DOCID)){
                    comment.docId= jsonObject.getString(DOCID);
                }
                if(jsonObject.has(FROM)){
                    comment.from= jsonObject.getString(FROM);
                }
                // date must be numeric; getLong throws otherwise, ending the parse as described
                // above.
                if(jsonObject.has(DATE)){
                    comment.date= jsonObject.getLong(DATE);
                }
                if(jsonObject.has(EMPLOYEE_NUMBER)){
                    comment.employeeNumber= jsonObject.getString(EMPLOYEE_NUMBER);
                }
                if(jsonObject.has(URL)){
                    comment.url= jsonObject.getString(URL);
                }
                
                comments.add(comment);
            }

            commentsAndCount.pubsubComments = comments;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return commentsAndCount;
    }

    /**
     * The page size is fixed at 10. For example, maxDate 5000 gives the base URL plus
     * "?size=10&maxDate=5000", while -1 gives just "?size=10".
     */
    public static String getRequestUrl(Context context, String md5DocId, long maxDate) {
        StringBuilder url = new StringBuilder(PubSubUtil.getSearchPubsubCommentUrl(context, md5DocId));
        url.append("?size=").append("10");

        if(-1L != maxDate) {
            url.append("&maxDate=").append(maxDate);
            return url.toString();
        } else {
            return url.toString();
        }
    }
}
