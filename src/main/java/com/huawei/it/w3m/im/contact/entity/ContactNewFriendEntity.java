/*
 * Extends the contact row with fields for a new-friend list and converts between the two types by
 * copying public fields through reflection. fromContact and fromNewFriend each create a fresh
 * instance of the target class. They then copy every public field whose name also exists on the
 * target, logging and skipping any field that cannot be set.
 */
package com.huawei.it.w3m.im.contact.entity;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * 新朋友联系人
 * 
 */
public class ContactNewFriendEntity extends ContactEntity
{
    
    private static final long serialVersionUID = 6726881586912812695L;
    
    /**
     * Cache for getNameAndEmployId; it is private, so the reflective copies never carry it across.
     */
    private String nameAndEmployId;
    
    /**
     * 是否在好友列表中存在
     */
    public boolean isMyFriend;
    
    /** outlook from user */
    public boolean isFromOutlook;
    
    public String origin;
    
    public String getNameAndEmployId()
    {
        // Built only while the cache is empty. If name is empty it is first replaced by
        // contactsId, which changes the inherited name field itself. Name "abc" and employeeId
        // "12345" give "abc  12345", with two spaces.
        if (TextUtils.isEmpty(nameAndEmployId))
        {
            if (TextUtils.isEmpty(name))
            {
                name = contactsId;
            }
            nameAndEmployId = (name + "  " + employeeId).trim();
        }
        return nameAndEmployId;
    }
    
    public static ContactNewFriendEntity fromContact(ContactEntity ue)
    {
        ContactNewFriendEntity ret = null;
        try
        {
            ret = ContactNewFriendEntity.class.newInstance();
            // getFields returns the public fields of the runtime class, inherited and static ones
            // included. Static final constants cannot be set, so they fail into the inner catch,
            // as do names the target lacks.
            Field[] fs = ue.getClass().getFields();
            for (Field f : fs)
            {
                String key = f.getName();
                Object value = f.get(ue);
                try
                {
                    Field field = ContactNewFriendEntity.class.getField(key);
                    field.setAccessible(true);
                    field.set(ret, value);
                }
                catch (Exception e)
                {
                    Log.d("ContactNewFriendEntity", e.toString(), e);
                }
            }
        }
        catch (IllegalAccessException e)
        {
            // If the instance cannot be created, the stack trace is printed and null is returned.
            // A null argument throws NullPointerException from getClass, which these catches do
            // not handle.
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    
    public static ContactEntity fromNewFriend(ContactNewFriendEntity ue)
    {
        ContactEntity ret = null;
        try
        {
            ret = ContactEntity.class.newInstance();
            Field[] fs = ue.getClass().getFields();
            for (Field f : fs)
            {
                String key = f.getName();
                Object value = f.get(ue);
                try
                {
                    // isMyFriend, isFromOutlook and origin have no field in ContactEntity, so they
                    // are dropped when converting back.
                    Field field = ContactEntity.class.getField(key);
                    field.setAccessible(true);
                    field.set(ret, value);
                }
                catch (Exception e)
                {
                    Log.d("ContactNewFriendEntity", e.toString(), e);
                }
            }
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        return ret;
    }
}
