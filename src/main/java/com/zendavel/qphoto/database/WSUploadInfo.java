/*
 * Holds the state of one upload for a group and server: auth and upload tokens, whether it has
 * finished, and a part count. The group and server ids are fixed at construction and the other
 * fields stay mutable. The shorter constructor starts with finish false and zero parts.
 */
package com.zendavel.qphoto.database;

@Deprecated
public class WSUploadInfo {
    public final int groupId;
    public final String serverId;
    public String authToken;
    public String uploadToken;
    public boolean finish = false;
    public int partCount;

    public WSUploadInfo(int groupId, String serverId, String authToken, String uploadToken) {
        this.groupId = groupId;
        this.serverId = serverId;
        this.authToken = authToken;
        this.uploadToken = uploadToken;
        this.partCount = 0;
    }

    public WSUploadInfo(int groupId, String serverId, String authToken, String uploadToken, boolean finish, int partCount) {
        this.groupId = groupId;
        this.serverId = serverId;
        this.authToken = authToken;
        this.uploadToken = uploadToken;
        this.finish = finish;
        this.partCount = partCount;
    }

}
