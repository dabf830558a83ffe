/*
 * Keeps what the app knows about one NAS entry as a mutable bean whose setters mostly turn null
 * into "", so most string fields hold "" rather than null. Login code records its progress here:
 * the addresses already tried (addAlreadyTryAddress, isAlreadyTry), the address, port and type
 * that last worked, and the ports the NAS reported. resetLastConnectionInfo and
 * cleanLoginRelatedList wipe that state between attempts. The copy constructor and the Parcel pair
 * (writeToParcel, and the Parcel constructor reached through CREATOR) carry every field, and the
 * Parcel pair must list the fields in one identical order. Address lists move between stored
 * strings and collections through converStringToIPArrayList and converStringToIPList, which split
 * on ";" or ",", and the getters that join with ";".
 */
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One saved NAS: what the user typed (name, host, account, port, SSL), what logins found out about
 * it (addresses, ports, firmware, model) and the state of the current login attempt (addresses
 * already tried). Flags are kept as the strings "1" and "0" where the callers compare them so.
 */
public class QCL_Server implements Parcelable {
    /** The host name of the NAS this app runs on; a link to it works on this device only. */
    public static final String QTS_HOST = "localhost";
    /**
     * Lists are joined with ";". Because the parsers split on ";" or ",", a joined string splits
     * back into the same entries as long as no entry contains either character.
     */
    private static final String LIST_SEPARATOR = ";";

    private String mUniqueID = "";
    private String mName = "";
    private String mHost = "";
    private String mExternalIP = "";
    /**
     * Local addresses keyed by position. setLocalIPstring keys them "0", "1", ... and
     * getLocalIPstring reads them back in sorted key order.
     */
    private HashMap<String, String> mLocalIP = new HashMap<>();
    private String mMycloudnas = "";
    /**
     * DDNS names in stored order. setAllDdnsToList keeps each name once, while the string setters
     * keep any repeats.
     */
    private ArrayList<String> mDdnsList = new ArrayList<>();
    private String mUsername = "";
    private String mPassword = "";
    private String mRememberPassword = "0";
    /**
     * isSSL is true only for exactly "1". Any other value, including "" stored for a null setter
     * argument, counts as no SSL.
     */
    private String mSSL = "0";
    private String mPort = "";
    private String mSystemPort = "";
    private String mSystemSSLPort = "";
    /**
     * Starts at "443", while the other port strings start empty.
     */
    private String mWebSSLPort = "443";
    /**
     * Milliseconds since the epoch once updateModifiedTime has run, and 0 until then.
     */
    private long mModifiedTime = 0;
    private String mLoginRefresh = "";
    private String mPhotoAutoUploadPath = "";
    private String mNASUid = "";
    private String mFWversion = "";
    private String mMAC0 = "";
    /**
     * The four ports found at login start at -1, the same value resetLastConnectionInfo(true)
     * restores.
     */
    private int mInternalHttpPort = -1;
    private int mInternalHttpsPort = -1;
    private int mExternalHttpPort = -1;
    private int mExternalHttpsPort = -1;
    private String mLastConnectAddr = "";
    private String mLastConnectPort = "";
    /**
     * Stays -1 until a login stores a type. getLoginFirstPriority returns this field.
     */
    private int mLastConnectType = -1;
    /**
     * Each key is the lower-cased address, ":" and the port (see tryKey). Each value is the
     * address as passed in, which the one-argument isAlreadyTry scans.
     */
    private HashMap<String, String> mAlreadytryList = new HashMap<>();
    /**
     * Callers fill this through the live list that getConnectList returns. This class only copies,
     * parcels and clears it.
     */
    private ArrayList<String> mConnectList = new ArrayList<>();
    private boolean mRememberLoginFirstPriority = true;
    private boolean mUseAutoPort = true;
    private String mUserInputInternalPort = "";
    private String mUserInputExternalPort = "";
    private int mHostUseInputPortMode = 0;
    private String mModelName = "";
    private String mDisplayModelName = "";
    private boolean mQGenie = false;
    private boolean mGuestLogin = false;
    private boolean mUnknownDomainIP = false;
    private boolean mUserHome = false;
    private boolean mQsyncFolderEnable = false;
    private boolean mSslCertificatePass = false;
    private String mQtoken = "";
    private boolean mTVRemoteServer = false;
    private boolean mHasSSLLoginPass = false;
    private String mQid = "";
    private String mDeviceId = "";
    /**
     * Bit mask that isSupport tests.
     */
    private long mFunctionBit = 0;
    private String mCuid = "";
    private boolean mTryDefaultPort = false;
    private long mHostType = 0;
    private String mOauth_accessToken = "";
    private String mOauth_refreshToken = "";
    private String mOauth_tokenType = "";
    private boolean mPWUIShown = false;
    private String mDeviceName = "";
    private int mDuplicateHostInfoType = 0;
    private int mStationType = -1;
    private int mMappedLocalPort = 0;
    private int mMyQNAPcloudLinkConnectType = 0;
    private int mMyQNAPcloudLinkVersion = 0;
    private String mVlinkId = "";
    private boolean mSameNasConfirmSuccess = false;
    private String mPhotoStationAppVersion = "";

    public QCL_Server() {
    }

    /**
     * Strings and primitives are shared or copied by value, while both maps and both lists get new
     * containers. Adding to the copy's tried list or DDNS list therefore leaves the source
     * untouched. server must be non-null.
     */
    public QCL_Server(QCL_Server server) {
        mUniqueID = server.mUniqueID;
        mName = server.mName;
        mHost = server.mHost;
        mExternalIP = server.mExternalIP;
        mLocalIP = new HashMap<>(server.mLocalIP);
        mMycloudnas = server.mMycloudnas;
        mDdnsList = new ArrayList<>(server.mDdnsList);
        mUsername = server.mUsername;
        mPassword = server.mPassword;
        mRememberPassword = server.mRememberPassword;
        mSSL = server.mSSL;
        mPort = server.mPort;
        mSystemPort = server.mSystemPort;
        mSystemSSLPort = server.mSystemSSLPort;
        mWebSSLPort = server.mWebSSLPort;
        mModifiedTime = server.mModifiedTime;
        mLoginRefresh = server.mLoginRefresh;
        mPhotoAutoUploadPath = server.mPhotoAutoUploadPath;
        mNASUid = server.mNASUid;
        mFWversion = server.mFWversion;
        mMAC0 = server.mMAC0;
        mInternalHttpPort = server.mInternalHttpPort;
        mInternalHttpsPort = server.mInternalHttpsPort;
        mExternalHttpPort = server.mExternalHttpPort;
        mExternalHttpsPort = server.mExternalHttpsPort;
        mLastConnectAddr = server.mLastConnectAddr;
        mLastConnectPort = server.mLastConnectPort;
        mLastConnectType = server.mLastConnectType;
        mAlreadytryList = new HashMap<>(server.mAlreadytryList);
        mConnectList = new ArrayList<>(server.mConnectList);
        mRememberLoginFirstPriority = server.mRememberLoginFirstPriority;
        mUseAutoPort = server.mUseAutoPort;
        mUserInputInternalPort = server.mUserInputInternalPort;
        mUserInputExternalPort = server.mUserInputExternalPort;
        mHostUseInputPortMode = server.mHostUseInputPortMode;
        mModelName = server.mModelName;
        mDisplayModelName = server.mDisplayModelName;
        mQGenie = server.mQGenie;
        mGuestLogin = server.mGuestLogin;
        mUnknownDomainIP = server.mUnknownDomainIP;
        mUserHome = server.mUserHome;
        mQsyncFolderEnable = server.mQsyncFolderEnable;
        mSslCertificatePass = server.mSslCertificatePass;
        mQtoken = server.mQtoken;
        mTVRemoteServer = server.mTVRemoteServer;
        mHasSSLLoginPass = server.mHasSSLLoginPass;
        mQid = server.mQid;
        mDeviceId = server.mDeviceId;
        mFunctionBit = server.mFunctionBit;
        mCuid = server.mCuid;
        mTryDefaultPort = server.mTryDefaultPort;
        mHostType = server.mHostType;
        mOauth_accessToken = server.mOauth_accessToken;
        mOauth_refreshToken = server.mOauth_refreshToken;
        mOauth_tokenType = server.mOauth_tokenType;
        mPWUIShown = server.mPWUIShown;
        mDeviceName = server.mDeviceName;
        mDuplicateHostInfoType = server.mDuplicateHostInfoType;
        mStationType = server.mStationType;
        mMappedLocalPort = server.mMappedLocalPort;
        mMyQNAPcloudLinkConnectType = server.mMyQNAPcloudLinkConnectType;
        mMyQNAPcloudLinkVersion = server.mMyQNAPcloudLinkVersion;
        mVlinkId = server.mVlinkId;
        mSameNasConfirmSuccess = server.mSameNasConfirmSuccess;
        mPhotoStationAppVersion = server.mPhotoStationAppVersion;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so inserting, removing or reordering one field on either side shifts every later
     * value into the wrong field. Booleans come back from ints, and any non-zero int means true.
     */
    protected QCL_Server(Parcel in) {
        mUniqueID = in.readString();
        mName = in.readString();
        mHost = in.readString();
        mExternalIP = in.readString();
        // Maps use the size-then-pairs layout of writeMap and readMap rather than Parcel's own map
        // methods.
        mLocalIP = readMap(in);
        mMycloudnas = in.readString();
        // createStringArrayList pairs with writeStringList in writeToParcel.
        mDdnsList = in.createStringArrayList();
        mUsername = in.readString();
        mPassword = in.readString();
        mRememberPassword = in.readString();
        mSSL = in.readString();
        mPort = in.readString();
        mSystemPort = in.readString();
        mSystemSSLPort = in.readString();
        mWebSSLPort = in.readString();
        mModifiedTime = in.readLong();
        mLoginRefresh = in.readString();
        mPhotoAutoUploadPath = in.readString();
        mNASUid = in.readString();
        mFWversion = in.readString();
        mMAC0 = in.readString();
        mInternalHttpPort = in.readInt();
        mInternalHttpsPort = in.readInt();
        mExternalHttpPort = in.readInt();
        mExternalHttpsPort = in.readInt();
        mLastConnectAddr = in.readString();
        mLastConnectPort = in.readString();
        mLastConnectType = in.readInt();
        mAlreadytryList = readMap(in);
        mConnectList = in.createStringArrayList();
        mRememberLoginFirstPriority = in.readInt() != 0;
        mUseAutoPort = in.readInt() != 0;
        mUserInputInternalPort = in.readString();
        mUserInputExternalPort = in.readString();
        mHostUseInputPortMode = in.readInt();
        mModelName = in.readString();
        mDisplayModelName = in.readString();
        mQGenie = in.readInt() != 0;
        mGuestLogin = in.readInt() != 0;
        mUnknownDomainIP = in.readInt() != 0;
        mUserHome = in.readInt() != 0;
        mQsyncFolderEnable = in.readInt() != 0;
        mSslCertificatePass = in.readInt() != 0;
        mQtoken = in.readString();
        mTVRemoteServer = in.readInt() != 0;
        mHasSSLLoginPass = in.readInt() != 0;
        mQid = in.readString();
        mDeviceId = in.readString();
        mFunctionBit = in.readLong();
        mCuid = in.readString();
        mTryDefaultPort = in.readInt() != 0;
        mHostType = in.readLong();
        mOauth_accessToken = in.readString();
        mOauth_refreshToken = in.readString();
        mOauth_tokenType = in.readString();
        mPWUIShown = in.readInt() != 0;
        mDeviceName = in.readString();
        mDuplicateHostInfoType = in.readInt();
        mStationType = in.readInt();
        mMappedLocalPort = in.readInt();
        mMyQNAPcloudLinkConnectType = in.readInt();
        mMyQNAPcloudLinkVersion = in.readInt();
        mVlinkId = in.readString();
        mSameNasConfirmSuccess = in.readInt() != 0;
        // Last field in the layout. Appending new fields after it, on both sides, keeps every
        // earlier position intact.
        mPhotoStationAppVersion = in.readString();
    }

    /**
     * Lets Android rebuild a server from a Parcel, for example when one travels in an Intent extra
     * or a Bundle. newArray only allocates an array of nulls.
     */
    public static final Creator<QCL_Server> CREATOR = new Creator<QCL_Server>() {
        @Override
        public QCL_Server createFromParcel(Parcel in) {
            return new QCL_Server(in);
        }

        @Override
        public QCL_Server[] newArray(int size) {
            return new QCL_Server[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the contract with the Parcel constructor. A new field must go in at
        // the same position in both.
        dest.writeString(mUniqueID);
        dest.writeString(mName);
        dest.writeString(mHost);
        dest.writeString(mExternalIP);
        writeMap(dest, mLocalIP);
        dest.writeString(mMycloudnas);
        dest.writeStringList(mDdnsList);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeString(mRememberPassword);
        dest.writeString(mSSL);
        dest.writeString(mPort);
        dest.writeString(mSystemPort);
        dest.writeString(mSystemSSLPort);
        dest.writeString(mWebSSLPort);
        dest.writeLong(mModifiedTime);
        dest.writeString(mLoginRefresh);
        dest.writeString(mPhotoAutoUploadPath);
        dest.writeString(mNASUid);
        dest.writeString(mFWversion);
        dest.writeString(mMAC0);
        dest.writeInt(mInternalHttpPort);
        dest.writeInt(mInternalHttpsPort);
        dest.writeInt(mExternalHttpPort);
        dest.writeInt(mExternalHttpsPort);
        dest.writeString(mLastConnectAddr);
        dest.writeString(mLastConnectPort);
        dest.writeInt(mLastConnectType);
        writeMap(dest, mAlreadytryList);
        dest.writeStringList(mConnectList);
        // Booleans are written as the ints 1 or 0.
        dest.writeInt(mRememberLoginFirstPriority ? 1 : 0);
        dest.writeInt(mUseAutoPort ? 1 : 0);
        dest.writeString(mUserInputInternalPort);
        dest.writeString(mUserInputExternalPort);
        dest.writeInt(mHostUseInputPortMode);
        dest.writeString(mModelName);
        dest.writeString(mDisplayModelName);
        dest.writeInt(mQGenie ? 1 : 0);
        dest.writeInt(mGuestLogin ? 1 : 0);
        dest.writeInt(mUnknownDomainIP ? 1 : 0);
        dest.writeInt(mUserHome ? 1 : 0);
        dest.writeInt(mQsyncFolderEnable ? 1 : 0);
        dest.writeInt(mSslCertificatePass ? 1 : 0);
        dest.writeString(mQtoken);
        dest.writeInt(mTVRemoteServer ? 1 : 0);
        dest.writeInt(mHasSSLLoginPass ? 1 : 0);
        dest.writeString(mQid);
        dest.writeString(mDeviceId);
        dest.writeLong(mFunctionBit);
        dest.writeString(mCuid);
        dest.writeInt(mTryDefaultPort ? 1 : 0);
        dest.writeLong(mHostType);
        dest.writeString(mOauth_accessToken);
        dest.writeString(mOauth_refreshToken);
        dest.writeString(mOauth_tokenType);
        dest.writeInt(mPWUIShown ? 1 : 0);
        dest.writeString(mDeviceName);
        dest.writeInt(mDuplicateHostInfoType);
        dest.writeInt(mStationType);
        dest.writeInt(mMappedLocalPort);
        dest.writeInt(mMyQNAPcloudLinkConnectType);
        dest.writeInt(mMyQNAPcloudLinkVersion);
        dest.writeString(mVlinkId);
        dest.writeInt(mSameNasConfirmSuccess ? 1 : 0);
        dest.writeString(mPhotoStationAppVersion);
    }

    /**
     * Writes the entry count, then each key and its value in turn. For example, {"0":"a"} becomes
     * 1, "0", "a". HashMap iteration order is arbitrary, but readMap rebuilds a HashMap, so the
     * order does not matter.
     */
    private static void writeMap(Parcel dest, HashMap<String, String> map) {
        dest.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    /**
     * Reads the count written by writeMap, then that many pairs. A count of 0 or less gives an
     * empty map. Each put reads the key first and the value second, because Java evaluates
     * arguments left to right.
     */
    private static HashMap<String, String> readMap(Parcel in) {
        HashMap<String, String> map = new HashMap<>();
        for (int count = in.readInt(); count > 0; count--) {
            map.put(in.readString(), in.readString());
        }
        return map;
    }

    /**
     * Sets what the add/edit form gives, together with what earlier logins found out, in the order
     * of the form: the address data, then the login state that is kept or reset.
     */
    public void setServerInfo(String name, String host, String username, String password, String rememberPassword,
                              String port, String ssl, HashMap<String, String> localIP, String mycloudnas, String ddns,
                              String externalIP, String loginRefresh, boolean qsyncFolderEnable,
                              String photoAutoUploadPath, String nasUid, String fwVersion, String mac0,
                              int internalHttpPort, int internalHttpsPort, int externalHttpPort, int externalHttpsPort,
                              String lastConnectAddr, String lastConnectPort, HashMap<String, String> alreadyTryList,
                              ArrayList<String> connectList, int lastConnectType) {
        // The null-guarded setters store "" for a null string. ddns goes through setDDNS, which
        // splits it on ";" or "," and replaces the whole DDNS list. Fields outside the parameter
        // list, such as model names, tokens and the user port settings, keep their current values.
        setName(name);
        setHost(host);
        setUsername(username);
        setPassword(password);
        setRememberPassword(rememberPassword);
        setPort(port);
        setSSL(ssl);
        setLocalIP(localIP);
        setMycloudnas(mycloudnas);
        setDDNS(ddns);
        setExternalIP(externalIP);
        setLoginRefresh(loginRefresh);
        mQsyncFolderEnable = qsyncFolderEnable;
        // These two fields have no setter, so the null check is done inline.
        mPhotoAutoUploadPath = (photoAutoUploadPath != null) ? photoAutoUploadPath : "";
        mNASUid = (nasUid != null) ? nasUid : "";
        setFWversoin(fwVersion);
        setMAC0(mac0);
        // Port ints are stored as given, including -1.
        mInternalHttpPort = internalHttpPort;
        mInternalHttpsPort = internalHttpsPort;
        mExternalHttpPort = externalHttpPort;
        mExternalHttpsPort = externalHttpsPort;
        setLastConnectAddr(lastConnectAddr);
        setLastConnectPort(lastConnectPort);
        // Both collections are copied, so later edits to the caller's map or list do not reach
        // this server, and null becomes an empty container.
        mAlreadytryList = (alreadyTryList != null) ? new HashMap<>(alreadyTryList) : new HashMap<>();
        mConnectList = (connectList != null) ? new ArrayList<>(connectList) : new ArrayList<>();
        mLastConnectType = lastConnectType;
    }

    /** Records that a login tried this address on this port. */
    public void addAlreadyTryAddress(String address, String port) {
        // For example, ("NAS.local", "8080") stores the key "nas.local:8080" with the value
        // "NAS.local". The same address on port 443 adds a second entry, and repeating a pair only
        // overwrites it. address must be non-null, because tryKey lower-cases it.
        mAlreadytryList.put(tryKey(address, port), address);
    }

    /** Whether a login already tried this address, on any port; letter case does not count. */
    public boolean isAlreadyTry(String address) {
        // Linear scan over the stored addresses. "nas.local" matches a stored "NAS.local" whatever
        // port it was tried on. A null address gives false, since equalsIgnoreCase(null) is false.
        for (String tried : mAlreadytryList.values()) {
            if (tried.equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact key lookup. ("NAS.local", "8080") finds the entry from the example above, but the port
     * "8080 " with a trailing space does not.
     */
    public boolean isAlreadyTry(String address, String port) {
        return mAlreadytryList.containsKey(tryKey(address, port));
    }

    /**
     * Lower-casing makes letter case in the address irrelevant to the key, while the port text is
     * kept verbatim. toLowerCase follows the default locale.
     */
    private static String tryKey(String address, String port) {
        return address.toLowerCase() + ":" + port;
    }

    public void cleanAlreadyConnectList() {
        // Clears only the tried addresses; the connect list and the last successful address stay.
        mAlreadytryList.clear();
    }

    public void cleanConnectList() {
        mConnectList.clear();
    }

    /** Forgets the state of the last login attempt, so that the next one tries every address. */
    public void cleanLoginRelatedList() {
        // Clears both attempt lists but keeps the last successful address, port and type, which
        // resetLastConnectionInfo also clears.
        cleanAlreadyConnectList();
        cleanConnectList();
    }

    /** Splits a list of addresses separated by ";" or ",", leaving out empty entries. */
    public ArrayList<String> converStringToIPArrayList(String ipList) {
        // Null gives an empty list. For example, "a; b,,c" splits into "a", " b", "", "c", and
        // trimming drops the blank entry and the spaces, leaving [a, b, c]. Duplicates are kept.
        ArrayList<String> list = new ArrayList<>();
        if (ipList != null) {
            for (String ip : ipList.split("[;,]")) {
                if (!ip.trim().isEmpty()) {
                    list.add(ip.trim());
                }
            }
        }
        return list;
    }

    /** The same split, keyed "0", "1", ... in order, the form the local IP list takes. */
    public HashMap<String, String> converStringToIPList(String ipList) {
        // For example, "x, y" gives {"0":"x", "1":"y"}. Null or blank input gives an empty map.
        HashMap<String, String> map = new HashMap<>();
        ArrayList<String> list = converStringToIPArrayList(ipList);
        for (int i = 0; i < list.size(); i++) {
            map.put(String.valueOf(i), list.get(i));
        }
        return map;
    }

    /** The local IPs in key order, separated by ";". */
    public String getLocalIPstring() {
        // Copying into a TreeMap orders the entries by key compared as strings, so {"1":"b",
        // "0":"a"} gives "a;b". An empty map gives "".
        return String.join(LIST_SEPARATOR, new TreeMap<>(mLocalIP).values());
    }

    public void setLocalIPstring(String localIP) {
        // Replaces the whole map, so no old entries survive.
        mLocalIP = converStringToIPList(localIP);
    }

    public String getDdnsListString() {
        // An empty list gives "".
        return String.join(LIST_SEPARATOR, mDdnsList);
    }

    public void setDdnsListString(String ddnsList) {
        mDdnsList = converStringToIPArrayList(ddnsList);
    }

    public String getDDNS() {
        // Alias of getDdnsListString, so both return the same joined form.
        return getDdnsListString();
    }

    public void setDDNS(String ddns) {
        setDdnsListString(ddns);
    }

    /** Replaces the DDNS names with the given ones, each once. */
    public void setAllDdnsToList(ArrayList<String> ddnsList) {
        // ddnsList must be non-null. For example, [a, "", a, null, b] gives [a, b]. The duplicate
        // check is case-sensitive, so "A" and "a" both stay. The previous list is replaced, not
        // merged.
        mDdnsList = new ArrayList<>();
        for (String ddns : ddnsList) {
            if (ddns != null && !ddns.isEmpty() && !mDdnsList.contains(ddns)) {
                mDdnsList.add(ddns);
            }
        }
    }

    /** A myQNAPcloud name that the cloud reports replaces the stored one; an empty one does not. */
    public void setMyqnapCloudFromCloud(String mycloudnas) {
        // Unlike setMycloudnas, which stores "" for null, this keeps the old name when the cloud
        // reports none.
        if (mycloudnas != null && !mycloudnas.isEmpty()) {
            mMycloudnas = mycloudnas;
        }
    }

    /** The connect IP type of the last address that logged in, tried first next time. */
    public int getLoginFirstPriority() {
        // Same value as getLastConnectType, and -1 when no login has recorded one.
        return mLastConnectType;
    }

    public String getLoginFirstPriorityAddress() {
        return mLastConnectAddr;
    }

    public int getPortInt() {
        try {
            // For example, " 8080 " gives 8080. "", "abc" or a value beyond int range throws
            // NumberFormatException and gives 0, so 0 stands for no usable port.
            return Integer.parseInt(mPort.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isSSL() {
        // Only the exact string "1" counts; "true" or "" give false.
        return "1".equals(mSSL);
    }

    /** Whether the NAS reported the given function bit at login. */
    public boolean isSupport(long functionBit) {
        // Every requested bit must be set. With mFunctionBit 6 (binary 110), isSupport(2) is true,
        // isSupport(3) is false because 6 & 3 = 2, and isSupport(0) is true for any mask.
        return (mFunctionBit & functionBit) == functionBit;
    }

    public boolean isThisHostType(long hostType) {
        // Exact equality, not a bit test like isSupport.
        return mHostType == hostType;
    }

    /** A TV-remote server that stands for the NAS this app runs on, added without the user. */
    public boolean isTVRemoteByAuto() {
        return mTVRemoteServer && QTS_HOST.equals(mHost);
    }

    public void resetLastConnectionInfo() {
        // Shorthand for the full reset that also forgets the ports found at login.
        resetLastConnectionInfo(true);
    }

    /**
     * Forgets which address logged in last and what was tried. With resetPorts, the ports found
     * at earlier logins go too, for a host that may now be another NAS.
     */
    public void resetLastConnectionInfo(boolean resetPorts) {
        // The user's own entries (host, port, SSL and user port settings) are not touched.
        mLastConnectAddr = "";
        mLastConnectPort = "";
        mLastConnectType = -1;
        cleanLoginRelatedList();
        if (resetPorts) {
            mInternalHttpPort = -1;
            mInternalHttpsPort = -1;
            mExternalHttpPort = -1;
            mExternalHttpsPort = -1;
            // mMappedLocalPort returns to 0, its initial value, while the other four ports return
            // to -1.
            mMappedLocalPort = 0;
        }
    }

    /** Unlinks the server from the cloud account (QID) and cloud device it was found through. */
    public void resetQIDInfo() {
        // Clears only these three fields. cuid, qtoken and the OAuth tokens stay.
        mQid = "";
        mDeviceId = "";
        mVlinkId = "";
    }

    public void updateModifiedTime() {
        // Wall-clock time, so a change to the device clock moves it too.
        mModifiedTime = System.currentTimeMillis();
    }

    /**
     * Two servers are equal when they are the same entry and reach the same NAS account the same
     * way; the password, which need not be saved, does not count.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof also rejects null.
        if (!(other instanceof QCL_Server)) {
            return false;
        }
        QCL_Server server = (QCL_Server) other;
        // Compares the entry id, name, host, username, SSL flag, port and user port settings. The
        // string comparisons are case-sensitive, so the hosts "NAS" and "nas" differ. Password,
        // models, ports found at login and login state are ignored.
        return mUniqueID.equals(server.mUniqueID) && mName.equals(server.mName) && mHost.equals(server.mHost)
                && mUsername.equals(server.mUsername) && mSSL.equals(server.mSSL) && mPort.equals(server.mPort)
                && mUseAutoPort == server.mUseAutoPort
                && mUserInputInternalPort.equals(server.mUserInputInternalPort)
                && mUserInputExternalPort.equals(server.mUserInputExternalPort)
                && mHostUseInputPortMode == server.mHostUseInputPortMode;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal servers get equal hashes. Because
        // these fields are mutable, changing the host or username of a server already held in a
        // HashSet, or used as a HashMap key, changes its hash there.
        return (mUniqueID + "/" + mHost + "/" + mUsername).hashCode();
    }

    public String getUniqueID() {
        return mUniqueID;
    }

    public void setUniqueID(String uniqueID) {
        mUniqueID = (uniqueID != null) ? uniqueID : "";
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = (name != null) ? name : "";
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = (host != null) ? host : "";
    }

    public String getExternalIP() {
        return mExternalIP;
    }

    public void setExternalIP(String externalIP) {
        mExternalIP = (externalIP != null) ? externalIP : "";
    }

    public HashMap<String, String> getLocalIP() {
        // Returns the live map, not a copy. Changes made through it alter this server and show up
        // in getLocalIPstring.
        return mLocalIP;
    }

    public void setLocalIP(HashMap<String, String> localIP) {
        // Copies the map, so the caller's later edits do not reach this server. Null becomes an
        // empty map.
        mLocalIP = (localIP != null) ? new HashMap<>(localIP) : new HashMap<>();
    }

    public String getMycloudnas() {
        return mMycloudnas;
    }

    public void setMycloudnas(String mycloudnas) {
        mMycloudnas = (mycloudnas != null) ? mycloudnas : "";
    }

    public ArrayList<String> getDdnsList() {
        // Returns the live list, not a copy.
        return mDdnsList;
    }

    public void setDdnsList(ArrayList<String> ddnsList) {
        // Copies the list as given, duplicates and empty strings included. Null becomes an empty
        // list.
        mDdnsList = (ddnsList != null) ? new ArrayList<>(ddnsList) : new ArrayList<>();
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = (username != null) ? username : "";
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = (password != null) ? password : "";
    }

    public String getDoRememberPassword() {
        // Returns the flag string, "1" or "0" by default, not a boolean.
        return mRememberPassword;
    }

    public void setRememberPassword(String rememberPassword) {
        mRememberPassword = (rememberPassword != null) ? rememberPassword : "";
    }

    public String getSSL() {
        return mSSL;
    }

    public void setSSL(String ssl) {
        mSSL = (ssl != null) ? ssl : "";
    }

    public String getPort() {
        return mPort;
    }

    public void setPort(String port) {
        mPort = (port != null) ? port : "";
    }

    public String getSystemPort() {
        return mSystemPort;
    }

    public void setSystemPort(String systemPort) {
        mSystemPort = (systemPort != null) ? systemPort : "";
    }

    public String getSystemSSLPort() {
        return mSystemSSLPort;
    }

    public void setSystemSSLPort(String systemSSLPort) {
        mSystemSSLPort = (systemSSLPort != null) ? systemSSLPort : "";
    }

    public String getWebSSLPort() {
        return mWebSSLPort;
    }

    public void setWebSSLPort(String webSSLPort) {
        mWebSSLPort = webSSLPort;
    }

    public long getModifiedTime() {
        return mModifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        mModifiedTime = modifiedTime;
    }

    public void setLoginRefresh(String loginRefresh) {
        mLoginRefresh = (loginRefresh != null) ? loginRefresh : "";
    }

    public String getPhotoAutoUploadPath() {
        return mPhotoAutoUploadPath;
    }

    public String getNASUid() {
        return mNASUid;
    }

    public String getFWversion() {
        return mFWversion;
    }

    public void setFWversoin(String fwVersion) {
        mFWversion = (fwVersion != null) ? fwVersion : "";
    }

    public String getMAC0() {
        return mMAC0;
    }

    public void setMAC0(String mac0) {
        mMAC0 = (mac0 != null) ? mac0 : "";
    }

    public int getInternalHttpPort() {
        return mInternalHttpPort;
    }

    public void setInternalHttpPort(int internalHttpPort) {
        mInternalHttpPort = internalHttpPort;
    }

    public int getInternalHttpsPort() {
        return mInternalHttpsPort;
    }

    public void setInternalHttpsPort(int internalHttpsPort) {
        mInternalHttpsPort = internalHttpsPort;
    }

    public int getExternalHttpPort() {
        return mExternalHttpPort;
    }

    public void setExternalHttpPort(int externalHttpPort) {
        mExternalHttpPort = externalHttpPort;
    }

    public int getExternalHttpsPort() {
        return mExternalHttpsPort;
    }

    public void setExternalHttpsPort(int externalHttpsPort) {
        mExternalHttpsPort = externalHttpsPort;
    }

    public String getLastConnectAddr() {
        return mLastConnectAddr;
    }

    public void setLastConnectAddr(String lastConnectAddr) {
        mLastConnectAddr = (lastConnectAddr != null) ? lastConnectAddr : "";
    }

    public String getLastConnectPort() {
        return mLastConnectPort;
    }

    public void setLastConnectPort(String lastConnectPort) {
        mLastConnectPort = (lastConnectPort != null) ? lastConnectPort : "";
    }

    public int getLastConnectType() {
        return mLastConnectType;
    }

    public void setLastConnectType(int lastConnectType) {
        mLastConnectType = lastConnectType;
    }

    public HashMap<String, String> getAlreadytryList() {
        // Returns the live map. Entries put here directly must follow the tryKey form to be found
        // by the two-argument isAlreadyTry.
        return mAlreadytryList;
    }

    public ArrayList<String> getConnectList() {
        // Returns the live list, through which callers add the addresses this class only copies,
        // parcels and clears.
        return mConnectList;
    }

    public boolean isRememberLoginFirstPriority() {
        // There is no setter, so the value stays true unless copied or parcelled from a server
        // that holds false.
        return mRememberLoginFirstPriority;
    }

    public boolean isUseAutoPort() {
        return mUseAutoPort;
    }

    public void setUseAutoPort(boolean useAutoPort) {
        mUseAutoPort = useAutoPort;
    }

    public String getUserInputInternalPort() {
        return mUserInputInternalPort;
    }

    public void setUserInputInternalPort(String userInputInternalPort) {
        mUserInputInternalPort = (userInputInternalPort != null) ? userInputInternalPort : "";
    }

    public String getUserInputExternalPort() {
        return mUserInputExternalPort;
    }

    public void setUserInputExternalPort(String userInputExternalPort) {
        mUserInputExternalPort = (userInputExternalPort != null) ? userInputExternalPort : "";
    }

    public int getHostUseInputPortMode() {
        return mHostUseInputPortMode;
    }

    public void setHostUseInputPortMode(int hostUseInputPortMode) {
        mHostUseInputPortMode = hostUseInputPortMode;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = (modelName != null) ? modelName : "";
    }

    public String getDisplayModelName() {
        return mDisplayModelName;
    }

    public void setDisplayModelName(String displayModelName) {
        mDisplayModelName = (displayModelName != null) ? displayModelName : "";
    }

    public boolean isQGenie() {
        return mQGenie;
    }

    public void setQGenie(boolean qGenie) {
        mQGenie = qGenie;
    }

    public void setIsGuestLogin(boolean guestLogin) {
        mGuestLogin = guestLogin;
    }

    public boolean isUnknownDomainIP() {
        return mUnknownDomainIP;
    }

    public void setUnknownDomainIP(boolean unknownDomainIP) {
        mUnknownDomainIP = unknownDomainIP;
    }

    public boolean isUserHome() {
        return mUserHome;
    }

    public void setUserHome(boolean userHome) {
        mUserHome = userHome;
    }

    public boolean isQsyncFolderEnable() {
        return mQsyncFolderEnable;
    }

    public void setQsyncFolderEnable(boolean qsyncFolderEnable) {
        mQsyncFolderEnable = qsyncFolderEnable;
    }

    public boolean isSslCertificatePass() {
        return mSslCertificatePass;
    }

    public void setSslCertificatePass(boolean sslCertificatePass) {
        mSslCertificatePass = sslCertificatePass;
    }

    public String getQtoken() {
        return mQtoken;
    }

    public void setQtoken(String qtoken) {
        mQtoken = (qtoken != null) ? qtoken : "";
    }

    public boolean isTVRemoteServer() {
        return mTVRemoteServer;
    }

    public void setTVRemoteServer(boolean tvRemoteServer) {
        mTVRemoteServer = tvRemoteServer;
    }

    public boolean isHasSSLLoginPass() {
        return mHasSSLLoginPass;
    }

    public void setHasSSLLoginPass(boolean hasSSLLoginPass) {
        mHasSSLLoginPass = hasSSLLoginPass;
    }

    public String getQid() {
        return mQid;
    }

    public void setQid(String qid) {
        // resetQIDInfo clears this together with mDeviceId and mVlinkId.
        mQid = (qid != null) ? qid : "";
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = (deviceId != null) ? deviceId : "";
    }

    public void setFunctionBit(long functionBit) {
        mFunctionBit = functionBit;
    }

    public String getCuid() {
        return mCuid;
    }

    public void setCuid(String cuid) {
        mCuid = (cuid != null) ? cuid : "";
    }

    public boolean getTryDefaultPort() {
        return mTryDefaultPort;
    }

    public void setTryDefaultPort(boolean tryDefaultPort) {
        mTryDefaultPort = tryDefaultPort;
    }

    public long getHostType() {
        return mHostType;
    }

    public void setHostType(long hostType) {
        mHostType = hostType;
    }

    public String getOauth_accessToken() {
        return mOauth_accessToken;
    }

    public void setOauth_accessToken(String oauth_accessToken) {
        mOauth_accessToken = (oauth_accessToken != null) ? oauth_accessToken : "";
    }

    public String getOauth_refreshToken() {
        return mOauth_refreshToken;
    }

    public void setOauth_refreshToken(String oauth_refreshToken) {
        mOauth_refreshToken = (oauth_refreshToken != null) ? oauth_refreshToken : "";
    }

    public String getOauth_tokenType() {
        return mOauth_tokenType;
    }

    public void setOauth_tokenType(String oauth_tokenType) {
        mOauth_tokenType = (oauth_tokenType != null) ? oauth_tokenType : "";
    }

    public boolean isPWUIShown() {
        return mPWUIShown;
    }

    public void setPWUIShown(boolean pwUIShown) {
        mPWUIShown = pwUIShown;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = (deviceName != null) ? deviceName : "";
    }

    public int getDuplicateHostInfoType() {
        // There is no setter; the value changes only through the copy constructor or a Parcel.
        return mDuplicateHostInfoType;
    }

    public int getStationType() {
        // Starts at -1 and, having no setter, changes only through copying or a Parcel.
        return mStationType;
    }

    public int getMappedLocalPort() {
        return mMappedLocalPort;
    }

    public void setMappedLocalPort(int mappedLocalPort) {
        // 0 is also the value resetLastConnectionInfo(true) restores.
        mMappedLocalPort = mappedLocalPort;
    }

    public int getMyQNAPcloudLinkConnectType() {
        return mMyQNAPcloudLinkConnectType;
    }

    public void setMyQNAPcloudLinkConnectType(int myQNAPcloudLinkConnectType) {
        mMyQNAPcloudLinkConnectType = myQNAPcloudLinkConnectType;
    }

    public int getMyQNAPcloudLinkVersion() {
        return mMyQNAPcloudLinkVersion;
    }

    public void setMyQNAPcloudLinkVersion(int myQNAPcloudLinkVersion) {
        mMyQNAPcloudLinkVersion = myQNAPcloudLinkVersion;
    }

    public String getVlinkId() {
        return mVlinkId;
    }

    public void setVlinkId(String vlinkId) {
        // resetQIDInfo clears this along with the QID and device id.
        mVlinkId = (vlinkId != null) ? vlinkId : "";
    }

    public boolean isSameNasConfirmSuccess() {
        return mSameNasConfirmSuccess;
    }

    public void setSameNasConfirmSuccess(boolean sameNasConfirmSuccess) {
        mSameNasConfirmSuccess = sameNasConfirmSuccess;
    }

    public String getPhotoStationAppVersion() {
        return mPhotoStationAppVersion;
    }

    public void setPhotoStationAppVersion(String photoStationAppVersion) {
        mPhotoStationAppVersion = (photoStationAppVersion != null) ? photoStationAppVersion : "";
    }
}
