/*
 * Push notification payload that can be filled from a raw JSON object or from a `W3PushMessage`,
 * then passed between Android components as a `Parcelable`. Fields form a base group (ids, texts,
 * types, extras) and an optional group (`packageName`, `msgId`, `openType`, `customContent`). The
 * parcel carries the optional group only behind a 1/0 flag written after the extras map.
 * `writeToParcel` and `CREATOR` must therefore keep the same field order, or every later read
 * shifts.
 */
package com.huawei.it.w3m.im.commom.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import huawei.w3.push.model.W3PushMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage implements Parcelable
{
    /**
     * Defaults to 1 and stays there unless the source supplies a readable `messageType`.
     */
    private int messageType = 1;
    
    /**
     * Stays 0 unless the source supplies a readable `notificationType`.
     */
    private int notificationType = 0;
    
    private String appId;
    
    private String appName;
    
    private String title;
    
    private String description;
    
    private Map<String, String> extras;
    
    // Only filled when the message carries a msgId
    private String packageName;
    private String msgId;
    /**
     * Stays 0 unless the JSON payload has an integer `open_type`; the `W3PushMessage` path never
     * sets it.
     */
    private int openType = 0;
    private Map<String, String> customContent;
    
    public Map<String, String> getExtras()
    {
        return extras;
    }
    
    public String getAppId()
    {
        return appId;
    }
    
    public String getAppName()
    {
        return appName;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public int getMessageType()
    {
        return messageType;
    }
    
    public int getNotificationType()
    {
        return notificationType;
    }
    
    public String getPackageName()
    {
        return packageName;
    }
    
    public String getMsgId()
    {
        return msgId;
    }
    
    public int getOpenType()
    {
        return openType;
    }
    
    public Map<String, String> getCustomContent()
    {
        return customContent;
    }
    
    /**
     * `title`, `description` and `appId` are required: `getString` throws `JSONException` for a
     * missing key, and that propagates to the caller. Every other key is optional. A null message
     * leaves all fields untouched.
     */
    public void parseMessage(JSONObject message)
            throws JSONException
    {
        
        if (message != null)
        {
            
            title = message.getString("title");
            description = message.getString("description");
            appId = message.getString("appId");
            if (message.has("appName"))
                appName = message.getString("appName");
            
            if (message.has("messageType"))
            {
                try
                {
                    // A present but non-integer value is only logged, and `messageType` keeps its
                    // default of 1.
                    messageType = message.getInt("messageType");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            
            if (message.has("notificationType"))
            {
                try
                {
                    notificationType = message.getInt("notificationType");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            
            if (message.has("extras"))
            {
                
                // A fresh map replaces any earlier extras, so calling this method twice does not
                // merge the two payloads.
                extras = new HashMap<String, String>();
                
                // Throws and aborts parsing if `extras` is present but not a JSON object. Fields
                // set above keep their new values.
                JSONObject extrasObj = message.getJSONObject("extras");
                
                Iterator<String> keys = extrasObj.keys();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    try
                    {
                        // A key whose value `getString` rejects is logged and skipped; the
                        // remaining keys are still copied.
                        extras.put(key, extrasObj.getString(key));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            
            // The presence of `msgId` unlocks the optional group. Once it is present,
            // `packageName` is required and its absence throws.
            if (message.has("msgId"))
            {
                packageName = message.getString("packageName");
                msgId = message.getString("msgId");
                // Optional-group keys use snake_case (`open_type`, `custom_content`), unlike the
                // camelCase base keys.
                if (message.has("open_type"))
                {
                    try
                    {
                        openType = message.getInt("open_type");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (message.has("custom_content"))
                {
                    customContent = new HashMap<String, String>();
                    
                    JSONObject customContentObj = message.getJSONObject("custom_content");
                    
                    Iterator<String> keys = customContentObj.keys();
                    while (keys.hasNext())
                    {
                        String key = keys.next();
                        try
                        {
                            customContent.put(key, customContentObj.getString(key));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Mirrors the JSON parser for an already-decoded push message. The package name comes from the
     * caller, not the message, and `openType` and `customContent` are left as they are.
     */
    public void parseMessage(W3PushMessage pushMessage, String packagename)
            throws JSONException
    {
        
        if (pushMessage != null)
        {
            title = pushMessage.getTitle();
            description = pushMessage.getDescription();
            appId = pushMessage.getAppId();
            String apName = pushMessage.getAppName();
            
            // An empty app name never overwrites a value already held.
            if (!TextUtils.isEmpty(apName))
                appName = apName;
            
            messageType = pushMessage.getMessageType();
            
            notificationType = pushMessage.getNotificationType();
            
            String extraInfo = pushMessage.getExtrasInfo();
            if (!TextUtils.isEmpty(extraInfo))
            {
                
                extras = new HashMap<String, String>();
                // Malformed extras JSON throws here, after `extras` was set to an empty map, so
                // the caller sees the exception and the object keeps an empty extras map.
                JSONObject extrasObj = new JSONObject(extraInfo);
                Iterator<String> keys = extrasObj.keys();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    try
                    {
                        extras.put(key, extrasObj.getString(key));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                
            }
            
            // Assigned even when null or empty. In that case `writeToParcel` writes flag 0 and
            // `packageName` is not parceled.
            msgId = pushMessage.getMsgId();
            packageName = packagename;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order: four strings, two ints, extras map, flag, then the optional group.
     * `createFromParcel` reads in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeString(appId);
        dest.writeString(appName);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(messageType);
        dest.writeInt(notificationType);
        dest.writeMap(extras); 
        
        // Example: `msgId` "" writes flag 0, so the receiver keeps `packageName` null, `openType`
        // 0 and `customContent` null.
        if(!TextUtils.isEmpty(msgId))
        {
            dest.writeInt(1);
            dest.writeString(packageName);
            dest.writeString(msgId);
            dest.writeInt(openType);
            dest.writeMap(customContent);
        }else{
            dest.writeInt(0);
        }
    }

	public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {  
        
        // Rebuilds the object field by field in the order `writeToParcel` used.
        public PushMessage createFromParcel(Parcel in) {  
            PushMessage pm = new PushMessage();  
  
            pm.appId = in.readString();  
            pm.appName = in.readString();
            pm.title = in.readString();
            pm.description = in.readString();
            pm.messageType = in.readInt();
            pm.notificationType = in.readInt();
            // `extras` gets a fresh map before reading, so after unparceling it is never null.
            pm.extras = new HashMap<String, String>();
            in.readMap(pm.extras, HashMap.class.getClassLoader());
            
            // Reads the 1/0 flag; the optional group is read only when it was written.
            if(in.readInt()==1){
                pm.packageName = in.readString();
                pm.msgId = in.readString();
                pm.openType = in.readInt();
                pm.customContent = new HashMap<String, String>();
                in.readMap(pm.customContent, HashMap.class.getClassLoader());
            }
            return pm;  
        }  
        public PushMessage[] newArray(int size) {  
            return new PushMessage[size];  
        }  
          
    };  
    
    /**
     * Shows only the message id.
     */
    public String toString()
    {
        return " msgId is" + msgId;
    }
}
