/*
 * A node of an in-memory department tree that holds its DeptEntity, its parent and a map of
 * children keyed by deptCode. addParent and addChild set both directions of the link, and
 * removeParent and removeChildren undo them. The child map is created lazily, so getChildren
 * returns null until a child is added.
 */
package com.huawei.it.w3m.im.contact.organization;

import com.huawei.it.w3m.im.contact.entity.DeptEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * 构成组织结构的类，类似于链表结构，每一个Organization只保存其相邻的节点,即上级节点与下级节点
 */
public class Organization {
    /**
     * Keyed by each child's deptCode; it stays null until the first child is linked.
     */
    private Map<String, Organization> children;

    private Organization parent;

    private DeptEntity data;

    /**
     * A null entity throws IllegalArgumentException, so data and its deptCode key can be read
     * elsewhere without a null check on data.
     */
    Organization(DeptEntity o){
        if(o == null){
            throw new IllegalArgumentException(" deptEntity must be not null when you new Organization ... ");
        }
        this.data = o;
    }

    /**
     * p must be non-null. A child with the same deptCode is overwritten, and this node is not
     * removed from any earlier parent's map.
     */
    public Organization addParent(Organization p){
        this.parent = p;
        Map<String, Organization> children = p.getChildren();
        if(children == null){
            children = new HashMap<String, Organization>();
            // The new empty map is installed on p before this node is put into that same map.
            p.addChildren(children);
        }
        children.put(this.data.deptCode, this);
        return this;
    }

    public Organization addChild(Organization child){
        if(child != null){
            if(this.children == null){
                this.children = new HashMap<>();
            }
            child.parent = this;
            String key = child.data.deptCode;
            // If a child with this deptCode already exists, that entry stays and the new child is
            // not stored.
            Organization organization = this.children.get(key);
            if(organization == null){
                this.children.put(key, child);
            }
        }
        return this;
    }

    /**
     * Replaces the whole map without copying it; children in the old map keep their parent link to
     * this node.
     */
    public Organization addChildren(Map<String, Organization> children) {
        if(children == null){
            throw new IllegalArgumentException("children must be not null .... ");
        }

        for(Map.Entry<String, Organization> me : children.entrySet()){
            me.getValue().parent = this;
        }

        this.children = children;
        return this;
    }

    /**
     * Detaches this node alone: it leaves the parent's child map, and its siblings stay.
     */
    public void removeParent(){
        if(this.parent != null){
            Map<String, Organization> children = this.parent.getChildren();
            if(children != null){
                children.remove(this.data.deptCode);
            }
        }
        this.parent = null;
    }

    /**
     * Every current child loses its parent link before the map is dropped, so getChildren then
     * returns null.
     */
    public void removeChildren(){
        if(this.children != null){
            for(Map.Entry<String, Organization> me : this.children.entrySet()){
                me.getValue().parent = null;
            }
        }
        this.children = null;
    }

    public DeptEntity getData(){
        return this.data;
    }

    public Organization getParent(){
        return this.parent;
    }

    public Map<String, Organization> getChildren(){
        return this.children;
    }
}
