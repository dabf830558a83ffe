package com.zendavel.qdk.qtshttp.system.storagesnapshots;

/**
 * A storage pool of the NAS.
 */
public class StorageSnapshotsPoolInfo {
    private final String mPoolID;

    public StorageSnapshotsPoolInfo(String poolID) {
        mPoolID = poolID;
    }

    public String getPoolID() {
        return mPoolID;
    }
}
