/*
 * Empty class with no fields or methods of its own; it adds nothing beyond Object.
 */
package com.zendavel.qphoto.service;

public class QphotoConnectionHelper
{
}
