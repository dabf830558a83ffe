package com.zendavel.qdk.qtshttp.system;

/**
 * What QtsHttpServer.openSystem hands out; callers cast it to QtsHttpSystem.
 */
public interface IQtsHttpSystem {
    String getSid();
}
