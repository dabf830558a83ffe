package com.lanmetro.glidelib.ssl;

import java.util.HashMap;

/**
 * An image on a NAS for Glide: the URL to fetch, the headers to send, the id of the NAS whose
 * certificate the connection checks, and the cache name. The URL carries the session, so the
 * image is cached under the cache name instead.
 */
public class ServerUrlWrapper {
    final String serverId;
    final String url;
    final String cacheName;
    final HashMap<String, String> headers;

    public ServerUrlWrapper(String serverId, String url, String cacheName, HashMap<String, String> headers) {
        this.serverId = serverId;
        this.url = url;
        this.cacheName = cacheName;
        this.headers = headers;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ServerUrlWrapper && cacheName.equals(((ServerUrlWrapper) other).cacheName);
    }

    @Override
    public int hashCode() {
        return cacheName.hashCode();
    }
}
