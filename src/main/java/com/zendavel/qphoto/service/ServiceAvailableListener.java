/*
 * Single-method callback that receives a service object of type T.
 */
package com.zendavel.qphoto.service;

public interface ServiceAvailableListener<T>
{
	void OnServiceAvailable(T service);
}
