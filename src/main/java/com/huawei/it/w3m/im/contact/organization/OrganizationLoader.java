/*
 * Builds an in-memory department tree from DeptDBHelper queries and moves a browsing root up and
 * down it. buildFromLocal attaches the own department's parent, siblings and children, then fills
 * grandchildren before returning; build wraps an existing tree without querying. toNext steps into
 * a child already held by the current root and queues grandchild loading on the shared executor.
 * toPrevious follows parent links upward and prunes grandchild subtrees more than one level below
 * the own department, and resetTo chooses between the two by searching children, then ancestors,
 * then siblings. The fields current and track are shared by these calls and by the queued
 * background task.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.text.TextUtils;

import com.huawei.it.w3m.im.contact.entity.DeptEntity;
import com.huawei.it.w3m.im.contact.organization.db.DeptDBHelper;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;

/**
 * 组织结构加载器<br>
 * 进入下一级时，异步加载其第二代子树<br>
 * 返回上一级时，清除多余层级的子树
 */
public class OrganizationLoader {

    /**
     * 从自身组织到当前树根的路径
     */
    public LinkedList<Organization> track = new LinkedList<Organization>();

    /**
     * 本身的组织结构
     */
    private final Organization mOrgan;

    /**
     * 当前树根
     */
    private Organization current;

    /**
     * One helper instance shared by every loader and fetched when the class loads; all database
     * reads below go through it.
     */
    private static final DeptDBHelper helper = DeptDBHelper.getInstance();

    /**
     * Private, so instances come only from build or buildFromLocal.
     */
    private OrganizationLoader(Organization organ) {
        this.mOrgan = organ;
        this.current = mOrgan;
        // The track starts with the own organization, and toNext appends to it. toPrevious pops one
        // entry for each parent step while there is one, so the last entry is the current root
        // while it is at or below the own organization.
        track.addLast(current);
    }

    /**
     * 由已有的组织结构构建OrganizationLoader
     */
    public static OrganizationLoader build(Organization organ) {
        // Unlike buildFromLocal, this neither queries the database nor loads grandchildren; the
        // tree is used as given.
        if (organ == null || organ.getData() == null) {
            throw new IllegalArgumentException(" organization must be not null ");
        }
        return new OrganizationLoader(organ);
    }

    /**
     * 从本地数据库构建自己所在部门的组织结构<br>
     * 包括上级、同级、下级及下级的下级
     */
    public static OrganizationLoader buildFromLocal(String deptCode) {
        LogTools.d("organization", " OrganizationLoader start build from local deptCode =" + deptCode);
        // A null or empty code throws, while a code with no matching row, or with no related
        // records, returns null instead.
        if (TextUtils.isEmpty(deptCode)) {
            throw new IllegalArgumentException(" deptcode must be not null ");
        }
        DeptEntity data = helper.findByCode(deptCode);
        if (data == null) {
            LogTools.d("organization", " OrganizationLoader load own department failed ... ");
            return null;
        }
        LogTools.d("organization", " OrganizationLoader getMyDept success : " + data.deptCode + "  " + data.deptName);
        Organization organ = new Organization(data);
        // The two loops below sort these records by comparing deptCode and higherDeptCode with the
        // own department, so a record matching neither link is ignored.
        List<DeptEntity> records = helper.findOrganization(data);
        if (records == null || records.isEmpty()) {
            LogTools.d("organization", " OrganizationLoader load own organization failed ... ");
            return null;
        }

        Organization parent = null;
        for (DeptEntity entity : records) {
            if (entity == null) {
                continue;
            }

            // The own department's higherDeptCode is dereferenced for every record, so it must be
            // non-null here. If several records match, each is added as a parent and the variable
            // keeps the last one, which then receives the siblings.
            if (data.higherDeptCode.equals(entity.deptCode)) {
                LogTools.d("organization", " OrganizationLoader capture parent : " + entity.deptCode + "  " + entity.deptName);
                parent = new Organization(entity);
                organ.addParent(parent);
            }
        }

        // This second pass runs after the parent is known because sibling capture attaches to it.
        // Children go into a map keyed by deptCode, so a repeated code keeps the last record, and
        // they are attached in one addChildren call.
        Map<String, Organization> unequalChild = new HashMap<String, Organization>();
        for (DeptEntity entity : records) {
            if (entity == null) {
                continue;
            }
            if (data.deptCode.equals(entity.higherDeptCode)) {
                LogTools.d("organization", " OrganizationLoader capture a child : " + entity.deptCode + "  " + entity.deptName);
                unequalChild.put(entity.deptCode, new Organization(entity));
            } else if (parent != null) {
                if (data.higherDeptCode.equals(entity.higherDeptCode)) {
                    LogTools.d("organization", " OrganizationLoader capture equal : " + entity.deptCode + "  " + entity.deptName);
                    parent.addChild(new Organization(entity));
                }
            }
        }
        organ.addChildren(unequalChild);
        // current equals organ at this point, so loadSecondChildren runs on this thread and fills
        // the own department's grandchildren before the loader is returned.
        OrganizationLoader loader = new OrganizationLoader(organ);
        loader.loadSecondChildren();
        return loader;
    }

    /**
     * 重置当前的树根，child或parrent
     *
     * @param deptCode 目标部门编码
     */
    public void resetTo(String deptCode) {
        // Resetting to the current root's own code changes neither current nor track.
        if (TextUtils.isEmpty(deptCode) || deptCode.equals(current.getData().deptCode)) {
            /*deptCode为空 或者 当前组织的deptcode与之相等*/
            return;
        }

        Map<String, Organization> children = current.getChildren();
        if (children != null) {
            Organization child = children.get(deptCode);
            if (child != null && deptCode.equals(child.getData().deptCode)) {
                this.toNext(child);
                return;
            }
        }

        Organization parent = current.getParent();
        // A top-level root has no ancestors or siblings to search, and returning here keeps the
        // sibling lookup below from reaching a null parent.
        if (parent == null) {
            return;
        }
        // The nearest matching ancestor wins. Example: with current C under B under A, resetting
        // to A's code calls toPrevious(A), which climbs two steps and pops two track entries.
        while (parent != null) {
            if (deptCode.equals(parent.getData().deptCode)) {
                toPrevious(parent);
                return;
            }
            parent = parent.getParent();
        }

        /*在同级组织中查找，找到则先退到上一级再进入该组织*/
        Map<String, Organization> equals = current.getParent().getChildren();
        if (equals != null) {
            Organization organ = equals.get(deptCode);
            // A code found in none of the children, ancestors or siblings leaves current and track
            // unchanged.
            if (organ != null) {
                // Stepping up first makes the parent the current root, so toNext finds organ in
                // that parent's children map, where it was just looked up.
                toPrevious(current.getParent());
                toNext(organ);
            }
        }
    }


    /**
     * 拿出第二代子树的所有组员，并为第一代子树的相对应的节点，添加组员树
     */
    private void loadSecondChildren() {
        LogTools.d("organization", " OrganizationLoader  start  load second chindren ");
        Map<String, Organization> children = current.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }

        // One query covers all child codes; the results are split per child below.
        List<DeptEntity> childrenList = helper.findChildren(children.keySet());
        if (childrenList == null || childrenList.isEmpty()) {
            return;
        }

        for (Entry<String, Organization> entry : children.entrySet()) {
            String key = entry.getKey();
            Organization value = entry.getValue();
            if (TextUtils.isEmpty(key) || value == null || value.getData() == null) {
                continue;
            }

            HashMap<String, Organization> c = new HashMap<String, Organization>();
            for (DeptEntity dept : childrenList) {
                if (dept == null) {
                    continue;
                }
                // Example: children A and B, with results A1 and A2 under A and B1 under B, give A
                // the map {A1, A2} and B the map {B1}.
                if (key.equals(dept.higherDeptCode)) {
                    c.put(dept.deptCode, new Organization(dept));
                }
            }
            // A child with no matching results gets no addChildren call, so any children it
            // already holds are kept.
            if (c.size() > 0) {
                value.addChildren(c);
            }
        }
        LogTools.d("organization", " OrganizationLoader  finish  load second chindren ");
    }


    /**
     * 清除第二代子树下多余的子树
     */
    private void cleanRemainChildren() {
        Map<String, Organization> children = current.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }

        for (Entry<String, Organization> entry : children.entrySet()) {
            Organization value = entry.getValue();
            if (value == null || value.getChildren() == null || value.getChildren().isEmpty()) {
                continue;
            }
            Map<String, Organization> c = value.getChildren();
            for (Entry<String, Organization> me : c.entrySet()) {
                Organization v = me.getValue();
                if (v == null) {
                    continue;
                }
                /*层级比自身组织低一级以上的第二代子树，删除其子树*/
                if (v.getData().level > mOrgan.getData().level + 1) {
                    v.removeChildren();
                }
            }
        }
    }

    /**
     * 进入下一级，同时加载下一级的下一级
     *
     * @param child 要进入的子组织
     * @return 新的树根，当前没有子组织时为null
     */
    public Organization toNext(Organization child) {
        // A null child throws, but a root with no children returns null without moving.
        if (child == null) {
            throw new IllegalArgumentException(" child must be not null when toNext ... ");
        }
        Map<String, Organization> children = current.getChildren();
        if (children == null || children.isEmpty()) {
            return null;
        }

        /*根据deptCode，从当前子树中取出对应的组织*/
        Organization organ = children.get(child.getData().deptCode);
        if (organ == null || organ.getData() == null) {
            throw new IllegalStateException(" an error occured when get child organization ... ");
        }


        /*track添加新树根，current指向该组织*/
        current = organ;
        track.add(current);

        // Grandchild loading is only queued here, so the returned root may not have its
        // grandchildren yet.
        this.loadNext();

        return current;
    }

    /**
     * 退到指定的上级，同时清除多余的子树
     *
     * @param parent 要退到的上级组织
     * @return 当前树根
     */
    public Organization toPrevious(Organization parent) {
        if (parent == null) {
            return null;
        }

        // Compares by reference and pops one track entry per step up, none once the track is
        // empty. If parent is not an ancestor, this stops at the top root.
        while (current != parent && current.getParent() != null) {
            current = current.getParent();
            if (!track.isEmpty()) {
                track.removeLast();
            }
        }
        /*清除多余的子树*/
        this.cleanRemainChildren();
        return current;
    }

    /**
     * 在线程池中异步加载当前树根的第二代子树
     */
    private void loadNext() {
        // With no executor, or one that is shut down or terminated, nothing is queued and no
        // grandchildren are loaded.
        ExecutorService executor = OrganizationInitializer.getInstance().executor;
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread and reads current when it runs, not when it was queued, so
                // a later navigation changes which root gets filled.
                DeptEntity mDept = mOrgan.getData();
                DeptEntity currDept = current.getData();
                // Loads when the current root's level is greater than the own level, or when it is
                // the own department (codes compared ignoring case). Example: with own level 3, a
                // level 4 root is loaded and a level 2 root is skipped.
                if (mDept.level < currDept.level || mDept.deptCode.equalsIgnoreCase(currDept.deptCode)) {
                    loadSecondChildren();
                    LogTools.d("organization", " load next finished ");
                } else {
                    LogTools.d("organization", " needn't load next ");
                }
            }
        });
    }

    /**
     * 判断是否有权限
     */
    public boolean hasPermission() {
        if (current == null || mOrgan == null) {
            return false;
        }
        DeptEntity currDept = current.getData();
        DeptEntity mDept = mOrgan.getData();
        // Returns false only for a different department at the same level as the own department;
        // any other level, or the own department itself, returns true.
        return currDept.level != mDept.level || currDept.deptCode.equalsIgnoreCase(mDept.deptCode);
    }


    /**
     * get current organization
     */
    public Organization getCurrent() {
        return current;
    }

    /**
     * get current`s parent organization
     */
    public Organization getParent() {
        return current.getParent();
    }

    /**
     * get current`s children organization
     */
    public Map<String, Organization> getChildren() {
        return current.getChildren();
    }


    /**
     * get my`s own organization
     */
    public Organization getmOrgan() {
        return mOrgan;
    }

    /**
     * 销毁
     */
    public void destroy() {
    }
}
