/*
 * Carries what the photo service reports at login or on a station-information request.
 * PhotoStation parses a fresh instance from each XML answer through parse and, after an accepted
 * login, keeps it as its current login info, which screens read through the getters. Most values
 * are kept as the strings the NAS sends; status, the function bits and the minimum photo size are
 * read as numbers and three flags as booleans. A few setters let callers change the video shares,
 * qsync and home-folder flags after parsing.
 */
package com.zendavel.qdk.qtshttp.photostation;

/**
 * What the photo service reports at login: the session id, the user, the NAS, the shared photo
 * folders and the user's rights. Status 1 means the login was accepted.
 */
public class PhotoLoginInfo {
    /**
     * login treats 1 as accepted and any other value as a refusal, whose reason it then reads from
     * the answer's msg tag.
     */
    private int status = 0;
    /**
     * Taken over as the session SID after an accepted login; PhotoStation.get sends it with every
     * later request.
     */
    private String sid = "";
    /**
     * True only when is_admin reads exactly "1"; any other text or a missing tag gives false.
     */
    private boolean isAdmin = false;
    private String userName = "";
    private String userId = "";
    private String builtinFirmwareVersion = "";
    private String systemModelName = "";
    private String displayModelName = "";
    private String cuid = "";
    private int funcBits = 0;
    private String appVersion = "";
    private String appBuildNum = "";
    private String photoShares = "";
    private String videoShares = "";
    private String defaultUpload = "";
    private String readonly = "";
    private String writable = "";
    private boolean qsync = false;
    private boolean userHome = false;
    private String userHomePath = "";
    private String rtTranscode = "";
    private String qfaceReg = "";
    private String startMode = "";
    private String defaultNode = "";
    /**
     * Read as numbers, so 0 also stands for an answer that did not carry the tag.
     */
    private int minPhotoWidth = 0;
    private int minPhotoHeight = 0;

    public int getStatus() {
        return status;
    }

    public String getSid() {
        return sid;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getBuiltinFirmwareVersion() {
        return builtinFirmwareVersion;
    }

    public String getSystemModelName() {
        return systemModelName;
    }

    public String getDisplayModelName() {
        return displayModelName;
    }

    public String getCuid() {
        return cuid;
    }

    public int getFuncBits() {
        return funcBits;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppBuildNum() {
        return appBuildNum;
    }

    public String getPhotoShares() {
        return photoShares;
    }

    public void setVideoShares(String videoShares) {
        this.videoShares = videoShares;
    }

    public String getDefaultUpload() {
        return defaultUpload;
    }

    public String getReadonly() {
        return readonly;
    }

    public String getWritable() {
        return writable;
    }

    public boolean getQsync() {
        return qsync;
    }

    public void setQsync(boolean qsync) {
        this.qsync = qsync;
    }

    public boolean getUserHome() {
        return userHome;
    }

    public void setUserHome(boolean userHome) {
        this.userHome = userHome;
    }

    public String getUserHomePath() {
        return userHomePath;
    }

    public String getRtTranscode() {
        return rtTranscode;
    }

    public String getQfaceReg() {
        return qfaceReg;
    }

    public String getStartMode() {
        return startMode;
    }

    public String getDefaultNode() {
        return defaultNode;
    }

    public int getMinPhotoWidth() {
        return minPhotoWidth;
    }

    public int getMinPhotoHeight() {
        return minPhotoHeight;
    }

    /**
     * Fills this object from the XML of a photo-service login or station-information answer. A
     * tag the answer lacks leaves its value empty, false or 0.
     */
    void parse(PhotoStationXml xml) {
        // Each field read here is overwritten from the answer, tag present or not; videoShares is
        // not touched by parse and keeps what it held.
        status = xml.getInt("status");
        sid = xml.get("sid");
        isAdmin = xml.get("is_admin").equals("1");
        userName = xml.get("usr_name");
        userId = xml.get("usr_id");
        builtinFirmwareVersion = xml.get("builtinFirmwareVersion");
        systemModelName = xml.get("systemModelName");
        displayModelName = xml.get("displayModelName");
        cuid = xml.get("cuid");
        // func_bits is kept as one whole number; nothing in this class reads single bits from it.
        funcBits = xml.getInt("func_bits");
        appVersion = xml.get("appVersion");
        appBuildNum = xml.get("appBuildNum");
        photoShares = xml.get("photoShares");
        defaultUpload = xml.get("defaultUpload");
        readonly = xml.get("readonly");
        writable = xml.get("writable");
        // qsync and usr_home are read with getBoolean, unlike is_admin, which is compared with "1"
        // above.
        qsync = xml.getBoolean("qsync");
        userHome = xml.getBoolean("usr_home");
        userHomePath = xml.get("usr_home_path");
        rtTranscode = xml.get("rt_transcode");
        qfaceReg = xml.get("qfacerecog");
        startMode = xml.get("startMode");
        defaultNode = xml.get("defaultNode");
        minPhotoWidth = xml.getInt("minPhotoWidth");
        minPhotoHeight = xml.getInt("minPhotoHeight");
    }
}
