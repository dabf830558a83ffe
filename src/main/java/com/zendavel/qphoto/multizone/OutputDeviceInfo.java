/*
 * Holds one chosen render device's ID, type, adapter ID, name and maximum volume as strings, plus
 * whether this station started its playback; MultiZoneManager only stores and returns an instance.
 */
package com.zendavel.qphoto.multizone;

@Deprecated
public class OutputDeviceInfo {
    /**
     * Each string starts empty, so getters return "" rather than null until a setter stores
     * another value.
     */
    String renderDeviceID = "";
    String renderDeviceType = "";
    String renderAdapterID = "";
    String renderDeviceName = "";
    String renderDeviceMaxVolume = "";
    /**
     * Set and read through setActivateByOwnStation and isActivateByOwnStation; false until set.
     */
    boolean isActiveByOwnStation = false; //i trigger playback

    public String getRenderDeviceID() {
        return renderDeviceID;
    }

    public void setRenderDeviceID(String renderDeviceID) {
        this.renderDeviceID = renderDeviceID;
    }

    public String getRenderDeviceType() {
        return renderDeviceType;
    }

    public void setRenderDeviceType(String renderDeviceType) {
        this.renderDeviceType = renderDeviceType;
    }

    public String getRenderAdapterID() {
        return renderAdapterID;
    }

    public void setRenderAdapterID(String renderAdapterID) {
        this.renderAdapterID = renderAdapterID;
    }

    public void setRenderDeviceName(String renderDeviceName) {
        this.renderDeviceName = renderDeviceName;
    }

    public String getRenderDeviceName() {
        return renderDeviceName;
    }

    public void setActivateByOwnStation(boolean isActive) {
        isActiveByOwnStation = isActive;
    }

    public boolean isActivateByOwnStation() {
        return isActiveByOwnStation;
    }

    /**
     * The volume is stored as given, without parsing or range checks.
     */
    public void setMaxVolume(String renderDeviceMaxVolume) {
        this.renderDeviceMaxVolume = renderDeviceMaxVolume;
    }

    public String getMaxVolume() {
        return renderDeviceMaxVolume;
    }
}
