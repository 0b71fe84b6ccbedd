package com.huawei.it.w3m.im.subscription.entity;

import java.util.List;

/**
 * One entry of a service number's bottom menu, parsed by JsonParse.jsonParseForBottomMenu: its
 * name, the command sent when it is clicked, and the sub menu popped up above it (if any).
 */
public class BottomMenuBarEntity {

    private String order;

    private String name;

    private String commond;

    private List<SubMenu> subMenuList;

    public void setOrder(String order) {
        this.order = order;
    }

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

    public List<SubMenu> getSubMenuList() {
        return subMenuList;
    }

    public void setSubMenuList(List<SubMenu> subMenuList) {
        this.subMenuList = subMenuList;
    }

    /**
     * An item of the popup above a menu entry; created through its enclosing entity.
     */
    public class SubMenu {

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
}
