/*
 * Entry screen for the organization view: it shows a loading animation while the shared
 * OrganizationInitializer loads, then routes by the departments the current user manages. A single
 * department opens the wheel or a custom-group detail, depending on its type code. Several
 * departments, or a single one of another type, are listed for the user to pick. No departments
 * open an empty department detail. An init failure shows a toast and closes the screen. finish is
 * overridden so that the initializer's list-active flag is cleared whenever finish runs.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.adapter.SuperAdapter;
import com.huawei.it.w3m.im.contact.entity.DeptOfManagementEntity;
import com.huawei.it.w3m.im.contact.organization.CircleTextView;
import com.huawei.it.w3m.im.contact.organization.OrganizationInitializer;
import com.huawei.it.w3m.im.contact.organization.WheelViewFactory;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.List;

public class OrganizationListActivity extends MPFragmentActivity {

    /**
     * Same singleton that OrganizationActivity reads its cached loaders from.
     */
    private final OrganizationInitializer orgi = OrganizationInitializer.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_organization_list);

        initTitleBar();
        initView();
        prepareData();
    }

    private void initView() {
		TextView loadText = (TextView) findViewById(R.id.contact_organization_loading_text);
		// The loading text depends on whether a stored preference says the organization data was
		// initialized before.
		if (SharedPreferencesUtils.getInstance().getOrganizationInitialized()){
			loadText.setText(R.string.contact_organization_first_loading);
		} else {
			loadText.setText(R.string.contact_organization_first_loading_first);
		}

    	ImageView loading = (ImageView) findViewById(R.id.contact_organization_loading_image);
    	// The image's background in the layout must be an AnimationDrawable for this cast to
    	// succeed.
    	AnimationDrawable anim = (AnimationDrawable) loading.getBackground();
    	anim.start();
	}

	private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);

        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(R.string.contact_organization_title_name);
    }

    private void prepareData() {
        LogTools.d("organization", " OrganizationListActivity prepareData ");

        // finished leads to loadFinish. failure shows a toast and closes this screen without
        // navigating.
        orgi.init(new OrganizationInitializer.Callback() {
            @Override
            public void finished() {
                loadFinish();
            }

            @Override
            public void failure() {
                Utils.toast(R.string.contact_organization_init_failure);
                finish();
            }
        });
    }

    private void loadFinish() {
        LogTools.d("organization", " OrganizationListActivity loadFinish ");

        // If the screen is already finishing, for example because the user left before loading
        // ended, no navigation starts.
        if (!isFinishing()) {
            //go to organization or department detail, or show the dept list
            List<DeptOfManagementEntity> myDept = orgi.getManagerDept();

            if (myDept != null && !myDept.isEmpty()) {
                // A single department of type N opens the wheel, and type C opens the detail as a
                // custom group and finishes. Any other type shows the department list.
                if (myDept.size() == 1) {
                    DeptOfManagementEntity dm = myDept.get(0);
                    if (dm != null && "N".equalsIgnoreCase(dm.deptType)) {
                        toOrganization(dm);
                    } else if (dm != null && "C".equalsIgnoreCase(dm.deptType)) {
                        // Type C passes customGroup true and the department name, then finishes
                        // this screen.
                        toDepartmentDetail(dm.deptCode, dm.deptManager, true, dm.deptName, true);
                    } else {
                        showDeptList(myDept);
                    }
                } else {
                    showDeptList(myDept);
                }
            } else {
                // With no managed departments, the detail opens with a null code and manager, not
                // as a custom group, and this screen finishes.
                toDepartmentDetail(null, null, false, null, true);
            }
        }
    }

    private void toOrganization(DeptOfManagementEntity dm) {
        if (dm != null && !TextUtils.isEmpty(dm.deptCode)) {
            Intent intent = new Intent(this, OrganizationActivity.class);
            intent.putExtra("deptCode", dm.deptCode);
            intent.putExtra("managerAccount", dm.deptManager);
            // The flag is set before starting the wheel screen, and OrganizationActivity clears it
            // in onDestroy.
            orgi.setOrganConstructActived(true);
            startActivity(intent);
        }
        // The finish is posted 300 ms later on the main handler and runs even when deptCode is
        // empty and nothing was started, so the screen then simply closes.
        W3mApp.getInstance().getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 300);
    }

    private void showDeptList(final List<DeptOfManagementEntity> depts) {
        // Hides the loading animation and reveals the list in its place.
        findViewById(R.id.contact_organization_animation).setVisibility(View.GONE);
        final DeptAdapter adapter = new DeptAdapter();
        adapter.setDatas(depts);

        ListView lv = (ListView) findViewById(R.id.contact_organization_deptlist);
        lv.setVisibility(View.VISIBLE);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView lv = (ListView) parent;
                DeptOfManagementEntity dept = (DeptOfManagementEntity) lv.getAdapter().getItem(position);
                if (dept != null) {
                    // Neither branch finishes this screen, so the list is still there when the
                    // user returns. Type C opens the custom-group detail, type N opens the wheel
                    // and sets the construct flag, and any other type shows a toast.
                    if ("C".equalsIgnoreCase(dept.deptType)) {
                        toDepartmentDetail(dept.deptCode, dept.deptManager, true, dept.deptName, false);
                    } else if ("N".equalsIgnoreCase(dept.deptType)) {
                        Intent intent = new Intent(OrganizationListActivity.this, OrganizationActivity.class);
                        intent.putExtra("deptCode", dept.deptCode);
                        intent.putExtra("managerAccount", dept.deptManager);
                        startActivity(intent);
                        orgi.setOrganConstructActived(true);
                    } else {
                        Utils.toast("部门数据异常");
                    }
                }

            }
        });
    }

    private void toDepartmentDetail(String deptCode, String managerAccount, boolean customGroup, String deptName, boolean finishSelf) {
        Intent intent = new Intent(this, ContactDepartmentActivity.class);
        intent.putExtra("deptCode", deptCode);
        intent.putExtra("managerAccount", managerAccount);
        intent.putExtra("customGroup", customGroup);
        // The customGroupName extra is added only for a non-empty name; a null or empty name
        // leaves it absent.
        if (!TextUtils.isEmpty(deptName)) {
            intent.putExtra("customGroupName", deptName);
        }
        startActivity(intent);
        if (finishSelf) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Runs on every finish call, including the default back handling, so the list-active flag
        // never outlives this screen.
        orgi.setOrganListActived(false);
        super.finish();
    }

    private class DeptAdapter extends SuperAdapter<DeptOfManagementEntity> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(W3mApp.getInstance(), R.layout.contact_organization_list_item, null);
                holder = new MyViewHolder(convertView);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            DeptOfManagementEntity dept = mDatas.get(position);
            // A row with a null entry or an empty code is blanked with the level-0 colour, so a
            // recycled view never shows a previous row's text. Otherwise the circle takes the
            // level's colour.
            if (dept != null && !TextUtils.isEmpty(dept.deptCode)) {
                holder.deptName.setText(dept.deptName);
                holder.iv.setBackCircleColor(WheelViewFactory.getColorByLevel(dept.level));
                if (TextUtils.isEmpty(dept.deptName)) {
                    holder.iv.setText("");
                } else {
                    // The circle shows the first character of the name, turned into a
                    // one-character string.
                    holder.iv.setText("" + dept.deptName.charAt(0));
                }
            } else {
                setEmptyHolder(holder);
            }

            return convertView;
        }

        private void setEmptyHolder(MyViewHolder holder) {
            holder.deptName.setText("");
            holder.iv.setBackCircleColor(WheelViewFactory.getColorByLevel(0));
            holder.iv.setText("");
        }

        class MyViewHolder {
            CircleTextView iv;
            TextView deptName;

            MyViewHolder(View view) {
                iv = (CircleTextView) view.findViewById(R.id.contact_organization_list_iv);
                deptName = (TextView) view.findViewById(R.id.contact_organization_list_deptname);
                // The holder is stored as the row's tag so that getView can reuse it for recycled
                // views.
                view.setTag(this);
            }
        }
    }

}
