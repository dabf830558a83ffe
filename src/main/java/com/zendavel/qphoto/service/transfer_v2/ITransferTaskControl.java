/*
 * Declares control over transfer tasks: a TransferTask is added, then addressed by integer id to
 * remove, stop, start, retry or change its network policy, with bulk forms covering uncompleted
 * tasks, completed ones, one server's unique id, or all tasks.
 */
package com.zendavel.qphoto.service.transfer_v2;

import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;

public interface ITransferTaskControl
{
	void addTask(TransferTask task);
	void removeTask(int id);
	void stopTask(int id);
	void startTask(int id);
	void retryTask(int id);
	void retryAllUncompletedTask();
	void startAllUncompletedTask();
	void stopAllUncompletedTask();
	void removeAllComplete();
	void removeAllWithServer(String serverUniqueId);
	void removeAll();
	void changeNetworkPolicy(int id, int networkPolicy);
	void changeUncompletedNetworkPolicy(int networkPolicy);
}
