/*
 * Wraps one WebSocket connection to one server, identified by a server uid, and forwards the
 * socket's events to a single ConnectionResponseCallback tagged with that uid. The constructor
 * prepares a WebSocketFactory with a TLS context. connect(url) then creates, reuses or recreates
 * the underlying socket, and the results arrive later through mSocketAdapter's callbacks.
 * mWebSocket is the state that connect, sendMessage, isConnected and disconnect all share, so
 * connect has to succeed before sendMessage can send anything.
 */
package com.zendavel.qphoto.service.websocket;

import android.content.Context;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class PSWebSocket {
    private static final String TAG = PSWebSocket.class.getSimpleName();
    /**
     * Built once per instance and reused for every socket that connect creates, so all of them
     * share the same SSL settings.
     */
    private WebSocketFactory mFactory = null;
    /**
     * Null until the first connect, and set back to null by disconnect.
     */
    private WebSocket mWebSocket = null;

    /**
     * May be null; every place that calls it checks first.
     */
    private ConnectionResponseCallback mCallback = null;

    private String mServerUid;
    private Context mContext;

    public interface ErrorCode {
        /**
         * Reported only by sendMessage when no OPEN socket exists; errors from the socket itself
         * are reported with 0 instead.
         */
        int SOCKET_DISCONNECTED = 1;
    }

    public PSWebSocket(Context context, String serverUid, ConnectionResponseCallback callback) {
        mServerUid = serverUid;
        mContext = context;

        mFactory = new WebSocketFactory();
        // The factory's only trust manager is an HttpRequestSSLUtil for this server uid, and the
        // next line turns off host name checks, so certificates are judged by that trust manager
        // alone.
        mFactory.setSSLContext(getSSlContext(mContext, mServerUid));
        mFactory.setVerifyHostname(false);
        mCallback = callback;
    }

    public PSWebSocket(Context context, String serverUid) {
        this(context, serverUid, null);
    }

    public void setResponseCallback(ConnectionResponseCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns null if TLS is not available or init fails; both exceptions are only logged, and the
     * null is handed to the factory as is.
     */
    private SSLContext getSSlContext(Context context, String serverUid) {
        TrustManager[] trustAllCerts = new TrustManager[] {new HttpRequestSSLUtil(context, serverUid)};

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            DebugLog.log(e);
        } catch (KeyManagementException e) {
            DebugLog.log(e);
        }

        return sslContext;
    }

    /**
     * CONNECTING counts as connected, so connect will not start a second attempt while one is
     * pending, even though sendMessage still refuses to send until the state is OPEN.
     */
    public boolean isConnected() {
        return mWebSocket != null && (mWebSocket.getState() == WebSocketState.CONNECTING || mWebSocket.getState() == WebSocketState.OPEN);
    }

    /**
     * Four cases: a live socket to the same URL is kept; a live socket to another URL is closed
     * and replaced; a dead socket to another URL is dropped and replaced; a dead socket to the
     * same URL is recreated.
     */
    public void connect(String url) {
        logInternal("Connect :" + url);

        boolean createSocket = true;
        if (mWebSocket != null) {
            if (isConnected()) {
                logInternal("Already connected !, check is the same url");

                if (mWebSocket.getURI().toString().equals(url)) {
                    // Do nothing, we already in our target
                    return;
                } else {
                    // Close previous one
                    logInternal("Connect Url changed, create new connection");

                    // The listener is removed before disconnecting, so the old socket's
                    // onDisconnected does not reach the callback as if the new connection had
                    // dropped.
                    mWebSocket.removeListener(mSocketAdapter);
                    mWebSocket.disconnect();
                }
            } else if (!isConnected()) {
                if (!mWebSocket.getURI().toString().equals(url)) {
                    // The closed socket is abandoned and createSocket stays true, so a fresh one
                    // is built below.
                    mWebSocket.removeListener(mSocketAdapter);
                    logInternal("Connect url changed, create new socket");
                } else {
                    try {
                        // A socket that has closed or failed cannot connect again, so recreate
                        // builds a new one with the same URI and settings.
                        WebSocket socket = mWebSocket.recreate();
                        mWebSocket.removeListener(mSocketAdapter);

                        mWebSocket = socket;
                        mWebSocket.connectAsynchronously();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Set even when recreate throws, so in that case no socket is built and
                    // mWebSocket keeps the old, closed one.
                    createSocket = false;
                }
            }
        }

        if (createSocket) {
            try {
                // On IOException only the stack trace is printed, and mWebSocket keeps its earlier
                // value.
                mWebSocket = mFactory.createSocket(url);
                mWebSocket.addListener(mSocketAdapter);
                // Returns at once; the outcome comes back through onConnected, onError or
                // onDisconnected.
                mWebSocket.connectAsynchronously();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendMessage(String message) {
        if (mWebSocket != null && mWebSocket.getState() == WebSocketState.OPEN) {
            mWebSocket.sendText(message);
        } else {
            // The error runs on a new thread, so the callback fires after sendMessage returns and
            // never on the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onError(mServerUid, ErrorCode.SOCKET_DISCONNECTED);
                    }
                }
            }).start();
        }
    }

    public void disconnect() {
        // A socket that is already CLOSED stays in mWebSocket, which lets a later connect to the
        // same URL recreate it. The listener stays attached, so onDisconnected still reaches the
        // callback.
        if (isConnected()) {
            mWebSocket.disconnect();
            mWebSocket = null;
        }
    }

    /**
     * Field initializers run before the constructor body, so this adapter exists before any socket
     * can be created.
     */
    private WebSocketAdapter mSocketAdapter = new WebSocketAdapter(){
        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            logInternal("WebSocketListener , onDisconnected :" + websocket.getURI().toString());
            if (mCallback != null) {
                mCallback.onDisconnected(mServerUid);
            }
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            logInternal("WebSocketListener , onConnected:" + websocket.getURI().toString());
            if (mCallback != null) {
                mCallback.onConnected(mServerUid);
            }
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            logInternal("WebSocketListener , onTextMessage:" + text);
            if (mCallback != null) {
                mCallback.onTextMessage(mServerUid, text);
            }
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
            logInternal("WebSocketListener , onError:" + cause.getMessage());
            if (mCallback != null) {
                // The code is always 0 here; the exception's message only goes to the log.
                mCallback.onError(mServerUid, 0);
            }
        }
    };

    public interface ConnectionResponseCallback {
        void onConnected(String serverUid);
        void onDisconnected(String serverUid);
        void onTextMessage(String serverUid, String text);
        void onError(String serverUid, int errorCode);
    }

    private void logInternal(String message) {
        // The tag has the form "PSWebSocket-" plus the uid, e.g. "PSWebSocket-abc".
        Log.d(PSWebSocket.class.getSimpleName() + "-" + mServerUid, message);
    }
}
