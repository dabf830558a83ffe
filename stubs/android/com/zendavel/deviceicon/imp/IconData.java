package com.zendavel.deviceicon.imp;

/** Stand-in for the device-icon service's record of one icon: where its picture is. */
public class IconData {
    private final String url;

    public IconData(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
