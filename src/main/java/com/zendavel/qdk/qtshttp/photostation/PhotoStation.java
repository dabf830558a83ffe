/*
 * Every request goes through get, which appends the photo SID and throws on a failed transfer;
 * requestXml parses that body, and command also throws on any status but "0". The public methods
 * are mostly thin query builders on these three. login must set the SID before the rest is useful,
 * and besides get it is the only caller of doGet. Listing answers pass through list, timeline and
 * albums, which turn each item element into a media, month or album object, while JSON answers go
 * through one shared, lenient ObjectMapper. Ids, paths and free text are URL-encoded by encode;
 * several type, policy and sort values go as given.
 */
package com.zendavel.qdk.qtshttp.photostation;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpMediaLibraryDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPermissionDeniedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.zendavel.qdk.qtshttp.photostation.json.PSAlbumData;
import com.zendavel.qdk.qtshttp.photostation.json.PSItemInfoResponse;
import com.zendavel.qdk.qtshttp.photostation.json.PSVideoInstantUploadResponse;
import com.zendavel.qdk.qtshttp.photostation.json.PSWebSocketToken;
import com.zendavel.qdk.qtshttpapi.photostation.AddMediaToAlbumConfig;
import com.zendavel.qdk.qtshttpapi.photostation.AlbumConfig;
import com.zendavel.qdk.qtshttpapi.photostation.FaceItem;
import com.zendavel.qdk.qtshttpapi.photostation.XMLFileItem;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the NAS photo service, whose API lives under /photo/api/ on the same host and port
 * as the system CGI. It logs in with the system session id QtsHttpServer hands over (or with the
 * account), keeps the photo session id and then lists, edits and manages photos, videos and
 * albums. XML answers are a QDocRoot with flat value tags, one child element per listed item;
 * status 0 means done, except the login where 1 means accepted. A few answers are JSON.
 */
public class PhotoStation implements PhotoStationInterface {
    /**
     * Prefixed to every cgi name here, both in get and in login's direct doGet call.
     */
    private static final String API_PATH = "photo/api/";
    /**
     * Page size of the wrappers that take no count; it goes out as c next to the caller's page as
     * p, e.g. page 3 gives "&p=3&c=99".
     */
    private static final int ITEMS_PER_PAGE = 99;
    /**
     * Count sent by getFileListXML together with page 1, to fetch the folder in a single request.
     */
    private static final int ALL_ITEMS = 10000;

    /**
     * Host, ports, credentials and both session ids live here; get sends the photo SID with every
     * request, so calls made before login carry an empty sid.
     */
    private final QtsHttpSession mSession = new QtsHttpSession();
    private QtsHttpServerInfo mServer;
    /**
     * Replaced only by an accepted login; a refused or failed login leaves the previous info in
     * place.
     */
    private PhotoLoginInfo mLoginInfo = new PhotoLoginInfo();
    /**
     * Shared by every JSON answer: unknown keys are skipped and key names match fields regardless
     * of case, so extra or differently cased keys do not fail the read.
     */
    private final ObjectMapper mMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

    /**
     * Sets ports, agent, timeout and context, then takes host, credentials and token from server;
     * no request is sent until login.
     */
    public PhotoStation(QtsHttpServerInfo server, int portNum, int sslPortNum, String agentName, int timeOut, Context context) {
        mSession.setPortNum(portNum);
        mSession.setSSLPortNum(sslPortNum);
        mSession.setAgentName(agentName);
        mSession.setTimeOutMilliseconds(timeOut);
        mSession.setContext(context);
        upadteServerInfo(server);
    }

    /**
     * Only connection and credential values change; the photo SID stays, so requests keep using
     * the current session until login runs again.
     */
    public void upadteServerInfo(QtsHttpServerInfo server) {
        mServer = server;
        mSession.setHostName(server.getHostName());
        mSession.setUserName(server.getUserName());
        mSession.setPassword(server.getPassword());
        mSession.setSecureConnection(server.isSecureMode());
        mSession.setServerID(server.getServerID());
        mSession.setIsKeepCertificate(server.shouldKeepCertificate());
        mSession.setQtoken(server.getQtoken());
    }

    /**
     * Points later requests at another address of the same NAS; the photo session stays.
     */
    public void updateHostNameAndPort(String hostName, boolean isSSL, int port) {
        mSession.setHostName(hostName);
        mSession.setSecureConnection(isSSL);
        mSession.setPortNum(port);
        // The same port goes into both slots, so it is used whichever scheme isSSL selects.
        mSession.setSSLPortNum(port);
    }

    /**
     * When set, login sends this first, ahead of token and password, and clears it if the NAS
     * refuses it.
     */
    public void setSystemSid(String sid) {
        mSession.setSystemSid(sid);
    }

    public void setXForwardIp(String ip) {
        mSession.setXForwardIp(ip);
    }

    public PhotoLoginInfo getPhotoStaionLoginInfo() {
        return mLoginInfo;
    }

    @Override
    public boolean isLogin() {
        // Tests only that a SID is held, not that the NAS still accepts it; within this class only
        // logout clears it.
        return !TextUtils.isEmpty(mSession.getSID());
    }

    /**
     * Ends the photo session on the NAS; a failure is only logged.
     */
    public void logout() {
        // The logout request carries the current SID through get; whatever happens to it, the SID
        // is cleared afterwards, so isLogin is false from then on.
        try {
            get("user.php", "a=logout", new QtsHttpCancelController());
        } catch (Exception e) {
            DebugLog.log(e);
        }
        mSession.setSID("");
    }

    /**
     * Logs in with the system session id when there is one, else with the remembered token, else
     * with user name and password. A refused system session id or token is dropped and the next
     * way is tried.
     */
    public void login(QtsHttpCancelController cancelController) throws Exception {
        // Exactly one of three queries is built, in this order of preference; each carries json=0
        // because the answer is read as XML below.
        String query;
        if (!TextUtils.isEmpty(mSession.getSystemSid())) {
            query = "a=login&ssid=" + encode(mSession.getSystemSid()) + "&json=0";
        } else if (!TextUtils.isEmpty(mSession.getQtoken())) {
            query = "a=login&u=" + encode(mSession.getUserName()) + "&qtoken=" + encode(mSession.getQtoken()) + "&remme=1&json=0";
        } else {
            // The password is sent as Base64 of its UTF-8 bytes and then URL-encoded, since Base64
            // text can hold "+", "/" and "="; "abc" goes out as YWJj.
            String password = Base64.encodeToString(mSession.getPassword().getBytes("UTF-8"), Base64.NO_WRAP);
            query = "a=login&u=" + encode(mSession.getUserName()) + "&p=" + encode(password) + "&json=0";
        }
        // Calls doGet directly rather than get, so this query does not carry the sid parameter
        // that get appends.
        QtsHttpResponse response = QtsHttpConnection.doGet(mSession, API_PATH + "user.php", query, cancelController);
        // This response code is checked before checkTransport runs, so it surfaces as one of the
        // two exceptions below.
        if (response.getResponseCode() == 96) {
            // Nothing answers under the photo API although the host does: the service is off.
            if (response.getContent().startsWith("Unable to resolve host")) {
                throw new QtsHttpServerNotExistException();
            }
            throw new QtsHttpStationNotEnabledException();
        }
        response.checkTransport();

        PhotoStationXml xml = new PhotoStationXml(response.getContent());
        // A fresh object is parsed so that mLoginInfo and the SID change only when status is 1.
        PhotoLoginInfo info = new PhotoLoginInfo();
        info.parse(xml);
        if (info.getStatus() == 1) {
            mLoginInfo = info;
            mSession.setSID(info.getSid());
            return;
        }

        // The tests run in this order; "media library is disabled" has to be matched before the
        // general "is disabled" suffix, which it also ends with.
        String msg = xml.get("msg");
        DebugLog.log("[PhotoStation] login refused: " + msg);
        // A refused system SID is dropped and login recurses into the token or password query;
        // because each retry empties one credential, at most three attempts are made before the
        // last branch throws.
        if (!TextUtils.isEmpty(mSession.getSystemSid()) && msg.startsWith("authentication failed")) {
            mSession.setSystemSid("");
            login(cancelController);
        } else if (msg.equals("media library is disabled")) {
            throw new QtsHttpMediaLibraryDisabledException();
        } else if (msg.endsWith("is disabled")) {
            throw new QtsHttpStationNotEnabledException();
        } else if (msg.equals("application privilege failed.")) {
            throw new QtsHttpPermissionDeniedException();
        } else if (msg.equals("need 2-step verification")) {
            QtsHttpNeedTwoStepException needTwoStep = new QtsHttpNeedTwoStepException();
            needTwoStep.setEmergencyTryCount(xml.getInt("emergency_try_count"));
            needTwoStep.setEmergencyTryLimit(xml.getInt("emergency_try_limit"));
            String secondaryMethod = xml.get("secondary_method");
            // "email" maps to 1, "question" to 2 and any other value to 0.
            needTwoStep.setLostPhone(secondaryMethod.equals("email") ? 1 : secondaryMethod.equals("question") ? 2 : 0);
            throw needTwoStep;
        } else if (msg.equals("need 2-step setup")) {
            throw new QtsHttpForceTwoStepException();
        } else if (!TextUtils.isEmpty(mSession.getQtoken())) {
            // A token refused for any reason not matched above is dropped, and the password query
            // is tried next.
            mSession.setQtoken("");
            login(cancelController);
        } else {
            throw new QtsHttpAuthorizationFailedException();
        }
    }

    /**
     * The login values again, read with the current session (same tags as the login answer).
     */
    public PhotoLoginInfo getStationInformation(QtsHttpCancelController cancelController) throws Exception {
        // Reads into a new object and returns it; mLoginInfo and the SID are left as they are.
        PhotoLoginInfo info = new PhotoLoginInfo();
        info.parse(new PhotoStationXml(get("utility.php", "a=stationInfo", cancelController)));
        return info;
    }

    // ---- listings: list.php ----

    public PhotoListData getListContent(String type, String policy, String sortItem, String sortOrder, String filter, int page, int count, QtsHttpCancelController cancelController) throws Exception {
        // type and policy go unencoded, and filter is appended verbatim after c, so it must be
        // empty or an encoded fragment starting with "&"; e.g. photos, policy 1, name ASC, page 2,
        // count 99 gives t=photos&h=1&s=name&sd=ASC&p=2&c=99.
        return list("t=" + type + "&h=" + policy + sortAndPage(sortItem, sortOrder, page, count) + text(filter), cancelController);
    }

    public PhotoListData getFolderList(String path, String policy, String sortItem, String sortOrder, String filter, int page, int count, QtsHttpCancelController cancelController) throws Exception {
        // Only the folder path is encoded here; a space in it goes out as %20.
        return list("t=folder&dir=" + encode(path) + "&h=" + policy + sortAndPage(sortItem, sortOrder, page, count) + text(filter), cancelController);
    }

    /**
     * Items of an album, or of a face when type is "facePhotos" and albumId its name id.
     */
    public PhotoListData getAlbumContentList(String type, String albumId, String sortItem, String sortOrder, String filter, int page, int count, QtsHttpCancelController cancelController) throws Exception {
        // No policy is sent for album contents; the album id is encoded.
        return list("t=" + type + "&a=" + encode(albumId) + sortAndPage(sortItem, sortOrder, page, count) + text(filter), cancelController);
    }

    public PhotoListData getTrashListContent(String sortItem, String sortOrder, String filter, int page, int count, QtsHttpCancelController cancelController) throws Exception {
        // Sends no policy, unlike getTrashListXML, which adds h and always uses the constant page
        // size.
        return list("t=trash" + sortAndPage(sortItem, sortOrder, page, count) + text(filter), cancelController);
    }

    public PhotoListData getAllPhotoListXML(String sortItem, String sortOrder, String filter, String policy, int page, QtsHttpCancelController cancelController) throws Exception {
        return getListContent("photos", policy, sortItem, sortOrder, filter, page, ITEMS_PER_PAGE, cancelController);
    }

    public PhotoListData getAllVideoListXML(String sortItem, String sortOrder, String filter, String policy, int page, QtsHttpCancelController cancelController) throws Exception {
        return getListContent("videos", policy, sortItem, sortOrder, filter, page, ITEMS_PER_PAGE, cancelController);
    }

    public PhotoListData getAllMediaListXML(String sortItem, String sortOrder, String filter, String policy, int page, QtsHttpCancelController cancelController) throws Exception {
        return getListContent("allMedia", policy, sortItem, sortOrder, filter, page, ITEMS_PER_PAGE, cancelController);
    }

    public PhotoListData getTrashListXML(String sortItem, String sortOrder, String filter, String policy, int page, QtsHttpCancelController cancelController) throws Exception {
        return list("t=trash&h=" + policy + sortAndPage(sortItem, sortOrder, page, ITEMS_PER_PAGE) + text(filter), cancelController);
    }

    /**
     * Items of a recently imported or taken collection, which the NAS keeps as an album.
     */
    public PhotoListData getAllRecentlyListXML(int fileType, String albumId, String sortItem, String sortOrder, String filter, String policy, int page, int count, QtsHttpCancelController cancelController) throws Exception {
        // fileType 0 lists albumPhotos, 1 albumVideos and any other value allMedia, with albumId
        // sent as a.
        return list("t=" + albumType(fileType) + "&a=" + encode(albumId) + "&h=" + policy + sortAndPage(sortItem, sortOrder, page, count) + text(filter), cancelController);
    }

    public PhotoListData getAlbumPhotoVideoListXML(int page, int fileType, String albumId, String nameId, String sortItem, String sortOrder, String filter, String policy, QtsHttpCancelController cancelController) throws Exception {
        // A non-empty nameId wins over albumId and lists the face's items instead.
        return list(albumOrFace(fileType, albumId, nameId) + "&h=" + policy + sortAndPage(sortItem, sortOrder, page, ITEMS_PER_PAGE) + text(filter), cancelController);
    }

    public PhotoListData getFolderViewListXML(String path, String sortItem, String sortOrder, String policy, int page, String filter, QtsHttpCancelController cancelController) throws Exception {
        return getFolderList(path, policy, sortItem, sortOrder, filter, page, ITEMS_PER_PAGE, cancelController);
    }

    /**
     * Everything directly inside path, for the folder picker; folderType is the policy.
     */
    public PhotoListData getFileListXML(String encodedPath, String sortOrder, String path, String folderType, QtsHttpCancelController cancelController) throws Exception {
        // Always page 1, sorted by name, with no filter; getFolderList encodes the path.
        return getFolderList(path, folderType, "name", sortOrder, "", 1, ALL_ITEMS, cancelController);
    }

    public PhotoListData getTimelineItemListXML(int page, int fileType, String albumId, String nameId, String month, String policy, QtsHttpCancelController cancelController) throws Exception {
        return searchTimelineItemListXML(page, fileType, "", albumId, nameId, month, policy, cancelController);
    }

    public PhotoListData searchTimelineItemListXML(int page, int fileType, String filter, String albumId, String nameId, String month, String policy, QtsHttpCancelController cancelController) throws Exception {
        // With neither id set, the plain media type of fileType is listed; otherwise albumOrFace
        // picks, face first. E.g. fileType 2 and no ids gives t=allMedia.
        String type = TextUtils.isEmpty(albumId) && TextUtils.isEmpty(nameId) ? "t=" + mediaType(fileType) : albumOrFace(fileType, albumId, nameId);
        String day = TextUtils.isEmpty(month) ? "" : "&d=" + encode(month);
        // Sort is always timeline DESC with 99 per page; month, when given, goes out encoded as d.
        return list(type + "&h=" + policy + sortAndPage("timeline", "DESC", page, ITEMS_PER_PAGE) + text(filter) + day, cancelController);
    }

    /**
     * Title search: items of type whose title holds keyword.
     */
    public PhotoListData searchFile(String type, String keyword, String sortItem, int page, String sortOrder, String policy, QtsHttpCancelController cancelController) throws Exception {
        // The keyword is encoded into omniterm; this query has no filter fragment.
        return list("t=" + type + "&h=" + policy + "&omniterm=" + encode(keyword) + sortAndPage(sortItem, sortOrder, page, ITEMS_PER_PAGE), cancelController);
    }

    /**
     * The root folders of the photo service as paths ending in "/".
     */
    public ArrayList<String> getFolderSetting(QtsHttpCancelController cancelController) throws Exception {
        // command throws on a non-zero status; each data element of the answer, at any depth,
        // becomes one trimmed string.
        return values(command("utility.php", "a=folderSetting", cancelController), "data");
    }

    // ---- timeline: month and day counts ----

    public PhotoTimelineListData getTimelineCountList(String type, String policy, String sortOrder, String filter, QtsHttpCancelController cancelController) throws Exception {
        // Month counts come from list.php as well, with the sort always timeline and only the
        // order chosen by the caller.
        return timeline("t=" + type + "&h=" + policy + "&s=timeline&sd=" + sortOrder + text(filter), cancelController);
    }

    public PhotoTimelineListData getAlbumTimelineCountList(String type, String albumId, String sortOrder, String filter, QtsHttpCancelController cancelController) throws Exception {
        return timeline("t=" + type + "&a=" + encode(albumId) + "&s=timeline&sd=" + sortOrder + text(filter), cancelController);
    }

    public PhotoTimelineListData getTimelineCountListXML(int fileType, String policy, String sortOrder, String filter, QtsHttpCancelController cancelController) throws Exception {
        return getTimelineCountList(timelineType(fileType), policy, sortOrder, filter, cancelController);
    }

    public PhotoTimelineListData searchTimelineCountListXML(int fileType, String filter, String albumId, String nameId, String policy, QtsHttpCancelController cancelController) throws Exception {
        // A face id wins over an album id and always uses faceTimeline, whatever fileType is; with
        // neither id, the whole library of that type is counted.
        if (!TextUtils.isEmpty(nameId)) {
            return getAlbumTimelineCountList("faceTimeline", nameId, "DESC", filter, cancelController);
        } else if (!TextUtils.isEmpty(albumId)) {
            return getAlbumTimelineCountList(timelineType(fileType), albumId, "DESC", filter, cancelController);
        }
        return getTimelineCountList(timelineType(fileType), policy, "DESC", filter, cancelController);
    }

    // ---- albums ----

    /**
     * One page of albums of albumType; the NAS answers JSON, or XML like the other listings.
     */
    public PSAlbumData getAlbumList(String albumType, String sortOrder, String sortItem, String filter, int page, int limit, QtsHttpCancelController cancelController) throws Exception {
        // json=1 is sent, yet the body decides the parser: only text whose first non-blank
        // character is "{" goes to Jackson.
        String content = get("list.php", "t=" + albumType + sortAndPage(sortItem, sortOrder, page, limit) + text(filter) + "&json=1", cancelController);
        if (content.trim().startsWith("{")) {
            return mMapper.readValue(content, PSAlbumData.class);
        }
        PhotoStationXml xml = new PhotoStationXml(content);
        PSAlbumData albums = new PSAlbumData();
        // An empty or absent status becomes -1, so such an answer is not mistaken for status 0;
        // count and items are read either way.
        albums.status = xml.get("status").isEmpty() ? -1 : xml.getInt("status");
        albums.count = xml.getInt("count");
        albums.data.addAll(albums(xml));
        return albums;
    }

    public int getAlbumCount(String albumType, QtsHttpCancelController cancelController) throws Exception {
        // Sends only the type, with no page or sort, and reads the count tag of a status-0 answer.
        return command("list.php", "t=" + albumType, cancelController).getInt("count");
    }

    public PhotoAlbumData getAlbumListXML(String policy, int page, int count, boolean smartAlbums, boolean faces, QtsHttpCancelController cancelController) throws Exception {
        // smartAlbums takes precedence when both flags are true; the sort is always name ASC.
        String type = smartAlbums ? "smartAlbums" : faces ? "faces" : "albums";
        return albumData(command("list.php", "t=" + type + "&h=" + policy + sortAndPage("name", "ASC", page, count), cancelController));
    }

    public PhotoAlbumData searchAlbumListXML(String type, String sortItem, String sortOrder, int page, int count, String keyword, Boolean smartAlbums, String policy, QtsHttpCancelController cancelController) throws Exception {
        // A null smartAlbums counts as false.
        String albumType = Boolean.TRUE.equals(smartAlbums) ? "smartAlbums" : "albums";
        return albumData(command("list.php", "t=" + albumType + "&h=" + policy + "&omniterm=" + encode(keyword) + sortAndPage(sortItem, sortOrder, page, count), cancelController));
    }

    /**
     * Creates the album; the answer's flat tags are the new album. Success is also reported as
     * error code 1 on the caller's result controller.
     */
    public PhotoAlbumData createNewAlbum(AlbumConfig config, QtsHttpCancelController cancelController) throws Exception {
        return createAlbum(config, "", cancelController);
    }

    /**
     * Creates an album that is published through a share link.
     */
    public PhotoAlbumData createShareLinkAlbum(AlbumConfig config, QtsHttpCancelController cancelController) throws Exception {
        return createAlbum(config, "&shareLink=1", cancelController);
    }

    private PhotoAlbumData createAlbum(AlbumConfig config, String extra, QtsHttpCancelController cancelController) throws Exception {
        // name and expire are encoded; H, shared, opened and qtsWall go as the config returns
        // them.
        String query = "a=create&name=" + encode(config.getAlbumName()) + "&H=" + config.getH()
                + "&shared=" + config.getShared() + "&opened=" + config.getOpened() + "&qtsWall=" + config.getQtsWall()
                + "&expire=" + encode(config.getExpire()) + extra;
        // command throws on any status but 0, so reportDone below runs only for a created album.
        PhotoStationXml xml = command("album.php", query, cancelController);
        PhotoAlbumData albumData = new PhotoAlbumData();
        // The album objects come from the answer's item elements, read the same way as an album
        // listing.
        albumData.getAlbumList().addAll(albums(xml));
        reportDone(cancelController);
        return albumData;
    }

    public void addPhotosToAlbum(AddMediaToAlbumConfig config, String policy, QtsHttpCancelController cancelController) throws Exception {
        // The config's photo list becomes a ";"-joined id list; its video list is not sent by this
        // call.
        albumItems("addItems", "photo", config.getAlbumId(), ids(config.getPhotoList()), policy, cancelController);
    }

    public void addVideosToAlbum(AddMediaToAlbumConfig config, String policy, QtsHttpCancelController cancelController) throws Exception {
        albumItems("addItems", "video", config.getAlbumId(), ids(config.getVideoList()), policy, cancelController);
    }

    public void deletePhotosFromAlbum(AddMediaToAlbumConfig config, String policy, QtsHttpCancelController cancelController) throws Exception {
        albumItems("removeItems", "photo", config.getAlbumId(), ids(config.getPhotoList()), policy, cancelController);
    }

    public void deleteVideosFromAlbum(AddMediaToAlbumConfig config, String policy, QtsHttpCancelController cancelController) throws Exception {
        albumItems("removeItems", "video", config.getAlbumId(), ids(config.getVideoList()), policy, cancelController);
    }

    public void removeFileFromAlbum(String fileId, String albumId, String policy, QtsHttpCancelController cancelController) throws Exception {
        // Same request as deletePhotosFromAlbum, with a single id.
        albumItems("removeItems", "photo", albumId, new String[]{fileId}, policy, cancelController);
    }

    public void removeVideoFromAlbum(String fileId, String albumId, String policy, QtsHttpCancelController cancelController) throws Exception {
        albumItems("removeItems", "video", albumId, new String[]{fileId}, policy, cancelController);
    }

    public void removeAlbum(String albumId, String albumType, String policy, QtsHttpCancelController cancelController) throws Exception {
        // Deletes the album itself; both id and type are encoded.
        command("album.php", "a=delete&album=" + encode(albumId) + "&albumType=" + encode(albumType) + "&h=" + policy, cancelController);
    }

    private void albumItems(String action, String type, String albumId, String[] ids, String policy, QtsHttpCancelController cancelController) throws Exception {
        // E.g. ids {"12","34"} join to "12;34" and go out as f=12%3B34.
        command("album.php", "a=" + action + "&album=" + encode(albumId) + "&t=" + type + "&f=" + idList(ids) + "&h=" + policy, cancelController);
    }

    // ---- delete, trash and restore ----

    /**
     * Moves a photo to the trash.
     */
    public void deleteFile(String fileId, String policy, QtsHttpCancelController cancelController) throws Exception {
        // One photo id, sent with policy h; the request built by delete below carries no policy.
        command("trash.php", "a=trash&t=photo&f=" + idList(new String[]{fileId}) + "&h=" + policy, cancelController);
    }

    /**
     * Moves a video to the trash.
     */
    public void deleteVideo(String fileId, String policy, QtsHttpCancelController cancelController) throws Exception {
        command("trash.php", "a=trash&t=video&f=" + idList(new String[]{fileId}) + "&h=" + policy, cancelController);
    }

    /**
     * action "trash" moves the items to the trash, "cleanFile" deletes them for good.
     */
    public void delete(String type, String action, String[] ids, QtsHttpCancelController cancelController) throws Exception {
        // action and type go unencoded; only the id list is encoded.
        command("trash.php", "a=" + action + "&t=" + type + "&f=" + idList(ids), cancelController);
    }

    /**
     * Deletes one item of the trash for good; type 0 is a photo, 1 a video.
     */
    public void cleanFile(int type, String fileId, QtsHttpCancelController cancelController) throws Exception {
        // Any type but 1 counts as a photo.
        delete(trashType(type), "cleanFile", new String[]{fileId}, cancelController);
    }

    /**
     * Empties the trash of photos (type 0) or videos (type 1).
     */
    public void cleanAllFile(int type, QtsHttpCancelController cancelController) throws Exception {
        // Clears the whole trash of one type; no ids are sent.
        command("trash.php", "a=cleanAll&t=" + trashType(type), cancelController);
    }

    public void recoverFile(int type, String fileId, QtsHttpCancelController cancelController) throws Exception {
        // Restoring uses the same trash.php request as delete, with action recover.
        delete(trashType(type), "recover", new String[]{fileId}, cancelController);
    }

    // ---- edit ----

    public void editTitleV2(String fileId, String mediaType, String title, QtsHttpCancelController cancelController) throws Exception {
        edit("title", fileId, mediaType, title, "", cancelController);
    }

    public void editRatingV2(String fileId, String mediaType, String rating, QtsHttpCancelController cancelController) throws Exception {
        edit("rating", fileId, mediaType, rating, "", cancelController);
    }

    public void editDescriptionV2(String fileId, String mediaType, String description, QtsHttpCancelController cancelController) throws Exception {
        edit("description", fileId, mediaType, description, "", cancelController);
    }

    /**
     * Sets the item's tags to tags (comma separated), or adds them to the present ones when add is
     * true.
     */
    public boolean editTagV2(String fileId, String mediaType, String tags, boolean add, QtsHttpCancelController cancelController) throws Exception {
        // Returns true when the status is 0; any other status has already thrown inside command.
        return isDone(edit("tag", fileId, mediaType, tags, add ? "&add=1" : "", cancelController));
    }

    public boolean editColorLabelV2(String fileId, String mediaType, String color, QtsHttpCancelController cancelController) throws Exception {
        return isDone(edit("color", fileId, mediaType, color, "", cancelController));
    }

    /**
     * Turns a photo by degrees ("90", "180" or "270", clockwise).
     */
    public void rotatePhoto(String fileId, String degrees, QtsHttpCancelController cancelController) throws Exception {
        // Rotation is sent as an edit of field rotate, with degrees as its value.
        edit("rotate", fileId, "photo", degrees, "", cancelController);
    }

    private PhotoStationXml edit(String field, String fileId, String mediaType, String value, String extra, QtsHttpCancelController cancelController) throws Exception {
        // fileId and value are encoded, so a title "My trip" goes out as v=My%20trip; extra is
        // appended as given.
        return command("edit.php", "a=" + field + "&t=" + mediaType + "&f=" + encode(fileId) + "&v=" + encode(value) + extra, cancelController);
    }

    // ---- search helpers, faces, item state ----

    public ArrayList<String> getCameraBrand(QtsHttpCancelController cancelController) throws Exception {
        // Brands are the trimmed text of each data element, in document order.
        return values(command("utility.php", "a=cameraBrand", cancelController), "data");
    }

    public ArrayList<String> getTagList(QtsHttpCancelController cancelController) throws Exception {
        return values(command("utility.php", "a=tagList", cancelController), "data");
    }

    /**
     * Faces found in a photo. Success is also reported as error code 1 on the caller's result
     * controller.
     */
    public ArrayList<FaceItem> getFaceInPhoto(String photoId, QtsHttpCancelController cancelController) throws Exception {
        ArrayList<FaceItem> faces = new ArrayList<>();
        // Each item element gives one face: its name and a box given by x, y, width and height,
        // all kept as strings.
        for (Element item : command("utility.php", "a=faces&f=" + encode(photoId), cancelController).items()) {
            faces.add(new FaceItem(PhotoStationXml.value(item, "name"), PhotoStationXml.value(item, "x"), PhotoStationXml.value(item, "y"),
                    PhotoStationXml.value(item, "width"), PhotoStationXml.value(item, "height")));
        }
        reportDone(cancelController);
        return faces;
    }

    /**
     * Id, orientation, modification date and index state of one item; accessCode may be null.
     */
    public PSItemInfoResponse getItemInfo(String fileId, String type, String accessCode, QtsHttpCancelController cancelController) throws Exception {
        // A null or empty code adds nothing to the query.
        String code = TextUtils.isEmpty(accessCode) ? "" : "&ac=" + encode(accessCode);
        // Read with the shared lenient mapper, so extra keys in the answer are ignored.
        return mMapper.readValue(get("utility.php", "a=itemInfo&t=" + type + "&f=" + encode(fileId) + code + "&json=1", cancelController), PSItemInfoResponse.class);
    }

    public PSWebSocketToken getWebSocketToken(QtsHttpCancelController cancelController) throws Exception {
        return mMapper.readValue(get("utility.php", "a=wsToken&json=1", cancelController), PSWebSocketToken.class);
    }

    public PSVideoInstantUploadResponse checkVideoInstantUploadStatus(String uploadToken, QtsHttpCancelController cancelController) throws Exception {
        return mMapper.readValue(get("stream.php", "a=status&token=" + encode(uploadToken) + "&json=1", cancelController), PSVideoInstantUploadResponse.class);
    }

    // ---- video ----

    /**
     * Whether the NAS can transcode videos: a negative value tells why not (-4 firmware older
     * than 4.5.1), 0 not ready, anything else ready.
     */
    public int isCanVideoTranscode(QCL_Server server, QtsHttpCancelController cancelController) throws Exception {
        // A null server or an empty version skips the firmware check; the NAS is asked only when
        // the check is skipped or passes.
        if (server != null && !TextUtils.isEmpty(server.getFWversion()) && !QCL_FirmwareParserUtil.validNASFWversion("4.5.1", server.getFWversion())) {
            return -4;
        }
        // command throws for any status but 0, so the value returned is the transcode tag of a
        // successful answer.
        return command("utility.php", "a=transcode", cancelController).getInt("transcode");
    }

    /**
     * Uses get, not command: the answer's status is not checked and only a failed transfer throws.
     */
    public void keepHLSAlive(String fileId, String tid, QtsHttpCancelController cancelController) throws Exception {
        get("video.php", "a=display&f=" + encode(fileId) + "&tid=" + encode(tid) + "&vt=keep_HLS_alive", cancelController);
    }

    /**
     * Same request as keepHLSAlive with vt=INTERRUPT_HLS; the answer is not inspected.
     */
    public void stopHLSStream(String fileId, String tid, QtsHttpCancelController cancelController) throws Exception {
        get("video.php", "a=display&f=" + encode(fileId) + "&tid=" + encode(tid) + "&vt=INTERRUPT_HLS", cancelController);
    }

    // ---- first-run source setup ----

    public boolean setMMCSource(String path, QtsHttpCancelController cancelController) throws Exception {
        // Uses requestXml rather than command, so a non-zero status returns false instead of
        // throwing.
        return isDone(requestXml("utility.php", "a=setSource&path=" + encode(path), cancelController));
    }

    public boolean addShareFolder(String name, boolean secured, int volume, QtsHttpCancelController cancelController) throws Exception {
        // secured goes as 1 or 0 and the volume number as is; the folder name is encoded.
        return isDone(requestXml("utility.php", "a=addShareFolder&name=" + encode(name) + "&secure=" + (secured ? 1 : 0) + "&vol=" + volume, cancelController));
    }

    public PSVolumeInfo getVolumeList(QtsHttpCancelController cancelController) throws Exception {
        // The answer is JSON and lands in PSVolumeInfo's public fields.
        return mMapper.readValue(get("utility.php", "a=getVolumeList&json=1", cancelController), PSVolumeInfo.class);
    }

    public PSShareFolderInfo getShareFolderList(QtsHttpCancelController cancelController) throws Exception {
        return mMapper.readValue(get("utility.php", "a=getShareFolderList&json=1", cancelController), PSShareFolderInfo.class);
    }

    // ---- renderers the NAS plays to ----

    public ArrayList<QCL_RenderDeviceInfo> getDmcRenderList(QtsHttpCancelController cancelController) throws Exception {
        ArrayList<QCL_RenderDeviceInfo> renderers = new ArrayList<>();
        // Renderer values are kept as the strings sent, active included.
        for (Element item : command("utility.php", "a=dmcList", cancelController).items()) {
            QCL_RenderDeviceInfo renderer = new QCL_RenderDeviceInfo();
            renderer.setBaseDeviceID(PhotoStationXml.value(item, "deviceId"));
            renderer.setBaseDeviceName(PhotoStationXml.value(item, "deviceName"));
            renderer.setActive(PhotoStationXml.value(item, "active"));
            // Callers compare the type with string literals by identity.
            renderer.setBaseDeviceType(PhotoStationXml.value(item, "deviceType").intern());
            renderers.add(renderer);
        }
        return renderers;
    }

    public QCL_DmcPlayerStatus getDmcPlaybackStatus(String dmcId, QtsHttpCancelController cancelController) throws Exception {
        // The status answer's flat tags are copied by playerStatus.
        return playerStatus(command("utility.php", "a=dmcStatus&id=" + encode(dmcId), cancelController));
    }

    public ArrayList<QCL_MediaEntry> getDmcPlayList(String dmcId, int start, int count, QtsHttpCancelController cancelController) throws Exception {
        ArrayList<QCL_MediaEntry> entries = new ArrayList<>();
        // start and count go out as plain numbers; each item element becomes a media entry, built
        // like a listing item.
        for (Element item : command("utility.php", "a=dmcPlayList&id=" + encode(dmcId) + "&start=" + start + "&c=" + count, cancelController).items()) {
            entries.add(mediaEntry(item));
        }
        return entries;
    }

    /**
     * Replaces the renderer's playlist with items ("photo|id" or "video|id") and plays the one at
     * index.
     */
    public QCL_DmcPlayerStatus dmcSetPlayContent(String dmcId, String[] items, int index, QtsHttpCancelController cancelController) throws Exception {
        // E.g. items {"photo|1","video|2"} and index 1 send f=photo%7C1%3Bvideo%7C2&index=1.
        return playerStatus(command("utility.php", "a=dmcSetPlayList&id=" + encode(dmcId) + "&f=" + idList(items) + "&index=" + index, cancelController));
    }

    public void dmcPlay(String dmcId, QtsHttpCancelController cancelController) throws Exception {
        dmc("Play", dmcId, "", cancelController);
    }

    public void dmcStop(String dmcId, QtsHttpCancelController cancelController) throws Exception {
        dmc("Stop", dmcId, "", cancelController);
    }

    public void dmcPause(String dmcId, QtsHttpCancelController cancelController) throws Exception {
        dmc("Pause", dmcId, "", cancelController);
    }

    public void dmcNext(String dmcId, QtsHttpCancelController cancelController) throws Exception {
        dmc("Next", dmcId, "", cancelController);
    }

    public void dmcPrevious(String dmcId, QtsHttpCancelController cancelController) throws Exception {
        dmc("Previous", dmcId, "", cancelController);
    }

    public void dmcRemovePlayList(String dmcId, QtsHttpCancelController cancelController) throws Exception {
        dmc("RemovePlayList", dmcId, "", cancelController);
    }

    public void dmcSeek(String dmcId, long position, QtsHttpCancelController cancelController) throws Exception {
        // The position goes out unchanged as v.
        dmc("Seek", dmcId, "&v=" + position, cancelController);
    }

    public void dmcJump(String dmcId, int index, QtsHttpCancelController cancelController) throws Exception {
        dmc("Jump", dmcId, "&v=" + index, cancelController);
    }

    public void dmcSetPlayMode(String dmcId, int mode, QtsHttpCancelController cancelController) throws Exception {
        dmc("PlayMode", dmcId, "&v=" + mode, cancelController);
    }

    public void dmcSetSlideShowInterval(String dmcId, long interval, QtsHttpCancelController cancelController) throws Exception {
        dmc("SlideShowInterval", dmcId, "&v=" + interval, cancelController);
    }

    public void dmcVolume(String dmcId, int volume, QtsHttpCancelController cancelController) throws Exception {
        dmc("Volume", dmcId, "&v=" + volume, cancelController);
    }

    private void dmc(String action, String dmcId, String extra, QtsHttpCancelController cancelController) throws Exception {
        // The action name is appended to "dmc", so Play sends a=dmcPlay; extra carries the value
        // parameter when there is one.
        command("utility.php", "a=dmc" + action + "&id=" + encode(dmcId) + extra, cancelController);
    }

    private static QCL_DmcPlayerStatus playerStatus(PhotoStationXml xml) {
        // Every value is copied as the string sent; nothing is converted here.
        QCL_DmcPlayerStatus status = new QCL_DmcPlayerStatus();
        status.setStatus(xml.get("status"));
        status.setAppType(xml.get("appType"));
        status.setPlayerState(xml.get("playerState"));
        status.setCurrTime(xml.get("currTime"));
        status.setTotalTime(xml.get("totalTime"));
        status.setCurrTrack(xml.get("currTrack"));
        status.setTotalTracks(xml.get("totalTracks"));
        status.setDeviceName(xml.get("deviceName"));
        status.setPlaylistTitle(xml.get("playlistTitle"));
        status.setVolume(xml.get("volume"));
        return status;
    }

    // ---- requests and answers ----

    /**
     * GET photo/api/cgi?query&sid=..., the body of the answer; a failed transfer throws.
     */
    private String get(String cgi, String query, QtsHttpCancelController cancelController) throws Exception {
        // sid is appended after the caller's query and encoded; a null or empty SID goes out as an
        // empty sid value.
        QtsHttpResponse response = QtsHttpConnection.doGet(mSession, API_PATH + cgi, query + "&sid=" + encode(mSession.getSID()), cancelController);
        // Checked before the body is read, so callers never parse the content of a failed
        // transfer.
        response.checkTransport();
        return response.getContent();
    }

    private PhotoStationXml requestXml(String cgi, String query, QtsHttpCancelController cancelController) throws Exception {
        return new PhotoStationXml(get(cgi, query, cancelController));
    }

    /**
     * Like requestXml, and an answer whose status is not 0 is a failure.
     */
    private PhotoStationXml command(String cgi, String query, QtsHttpCancelController cancelController) throws Exception {
        PhotoStationXml xml = requestXml(cgi, query, cancelController);
        // The message holds the cgi, the query without the sid, and the status text.
        if (!isDone(xml)) {
            throw new QtsHttpException(cgi + " " + query + ": status " + xml.get("status"));
        }
        return xml;
    }

    private static boolean isDone(PhotoStationXml xml) {
        // Compares the text exactly, so only "0" counts as done.
        return xml.get("status").equals("0");
    }

    private static void reportDone(QtsHttpCancelController cancelController) {
        // A null cancel controller, or one without a result controller, means there is nothing to
        // report.
        QBW_CommandResultController resultController = cancelController != null ? cancelController.getCommandResultController() : null;
        if (resultController != null) {
            // 1 is set only after success; in the callers, a failure has already thrown before
            // this point.
            resultController.setErrorCode(1);
        }
    }

    private PhotoListData list(String query, QtsHttpCancelController cancelController) throws Exception {
        PhotoStationXml xml = requestXml("list.php", query, cancelController);
        PhotoListData data = new PhotoListData();
        // As in getAlbumList, an empty or absent status becomes -1.
        data.setStatus(xml.get("status").isEmpty() ? -1 : xml.getInt("status"));
        // The totals are read even when the items are not, so a caller sees them with any status.
        data.setCounts(xml.getInt("photoCount"), xml.getInt("videoCount"), xml.getInt("folderCount"));
        // Items are collected only for status 0; any other status returns an empty list.
        if (data.getStatus() == 0) {
            for (Element item : xml.items()) {
                data.getList().add(mediaEntry(item));
            }
        }
        return data;
    }

    private PhotoTimelineListData timeline(String query, QtsHttpCancelController cancelController) throws Exception {
        PhotoStationXml xml = requestXml("list.php", query, cancelController);
        PhotoTimelineListData data = new PhotoTimelineListData();
        data.setStatus(xml.get("status").isEmpty() ? -1 : xml.getInt("status"));
        if (data.status == 0) {
            for (Element month : xml.items()) {
                // Each item element is one month entry.
                data.getTimelineList().add(PhotoTimeLineEntry.parse(month));
            }
        }
        return data;
    }

    private static ArrayList<PhotoAlbumEntry> albums(PhotoStationXml xml) {
        // Every item element of the answer is taken as an album, in document order.
        ArrayList<PhotoAlbumEntry> albums = new ArrayList<>();
        for (Element item : xml.items()) {
            albums.add(PhotoAlbumEntry.parse(item));
        }
        return albums;
    }

    private static PhotoAlbumData albumData(PhotoStationXml xml) {
        PhotoAlbumData data = new PhotoAlbumData();
        data.getAlbumList().addAll(albums(xml));
        return data;
    }

    /**
     * A listed item; an album inside a listing also carries itself as a PhotoAlbumEntry.
     */
    private static QCL_MediaEntry mediaEntry(Element item) {
        QCL_MediaEntry entry = new QCL_MediaEntry();
        entry.setId(PhotoStationXml.value(item, "id"));
        entry.setUid(PhotoStationXml.value(item, "uid"));
        entry.setMediaType(PhotoStationXml.value(item, "mediaType"));
        entry.setFileName(PhotoStationXml.value(item, "fileName"));
        entry.setPictureTitle(PhotoStationXml.value(item, "pictureTitle"));
        entry.setPath(PhotoStationXml.value(item, "path"));
        entry.setPrefix(PhotoStationXml.value(item, "prefix"));
        entry.setRealPath(PhotoStationXml.value(item, "realPath"));
        entry.setMime(PhotoStationXml.value(item, "mime"));
        entry.setWidth(PhotoStationXml.value(item, "width"));
        entry.setHeight(PhotoStationXml.value(item, "height"));
        entry.setOrientation(PhotoStationXml.value(item, "orientation"));
        entry.setDuration(PhotoStationXml.value(item, "duration"));
        entry.setFileSize(PhotoStationXml.value(item, "fileSize"));
        entry.setDateTime(PhotoStationXml.value(item, "dateTime"));
        entry.setDateCreated(PhotoStationXml.value(item, "dateCreated"));
        entry.setDateModified(PhotoStationXml.value(item, "dateModified"));
        entry.setAddToDbTime(PhotoStationXml.value(item, "addToDbTime"));
        entry.setYearMonth(PhotoStationXml.value(item, "yearMonth"));
        entry.setYearMonthDay(PhotoStationXml.value(item, "yearMonthDay"));
        entry.setImportYearMonthDay(PhotoStationXml.value(item, "importYearMonthDay"));
        entry.setRating(PhotoStationXml.value(item, "rating"));
        entry.setColorLevel(PhotoStationXml.value(item, "colorLevel"));
        entry.setComment(PhotoStationXml.value(item, "comment"));
        entry.setKeywords(PhotoStationXml.value(item, "keywords"));
        entry.setLatitude(PhotoStationXml.value(item, "latitude"));
        entry.setLongitude(PhotoStationXml.value(item, "longitude"));
        entry.setLocation(PhotoStationXml.value(item, "location"));
        entry.setMaker(PhotoStationXml.value(item, "maker"));
        entry.setModel(PhotoStationXml.value(item, "model"));
        entry.setAperture(PhotoStationXml.value(item, "aperture"));
        entry.setExposure(PhotoStationXml.value(item, "exposure"));
        entry.setISO(PhotoStationXml.value(item, "ISO"));
        entry.setFocalLength(PhotoStationXml.value(item, "focalLength"));
        entry.setFlashFiring(PhotoStationXml.value(item, "flashFiring"));
        entry.setLensInfo(PhotoStationXml.value(item, "lensInfo"));
        entry.setMeteringMode(PhotoStationXml.value(item, "meteringMode"));
        entry.setWhiteBalance(PhotoStationXml.value(item, "whiteBalance"));
        entry.setProtectionStatus(PhotoStationXml.value(item, "protectionStatus"));
        entry.setNew(PhotoStationXml.value(item, "new"));
        entry.setFolderImage(PhotoStationXml.value(item, "folderImage"));
        entry.setAlbumCover(PhotoStationXml.value(item, "albumCover"));
        entry.setCode(PhotoStationXml.value(item, "code"));
        entry.setProjectionType(PhotoStationXml.value(item, "projectionType"));
        // These flags are true only for the exact text "1"; "true" or "0" both give false.
        entry.setScanned(PhotoStationXml.value(item, "isScanned").equals("1"));
        entry.setV240P(PhotoStationXml.value(item, "hasV240P").equals("1"));
        entry.setV360P(PhotoStationXml.value(item, "hasV360P").equals("1"));
        entry.setV480P(PhotoStationXml.value(item, "hasV480P").equals("1"));
        entry.setV720P(PhotoStationXml.value(item, "hasV720P").equals("1"));
        entry.setV1080P(PhotoStationXml.value(item, "hasV1080P").equals("1"));
        // An album inside a listing is parsed again from the same element as a PhotoAlbumEntry and
        // attached as extra data.
        if (entry.getMediaType().equals("album")) {
            entry.setExtraData(PhotoAlbumEntry.parse(item));
        }
        return entry;
    }

    private static ArrayList<String> values(PhotoStationXml xml, String tag) {
        ArrayList<String> values = new ArrayList<>();
        // getElementsByTagName finds the tag at any depth under the root, in document order, not
        // only among direct children.
        NodeList nodes = xml.root().getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent().trim());
        }
        return values;
    }

    private static String sortAndPage(String sortItem, String sortOrder, int page, int count) {
        // sortItem and sortOrder go unencoded and a null becomes empty; e.g. name, ASC, page 1,
        // count 99 gives &s=name&sd=ASC&p=1&c=99.
        return "&s=" + text(sortItem) + "&sd=" + text(sortOrder) + "&p=" + page + "&c=" + count;
    }

    private static String mediaType(int fileType) {
        // 0 means photos, 1 videos and any other value all media; albumType and timelineType below
        // use the same 0, 1 and other split.
        return fileType == 0 ? "photos" : fileType == 1 ? "videos" : "allMedia";
    }

    private static String albumType(int fileType) {
        return fileType == 0 ? "albumPhotos" : fileType == 1 ? "albumVideos" : "allMedia";
    }

    private static String timelineType(int fileType) {
        return fileType == 0 ? "timeline-p" : fileType == 1 ? "timeline-v" : "timeline";
    }

    private static String trashType(int type) {
        // Only 1 is a video; every other value, negative ones included, is a photo.
        return type == 1 ? "video" : "photo";
    }

    private static String albumOrFace(int fileType, String albumId, String nameId) throws Exception {
        // A non-empty nameId wins even when albumId is also set, and the face list ignores
        // fileType.
        if (!TextUtils.isEmpty(nameId)) {
            return "t=facePhotos&a=" + encode(nameId);
        }
        return "t=" + albumType(fileType) + "&a=" + encode(albumId);
    }

    private static String[] ids(List<XMLFileItem> items) {
        // Keeps the order of items.
        String[] ids = new String[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getId();
        }
        return ids;
    }

    /**
     * Ids joined with ";" and URL-encoded, as the f parameter takes them.
     */
    private static String idList(String[] ids) throws Exception {
        // The ids are joined before encoding, so the ";" separators go out as %3B.
        return encode(TextUtils.join(";", ids));
    }

    private static String text(String value) {
        return value != null ? value : "";
    }

    private static String encode(String value) throws Exception {
        // URLEncoder turns a space into "+" and a literal "+" into %2B, so replacing "+" changes
        // only the spaces, which go out as %20; a null value is sent as empty.
        return URLEncoder.encode(text(value), "UTF-8").replace("+", "%20");
    }
}
