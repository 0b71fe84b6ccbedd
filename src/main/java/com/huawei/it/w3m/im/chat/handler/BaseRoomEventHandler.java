/*
 * Handles group-chat room events as a base for subclasses, which implement execute().
 * checkRoomInfo and checkPersonInfo make sure the room and a contact are stored locally, fetching
 * them over HTTP when absent, and then continue through a PubsubEventCallBack that is handed back
 * the caller's int "what". Notice messages built from the event are stored off the main thread
 * under a class-wide lock, skipping duplicates, and each new one can then adjust the room's stored
 * member count. Other helpers drop a member from the room's stored JSON member list, broadcast a
 * local room-change intent and clear a conversation's pinned state.
 */
package com.huawei.it.w3m.im.chat.handler;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.listener.W3sRoomEventListener;
import com.huawei.it.w3m.im.chat.task.RequestRoomInfoRequest;
import com.huawei.it.w3m.im.chat.util.RoomNotice;
import com.huawei.it.w3m.im.commom.task.BatchUserInfoRequest;
import com.huawei.it.w3m.im.commom.util.IMNotice;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 群聊 事件处理 公共类
 */
public abstract class BaseRoomEventHandler {
    /**
     * Taken from the runtime class, so each concrete handler gets its own tag.
     */
    protected String TAG = getClass().getSimpleName();

    /**
     * The event being handled; its room id is the key for every room and conversation lookup in
     * this class.
     */
    protected RoomEvent event;

    protected W3mApp mContext;

    /**
     * Written by both request methods just before they send, and read in the async response; a
     * second request on the same handler replaces the callback the first one will use.
     */
    private PubsubEventCallBack resultCallBack;

    /**
     * Set only when checkRoomInfo had to fetch the room and never reset, so updateRoomMemberCount
     * leaves the count alone for the rest of this handler's life.
     */
    protected boolean isRoomInfoNew;

    public BaseRoomEventHandler(W3mApp context, RoomEvent event) {
        this.mContext = context;
        this.event = event;
    }

    public abstract void execute();

    /**
     * Uses the resource string as the format pattern; for a pattern "%s joined" and the argument
     * "user1" it returns "user1 joined".
     */
    protected String format(int id, Object... args) {
        return String.format(mContext.getResources().getString(id), args);
    }

    /**
     * For a stored room it calls back at once, on the caller's thread. For an unknown room the
     * callback comes later from the HTTP response, and only if that response carries a room
     * entity.
     */
    protected void checkRoomInfo(int what, PubsubEventCallBack callBack) {
        RoomEntity roomEntity = RoomDbHelper.getInstance().queryRoomInfoByRoomId(event.getRoomId());
        if (roomEntity != null) {
            if (isInvitateMe()) {
                roomEntity.isKiched = false;
                RoomDbHelper.getInstance().updateKiched(roomEntity);
            }
            callBack.doCallBack(what);
        } else {
            isRoomInfoNew = true;
            requestRoomIofo(what, callBack);
        }
    }
    /**
     * 被邀请对象为自己
     */
    protected boolean isInvitateMe() {
        // The base answer is false, so checkRoomInfo clears the kicked flag only in subclasses
        // that override this.
        return false;
    }

    /**
     * A missing contact is fetched as a batch holding just this account. requestPersonInfo calls
     * back on success and on failure, so the flow goes on either way.
     */
    protected void checkPersonInfo(int what, PubsubEventCallBack callBack, String account) {
        ContactEntity contactEntity = ContactDBHelper.getInstance().findByAccount(account);
        if (contactEntity == null) {
            ArrayList<String> requestparams = new ArrayList<String>();
            requestparams.add(account);
            requestPersonInfo(what, callBack, BatchUserInfoRequest.getRequestMsgParams(requestparams));
        } else {
            callBack.doCallBack(what);
        }
    }

    /**
     * The response is stored as the room row. If a row for this room exists by the time the
     * response arrives, the fetched entity takes that row's owner and member JSON and only those
     * columns are updated. On failure nothing is stored and the callback is not invoked.
     */
    protected void requestRoomIofo(final int what, PubsubEventCallBack callBack) {
        resultCallBack = callBack;
        String requestUrl = RequestRoomInfoRequest.getRoomInfoUrl(XmppUtil.format2Account(event.getRoomId()));
        RequestRoomInfoRequest roomInfoRequest = new RequestRoomInfoRequest(requestUrl, new HashMap<String, String>());
        MPHttpManager.asyncRequest(roomInfoRequest, new Callback() {
            @Override
            public void onResponse(MPHttpResult result) {
                RoomEntity roomEntity = (RoomEntity) result.getEntity();

                if (roomEntity != null) {
                    // The stored row is keyed by the event's room id rather than anything in the
                    // response.
                    roomEntity.roomId = event.getRoomId();
                    RoomEntity entity = RoomDbHelper.getInstance().queryRoomInfoByRoomId(event.getRoomId());
                    if (entity != null) {
                        roomEntity.roomOwners = entity.roomOwners;
                        roomEntity.roomMenbers = entity.roomMenbers;
                        RoomDbHelper.getInstance().updateOwnersAndMenbers(roomEntity);
                    } else {
                        RoomDbHelper.getInstance().save(roomEntity);
                    }
                    if (resultCallBack != null) {
                        resultCallBack.doCallBack(what);
                    }
                }
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                LogTools.e("MPHttpException:" + error.getError_code() + "  errorMessage" + error.getMessage());
            }
        });
    }

    /**
     * A non-empty contact list is saved in one batch. An empty or null list saves nothing but
     * still calls back.
     */
    protected void requestPersonInfo(final int what, PubsubEventCallBack callBack, Object params) {
        resultCallBack = callBack;
        BatchUserInfoRequest request = new BatchUserInfoRequest(params);
        MPHttpManager.asyncRequest(request, new Callback() {
            @Override
            public void onResponse(MPHttpResult result) {
                List<ContactEntity> list = (List<ContactEntity>) result.getEntity();
                if (list != null && !list.isEmpty()) {
                    ContactDBHelper.getInstance().saveAll(list);
                }
                if (resultCallBack != null) {
                    resultCallBack.doCallBack(what);
                }
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                // Errors are shown to the user through DefaultShowErrorPolicy, and the callback
                // still runs afterwards.
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(mContext));
                errorHandler.dealException(request, error);

                if (resultCallBack != null) {
                    resultCallBack.doCallBack(what);
                }
            }
        });
    }

    protected final String getNoticeContent() {
        return new RoomNotice().getNoticeMessage(event);
    }

    protected void insertNoticeMsg() {
        // Database work stays off the UI thread: on the main looper a background-priority thread
        // is started, and on any other thread the work runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    startInsertNoticeMsg();
                }
            }).start();
        } else {
            startInsertNoticeMsg();
        }
    }

    private void startInsertNoticeMsg() {
        // The notice text is set on the event before serialization, so the stored JSON carries it
        // and the duplicate check compares it.
        event.setMessage(getNoticeContent());
        insert2Local();
    }

    private void insert2Local() {
        // Locking on the class rather than the instance makes the check and the insert atomic
        // across all handler instances, so two handlers cannot both store the same notice.
        synchronized (BaseRoomEventHandler.class) {
            String json = JsonUtils.parseObject2Json(event);
            // Duplicates are matched by the serialized event within the room's multi-user chat.
            // Only a newly inserted notice changes the member count.
            if (!IMNotice.isMsgExitInLocal(json, ChatEntity.ChatType.MULTI, ConversationHandler.getInstance().getChatId(
                event.getRoomId(), ChatEntity.ChatType.MULTI))) {
                W3sRoomEventListener.insertNoticeMsg(json, event.getRoomId());
                updateRoomMemberCount();
            }
        }
    }

    protected void deleteRoomMember(final String account) {
        // Uses the same threading rule as insertNoticeMsg.
        if (Looper.myLooper() == Looper.getMainLooper()) {// 主线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    startDelRoomMember(account);
                }
            }).start();
        } else {
            startDelRoomMember(account);
        }
    }

    private void startDelRoomMember(String account) {
        RoomEntity entity = RoomDbHelper.getInstance().queryRoomInfoByRoomId(event.getRoomId());
        if (entity == null) {
            return;
        }
        // Every member whose contactsId equals the account is dropped. For example, 5 members with
        // one match leaves 4 and writes the row. With no match the sizes are equal and nothing is
        // written. If the member JSON does not parse, nothing happens.
        List<ContactEntity> members = JsonUtils.parseJson2List(entity.roomMenbers, ContactEntity.class);
        if (members != null) {
            ArrayList<ContactEntity> newMembers = new ArrayList<>();
            for (ContactEntity member : members) {
                if (!member.contactsId.equals(account)) {
                    newMembers.add(member);
                }
            }
            entity.roomMenbers = JsonUtils.parseObject2Json(newMembers);
            if (members.size() != newMembers.size()) {
                RoomDbHelper.getInstance().updateMenbers(entity);
            }
        }
    }

    protected void notifyChatUIChange() {
        // Sent through LocalBroadcastManager, so only receivers in this process see it; the room
        // id travels in the "RoomId" extra.
        Intent intent = new Intent("com.huawei.roomInfo.change");
        intent.putExtra("RoomId", event.getRoomId());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 更新人数
     */
    private void updateRoomMemberCount() {
        // The count is left unchanged for offline events, for subclasses that opt out, and for
        // rooms fetched during this handling.
        if (!event.isOffline() && isNeedUpdateRoomMemberCount() && !isRoomInfoNew) {
            RoomEntity roomEntity = RoomDbHelper.getInstance().queryRoomInfoByRoomId(event.getRoomId());
            if (roomEntity != null) {
                int count = roomEntity.roomCount.intValue();
                switch (event.getType()) {
                    case MEMBER_EXIT:
                        // An exit or a removal lowers the stored count by exactly one.
                        count--;
                        break;
                    case MEMBER_INVITATION:
                        // 优先按本地数据库中的成员和群主数计算人数
                        List<ContactEntity> menbers = JsonUtils.parseJson2List(roomEntity.roomMenbers,
                            ContactEntity.class);
                        List<ContactEntity> owerList = JsonUtils.parseJson2List(roomEntity.roomOwners,
                            ContactEntity.class);
                        // When both the member list and the owner list parse, the count is
                        // recomputed: 8 members and 1 owner give 9, whatever was stored before.
                        // Otherwise the invited accounts are added, so a stored 7 with 2 invited
                        // becomes 9.
                        if (menbers != null && owerList != null) {
                            count = menbers.size() + owerList.size();
                        } else {
                            count += event.getAlteredUserAccounts().size();
                        }
                        break;
                    case MEMBER_REMOVE:
                        count--;
                        break;
                    default:
                        break;
                }
                // Written only when the value changed, which avoids needless updates.
                if (count != roomEntity.roomCount.intValue()) {
                    roomEntity.roomCount = count;
                    RoomDbHelper.getInstance().updateRoomCount(roomEntity);
                }
            }
        }
    }

    /**
     * 子类根据业务需求决定
     */
    protected boolean isNeedUpdateRoomMemberCount() {
        // Default is true; subclasses override this to keep the count unchanged.
        return true;
    }

    protected void removeTopChat(RoomEntity roomEntity) {
        if (roomEntity != null) {
            // A null room is ignored.
            setTop(roomEntity, false);
        }
    }

    /**
     * Synchronized on this handler only. Pinning stamps the current time in milliseconds as
     * topTime, and unpinning stores "0". It returns the database result, or false when the room
     * has no conversation.
     */
    public synchronized boolean setTop(RoomEntity roomEntity, boolean isTop) {
        boolean setTopSuc = false;
        ConversationDbHelper conversationDbHelper = ConversationDbHelper.getInstance();
        ConversationEntity entity = conversationDbHelper.queryConversationInfoByConversationId(roomEntity.roomId);
        if (entity != null) {
            entity.isTop = isTop;
            if (isTop) {
                entity.topTime = String.valueOf(System.currentTimeMillis());
            } else {
                entity.topTime = String.valueOf(0);
            }
            setTopSuc = conversationDbHelper.setTop(entity);
        }
        return setTopSuc;
    }

}
