/*
 * Holds the ways one NAS can be reached as plain fields with getters and setters; no method calls
 * another, so fields can be set in any order. Every String setter turns null into an empty string
 * and both list setters turn null into a new empty list, so no getter ever returns null. Lists are
 * kept by reference: setLanIPs and setDdnsList store the caller's list, and the list getters hand
 * out the stored list itself, so a change made on either side shows in this object.
 */
package com.lanmetro.common.library.datastruct;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The addresses and ports a NAS reports it can be reached at: LAN IPs, myQNAPcloud name, cloud
 * link, DDNS names, external IP, and the internal and external ports for HTTP and HTTPS.
 */
public class QCL_DomainIPList {
    /**
     * Never null; getLanIPs returns this list itself and setLanIPs replaces it with the caller's
     * list without copying.
     */
    private ArrayList<String> mLanIPs = new ArrayList<>();
    private ArrayList<String> mDdnsList = new ArrayList<>();
    private String mMyCloudNas = "";
    /**
     * No member of this class assigns it, so getMyqnapcloudDeviceName returns the empty string it
     * starts as.
     */
    private String mMyqnapcloudDeviceName = "";
    private String mCloudLink = "";
    private String mExtIP = "";
    private String mInnerPort = "";
    private String mInnerPortSsl = "";
    private String mExternalPort = "";
    private String mExternalPortSsl = "";

    public ArrayList<String> getLanIPs() {
        return mLanIPs;
    }

    public void setLanIPs(ArrayList<String> lanIPs) {
        mLanIPs = (lanIPs != null) ? lanIPs : new ArrayList<>();
    }

    /** The LAN IPs keyed "0", "1", ... in order, the form a server's local IP list takes. */
    public HashMap<String, String> getLanIPsHashMap() {
        // A fresh map on each call; for example LAN IPs [a, b] give {"0"=a, "1"=b}, and an empty
        // list gives an empty map.
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < mLanIPs.size(); i++) {
            map.put(String.valueOf(i), mLanIPs.get(i));
        }
        return map;
    }

    public ArrayList<String> getDdnsList() {
        return mDdnsList;
    }

    public void setDdnsList(ArrayList<String> ddnsList) {
        mDdnsList = (ddnsList != null) ? ddnsList : new ArrayList<>();
    }

    /** A single DDNS name, which becomes the whole list. */
    public void setDDNS(String ddns) {
        // A new list replaces the old one rather than clearing it, so a list handed out earlier by
        // getDdnsList or passed to setDdnsList keeps its entries; a null or empty name leaves the
        // list empty.
        mDdnsList = new ArrayList<>();
        if (ddns != null && !ddns.isEmpty()) {
            mDdnsList.add(ddns);
        }
    }

    public String getMyCloudNas() {
        return mMyCloudNas;
    }

    public void setMyCloudNas(String myCloudNas) {
        mMyCloudNas = (myCloudNas != null) ? myCloudNas : "";
    }

    public String getMyqnapcloudDeviceName() {
        return mMyqnapcloudDeviceName;
    }

    public String getCloudLink() {
        return mCloudLink;
    }

    public void setCloudLink(String cloudLink) {
        mCloudLink = (cloudLink != null) ? cloudLink : "";
    }

    public String getExtIP() {
        return mExtIP;
    }

    public void setExtIP(String extIP) {
        mExtIP = (extIP != null) ? extIP : "";
    }

    public String getInnerPort() {
        return mInnerPort;
    }

    public void setInnerPort(String innerPort) {
        mInnerPort = (innerPort != null) ? innerPort : "";
    }

    public String getInnerPortSsl() {
        return mInnerPortSsl;
    }

    public void setInnerPortSsl(String innerPortSsl) {
        mInnerPortSsl = (innerPortSsl != null) ? innerPortSsl : "";
    }

    public String getExternalPort() {
        return mExternalPort;
    }

    public void setExternalPort(String externalPort) {
        mExternalPort = (externalPort != null) ? externalPort : "";
    }

    public String getExternalPortSsl() {
        return mExternalPortSsl;
    }

    public void setExternalPortSsl(String externalPortSsl) {
        mExternalPortSsl = (externalPortSsl != null) ? externalPortSsl : "";
    }
}
