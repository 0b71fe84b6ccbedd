/*
 * Owns the single OrganDbManager for the per-user organization database that the department,
 * managed-department and colleague helpers share. The manager is created once, in the eager
 * singleton's constructor, with schema version 1. Its callback creates the three tables and steps
 * through upgrades one version at a time.
 */
package com.huawei.it.w3m.im.contact.organization.db;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.contact.entity.ColleagueEntity;
import com.huawei.it.w3m.im.contact.entity.DeptEntity;
import com.huawei.it.w3m.im.contact.entity.DeptOfManagementEntity;
import com.huawei.svn.sdk.sqlite.SQLiteDatabase;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.StringUtils;

import java.io.File;

public class OrganDbHelper
{
    private final static String DATABASE_NAME = "organization.db";

    private final static int VERSION = 1;

    private final OrganDbManager dbManager;

    private static OrganDbHelper instance = new OrganDbHelper();

    private OrganDbHelper()
    {
        dbManager = OrganDbManager.create(getDBDirectory(), DATABASE_NAME, VERSION, new OrganDbCallback());
    }

    public static OrganDbHelper getInstance()
    {
        return instance;
    }

    private String getDBDirectory()
    {
        // The directory is fixed when the singleton is built: for user "Abc" it is dataDir +
        // "/databases/abc/", and for an empty user name it is just dataDir + "/databases/".
        String account = Commons.getUserName().toLowerCase();
        String path = W3mApp.getInstance().getApplicationInfo().dataDir + "/databases/";

        if (!StringUtils.isEmptyOrNull(account))
        {
            path += account + File.separator;
        }

        return path;
    }

    public OrganDbManager getDbManager()
    {
        return dbManager;
    }

    private class OrganDbCallback implements OrganDbManager.DbCallback
    {

        public void onUpgrade(OrganDbManager dbManager, SQLiteDatabase db, int oldVerion, int newVersion)
        {
            // Applies each intermediate version in turn, so going from 1 to 3 would call upgradeTo
            // for 2 and then for 3.
            for (int i = oldVerion + 1; i <= newVersion; i++)
            {
                upgradeTo(db, i);
            }
        }

        public void onCreate(OrganDbManager dbManager, SQLiteDatabase db)
        {
            // These table names are the ones the helpers' raw SQL uses directly.
            dbManager.createTable(DeptEntity.class, "t_depts");
            dbManager.createTable(DeptOfManagementEntity.class, "t_dept_of_management");
            dbManager.createTable(ColleagueEntity.class, "t_colleague");
        }
    }

    private void upgradeTo(SQLiteDatabase db, int version)
    {
        // Every case, version 2 included, currently leaves the schema unchanged.
        switch (version)
        {
            case 2:
                break;
            default:
                break;
        }
    }

}
