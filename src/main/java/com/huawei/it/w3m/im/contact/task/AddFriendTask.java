/*
 * Adds one contact as a friend on a background thread and reports the outcome to an optional
 * callback. doInBackground sends the add request through XmppContactAction, then marks the entity
 * as ContactType.CONTACT and saves it in the local contact database. onPostExecute passes that
 * same entity to onSuccess or onFailed, so the entity is shared between both steps and is changed
 * in place.
 */
package com.huawei.it.w3m.im.contact.task;

import android.content.Context;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.task.W3SBaseAsyncTask;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.xmpp.action.XmppContactAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.w3.mobile.core.utility.LogTools;

public class AddFriendTask extends W3SBaseAsyncTask<Void, Void, Boolean>
{
    
    /**
     * Contact to add; when it is null the task reports failure without any network call.
     */
    private ContactEntity contactVO;
    
    public AddFriendTask(Context context, ContactEntity contactVO, IW3SRequestCallBack requestCallBack)
    {
        super(context, requestCallBack);
        this.contactVO = contactVO;
    }

    /**
     * Builds the task on the application-wide instance instead of a caller context, and passes no
     * callback.
     */
    public AddFriendTask(ContactEntity contactVO)
    {
        super(W3mApp.getInstance());
        this.contactVO = contactVO;
    }
    
    /** 
     *<p>功能描述：加好友异步执行块</p>
     *@param params
     *@return
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
        if (contactVO == null)
        {
            return false;
        }
        boolean success = true;
        try
        {
        	// The type change and local save below only run if this call returns normally; an
        	// XmppException skips them and the entity keeps its previous type.
        	XmppContactAction.getInstance().addFriend(contactVO.contactsId);
        	contactVO.contactsType = ContactType.CONTACT;
            ContactDBHelper.getInstance().save(contactVO);
        }
        catch (XmppException e)
        {
            success = false;
            LogTools.e("W3SAddFriendTask", e.getFriendlyErrorCode());
        }
        return success;
    }
    
    /** 
     *<p>功能描述：加好友异步执行完成回调</p>
     *@param result
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        
        if (getRequestCallBack() != null)
        {
            // result is unboxed here; doInBackground only ever returns true or false.
            if (result)
            {
            	getRequestCallBack().onSuccess(contactVO);
            }
            else
            {
            	getRequestCallBack().onFailed(contactVO);
            }
        }
    }
}
