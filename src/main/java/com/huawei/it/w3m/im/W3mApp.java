/*
 * The system creates this Application once per process, and its constructor stores the new object
 * in a static field; getInstance therefore returns null until that has happened. Every caller gets
 * the same main-thread handler, the same current user, the same open-chat id and the same three
 * unread-count maps. No member is synchronized, so code on other threads has to coordinate itself,
 * for example by posting to the main handler.
 */
package com.huawei.it.w3m.im;

import java.util.HashMap;
import java.util.Map;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.huawei.it.w3m.im.commom.util.Notifier;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;

/**
 * The module's Application: a process-wide singleton that holds the current user, the chat that is
 * on screen, the main-thread handler and the unread counts that Notifier and MsgHandler share.
 */
public class W3mApp extends Application {

    /**
     * Assigned in the constructor, not lazily, so it holds whichever instance the system
     * constructed last.
     */
    private static W3mApp instance;

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whatever
     * thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Map<String, Integer> msgCount = new HashMap<String, Integer>();

    /**
     * Two-level counts: each outer key owns its own inner map of counts.
     */
    private final Map<String, Map<String, Integer>> groupMsgCount = new HashMap<String, Map<String, Integer>>();

    private final Map<String, Integer> pubsubMsgCount = new HashMap<String, Integer>();

    private ContactEntity currentUser;

    /**
     * Never null, because the setter turns null into "" and the reset also writes "". Callers can
     * compare an id against it with equals without a null check.
     */
    private String curChatId = "";

    public W3mApp() {
        instance = this;
    }

    public static W3mApp getInstance() {
        return instance;
    }

    public ContactEntity getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(ContactEntity currentUser) {
        this.currentUser = currentUser;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void setCurChatId(String chatId) {
        curChatId = chatId == null ? "" : chatId;
    }

    public void resetCurChatId() {
        curChatId = "";
    }

    public String getCurChatId() {
        return curChatId;
    }

    public void clearAllNotification() {
        Notifier.getInstance(this).cancleAllNotification();
    }

    /**
     * Returns the live map, not a copy, so a change made by one caller is seen by all.
     */
    public Map<String, Integer> getMsgCount() {
        return msgCount;
    }

    public Map<String, Map<String, Integer>> getGroupMsgCount() {
        return groupMsgCount;
    }

    public Map<String, Integer> getPubsubMsgCount() {
        return pubsubMsgCount;
    }
}
