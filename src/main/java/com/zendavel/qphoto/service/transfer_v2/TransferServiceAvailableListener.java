/*
 * Fixes ServiceAvailableListener's type parameter to TransferServiceV2, adding no methods.
 */
package com.zendavel.qphoto.service.transfer_v2;

import com.zendavel.qphoto.service.ServiceAvailableListener;

public interface TransferServiceAvailableListener extends ServiceAvailableListener<TransferServiceV2>
{
}
