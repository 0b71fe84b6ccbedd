package com.huawei.it.w3m.im.commom.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.commom.entity.W3SPushMessage;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.w3.appmanager.push.AppPushUtils;
import com.huawei.w3.mobile.core.system.Environment;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.osgi.HostAppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Notifier.
 */
public class Notifier {
    /**
     * Tag for log output, built from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * 消息Id.
     */
    public static int notificationId = 100;

    /**
     * Pubsub消息Id.
     */
    public static int pubsubnotificationId = 200;


    /**
     * Single process-wide instance; only the first caller's context is ever stored.
     */
    private static Notifier instance;

    private Context context;

    private Resources resources;

    private NotificationManager notificationManager;

    /**
     * notify reads per-chat counts from this map. sendNotification increments the map that W3mApp
     * returns at call time, so both must be the same map for the counts in the text to move.
     */
    private Map<String, Integer> msgCount;

    private Map<String, Map<String, Integer>> groupMsgCount;

    private Map<String, Integer> pubsubMsgCount;

    private final Set<String> notifiedChatIds = new HashSet<String>();

    /**
     * private的构造函数，用于避免外界直接使用new来实例化对象。
     *
     * @param context context
     */
    private Notifier(Context context) {
        this.context = context;
        // 获取相应的资源对象
        this.resources = context.getResources();
        // 获取系统级通知管理对象
        this.notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count maps are fetched once, when the singleton is built.
        this.msgCount = W3mApp.getInstance().getMsgCount();
        this.groupMsgCount = W3mApp.getInstance().getGroupMsgCount();
        this.pubsubMsgCount = W3mApp.getInstance().getPubsubMsgCount();
    }

    /**
     * 获取Notifier的实例.
     *
     * @param context context
     * @return Notifier
     */
    public static synchronized Notifier getInstance(Context context) {
        // Created lazily once; the context of every later call is ignored.
        if (instance == null) {
            instance = new Notifier(context);
        }
        return instance;
    }

    /**
     * 发送通知.
     *
     * @param context     context
     * @param w3PushMessage w3pushmessage
     */
    public static void sendNotification(Context context, W3SPushMessage w3PushMessage) {
        // The type must be non-null, because equals is called on it below.
        String chatType = w3PushMessage.getType();
        String chatId = w3PushMessage.getChatid();

        Notifier notifier = Notifier.getInstance(context);

        if (chatType.equals(ChatEntity.ChatType.PUBSUB)) {
            Map<String, Integer> msgCount = W3mApp.getInstance()
                    .getPubsubMsgCount();
            // Per-chat counter: an absent key starts at 1, otherwise it goes up by one. Three
            // pushes for chat "a" leave {"a": 3}.
            msgCount.put(chatId, msgCount.get(chatId) != null ? msgCount
                    .get(chatId) + 1 : 1);

        } else {
            Map<String, Integer> msgCount = W3mApp.getInstance()
                    .getMsgCount();
            msgCount.put(chatId, msgCount.get(chatId) != null ? msgCount
                    .get(chatId) + 1 : 1);
        }

        // Pubsub messages post under id 200 and all others under 100, so the two categories never
        // replace each other.
        if (ChatEntity.ChatType.PUBSUB.equals(chatType)) {
            notifier.notify(Notifier.pubsubnotificationId, w3PushMessage);
        } else {
            notifier.notify(Notifier.notificationId, w3PushMessage);
        }

    }


    /**
     * 发送消息通知.
     *
     * @param flag    notifica的唯一标识
     * @param msg 消息对象
     */
    public void notify(int flag, W3SPushMessage msg) {
        // 定义一个意图，点击通知后需要跳转的界面
        Intent intent = new Intent();
        intent.setClassName(Environment.getW3mobilePackageName(), "huawei.w3.MainActivity");
        intent.putExtra("TAB_INDEX", "ChatListFragment");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras the latest call overwrites.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        builder.setAutoCancel(true);
        // The group check runs before the type checks, so a group message always gets the group
        // strings whatever its type.
        if (msg.isGroup()) {//群组消息
            String roomName = msg.getName();
            // Group chats are counted in the same map as single chats; index 1 is this chat's
            // message count.
            int[] groupContactMsgCount = this.getMsgCount(msg.getChatid());

            builder.setContentTitle(resources
                    .getString(R.string.push_notification_multi_title));

            // A count of exactly 1 picks the singular string; any other count uses the plural one.
            if (groupContactMsgCount[1] == 1) {
                builder.setContentText(String.format(resources
                                .getString(R.string.push_notification_multi_one), roomName,
                        groupContactMsgCount[1]));

            } else {
                builder.setContentText(String.format(resources
                                .getString(R.string.push_notification_multi),
                        roomName, groupContactMsgCount[1]));
            }

        } else if (ChatEntity.ChatType.SINGLE.equals(msg.getType())) {
            int[] singleContactMsgCount = this.getMsgCount(msg.getChatid());
            builder.setContentTitle(resources
                    .getString(R.string.push_notification_single_title));

            String nameString = null; //用于消息提醒的User昵称

            // A literal "null" name counts as missing. The fallback order is the contact name from
            // the database, then the chat id itself.
            if (TextUtils.isEmpty(msg.getName()) || "null".equals(msg.getName())) {
                ContactEntity contactVO = ContactDBHelper.getInstance().findByAccount(msg.getChatid());
                if (contactVO != null) {
                    nameString = contactVO.name;
                    if (TextUtils.isEmpty(nameString)) {
                        nameString = msg.getChatid();
                    }
                } else {
                    nameString = msg.getChatid();
                }
            } else {
                nameString = msg.getName();
            }

            if (singleContactMsgCount[1] == 1) {
                builder.setContentText(String.format(resources
                        .getString(R.string.push_notification_title_one),
                        nameString, singleContactMsgCount[1]));
            } else {
                builder.setContentText(String.format(resources
                        .getString(R.string.push_notification_title),
                        nameString, singleContactMsgCount[1]));
            }
        } else if (ChatEntity.ChatType.PUBSUB.equals(msg.getType())) {
            // Index 0 is the number of chats in the pubsub map. Zero means nothing was counted, so
            // no notification is posted.
            int[] pubsubContactMsgCount = this.getPubsubContactMsgCount(msg
                    .getChatid());
            if (pubsubContactMsgCount[0] <= 0) {
                LogTools.p("PushInformationReceiver","IM:Do not send notification.Pubsub is error.MsgId is"
                                + msg.getMsgId());
                return;
            }

            // The pubsub account's own name is the title, unlike the fixed titles used for chats.
            builder.setContentTitle(msg.getName());
            if (pubsubContactMsgCount[1] == 1) {
                builder.setContentText(String.format(resources
                                        .getString(R.string.push_notification_pubsub_single_one),
                                pubsubContactMsgCount[1]));
            } else {
                builder.setContentText(String.format(resources
                                        .getString(R.string.push_notification_pubsub_single),
                                pubsubContactMsgCount[1]));
            }
        }
        // Icons come from the host application's resources, not from this module.
        int iconResources = HostAppUtils.getNotificationIcon(context, null, 0);
        int smallIconResources = HostAppUtils.getNotificationSmallIcon(context, 0);
        Bitmap bitmap = BitmapFactory.decodeResource(HostAppUtils.getHostApplicationContext(context)
                .getResources(), iconResources);
        builder.setTicker(msg.getName() + " : " + resources.getString(R.string.push_notification_prompt))
                .setLargeIcon(bitmap)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIconResources)
                .setPriority(Notification.PRIORITY_MAX);

        //是否在免打扰时间段内，决定声音、震动情况
        boolean isNoDisturbTime = AppPushUtils.inNoDisturbleTime();

        // Inside the no-disturb window no sound or vibration defaults are set, so the notification
        // still posts but silently.
        if (!isNoDisturbTime) {
            setNotificationType(1, builder);
        }

        //发送通知前，取消之前发送的通知。
        notificationManager.cancel(flag);
        // Tag plus id identifies a notification, so each chat replaces only its own entry within
        // its category.
        synchronized (notifiedChatIds) {
            notifiedChatIds.add(msg.getChatid());
        }
        notificationManager.notify(msg.getChatid(), flag, builder.build());

        LogTools.p("PushInformationReceiver","IM:Notification is sent successfully.MsgId is "
                        + msg.getMsgId()
                        + "   msg.getChatid:" + msg.getChatid() +
                        "  msg.getName():" + msg.getName()
                        + "   iconResources:" + iconResources +
                        "   smallIconResources:" + smallIconResources
                        + "   pendingIntent:" + pendingIntent);

    }

    /**
     * 根据推送时间限制，判断当前是否处于不推送时间限制内<br>
     * 时间格式为"21:50",HH:MM，24小时制.
     *
     * @param time_limit_start time_limit_start
     * @param time_limit_over  time_limit_over
     * @return time
     * @throws ParseException ParseException
     */
    public static boolean isInTime(String time_limit_start, String time_limit_over) throws ParseException {
        boolean result = false;

        // Today's date is joined with "HH:mm" so both limits become absolute times for today.
        SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd");
        String nowDate = formate.format(new Date());
        long nowTimeLong = new Date().getTime();

        long ckStartTimeLong = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(nowDate + " " + time_limit_start).getTime();
        long ckOverTimeLong = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(nowDate + " " + time_limit_over).getTime();

        // Both bounds are strict: exactly at the start or end time does not count as inside.
        if (nowTimeLong > ckStartTimeLong && nowTimeLong < ckOverTimeLong) {
            result = true;
        } else {
            // The "HH:mm" strings compare correctly only when zero-padded. End earlier than start
            // means the window crosses midnight, e.g. "22:00" to "07:00".
            if (time_limit_over.compareTo(time_limit_start) < 0) {
                // Lenient parsing rolls "24:59" over to 00:59 of the next day. For 22:00–07:00,
                // 23:00 falls in the first branch and 03:00 in the second.
                long nextDay0059TimeLong = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(nowDate + " " + "24:59").getTime();
                long todayStartTimeLong = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(nowDate + " " + "00:00").getTime();
                if (nowTimeLong > ckStartTimeLong && nowTimeLong < nextDay0059TimeLong) {//凌晨点之前
                    result = true;
                } else if (nowTimeLong >= todayStartTimeLong && nowTimeLong < ckOverTimeLong) {//凌晨点之后
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 是否是通知免打扰时间段,添加免打扰设置.
     *
     * @param context context
     * @return result
     */
    private boolean isNoDisturbTime(Context context) {
        boolean isStop = false;
        // Four values: start hour, start minute, end hour, end minute. For {22, 0, 7, 30} this
        // gives "22:00" and "07:30"; the %02d padding keeps the string comparison in isInTime
        // valid.
        int[] time = AppPushUtils.getNoDistrubTimeSetting();
        String start = String.format("%02d:%02d", time[0], time[1]);
        String end = String.format("%02d:%02d", time[2], time[3]);
        try {
            isStop = isInTime(start, end);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isStop;
    }

    /**
     * setNotificationType.
     *
     * @param notficationType notficationType
     * @param builder         builder
     */
    private void setNotificationType(int notficationType, NotificationCompat.Builder builder) {
        // Type 1 is the only value passed in this class. Silent or vibrate ringer mode gets
        // vibration only; normal mode also gets the default notification sound.
        if (notficationType == 1) {//震动和铃声
            AudioManager am = (AudioManager) this.context
                    .getSystemService(Context.AUDIO_SERVICE);
            int mode = am.getRingerMode();
            if (mode != AudioManager.RINGER_MODE_NORMAL) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else {
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(alarmSound);
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else if (notficationType == 2) {//指定铃声和震动
            Uri uri =
                    Uri.parse("android.resource://huawei.w3/2131034112");
            builder.setSound(uri);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else if (notficationType == 3) {//仅震动
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else {//铃声和震动
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
    }

    /**
     * 获取所有联系人的总联系人数和总消息数，用于Notification数字角标和文字显示（多人聊天的情况下，单个联系人的消息数也使用该数据）.
     *
     * @return 第一个值为联系人数，第二个值为消息数
     */
    public int[] getGroupContactMsgCount() {
        // Sums across the nested maps. For {g1: {a: 2, b: 1}, g2: {c: 4}} the result is {3, 7}.
        int chatRoom = 0;
        int chatRoomMsg = 0;
        Set<Map.Entry<String, Map<String, Integer>>> sumEntry =
                groupMsgCount.entrySet();
        for (Map.Entry<String, Map<String, Integer>> en : sumEntry) {
            Map<String, Integer> map = en.getValue();
            chatRoom += map.size();
            Set<Map.Entry<String, Integer>> entrySet = map.entrySet();
            for (Map.Entry<String, Integer> entry : entrySet) {
                chatRoomMsg += entry.getValue();
            }
        }

        return new int[]{chatRoom, chatRoomMsg};
    }

    /**
     * 根据指定联系人，获取该联系人对应消息数.
     *
     * @param chatId chatId
     * @return 第一个值为联系人数，第二个值为消息数
     */
    public int[] getMsgCount(String chatId) {
        // Index 0 is the size of the whole map, not 1. For {a: 2, b: 5} and "a" the result is {2,
        // 2}; an unknown id gives a count of 0.
        return getSinglePubCommonCount(msgCount, chatId);
    }

    /**
     * 根据指定联系人，获取该联系人对应Tips消息数.
     *
     * @param chatId chatId
     * @return 第一个值为联系人数，第二个值为消息数
     */
    public int[] getPubsubContactMsgCount(String chatId) {
        return getSinglePubCommonCount(pubsubMsgCount, chatId);
    }

    /**
     * 根据传递下来的Map，计算联系人数和消息数.
     *
     * @param source Map
     * @return 第一个值为联系人数，第二个值为消息数
     */
    private int[] getCommonCount(Map<String, Integer> source) {
        // Totals over every key. For {a: 2, b: 5} the result is {2, 7}.
        int contact = source.size();
        int count = 0;
        Set<Map.Entry<String, Integer>> entrySet = source.entrySet();

        for (Map.Entry<String, Integer> entry : entrySet) {
            count += entry.getValue();
        }

        return new int[]{contact, count};
    }

    /**
     * 根据指定联系人，获取该联系人对应消息数，主要用于Tips消息.
     *
     * @param source source
     * @param chatId chatId
     * @return 第一个值为联系人数，第二个值为消息数
     */
    private int[] getSinglePubCommonCount(Map<String, Integer> source,
                                          String chatId) {
        int contact = source.size();
        int count = 0;
        Set<Map.Entry<String, Integer>> entrySet = source.entrySet();

        for (Map.Entry<String, Integer> entry : entrySet) {
            // chatId must be non-null. Keys are unique, so at most one value is added.
            if (chatId.equals(entry.getKey())) {
                count += entry.getValue();
            }
        }

        return new int[]{contact, count};
    }

    /**
     * 是否为混合种类的消息.
     *
     * @return true则是混合种类的消息，false则反之
     */
    public boolean isMix() {
        int countSingle = msgCount.size();
        int countGroup = groupMsgCount.size();
        // True once more than one conversation exists across single and group maps. One single
        // chat plus one group gives true.
        return countSingle > 1 || countGroup > 1 || (countSingle + countGroup) > 1;
    }

    /**
     * 用于取消之前发送的通知.
     */
    public void cancleNotification() {
        notificationManager.cancel(notificationId);
        notificationManager.cancel(pubsubnotificationId);
        synchronized (notifiedChatIds) {
            for (String chatId : notifiedChatIds) {
                notificationManager.cancel(chatId, notificationId);
                notificationManager.cancel(chatId, pubsubnotificationId);
            }
            notifiedChatIds.clear();
        }
    }

    /**
     * 用于取消之前发送的所有通知.
     */
    public void cancleAllNotification() {
        notificationManager.cancelAll();
    }

}
