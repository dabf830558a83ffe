/*
 * Plain data record of one capture. Both constructors set the type, group, time, file path and
 * state, and partitionIndex stays 0 unless the six-argument form supplies it. id is never set
 * here, so it stays 0 until the public field is assigned.
 */
package com.lanmetro.camera2lib.camera;

@Deprecated
public class CaptureEvent {

    public int id;
    public long captureTime;
    public String filePath;
    public int partitionIndex = 0;
    public int captureType;
    public int captureGroup;
    public int state;


    public CaptureEvent(int captureType,
                        int captureGroup,
                        long captureTime,
                        String filePath,
                        int state){
        this.captureType = captureType;
        this.captureGroup = captureGroup;
        this.captureTime = captureTime;
        this.filePath = filePath;
        this.state = state;
    }

    public CaptureEvent(int captureType,
                        int captureGroup,
                        long captureTime,
                        String filePath,
                        int state,
                        int partitionIndex) {
        this.captureType = captureType;
        this.captureGroup = captureGroup;
        this.captureTime = captureTime;
        this.filePath = filePath;
        this.state = state;
        this.partitionIndex = partitionIndex;
    }

}
