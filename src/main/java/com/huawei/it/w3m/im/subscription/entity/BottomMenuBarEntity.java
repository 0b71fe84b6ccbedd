package com.huawei.it.w3m.im.subscription.entity;

import java.util.List;

/**
 * One entry of a service number's bottom menu, parsed by JsonParse.jsonParseForBottomMenu: its
 * name, the command sent when it is clicked (MenuEntry), and the sub menu popped up above it (if any).
 */
public class BottomMenuBarEntity extends MenuEntry {

    private String order;

    private List<SubMenu> subMenuList;

    public void setOrder(String order) {
        this.order = order;
    }

    public List<SubMenu> getSubMenuList() {
        return subMenuList;
    }

    public void setSubMenuList(List<SubMenu> subMenuList) {
        this.subMenuList = subMenuList;
    }

    /**
     * An item of the popup above a menu entry (name and command); created through its enclosing entity.
     */
    public class SubMenu extends MenuEntry {
    }
}
