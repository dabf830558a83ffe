/*
 * Groups several instant-upload tasks, such as the parts of one video, into one task. The group
 * reports a combined status, the smallest member uid, and the last member's file id. The copy
 * constructor takes its fields from the first task, replaces the name with the base file name, and
 * makes that task the first member. addTask appends further members in order.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import com.zendavel.qphoto.service.transfer_v2.TransferHelper;

import java.util.ArrayList;

public class VideoInstantGroupTask extends InstantUploadTask{
    ArrayList<InstantUploadTask> taskList = new ArrayList<>();
    public VideoInstantGroupTask(int uid, String name, String serverID, int action, int status, String localFilePath, String remoteFilePath, String albumID, String fileID, long fileSize, int networkPolicy, long createTime, long finishTime, int groupID, String _accessCode, String _authToken, String _uploadToken, int partitionIndex, boolean isEndOfSequence) {
        super(uid, name, serverID, action, status, localFilePath, remoteFilePath, albumID, fileID, fileSize, networkPolicy, createTime, finishTime, groupID, _accessCode, _authToken, _uploadToken, partitionIndex, isEndOfSequence, 0, 0, "", false, null);
    }
    public VideoInstantGroupTask(InstantUploadTask task){
        this(task.getUid(), task.getName(),  task.getServerID(),   task.getAction(),   task.getStatus(),
                task.getLocalFilePath(),  task.getRemoteFilePath(),  task.getAlbumId(),  task.getFileId(),
                task.getFileSize(),  task.getNetworkPolicy(),  task.getCreateTime(),  task.getFinishTime(),
                task.getGroupId(), task.getAccessCode(), task.getAuthToken(), task.getUploadToken(),
                task.getPartitionIndex(), task.isEndOfSequence());

        // The name is set after this(...) so the group shows the base file name rather than the
        // first part's name.
        this.name = TransferHelper.getTaskBaseFileName(task.getName());
        taskList.add(task);
    }
    public void addTask(InstantUploadTask task){
        taskList.add(task);
    }

    public ArrayList<InstantUploadTask> getTaskList(){
        return taskList;
    }

    @Override
    public int getStatus(){
        // A status of 6 is returned when a member has a status this loop does not handle. For
        // example, statuses [1, 4] or [4, 2] both give 6.
        int result = 6;
        boolean isReady = true;
        boolean hasSpecialStatus = false;
        boolean validStatus = true;

        // the first task whose status is not 1 (and is a known status) decides the group status
        for(TransferTask task : taskList){
            int status = task.getStatus();
            if(status == 1){
                continue;
            }
            // Worked cases: [1, 1] gives 1, [1, 2] gives 3, [1, 26] gives 22. An empty list gives
            // 1.
            if(status == 0 || status == 2 || status == 3){
                isReady = false;
                break;
            }else if(status == 22 || status == 26){
                isReady = false;
                hasSpecialStatus = true;
                break;
            }else{
                validStatus = false;
            }
        }

        if(validStatus) {
            if (hasSpecialStatus) {
                result = 22;
            } else {
                result =  isReady ? 1 : 3;
            }
        }
        return result;
    }

    @Override
    public int getUid() {
        // Returns the smallest uid among the members; with no members, it falls back to the
        // group's own uid.
        int result = Integer.MAX_VALUE;
        for(TransferTask task : taskList){
            if(task.getUid() < result){
                result = task.getUid();
            }
        }

        return result == Integer.MAX_VALUE ? super.getUid() : result;
    }

    @Override
    public String getFileId() {
        // The file id comes from the most recently added member.
        if(taskList != null && taskList.size()>0){
            return taskList.get(taskList.size()-1).getFileId();
        }
        return super.getFileId();
    }
}
