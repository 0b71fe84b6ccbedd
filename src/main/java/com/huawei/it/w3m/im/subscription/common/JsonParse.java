/*
 * Turns JSON strings from the subscription server into UI entities: a bottom menu with optional
 * submenus, and chat list entries. jsonParseForChatList accepts either a wrapper object with a
 * "messages" array or a single message object, marks array items as history when the wrapper says
 * so, and passes each item as text to parser. parser fills one PubsubMessageEntity, removes an
 * earlier live entry with the same message id, and inserts the new entry at the front or back of
 * the caller's list depending on fnName. The caller's list is changed in place and returned; parse
 * errors are logged or printed and keep whatever was added before them.
 */
package com.huawei.it.w3m.im.subscription.common;

import android.util.Log;

import com.huawei.it.w3m.im.subscription.entity.BottomMenuBarEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: JsonParse
 */
public class JsonParse {
    private static final String TAG = JsonParse.class.getSimpleName();

    /**
     * Never returns null: null, blank or "null" input gives an empty list. For example [{"name":"
     * A ","cmd":"x"}] gives one entity with name "A", command "x" and no submenu list.
     */
    public static List<BottomMenuBarEntity> jsonParseForBottomMenu(String menuData) {

        Log.i(TAG + " #menuData# ", "#menuData# " + menuData);
        List<BottomMenuBarEntity> bottomMenuBarEntityList = new ArrayList<BottomMenuBarEntity>();


        // The text "null", after trimming, is treated the same as no data.
        if (menuData != null && !menuData.trim().equals("null") && menuData.trim().length() > 0) {

            try {
                // A JSONException on any element ends the loop; entities added before it stay in
                // the returned list and the failing one is dropped.
                JSONArray menuDataJsonArray = new JSONArray(menuData);
                for (int i = 0; i < menuDataJsonArray.length(); i++) {
                    BottomMenuBarEntity bottomMenuBarEntity = new BottomMenuBarEntity();
                    JSONObject menuDataJsonObject = menuDataJsonArray.getJSONObject(i);
                  
                    if (menuDataJsonObject.has("order")) {
                        // Android's getString coerces non-string values, so a numeric order is
                        // stored as its text.
                        String order = menuDataJsonObject.getString("order");
                        bottomMenuBarEntity.setOrder(order);
                       
                    }
                   
                    if (menuDataJsonObject.has("name")) {
                        String name = menuDataJsonObject.getString("name");
                        // Menu and submenu names are trimmed, commands are kept as sent.
                        bottomMenuBarEntity.setName(name.trim());
                      
                    }
                    
                    if (menuDataJsonObject.has("cmd")) {
                        String cmd = menuDataJsonObject.getString("cmd");
                        bottomMenuBarEntity.setCommond(cmd);
                      
                    }
                    
                    // The submenu list is set only when "children" is present; other entities keep
                    // their default value.
                    if (menuDataJsonObject.has("children")) {
                        List<BottomMenuBarEntity.SubMenu> subMenuList = new ArrayList<BottomMenuBarEntity.SubMenu>() ;
                        
                        JSONArray childrenJsonArray = menuDataJsonObject.getJSONArray("children");
                        for (int j = 0; j < childrenJsonArray.length(); j++) {
                            // SubMenu is an inner class, so each child is created on its parent
                            // entity.
                            BottomMenuBarEntity.SubMenu subBottomMenuBarEntity = bottomMenuBarEntity . new SubMenu(); ;

                            JSONObject childrenEachJsonObject = childrenJsonArray.getJSONObject(j);
                           if (childrenEachJsonObject.has("name")) {
                                String name = childrenEachJsonObject.getString("name");
                                name = name.trim();
                                subBottomMenuBarEntity.setName(name);
                            }
                          if (childrenEachJsonObject.has("cmd")) {
                                String cmd = childrenEachJsonObject.getString("cmd");
                                subBottomMenuBarEntity.setCommond(cmd);
                          }
                          subMenuList.add(subBottomMenuBarEntity);
                        }
                        bottomMenuBarEntity.setSubMenuList(subMenuList);
                    }
                    
                    // Added only after all its children parsed, so an entity whose children fail
                    // is not added.
                    bottomMenuBarEntityList.add(bottomMenuBarEntity);
                
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return bottomMenuBarEntityList;
    }


    /**
     * Null data returns the list unchanged; fnName is passed through to parser, where it picks the
     * insert position.
     */
    public static List<PubsubMessageEntity> jsonParseForChatList(String fnName,
            List<PubsubMessageEntity> pubsubMsgEntityList, String data) {

        if (data != null) {
            try {
                JSONObject rootObj = new JSONObject(data);

                String messageType = null;
                // The wrapper's messagesType applies to every item of its messages array.
                if (rootObj.has("messagesType")) {
                    messageType = rootObj.getString("messagesType");
                }

                if (rootObj.has("messages")) {

                    JSONArray mArr = rootObj.getJSONArray("messages");
                    for (int i = 0; i < mArr.length(); i++) {
                        JSONObject jobj = (JSONObject) mArr.get(i);
                        // The comparison is trimmed, so " history " also counts; the tag is copied
                        // into each item because parser sees only the item's own text.
                        if (messageType != null && "history".equals(messageType.trim())) {
                            jobj.put("messagesType", "history");
                        }

                        // parser returns the same list it was given, with at most one entry
                        // removed and one added per item. Since "insertToListViewHeader" puts each
                        // item at index 0, messages [A, B] end up as B, A at the front of the
                        // list.
                        pubsubMsgEntityList = parser(fnName, pubsubMsgEntityList, jobj.toString());
                    }

                }
                else {
                	// Without "messages" the whole root is one message, and its own messagesType,
                	// if any, is read by parser.
                	pubsubMsgEntityList = parser(fnName, pubsubMsgEntityList, rootObj.toString());
                }

            } catch (JSONException e) {
                // A JSONException here stops the remaining items; entries already inserted stay in
                // the list.
                LogTools.e(TAG, "#" + data + "# cannot be converted to JSONObject: " + e.getMessage());
            }
        }

        return pubsubMsgEntityList;

    }

    /**
     * Any exception, such as a non-numeric time, a bad URL escape, a non-integer ArticleCount or
     * an article without "item", is printed and the message is not added.
     */
    private static List<PubsubMessageEntity> parser(String fnName, List<PubsubMessageEntity> pubsubMsgEntityList, String data) {
        String suffixName = "";

        try {

            PubsubMessageEntity pubsubMessageEntity = new PubsubMessageEntity();
            List<PubsubMessageEntity.News> newsList = new ArrayList<PubsubMessageEntity.News>();

            JSONObject rootObj = new JSONObject(data);
            /************************************************* 公共属性部分 *************************/
            if (rootObj.has("Format")) {
                // Format is read before Title because Title appends it to the file name.
                suffixName = rootObj.getString("Format");
                pubsubMessageEntity.suffixName = (suffixName);
               

            }
            if (rootObj.has("Url")) {
                String url = rootObj.getString("Url");
                // URLDecoder turns "+" into a space and decodes %xx escapes as UTF-8; a malformed
                // escape throws IllegalArgumentException and drops the message.
                url = URLDecoder.decode(url, "utf-8");
                pubsubMessageEntity.url = (url);
              
            }

            if (rootObj.has("docId")) {
                String docId = rootObj.getString("docId");
                pubsubMessageEntity.docId = (docId);
               
            }
            if (rootObj.has("loadState")) {
                String loadState = rootObj.getString("loadState");
                pubsubMessageEntity.loadState = (loadState);
               
            }

            if (rootObj.has("Title")) {
                String title = rootObj.getString("Title");
                // For example Title "report" with Format "pdf" gives fileName "report.pdf"; a
                // blank or missing Format leaves the title unchanged.
                if (suffixName.trim().length() > 0) {
                    title = title + "." + suffixName;
                }
                pubsubMessageEntity.fileName = (title);
               
            }

            if (rootObj.has("PicUrl")) {
                String picUrl = rootObj.getString("PicUrl");
                picUrl = URLDecoder.decode(picUrl, "utf-8");
                pubsubMessageEntity.picUrl = (picUrl);
               
            }

            if (rootObj.has("sendState")) {
                String sendState = rootObj.getString("sendState");
                pubsubMessageEntity.sendState = (sendState);
                
            }
			
            // Only "history", after trimming, marks the message as history; any other value or a
            // missing key means a live message.
            if (rootObj.has("messagesType")) {
                String messageType = rootObj.getString("messagesType");
                if (messageType != null && "history".equals(messageType.trim())) {
                    pubsubMessageEntity.isHistory = (true);
                } else {
                    pubsubMessageEntity.isHistory = (false);
                }
            } else {
            	pubsubMessageEntity.isHistory = (false);
            }

            // History items take their id from "MsgId", live ones from "id"; the duplicate check
            // below compares these ids.
            if(pubsubMessageEntity.isHistory){
            	if (rootObj.has("MsgId")) {
                    String msgId = rootObj.getString("MsgId");
                    pubsubMessageEntity.msgId = (msgId);
                   
                }
            }else{
            	 if (rootObj.has("id")) {
                     String msgId = rootObj.getString("id");
                     pubsubMessageEntity.msgId = (msgId);
                    
                 }
            }

            String language = Commons.getLanguage();
            // isCn picks a pattern with Chinese month and day characters, otherwise "MM-dd HH:mm";
            // both format in the default locale and time zone.
            Boolean isCn = java.util.Locale.CHINESE.getLanguage().equalsIgnoreCase(language);

            if (rootObj.has("time")) {
                String time = rootObj.getString("time");
                // sourceTime keeps the raw epoch-millisecond text and time gets the formatted
                // form; a non-numeric value throws and drops the message.
                if ( time != null && time.trim().length() > 0) {
                	pubsubMessageEntity.sourceTime = (time);
                    Date d = new Date(Long.parseLong(time));
                    SimpleDateFormat sdf = isCn ? new SimpleDateFormat("MM月dd日  HH:mm", Locale.getDefault())
                            : new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                    time = sdf.format(d);
                    pubsubMessageEntity.time = (time);
                   
                }
                // offlinetime is read only when "time" exists and then replaces the formatted
                // time, while sourceTime keeps the "time" value.
                if (rootObj.has("offlinetime")) {
                    String offlinetime = rootObj.getString("offlinetime");
                    Date d = new Date(Long.parseLong(offlinetime));
                    SimpleDateFormat sdf = isCn ? new SimpleDateFormat("MM月dd日  HH:mm", Locale.getDefault())
                            : new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                    time = sdf.format(d);
                    pubsubMessageEntity.time = (time);
                   
                }
            }
            if (rootObj.has("CreateTime")) {
                String createTime = rootObj.getString("CreateTime");
                // CreateTime is also epoch milliseconds, formatted the same way into createTime.
                Date d = new Date(Long.parseLong(createTime));
                SimpleDateFormat sdf = isCn ? new SimpleDateFormat("MM月dd日  HH:mm", Locale.getDefault())
                        : new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                createTime = sdf.format(d);
                pubsubMessageEntity.createTime = (createTime);
               
            }

            if (rootObj.has("Length")) {
                String length = rootObj.getString("Length");
                pubsubMessageEntity.length = (length);
               
            }


            /************************************************* 语音留言部分 *************************/
            if (rootObj.has("MediaUrl")) {
                String mediaUrl = rootObj.getString("MediaUrl");
                mediaUrl = URLDecoder.decode(mediaUrl, "utf-8");
                pubsubMessageEntity.mediaUrl = (mediaUrl);
               
            }

            /***************************************** 新闻部分 *************************************/

            if (rootObj.has("MsgType")) {
                String msgType = rootObj.getString("MsgType");
                pubsubMessageEntity.msgType = (msgType);
                
            }
            if (rootObj.has("contentType")) {
                String contentType = rootObj.getString("contentType");
                pubsubMessageEntity.contentType = (contentType);
               
            }

            if (rootObj.has("msgSender")) {
                String msgSender = rootObj.getString("msgSender");
                pubsubMessageEntity.msgSender = (msgSender);
               
            }

            if (rootObj.has("Content")) {
                String content = rootObj.getString("Content");

                // Entities are decoded only when &lt; or &gt; occurs, so a text with only &nbsp;
                // keeps it. For example, "a&lt;b&nbsp;c" becomes "a<b c".
                if (content.contains("&gt;")|| content.contains("&lt;")) {

                    // Each replacement trims the result, so an &nbsp; at either end becomes a
                    // space that is then trimmed away.
                    content = content.replaceAll("&lt;", "<").trim();
                    content = content.replaceAll("&gt;", ">").trim();
                    if (content.contains("&nbsp;")) {
                        content = content.replaceAll("&nbsp;", " ").trim();
                    }

                }

                // Whitespace-only content leaves text unset; otherwise the trimmed text is stored.
                if (content.trim().length() > 0) {
                	pubsubMessageEntity.text = (content.trim());
                   
                }
            }
            if (rootObj.has("HxBizCode")) {
                String hxBizCode = rootObj.getString("HxBizCode");
                pubsubMessageEntity.hxBizCode = (hxBizCode);
                
            }
            if (rootObj.has("TemplateType")) {
                String templateType = rootObj.getString("TemplateType");
                pubsubMessageEntity.templateType = (templateType);
               
            }
            if (rootObj.has("LayoutType")) {
                String layoutType = rootObj.getString("LayoutType");
                pubsubMessageEntity.layoutType = (layoutType);
               
            }
            if (rootObj.has("ArticleCount")) {
                // getInt throws on a non-numeric value, which drops the whole message.
                int articleCount = rootObj.getInt("ArticleCount");
                pubsubMessageEntity.articleCount = (articleCount);
               
            }

            if (rootObj.has("Articles")) {

                // Articles is read as text and parsed again, which on Android works both for a
                // JSON array and for a string holding one.
                String articles = rootObj.getString("Articles");

                if (articles != null) {
                    JSONArray ArticlesArr = new JSONArray(articles);
                    newsList.clear();

                    for (int j = 0; j < ArticlesArr.length(); j++) {
                        PubsubMessageEntity.News newsEntity = pubsubMessageEntity  . new News();
                        JSONObject jobj = (JSONObject) ArticlesArr.get(j);

                        if (jobj.has("itemId")) {
                            String newsid = jobj.getString("itemId");
                            newsEntity.newsId = (newsid);
                           
                        }

                        // Every article must have an "item" object; one without it throws and the
                        // whole message is dropped.
                        JSONObject itemObj = jobj.getJSONObject("item");

                        if (itemObj.has("Title")) {
                            String newsTitle = itemObj.getString("Title");
                            newsEntity.newsTitle = (newsTitle);
                          
                        }

                        if (itemObj.has("isComment")) {
                            String isComment = itemObj.getString("isComment");
                            newsEntity.isComment = (isComment);
                           
                        }

                        if (itemObj.has("Description")) {
                            String description = itemObj.getString("Description");
                            newsEntity.description = (description);
                          
                        }
                        if (itemObj.has("PicUrl")) {
                            String newsPicUrl = itemObj.getString("PicUrl");
                            // Article picture URL and link are URL-decoded like the top-level
                            // URLs; the link is stored as href.
                            newsPicUrl = URLDecoder.decode(newsPicUrl, "utf-8");
                            newsEntity.newsPicUrl = (newsPicUrl);
                           
                        }
                        if (itemObj.has("PicLink")) {
                            String picLink = itemObj.getString("PicLink");
                            picLink = URLDecoder.decode(picLink, "utf-8");
                            newsEntity.href = (picLink);
                          
                        }
                        newsList.add(newsEntity);
                    }
                    // newsList is set only when Articles is present.
                    pubsubMessageEntity.newsList = (newsList);
                   
                }
            }

            // serverData is built from a fresh parse of the input text, not from the entity
            // fields.
            JSONObject jsData = new JSONObject(data);
            if (!pubsubMessageEntity.isHistory) {
                // 清除后台推送时重复的消息
                String msgid = pubsubMessageEntity.msgId;
                // For live messages, the first earlier entry with the same msgId is removed so the
                // new entry takes its place; entries without an id never match.
                for (int i = 0; i < pubsubMsgEntityList.size(); i++) {
                    PubsubMessageEntity entry = pubsubMsgEntityList.get(i);
                    if (entry.msgId != null && entry.msgId.equals(msgid)) {
                    	pubsubMsgEntityList.remove(i);
                        break;
                    }
                }
            } else {
                // On Android, put with a null value removes the key, so the serverData of a
                // history message has no contentType or messagesType.
                jsData.put("contentType", null);
                jsData.put("messagesType", null);
            }
           pubsubMessageEntity.serverData = jsData.toString();

            // "reloadListViewData" and "insertToListViewHeader" insert at index 0 and
            // "insertToListViewFooter" appends; any other name adds nothing, and a null fnName
            // throws into the catch below.
            if (fnName.equals("reloadListViewData")) {
            	pubsubMsgEntityList.add(0, pubsubMessageEntity);
            } else if (fnName.equals("insertToListViewHeader")) {
            	pubsubMsgEntityList.add(0, pubsubMessageEntity);
            } else if (fnName.equals("insertToListViewFooter")) {
            	pubsubMsgEntityList.add(pubsubMessageEntity);
            }
          

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pubsubMsgEntityList;
    }

  
}
