package com.zendavel.qdk.qtshttp;

import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;

/**
 * A response together with the cookies the server set, per host.
 */
public class QtsHttpResponseHasCookie extends QtsHttpResponse {
    private HashMap<String, List<Cookie>> mCookies;

    public QtsHttpResponseHasCookie(int responseCode, String content, HashMap<String, List<Cookie>> cookies) {
        super(responseCode, content);
        mCookies = cookies;
    }

    public HashMap<String, List<Cookie>> getCookies() {
        return mCookies;
    }
}
