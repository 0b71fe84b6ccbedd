package com.huawei.it.w3m.im.commom.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of faces read from one asset file, split into pages. Normal faces are small (7 columns, 21
 * slots a page, the last one the delete key); animated faces are medium (4 columns, 8 a page) and
 * are sent as the group prefix followed by the face's text.
 */
public class FaceGroup {

    public enum Type {
        NORMAL,
        ANIMATED
    }

    public enum Size {
        SMALL(21, 7),
        MEDIUM(8, 4);

        private final int num;

        private final int column;

        Size(int num, int column) {
            this.num = num;
            this.column = column;
        }

        /**
         * Slots of one page.
         */
        public int getNum() {
            return num;
        }

        public int getColumn() {
            return column;
        }
    }

    private final String name;

    private final String prefix;

    private final int resId;

    private final Type type;

    private final Size size;

    private int page;

    private int position;

    private final List<List<Face>> faceList = new ArrayList<List<Face>>();

    private FaceGroup(String name, String prefix, int resId, Type type, Size size) {
        this.name = name;
        this.prefix = prefix;
        this.resId = resId;
        this.type = type;
        this.size = size;
    }

    /**
     * Small static faces from the asset file, with coverResId as the group's tab icon.
     */
    public static FaceGroup createNormal(String assetFile, int coverResId) {
        return new FaceGroup(assetFile, "", coverResId, Type.NORMAL, Size.SMALL);
    }

    /**
     * Medium animated faces from the asset file; a sent face is prefix + its text.
     */
    public static FaceGroup createMediumAnimated(String assetFile, String prefix, int coverResId) {
        return new FaceGroup(assetFile, prefix, coverResId, Type.ANIMATED, Size.MEDIUM);
    }

    /**
     * The asset file the faces are read from.
     */
    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getResId() {
        return resId;
    }

    public Type getType() {
        return type;
    }

    public Size getSize() {
        return size;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Index of the group's first face in the list of all faces.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public List<List<Face>> getFaceList() {
        return faceList;
    }

    public void addFaceList(List<Face> faces) {
        faceList.add(faces);
    }
}
