package com.huawei.it.w3m.im.subscription.entity;

/**
 * What every entry of a service number's menu has, a bottom-bar entry (BottomMenuBarEntity) and an item of its
 * popup (BottomMenuBarEntity.SubMenu) alike: its name and the command sent when it is clicked.
 */
public class MenuEntry {

    private String name;

    private String commond;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommond() {
        return commond;
    }

    public void setCommond(String commond) {
        this.commond = commond;
    }
}
