package com.zendavel.qdk.qtshttpapi.photostation;

/**
 * A face found in a photo: the person's name ("unknown" when not named) and its rectangle in
 * pixels of the original photo.
 */
public class FaceItem {
    private String name;
    private String x;
    private String y;
    private String width;
    private String height;

    public FaceItem(String name, String x, String y, String width, String height) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }
}
