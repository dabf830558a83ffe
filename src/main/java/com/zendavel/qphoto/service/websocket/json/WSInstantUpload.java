/*
 * Builds the JSON command strings sent over PSWebSocket for instant uploads, and turns the
 * socket's events into status notifications. The start, endUpload, PauseNotify and getUploadStatus
 * methods serialize a NewUpload or CmdMessage with one shared ObjectMapper and return the text;
 * sending it is left to the caller. As a ConnectionResponseCallback, it parses incoming text into
 * a Response, maps its action to a Status code and passes both, plus one extracted value, to every
 * registered StatusListener.
 */
package com.zendavel.qphoto.service.websocket.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qphoto.service.websocket.PSWebSocket;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class WSInstantUpload implements PSWebSocket.ConnectionResponseCallback{
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
        int NONE = -1;
        int CONNECT_SUCCESS = 0;
        int DISCONNECT = 1;
        int GET_NEW_UPLOAD_TOKEN = 2;
        int END_SUCCESS = 3;
        int CONNECTION_ERROR = 4;
        int ERROR_OCCURED = 5;
        int CHECK_UPLOAD_STATUS = 6;
        int PAUSE_NOTIFY = 7;
    }
    @Retention(RetentionPolicy.SOURCE)
    @interface Action {}

    @Retention(RetentionPolicy.SOURCE)
    @interface Type {}

    /**
     * These are the values of the "action" field in server replies. RESPONSE_END_RESULT has the
     * same text as the outgoing END_UPLOAD command.
     */
    private final String RESPONSE_UPLOAD_TOKEN = "new_token";
    private final String RESPONSE_UPLOAD_STATUS = "upload_status";
    private final String RESPONSE_END_RESULT = "end_upload";

    private ObjectMapper mObjectMapper;

    public static final String NEW_UPLOAD = "new_upload"; // new upload
    public static final String END_UPLOAD = "end_upload"; // End upload
    public static final String PAUSE_UPLOAD = "pause";
    public static final String GET_STATUS = "get_status";

    public static final String VIDEO = "video"; // video
    public static final String BURST = "burst"; // burst
    public static final String TIMELAPSE = "timelapse"; // Timelapse

    private List<StatusListener> mListeners;

    public interface StatusListener {
        void onStatus(String serverUid, int status, Response response, Object obj);
    }

    /**
     * Listeners are compared with contains (equals), so adding the same listener twice still gives
     * only one notification per event.
     */
    public void addStatusListener(StatusListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeStatusListener(StatusListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public WSInstantUpload() {
        mObjectMapper = new ObjectMapper();
        // Unknown JSON properties are ignored and names match regardless of case, so a reply with
        // extra fields or "Action" instead of "action" still parses.
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mObjectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        mListeners = new ArrayList<>();
    }

    public String startVideoUpload(String session, String filePath, String filename, String album) {
        NewUpload newUpload = new NewUpload(session, filePath, filename, album);

        try {
            return mObjectMapper.writeValueAsString(newUpload);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // An empty string means serialization failed, the same contract as getMappedString.
        return "";
    }

    public String startBurstUpload(String session, String filePath, String filename, String album, int interval) {
        // The int interval is widened to long in the burst constructor.
        NewUpload newUpload = new NewUpload(session, filePath, filename, album, interval);
        return getMappedString(newUpload);
    }

    public String startTimelapseUpload(String session, String filePath, String filename, String album, long interval,
                                       long duration, String targetRes, String speed, boolean showSources) {
        NewUpload newUpload = new NewUpload(session, filePath, filename, album, interval, duration, targetRes, speed, showSources);
        return getMappedString(newUpload);
    }

    public String endUpload(String session, String uploadToken) {
        CmdMessage cmdMessage = new CmdMessage(END_UPLOAD, session, uploadToken);
        return getMappedString(cmdMessage);
    }

    public String PauseNotify(String session, String uploadToken) {
        CmdMessage cmdMessage = new CmdMessage(PAUSE_UPLOAD, session, uploadToken);
        return getMappedString(cmdMessage);
    }

    public String getUploadStatus(String session, String uploadToken) {
        CmdMessage cmdMessage = new CmdMessage(GET_STATUS, session, uploadToken);
        return getMappedString(cmdMessage);
    }

    private String getMappedString(Object obj) {
        try {
            return mObjectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public void onConnected(String serverUid) {
        dispatchStatus(serverUid, Status.CONNECT_SUCCESS, null, "");
    }

    @Override
    public void onDisconnected(String serverUid) {
        dispatchStatus(serverUid, Status.DISCONNECT, null, "");
    }

    @Override
    public void onTextMessage(String serverUid, String text) {
        try {
            Response response = mObjectMapper.readValue(text, Response.class);

            // Any other action value is dropped without notifying anyone.
            switch (response.action) {
                case RESPONSE_UPLOAD_TOKEN:
                    // The reply's "token" key fills uploadToken. The outgoing Base.token holds the
                    // session instead, so the same key carries different values in each direction.
                    dispatchStatus(serverUid, Status.GET_NEW_UPLOAD_TOKEN, response, response.uploadToken);
                    break;
                case RESPONSE_UPLOAD_STATUS:
                    dispatchStatus(serverUid, Status.CHECK_UPLOAD_STATUS, response, response.status);
                    break;
                case RESPONSE_END_RESULT:
                    dispatchStatus(serverUid, Status.END_SUCCESS, response, null);
                    break;
            }

        } catch (IOException e) {
            // Text that is not valid JSON is logged and dropped.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String serverUid, int errorCode) {
        // The code is 1 (SOCKET_DISCONNECTED) when sendMessage finds no open socket, and 0 for
        // socket errors, giving e.g. "Error code:1".
        dispatchStatus(serverUid, Status.ERROR_OCCURED, null, "Error code:" + errorCode);
    }

    private void dispatchStatus(String serverUid, int status, Response response, Object obj) {

        // Holding the lock makes add and remove calls from other threads wait until every listener
        // has run. An exception from one listener is logged and does not stop the rest.
        synchronized (mListeners) {
            for (StatusListener l : mListeners) {
                try {
                    l.onStatus(serverUid, status, response, obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * NON_DEFAULT leaves out null strings and zero numbers. A video upload therefore has no
     * interval or duration, while a burst with interval 5 includes "interval":5 but no "merge".
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public static class Base {
        public String action;
        public String token;

        /**
         * The session value goes out under the JSON key "token".
         */
        public Base(String action, String session) {
            this.action = action;
            this.token = session;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public static class NewUpload extends Base {
        public String type;
        public String location;
        public String filename;
        public String album;
        public String merge;
        public long interval;
        public long duration;
        public String targetRes;
        public String speed;
        public String showSources;

        public NewUpload(String session, String filePath, String filename, String album) {
            super(NEW_UPLOAD, session);
            this.type= VIDEO;
            this.location= filePath;
            this.filename= filename;
            this.album= album;
            // Only the video form sets merge; the burst and timelapse forms leave it null, so it
            // is not serialized.
            this.merge= "direct";
        }

        public NewUpload(String session, String filePath, String filename, String album, int interval) {
            super(NEW_UPLOAD, session);
            this.type= BURST;
            this.location= filePath;
            this.filename= filename;
            this.album= album;
            this.interval = interval;
        }

        public NewUpload(String session, String filePath, String filename, String album,
                         long interval, long duration, String targetRes, String speed, boolean showSources) {
            super(NEW_UPLOAD, session);
            this.type= TIMELAPSE;
            this.location= filePath;
            this.filename= filename;
            this.album= album;
            this.duration = duration;
            this.interval = interval;
            this.targetRes = targetRes;
            this.speed = speed;
            // The boolean becomes the string "1" or "0". As a non-null string it is always
            // written, even when it is "0".
            this.showSources = showSources ? "1" : "0";
        }
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public static class CmdMessage extends Base {
        public String uploadToken;

        public CmdMessage(String action, String session, String uploadToken) {
            super(action, session);
            this.uploadToken = uploadToken;
        }
    }

    /**
     * Fields are read directly, whatever their visibility, while getters and setters are ignored.
     */
    @JsonAutoDetect(
            fieldVisibility = JsonAutoDetect.Visibility.ANY,
            getterVisibility = JsonAutoDetect.Visibility.NONE,
            setterVisibility = JsonAutoDetect.Visibility.NONE
    )
    public static class Response {
        public String action;

        @JsonProperty("token")
        public String uploadToken;

        //upload result
        public String video_id;

        //upload status
        public String status;
    }
}
