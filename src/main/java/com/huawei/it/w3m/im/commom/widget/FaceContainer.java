/*
 * Builds the swipeable emoji picker. Each face group from FaceConversionUtil becomes one or more
 * GridView pages in a single ViewPager, and per-page lookup tables for group, position within the
 * group and the group's page count are filled along the way. initView builds the pages first,
 * because that fills the arrays that the child page indicator and the group tab indicator then
 * receive; both indicators follow the pager. Taps are forwarded to SubmitFaceListener, which must
 * be set before the user taps a face.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.adapter.FaceAdapter;
import com.huawei.it.w3m.im.commom.adapter.FacePageAdapter;
import com.huawei.it.w3m.im.commom.entity.Face;
import com.huawei.it.w3m.im.commom.entity.FaceGroup;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;

import java.util.ArrayList;
import java.util.List;

public class FaceContainer extends LinearLayout {

  private GroupTabIndicator groupIndicator;

  private ChildPageIndicator childIndicator;

  private ViewPager viewPager;

  /**
   * Per flat page p: childPages[p] is the page count of p's group, childIndexes[p] is p's position
   * within that group, and groupIndexes[p] is the group number.
   */
  private int[] childPages;

  private int[] childIndexes;

  private int[] groupIndexes;

  /**
   * Per group g: groupResIds[g] is the tab icon resource and groupItems[g] is the flat index of
   * the group's first page.
   */
  private int[] groupResIds;

  private int[] groupItems;

  private SubmitFaceListener submitFaceListener;

  public interface SubmitFaceListener {
    void onSubmitAnimatedFace(String code);

    void onSubmitNormalFace(SpannableString spannableString);

    void onSubmitDelete();
  }

  public void setSubmitFaceListener(SubmitFaceListener submitFaceListener) {
    this.submitFaceListener = submitFaceListener;
  }

  public FaceContainer(Context context) {
    super(context);
    initView(context);
  }

  public FaceContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  private void initView(Context context) {
    LayoutInflater.from(context).inflate(R.layout.face_container, this, true);

    // 加载全部表情页
    List<View> facePages = getFacePageView();
    FacePageAdapter facePageAdapter = new FacePageAdapter(facePages);

    // 加载ViewPager
    viewPager = (ViewPager) findViewById(R.id.face_pager);
    viewPager.setAdapter(facePageAdapter);

    // 加载表情包类型条目
    childIndicator = (ChildPageIndicator) findViewById(R.id.face_child_indicator);
    childIndicator.setChildData(childPages, childIndexes);
    childIndicator.setViewPager(viewPager);

    // 加载表情类型TAB条目
    groupIndicator = (GroupTabIndicator) findViewById(R.id.face_group_indicator);
    groupIndicator.setGroupData(groupResIds, groupItems, groupIndexes);
    groupIndicator.setViewPager(viewPager);
    groupIndicator.setChildIndicator(childIndicator);

  }

  /**
   * With groups of 2 and 3 pages, groupItems becomes {0,2}, and page 3 gets groupIndexes 1,
   * childIndexes 1 and childPages 3. When IS_PUBSUB is set only the first group is paged, but the
   * arrays stay sized for every group and page, so the remaining entries keep 0. totalPages must
   * be at least the sum of pages of the groups that are paged.
   */
  private List<View> getFacePageView() {

    List<FaceGroup> groups = FaceConversionUtil.getInstace().getFaceGroup();
    int sizegroup = groups.size();
    if (PublicNoChatListActivity.IS_PUBSUB) {
      sizegroup = 1;
    }
    List<View> pageList = new ArrayList<View>();
    int totalPages = FaceConversionUtil.getInstace().getTotalPages();
    groupResIds = new int[groups.size()];
    childPages = new int[totalPages];
    childIndexes = new int[totalPages];
    groupItems = new int[groups.size()];
    groupIndexes = new int[totalPages];

    int index = 0;
    for (int i = 0; i < sizegroup; i++) {
      final FaceGroup curGroup = groups.get(i);
      int numColumn = curGroup.getSize().getColumn();
      int numPage = curGroup.getPage();
      List<List<Face>> faces = curGroup.getFaceList();
      ArrayList<View> pages = new ArrayList<View>(numPage);
      groupResIds[i] = curGroup.getResId();
      groupItems[i] = index;
      for (int j = 0; j < numPage; j++) {
        childPages[index] = numPage;
        childIndexes[index] = j;
        groupIndexes[index] = i;

        GridView gridView = (GridView) LayoutInflater.from(getContext()).inflate(
                R.layout.chat_bottom_bar_face_gridview, null);
        gridView.setNumColumns(numColumn);
        gridView.setAdapter(new FaceAdapter(getContext(), faces.get(j), curGroup.getSize()));
        // In normal groups the delete key is recognised by its drawable id. Faces with an empty
        // character are ignored; the others become a SpannableString for the text field.
        if (curGroup.getType() == FaceGroup.Type.NORMAL) {
          gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              Face face = (Face) parent.getAdapter().getItem(position);
              if (face.getId() == R.drawable.face_delete_selector) {
                submitFaceListener.onSubmitDelete();
              } else if(!TextUtils.isEmpty(face.getCharacter())) {
                SpannableString spannableString = FaceConversionUtil.getInstace().addFace(
                    getContext(), face.getId(), face.getCharacter());
                submitFaceListener.onSubmitNormalFace(spannableString);
              }
            }
          });
        } else if (curGroup.getType() == FaceGroup.Type.ANIMATED) {
          // Animated faces are sent as the group prefix joined to the face's character; a null
          // face or an empty character sends nothing.
          final String prefix = curGroup.getPrefix();
          gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              Face face = (Face) parent.getAdapter().getItem(position);
              String code = face == null ? "" : face.getCharacter();
              if (!TextUtils.isEmpty(code)) {
                submitFaceListener.onSubmitAnimatedFace(prefix+code);
              }
            }
          });
        }
        pages.add(gridView);
        // index runs across all groups, so a page's position in the ViewPager equals its index in
        // the lookup arrays.
        index++;
      }
      pageList.addAll(pages);
    }
    return pageList;
  }

}
