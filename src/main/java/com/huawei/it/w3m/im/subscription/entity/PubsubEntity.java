/*
 * A database-mapped record of one public account. Each field is bound through @Column to the
 * column named by one of the string constants. Name, description and sort-letter name each have a
 * Chinese and an English variant, and the getters choose between them with
 * LanguageUtil.isChinese(). The two name setters also recompute the matching sort-letter field
 * through Sort, so setting a name through them keeps its sort key in step. fromJson builds an
 * instance from a JSON string through JsonUtils.
 */
package com.huawei.it.w3m.im.subscription.entity;

import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.entity.BaseEntity;
import com.huawei.it.w3m.im.commom.util.LanguageUtil;
import com.huawei.it.w3m.im.commom.util.Sort;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;

public class PubsubEntity extends BaseEntity {

    private static final long serialVersionUID = -94964925919877100L;

    /**
     * 时间轴
     */
    public final static String TIMEOUT1FORCHAT = "pubsub_timeout1_chat";
    public final static String TIMEOUT1FORWAITING = "pubsub_timeout1_waiting";
    public final static String TIMEOUT2FORCHAT = "pubsub_timeout2_chat";
    public final static String TIMEOUT2FORWAITING = "pubsub_timeout2_waiting";
    public final static String TIMEOUTAFTERGETNAMES = "pubsub_timeout_after_get_names";
    /**
     * 公众号id
     */
    public final static String PUBSUBID = "pubsub_id";
    /**
     * 服务号名称
     */
    public final static String NAME = "pubsub_name";
    public final static String NAME_EN = "pubsub_name_en";
    /**
     * 描述
     */
    public final static String DESCRIPTION = "pubsub_description";
    public final static String DESCRIPTION_EN = "pubsub_description_en";
    public final static String VERSION = "pubsub_version";
    /**
     * g公众号头像地址
     */
    public final static String ICONURL = "pubsub_icon_url";
    /**
     * 公众号二维码大图
     */
    public final static String QRCODEBIGURL = "pubsub_qrcode_big_url";
    /**
     * 公众号二维码小图
     */
    public final static String QRCODESMALLURL = "pubsub_qrcode_small_url";
    public final static String MENUTEXT = "pubsub_menu_text";
    /**
     * These columns hold sort keys that setPubsubName and setPubsubNameEn derive from the names;
     * assigning name or nameEn directly leaves them unchanged.
     */
    public final static String SORTLETTERNAME = "sortLetterName";
    public final static String SORTLETTERNAME_EN = "sortLetterName_en";
    /**
     * 是否置顶
     */
    public final static String ISTOP = "pubsub_top";
    public final static String LETTERINDEX = "pubsub_letter_index";
    public final static String ISOFFICIAL = "pubsub_is_official";
    public final static String ISSUBSCRIBED = "pubsub_is_subscribed";
    public final static String ISBLACKED = "pubsub_is_blacked";

    /**
     * 公众号是否必须关注
     */
    public final static String REQUIRED = "pubsub_required";
    /**
     * 公众号是否接受
     */
    public final static String ISRECEIVEMESSAGE = "pubsub_is_receive_message";
    /**
     * nodeType字段用于区分普通公众号和业务公众号
     * 默认值
     */
    public final static String NODE_TYPE = "node_type";
    /**
     * nodeType starts at this value through its field initializer, and NODE_TYPE_BUSINESS is the
     * only other value defined here.
     */
    public final static String NODE_TYPE_COMMON = "common";
    /*公众号类型：业务*/
    public final static String NODE_TYPE_BUSINESS = "business";
    @Column(column = PUBSUBID)
    public String pubsubId;
    @Column(column = TIMEOUT1FORCHAT)
    public String timeOut1ForChat;
    @Column(column = TIMEOUT1FORWAITING)
    public String timeOut1ForWaiting;
    @Column(column = TIMEOUT2FORCHAT)
    public String timeOut2ForChat;
    @Column(column = TIMEOUT2FORWAITING)
    public String timeOut2ForWaiting;
    @Column(column = TIMEOUTAFTERGETNAMES)
    public String timeOutAfterGetNames;
    //公众号名称
    @Column(column = NAME)
    public String name;
    @Column(column = NAME_EN)
    public String nameEn;
    //描述
    @Column(column = DESCRIPTION)
    public String description;
    @Column(column = DESCRIPTION_EN)
    public String descriptionEn;
    //系统版本
    @Column(column = VERSION)
    public String version;
    @Column(column = ICONURL)
    public String iconUrl;
    @Column(column = QRCODEBIGURL)
    public String qrcodeBigUrl;
    @Column(column = QRCODESMALLURL)
    public String qrcodeSmallUrl;
    @Column(column = MENUTEXT)
    public String menuText;
    @Column(column = SORTLETTERNAME)
    public String sortLetterName;
    @Column(column = SORTLETTERNAME_EN)
    public String sortLetterNameEn;
    //字母索引
    @Column(column = LETTERINDEX)
    public int letterIndex;
    //是否是官方
    @Column(column = ISOFFICIAL)
    public boolean isOfficial;
    //是否订阅
    @Column(column = ISSUBSCRIBED)
    public boolean isSubscribed;
    //是否黑名单
    @Column(column = ISBLACKED)
    public boolean isBlacked;
    //是个是必须订阅
    @Column(column = REQUIRED)
    public boolean required;
    //是否接受消息
    @Column(column = ISRECEIVEMESSAGE)
    public boolean isReceiveMessage;
    @Column(column = ISTOP)
    public boolean isTop;


    //默认值nodeType=common 公众号
    @Column(column = NODE_TYPE)
    public String nodeType = NODE_TYPE_COMMON;

    /**
     * 获取合适的公众号名称
     * 允许中文显示中文
     * 允许英文显示英文
     */
    public String getPubsubName() {
        // The result starts as the Chinese name and switches to nameEn only on a non-Chinese
        // locale with a non-empty nameEn. An English UI therefore falls back to name when nameEn
        // is null or "".
        String nameResult = name;

        boolean isZh = LanguageUtil.isChinese();
        if (isZh) {
            nameResult = name;
        } else {
            if (TextUtils.isEmpty(nameEn)) {
                nameResult = name;
            } else {
                nameResult = nameEn;
            }
        }
        return nameResult;
    }

    public String getSortLetterName() {
        // Unlike getPubsubName there is no fallback: on a non-Chinese locale this returns
        // sortLetterNameEn even when it is null.
        if (LanguageUtil.isChinese()) {
            return sortLetterName;
        } else {
            return sortLetterNameEn;
        }
    }

    public String getDescription() {
        // The choice works the same way as getSortLetterName: a non-Chinese locale gets
        // descriptionEn as it is, even when null, and never falls back to description.
        boolean isZh = LanguageUtil.isChinese();
        if (isZh) {
            return description;
        } else {
            return descriptionEn;
        }
    }


    /**
     * 设置公众号名称
     *
     * @param pubsubName
     */
    public void setPubsubName(String pubsubName) {
        // Storing the name and recomputing sortLetterName together keeps the two in step. A null
        // name clears the sort letter instead of passing null into Sort.getSortLetter.
        this.name = pubsubName;
        if (null == pubsubName) {
            sortLetterName = null;
        } else {
            sortLetterName = Sort.getInstance().getSortLetter(pubsubName);
        }

    }

    public void setPubsubNameEn(String pubsubNameEn) {
        // This mirrors setPubsubName for the English pair: nameEn and sortLetterNameEn change
        // together, and null clears both.
        this.nameEn = pubsubNameEn;
        if (null == pubsubNameEn) {
            sortLetterNameEn = null;
        } else {
            sortLetterNameEn = Sort.getInstance().getSortLetter(pubsubNameEn);
        }
    }


    public static PubsubEntity fromJson(String jsonStr) {
        // JsonUtils creates the object for the PubsubEntity class, and the cast narrows its return
        // type to this class.
        return (PubsubEntity) JsonUtils.parseJson2Object(jsonStr, PubsubEntity.class);
    }

    /**
     * The table name for this entity; PubsubRecommendEntity declares its own TABLENAME, which
     * hides this one when referenced through that class.
     */
    public final static String TABLENAME = "t_pubsub";

}
