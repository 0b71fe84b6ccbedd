/*
 * Builds the organisation wheel for one Organization node, choosing a QuarterWheelView when the
 * node has more than six children and a WholeWheelView otherwise. Each wheel gets the parent as
 * top view (when the parent's level is not 0), the node itself as centre view and one
 * ContactCircleView per child. Each circle starts with the shared default bitmaps, then swaps in
 * the manager's avatar when Glide finishes loading it, is coloured by department level and is
 * tagged with its deptCode. After the children are added, the list returned by getRoundView is
 * reordered so the selected and own departments land at fixed slots.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.DeptEntity;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;

import java.util.List;
import java.util.Map;

/**
 * 生成WheelView组件的工厂类
 */
public class WheelViewFactory {
	/**
	 * Computed once at class load from the application instance, so W3mApp must already exist when
	 * this class is first used; it is both the circle size and, halved, the avatar load size.
	 */
	public static final int DEFAULT_DIAMETER = Utils.dip2px(W3mApp.getInstance(), 105);

	/* private */
	private static final int COLOR_FIRST = -7243009;
	private static final int COLOR_SECOND = -10644481;
	private static final int COLOR_THIRD = -12988769;
	private static final int COLOR_FOURTH = -6633368;
	private static final int COLOR_FIFTH = -11083833;
	private static final int COLOR_SIXTH = -10169606;
	private static final int COLOR_SEVENTH = -6383620;
	private static final int COLOR_EIGHTH = -14236929;
	private static final int COLOR_CUSTOMER = -2498579;
	/**
	 * Indexes 0 to 7 serve levels 1 to 8; index 8 is the fallback for every other level.
	 */
	private static final int[] COLORS = {
			COLOR_FIRST,
			COLOR_SECOND,
			COLOR_THIRD,
			COLOR_FOURTH,
			COLOR_FIFTH,
			COLOR_SIXTH,
			COLOR_SEVENTH,
			COLOR_EIGHTH,
			COLOR_CUSTOMER
	};

	/**
	 * 根据不同的部门级别,得到不同的颜色
	 * @param level 部门级别
	 * @return 对应的颜色
	 */
	public static int getColorByLevel(int level) {
		// For example, level 3 gives COLORS[2], while level 0 or level 12 gives COLORS[8].
		return (level > 0 && level < 9) ? COLORS[level - 1] : COLORS[8];
	}

	public static WheelView buildWheelView(Organization organization, View.OnClickListener listener) {
		// With no codes and isTop false, no circle is ever moved after being added.
		return buildWheelView(organization, null, null, false, listener);
	}

	public static WheelView buildWheelView(Organization organization, String currentCode, String myCode, boolean isTop, View.OnClickListener listener) {
		if (organization == null) {
			throw new IllegalArgumentException("organization must be not null when build WheelView");
		}

		Map<String, Organization> children = organization.getChildren();
		// Seven or more children give a quarter wheel, exactly six give a whole wheel, and a null
		// map also goes to the whole wheel.
		return (children != null && children.size() > 6)
				? buildQuarterWheelView(organization, currentCode, myCode, isTop, listener) : buildWholeWheelView(organization, myCode, isTop, listener);
	}

	/**
	 * 构造6人以下的WholeWheelView
	 * @param organization 组织架构节点
	 * @param listener 全局点击监听
	 * @return WholeWheelView实例
	 */
	private static WholeWheelView buildWholeWheelView(Organization organization, String myCode, boolean isTop, View.OnClickListener listener) {
		WholeWheelView wheelView = new WholeWheelView(W3mApp.getInstance());
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(DEFAULT_DIAMETER, DEFAULT_DIAMETER);

		Organization parent = organization.getParent();
		// A level-0 parent gets no top view; parent.getData() must be non-null here because its
		// level is read directly.
		if (parent != null && parent.getData().level != 0) {
			// isMate false hides the avatar image on the top and centre circles.
			ContactCircleView c = buildContactCircleView(parent.getData(), listener, false);
			wheelView.addTopView(c, p);
		}

		ContactCircleView c = buildContactCircleView(organization.getData(), listener, false);
		wheelView.addCenterView(c, p);

		ContactCircleView self = null;
		Map<String, Organization> children = organization.getChildren();
		if (children != null && !children.isEmpty()) {
			for (Map.Entry<String, Organization> me : children.entrySet()) {
				// Entries with a null key, value or data are skipped, so they get no circle.
				if (me.getKey() == null || me.getValue() == null || me.getValue().getData() == null) {
					continue;
				}

				DeptEntity dept = me.getValue().getData();
				c = buildContactCircleView(dept, listener, true);
				wheelView.addView(c, p);

				// Only matched when isTop is set; if several children share myCode, the last one
				// wins.
				if (isTop && !TextUtils.isEmpty(myCode) && myCode.equals(dept.deptCode)) {
					self = c;
				}
			}

			if (self != null) {
				List<ContactCircleView> roundView = wheelView.getRoundView();
				int index = roundView.indexOf(self);
				if (index != 0) {
					// Swaps rather than inserts: with [A, B, C, S] and S at index 3, the list
					// becomes [S, B, C, A].
					ContactCircleView previou = roundView.set(0, self);
					roundView.set(index, previou);
				}
			}
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		wheelView.setLayoutParams(params);
		return wheelView;
	}

	/**
	 * 构造6人以上组织架构的的WheelView
	 * 选中的节点(currentCode)位置大于4时换到第3个位置, 自己所在的节点(myCode)换到第2个位置
	 * @param organization 组织架构节点
	 * @param listener 全局点击监听
	 * @return QuarterWheelView实例
	 */
	private static QuarterWheelView buildQuarterWheelView(Organization organization, String currentCode, String myCode, boolean isTop, View.OnClickListener listener) {
		// Needs at least seven children, matching the dispatch rule in buildWheelView.
		if (organization.getChildren() == null || organization.getChildren().size() < 7) {
			throw new IllegalStateException("organization's children must be more than six when build QuarterWheelView");
		}

		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(DEFAULT_DIAMETER, DEFAULT_DIAMETER);
		QuarterWheelView wheelView = new QuarterWheelView(W3mApp.getInstance());
		Organization parent = organization.getParent();
		if (parent != null && parent.getData().level != 0) {
			ContactCircleView c = buildContactCircleView(parent.getData(), listener, false);
			wheelView.addTopView(c, p);
		}
		ContactCircleView c = buildContactCircleView(organization.getData(), listener, false);
		wheelView.addCenterView(c, p);

		ContactCircleView sign = null;
		ContactCircleView self = null;
		Map<String, Organization> children = organization.getChildren();
		if (children != null && !children.isEmpty()) {
			for (Map.Entry<String, Organization> me : children.entrySet()) {
				// Unlike the whole-wheel loop, a null key is not skipped here.
				if (me.getValue() == null || me.getValue().getData() == null) {
					continue;
				}
				DeptEntity dept = me.getValue().getData();
				c = buildContactCircleView(dept, listener, true);
				wheelView.addView(c, p);

				if (!TextUtils.isEmpty(currentCode) && currentCode.equals(dept.deptCode)) {
					sign = c;
				}
				if (isTop && !TextUtils.isEmpty(myCode) && myCode.equals(dept.deptCode)) {
					self = c;
				}
			}
		}

		if (sign != null) {
			List<ContactCircleView> roundView = wheelView.getRoundView();
			int index = roundView.indexOf(sign);
			// Only a selection past index 4 is moved into slot 2; for example, a selection at
			// index 7 swaps with whatever sits at index 2, while one at index 3 stays put.
			if (index > 4) {
				ContactCircleView previou = roundView.set(2, sign);
				roundView.set(index, previou);
			}
		}

		// Runs after the selection swap, so slot 1 wins: if the selected and own circles are the
		// same view, it ends up at index 1, not 2.
		if (self != null) {
			List<ContactCircleView> roundView = wheelView.getRoundView();
			int index = roundView.indexOf(self);
			if (index != 1) {
				ContactCircleView previou = roundView.set(1, self);
				roundView.set(index, previou);
			}
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		wheelView.setLayoutParams(params);

		return wheelView;
	}

	/**
	 * 生成轮盘中的ContactCircleView
	 * @param dept 需要显示在ContactCircleView的上小圆中的头像对应的{@link DeptEntity}实例
	 * @param listener 点击事件
	 * @return ContactCircleView实例，或null
	 */
	private static ContactCircleView buildContactCircleView(DeptEntity dept,
															View.OnClickListener listener,
															boolean isMate) {
		// Returns null for a null department; callers hand the result straight to the wheel.
		if (dept == null) {
			return null;
		}

		ContactCircleView cc = new ContactCircleView(W3mApp.getInstance());

		OrganizationInitializer initializer = OrganizationInitializer.getInstance();
		// The default image shows until the asynchronous avatar load finishes.
		cc.setAboveBitmap(initializer.defaultImage);
		cc.setBehindEmployeesBitmap(initializer.behindEmployeesBitmap);
		cc.setBehindSubDeptBitmap(initializer.behindSubDeptBitmap);

		// A final alias is needed so the anonymous Glide target can reach the circle.
		final ContactCircleView view = cc;
		String iconUrl = ContactEntity.getUserIconUrl(XmppUtil.format2EmployeeId(dept.managerAccount), 1);
		Glide.with(W3mApp.getInstance())
				.load(iconUrl)
				.asBitmap()
				.into(new SimpleTarget<Bitmap>(DEFAULT_DIAMETER / 2, DEFAULT_DIAMETER / 2) {
					@Override
					public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
						view.setAboveBitmap(resource);
					}
				});

		cc.setAboveName(dept.managerName);
		cc.setBehindDepartment(dept.deptName);
		cc.setBehindStructure(dept.workmatesCount, dept.childDeptCount);

		int level = dept.level;
		if (!isMate) {
			cc.setShowAboveImage(false);
		}
		// Levels 0 to 8 get a colour (0 and 8 both map to the fallback); any other level leaves
		// the view's background unchanged.
		if (level >= 0 && level < COLORS.length) {
			cc.setBackgroundColor(getColorByLevel(level));
		}
		// The deptCode tag is the only department identifier attached to the view, readable by the
		// shared listener through getTag().
		cc.setTag(dept.deptCode);

		if (listener != null) {
			cc.setOnClickListener(listener);
		}
		return cc;
	}
}
