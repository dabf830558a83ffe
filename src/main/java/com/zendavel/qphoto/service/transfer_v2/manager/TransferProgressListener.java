/*
 * Empty listener interface that declares no methods for implementers to provide.
 */
package com.zendavel.qphoto.service.transfer_v2.manager;

public interface TransferProgressListener {
}
