/*
 * Removes a friend on a background thread. doInBackground sends the removal through
 * XmppContactAction, then deletes the entity from the local contact database. onPostExecute passes
 * the same entity to onSuccess or onFailed on the callback, if one is set.
 */
package com.huawei.it.w3m.im.contact.task;

import android.content.Context;

import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.task.W3SBaseAsyncTask;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppContactAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.w3.mobile.core.utility.LogTools;

public class RemoveFriendTask extends W3SBaseAsyncTask<Void, Void, Boolean>
{
    
    private ContactEntity contactVO;
    
    /**
     * @param context
     * @param contactVO
     * @param requestCallBack
     */
    public RemoveFriendTask(Context context, ContactEntity contactVO, IW3SRequestCallBack requestCallBack)
    {
        super(context, requestCallBack);
        this.contactVO = contactVO;
    }
    
    /** {@inheritDoc} */
    @Override
    protected Boolean doInBackground(Void... params)
    {
        // A null contact fails at once, with no server call.
        if (contactVO == null)
        {
            return false;
        }
        
        boolean success = false;
        try
        {
        	XmppContactAction.getInstance().removeFriend(contactVO.contactsId);
        	// success is set as soon as the server call returns; the local delete that follows
        	// does not change the reported result.
        	success = true;
        	ContactDBHelper.getInstance().delete(contactVO);
        }
        catch (XmppException e)
        {
            success = false;
            // On an XmppException the local row is left in place and failure is reported.
            LogTools.e("W3SRemoveFriendTask", e);
        }
        
        return success;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        
        if (getRequestCallBack() != null)
        {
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
