/*
 * Implements the three TransferStateListener callbacks as empty methods, so a subclass can
 * override only the structure, status or progress events it needs.
 */
package com.zendavel.qphoto.service.transfer_v2.manager;

public class BaseTransferStateListener implements TransferStateListener
{
    @Override
    public void onTaskStructChange( int type, TaskManager.TaskList tasks )
    {

    }

    @Override
    public void onTaskStatusChange( int taskId, int type, int status )
    {

    }

    @Override
    public void onTaskProgressChange( int taskId, int type, long transferredSize, long totalSize, float averageSpeed )
    {

    }
}
