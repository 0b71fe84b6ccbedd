package com.huawei.it.w3m.im.commom.share;

import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.entity.ShareEntity;

import java.util.List;

/**
 * 分享处理接口
 */
public interface ShareProcesser
{
    // 类别编号
    int CATEGORY_MESSAGE = 1;// 消息转发
    
    /**
     * Category codes for ShareProcesserFactory: 1 MessageShare, 2 EmailShare, 3
     * PubsubEntityEmailShare. Any other value makes the factory throw.
     */
    int CATEGORY_EMAIL = 2;// 邮件分享
    
    /**
     * The factory's switch uses these as case labels, so they must stay distinct compile-time
     * constants.
     */
    int CATEGORY_PUBSUB_ENTITY = 3;// 公众号分享消息
    
    /**
     * 向聊天会话分享（转发）
     * @param data 分享实体
     * @param conv 单聊或群聊实体
     */
    void shareByConversation(ShareEntity data, ConversationEntity conv);
    
    /**
     * 向群分享（转发）
     * @param data 分享实体
     * @param room 群实体
     */
    void shareByRoom(ShareEntity data, RoomEntity room);
    
    /**
     * 向个人联系人分享（转发）
     * @param data 分享实体
     * @param accounts 个人联系人账号
     */
    void shareByContact(ShareEntity data, List<String> accounts);
    
    /**
     * 向聊天会话分享（转发）
     * @param data 分享实体
     * @param conv 单聊或群聊实体
     * @param additionWord 附带的说明文字
     */
    void shareByConversation(ShareEntity data, ConversationEntity conv, String additionWord);
    
    /**
     * 向群分享（转发）
     * @param data 分享实体
     * @param room 群实体
     * @param additionWord 附带的说明文字
     */
    void shareByRoom(ShareEntity data, RoomEntity room, String additionWord);
    
    /**
     * 向个人联系人分享（转发） 
     * @param data 分享实体
     * @param accounts 个人联系人账号
     * @param additionWord 附带的说明文字
     */
    void shareByContact(ShareEntity data, List<String> accounts, String additionWord);
    
    /**
     * 是否需要显示分享弹窗到聊天的对话框
     */
    boolean needShowDialog();
    
    /**
     * 分享前，先判断分享实体的正确性
     * 
     * @param data
     */
    boolean validate(ShareEntity data);
    
}
