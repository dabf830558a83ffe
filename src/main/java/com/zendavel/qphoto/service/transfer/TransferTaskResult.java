/*
 * Carries a finished task's id and ErrorCode to observers; the code defaults to NOT_SPECIFIC until
 * setErrorCode is called.
 */
package com.zendavel.qphoto.service.transfer;

public class TransferTaskResult
{

  public enum ReturnCode {
  }
  
  public TransferTaskResult(int taskId)
  {
    this.taskId = taskId;
  }
  
  public int getTaskId()
  {
    return taskId;
  }
  
  public void setErrorCode(ErrorCode errorCode)
  {
      this.errorCode = errorCode;
  }
  
  public ErrorCode getErrorCode()
  {
      return errorCode;
  }
  
  int taskId = 0;
  ErrorCode errorCode = ErrorCode.NOT_SPECIFIC;
}
