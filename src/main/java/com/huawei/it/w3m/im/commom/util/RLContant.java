package com.huawei.it.w3m.im.commom.util;

import com.huawei.w3.mobile.core.system.AppConfiguration;
import com.huawei.w3.mobile.core.utility.MPUtils;

/**
 * 常量类.
 */
public class RLContant {

    /**
     * Token的访问路径.
     */
    public static final String TOKEN_URL =
            MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?service=mchat_service&prest/edoc/soainfo";

    public static final String GROUP_ICON_TYPE = "w3_group_icon_type";
    /**
     * 群组头像文件
     */
    public static final String GROUP_ICONS_FILE = "w3_group_icons_file";
    /**
     * 默认群组头像更新时间
     */
    public static final long DEFAULT_GROUP_ICON_UPDATE_TIME = 1000000L;

    public static final boolean IM_DISABLE = false;

    /**
     * True for every debug mode except 13.
     */
    public static final boolean DEBUG = (AppConfiguration.getInstance().getDebugMode() != 13);

    /**
     * Phone paths start with "/" because they are appended directly to getCacheDir(). The sdcard
     * paths have none because callers insert File.separator.
     */
    public static final String TODO_ATTACHMENT_PHONE_PATH =
            "/todo/todo_attachments/";

    public static final String TODO_ATTACHMENT_PHONE_RMS_PATH =
            "/todo/todo_attachments_RMS/";

    public static final String TODO_ATTACHMENT_SDCARD_PATH =
            "w3_mobile/todo/todo_attachments/";

    /**
     * 新的附件缓存路径
     */
    public static final String TODO_ATTACHMENT_SDCARD_PATH_NEW =
            "w3_mobile/todo_attachments/";

    public static final String TODO_ATTACHMENT_SDCARD_RMS_PATH =
            "w3_mobile/todo/todo_attachments_RMS/";

    /**
     * 新的附件缓存路径
     */
    public static final String TODO_ATTACHMENT_SDCARD_RMS_PATH_NEW =
            "w3_mobile/todo_attachments_RMS/";
}
