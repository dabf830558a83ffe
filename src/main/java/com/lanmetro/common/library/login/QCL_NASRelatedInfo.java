package com.lanmetro.common.library.login;

/** The NAS's identity as the system info gives it at login: cuid, firmware and model names. */
public class QCL_NASRelatedInfo {
    private String cuid = "";
    private String fwName = "";
    private String fwVersion = "";
    private String modelname = "";
    private String displayModelname = "";

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getFwName() {
        return fwName;
    }

    public void setFwName(String fwName) {
        this.fwName = fwName;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getModelname() {
        return modelname;
    }

    public void setModelname(String modelname) {
        this.modelname = modelname;
    }

    public String getDisplayModelname() {
        return displayModelname;
    }

    public void setDisplayModelname(String displayModelname) {
        this.displayModelname = displayModelname;
    }
}
