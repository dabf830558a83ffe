/*
 * Bundles what one transfer needs: the ActionTodo kind, a flag string, the server, the file item
 * and a target path. The two longer constructors chain to the five-argument one and then set one
 * extra field, bucketId or cameraCount, which otherwise stay null and 0. Item and server can be
 * swapped later through their setters. The fields are protected, so subclasses and classes in this
 * package read them directly.
 */
package com.zendavel.qphoto.service;

import com.zendavel.qphoto.common.component.FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class TransferTaskParam
{
	public enum ActionTodo
	{
		NONE,
		NORMAL_UPLOAD,
		MYPHOTO_UPLOAD,
		CAMERA_UPLOAD,
		DOWNLOAD
	}

	protected TransferTaskParam.ActionTodo actionTodo;
	protected String flagAddAt;
	protected QCL_Server server;
	protected FileItem item;
	protected String targetPath;

	protected String albumId = null;

	protected String bucketId = null;
	protected int cameraCount = 0;

	public TransferTaskParam(String flagAddAt, TransferTaskParam.ActionTodo actionTodo, QCL_Server server, FileItem item, String targetPath)
	{
		this.actionTodo = actionTodo;
		this.flagAddAt = flagAddAt;
		this.item = item;
		this.server = server;
		this.targetPath = targetPath;
	}

	public TransferTaskParam(String flagAddAt, TransferTaskParam.ActionTodo actionTodo, QCL_Server server, FileItem item, String targetPath, String bucketId) {
		this(flagAddAt, actionTodo, server, item, targetPath);
		this.bucketId = bucketId;
	}

	public TransferTaskParam(String flagAddAt, TransferTaskParam.ActionTodo actionTodo, QCL_Server server, FileItem item, String targetPath, int cameraCount) {
		this(flagAddAt, actionTodo, server, item, targetPath);
		this.cameraCount = cameraCount;
	}

	public void setItem(FileItem item) {
		this.item = item;
	}
	public void setServer(QCL_Server server) {
		this.server = server;
	}
}
