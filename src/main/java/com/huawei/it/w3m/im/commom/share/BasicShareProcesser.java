/*
 * Adapts the three ways of sharing (to a conversation, to a room, or to a list of contact
 * accounts) into one abstract doShare call that each subclass implements. The two-argument
 * overloads forward with an empty additional text. The three-argument ones check the target, wrap
 * a single conversation or room ID into a one-element list, and choose SINGLE or MULTI as the chat
 * type. When the target is missing or unsupported they log a warning and return without sharing,
 * so a rejected target shows up only in the log.
 */
package com.huawei.it.w3m.im.commom.share;

import android.text.TextUtils;

import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.entity.ShareEntity;
import com.huawei.w3.osgi.framework.LogUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 分享处理类 抽象类
 */
public abstract class BasicShareProcesser implements ShareProcesser
{
    /**
     * Built from the runtime class, so log lines from a subclass carry its own name (for example
     * "EmailShare") rather than the base class name.
     */
    protected final String TAG = this.getClass().getSimpleName();
    
    @Override
    public void shareByConversation(ShareEntity data, ConversationEntity conv)
    {
        // An empty additional text means no extra text is sent; MessageShare, for one, only sends
        // its follow-up text message when this is non-empty.
        shareByConversation(data, conv, "");
    }
    
    @Override
    public void shareByRoom(ShareEntity data, RoomEntity room)
    {
        shareByRoom(data, room, "");
    }
    
    @Override
    public void shareByContact(ShareEntity data, List<String> accounts)
    {
        shareByContact(data, accounts, "");
    }
    
    /**
     * 分享到聊天，附带说明文字。只做不同类型的接口适配，最终实际执行分享动作方法为 @see doShare
     * 
     * @see com.huawei.it.w3m.im.commom.share.ShareProcesser#shareByConversation(com.huawei.it.w3m.im.commom.entity.ShareEntity, com.huawei.it.w3m.im.chat.entity.ConversationEntity,
     *      java.lang.String)
     */
    @Override
    public void shareByConversation(ShareEntity data, ConversationEntity conv, String additionWord)
    {
        // A null conversation and a conversation with an empty ID are rejected the same way.
        if (conv != null && !TextUtils.isEmpty(conv.conversationId))
        {
            LinkedList<String> accounts = new LinkedList<String>();
            accounts.add(conv.conversationId);
            
            // The constant is the receiver of equals, so a null conversationType does not throw
            // and falls through to the unsupported-type warning.
            if (ChatEntity.ChatType.SINGLE.equals(conv.conversationType))
            {
                doShare(data, accounts, ChatEntity.ChatType.SINGLE, additionWord);
            }
            else if (ChatEntity.ChatType.MULTI.equals(conv.conversationType))
            {
                doShare(data, accounts, ChatEntity.ChatType.MULTI, additionWord);
            }
            else
            {
                // don't support this chat type
                LogUtils.w(TAG, "只能分享到单聊或群聊");
            }
        }
        else
        {
            // error chat
            LogUtils.w(TAG, "会话或会话ID为空，不能分享");
        }
    }
    
    /**
     * 分享到聊天，附带说明文字。只做不同类型的接口适配，最终实际执行分享动作方法为 @see doShare
     * 
     * @see com.huawei.it.w3m.im.commom.share.ShareProcesser#shareByRoom(com.huawei.it.w3m.im.commom.entity.ShareEntity, com.huawei.it.w3m.im.chat.entity.RoomEntity, java.lang.String)
     */
    @Override
    public void shareByRoom(ShareEntity data, RoomEntity room, String additionWord)
    {
        if (room != null && !TextUtils.isEmpty(room.roomId))
        {
            LinkedList<String> accounts = new LinkedList<String>();
            accounts.add(room.roomId);
            // A room is always shared as MULTI, with the room ID as the only destination.
            doShare(data, accounts, ChatEntity.ChatType.MULTI, additionWord);
        }
        else
        {
            // error chat
            LogUtils.w(TAG, "群或群ID为空，不能分享");
        }
    }
    
    /**
     * 分享到聊天，附带说明文字。只做不同类型的接口适配，最终实际执行分享动作方法为 @see doShare
     * 
     * @see com.huawei.it.w3m.im.commom.share.ShareProcesser#shareByContact(com.huawei.it.w3m.im.commom.entity.ShareEntity, java.util.List, java.lang.String)
     */
    @Override
    public void shareByContact(ShareEntity data, List<String> accounts, String additionWord)
    {
        // The list is never empty when it reaches doShare from here, but its elements are not
        // checked; EmailShare filters out empty IDs itself.
        if (accounts == null || accounts.isEmpty())
        {
            LogUtils.w(TAG, "联系人账号为空，不能分享");
            return;
        }
        else
        {
            // The whole list goes to one doShare call as SINGLE, so several contacts are handled
            // in a single call.
            doShare(data, accounts, ChatEntity.ChatType.SINGLE, additionWord);
        }
        
    }
    
    /**
     * 真正执行分享的接口
     * 
     * @param data
     *            分享实体
     * @param accounts
     *            最终分享目的地，可能是单聊或群聊的ID，也可能是联系人账号
     * @param chatType
     *            单聊或群聊类型
     * @param additionWord
     *            分享到聊天的附带说明文字
     */
    protected abstract void doShare(ShareEntity data, List<String> accounts, String chatType, String additionWord);
}
