package com.zendavel.qdk.qtshttp.photostation.json;

/**
 * Token that opens the instant-upload websocket; status 1 when granted.
 */
public class PSWebSocketToken {
    public int status = 0;
    public String token = "";

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }
}
