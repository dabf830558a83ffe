package com.zendavel.qphoto.common.bean;

/**
 * A song that can be background music of a slideshow: its name, its file path and whether it is
 * chosen.
 */
public class BGMBean {
    private final String name;
    private final String path;
    private boolean select = false;

    public BGMBean(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    @Override
    public String toString() {
        return name + " (" + path + ")";
    }
}
