/*
 * Runs one transfer as a Callable. call() invokes doPrepareTask, runs doExecuteTask only if
 * preparation succeeded, and always runs doEndTask. It then wraps the errorCode field in a
 * TransferTaskResult keyed by uid, pushes that result to the Observable observers, and returns it.
 * Subclasses supply the four hooks and report progress through the volatile status field. cancel()
 * only raises mCancel, which subclasses must poll.
 */
package com.zendavel.qphoto.service.transfer;

import android.content.Context;

import java.util.Observable;
import java.util.concurrent.Callable;

public abstract class QphotoBaseTransferTask extends Observable implements
    Callable<TransferTaskResult>
{
  
  public QphotoBaseTransferTask(String serverID, int action, String localPath, String remotePath, int groupid){
    this.serverID = serverID;
    this.action = action;
    this.localFilePath = localPath;
    this.remoteFilePath = remotePath;
    this.groupId = groupid;
  }
    
  /**
   * An exception from the hooks is caught and recorded as FAILED_EXCEPTIONTHROWN. The result's
   * code is always the errorCode field's final value, so on success it stays NOT_SPECIFIC unless a
   * hook called setErrorCode.
   */
  @Override
  public TransferTaskResult call() throws Exception {
    
    TransferTaskResult result = new TransferTaskResult(uid);

    try {
      if(doPrepareTask())
      {
          if(doExecuteTask())
          {
          }
          else {
            result.setErrorCode(errorCode);
          }
      }else{
        result.setErrorCode(errorCode);
      }
    } catch (Exception e) {
      e.printStackTrace();
      errorCode = ErrorCode.FAILED_EXCEPTIONTHROWN;
    }finally{
      doEndTask();
      result.setErrorCode(errorCode);
      this.setChanged();
      this.notifyObservers(result);
      // the result is always delivered, even when the task threw
      return result;
    }
  }

  public void updateContext(Context context)
  {
    mContext = context;
  }
  
  public void setErrorCode(ErrorCode code)
  {
      errorCode = code;
  }
  
  protected void updateStatus(int status)
  {
      this.status = status;
  }
  
  public void updateUid(int uid)
  {
      this.uid = uid;
  }
  
  public void setCreateTime(long time)
  {
      createTime = time;
  }
  
    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
    
    public String getServerID()
    {
        return this.serverID;
    }
    
    public int getAction()
    {
        return this.action;
    }
  
    public int getStatus()
    {
        return this.status;
    }
    
    public void setStatus(int status)
    {
        this.status = status;
    }
    
    public String getLocalFilePath()
    {
        return this.localFilePath;
    }
    
    public String getRemoteFilePath()
    {
        return this.remoteFilePath;
    }

    public int getNetworkPolicy() {
        return networkPolicy;
    }

    public void setNetworkPolicy(int networkPolicy) {
        this.networkPolicy = networkPolicy;
    }
    
    public long getCreateTime()
    {
        return this.createTime;
    }

    @Deprecated
    public long getNetworkDisConnectTime() {
        return networkDisConnectTime;
    }

    @Deprecated
    public void setNetworkDisConnectTime(long networkDisConnectTime) {
        this.networkDisConnectTime = networkDisConnectTime;
    }
    
    public int getGroupId()
    {
        return this.groupId;
    }

  /**
   * Only sets the flag; stopping in-flight work is up to subclasses, which either override this
   * method or check mCancel.
   */
  public void cancel(){
    mCancel = true;
  }
  
  protected abstract boolean doExecuteTask();
  protected abstract boolean doPrepareTask();
  protected abstract void doCancelNetwork();
  protected abstract void doEndTask();
  
  /**
   * Stays -1 until updateUid or setUid runs; call() stamps this value into the result as its task
   * id.
   */
  protected int uid = -1;
  protected int action = 1;
  /**
   * Volatile because the worker thread writes it while other threads may read it through
   * getStatus.
   */
  protected volatile int status = 0;
  protected String serverID;
  protected String localFilePath;
  protected String remoteFilePath;
  protected int networkPolicy = 0;
  protected long createTime = 0;
  @Deprecated
  protected long networkDisConnectTime = -1 ;
  protected int groupId = 0;
    
  protected Context mContext = null;
  /**
   * Volatile because cancel() writes it from another thread while subclass loops poll it.
   */
  protected volatile boolean mCancel = false;
  protected ErrorCode errorCode = ErrorCode.NOT_SPECIFIC;
}
