/*
 * Feeds one page of a face grid, in which each cell is an ImageView showing a face's drawable over
 * a background that turns grey while pressed. getCount pads medium pages up to the page's slot
 * count, and getItem returns null past the end of the list. getView turns those null items, and
 * faces whose id is 0, into empty cells. Cells are 72dp high for medium pages and 40dp otherwise.
 */
package com.huawei.it.w3m.im.commom.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.huawei.it.w3m.im.commom.entity.Face;
import com.huawei.it.w3m.im.commom.entity.FaceGroup;
import com.huawei.it.w3m.im.commom.util.Utils;

import java.util.List;

/**
 * The cells of one face page. A page of animated faces always has all its slots (FaceGroup.Size
 * num), so a short last page keeps the grid's shape; the slots past the faces are empty and their
 * item is null.
 */
public class FaceAdapter extends BaseAdapter {
    private final Context context;

    private final List<Face> faces;

    private final FaceGroup.Size size;

    public FaceAdapter(Context context, List<Face> faces, FaceGroup.Size size) {
        this.context = context;
        this.faces = faces;
        this.size = size;
    }

    private int faceCount() {
        // A null list counts as empty, so getCount and getItem never touch it.
        return faces == null ? 0 : faces.size();
    }

    @Override
    public int getCount() {
        if (size == FaceGroup.Size.MEDIUM) {
            // Medium pages are padded to size.getNum() slots: 5 faces on an 8-slot page give 8
            // cells, the last 3 empty. A longer list is not cut.
            return Math.max(faceCount(), size.getNum());
        }
        return faceCount();
    }

    @Override
    public Face getItem(int position) {
        // Positions from faceCount() upward are padding cells and yield null.
        return position < faceCount() ? faces.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A reused view keeps the layout, padding and background set below, so only the image
        // changes from one position to the next.
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            boolean medium = size == FaceGroup.Size.MEDIUM;
            // dip2px rounds to the nearest pixel: 72dp at density 2 gives 144px.
            int cell = Utils.dip2px(context, medium ? 72 : 40);
            int padding = Utils.dip2px(context, 6);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cell));
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xFFD6D6D6));
            // The empty state set matches every state, so it must come after the pressed entry;
            // otherwise the pressed colour would never be picked.
            background.addState(new int[0], new ColorDrawable(0x00000000));
            imageView.setBackgroundDrawable(background);
        }
        Face face = getItem(position);
        // Id 0 names no resource, so such a face shows an empty cell, like the padding cells do.
        if (face != null && face.getId() != 0) {
            imageView.setImageResource(face.getId());
        } else {
            // Clearing matters for a reused view, which would otherwise keep showing the previous
            // face.
            imageView.setImageDrawable(null);
        }
        return imageView;
    }
}
