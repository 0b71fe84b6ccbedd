/*
 * Sends chat messages over XMPP. `sendMessage` picks a wrapper by the message type string; every
 * wrapper funnels into `startSendMsgByMessageType`. That method may first record the message as
 * the conversation's last message in the database, then sends through the single-user or room chat
 * action depending on the conversation type. Room sends also carry a JSON of Chinese and English
 * group names from `getRoomInfo`. `realSendMessage` instead hands already-serialized data to
 * `ChatService` through an Intent.
 */
package com.huawei.it.w3m.im.commom.handler;

import android.content.Intent;
import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.service.ChatService;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.it.w3m.im.xmpp.action.XmppUserChatAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.w3.mobile.core.core.encode.MPEncode;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppImHandler {
	/**
	 * Single shared instance, created on first use by `getInstance`.
	 */
	private static XmppImHandler xmppImManager;

	private XmppImHandler() {

	};

	public static XmppImHandler getInstance() {
		if (xmppImManager == null) {
			xmppImManager = new XmppImHandler();
		}
		return xmppImManager;
	}

	/**
	 * Does not send directly: the two strings and the flag go unchanged into `ChatService` extras
	 * (`chatJson`, `msgJson`, `needUpdate`). `startService` then returns before any sending
	 * happens.
	 */
	public void realSendMessage(String conversation, String msgEntity,
			boolean updateLastMsg) {
		Intent intent = new Intent(W3mApp.getInstance().getApplicationContext(),
				ChatService.class);
		intent.putExtra("needUpdate", updateLastMsg);
		intent.putExtra("chatJson", conversation);
                intent.putExtra("msgJson", msgEntity);
		W3mApp.getInstance().getApplicationContext().startService(intent);
	}

	/**
	 * Returns true only when dispatch finishes without an exception. An `XmppException` logs its
	 * friendly error code, any other exception logs its message, and both return false.
	 */
	public boolean sendMessage(ConversationEntity conversation, MsgEntity entity) {
		boolean sendResult = false;
		String messageType = entity.msgType;
		
		try
		{
		    if(MessageType.BUSINESS_COMMON.getValue().equals(messageType)){
		        sendBusinessCommonMessage(conversation, entity);
		    }else if(MessageType.VCARD_PUBSUBNODE.getValue().equals(messageType)){
		        sendPubsubCardMessage(conversation, entity);
		    }else if(MessageType.AUDIO_OGG.getValue().equals(messageType)){
		        sendAudioMessage(conversation, entity);
		    }else if(MessageType.TEXT_PLAIN.getValue().equals(messageType)){
		        sendTextMessage(conversation, entity);
		    }else if(MessageType.FILE_IMAGE.getValue().equals(messageType)){
		        sendImageMessage(conversation, entity);
		    }else if(MessageType.NEWS_RICHTEXT.getValue().equals(messageType) || "pub/news".equals(messageType) || "rich/news".equals(messageType)){
		        sendPubsubNewsMessage(conversation, entity);
		    }else if(MessageType.VCARD_HOTLINE.getValue().equals(messageType)){
		        sendHotlineNewsMessage(conversation, entity);
		    }else if(MessageType.VCARD_USER.getValue().equals(messageType)){
		        sendVCardMessage(conversation, entity);
		    }else if(MessageType.NEWS_DOCUMENT.getValue().equals(messageType)){
		        sendPubsubFileMessage(conversation, entity);
		    }else if(MessageType.NEWS_AUDIO.getValue().equals(messageType)){
		        sendPubsubAudioMessage(conversation, entity);
		    }else if(MessageType.NEWS_VIDEO.getValue().equals(messageType)){
		        sendPubsubVideoMessage(conversation, entity);
		    }else if(MessageType.NEWS_IMAGE.getValue().equals(messageType)){
		    	sendPubSubImg(conversation, entity);
		    }else if(MessageType.TODO.getValue().equals(messageType)){
		        sendTodoUrgeMessage(conversation, entity);
                    }
                    
                    // Reached only when the chosen branch threw nothing.
                    sendResult = true;
		}
		catch (XmppException xmppExp)
		{
		    LogTools.e(xmppExp.getFriendlyErrorCode());
		}
		catch (Exception e)
		{
		    LogTools.e(e.getMessage());
		}
		
		return sendResult;
	}
	
	private void sendPubSubImg(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {
                	startSendMsgByMessageType(conversation, entity, MessageType.NEWS_IMAGE);
	}

	private void sendTextMessage(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {
		startSendMsgByMessageType(conversation, entity, MessageType.TEXT_PLAIN);
	}

	/**
	 * 发送消息通用方法
	 * @param conversationEntity
	 * @param isNeedUpdateLastMsg 是否需要更新会话最后一条消息的内容，true--需要更新，false--不需要更新
	 * @param messageType
	 * @throws XmppException
	 * @throws Exception
	 */
	private void startSendMsgByMessageType(ConversationEntity conversationEntity, MsgEntity entity,
			boolean isNeedUpdateLastMsg, MessageType messageType) throws XmppException, Exception {
		// For AUDIO_OGG, msgContent holds a file path, and the file's converted bytes are sent
		// instead. A failed read yields "", which aborts the send with an IOException.
		String msgContent = entity.msgContent;
		if (messageType == MessageType.AUDIO_OGG) {
			msgContent = readFile(entity.msgContent);
			if (TextUtils.isEmpty(msgContent)) {
				throw new IOException("Audio file could not be read: " + entity.msgContent);
			}
		}
		
		// Runs before the network send, so the stored last message is already updated if the send
		// then throws.
		if(isNeedUpdateLastMsg)
		{
            ConversationDbHelper.getInstance().updateSendLastmsg(conversationEntity, entity);
		}
		
		// A conversation type that is neither `SINGLE` nor `MULTI` matches no branch, so nothing
		// is sent and nothing is thrown.
		String chatType = conversationEntity.conversationType;
                
		if (ChatEntity.ChatType.SINGLE.equals(chatType)) {
			// In a single chat the conversation id is the recipient, and the two trailing
			// arguments are passed as empty strings.
			XmppUserChatAction.getInstance().sendMessage(
					conversationEntity.conversationId, entity.packetId,
					msgContent, messageType, "", "");
		} else if (ChatEntity.ChatType.MULTI.equals(chatType)) {
			XmppRoomChatAction.getInstance().sendMessage(
					conversationEntity.conversationId,
					getRoomInfo(conversationEntity.conversationName, conversationEntity.conversationId),
					entity.packetId, msgContent, messageType, "", "");
		}
	}
	
	/**
	 * 获取群名称，中英文名称双向获取
	 * @param conversationName conversationEntity对象中已获取的群名称
	 * @param conversationId 群ID
	 * @return 群中英文名称
	 */
	private String getRoomInfo(String conversationName, String conversationId) 
	{
		// Builds `{"nameCN":..,"nameEN":..}`. The given name is used when non-empty; otherwise the
		// room is looked up by id. Example: "临时群" or "Temporary Group" yields both language forms,
		// while "Sales" yields "Sales" for both keys.
		JSONObject jsonObject = new JSONObject();
        try
        {
        	String nameCN = null;
        	String nameEN = null;
        	if (TextUtils.isEmpty(conversationName)) {
				RoomEntity roomEntity = RoomDbHelper.getInstance()
						.queryRoomInfoByRoomId(conversationId);
				// If no room row exists, both names stay null. `JSONObject.put` with a null value
				// removes the key, so the result is "{}".
				if (null != roomEntity) {
					if (("Temporary Group").equals(roomEntity.roomName)
							|| ("临时群").equals(roomEntity.roomName)) {
						nameCN = "临时群";
						nameEN = "Temporary Group";
					} else {
						nameCN = roomEntity.roomName;
						nameEN = roomEntity.roomName;
					}
				}
			} else {
				if (("Temporary Group").equals(conversationName) || ("临时群").equals(conversationName)) {
					nameCN = "临时群";
					nameEN = "Temporary Group";
				} else {
					nameCN = conversationName;
					nameEN = conversationName;
				}
			}
        	jsonObject.put("nameCN", nameCN);
        	jsonObject.put("nameEN", nameEN);
        }
        catch (JSONException e)
        {
            // A JSON error is only logged, and whatever was built so far is returned.
            e.printStackTrace();
        }
        return jsonObject.toString();
	}
	
	/**
	 * Convenience overload that always updates the last message; `sendImageMessage` is the only
	 * wrapper that passes false.
	 */
	private void startSendMsgByMessageType(ConversationEntity conversationEntity, MsgEntity entity,
			MessageType messageType) throws XmppException, Exception {
		startSendMsgByMessageType(conversationEntity, entity, true, messageType);
	}

	private void sendVCardMessage(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {
		startSendMsgByMessageType(conversation, entity, MessageType.VCARD_USER);
	}
        
        private void sendTodoUrgeMessage(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {
		startSendMsgByMessageType(conversation, entity, MessageType.TODO);
	}

	/**
	 * 发送订阅号名片消息
	 * 
	 * @param conversation
	 * @param entity
	 * @throws XmppException
	 * @throws Exception
	 */
	private void sendPubsubCardMessage(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {
		startSendMsgByMessageType(conversation, entity,
				MessageType.VCARD_PUBSUBNODE);
	}

	/**
	 * 发送图文订阅号消息
	 * 
	 * @throws XmppException
	 * @throws Exception
	 */
	private void sendPubsubNewsMessage(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {
		startSendMsgByMessageType(conversation, entity,
				MessageType.NEWS_RICHTEXT);
	}

	/**
	 * 发送业务通用消息
	 * 
	 * @throws XmppException
	 * @throws Exception
	 */
	private void sendBusinessCommonMessage(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {
		startSendMsgByMessageType(conversation, entity,
				MessageType.BUSINESS_COMMON);
	}
	
	/**
	 * 发送热线消息
	 * @param conversation
	 * @param entity
	 * @throws XmppException
	 * @throws Exception
	 */
	private void sendHotlineNewsMessage(ConversationEntity conversation, MsgEntity entity) 
			throws XmppException, Exception {
		startSendMsgByMessageType(conversation, entity,
				MessageType.VCARD_HOTLINE);
	}

	private void sendPubsubFileMessage(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {
            startSendMsgByMessageType(conversation, entity,
                            MessageType.NEWS_DOCUMENT);
	}

	private void sendPubsubAudioMessage(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {
		startSendMsgByMessageType(conversation, entity,
				MessageType.NEWS_AUDIO);
	}

	private void sendPubsubVideoMessage(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {
		startSendMsgByMessageType(conversation, entity,
				MessageType.NEWS_VIDEO);
	}

	private void sendImageMessage(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {
		/*不更新会话中最后一条消息的内容*/
		startSendMsgByMessageType(conversation, entity, false, MessageType.FILE_IMAGE);
	}

	private void sendAudioMessage(ConversationEntity conversation, MsgEntity entity)
			throws XmppException, Exception {

		startSendMsgByMessageType(conversation, entity,
				MessageType.AUDIO_OGG);
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks, then converts the bytes with
	 * `MPEncode.bytes2String`. Any failure to open or read is logged and yields "", the value
	 * `startSendMsgByMessageType` checks for.
	 */
	private static String readFile(String filePath) {
		File file = new File(filePath);
		FileInputStream inputStream = null;
		String outStr = "";
		ByteArrayOutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(file);

			outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// `read` returns -1 at end of file; each chunk writes only the `len` bytes actually
			// read.
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}

			// Reached only after a complete read, so a partial file is never returned.
			outStr = MPEncode.bytes2String(outputStream.toByteArray());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed in `finally` whether or not reading failed; close errors are
			// only logged.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return outStr;
	}
}
