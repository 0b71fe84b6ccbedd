/*
 * A table-mapped row of t_white_list with an integer @Id key, a url string and a boolean state.
 * setUrl normalizes every non-null url before storing it, so getUrl returns the normalized form,
 * not the raw input.
 */
package com.huawei.it.w3m.im.subscription.entity;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.db.core.Id;

import java.io.Serializable;

public class WhiteListEntity implements Serializable {

    public final static String TABLENAME = "t_white_list";

    public final static String ID = "_id";

    public final static String URL = "url";//NAME

    public final static String STATE = "state";//值

    @Id
    @Column(column = ID)
    public int id;

    @Column(column = URL)
    public String url;

    @Column(column = STATE)
    public boolean state;

    public String getUrl() {
        return url;
    }

    /**
     * 去掉url中第一个":"及其之前的前缀
     * @param url
     */
    public void setUrl(String url) {
        if (url != null) {
            int idx = url.indexOf(":");
            if (idx >= 0 && url.length() > idx+1) {
                url = url.substring(idx+1);
            }
            // 去掉所有开头的/
            while (url.startsWith("/") && url.length() > 1) {
                url = url.substring(1);
            }
            this.url = url;
        } else {
            this.url = null;
        }
    }
}
