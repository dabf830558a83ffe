/*
 * Keeps one WebSocket connection per server, keyed by the server's unique ID, to coordinate video
 * uploads. The single instance from getInstance builds the socket URL from the session's host, SSL
 * scheme, port and firmware version. It then reuses a connected container, recreates a dropped one
 * whose URL is unchanged, or creates a fresh socket from the shared factory. Each
 * WebSocketContainer attaches an adapter that parses incoming JSON into WSMessage, maps its action
 * to a StatusCode and passes it to every registered WebSocketResultListener. The upload methods
 * serialize message classes with Jackson and send them only while the socket is OPEN, so connect
 * must run and report CONNECT_SUCCESS before they have any effect.
 */
package com.zendavel.qphoto.camera.websocket;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketExtension;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

@Deprecated
public class VideoUploadWebSocketManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    static VideoUploadWebSocketManager instance;

    /**
     * One factory serves every server. connect sets its SSL context just before each createSocket,
     * so the context in effect is the one for the last server connected.
     */
    WebSocketFactory factory = null;

    /**
     * Keyed by the QCL_Server unique ID. Nothing in this class removes entries, so a container
     * stays after a disconnect and connect reuses it.
     */
    private HashMap<String, WebSocketContainer> mSocketList = new HashMap<>();

    static final String TAG = "PS_WebSocket";

    private VideoUploadWebSocketManager() {
        factory = new WebSocketFactory();
    }

    /**
     * The TLS context's only trust manager is an HttpRequestSSLUtil built for this server's unique
     * ID, so certificate checks go through that class. If getInstance or init throws, the
     * exception is logged and null is returned, and connect passes that null on to the factory.
     */
    private SSLContext getSSlContext(Context context, QCL_Server server) {
        SSLContext sslcontext = null;

        TrustManager[] wrappedTrustManagers = new TrustManager[]{new HttpRequestSSLUtil(context, server.getUniqueID())};

        try {
            sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, wrappedTrustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            DebugLog.log(e);
        } catch (KeyManagementException e) {
            DebugLog.log(e);
        }
        return sslcontext;
    }

    public static VideoUploadWebSocketManager getInstance() {
        if (instance == null) {
            instance = new VideoUploadWebSocketManager();
        }
        return instance;
    }

    /**
     * Returns null for a null or empty uid and when no containers exist yet. Otherwise it returns
     * the map lookup, which can also be null.
     */
    private WebSocketContainer getWebSocket(String sessionUid) {
        if (sessionUid != null && !sessionUid.isEmpty() && mSocketList != null && mSocketList.size() > 0) {
            return mSocketList.get(sessionUid);
        }
        return null;
    }

    /**
     * True only when a container exists and its socket state is OPEN. A socket that is still
     * CONNECTING counts as not connected.
     */
    public boolean checkConnection(String sessionUid) {
        if (mSocketList != null && mSocketList.size() >= 0 && mSocketList.get(sessionUid) != null) {
            return mSocketList.get(sessionUid).isConnected();
        }
        return false;
    }

    /**
     * Takes one of three paths. It adds the listener to an existing open or connecting socket,
     * recreates a closed socket whose URI still contains the URL, or builds a new socket.
     * Connection results arrive later through the listener; only an IOException from createSocket
     * is reported synchronously.
     */
    public void connect(Context context, final QCL_Session session, WebSocketResultListener listener) {
        try {
            if (mSocketList == null) {
                return;
            }
            QCL_Server server = session.getServer();
            String Uid = server.getUniqueID();
            WebSocketContainer webSocketContainer = getWebSocket(Uid);
            String URL;
            // A new socket is created unless the existing one is connected or could be recreated
            boolean needNewSocket = true;
            // When validNASFWversion accepts the session's firmware against "4.3.3", the URL
            // format uses the session's SSL scheme and port. Otherwise the older format is called
            // with false for SSL and no port.
            if (QCL_FirmwareParserUtil.validNASFWversion("4.3.3", session.getFirmwareVersion())) {
                URL = PSRequestConfig.formatWebSocketRequestStringFW5(session.getServerHost(), session.getSSL().equals("https://"), session.getPortInt());
            } else {
                URL = PSRequestConfig.formatWebSocketRequestString(session.getServerHost(), false);
            }

            Log.i(TAG, "Target WS Url :" + URL);
            if (webSocketContainer != null) {
                // A socket in CONNECTING is treated like an open one and only gains the listener,
                // so no second connect attempt starts while the first is still pending.
                if (!webSocketContainer.isConnected() && webSocketContainer.getSocket().getState() != WebSocketState.CONNECTING) {
                    Log.i(TAG, "Ws disconnected");
                    final String preUrl = webSocketContainer.getSocket().getURI().toString();
                    // Reuse depends on the old URI containing the new URL, not on equality. If the
                    // URL changed, needNewSocket stays true and a new socket replaces the old one
                    // in the same container.
                    if (preUrl.contains(URL)) {
                        Log.i(TAG, "Ws disconnected but has same Url, recreate and reconnect");
                        needNewSocket = false;
                        // recreate must come before connect, because the closed socket object
                        // itself is not reconnected. connect then attaches the adapter to the new
                        // socket.
                        webSocketContainer.recreate();
                        webSocketContainer.addListener(listener);
                        webSocketContainer.connect(session);
                    }

                } else {
                    Log.i(TAG, "Current Session Uid :" + webSocketContainer.getUid() + " has established connection !");
                    needNewSocket = false;
                    webSocketContainer.addListener(listener);
                }
            }

            if (needNewSocket) {
                factory.setVerifyHostname(false);
                // Set here rather than once in the constructor because the trust manager depends
                // on this server's unique ID.
                factory.setSSLContext(getSSlContext(context, server));

                WebSocket socket = factory.createSocket(URL);

                // On a first connection a new container is stored under Uid. Otherwise
                // updateSocket swaps in the new socket but keeps the listeners already registered,
                // and the new listener is added only if it is not already there.
                if (webSocketContainer == null) {
                    webSocketContainer = new WebSocketContainer(Uid, socket, listener);
                    mSocketList.put(Uid, webSocketContainer);
                    webSocketContainer.connect(session);
                } else {
                    webSocketContainer.updateSocket(socket);
                    webSocketContainer.addListener(listener);
                    webSocketContainer.connect(session);
                }
            }
        } catch (IOException e) {
            // Only failures from createSocket land here. Failures during the asynchronous connect
            // reach listeners through onConnectError instead.
            e.printStackTrace();
            if (listener != null) {
                listener.OnResultListener(StatusCode.CONNECTION_ERROR, null);
            }
        }
    }

    /**
     * Does nothing when no container exists for Uid, so listeners can only be added after connect
     * has stored one.
     */
    public void addResultListener(String Uid, WebSocketResultListener listener) {

        if (mSocketList != null && mSocketList.size() >= 0 && mSocketList.get(Uid) != null) {
            mSocketList.get(Uid).addListener(listener);
        }
    }

    public void removeResultListener(String Uid, WebSocketResultListener listener) {
        if (mSocketList != null && mSocketList.size() >= 0 && mSocketList.get(Uid) != null) {
            mSocketList.get(Uid).removeListener(listener);
        }
    }

    /**
     * The return value only says whether a container exists for Uid. When its socket is not OPEN
     * nothing is sent and true is still returned. path is sent as the message's location, caption
     * as filename and access as album.
     */
    public boolean startNewUpload(String Uid, String uploadToken, String path, String caption, String access) {
        if (mSocketList != null && mSocketList.size() >= 0 && mSocketList.get(Uid) != null) {
            WebSocketContainer webSocketContainer = mSocketList.get(Uid);
            if (webSocketContainer.isConnected()) {
                webSocketContainer.startNewUpload(uploadToken, path, caption, access);
            }

            return true;
        }
        return false;
    }

    /**
     * Follows the same return rule as startNewUpload: true means a container exists, not that a
     * get_status message went out. The reply comes back to listeners as CHECK_UPLOAD_STATUS.
     */
    public boolean checkUploadStatus(String Uid, String recordingToken, String uploadToken) {
        if (mSocketList != null && mSocketList.size() >= 0 && mSocketList.get(Uid) != null) {
            WebSocketContainer webSocketContainer = mSocketList.get(Uid);

            if (webSocketContainer.isConnected()) {
                webSocketContainer.checkUploadStatus(recordingToken, uploadToken);
            }

            return true;
        }
        return false;
    }

    /**
     * Sends end_upload only while connected. An end_upload message from the server reaches
     * listeners as END_UPLOAD_TOKEN.
     */
    public boolean endNewUploadVideo(String Uid, String recordingToken, String uploadToken) {
        if (mSocketList != null && mSocketList.size() >= 0 && mSocketList.get(Uid) != null) {
            WebSocketContainer webSocketContainer = mSocketList.get(Uid);

            if (webSocketContainer.isConnected()) {
                webSocketContainer.endNewUploadVideo(recordingToken, uploadToken);
            }

            return true;
        }
        return false;
    }

    /**
     * Sends a pause message only while connected. A pause message from the server is delivered as
     * PAUSE_NOTIFY.
     */
    public boolean notifyPauseUploadVideo(String Uid, String recordingToken, String uploadToken) {
        if (mSocketList != null && mSocketList.size() >= 0 && mSocketList.get(Uid) != null) {
            WebSocketContainer webSocketContainer = mSocketList.get(Uid);

            if (webSocketContainer.isConnected()) {
                webSocketContainer.notifyPauseUploadVideo(recordingToken, uploadToken);
            }

            return true;
        }
        return false;
    }

    /**
     * A source-retention annotation used as a holder for int codes. Listeners receive these values
     * as the first argument of OnResultListener.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    public @interface StatusCode {
        int CONNECT_SUCCESS = 0x00;
        int DISCONNECT = 0x01;
        int ACQUIRE_NEW_UPLOAD_TOKEN = 0x02;
        int END_UPLOAD_TOKEN = 0x03;
        int CONNECTION_ERROR = 0x04;
        int ERROR_OCCURED = 0x05;
        int CHECK_UPLOAD_STATUS = 0x06;
        int PAUSE_NOTIFY = 0x07;
    }

    /*
        Web socket handling
     */

    public interface WebSocketResultListener {
        /**
         * data is the new token String for ACQUIRE_NEW_UPLOAD_TOKEN and the status String for
         * CHECK_UPLOAD_STATUS. For every other code it is null.
         */
        public void OnResultListener(int statusCode, Object data);
    } // end of WebSocketResultListener

    /**
     * Owns one server's socket, its listener list and a Jackson mapper. The adapter below is the
     * only route from socket events to those listeners.
     */
    public static class WebSocketContainer {
        String Uid = "";
        WebSocket mWebSocket = null;

        ArrayList<WebSocketResultListener> mListeners = new ArrayList<>();

        ObjectMapper mObjectMapper = null;

        /**
         * These callbacks run on the socket library's threads, which is why dispatchMessage works
         * from a copy of the list taken under the container's lock.
         */
        private WebSocketAdapter mWebSocketListener = new WebSocketAdapter() {
            @Override
            public void onTextMessage(final WebSocket websocket, String text)
                    throws Exception {
                // Received a text message.
                Log.i(TAG, " - On receive message: " + text);

                WSMessage wsMessage;
                try {
                    // A message that cannot be parsed is dropped without notifying anyone.
                    wsMessage = mObjectMapper.readValue(text, WSMessage.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                WSStatusResponseMessage statusResponseMessage = null;
                // Actions other than the four below are ignored and produce no callback.
                switch (wsMessage.getAction()) {
                    case "new_token":
                        String primaryUploadToken = new String(wsMessage.getToken());
                        dispatchMessage(StatusCode.ACQUIRE_NEW_UPLOAD_TOKEN, primaryUploadToken);
                        break;
                    case "end_upload":
                        dispatchMessage(StatusCode.END_UPLOAD_TOKEN, null);
                        break;
                    case "pause":
                        dispatchMessage(StatusCode.PAUSE_NOTIFY, null);
                        break;
                    case "upload_status":
                        try {
                            // The same text is parsed a second time as WSStatusResponseMessage to
                            // read its status field. If that parse fails, no callback is made.
                            statusResponseMessage = mObjectMapper.readValue(text, WSStatusResponseMessage.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (statusResponseMessage == null)
                            return;

                        switch (statusResponseMessage.getStatus()) {
                            default:
                                break;
                        }
                        dispatchMessage(StatusCode.CHECK_UPLOAD_STATUS, statusResponseMessage.getStatus());
                        break;
                }
            }

            @Override
            public void onConnected(WebSocket websocket,
                                    Map<String, List<String>> headers) throws Exception {
                super.onConnected(websocket, headers);

                Log.i(TAG, " - Uid :" + Uid + " WebSocket connected");

                // Listeners learn of success here, some time after connectAsynchronously has
                // returned. This is the point from which the send methods start to work.
                dispatchMessage(StatusCode.CONNECT_SUCCESS, null);
            }

            @Override
            public void onDisconnected(WebSocket websocket,
                                       WebSocketFrame serverCloseFrame,
                                       WebSocketFrame clientCloseFrame,
                                       boolean closedByServer) throws Exception {
                super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);

                // Disconnected.
                Log.i(TAG, " - Uid :" + Uid + " WebSocket disConnected");

                // Sent for closes started by either side. The container stays in the map, so a
                // later connect can recreate the socket.
                dispatchMessage(StatusCode.DISCONNECT, null);
            }

            @Override
            public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                super.onConnectError(websocket, exception);

                Log.i(TAG, " - Uid :" + Uid + " WebSocket onConnectError, msg:" + exception.getMessage());

                dispatchMessage(StatusCode.CONNECTION_ERROR, null);
            }

            @Override
            public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                super.onError(websocket, cause);

                dispatchMessage(StatusCode.ERROR_OCCURED, null);
            }
        }; // end of mWebSocketListener

        public WebSocketContainer(String uid, WebSocket webSocket, WebSocketResultListener listener) {
            Uid = uid;
            mWebSocket = webSocket;
            addListener(listener);

            // Unknown JSON fields are ignored and property names match regardless of case. A reply
            // with extra fields, or with "Action" instead of "action", therefore still parses.
            mObjectMapper = new ObjectMapper();
            mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mObjectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        }

        /**
         * The list is copied under the lock and iterated outside it. A listener can therefore add
         * or remove listeners during its callback without causing a
         * ConcurrentModificationException, and callbacks do not run while the lock is held.
         */
        private void dispatchMessage(@VideoUploadWebSocketManager.StatusCode int statusCode, Object data) {
            ArrayList<WebSocketResultListener> listeners;
            synchronized (this) {
                listeners = new ArrayList<>(mListeners);
            }
            for (WebSocketResultListener listener : listeners) {
                listener.OnResultListener(statusCode, data);
            }
        }

        /**
         * Only replaces the reference. The adapter and extension are attached later, when connect
         * runs.
         */
        public void updateSocket(WebSocket webSocket) {
            mWebSocket = webSocket;
        }

        /**
         * Uses equals to keep each listener at most once, so repeated connect calls with the same
         * listener do not cause double callbacks.
         */
        public synchronized void addListener(WebSocketResultListener listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        } // end of addListener

        public synchronized void removeListener(WebSocketResultListener listener) {
            mListeners.remove(listener);
        } // end of removeListener

        public String getUid() {
            return Uid;
        }

        public WebSocket getSocket() {
            return mWebSocket;
        }

        /**
         * The socket's URI was fixed when it was created, so the URL built here is only logged.
         * The adapter and the per-message deflate extension are added before connectAsynchronously
         * so that no event is missed. The outcome arrives through onConnected or onConnectError.
         */
        public void connect(QCL_Session session) {
            if (mWebSocket != null) {
                String URL;
                if (QCL_FirmwareParserUtil.validNASFWversion("4.3.3", session.getFirmwareVersion())) {
                    URL = PSRequestConfig.formatWebSocketRequestStringFW5(session.getServerHost(), session.getSSL().equals("https://"), session.getPortInt());
                } else {
                    URL = PSRequestConfig.formatWebSocketRequestString(session.getServerHost(), false);
                }

                Log.i(TAG, " - Uid :" + Uid + " start WebSocket connect, url: " + URL);
                mWebSocket.addListener(mWebSocketListener);
                mWebSocket.addExtension(WebSocketExtension.PERMESSAGE_DEFLATE);
                mWebSocket.connectAsynchronously();
            }
        }

        /**
         * The adapter is removed from the old socket before recreate, and connect attaches it to
         * the new one. If recreate throws, the old socket stays in place.
         */
        public void recreate() {
            if (mWebSocket != null) {
                try {
                    mWebSocket.removeListener(mWebSocketListener);
                    mWebSocket = mWebSocket.recreate();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Needs an OPEN socket and a non-empty token. It returns false when nothing is sent or
         * when serialization fails. With a path it sends the fuller WSStartUploadMessage; without
         * one it sends only action and token.
         */
        public boolean startNewUpload(String recordingToken, String path, String caption, String access) {
            if (mWebSocket != null && isConnected() && !recordingToken.isEmpty()) {
                WSMessage wsMessage;
                if (path != null && !path.isEmpty())
                    wsMessage = new WSStartUploadMessage("new_upload", recordingToken, path, caption, access);
                else
                    wsMessage = new WSMessage("new_upload", recordingToken);
                String messageString = null;
                try {
                    messageString = mObjectMapper.writeValueAsString(wsMessage);

                    Log.i(TAG, " - Uid :" + Uid + " startNewUpload send message " + messageString);
                    mWebSocket.sendText(messageString);

                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
            return false;
        }

        public void endNewUploadVideo(String recordingToken, String uploadToken) {
            if (mWebSocket != null && isConnected() && !recordingToken.isEmpty() && !uploadToken.isEmpty()) {
                // Serialized as action, token and uploadToken, with NON_DEFAULT leaving out any
                // null field.
                WSEndUploadMessage endUploadMessage = new WSEndUploadMessage("end_upload", recordingToken, uploadToken);
                String messageString = null;
                try {
                    messageString = mObjectMapper.writeValueAsString(endUploadMessage);

                    Log.i(TAG, " - Uid :" + Uid + " endNewUploadVideo " + messageString);
                    mWebSocket.sendText(messageString);

                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }

        public void notifyPauseUploadVideo(String recordingToken, String uploadToken) {
            if (mWebSocket != null && isConnected() && !recordingToken.isEmpty() && !uploadToken.isEmpty()) {
                // The pause message reuses WSEndUploadMessage, so it carries the same three fields
                // and differs only in its action.
                WSEndUploadMessage pauseUploadMessage = new WSEndUploadMessage("pause", recordingToken, uploadToken);
                String messageString = null;
                try {
                    messageString = mObjectMapper.writeValueAsString(pauseUploadMessage);

                    Log.i(TAG, " - Uid :" + Uid + " notifyPauseUploadVideo " + messageString);
                    mWebSocket.sendText(messageString);

                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }

        public void checkUploadStatus(String recordingToken, String uploadToken) {
            if (mWebSocket != null && isConnected() && !recordingToken.isEmpty() && !uploadToken.isEmpty()) {
                WSGetStatusMessage getStatusMessage = new WSGetStatusMessage("get_status", recordingToken, uploadToken);
                String messageString = null;
                try {
                    messageString = mObjectMapper.writeValueAsString(getStatusMessage);

                    Log.i(TAG, " - Uid :" + Uid + " WSGetStatusMessage " + messageString);
                    mWebSocket.sendText(messageString);

                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * OPEN is the only state counted as connected; CONNECTING, CLOSING and CLOSED all give
         * false.
         */
        public boolean isConnected() {
            return mWebSocket != null && mWebSocket.getState() == WebSocketState.OPEN;
        }
    } // end of WebSocketContainer

    /**
     * NON_DEFAULT leaves out null fields, so WSMessage("new_upload", "t1") becomes
     * {"action":"new_upload","token":"t1"}. Property names come from the getters.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public static class WSMessage {

        private String action;
        private String token;

        /**
         * The no-argument constructor and the setters let the mapper build instances when it reads
         * incoming text.
         */
        public WSMessage() {
            action = null;
            token = null;
        }

        public WSMessage(String action, String token) {
            this.action = action;
            this.token = token;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public static class WSStartUploadMessage extends WSMessage {
        private String location;
        private String filename;
        private String album;
        private String merge;

        /**
         * merge is always "direct". This four-argument form leaves album null, so no album field
         * is sent.
         */
        public WSStartUploadMessage(String action, String token, String location, String filename) {
            super(action, token);
            album = null;
            merge = "direct";

            this.location = location;
            this.filename = filename;
        }

        public WSStartUploadMessage(String action, String token, String location, String filename, String album) {
            super(action, token);
            merge = "direct";

            this.location = location;
            this.filename = filename;
            this.album = album;
        }

        public String getLocation() {
            return location;
        }

        public String getFilename() {
            return filename;
        }

        public String getAlbum() {
            return album;
        }

        public String getMerge() {
            return merge;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public static class WSEndUploadMessage extends WSMessage {
        private String uploadToken;

        public WSEndUploadMessage(String action, String token, String uploadToken) {
            super(action, token);
            this.uploadToken = uploadToken;
        }

        public String getUploadToken() {
            return uploadToken;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public static class WSPauseRecordMessage extends WSMessage {
        private String uploadToken;

        public WSPauseRecordMessage(String action, String token, String uploadToken) {
            super(action, token);
            this.uploadToken = uploadToken;
        }

        public String getUploadToken() {
            return uploadToken;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public static class WSGetStatusMessage extends WSMessage {
        private String uploadToken;

        public WSGetStatusMessage(String action, String token, String uploadToken) {
            super(action, token);
            this.uploadToken = uploadToken;
        }

        public String getUploadToken() {
            return uploadToken;
        }
    }

    /**
     * The reply to get_status. The no-argument constructor and setStatus let the mapper fill it
     * from incoming text.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public static class WSStatusResponseMessage extends WSMessage {
        private String status;

        public WSStatusResponseMessage() {
            super();
        }

        public WSStatusResponseMessage(String action, String token, String status) {
            super(action, token);
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /*
        Web socket handling end
     */
} // end of VideoUploadWebSocketManager
