package com.zendavel.qdk.qtshttp.photostation;

import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * Builds the photo-service URLs that screens hand to image loaders, players and websockets. Each
 * carries the session's scheme, host, port and photo session id.
 */
public class PSRequestConfig {
    private static final String API_PATH = "/photo/api/";

    /**
     * thumb.php: type "photo" or "video", size "1" large or "2" small, action "display" for a
     * thumbnail or "download" for the original picture.
     */
    public static String formatThumbnailRequestString(QCL_Session session, String id, String type, String size, String action) {
        return base(session) + String.format("thumb.php?t=%s&s=%s&m=%s&f=%s&sid=%s", type, size, action, id, session.getSid());
    }

    /**
     * cgi with the session id and then params, which start with "&".
     */
    public static String formatHttpRequestString(QCL_Session session, String cgi, String params) {
        return base(session) + cgi + "?sid=" + session.getSid() + params;
    }

    /**
     * video.php stream of the video in quality ("240p" … "1080p", "default"), transcoded while it
     * plays when realTime is set.
     */
    public static String formatVideoPlayString(QCL_Session session, String id, String quality, boolean realTime, String code) {
        String url = base(session) + (realTime
                ? String.format("video.php?a=display&f=%s&res=%s&sid=%s&rt=1&from=gphone", id, quality, session.getSid())
                : String.format("video.php?a=display&f=%s&vt=%s&sid=%s&from=gphone", id, quality, session.getSid()));
        return code != null && !code.isEmpty() ? url + "&code=" + code : url;
    }

    /**
     * HLS playlist of the video; tid names the stream for keepHLSAlive and stopHLSStream.
     */
    public static String formatHLSPlayString(QCL_Session session, String id, String tid, String quality) {
        return base(session) + String.format("video.php?a=display&f=%s&tid=%s&vt=%s&hls=1&sid=%s", id, tid, quality, session.getSid());
    }

    /** Web socket of a NAS before firmware 4.3.3, on the default port of its scheme. */
    public static String formatWebSocketRequestString(String host, boolean ssl) {
        return String.format("%s://%s%swebsocket", ssl ? "wss" : "ws", host, API_PATH);
    }

    public static String formatWebSocketRequestStringFW5(String host, boolean ssl, int port) {
        return String.format("%s://%s:%d%swebsocket", ssl ? "wss" : "ws", host, port, API_PATH);
    }

    /**
     * A share-link host that is already a whole address (scheme and path included), so links are
     * appended to it as they are.
     */
    public static boolean isSmartShareLink(String host) {
        return host != null && (host.startsWith("http://") || host.startsWith("https://"));
    }

    private static String base(QCL_Session session) {
        return session.getSSL() + session.getServerHost() + ":" + session.getPortInt() + API_PATH;
    }
}
