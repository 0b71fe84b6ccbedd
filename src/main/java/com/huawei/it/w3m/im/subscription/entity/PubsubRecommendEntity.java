/*
 * Extends PubsubEntity with extra columns: network type, QR logo URL, employee type, a follower
 * total, items, a two-dimension code, a welcome message and a recommend time. It inherits all of
 * the parent's fields, language-aware getters and name setters, and declares its own TABLENAME,
 * t_pubsub_recommend. That constant hides the parent's t_pubsub when referenced through this
 * class.
 */
package com.huawei.it.w3m.im.subscription.entity;

import com.huawei.it.w3m.im.commom.db.core.Column;

public class PubsubRecommendEntity extends PubsubEntity{

    private static final long serialVersionUID = 852158793917340831L;
    public final static String TABLENAME = "t_pubsub_recommend";
    public final static String COLUMN_NETTYPE = "netType";
    public final static String COLUMN_QRCODELOGOURL = "qrcodeLogoUrl";
    public final static String COLUMN_EMPLOYEETYPE = "employeeType";
    public final static String COLUMN_FANSTOTAL = "fansTotal";
    public final static String COLUMN_ITEMS = "items";
    public final static String COLUMN_TWODIMENSTION = "twoDimenstion";
    public final static String COLUMN_WELCOMEMESSAGE = "welcomeMessage";
    public final static String COLUMN_RECOMMENDTIME = "recommendTime";
    
    @Column(column = COLUMN_NETTYPE)
    public String netType;
    @Column(column = COLUMN_QRCODELOGOURL)
    public String qrcodeLogoUrl;
    @Column(column = COLUMN_EMPLOYEETYPE)
    public String employeeType;
    /**
     * fansTotal is the only numeric column added here; every other added column is a string.
     */
    @Column(column = COLUMN_FANSTOTAL)
    public long fansTotal;
    @Column(column = COLUMN_ITEMS)
    public String items;
    @Column(column = COLUMN_TWODIMENSTION)
    public String twoDimenstion;
    @Column(column = COLUMN_WELCOMEMESSAGE)
    public String welcomeMessage;
    @Column(column = COLUMN_RECOMMENDTIME)
    public String recommendTime;
    
}
