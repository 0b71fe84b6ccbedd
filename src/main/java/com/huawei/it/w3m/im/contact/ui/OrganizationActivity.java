/*
 * Shows a department's organization as a wheel of circle views and lets the user move down to
 * children, back up to parents, or open a department detail screen. onCreate sets up the title bar
 * and toggle, then loadData takes a cached OrganizationLoader for the intent's deptCode from the
 * shared OrganizationInitializer, and showView builds the first WheelView from it. Either step may
 * instead start ContactDepartmentActivity and finish. A move between levels adds a new WheelView
 * on top of the old one inside root and runs an animation; its end callback removes the old view
 * and clears the animation flag, which the click handlers check. The loader's track list feeds
 * both back navigation and the title popup.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.adapter.SuperAdapter;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.DeptEntity;
import com.huawei.it.w3m.im.contact.organization.ContactCircleView;
import com.huawei.it.w3m.im.contact.organization.Organization;
import com.huawei.it.w3m.im.contact.organization.OrganizationAnimationUtil;
import com.huawei.it.w3m.im.contact.organization.OrganizationInitializer;
import com.huawei.it.w3m.im.contact.organization.OrganizationLoader;
import com.huawei.it.w3m.im.contact.organization.WheelView;
import com.huawei.it.w3m.im.contact.organization.WheelViewFactory;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.LinkedList;
import java.util.Map;

public class OrganizationActivity extends MPFragmentActivity {
	/**
	 * Shared singleton that caches loaders by department code; onDestroy clears its
	 * organ-construct flag.
	 */
	private final OrganizationInitializer initializer = OrganizationInitializer.getInstance();
	/**
	 * Set only on loadData's success path; it stays null when loadData has already sent the user
	 * to the detail page, and showView relies on that.
	 */
	private OrganizationLoader loader;
	/**
	 * Level labels indexed by level minus one, used by the popup rows.
	 */
	private String[] levelName;
	/**
	 * Wheel currently on top in root; each transition replaces it, while the previous wheel stays
	 * underneath until animationCompleted removes it.
	 */
	private WheelView content;
	/**
	 * True from the start of a parent or child transition until onAnimationEnd; while it is set,
	 * circle clicks, toggle taps, the title popup and back navigation are ignored.
	 */
	private boolean animation = false;

	private FrameLayout root;
	private TextView mDenyText;
	private TextView mTitleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_organization);
		
		initTitleBar();
		initView();
		loadData();
		showView();
	}

	private void initTitleBar() {
		final RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);

		MPImageButton mLeftButton = (MPImageButton) mTitleBar
				.findViewById(R.id.w3_left_button);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
		mTitleText.setText(R.string.contact_organization_title_name);
		mTitleText.setCompoundDrawablePadding(Utils.dip2px(
				W3mApp.getInstance(), 5));
		mTitleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleClicked(mTitleBar);
			}
		});

	}

	private void initView() {
		root = (FrameLayout) findViewById(R.id.contact_organization_content);
		mDenyText = (TextView) findViewById(R.id.contact_organization_tv_deny);

		View toggleView = findViewById(R.id.contact_organization_toggle);
		toggleView.setOnClickListener(new View.OnClickListener() {
			// Time of the last accepted tap, kept in the listener so it persists across clicks; it
			// starts at 0, so the first tap always passes.
			private long time = 0L;

			@Override
			public void onClick(View v) {
				if (animation)
					return;
				// Accepts a tap only when more than 800 ms have passed since the last accepted
				// one, matching the 800 ms fade and rotation. Example: taps at 1000 and 1500 ms,
				// and the second is dropped because 500 is not above 800.
				if (System.currentTimeMillis() - time > 800) {
					time = System.currentTimeMillis();
				} else {
					return;
				}

				ContactCircleView ccv = content.getCenterView();
				if (ccv != null) {
					ccv.fadeBehind(800);
				}
				for (ContactCircleView cc : content.getRoundView()) {
					cc.fadeBehind(800);
				}
				OrganizationAnimationUtil.rotate(v, 800);
			}
		});
	}

	private void loadData() {

		// Both extras come from the caller; toDepartmentDetail below writes the same keys when it
		// leaves for the detail page.
		String deptCode = getIntent().getStringExtra("deptCode");
		String managerAccount = getIntent().getStringExtra("managerAccount");

		if (TextUtils.isEmpty(deptCode)) {
			// this is from dept list, can't be empty
			finish();
			return;
		} else {
			Map<String, OrganizationLoader> deptDetail = initializer
					.getDeptDetail();
			if (deptDetail != null && !deptDetail.isEmpty()) {
				OrganizationLoader oLoader = deptDetail.get(deptCode);
				// Current and its data must be non-null, because showView and dispatchClick
				// dereference getCurrent().getData() without checking.
				if (oLoader != null && oLoader.getCurrent() != null
						&& oLoader.getCurrent().getData() != null) {
					// this is found, no matter the deptCode is direct parent or
					// direct child.
					oLoader.resetTo(deptCode);
					loader = oLoader;
					// Loaded only on the success path, since every other path leaves this screen.
					levelName = getResources().getStringArray(R.array.contact_organization_levels);
					
				} else {
					// not loaded yet, show the department detail instead.
					toDepartmentDetail(deptCode, managerAccount, true);
				}
			} else {
				toDepartmentDetail(deptCode, managerAccount, true);
			}
		}
	}

	private void showView() {
		// no loader when loadData already left this page
		if (loader == null) {
			return;
		}
		ContactEntity user = W3mApp.getInstance().getCurrentUser();
		// With children, the wheel is built around current. Without children, only a manager gets
		// a wheel of the lone department; everyone else, including when there is no current user,
		// is sent to its detail and this activity finishes.
		Map<String, Organization> children = loader.getChildren();
		if (children != null && !children.isEmpty()) {
			content = WheelViewFactory
					.buildWheelView(loader.getCurrent(), listener);
		} else {
			Organization current = loader.getCurrent();
			if (user == null || !user.isManager) {
				toDepartmentDetail(current, true);
				return;
			} else {
				content = WheelViewFactory.buildWheelView(current, listener);
			}

		}

		// Root is empty at this point, so this wheel becomes child 0.
		root.addView(content);
	}

	/**
	 * Circle views carry their department code as the tag. Clicks with no tag, or clicks during an
	 * animation, are dropped. One shared instance is passed to every wheel built here.
	 */
	private class ContactCircleViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v instanceof ContactCircleView) {
				Object tag = v.getTag();
				if (tag == null) {
					return;
				}
				if (animation) {
					return;
				}
				String deptCode = tag.toString();
				dispatchClick((ContactCircleView) v, deptCode);
			}
		}
	};

	private View.OnClickListener listener = new ContactCircleViewClickListener();

	private void dispatchClick(ContactCircleView view, String deptCode) {
		// one is centre, others is round.
		// clicked others, and has children. then go next page.
		// clicked others, and no children. this is leaf node.
		// clicked centre, go to department detail.
		// clicked parent, go back to that page.

		Map<String, Organization> children = loader.getChildren();
		// The checks run in this order: child, then current, then parent. The first match wins,
		// and a code that matches none of them does nothing. A child counts only if it has data.
		if (children != null && !children.isEmpty()) {
			Organization child = children.get(deptCode);
			if (child != null && child.getData() != null) {
				childClicked(view, child);
				return;
			}
		}

		Organization current = loader.getCurrent();
		if (current != null && current.getData() != null) {
			if (deptCode.equals(current.getData().deptCode)) {
				// goto detail
				if (loader.hasPermission()) {
					toDepartmentDetail(current, false);
				} else {
					Intent intent = new Intent(W3mApp.getInstance(),
							VcardActivity.class);
					intent.putExtra("w3account",
							current.getData().managerAccount);
					startActivity(intent);
				}
				return;
			}
		}

		Organization parent = loader.getParent();
		if (parent != null && parent.getData() != null) {
			if (deptCode.equals(parent.getData().deptCode)) {
				parentClicked(parent);
				return;
			}
		}

	}

	/**
	 * LinkedList<Organization> track peek should be the parent in most case
	 * 
	 * @param clicked
	 */
	private void parentClicked(Organization clicked) {
		// The clicked level is compared with the level of loader.getmOrgan(). Example with mLevel
		// 4: a click at level 3 has a difference of 1 and animates, and a click at level 2 has a
		// difference of 2 and is ignored. A difference of zero or less also passes, and in that
		// case the fourth argument to buildWheelView is false.
		int clickedLevel = clicked.getData().level;
		final int mLevel = loader.getmOrgan().getData().level;
		// in some case skip original direct parent.
		// e.g. user tap very quickly.
		// but if more than one, just ignore.
		if ((mLevel - clickedLevel) <= 1) {
			animation = true;

			// Both codes are read before loader.toPrevious runs, so currentCode still names the
			// department shown before the move.
			String currentCode = loader.getCurrent().getData().deptCode;
			String myCode = loader.getmOrgan().getData().deptCode;
			loader.toPrevious(clicked);

			WheelView outView = content;
			content = WheelViewFactory.buildWheelView(clicked, currentCode,
					myCode, clickedLevel < mLevel, listener);
			// The new wheel is added hidden on top. animationCompleted later shows it and removes
			// the old wheel at index 0.
			content.hideSelf();
			root.addView(content);

			final OrganizationAnimationUtil.BackwardAnimation callback = new OrganizationAnimationUtil.BackwardAnimation(
					content, outView, currentCode);
			OrganizationAnimationUtil.performAnimation(callback,
					animationListener);

			// The notice reflects the loader that has already moved back, and animationCompleted
			// refreshes it again.
			showPermissionNotice();

		}
	}

	private void childClicked(ContactCircleView view, Organization clicked) {
		// Example with mLevel 3: a click at level 2 is ignored. A click at level 3 always
		// animates, even without children. A click at level 4 with no children opens the detail
		// without finishing, and one with children animates.
		int clickedLevel = clicked.getData().level;
		final int mLevel = loader.getmOrgan().getData().level;
		// in some case skip original direct child.
		// e.g. user tap very quickly.
		// but if less than one, just ignore.
		if (mLevel <= clickedLevel) {
			Map<String, Organization> children = clicked.getChildren();
			if (mLevel != clickedLevel && (children == null || children.isEmpty())) {
				// no children, go to department detail
				toDepartmentDetail(clicked, false);
			} else {
				// at most one level skip, or has children
				animation = true;

				WheelView outView = content;
				// do not use loader.getCurrent, build from the clicked one directly.
				content = WheelViewFactory.buildWheelView(clicked, listener);
				content.hideSelf();
				root.addView(content);

				final OrganizationAnimationUtil.ForwardAnimation callback = new OrganizationAnimationUtil.ForwardAnimation(
						content, outView, view);
				OrganizationAnimationUtil.performAnimation(callback,
						animationListener);

				// The loader advances only after the new wheel and its animation are set up.
				loader.toNext(clicked);
			}
		}
	}

	/**
	 * shows the track popup when the title is clicked
	 */
	private void titleClicked(View titleBar) {
		// The popup opens only when the track has at least two entries and no animation is
		// running. While it is open the title shows the shrink arrow, and the dismiss listener
		// restores the expand arrow.
		if (animation || loader.track.size() < 2) {
			return;
		}
		mTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(
						R.drawable.contact_organization_shrink), null);
		// popupwindow
		final PopupWindow popupWindow = createPopupWindow();

		popupWindow.showAsDropDown(titleBar);
	}

	private void animationCompleted() {
		showPermissionNotice();
		// The order is: reveal the new wheel, drop the older wheel at index 0 (addView appends, so
		// the newest view is last), then clear the flag. The expand arrow appears only when the
		// track has more than one entry for the popup to list.
		content.showSelf();
		if (root.getChildCount() > 1) {
			root.removeViewAt(0);
		}
		animation = false;
		// set title drawable.
		if (loader.track.size() > 1) {
			mTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(
							R.drawable.contact_organization_expand), null);
		} else {
			mTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
		}
	}

	private void showPermissionNotice() {
		if (loader.hasPermission()) {
			// INVISIBLE rather than GONE keeps the notice's space, so the layout does not shift
			// when permission changes.
			mDenyText.setVisibility(View.INVISIBLE);
		} else {
			mDenyText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null organization opens the detail with an empty code and a null manager account.
	 */
	private void toDepartmentDetail(Organization organ, boolean finishSelf) {
		if (organ == null) {
			toDepartmentDetail("", finishSelf);
		} else {
			toDepartmentDetail(organ.getData().deptCode, organ.getData().managerAccount, finishSelf);
		}
	}

	private void toDepartmentDetail(String deptCode, boolean finishSelf) {
		toDepartmentDetail(deptCode, null, finishSelf);
	}

	private void toDepartmentDetail(String deptCode, String managerAccount, boolean finishSelf) {
		Intent intent = new Intent(this, ContactDepartmentActivity.class);
		intent.putExtra("deptCode", deptCode);
		intent.putExtra("managerAccount", managerAccount);
		startActivity(intent);
		if (finishSelf) {
			finish();
		}
	}

	private Animator.AnimatorListener animationListener = new OrganizationAnimationListener();

	/**
	 * Only the end callback acts; it completes the transition through animationCompleted.
	 */
	private class OrganizationAnimationListener implements
			Animator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			animationCompleted();
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

	}

	@Override
	public void onBackPressed() {
		LinkedList<Organization> track = loader.track;

		// With two or more track entries, the entry before the last is treated as the parent and
		// reached through parentClicked. During an animation the press is swallowed instead of
		// closing the screen. Otherwise the default back behaviour runs.
		if (track != null && track.size() > 1) {
			Organization back = track.get(track.size() - 2);
			if (back != null && back.getData() != null) {
				if (!animation) {
					parentClicked(back);
				}
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Clears the flag that OrganizationListActivity sets before starting this screen.
		initializer.setOrganConstructActived(false);
		super.onDestroy();
	}

	private PopupWindow createPopupWindow() {
		final PopupAdapter popupAdapter = new PopupAdapter();
		popupAdapter.setDatas(loader.track);
		ListView lv = new ListView(this);
		lv.setCacheColorHint(0x00000000);
		lv.setDivider(null);
		lv.setBackgroundColor(0x00000000);

		lv.setAdapter(popupAdapter);

		// The popup is focusable and outside-touchable with a transparent background drawable, so
		// a touch outside it dismisses it.
		final PopupWindow popup = new PopupWindow(lv,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		popup.setTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popup.setOutsideTouchable(true);
		popup.setContentView(lv);

		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mTitleText
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								null,
								getResources()
										.getDrawable(
												R.drawable.contact_organization_expand),
								null);
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (popup.isShowing()) {
					popup.dismiss();
				}

				// Picking the current entry only dismisses the popup. Any other entry goes through
				// parentClicked, whose level check ignores entries more than one level above
				// getmOrgan's level.
				Organization item = (Organization) popupAdapter.getItem(position);
				if (item == loader.getCurrent()) {
					// current, do nothing
					return;
				} else {
					parentClicked(item);
				}

			}
		});

		return popup;

	}

	private class PopupAdapter extends SuperAdapter<Organization> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PopupViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(W3mApp.getInstance(), R.layout.contact_organization_track_item, null);
				holder = new PopupViewHolder(convertView);
			} else {
				holder = (PopupViewHolder) convertView.getTag();
			}

			DeptEntity dept = mDatas.get(position).getData();
			holder.deptName.setText(dept.deptName);
			// Level 1 maps to index 0, so dept.level must lie between 1 and the array length.
			holder.levelName.setText(levelName[dept.level-1]);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
			// The last row gets a grey background and a full-width divider; every other row is
			// white with a 15 dp divider inset.
			if (position == mDatas.size() - 1) {
				params.leftMargin = 0;
				convertView.setBackgroundColor(0xfff4f4f4);
			} else {
				params.leftMargin = Utils
						.dip2px(W3mApp.getInstance(), 15);
				convertView.setBackgroundColor(0xffffffff);
			}
			holder.divider.requestLayout();

			return convertView;
		}

		class PopupViewHolder {
			TextView deptName;
			TextView levelName;
			View divider;

			PopupViewHolder(View parent) {
				deptName = (TextView) parent.findViewById(R.id.contact_organization_track_deptname);
				levelName = (TextView) parent.findViewById(R.id.contact_organization_track_level);
				divider = parent.findViewById(R.id.contact_organization_track_divider);
				parent.setTag(this);
			}
		}
	}

}
