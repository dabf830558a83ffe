package com.zendavel.debugtools;

/** The older log entry point; it writes through com.lanmetro.debugtools.DebugLog. */
public class DebugLog {
    public static void log(String message) {
        com.lanmetro.debugtools.DebugLog.log(message);
    }

    public static void log(Throwable error) {
        com.lanmetro.debugtools.DebugLog.log(error);
    }
}
