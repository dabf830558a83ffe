/*
 * Subclass of QtsHttpException that adds no fields or methods of its own.
 */
package com.zendavel.qdk.qtshttp.exception;

public class QtsHttpMediaLibNotEnabledException extends QtsHttpException{
}
