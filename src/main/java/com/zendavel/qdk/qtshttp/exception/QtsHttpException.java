package com.zendavel.qdk.qtshttp.exception;

/**
 * Base of every failure the NAS clients throw. The subclasses are siblings, so callers can catch
 * them in any order before this one.
 */
public class QtsHttpException extends Exception {
    public QtsHttpException() {
        super();
    }

    public QtsHttpException(String message) {
        super(message);
    }
}
