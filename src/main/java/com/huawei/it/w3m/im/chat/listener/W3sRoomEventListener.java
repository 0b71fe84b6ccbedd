/*
 * Receives chat-room events from the XMPP layer and replays them on the main thread, where each
 * event type is handed to its own handler object. onEvent posts every event immediately. For typed
 * events other than renames, it also posts a delayed copy whose arrival broadcasts and records a
 * group icon change. Both posts go through mHandler, so dispatchRoomEvent runs once per post, and
 * its packet-id lookup decides whether the event is acted on.
 */
package com.huawei.it.w3m.im.chat.listener;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.handler.InvitationEventHandler;
import com.huawei.it.w3m.im.chat.handler.MemberExitEventHandler;
import com.huawei.it.w3m.im.chat.handler.MemberRemoveEventHandler;
import com.huawei.it.w3m.im.chat.handler.OnwerAlterationEventHandler;
import com.huawei.it.w3m.im.chat.handler.RoomDestroyEventHandler;
import com.huawei.it.w3m.im.chat.handler.RoomRenameEventHandler;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.IMNotice;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEventType;
import com.huawei.it.w3m.im.xmpp.listener.RoomEventListener;
import com.huawei.w3.mobile.core.datastorage.MPPreferences;
import com.huawei.w3.mobile.core.utility.Commons;

/**
 * 处理监听并分发监听
 */
public class W3sRoomEventListener implements RoomEventListener {

    /**
     * Application instance passed to every event handler this listener creates.
     */
    private W3mApp mContext;

    /**
     * Message code reserved for the delayed icon-change copy; the immediate copy comes from
     * Message.obtain() with code 0, so only the delayed one reaches notifyRoomPicChange.
     */
    private final int NOTIFY_GROUP_PIC_CHANGE = 99;// 群头像变化

    public W3sRoomEventListener(W3mApp context) {
        this.mContext = context;
    }

    /**
     * Bound to the main looper, so dispatch and the handlers it starts run on the UI thread
     * whatever thread delivered the event.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Object obj = msg.obj;
            // Messages without a RoomEvent payload are ignored.
            if (obj instanceof RoomEvent) {
                dispatchRoomEvent((RoomEvent) obj);
                if (msg.what == NOTIFY_GROUP_PIC_CHANGE) {
                    notifyRoomPicChange((RoomEvent) obj);
                }
            }
            // Returning false lets the Handler's own handleMessage run afterwards; its default
            // implementation does nothing.
            return false;
        }
    });

    private void dispatchRoomEvent(RoomEvent result) {
        RoomEventType type = result.getType();
        if (type != null) {
            String id = result.getId();
            // An event whose id is already stored as a message packet id is treated as handled and
            // skipped; this also filters the second dispatch of a twice-posted event when the
            // stored message exists by then.
            MsgEntity tempMsgVO = MsgDbHelper.getInstance().queryMsgByPacketId(id);
            if (tempMsgVO == null) {
                switch (type) {
                case MEMBER_INVITATION:// 被邀请
                    doInvitation(result);
                    break;
                case MEMBER_EXIT:
                    doMemberExit(result);
                    break;
                case MEMBER_REMOVE:
                    doMemberRemove(result);
                    break;
                case ONWER_ALTERATION:
                    doOnwerAlteration(result);
                    break;
                case ROOM_DESTROY:
                    doRoomDestroy(result);
                    break;
                case ROOM_RENAME:
                    doRoomRename(result);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * 通知群头像改变
     * 
     * @param result
     */
    protected void notifyRoomPicChange(RoomEvent result) {
        // The broadcast is sent only when another account triggered the change; the timestamp
        // below is saved in every case, keyed by room id.
        if (!result.getTriggerAccount().equals(Commons.getUserName())) {// 非自己改变群头像
            Intent intent = new Intent("W3_ROOM_ICON_CHANG_BROADCASE");
            W3mApp.getInstance().sendBroadcast(intent);
        }
        MPPreferences.save("w3_group_icons_file", result.getRoomId(),
                System.currentTimeMillis());
    }

    private void doRoomDestroy(RoomEvent result) {
        RoomDestroyEventHandler handler = new RoomDestroyEventHandler(mContext, result);
        handler.execute();
    }

    private void doOnwerAlteration(RoomEvent result) {
        OnwerAlterationEventHandler handler = new OnwerAlterationEventHandler(mContext, result);
        handler.execute();
    }

    private void doMemberRemove(RoomEvent result) {
        MemberRemoveEventHandler handler = new MemberRemoveEventHandler(mContext, result);
        handler.execute();
    }

    private void doMemberExit(RoomEvent result) {
        MemberExitEventHandler handler = new MemberExitEventHandler(mContext, result);
        handler.execute();
    }

    private void doRoomRename(RoomEvent result) {
        RoomRenameEventHandler handler = new RoomRenameEventHandler(mContext, result);
        handler.execute();
    }

    @Override
    public void onEvent(RoomEvent result) {
        RoomEventType type = result.getType();
        if (type != null && type != RoomEventType.ROOM_RENAME) {
            // Removing the pending copy collapses a burst into one icon notification. Example:
            // events at 0, 50 and 100 ms leave only the copy of the 100 ms event, delivered near
            // 300 ms.
            mHandler.removeMessages(NOTIFY_GROUP_PIC_CHANGE);
            Message obtainMessage = mHandler.obtainMessage(NOTIFY_GROUP_PIC_CHANGE);
            obtainMessage.obj = result;
            mHandler.sendMessageDelayed(obtainMessage, 200);
        }
        // Sent for every event, including renames and untyped ones; dispatchRoomEvent ignores a
        // null type.
        Message message = Message.obtain();
        message.obj = result;
        mHandler.sendMessage(message);
    }

    /**
     * 被邀请响应
     * 
     * @param result
     */
    private void doInvitation(RoomEvent result) {
        InvitationEventHandler handler = new InvitationEventHandler(mContext, result);
        handler.execute();
    }

    /**
     * The class-level lock serializes concurrent notice inserts from any thread; the notice is
     * filed as a multi-party chat message.
     */
    public static synchronized void insertNoticeMsg(String content, String conversationId) {
        IMNotice.insertCommonNoticeMsg(content, conversationId, ChatEntity.ChatType.MULTI);
    }
}
