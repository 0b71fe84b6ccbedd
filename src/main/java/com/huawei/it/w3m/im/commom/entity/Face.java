package com.huawei.it.w3m.im.commom.entity;

/**
 * One face of the emoji panel: its drawable id, the text it stands for ("[smile]") and the drawable's
 * name.
 */
public class Face {
    private int id;

    private String character;

    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public void setName(String name) {
        this.name = name;
    }
}
